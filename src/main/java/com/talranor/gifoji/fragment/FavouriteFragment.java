/*
 * Shows the signed-in user's favourite images in a grid, loaded from Parse ten at a time.
 * onCreateView binds the views in init, then checkLogin either starts GetFavourites(0) or shows a
 * hint whose clickable span opens the login activity. Each GetFavourites task queries Images whose
 * objectId appears as image_id in the user's Favorites rows. It appends the results both to this
 * fragment's lists and to the shared GifojiUtils.arrGifojis and arrGifUrls, so a grid position
 * lines up with all of them. Page 0 clears those lists and builds a new adapter, while later pages
 * only notify it. Each non-empty page installs a scroll listener that starts the next page when
 * the grid's bottom is reached, unless that page was short.
 */
package com.talranor.gifoji.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import com.talranor.gifoji.FbLoginActivity;
import com.talranor.gifoji.R;
import com.talranor.gifoji.dbhandler.DatabaseConnection;
import com.talranor.gifoji.util.CustomCommonAdapter;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class FavouriteFragment extends Fragment {

	GridView gvFav;
	TextView tvFavGif,tvLoginHint  ;
	LinearLayout llyFavGif ;
	CustomCommonAdapter objAdapter;
	DatabaseConnection objDatabaseConnection;
	List<ParseObject> arrFavourites = new ArrayList<ParseObject>();
	List<String> arrFavUrls = new ArrayList<String>();
	ProgressBar pdLoading ;
	View vwFav ;
	long lStartTime; // set by the first page's task, so a later last page logs the time since then
	Context mContext ;
	ArrayList<byte[]> arrByteData = new ArrayList<>() ;
	ProgressDialog pdMore ;
	/**
	 * Holds the visible-end count at which the last page fetch was started. Repeated scroll
	 * callbacks at the same bottom therefore start only one task. It starts at 0.
	 */
	int intLastItem ;
	ParseUser user ;
	 

	public FavouriteFragment(){

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		vwFav = inflater.inflate(R.layout.fragment_favourite, container, false);
		// Read once when the view is created, and checkLogin decides on this snapshot.
		user = ParseUser.getCurrentUser() ;
		init();
		mContext = container.getContext() ;
		checkLogin();

		return vwFav;

	}
	
	@Override
	public void onResume(){
		super.onResume();

	}
	
	private void checkLogin() {
		// A user counts as logged in only when a current user exists and has an "email" key.
		if (null != user && user.containsKey("email")) {
			tvLoginHint.setVisibility(View.GONE);
			gvFav.setVisibility(View.VISIBLE);
			if (NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED) {
				new GetFavourites(0).execute();
			} else {
				// Offline: nothing is fetched and the spinner is hidden, so the grid is shown with
				// no adapter.
				pdLoading.setVisibility(View.GONE);
			}
		} else {
			gvFav.setVisibility(View.GONE);
			pdLoading.setVisibility(View.GONE);
			tvLoginHint.setVisibility(View.VISIBLE);
			// The HTML string resource is parsed and wrapped in a SpannableString so that spans
			// can be attached to part of it.
			CharSequence con = Html.fromHtml(getActivity()
					.getResources().getString(R.string.fav_login_hint));
			SpannableString ss = new SpannableString(con);
			ClickableSpan span1 = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(getActivity(),
							FbLoginActivity.class);
					GifojiUtils.strLastVisibleFragmentTag = "";
					startActivity(intent);
					getActivity().finish();
				}
			};
			// Only the characters at indexes 7 to 13 (end 14 is exclusive) become clickable and
			// black. These offsets must be kept in step with the string resource.
			ss.setSpan(span1, 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.BLACK), 7, 14,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvLoginHint.setTextColor(getResources().getColor(
					android.R.color.black));
			tvLoginHint.setText(ss);
			// LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
			// highlight hides the press highlight.
			tvLoginHint.setMovementMethod(LinkMovementMethod.getInstance());
			tvLoginHint.setHighlightColor(getResources().getColor(
					android.R.color.transparent));
		}
	}

	private void init(){
		gvFav = (GridView) vwFav.findViewById(R.id.gvFav);
		gvFav.setVisibility(View.GONE);
		tvFavGif = (TextView) vwFav.findViewById(R.id.tvFavGif);
		llyFavGif = (LinearLayout) vwFav.findViewById(R.id.llyFavGif);
		llyFavGif.setVisibility(View.GONE);
		llyFavGif.setVisibility(View.VISIBLE);
		tvLoginHint = (TextView) vwFav.findViewById(R.id.tvLoginHint);
		tvLoginHint.setVisibility(View.GONE);
		pdLoading = (ProgressBar) vwFav.findViewById(R.id.pdLoading);
		objDatabaseConnection = DatabaseConnection.getInstance(getActivity().getApplicationContext());
		arrByteData = new ArrayList<byte[]>();
		gvFav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Wrapped so that a failed lookup or logging call cannot stop the tap from opening
				// the details screen.
				try{
					GifojiUtils.flurryEvent("EmojiPreviewed", arrFavourites.get(position).getObjectId(), "EmojiPreviewed");

				}catch(Exception e){
					e.printStackTrace();
				}
				// Opens details only when the grid shows this fragment's adapter, passing just the
				// position, which indexes the shared lists.
				if (gvFav.getAdapter() == objAdapter){
					Intent intent = new Intent(getActivity(),CustomGifojiDetails.class);
					intent.putExtra("position", position);
					GifojiUtils.strLastVisibleFragmentTag = "Favorites";
					startActivity(intent);
				}
			}
		});
	}


	/**
	 * Loads page index of the favourites (ten per page). The constructor creates a new dialog and
	 * stores it in the fragment's pdMore field, so later dismiss calls act on the most recently
	 * created task's dialog.
	 */
	class GetFavourites extends AsyncTask<Void, List<ParseObject>,List<ParseObject>>{

		int index ;	

		GetFavourites(int index){
			this.index = index ;
			pdMore = GifojiUtils.getProgressDialogMore(getActivity()) ;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Later pages show the modal "more" dialog, while page 0 resets all lists so that
			// positions restart at 0.
			if (index != 0){
				pdMore.show();
				pdMore.setContentView(R.layout.progree_bar);
				pdLoading.setVisibility(View.GONE);
			}else{
				
				lStartTime=System.currentTimeMillis();
				objAdapter = null ;
				arrFavourites.clear() ;
				GifojiUtils.arrGifojis.clear();
				arrFavUrls.clear() ;
				GifojiUtils.arrGifUrls.clear();
				pdMore.dismiss();
				pdLoading.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected List<ParseObject> doInBackground(Void... params) {
			ParseQuery<ParseObject> scoreQuery = ParseQuery.getQuery("Favorites");
			// The subquery selects the current user's Favorites rows that have an image_id, and
			// the outer query returns the Images whose objectId is one of those ids.
			scoreQuery.whereEqualTo("user_id", ParseUser.getCurrentUser().getObjectId());
			scoreQuery.whereExists("image_id");
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Images");
			query.whereMatchesKeyInQuery("objectId", "image_id", scoreQuery);
			query.setLimit(10);     
			// For example, index 2 skips 20 rows and returns items 21 to 30.
			query.setSkip(index*10);
			List<ParseObject> list = null ;
			try {
				// On a ParseException, list stays null and onPostExecute takes the empty branch.
				list = query.find();
			} catch (ParseException e) {
				e.printStackTrace();
			} 
			return list;
		}
		@Override
		protected void onPostExecute(List<ParseObject> scoreList) {
			super.onPostExecute(scoreList);
			boolean isLessImages = false;
			if (scoreList != null && scoreList.size() > 0) {
				arrFavourites.addAll(scoreList) ;
				GifojiUtils.arrGifojis.addAll(scoreList);
				for (int j = 0; j < scoreList.size(); j++) { 	
					// The media base plus "/" plus the trimmed image_name plus "_low.gif"; for
					// example, image_name " cat " gives base/cat_low.gif.
					String strUrl = MySharedPreferences.getMediaUrl(mContext) + "/"
							+ scoreList.get(j).getString("image_name").trim()
							+ "_low.gif";
					arrFavUrls.add(strUrl);
					GifojiUtils.arrGifUrls.add(strUrl);
				}
				// Later pages reuse the existing adapter, while page 0 builds a fresh one over
				// arrFavourites and arrFavUrls.
				if (index != 0){
					pdMore.dismiss();
					objAdapter.notifyDataSetChanged() ;
				}else {
					pdLoading.setVisibility(View.GONE);
					objAdapter = null ;
					objAdapter = new CustomCommonAdapter(mContext,arrFavourites,arrFavUrls);
					gvFav.setAdapter(objAdapter); 
				}
				// Fewer than ten rows marks the last page, and then the time since page 0 started
				// is logged.
				if (scoreList.size() < 10) {
					isLessImages = true;
					
					long stopTime = System.currentTimeMillis();
					long elapsedTime = stopTime - lStartTime;
					GifojiUtils.UpdateLog("Total Elapsed Time in Favourite Fragment to fetch "+GifojiUtils.arrGifojis.size()+"Gifojis is :: "+GifojiUtils.FormatMilliseconds(elapsedTime));
				}
				final boolean finalIsLessImages = isLessImages;
				// Replaced on every non-empty page. It captures finalIsLessImages so that the
				// listener installed after the last page never fetches again.
				gvFav.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// The bottom is reached when the last visible position equals the total;
						// for example, first 4 plus visible 6 equals a total of 10.
						final int lastItem = firstVisibleItem + visibleItemCount;
						if(lastItem == totalItemCount)
						{
							if(intLastItem!=lastItem){
								intLastItem = lastItem;
								if (!finalIsLessImages) {
									// This increments the finished task's own index, so each new
									// bottom reached through this listener requests the following
									// page.
									++index;
									new GetFavourites(index).execute();
								}
							}
						}
					}
				});
			} else {
				// An empty or failed page only hides whichever indicator was shown, and the
				// previous page's listener stays in place.
				if (index != 0){
					pdMore.dismiss();
				}else{
					pdLoading.setVisibility(View.GONE);
				}
			}
		}
	}

}
