/*
 * Shows the GIFs of one sub-category in a grid, taking its id and title from GifojiUtils.bundle.
 * onResume starts GetItems for page 0 when the list is empty and a network is available. Each
 * GetItems page fetches up to 10 Images rows that BrowseEmojies links to the sub-category, and
 * turns each image_name into a low-resolution GIF URL under the stored media URL. When Parse gives
 * a short or empty page, GetTrailGoogleResults adds image-search results for the title as further
 * URLs, paging by scroll. lstParseObjects and lstSubCategoryUrls feed the adapter and are mirrored
 * into GifojiUtils.arrGifojis and arrGifUrls.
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

public class SelectedMotionFragment extends Fragment {
    GridView gvSelectedMotion;
    Context mContext;
    long lStartTime; // set by the first page's task, so a later last page logs the time since then
    ProgressBar pdLoading,pdLoading1;
    Activity activity;

    CustomCommonAdapter objAdapter;
    View vwSelectedMotion;
    String objId,strTitle;
    List<ParseObject> lstParseObjects = new ArrayList<ParseObject>();
    /**
     * URLs shown by the adapter: one per Parse row first, then web results. It can therefore grow
     * longer than lstParseObjects.
     */
    List<String> lstSubCategoryUrls = new ArrayList<String>();

    DatabaseConnection objDatabaseConnection;
    ArrayList<PopularityData> arrPopularityData;
    /**
     * intLastItem holds the item count at the last end-of-grid fetch, so scroll callbacks start at
     * most one request per count.
     */
    int child,intLastItem;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vwSelectedMotion = inflater.inflate(R.layout.fragment_selectedmotion, container, false);

        init();
        mContext = container.getContext();

        return vwSelectedMotion;
    }

    /**
     * Takes the spinner as a parameter and hides it only when offline and when it is non-null.
     */
    private void getData(ProgressBar pdLoading){
        if(NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED){
            (new GetItems(0)).execute();
        }else{
            if(pdLoading != null)
                pdLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only while the list is empty, so resuming after the details activity keeps the
        // pages already loaded.
        if(lstParseObjects.size() ==0 )
            getData(pdLoading);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView tvTilte = (TextView) activity.findViewById(R.id.tvTitle);
        // Puts the title in the activity header and reveals the back row, through the activity
        // stored in onAttach.
        tvTilte.setText(strTitle.toUpperCase());

        LinearLayout llvBack = (LinearLayout) activity.findViewById(R.id.llvBack);
        llvBack.setVisibility(View.VISIBLE);

    }

    private void init(){
        arrPopularityData = new ArrayList<PopularityData>();
        objDatabaseConnection = DatabaseConnection.getInstance(getActivity().getApplicationContext());
        pdLoading = (ProgressBar) vwSelectedMotion.findViewById(R.id.pdLoading);
        // Both spinners start hidden. GetItems shows pdLoading for page 0, and pdLoading1 serves
        // later pages and web results.
        pdLoading.setVisibility(View.GONE);
        pdLoading1 = (ProgressBar) vwSelectedMotion.findViewById(R.id.pdLoading1);
        pdLoading1.setVisibility(View.GONE);
        gvSelectedMotion = (GridView) vwSelectedMotion.findViewById(R.id.gvSelectedMotion);
        // Reads the bundle that SelectedFragment stores before switching here. The title is
        // upper-cased once and later used as the search query.
        Bundle bundle = GifojiUtils.bundle;
        if(bundle != null){
            objId = bundle.getString("object");
            strTitle = bundle.getString("title").toUpperCase();
        }

        gvSelectedMotion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while either spinner is visible, that is, while a fetch is
                // running.
                if(pdLoading1.getVisibility() == View.GONE && pdLoading.getVisibility() == View.GONE){
                    try {
                        Intent I = new Intent(getActivity(), CustomGifojiDetails.class);
                        I.putExtra("position", position);
                        I.putExtra("search_text" , strTitle);
                        // Records this fragment's tag in GifojiUtils.strLastVisibleFragmentTag
                        // before starting the details activity with the tapped position and the
                        // title.
                        GifojiUtils.strLastVisibleFragmentTag = "selected_motion_fragment";
                        startActivity(I);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // Being in finally, the event fires even when starting the activity
                        // failed, but only when the URL at the tapped position contains the
                        // checked domain string.
                        if(lstSubCategoryUrls.get(position).contains("gifoji.com"))
                            GifojiUtils.flurryEvent("EmojiPreviewed", lstParseObjects.get(position).getObjectId(), "EmojiPreviewed");

                    }
                }

            }
        });
    }

    /**
     * Loads one page of 10 Images. index is the zero-based page number, and this task's scroll
     * listener advances it.
     */
    class GetItems extends AsyncTask<Void, List<ParseObject>, List<ParseObject>>{
        int index;

        GetItems(int position){
            this.index = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(index != 0){
                pdLoading1.setVisibility(View.VISIBLE);
                pdLoading.setVisibility(View.GONE);
            }else{
                // Page 0 resets the timer and clears all four lists, local and shared, before
                // loading.
                lStartTime=System.currentTimeMillis();
                lstParseObjects.clear();
                GifojiUtils.arrGifojis.clear();
                lstSubCategoryUrls.clear();
                GifojiUtils.arrGifUrls.clear();
                pdLoading1.setVisibility(View.GONE);
                pdLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<ParseObject> doInBackground(Void... params) {
            // The inner query takes this sub-category's BrowseEmojies rows that have an images_id.
            // The outer query keeps Images whose objectId matches one of those values, 10 at a
            // time from index*10.
            ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("BrowseEmojies");
            innerQuery.whereEqualTo("subcategory_id", objId);
            innerQuery.whereExists("images_id");

            // Define a query on Images
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Images");
            query.whereMatchesKeyInQuery("objectId","images_id",innerQuery);
            query.setLimit(10);
            query.setSkip(index * 10);

            try {
                return query.find();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // null on a ParseException. onPostExecute handles it like an empty page and falls back
            // to web search.
            return null;
        }

        @Override
        protected void onPostExecute(final List<ParseObject> items) {
            super.onPostExecute(items);
            if(items != null && items.size() > 0){
                lstParseObjects.addAll(items);

                GifojiUtils.arrGifojis.addAll(items);

                for(int i = 0;i<items.size();i++){
                    // Example: a media URL M and an image_name of " cat " give M/cat_low.gif,
                    // since the name is trimmed.
                    String strUrl = MySharedPreferences.getMediaUrl(mContext) + "/" + items.get(i).getString("image_name").trim() + "_low.gif";
                    lstSubCategoryUrls.add(strUrl);
                    GifojiUtils.arrGifUrls.add(strUrl);
                }
                // Later pages notify the existing adapter, which shares both lists. Page 0 builds
                // the adapter.
                if(index != 0){
                    pdLoading1.setVisibility(View.GONE);
                    objAdapter.notifyDataSetChanged();
                } else{
                    pdLoading.setVisibility(View.GONE);
                    objAdapter = null;
                    objAdapter = new CustomCommonAdapter(mContext, lstParseObjects,lstSubCategoryUrls);
                    gvSelectedMotion.setAdapter(objAdapter);
                }

                boolean isContainsLess = false;

                // A page of fewer than 10 rows ends Parse paging. The time since page 0 is logged,
                // and the flag makes the next end-of-grid scroll switch to web results.
                if(items.size() < 10){
                    isContainsLess = true;
                    long stopTime = System.currentTimeMillis();
                    long elapsedTime = stopTime-lStartTime;
                    GifojiUtils.UpdateLog("Total Elapsed Time in Selected Motion Fragment to fetch " + GifojiUtils.arrGifojis.size() + "Gifojis is :: " + GifojiUtils.FormatMilliseconds(elapsedTime));
                }

                final boolean finalIsContainsLess = isContainsLess;
                gvSelectedMotion.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Fires once per total item count when the last cell is visible. After a
                        // full page it requests page index+1, and after a short one it starts web
                        // search at page 0.
                        if (firstVisibleItem + visibleItemCount == totalItemCount && intLastItem != totalItemCount) {
                            intLastItem = totalItemCount;
                            if(finalIsContainsLess)
                                (new GetTrailGoogleResults(0)).execute();
                            else{
                                index +=1;
                                (new GetItems(index)).execute();

                            }

                        }
                    }
                });

            }else{
                // No Parse rows, or a failed query: the spinner for this page is hidden and web
                // search starts at once.
                if(index != 0){
                    pdLoading1.setVisibility(View.GONE);
                }else{
                    pdLoading.setVisibility(View.GONE);
                }
                (new GetTrailGoogleResults(0)).execute();
            }
        }
    }

    // Falls back to Google image search for GIFs matching the title
    class GetTrailGoogleResults extends AsyncTask<Void, JSONArray, JSONArray> {

        /**
         * Results page number, with 8 results per page. The scroll listener advances it.
         */
        int index;
        GetTrailGoogleResults(int position){
            this.index=position;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows only pdLoading1 and leaves pdLoading as it is.
            pdLoading1.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            JSONArray jsonArray = null;
            // rsz=8 with start = 8 * index, so index 3 requests results 24 to 31. The title is
            // URL-encoded.
            String url = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&q=" + Uri.encode(strTitle) + "&as_filetype=gif&Imgsz=Low&key=YOUR_GOOGLE_API_KEY&rsz=8&start=" + (8 * index);
            try {
                ServiceHandler sh = new ServiceHandler();
                String response = sh.makeServiceCall(url, 1);
                JSONObject json = new JSONObject(response);
                // On a JSON failure null is returned, and onPostExecute then only hides the spinner.
                jsonArray = json.getJSONObject("responseData").getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            if(jsonArray != null){
                if(jsonArray.length() > 0){
                    JSONObject jObject;
                    try {
                        // Keeps only URLs ending in .gif and not containing the excluded host,
                        // rewrites https: to http:, and skips any URL already listed, so a
                        // repeated result is not added twice. A bad entry ends the loop but keeps
                        // the URLs added before it.
                        for(int i=0;i < jsonArray.length();i++){
                            jObject = jsonArray.getJSONObject(i);
                            String ur = jObject.getString("url");
                            if(ur.endsWith(".gif") && !ur.contains("giphy.com")){
                                ur = ur.replace("https:", "http:");
                                if(!lstSubCategoryUrls.contains(ur)){
                                    lstSubCategoryUrls.add(ur);
                                    GifojiUtils.arrGifUrls.add(ur);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    pdLoading1.setVisibility(View.GONE);

                    // objAdapter is null when Parse gave nothing on page 0. The web results then
                    // get their adapter here.
                    if(objAdapter != null)
                        objAdapter.notifyDataSetChanged();
                    else {
                        objAdapter = new CustomCommonAdapter(mContext, lstParseObjects, lstSubCategoryUrls);
                        gvSelectedMotion.setAdapter(objAdapter);
                    }

                    // A results page shorter than 8 is taken as the last one.
                    final boolean finalIsLessImages = jsonArray.length() < 8;
                    gvSelectedMotion.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // Web paging stops after a short page or once lstSubCategoryUrls holds
                            // 40 URLs, and intLastItem again allows one request per end position.
                            // For example, 10 Parse URLs plus two pages of 8 give 26, so a third
                            // page is still requested.
                            int lastItem = firstVisibleItem + visibleItemCount;
                            if (lastItem == totalItemCount) {
                                if (intLastItem != lastItem) {
                                    intLastItem = lastItem;
                                    if (!finalIsLessImages && lstSubCategoryUrls.size() < 40) {
                                        index += 1;
                                        (new GetTrailGoogleResults(index)).execute();
                                    }
                                }
                            }
                        }
                    });
                }else{
                    // An empty results array only hides the spinner and leaves the grid and its
                    // listener unchanged.
                    pdLoading1.setVisibility(View.GONE);
                }

            }else{
                pdLoading1.setVisibility(View.GONE);
            }

        }
    }
}
