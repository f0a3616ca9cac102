/*
 * Runs a GIF image search against the Google AJAX image search endpoint, shows the results in a
 * grid and loads more pages as the user scrolls. A search starts either from a "Category" extra at
 * launch or when the user presses GO; for GO the keyword is saved to Parse first, and the search
 * runs only once that save succeeds. Each GetGoogleResults task fetches one page of eight results.
 * Page 0 resets shared state and builds the adapter, while later pages append to arrResults and
 * refresh it. Each accepted URL is also added to GifojiUtils.arrGifUrls, and tapping a cell passes
 * only its position to GifojiDetailActivity.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.service.ServiceHandler;
import com.talranor.gifoji.util.GifojiUtils;
import com.koushikdutta.ion.Ion;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSearchActivity extends Activity
{
	TextView tvTitle;
	ImageView ivSearch;
	LinearLayout llvBack;
	ImageView ivMenu;
	ProgressBar pdLoading;
	/**
	 * Static, so the field outlives this instance and is reassigned by each new one in init.
	 */
	public static EditText etGoogleSearch;
	GridView gvGoogleSearch;
	CustomAdaptor objAdapter;
	String strTitle, strQuery;
	TextView tvNoGoogleResults;
	/**
	 * The adapter holds this same list, so appending here and calling notifyDataSetChanged is how
	 * later pages appear.
	 */
	ArrayList<String> arrResults = new ArrayList<>();

	/**
	 * Last bottom position that triggered a page request; repeated onScroll calls at the same
	 * position start no duplicate fetch. It is reset to 0 for each new search.
	 */
	int lastLastitem;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_google_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(GoogleSearchActivity.this));

		init();
		goAction(etGoogleSearch);
		// Runs after init, so the title shows the prefilled category, or an empty string when none
		// was passed.
		tvTitle.setText(etGoogleSearch.getText().toString());
	}

	/*******
	 * init()
	 ******/

	private void init()
	{
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			if (extras.containsKey("Category"))
			{
				strTitle = extras.getString("Category");
			}

		}
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setVisibility(View.GONE);
		llvBack = (LinearLayout) findViewById(R.id.llvBack);
		llvBack.setVisibility(View.GONE);
		ivMenu = (ImageView) findViewById(R.id.ivMenu);
		ivMenu.setImageResource(R.drawable.close_comments);
		ivMenu.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		tvNoGoogleResults = (TextView) findViewById(R.id.tvNoGoogleResults);
		tvNoGoogleResults.setVisibility(View.GONE);
		etGoogleSearch = (EditText) findViewById(R.id.etGoogleSearch);
		gvGoogleSearch = (GridView) findViewById(R.id.gvGoogleSearch);
		pdLoading = (ProgressBar) findViewById(R.id.pdLoading);
		pdLoading.setVisibility(View.GONE);
		gvGoogleSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
				try
				{
					// Wrapped in try so an analytics failure never blocks opening the detail
					// screen.
					GifojiUtils.flurryEvent("EmojiPreviewed", arrResults.get(position), "EmojiPreviewed");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Only the position is sent; arrResults and arrGifUrls are appended in the same
				// step in onPostExecute, so within a search the position points at the same URL in
				// both lists.
				startActivity(new Intent(GoogleSearchActivity.this, GifojiDetailActivity.class).putExtra("url_position", position).putExtra("isGoogleResults", true));
			}
		});

		// A non-blank category starts page 0 directly, skipping the Parse save that a GO search
		// does.
		if (strTitle != null && !TextUtils.isEmpty(strTitle.trim()))
		{
			etGoogleSearch.setText(strTitle);
			etGoogleSearch.setSelection(etGoogleSearch.getText().length());
			new GetGoogleResults(0).execute();
		}
	}

	/**********
	 * GoogleSearch Action
	 *********/
	private void goAction(EditText etGooleSearch)
	{
		etGoogleSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				switch (result)
				{
				case EditorInfo.IME_ACTION_GO:
					// Clears the old grid and results first, so an empty query leaves a blank grid
					// with only the no-results message.
					objAdapter = null;
					gvGoogleSearch.setAdapter(null);
					arrResults.clear();
					tvNoGoogleResults.setVisibility(View.GONE);
					GifojiUtils.hideSoftKeyboard(GoogleSearchActivity.this);
					if (!TextUtils.isEmpty(etGoogleSearch.getText().toString().trim()))
					{
						// The search itself is started from the save callback inside addToParse.
						addToParse();
					}
					else
					{
						gvGoogleSearch.setVisibility(View.GONE);
						tvNoGoogleResults.setVisibility(View.VISIBLE);
					}

					break;

				default:
					break;
				}
				return true;
			}
		});
	}

	/*****
	 * googleSearch Adapter
	 */

	public class CustomAdaptor extends BaseAdapter
	{
		Context context;
		LayoutInflater inflater;
		ArrayList<String> items = new ArrayList<>();

		CustomAdaptor(Context context, ArrayList<String> items)
		{
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CustomAdaptor.ViewHolder objViewHolder = null;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.google_search_item, null);
				objViewHolder = new ViewHolder();

				objViewHolder.ivGoogleGif = (ImageView) convertView.findViewById(R.id.ivGoogleGif);

				convertView.setTag(objViewHolder);
			}
			else
			{
				objViewHolder = (CustomAdaptor.ViewHolder) convertView.getTag();
				// Reused cells are cleared first so the previous GIF doesn't show while Ion loads
				// the new one.
				objViewHolder.ivGoogleGif.setImageBitmap(null);
			}

			// The color depends only on the position, so a recycled cell takes the color of its
			// new position.
			objViewHolder.ivGoogleGif.setBackgroundColor(Color.parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(position)));
			Ion.with(objViewHolder.ivGoogleGif).load(items.get(position));
			return convertView;
		}

		class ViewHolder
		{
			ImageView ivGoogleGif;
		}
	}

	/**
	 * One task per page; index is the page number, and 0 means a new search.
	 */
	class GetGoogleResults extends AsyncTask<Void, JSONArray, JSONArray>
	{
		ProgressDialog pdMore;
		int index;
		long lStartTime;

		GetGoogleResults(int index)
		{
			this.index = index;
			// The more-results dialog is created for every task but shown only for pages after the
			// first.
			pdMore = GifojiUtils.getProgressDialogMore(GoogleSearchActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (index != 0)
			{
				pdMore.show();
				pdMore.setContentView(R.layout.progree_bar);
				pdLoading.setVisibility(View.GONE);
			}
			else
			{
				lStartTime = System.currentTimeMillis();
				arrResults.clear();
				GifojiUtils.arrGifUrls.clear();
				lastLastitem = 0;
				// The query is read only for page 0; later pages reuse strQuery, so editing the
				// box between pages doesn't change what is appended.
				strQuery = etGoogleSearch.getText().toString().trim();
				pdMore.dismiss();
				pdLoading.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected JSONArray doInBackground(Void... params)
		{

			// start is index times the page size of 8; for example index 2 requests results from
			// position 16.
			String url = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&q=" + Uri.encode(strQuery)
					+ "&as_filetype=gif" + "&Imgsz=Low" + "&key=YOUR_GOOGLE_API_KEY" + "&rsz=8" + "&start=" + index * 8;

			JSONArray jArray = new JSONArray();
			try
			{
				ServiceHandler serviceHandler = new ServiceHandler();
				String response = serviceHandler.makeServiceCall(url, 1);
				JSONObject responseJson = new JSONObject(response);
				// On a JSONException the empty array created above is returned, which
				// onPostExecute treats as no results.
				jArray = responseJson.getJSONObject("responseData").getJSONArray("results");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return jArray;
		}

		@Override
		protected void onPostExecute(JSONArray scoreList)
		{
			super.onPostExecute(scoreList);
			if (scoreList != null)
			{
				if (scoreList.length() > 0)
				{
					gvGoogleSearch.setVisibility(View.VISIBLE);
					tvNoGoogleResults.setVisibility(View.GONE);

					try
					{
						for (int i = 0; i < scoreList.length(); i++)
						{
							String gif_url;

							JSONObject jObject1 = scoreList.getJSONObject(i);
							gif_url = jObject1.getString("url");

							// A URL is skipped when it lacks ".gif", contains "giphy.com", or is
							// already in arrGifUrls. That list is cleared only for page 0, so
							// duplicates are caught across all pages of one search. A
							// JSONException ends the loop but keeps the URLs already added.
							if (!(gif_url.contains(".gif")))
							{
								continue;
							}
							if (gif_url.contains("giphy.com"))
							{
								continue;
							}
							if (GifojiUtils.arrGifUrls.contains(gif_url))
							{
								continue;
							}
							arrResults.add(gif_url);
							GifojiUtils.arrGifUrls.add(gif_url);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (index != 0)
					{
						pdMore.dismiss();
						if (objAdapter != null)
						{
							objAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						pdLoading.setVisibility(View.GONE);
						tvNoGoogleResults.setVisibility(View.GONE);
						objAdapter = null;
						objAdapter = new CustomAdaptor(GoogleSearchActivity.this, arrResults);
						gvGoogleSearch.setAdapter(objAdapter);
					}

					// A page with fewer than 8 raw results, counted before filtering, is taken as
					// the last one.
					boolean isLessImages;
					if (scoreList.length() < 8)
					{
						isLessImages = true;
					}
					else
					{
						isLessImages = false;
					}
					// A new listener replaces the old one after every page and captures this
					// task's isLessImages and index.
					gvGoogleSearch.setOnScrollListener(new AbsListView.OnScrollListener()
					{

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState)
						{
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
						{
							final int lastItem = firstVisibleItem + visibleItemCount;
							if (lastItem == totalItemCount)
							{
								if (lastLastitem != lastItem)
								{
									lastLastitem = lastItem;

									// Fetches more only while fewer than 32 URLs are kept and the
									// last page was full; for example, three pages with 8 accepted
									// URLs each give 24, so a fourth is requested, and at 32 it
									// stops.
									if (arrResults.size() < 32 && !isLessImages)
									{
										// ++index also raises this task's own index, so a later
										// trigger from this same listener asks for the page after
										// that.
										new GetGoogleResults(++index).execute();
									}
								}
							}
						}
					});
				}
				else
				{
					// An empty later page only closes its dialog and leaves the existing grid as
					// it is.
					if (index != 0)
					{
						pdMore.dismiss();
					}
					else
					{
						gvGoogleSearch.setVisibility(View.GONE);
						pdLoading.setVisibility(View.GONE);
						tvNoGoogleResults.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Saves the keyword to google_search_category, adding user_id only when someone is logged in.
	 * Page 0 starts only after the save succeeds; a failed save hides the spinner and shows the
	 * error instead of searching.
	 */
	private void addToParse()
	{
		pdLoading.setVisibility(View.VISIBLE);
		ParseObject objGsearch = new ParseObject("google_search_category");
		if (ParseUser.getCurrentUser() != null)
		{
			objGsearch.put("user_id", ParseUser.getCurrentUser().getObjectId());
		}
		objGsearch.put("search_keyword", etGoogleSearch.getText().toString());
		objGsearch.saveInBackground(new SaveCallback()
		{

			@Override
			public void done(ParseException e)
			{
				if (e == null)
				{
					new GetGoogleResults(0).execute();

				}
				else
				{
					pdLoading.setVisibility(View.GONE);
					GifojiUtils.showOkDialog(GoogleSearchActivity.this, "Gifoji", e.getMessage());
				}

			}
		});
	}

}
