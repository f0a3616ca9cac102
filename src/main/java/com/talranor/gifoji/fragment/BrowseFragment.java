/*
 * Shows a list of active Android categories from the Parse Category class, ordered by ranking, and
 * opens another fragment when one is tapped. onCreateView inflates the layout, wires the click
 * handler in init, and starts the background query only when a network connection exists. When the
 * query returns rows, they replace lstParseObjects and a new BrowseAdapter is attached; the
 * adapter and the click handler both index into that shared list. Each row's background comes from
 * a cached jpg under GifojiUtils.PATH or is downloaded there with Ion. The ACTORS and MOVIES rows
 * first look up a language-specific image.
 */
package com.talranor.gifoji.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.R;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends Fragment {
	View vwBrowse;
	ListView lvBrowseCategories;
	TextView tvTitle;
	/**
	 * Set in onAttach and used for the title lookup, the preference checks and inflating rows.
	 */
	Activity activity;
	BrowseAdapter objBrowseAdapter;
	/**
	 * Replaced as a whole when a query succeeds; list positions map directly to row positions.
	 */
	public List<ParseObject> lstParseObjects = new ArrayList<ParseObject>();
	ProgressBar pdLoading;

	public BrowseFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vwBrowse = inflater.inflate(R.layout.fragment_browse, container, false);
		GifojiUtils.flurryEvent("Browse", "", "Browse");
		init();
		// When offline, the spinner is hidden and no adapter is attached, so the list stays empty.
		if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
			pdLoading.setVisibility(View.GONE);
		} else {
			getCategoriesList();
		}
		return vwBrowse;
	}

	private void getCategoriesList() {
		// findInBackground returns before results arrive, so the timing covers only setting up the
		// query. The logged count is whatever lstParseObjects held before this load.
		long lstartTime = System.currentTimeMillis();
		pdLoading.setVisibility(View.VISIBLE);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Category");
		query.orderByAscending("ranking");
		// whereContains matches any os value that has "android" as a substring.
		query.whereContains("os", "android");
		// Keeps categories whose isactive is true or not set at all.
		query.whereNotEqualTo("isactive", false);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> scoreList, ParseException e) {
				if (e == null) {
					// An empty result leaves any earlier list and adapter unchanged.
					if (scoreList.size() == 0) {
						pdLoading.setVisibility(View.GONE);
					} else {
						lstParseObjects = scoreList;
						pdLoading.setVisibility(View.GONE);
						objBrowseAdapter = new BrowseAdapter(getActivity());
						lvBrowseCategories.setAdapter(objBrowseAdapter);
					}
				} else {
					Log.e(" in Browse Fragment", e.getMessage());
					pdLoading.setVisibility(View.GONE);
				}
			}
		});

		long stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - lstartTime;
		GifojiUtils.UpdateLog("Total Elapsed Time in Browse Fragment to fetch "
				+ lstParseObjects.size() + " Gifojis is :: "
				+ GifojiUtils.FormatMilliseconds(elapsedTime));

	}

	private void init() {
		lvBrowseCategories = (ListView) vwBrowse
				.findViewById(R.id.lvBrowseCategories);
		pdLoading = (ProgressBar) vwBrowse.findViewById(R.id.pdLoading);
		lvBrowseCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					SelectedFragment objSelectedFragment = new SelectedFragment();
					Bundle bundle = new Bundle();
					// The receiving fragment reads the category id under "object" and its name
					// under "title".
					bundle.putString("object", lstParseObjects.get(position)
							.getObjectId());
					bundle.putString("title",
							lstParseObjects.get(position).getString("name"));
					GifojiUtils.flurryEvent("BrowseCategories", lstParseObjects
							.get(position).getObjectId(), "BrowseCategories");
					objSelectedFragment.setArguments(bundle);
					// The same bundle is stored globally, which is the only way TrailFragment
					// below can reach it, because it gets no arguments.
					GifojiUtils.selected_bundle=bundle;
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();
					// When the saved screen state is true, TrailFragment replaces the container
					// instead of SelectedFragment.
					if (MySharedPreferences.getScreenState(activity) == true) {
						ft.replace(R.id.flvContainer, new TrailFragment(),
								"trail_fragment");
					} else {
						ft.replace(R.id.flvContainer, objSelectedFragment,
								"selected_fragment");
					}
					ft.commit();
				} catch (Exception e) {
					// Any failure while building the transaction is printed, and the tap has no
					// effect.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looks in the host activity's layout; onAttach has already stored activity by this point.
		tvTitle = (TextView) activity.findViewById(R.id.tvTitle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	class BrowseAdapter extends BaseAdapter {

		Context context;

		BrowseAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return lstParseObjects.size();
		}

		@Override
		public Object getItem(int position) {
			return lstParseObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final viewholder holder;
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Recycled rows reuse the holder saved as the view tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.browse_list_item, null);
				holder = new viewholder();
				holder.llvBrowseItemRoot = (LinearLayout) convertView
						.findViewById(R.id.llvBrowseItemRoot);
				holder.tvMainCategory = (TextView) convertView
						.findViewById(R.id.tvMainCategory);
				holder.tvSubCategory = (TextView) convertView
						.findViewById(R.id.tvSubCategory);
				convertView.setTag(holder);
			} else {
				holder = (viewholder) convertView.getTag();
			}
			if (holder != null) {
				try {
					// The position-based color is set first so the row shows a color while its
					// image loads.
					holder.llvBrowseItemRoot.setBackgroundColor(Color
							.parseColor(GifojiUtils
									.getBackgroundColorBasedOnPosition(position)));
					holder.tvMainCategory.setText(lstParseObjects.get(position)
							.getString("name"));
					holder.tvSubCategory.setText(lstParseObjects.get(position)
							.getString("description"));
					// The spinner is hidden again each time a row is bound.
					pdLoading.setVisibility(View.GONE);
					// These categories take their background from the language-specific CategoryImages
					if (lstParseObjects.get(position).getString("name")
							.equals("ACTORS")
							|| lstParseObjects.get(position).getString("name")
									.equals("MOVIES")) {
						// The position is passed so a failed download can fall back to this row's
						// color.
						getBackGround(holder.llvBrowseItemRoot,
								lstParseObjects.get(position).getObjectId(),
								context, position);
					} else {
						// The cache name is the category's image field plus ".jpg"; for example,
						// image "funny" becomes "funny.jpg" under GifojiUtils.PATH.
						String filename = GifojiUtils.getExistingFilePath(lstParseObjects.get(position).getString("image")+ ".jpg");
								if (filename != "") {
									layoutBackground(filename,
											holder.llvBrowseItemRoot);
								} else {
									// The download URL is the saved media URL, a slash and the
									// same file name, for example base + "/funny.jpg".
									String url = MySharedPreferences
											.getMediaUrl(context) + "/"
											+ lstParseObjects.get(position).getString("image")
											+ ".jpg";
									getImage(holder.llvBrowseItemRoot, url, lstParseObjects.get(position).getString("image")+ ".jpg", context, position);
								}
							}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		class viewholder {
			LinearLayout llvBrowseItemRoot;
			TextView tvMainCategory, tvSubCategory;
		}
	}

	/**
	 * Fetches the first CategoryImages entry for this category and the current language. If the
	 * query reports an error, nothing changes and the row keeps the color set in getView.
	 */
	private void getBackGround(final LinearLayout llvBrowseItemRoot,
			final String objectId, final Context context, final int position) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("CategoryImages");
		query.whereEqualTo("category_id", objectId);
		query.whereEqualTo("language_id",
				GifojiUtils.getDefultOrUserSelectedLanguage(getActivity()));
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject parseObject, ParseException e) {
				if (e == null) {
					String name = parseObject.getString("image") + ".jpg";
					String filepath = GifojiUtils.getExistingFilePath(name);
					// A non-empty path means the image is already cached, so no download is
					// needed.
					if (!TextUtils.isEmpty(filepath)) {
						layoutBackground(filepath, llvBrowseItemRoot);
					} else {
						String url = MySharedPreferences
								.getMediaUrl(activity)
								+ "/"
								+ name;
						getImage(llvBrowseItemRoot, url, name, context,position);
					}
				}
			}
		});
	}

	/**
	 * Uses the decoded file as the whole row background, replacing the position color.
	 */
	private void layoutBackground(String filepath,
			LinearLayout llvBrowseItemRoot) {
		llvBrowseItemRoot.setBackgroundDrawable(Drawable
				.createFromPath(filepath));
	}

	/**
	 * Downloads media_url with Ion into GifojiUtils.PATH under filePth. On success the file
	 * becomes the row background; on failure the row's position color is reapplied.
	 */
	private void getImage(final LinearLayout llvBrowseItemRoot,String media_url, String filePth,
			final Context context, final int position) {
		File root = new File(GifojiUtils.PATH);
		if (!root.exists()) {
			// Creates the cache folder and any missing parents before Ion writes into it.
			root.mkdirs();
		}
		Ion.with(context)
		.load(media_url)
		.write(new File(GifojiUtils.PATH + "/" + filePth))
		.setCallback(new FutureCallback<File>() {
			@Override
			public void onCompleted(Exception e, File file) {
				if (e == null) {
					layoutBackground(file.getAbsolutePath(),
							llvBrowseItemRoot);
				} else {
					Log.e("error is ", "" + e);
					llvBrowseItemRoot.setBackgroundColor(Color.parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(position)));
				}
			}
		});
	}
}
