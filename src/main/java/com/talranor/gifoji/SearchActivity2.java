/*
 * Searches the Parse "Images" class for records whose tags contain the entered text and shows up
 * to 50 hits in a grid. A search runs when the activity starts with an "item" extra, or when the
 * Go key is pressed in the search field. getSearchEmoji fills arrResults and the shared
 * GifojiUtils.arrGifojis with the same objects in the same order, with exact tag matches first and
 * prefix matches next. Tapping a cell sends only the grid position to GifojiDetailActivity, and
 * that position points to the same object in both lists. Scrolling to the end reveals a button
 * that hands the query text to GoogleSearchActivity.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.talranor.gifoji.util.CommonAdapter;
import com.talranor.gifoji.util.GifojiUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SearchActivity2 extends Activity {
	ImageView ivSearch, ivMenu;
	LinearLayout llvBack;
	GridView gvSearch;
	EditText etSearch;
	TextView tvNoSearchResults;
	CommonAdapter objAdapter;
	/**
	 * Results in display order, kept index for index with GifojiUtils.arrGifojis so that a grid
	 * position means the same object in both.
	 */
	List<ParseObject> arrResults;
	Button btnMore;
	ProgressBar pdLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.fragment_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
		// Sets the default handler for every thread in the process, not only for this screen, and
		// replaces whatever handler was set before.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
		init();
		// Must follow init, because the listener is attached to the field that init stored in the
		// etSearch instance variable.
		goAction(etSearch);
	}

	private void init() {
		arrResults = new ArrayList<>();
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("SEARCH");
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		llvBack.setVisibility(View.GONE);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setImageResource(R.drawable.close_comments);
		ivMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setVisibility(View.GONE);
		tvNoSearchResults = (TextView) findViewById(R.id.tvNoSearchResults);
		tvNoSearchResults.setVisibility(View.GONE);
		etSearch = (EditText) findViewById(R.id.etSearch);
		gvSearch = (GridView) findViewById(R.id.gvSearch);
		pdLoading = (ProgressBar) findViewById(R.id.pdLoading);
		// With extras the search runs at once on the trimmed "item" value, which must then be
		// present. Without extras the screen waits for the Go key.
		Bundle bData = getIntent().getExtras();
		if (bData != null) {
			etSearch.setText(bData.getString("item").trim());
			// Places the cursor after the prefilled text.
			etSearch.setSelection(etSearch.getText().length());
			GifojiUtils.hideSoftKeyboard(this);
			getSearchEmoji();
		}
		gvSearch.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// An analytics failure is caught and printed, so it cannot stop the detail
					// screen from opening.
					GifojiUtils.flurryEvent("EmojiPreviewed", arrResults.get(position).getObjectId(), "EmojiPreviewed");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent detail = new Intent(SearchActivity2.this, GifojiDetailActivity.class);
				detail.putExtra("position", position);
				startActivity(detail);
				// Finishing removes this search screen from the back stack, so Back from the
				// detail screen does not return here.
				finish();
			}
		});
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the field's current text, which may differ from the text last searched if
				// the user edited it without pressing Go.
				startActivity(new Intent(SearchActivity2.this, GoogleSearchActivity.class).putExtra("Category", etSearch.getText().toString()));
			}
		});
	}

	private void goAction(EditText etSearch) {
		this.etSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masking drops the flag bits, so only the action id is compared with
				// IME_ACTION_GO.
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				switch (result) {
				case EditorInfo.IME_ACTION_GO:
					// The old results are detached before the new request. A blank query shows the
					// no-results message without contacting Parse.
					gvSearch.setAdapter(null);
					if (objAdapter != null)
						objAdapter = null;
					GifojiUtils.hideSoftKeyboard(SearchActivity2.this);
					if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
						tvNoSearchResults.setVisibility(View.VISIBLE);
					} else {
						getSearchEmoji();
					}
					break;
				default:
					break;
				}
				// Returning true consumes every editor action, including those that are not Go.
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the local list is cleared here. GifojiUtils.arrGifojis keeps the last results.
		arrResults.clear();
		gvSearch.setAdapter(null);
	}

	private void getSearchEmoji() {
		pdLoading.setVisibility(View.VISIBLE);

		// Captured once, so the ranking below uses the text sent in the query even if the field
		// changes before the callback runs.
		final String strSearchString = etSearch.getText().toString().trim();

		ParseQuery<ParseObject> objQueryEmoji = ParseQuery.getQuery("Images");
		// The search text is matched literally, not as a regular expression
		objQueryEmoji.whereMatches("tags", "(" + Pattern.quote(strSearchString) + ")", "i");
		// Caps a search at 50 records. There is no paging in this screen.
		objQueryEmoji.setLimit(50);
		objQueryEmoji.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {

				if (e == null) {
					// On an empty result the grid is cleared, but arrResults keeps its previous
					// contents.
					if (objects.size() == 0) {
						pdLoading.setVisibility(View.GONE);
						gvSearch.setAdapter(null);
						tvNoSearchResults.setVisibility(View.VISIBLE);
					} else {
						tvNoSearchResults.setVisibility(View.GONE);
						arrResults.clear();
						// Both lists are refilled from the same objects so that their indices
						// start out aligned.
						GifojiUtils.arrGifojis.clear();
						GifojiUtils.arrGifojis.clear();
						arrResults.addAll(objects);
						GifojiUtils.arrGifojis.addAll(objects);
						// Move results having a tag that starts with the search text to the front
						for (int i = 0; i < arrResults.size(); i++) {
							ParseObject Current = arrResults.get(i);
							// The tags field is treated as a comma separated string, and each tag
							// is trimmed and lowercased before comparison. For example, "cat"
							// matches the tag " Cats".
							List<String> strTags = Arrays.asList(Current.getString("tags").split(","));

							for (int j = 0; j < strTags.size(); j++) {

								if (strTags.get(j).trim().toLowerCase().startsWith(strSearchString.toLowerCase())) {
									// Removing at i and inserting at 0 shifts items 0 to i-1 right
									// by one, so the next index, i+1, is still the next unvisited
									// item. For example, with [A,B,C] where B and C match: B moves
									// first, giving [B,A,C], then C, giving [C,B,A]. Later matches
									// end up ahead of earlier ones.
									arrResults.remove(i);
									// The same index is used in the shared list, which holds the
									// same order, so the two lists stay aligned.
									GifojiUtils.arrGifojis.remove(i);
									arrResults.add(0, Current);
									GifojiUtils.arrGifojis.add(0, Current);
									break;
								}
							}
						}
						// Then move results having a tag equal to the search text to the front
						for (int i = 0; i < arrResults.size(); i++) {
							ParseObject Current = arrResults.get(i);
							List<String> strTags = Arrays.asList(Current.getString("tags").split(","));

							for (int j = 0; j < strTags.size(); j++) {

								// An exact match is also a prefix match, so running this pass
								// second moves exact matches in front of prefix-only matches.
								if (strTags.get(j).trim().toLowerCase().equals(strSearchString.toLowerCase())) {
									arrResults.remove(i);
									GifojiUtils.arrGifojis.remove(i);
									arrResults.add(0, Current);
									GifojiUtils.arrGifojis.add(0, Current);
									break;
								}
							}
						}

						objAdapter = new CommonAdapter(SearchActivity2.this, arrResults);
						gvSearch.setAdapter(objAdapter);
						pdLoading.setVisibility(View.GONE);
						// A new listener is set after each successful search. Once the last item
						// is visible the button is shown, and nothing in this screen hides it
						// again.
						gvSearch.setOnScrollListener(new OnScrollListener() {

							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								if (firstVisibleItem + visibleItemCount >= totalItemCount) {
									btnMore.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				} else {
					// A failed query shows the same message as an empty result.
					Log.e("error is", e.getMessage());
					gvSearch.setAdapter(null);
					tvNoSearchResults.setVisibility(View.VISIBLE);
					pdLoading.setVisibility(View.GONE);
				}
			}
		});
	}
}
