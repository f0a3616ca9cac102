/*
 * Shows a paged grid of gif images for one category, fetched from Parse. onResume starts the first
 * GetTrail task when nothing is loaded yet. Each task runs a nested query in the background, then
 * appends its page of up to 10 results to lstTrailEmoji and to the static GifojiUtils lists. It
 * then installs a scroll listener that starts the next page when the grid is scrolled to its end.
 * Loading stops after a short page or once 60 items are held, and tapping an item opens the
 * details screen with only its position.
 */
package com.talranor.gifoji.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.talranor.gifoji.util.CommonAdapter;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class TrailFragment extends Fragment {

    /**
     * Items shown by the grid; the adapter is built over this same list, so pages appended here
     * appear after notifyDataSetChanged.
     */
    List<ParseObject> lstTrailEmoji = new ArrayList<ParseObject>();
    CommonAdapter objAdapter;
    Activity activity;
    String objId;
    String strTitle;
    ProgressDialog pdMore;
    /**
     * Last item count that triggered a page load, shared by every scroll listener; a new load
     * needs the visible end to reach a different count.
     */
    int intLastItem;
    long lStartTime; // set by the first page's task, so a later last page logs the time since then
    Context mContext;

    View vwTrail;
    ProgressBar pdLoading;
    GridView gvTrail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vwTrail = inflater.inflate(R.layout.fragment_trail, container, false);
        init();
        mContext = container.getContext();
        return vwTrail;
    }

    private void init() {
        pdLoading = (ProgressBar) vwTrail.findViewById(R.id.pdLoading);
        gvTrail = (GridView) vwTrail.findViewById(R.id.gvTrail);
        // Category id and title are read from the static bundle in GifojiUtils when it is set;
        // both feed the query, and the title is also shown in the host activity.
        if (GifojiUtils.selected_bundle != null) {
            objId = GifojiUtils.selected_bundle.getString("object");
            strTitle = GifojiUtils.selected_bundle.getString("title");
        }
        gvTrail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int pos, long l) {
                // ignore clicks while a page is still loading
                if (pdMore.isShowing() || pdLoading.getVisibility() != View.GONE) {
                    return;
                }
                GifojiUtils.flurryEvent("EmojiPreviewed", lstTrailEmoji.get(pos).getObjectId(), "EmojiPreviewed");
                // Only the position is sent; GifojiUtils.arrGifojis and arrGifUrls hold this
                // fragment's items in the same order, so one position indexes all three lists.
                Intent details = new Intent(getActivity(), CustomGifojiDetails.class);
                details.putExtra("position", pos);
                GifojiUtils.strLastVisibleFragmentTag = "trail_fragment";
                startActivity(details);
            }
        });
    }


    private void getData() {
        int status = NetworkUtil.getConnectivityStatus(getActivity());
        // Offline, only the spinner is hidden and nothing is fetched; the list stays empty, so the
        // next onResume tries again.
        if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
            if (pdLoading != null) {
                pdLoading.setVisibility(View.GONE);
            }
        } else {
            new GetTrail(0).execute();
        }
    }

    /**
     * One task per page: index is the page number, so the query skips index * 10 rows, e.g. page 2
     * returns rows 20 to 29.
     */
    class GetTrail extends AsyncTask<Void, List<ParseObject>, List<ParseObject>> {

        int index;

        GetTrail(int index) {
            this.index = index;
            // Each task makes a new dialog and stores it in the shared pdMore field, which the
            // click handler and the task's own callbacks then read.
            pdMore = GifojiUtils.getProgressDialogMore(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Later pages show the dialog over the grid; page 0 instead clears the fragment's and
            // the static lists and starts the timer, so a fresh load never appends to earlier
            // items.
            if (index != 0) {
                pdMore.show();
                pdMore.setContentView(R.layout.progree_bar);
                pdLoading.setVisibility(View.GONE);
            } else {
                lStartTime = System.currentTimeMillis();
                GifojiUtils.arrGifojis.clear();
                lstTrailEmoji.clear();
                GifojiUtils.arrGifUrls.clear();
                pdMore.dismiss();
                pdLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<ParseObject> doInBackground(Void... voids) {
            // Nested query: SubCategory rows of this category, then BrowseEmojies rows linked to
            // those subcategories, then the Images named by their images_id.
            ParseQuery<ParseObject> inner_query = ParseQuery.getQuery("SubCategory");
            inner_query.whereEqualTo("category_id", objId);
            // Only the MOVIES and ACTORS titles also filter the subcategories by the user's stored
            // language.
            if (strTitle.equals("MOVIES") || strTitle.equals("ACTORS")) {
                if (MySharedPreferences.getUserLanguage(getActivity()) != "") {
                    inner_query.whereEqualTo("language_id", MySharedPreferences.getUserLanguage(getActivity()));

                }
            }
            inner_query.whereExists("objectId");
            ParseQuery<ParseObject> query2 = ParseQuery.getQuery("BrowseEmojies");
            query2.whereMatchesKeyInQuery("subcategory_id", "objectId", inner_query);
            ParseQuery<ParseObject> final_query = ParseQuery.getQuery("Images");
            final_query.whereMatchesKeyInQuery("objectId", "images_id", query2);
            final_query.setLimit(10);
            final_query.setSkip(index * 10);
            List<ParseObject> lstImages = null;
            try {
                // find() blocks, which is why it runs here off the main thread; on a
                // ParseException the task returns null, and onPostExecute then only hides the
                // progress indicator.
                lstImages = final_query.find();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return lstImages;
        }

        @Override
        protected void onPostExecute(List<ParseObject> scoreList) {
            super.onPostExecute(scoreList);
            boolean isContainsLess = false;
            if(scoreList != null && scoreList.size() > 0) {
                lstTrailEmoji.addAll(scoreList);
                GifojiUtils.arrGifojis.addAll(scoreList);
                    // The three lists receive the same items in the same order. Each URL is the
                    // media base URL, a slash, the trimmed image_name and _low.gif, e.g. name "
                    // cat " gives base/cat_low.gif.
                    for (int i = 0; i < scoreList.size(); i++) {
                        GifojiUtils.arrGifUrls.add(MySharedPreferences.getMediaUrl(mContext)+"/"+scoreList.get(i).getString("image_name").trim() + "_low.gif");
                    }

            // Later pages only refresh the existing adapter; page 0 makes a new adapter over
            // lstTrailEmoji and sets it on the grid.
            if (index != 0) {
                pdMore.dismiss();
                objAdapter.notifyDataSetChanged();
            } else {
                pdLoading.setVisibility(View.GONE);
                objAdapter = null;
                objAdapter = new CommonAdapter(mContext, lstTrailEmoji);
                gvTrail.setAdapter(objAdapter);
            }

            // A page shorter than 10 is the last one: it logs the time since page 0 started and
            // blocks further loads.
            if (scoreList.size() < 10) {
                isContainsLess = true;
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - lStartTime;
                GifojiUtils.UpdateLog("Total Elapsed Time in Recent Fragment to fetch " +
                        GifojiUtils.arrGifojis.size() + "Gifojis is :: "+GifojiUtils.FormatMilliseconds(elapsedTime));
            }

            final boolean finalIsContainsLess = isContainsLess;
            // Each page replaces the scroll listener, so the listener in use carries the newest
            // task's index and end-of-data flag.
            gvTrail.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    // lastItem equals totalItemCount once the last row is visible, and onScroll
                    // fires many times while it stays there.
                    if (lastItem == totalItemCount) {
                        if (intLastItem != lastItem) {	// to avoid multiple calls for
                            // last item
                            intLastItem = lastItem;
                            if (!finalIsContainsLess) {
                                // Capped at 60 items: with full pages of 10, page 5 brings the
                                // count to 60 and no page 6 is requested. ++index raises this
                                // task's field, so the new task asks for the following page.
                                if (lstTrailEmoji.size() < 60) {
                                    new GetTrail(++index).execute();
                                }
                            }
                        }
                    }
                }
            });

            } else {
                // Null or empty result: only the progress indicator is hidden; lists, adapter and
                // scroll listener stay as they were.
                if (index != 0) {
                    pdMore.dismiss();
                } else {
                    pdLoading.setVisibility(View.GONE);
                }
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only when the list is empty, so returning from the details screen keeps the
        // loaded pages.
        if (lstTrailEmoji.size() == 0) {
            getData();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated follows onCreateView, so strTitle has already been read from the
        // bundle when the host's llvBack view and title are set here.
        LinearLayout llvBack = (LinearLayout) activity
                .findViewById(R.id.llvBack);
        llvBack.setVisibility(View.VISIBLE);

        TextView tvTilte = (TextView) activity.findViewById(R.id.tvTitle);
        tvTilte.setText(strTitle);

    }
}
