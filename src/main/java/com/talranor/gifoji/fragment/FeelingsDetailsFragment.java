/*
 * Shows the images linked to one feeling. It first loads them from Parse in pages of ten, then,
 * once those run out, loads GIF results from a web image search in pages of eight. init reads the
 * feeling's objectId and title from GifojiUtils.bundle, and onAttach keeps the activity so that
 * onActivityCreated can set the title bar and show its back control. onResume starts
 * GetFeelingsDetails(0) only while nothing is loaded. Parse pages fill lstParseObjects,
 * lstFeelingsUrls and the shared GifojiUtils lists, while web pages add URLs only. Scroll
 * listeners chain the pages: each time the bottom is reached, the next Parse page starts or, after
 * a short one, a web page starts, until 40 URLs are held.
 */
package com.talranor.gifoji.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.CustomGifojiDetails;
import com.talranor.gifoji.R;
import com.talranor.gifoji.data.PopularityData;
import com.talranor.gifoji.dbhandler.DatabaseConnection;
import com.talranor.gifoji.service.ServiceHandler;
import com.talranor.gifoji.util.CustomCommonAdapter;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeelingsDetailsFragment extends Fragment {

	GridView gvFeelings;
	CustomCommonAdapter objAdapter;
	DatabaseConnection objDatabaseConnection;
	ArrayList<PopularityData> arrPopularityData;
	ProgressBar pdLoading;
	View vw;
	Context mContext;
	Activity activity;
	String strTitle = "";
	/**
	 * Shared by both scroll listeners. It holds the item count at which the latest fetch was
	 * started, so the same bottom does not trigger twice.
	 */
	int intLastItem;
	/**
	 * The bottom spinner for later pages, while pdLoading covers page 0. Item taps are ignored
	 * while either one is visible.
	 */
	ProgressBar pdLoading1;
	List<ParseObject> lstParseObjects = new ArrayList<>();
	List<String> lstFeelingsUrls = new ArrayList<>();
	String objId = "";
	public FeelingsDetailsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vw = inflater.inflate(R.layout.feelings_details, container, false);
		init();
		// Assigned after init. It is used later by the tasks to build media URLs and the adapter.
		mContext = container.getContext();
		return vw;
	}
	private void getData(ProgressBar pdLoading) {
		if (NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED) {
			new GetFeelingsDetails(0).execute();
		} else {
			if(null != pdLoading) {
				pdLoading.setVisibility(View.GONE);
			}
		}
	}

	public void onResume() {
		super.onResume();
		// Fetches only when nothing is loaded, so returning to this fragment keeps the loaded
		// list.
		if(lstParseObjects.size() == 0) {
			getData(pdLoading);
		}
	}

	private void init() {
		arrPopularityData = new ArrayList<PopularityData>();
		objDatabaseConnection = DatabaseConnection.getInstance(getActivity()
				.getApplicationContext());
		pdLoading = (ProgressBar) vw.findViewById(R.id.pdLoading);
		pdLoading.setVisibility(View.GONE);
		pdLoading1 = (ProgressBar) vw.findViewById(R.id.pdLoading1);
		pdLoading1.setVisibility(View.GONE);
		gvFeelings = (GridView) vw.findViewById(R.id.gvFeelingsDetails);

		// If the shared bundle is null, objId and strTitle keep their empty defaults.
		Bundle bundle = GifojiUtils.bundle;
		if (bundle != null) {
			objId =bundle.getString("object");
			strTitle = bundle.getString("title");
		}
		gvFeelings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Taps are ignored while a page is loading, since the lists are about to change.
				if (pdLoading1.getVisibility() ==View.GONE && pdLoading.getVisibility() ==View.GONE) {
					try {
						Intent intent = new Intent(getActivity(),
								CustomGifojiDetails.class);
						intent.putExtra("position", pos);
						intent.putExtra("search_text", strTitle);
						GifojiUtils.strLastVisibleFragmentTag = "feeling_details";
						startActivity(intent);
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}finally{
						// Runs even when starting the activity fails. Web URLs are appended after
						// the Parse ones, so their positions lie past the end of lstParseObjects.
						// The log call is therefore limited to URLs that contain the checked host.
						if (lstFeelingsUrls.get(pos).contains("gifoji.com")) {
							GifojiUtils.flurryEvent("EmojiPreviewed",lstParseObjects.get(pos).getObjectId(),"EmojiPreviewed");			
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// activity was stored in onAttach, which runs before this method.
		TextView tvTilte = (TextView) activity.findViewById(R.id.tvTitle);
		tvTilte.setText(strTitle.toUpperCase());
		LinearLayout llvBack = (LinearLayout) activity.findViewById(R.id.llvBack);
		llvBack.setVisibility(View.VISIBLE);
	}

	/**
	 * Fetches one page of web image results for strTitle and appends the GIF URLs to the lists. No
	 * ParseObjects are added.
	 */
	class GetFeelingGoogleResults extends AsyncTask<Void, JSONArray, JSONArray> {
		int index;

		GetFeelingGoogleResults(int index) {
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdLoading1.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {

			// Web results come in pages of 8. The start value is index*8, so index 3 asks from
			// result 24. The title is URL-encoded, so spaces are sent as %20.
			String url = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&q=" + Uri.encode(strTitle) + "&as_filetype=gif&Imgsz=Low&key=YOUR_GOOGLE_API_KEY" + "&rsz=" + 8 + "&start=" + (index * 8);
			ServiceHandler serviceHandler = new ServiceHandler();
			String json = serviceHandler.makeServiceCall(url, 1);
			try {
				JSONObject jsonObject = new JSONObject(json);
				JSONObject responseData = jsonObject.getJSONObject("responseData");
				// Any JSON failure returns null, and onPostExecute then skips the page and hides the bar.
				return responseData.getJSONArray("results");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(JSONArray scoreList) {
			super.onPostExecute(scoreList);
			boolean isLessImages = false;
			if(null!=scoreList) {
				if (scoreList.length() > 0) {
					try {
						for (int i = 0; i < scoreList.length(); i++) {
							String gif_url = scoreList.getJSONObject(i).getString("url");
							if (gif_url.endsWith(".gif") && !gif_url.contains("giphy.com")) {
								String url = gif_url.replace("https:", "http:");
								// Duplicates are checked against the shared list, which already
								// holds the Parse URLs and earlier web pages, so a URL that
								// repeats across pages is added once.
								if(!GifojiUtils.arrGifUrls.contains(url)) {
									lstFeelingsUrls.add(url);
									GifojiUtils.arrGifUrls.add(url);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pdLoading1.setVisibility(View.GONE);
					// Refreshes the grid only if a Parse page has already built the adapter.
					if (null!=objAdapter){
						objAdapter.notifyDataSetChanged();
					}
					if (scoreList.length() < 8) {
						isLessImages = true;
					}
					final boolean finalIsLessImages = isLessImages;
					gvFeelings.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView absListView, int scrollState) {
						}
						@Override
						public void onScroll(AbsListView absListView, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
							final int lastItem = firstVisibleItem + visibleItemCount;
							if(lastItem == totalItemCount) {
								if(intLastItem!=lastItem) {
									intLastItem = lastItem;
									if (!finalIsLessImages) {
										// A cap that counts both Parse and web URLs; for example,
										// 30 Parse plus 8 web gives 38, so one more page is
										// requested, and after that no more.
										if (lstFeelingsUrls.size() < 40) {
											// Advances this task's own index, so index 1 asks from
											// result 8 and index 2 from result 16.
											++index;
											new GetFeelingGoogleResults(index).execute();
										}
									}
								}
							}
						}
					});
				} else {
					pdLoading1.setVisibility(View.GONE);
				}
			} else {
				pdLoading1.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Loads page index of the feeling's Parse images, ten per page. When a page comes back short,
	 * scrolling hands over to GetFeelingGoogleResults.
	 */
	class GetFeelingsDetails extends
	AsyncTask<Void, List<ParseObject>, List<ParseObject>> {
		int index;
		long lStartTime;
		List<ParseObject> items =  new ArrayList<>();
		GetFeelingsDetails(int index) {
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (index != 0) {
				pdLoading1.setVisibility(View.VISIBLE);
				pdLoading.setVisibility(View.GONE);
			} else {
				lStartTime=System.currentTimeMillis();
				// Page 0 clears both the local and the shared lists so that grid positions restart
				// at 0.
				lstParseObjects.clear();
				GifojiUtils.arrGifojis.clear();
				lstFeelingsUrls.clear();
				GifojiUtils.arrGifUrls.clear();
				pdLoading.setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected List<ParseObject> doInBackground(Void... params) {
			// The subquery selects the FeelingsEmojies rows for this feeling that have an
			// images_id, and the outer query returns the matching Images.
			ParseQuery<ParseObject> scoreQuery = ParseQuery.getQuery("FeelingsEmojies");
			scoreQuery.whereEqualTo("feelings_id", objId);
			scoreQuery.whereExists("images_id");
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Images");
			query.whereMatchesKeyInQuery("objectId", "images_id", scoreQuery);
			query.setLimit(10);
			query.setSkip(index * 10);
			try {
				// On a ParseException, items stays as the empty list, so onPostExecute receives an
				// empty list rather than null and takes its empty branch.
				items.clear();
				items = query.find();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<ParseObject> scoreList) {
			super.onPostExecute(scoreList);
			boolean isContainsLess = false;
			if (scoreList.size() > 0) {
				lstParseObjects.addAll(scoreList);
				GifojiUtils.arrGifojis.addAll(scoreList);
				for (int i = 0; i < scoreList.size(); i++) {
					// The media base plus "/" plus the trimmed image_name plus "_low.gif".
					String strUrl = MySharedPreferences.getMediaUrl(mContext)
							+ "/" + scoreList.get(i).getString("image_name").trim()
							+ "_low.gif";
					lstFeelingsUrls.add(strUrl);
					GifojiUtils.arrGifUrls.add(strUrl);
				}
				if (index != 0) {
					pdLoading1.setVisibility(View.GONE);
					// Later pages reuse the existing adapter, while page 0 builds a fresh one over
					// lstParseObjects and lstFeelingsUrls.
					objAdapter.notifyDataSetChanged();
				} else {
					pdLoading.setVisibility(View.GONE);
					objAdapter = null ;
					objAdapter = new CustomCommonAdapter(mContext, lstParseObjects, lstFeelingsUrls);
					gvFeelings.setAdapter(objAdapter);
				}
				// Fewer than ten rows means the Parse images are exhausted.
				if (scoreList.size() < 10) {
					isContainsLess = true;
				}

				final boolean finalIsContainsLess = isContainsLess;
				gvFeelings.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					}
					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// once the own images run out, continue with web search results
						if(firstVisibleItem + visibleItemCount == totalItemCount && intLastItem != totalItemCount) {
							// Records the count before starting a task, so further scroll
							// callbacks at the same total do nothing until new items arrive.
							intLastItem = totalItemCount;
							if (finalIsContainsLess) {
								// Starts web page 0. When that page has results, its own listener
								// replaces this one.
								new GetFeelingGoogleResults(0).execute();
							} else {
								// Advances this task's index before starting the next page, so
								// index 0 becomes 1 and the next page skips 10 rows.
								new GetFeelingsDetails(++index).execute();
							}
						}
					}
				});
			} else {
				// An empty page only hides the spinner that was shown for it.
				if (index != 0) {
					pdLoading1.setVisibility(View.GONE);
				} else {
					pdLoading.setVisibility(View.GONE);
				}
			}
		}
	}
}
