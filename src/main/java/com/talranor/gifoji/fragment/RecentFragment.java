/*
 * Shows the signed-in user's recent images in a grid, loaded from Parse ten at a time as the user
 * scrolls. Users without an email get a login hint whose clickable span opens FbLoginActivity.
 * Each GetRecent task runs a blocking query off the main thread, then appends results to the
 * fragment's lists and the shared GifojiUtils lists. Page 0 resets those lists and creates the
 * adapter, and later pages notify it. After each non-empty page a new scroll listener is installed
 * that starts the next page at the bottom of the grid, unless that page came back short.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.CustomGifojiDetails;
import com.talranor.gifoji.FbLoginActivity;
import com.talranor.gifoji.R;
import com.talranor.gifoji.data.PopularityData;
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

public class RecentFragment extends Fragment {
    View vwRecent;
    /**
     * Item count at which the last page request was made; onScroll fires repeatedly at the bottom,
     * and this stops each firing from starting another task.
     */
    int intLastItem;
    long lStartTime; // set by the first page's task, so a later last page logs the time since then
    TextView tvRecentLoginHint;
    GridView gvRecent;
    ProgressBar pdLoading;
    ArrayList<byte[]> arrByteData;
    CustomCommonAdapter objAdapter;
    ArrayList<PopularityData> arrPopularityData;
    ArrayList<String> arrayList;
    ArrayList<String> collection;
    /**
     * Parallel to lstRecentUrls: entry i of each describes the same grid cell.
     */
    List<ParseObject> lstHomeEmoji = new ArrayList<ParseObject>();
    List<String> lstRecentUrls = new ArrayList<String>();
    Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vwRecent = inflater.inflate(R.layout.fragment_recent, container, false);
        init();
        mContext = container.getContext();

        getData();
        return vwRecent;
    }


    private void getData() {
        ParseUser current_user = ParseUser.getCurrentUser();

        // A user counts as signed in only when the current Parse user exists and has an email key.
        if (current_user != null && current_user.containsKey("email")) {
            tvRecentLoginHint.setVisibility(View.GONE);
            gvRecent.setVisibility(View.VISIBLE);
            if (NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                new GetRecent(0).execute();
            } else {
                // Offline the grid is shown but left empty.
                pdLoading.setVisibility(View.GONE);
            }
        } else {

                gvRecent.setVisibility(View.GONE);
                pdLoading.setVisibility(View.GONE);
                tvRecentLoginHint.setVisibility(View.VISIBLE);
                CharSequence con = Html.fromHtml(getActivity()
                        .getResources().getString(
                                R.string.recent_login_hint));
                SpannableString ss = new SpannableString(con);
                ClickableSpan span1 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent i1 = new Intent(getActivity(),
                                FbLoginActivity.class);
                        // Cleared before the login screen opens, and the current activity is
                        // finished after it starts.
                        GifojiUtils.strLastVisibleFragmentTag = "";
                        startActivity(i1);
                        getActivity().finish();
                    }
                };
                // Characters 7 to 13 of the hint (end index 14 is exclusive) become a black
                // clickable link.
                ss.setSpan(span1, 7, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(Color.BLACK), 7, 14,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvRecentLoginHint.setTextColor(getResources().getColor(
                        android.R.color.black));
                tvRecentLoginHint.setText(ss);
                tvRecentLoginHint.setMovementMethod(LinkMovementMethod
                        .getInstance());
                // A transparent highlight stops the link from showing a tap color.
                tvRecentLoginHint.setHighlightColor(getResources().getColor(
                        android.R.color.transparent));


        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void init() {
        pdLoading = (ProgressBar) vwRecent.findViewById(R.id.pdLoading);
        arrPopularityData = new ArrayList<PopularityData>();
        arrayList = new ArrayList<String>();
        collection = new ArrayList<String>();
        arrByteData = new ArrayList<byte[]>();
        gvRecent = (GridView) vwRecent.findViewById(R.id.gvRecent);
        tvRecentLoginHint = (TextView) vwRecent
                .findViewById(R.id.tvRecentLoginHint);
        tvRecentLoginHint.setVisibility(View.GONE);
        gvRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                GifojiUtils.flurryEvent("EmojiPreviewed", lstHomeEmoji.get(position).getObjectId(), "EmojiPreviewed");

                Intent details = new Intent(getActivity(), CustomGifojiDetails.class);
                // Only the position is passed; the shared GifojiUtils lists are filled in the same
                // order as this grid.
                details.putExtra("position", position);
                GifojiUtils.strLastVisibleFragmentTag = "Recent";
                startActivity(details);
            }
        });


    }

    /**
     * Loads one page; index is the page number, and the dialog is created for every task but shown
     * only for pages after the first.
     */
    class GetRecent extends AsyncTask<Void, List<ParseObject>, List<ParseObject>> {
        int index;
        ProgressDialog pdMore;

        GetRecent(int index) {
            this.index = index;
            pdMore = GifojiUtils.getProgressDialogMore(getActivity());
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Later pages show the "more" dialog over the grid; page 0 instead resets every list,
            // including the shared ones, and restarts the timer.
            if (index != 0) {
                pdMore.show();
                pdMore.setContentView(R.layout.progree_bar);
                pdLoading.setVisibility(View.GONE);
            } else {
                lStartTime = System.currentTimeMillis();
                GifojiUtils.arrGifojis.clear();
                lstHomeEmoji.clear();
                lstRecentUrls.clear();
                GifojiUtils.arrGifUrls.clear();
                pdMore.dismiss();
                pdLoading.setVisibility(View.VISIBLE);

            }

        }

        @Override
        protected List<ParseObject> doInBackground(Void... voids) {
            ParseQuery<ParseObject> inner_query = ParseQuery.getQuery("Recent");
            inner_query.whereEqualTo("user_id", GifojiUtils.getUserIdOrDeviceID());
            inner_query.whereExists("image_id");
            ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Images");
            query2.whereMatchesKeyInQuery("objectId", "image_id", inner_query);
            query2.setLimit(10);
            // Page 2, for example, skips 20 rows and returns rows 21 to 30.
            query2.setSkip(index * 10);
            // A failed query is printed and yields null, which onPostExecute treats like an empty
            // page.
            List<ParseObject> objects = null;
            try {
                objects = query2.find();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return objects;
        }


        @Override
        protected void onPostExecute(List<ParseObject> scoreList) {
            super.onPostExecute(scoreList);
            boolean isLessImages = false;
            if (scoreList != null && scoreList.size() > 0) {

                // Appended, not replaced, so the grid grows page by page.
                lstHomeEmoji.addAll(scoreList);
                GifojiUtils.arrGifojis.addAll(scoreList);
                for (int i = 0; i < scoreList.size(); i++) {
                    String strUrl = MySharedPreferences.getMediaUrl(mContext)
                            + "/"
                            + scoreList.get(i)
                            .getString(
                                    "image_name")
                            .trim() + "_low.gif";
                    lstRecentUrls.add(strUrl);
                    GifojiUtils.arrGifUrls.add(strUrl);
                }

                // Later pages only notify the existing adapter, which holds the same lists that
                // were just appended to.
                if (index != 0) {
                    pdMore.dismiss();
                    objAdapter.notifyDataSetChanged();
                } else {
                    pdLoading.setVisibility(View.GONE);
                    objAdapter = null;
                    objAdapter = new CustomCommonAdapter(mContext,
                            lstHomeEmoji,lstRecentUrls);
                    gvRecent.setAdapter(objAdapter);

                }

                // A page shorter than ten is treated as the last one, so no further page is
                // requested and the total load time is logged.
                if (scoreList.size() < 10) {
                    isLessImages = true;
                    long stopTime = System.currentTimeMillis();
                    long elapsedTime = stopTime - lStartTime;
                    GifojiUtils.UpdateLog("Total Elapsed Time in Recent Fragment to fetch "+GifojiUtils.arrGifojis.size()+"Gifojis is :: "+GifojiUtils.FormatMilliseconds(elapsedTime));

                }
                // Copied into a final local so the anonymous listener can read this page's result.
                final boolean finalIsLessImages = isLessImages;
                // Each non-empty page replaces the listener, so only the newest page's
                // isLessImages decides whether scrolling loads more.
                gvRecent.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // With 4 items above the fold, 6 visible and 10 in total, lastItem is 10,
                        // which equals the total, so the grid is at its end.
                        int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            if (intLastItem != lastItem) { // to avoid multiple
                                // calls
                                intLastItem = lastItem;
                                if (!finalIsLessImages) {
                                    // Increments this task's page number and starts a new task for
                                    // that page.
                                    new GetRecent(++index).execute();
                                }
                            }
                        }
                    }
                });

            } else {
                // After an empty page no listener is replaced; the count at the bottom still
                // equals intLastItem, so the old listener does not request again.
                if (index != 0)
                    pdMore.dismiss();
                else
                    pdLoading.setVisibility(View.GONE);

            }

        }
    }


}
