/*
 * Lists and posts comments for one item of the shared GifojiUtils.arrGifojis list, chosen by the
 * "pos" extra. fetchComments queries the "Comments" class for that item's object id, newest update
 * first, and stores the results in GifojiUtils.arrComments. It then collects the distinct
 * non-blank user_id values and passes them to fetchUserIds, which loads those users into
 * GifojiUtils.userids and builds a CommentsAdapter that shows each comment with its author's first
 * name. postComment lets only a logged-in user with an email save a publicly readable comment,
 * then refetches. A logout broadcast closes the screen.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.talranor.gifoji.util.ActionEditText;
import com.talranor.gifoji.util.GifojiUtils;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsActivity extends Activity implements OnClickListener {

	LinearLayout llvBack;
	ImageView ivMenu, ivSearch;
	TextView tvTitle, tvNoComments;
	ActionEditText etGetComment;
	Button ivComment;

	int pos;
	ParseUser user;
	CommentsAdapter adapter;
	BroadcastReceiver brLogoutReceiver;
	IntentFilter infLogoutFilter;
	List<ParseObject> arrImages;
	/**
	 * This list is only ever added to, so ids from earlier fetches stay in every later user query
	 * while the activity lives.
	 */
	ArrayList<String> ids = new ArrayList<String>();

	ProgressBar pdLoading;
	ListView lvComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_comments);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.common_header);
		// init must run before registerReceiver below, because it creates infLogoutFilter.
		init();
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
		arrImages = new ArrayList<ParseObject>();
		// arrImages refers to the shared list itself, so pos indexes whatever
		// GifojiUtils.arrGifojis holds when a fetch or save runs.
		arrImages = GifojiUtils.arrGifojis;

		lvComments = (ListView) findViewById(R.id.lvAllComments);
		etGetComment = (ActionEditText) findViewById(R.id.etGetComment);
		ivComment = (Button) findViewById(R.id.ivPostComment);
		tvNoComments = (TextView) findViewById(R.id.tvNoComments);
		ivComment.setOnClickListener(this);

		user = ParseUser.getCurrentUser();

		Bundle extras = getIntent().getExtras();

		// Without extras no fetch runs and pos stays 0.
		if (extras != null) {
			pos = extras.getInt("pos");
			fetchComments(pos, true);
		}

		tvTitle.setText("COMMENTS");

		brLogoutReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();

			}
		};
		// Any broadcast with the logout action finishes this activity, including the one
		// broadcastClear sends from here. It is unregistered in onDestroy.
		registerReceiver(brLogoutReceiver, infLogoutFilter);

		commentActionGo();

	}

	private void commentActionGo() {
		etGetComment.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Masking with IME_MASK_ACTION keeps only the action bits, so extra flags in
				// actionId do not prevent the GO match.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_GO:
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							etGetComment.getWindowToken(), 0);
					postComment();

					break;

				default:
					break;
				}
				// Returning true for every action consumes it, so the editor's default handling
				// never runs.
				return true;
			}
		});

	}

	private void init() {

		infLogoutFilter = new IntentFilter();
		// This is the same action string that broadcastClear sends.
		infLogoutFilter.addAction("com.package.ACTION_LOGOUT");
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		// The back row is hidden. ivMenu, shown with the close image, takes its place and also
		// calls onBackPressed.
		llvBack.setVisibility(View.GONE);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setImageResource(R.drawable.close_comments);
		ivMenu.setOnClickListener(this);
		pdLoading = (ProgressBar) findViewById(R.id.pdLoading);
	}

	private void openDialog(String msg) {

		// The message TextView is looked up on the dialog returned by show(), so its text can be
		// centered.
		TextView txtDailogue = (TextView) new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("Gifoji")
				.setMessage(msg)
				.setPositiveButton("Sign In",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								// broadcastClear sends the logout action and finishes this
								// activity. The last fragment tag is also reset before
								// FbLoginActivity opens.
								broadcastClear();
								GifojiUtils.strLastVisibleFragmentTag = "";
								Intent loginIntent = new Intent(
										CommentsActivity.this,
										FbLoginActivity.class);
								startActivity(loginIntent);
								finish();

							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// postComment hid the empty hint before asking the user to log in.
								// This brings it back when the list has no rows.
								if (lvComments.getChildCount() == 0) {
									tvNoComments.setVisibility(View.VISIBLE);
								}
								dialog.dismiss();

							}
						}).show().findViewById(android.R.id.message);

		txtDailogue.setGravity(Gravity.CENTER);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(brLogoutReceiver);
	}

	/**
	 * firsttime only decides whether the spinner is shown at the start. Each ending path hides it,
	 * either here or in fetchUserIds.
	 */
	private void fetchComments(final int position, boolean firsttime) {
		if (firsttime) {
			pdLoading.setVisibility(View.VISIBLE);
		}
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Comments");
		// The query matches comments whose image_id equals the object id of the item at position,
		// ordered by updatedAt, newest first.
		query.whereEqualTo("image_id", arrImages.get(position).getObjectId())
				.orderByDescending("updatedAt")
				.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(List<ParseObject> arrComments,
							ParseException e) {
						if (e == null) {
							if (arrComments.size() == 0) {
								pdLoading.setVisibility(View.GONE);
								tvNoComments.setVisibility(View.VISIBLE);
							} else {
								tvNoComments.setVisibility(View.GONE);

								// getChildCount counts only the rows currently laid out. For
								// example, with 3 comments returned and 3 rows on screen, the same
								// query runs again with firsttime false instead of rebuilding the
								// list.
								if (arrComments.size() == lvComments
										.getChildCount()) {
									fetchComments(position, false);
								} else {
									// The shared list is cleared and refilled in place, so an
									// adapter holding it sees the new comments.
									GifojiUtils.arrComments.clear();
									GifojiUtils.arrComments
											.addAll(arrComments);

									for (int i = 0; i < arrComments.size(); i++) {
										// Blank user_id values are not collected. Those comments
										// later show as Guest.
										if (!TextUtils.isEmpty(arrComments
												.get(i).getString("user_id")
												.toString().trim())) {
											// The contains check keeps each user id only once in
											// the query list.
											if (!ids.contains(arrComments
													.get(i)
													.getString("user_id"))) {
												ids.add(arrComments.get(i)
														.getString("user_id"));
											}
										}
									}

									// The spinner is passed on so that fetchUserIds hides it when
									// the user query finishes.
									fetchUserIds(ids, pdLoading);

								}
							}
						} else {
							pdLoading.setVisibility(View.GONE);
						}

					}
				});
	}

	private void fetchUserIds(ArrayList<String> ids, final ProgressBar pdLoading) {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
		// A single query fetches every collected user through whereContainedIn on objectId.
		query.whereContainedIn("objectId", ids)
				.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(List<ParseObject> nameIds,
							ParseException e) {
						if (e == null) {
							// Both branches rebuild the adapter from GifojiUtils.userids. When no
							// users are found, that list holds only the current user, whom the
							// adapter constructor appends.
							if (nameIds.size() > 0) {
								pdLoading.setVisibility(View.GONE);
								GifojiUtils.userids.clear();
								GifojiUtils.userids.addAll(nameIds);

								if (adapter != null) {
									adapter = null;
								}
								adapter = new CommentsAdapter(
										GifojiUtils.userids,
										GifojiUtils.arrComments);
								lvComments.setAdapter(adapter);
							} else {
								pdLoading.setVisibility(View.GONE);
								GifojiUtils.userids.clear();
								adapter = new CommentsAdapter(
										GifojiUtils.userids,
										GifojiUtils.arrComments);
								lvComments.setAdapter(adapter);
							}
						} else {
							pdLoading.setVisibility(View.GONE);
						}

					}

				});

	}

	private void broadcastClear() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.package.ACTION_LOGOUT");
		sendBroadcast(broadcastIntent);
		finish();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ivPostComment:
			postComment();
			break;

		case R.id.llvBack:
			onBackPressed();
			break;
		case R.id.ivMenu:
			onBackPressed();
			break;

		default:
			break;
		}

	}

	private void postComment() {
		GifojiUtils.hideSoftKeyboard(CommentsActivity.this);
		String comment = etGetComment.getText().toString().trim();
		// The text was trimmed above, so a comment made only of spaces is refused.
		if (GifojiUtils.isEmpty(comment)) {
			GifojiUtils.showOkDialog(CommentsActivity.this, "Gifoji",
					"Please enter comment text.");
		} else {
			if (tvNoComments.getVisibility() == View.VISIBLE) {
				tvNoComments.setVisibility(View.GONE);
			}
			// Only a current user whose data contains "email" may post. Everyone else gets the
			// sign-in dialog.
			if (user != null && user.containsKey("email")) {
				comment(comment, pos, etGetComment);
			} else {
				openDialog("Please Login to Comment");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void comment(String comment, final int position, final EditText etfocus) {
		// The field is cleared and disabled before the save, so it cannot be edited or submitted
		// again until the callback re-enables it in either branch.
		etfocus.setText("");
		etfocus.setEnabled(false);
		pdLoading.setVisibility(View.VISIBLE);

		ParseObject saveComment = new ParseObject("Comments");
		saveComment.put("image_id", arrImages.get(position).getObjectId());
		saveComment.put("user_id", user.getObjectId());
		saveComment.put("comments", comment);
		ParseACL acl = new ParseACL();
		// This ACL grants only public read access.
		acl.setPublicReadAccess(true);
		saveComment.setACL(acl);
		saveComment.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					etfocus.setEnabled(true);
					// The refetch passes firsttime false so the spinner, already shown by
					// comment(), is not reset. pos equals position here.
					fetchComments(pos, false);
				} else {
					etfocus.setEnabled(true);
					pdLoading.setVisibility(View.GONE);
					GifojiUtils.showOkDialog(CommentsActivity.this, "Gifoji",
							e.getMessage());
				}

			}
		});

	}

	/**
	 * Each comment maps to one row. userIds and ids are parallel lists, so ids.indexOf(id) gives
	 * the index of the matching user object.
	 */
	class CommentsAdapter extends BaseAdapter {

		List<ParseObject> userIds = new ArrayList<ParseObject>();
		List<ParseObject> comments = new ArrayList<ParseObject>();
		ArrayList<String> ids = new ArrayList<String>();

		public CommentsAdapter(List<ParseObject> userids,
				List<ParseObject> comments) {

			// userIds is the list passed in, not a copy, so appending the current user below also
			// appends to GifojiUtils.userids.
			userIds = userids;
			if (ParseUser.getCurrentUser() != null) {
				// Appending the current user lets comments carrying their id resolve to their
				// first name.
				userIds.add(ParseUser.getCurrentUser());
			}
			this.comments = comments;

			for (int i = 0; i < userIds.size(); i++) {
				ids.add(userIds.get(i).getObjectId());
			}

		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			if (cv == null) {
				cv = LayoutInflater.from(CommentsActivity.this).inflate(
						R.layout.items_comments, null);
			}

			TextView tvUser = (TextView) cv.findViewById(R.id.tvUserName);
			TextView tvComment = (TextView) cv.findViewById(R.id.tvComment);
			TextView tvDate = (TextView) cv.findViewById(R.id.tvDate);

			String comment = comments.get(position).getString("comments");

			// When no ids are known, every row shows Guest.
			if (ids.size() > 0) {
				String id = comments.get(position).getString("user_id")
						.toString();

				if (TextUtils.isEmpty(id.trim())) {
					tvUser.setText("Guest : ");
				} else {
					if (ids.contains(id)) {
						ParseObject ob = userIds.get(ids.indexOf(id));
						// The first name is used only when the key exists and its value is not
						// blank. Otherwise the row shows Guest.
						if (ob.containsKey("firstName")
								&& !TextUtils.isEmpty(ob.getString("firstName")
										.trim())) {
							tvUser.setText(ob.getString("firstName") + " : ");
						} else {
							tvUser.setText("Guest : ");
						}

					} else {
						tvUser.setText("Guest : ");

					}

				}

			} else {
				tvUser.setText("Guest : ");

			}

			tvComment.setText(comment);

			String updatedDate = null;
			try {
				Date dtStart = comments.get(position).getUpdatedAt();
				SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM");
				updatedDate = mFormat.format(dtStart);

				// Comments from today show the time instead of the date
				String currentDate = mFormat.format(new Date());
				// Equal "dd MMM" strings also match the same day in another year, so the year is
				// compared as well. For example, a comment from 05 Mar of last year keeps its date
				// rather than showing a time.
				if (currentDate.equals(updatedDate) && dtStart.getYear() == new Date().getYear()) {
					SimpleDateFormat hFormat = new SimpleDateFormat("hh:mm a");
					updatedDate = hFormat.format(dtStart);
				}

			} catch (Exception e1) {
				// Any failure here is only logged, and updatedDate keeps whatever value it had
				// reached.
				e1.printStackTrace();
			}
			tvDate.setText(updatedDate);

			return cv;
		}

	}

}
