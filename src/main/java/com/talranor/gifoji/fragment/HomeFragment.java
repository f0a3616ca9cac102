/*
 * Fills the home grid with a shuffled mix of actor images and feelings images from Parse, or with
 * bundled drawables when offline. onStart calls getData while arrHomeGifojis is empty. Online,
 * GetEmojisFromServer's nested callbacks shuffle in actor images, then call getFeelings, which
 * appends random feelings images and installs CustomCommonAdapter. Each chosen image and its
 * low-res gif URL go into this fragment's lists and, in the same order, into the static lists in
 * GifojiUtils. A tap passes its position to CustomGifojiDetails, and the listener tells the modes
 * apart by which adapter the grid holds.
 */
package com.talranor.gifoji.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.talranor.gifoji.CustomGifojiDetails;
import com.talranor.gifoji.R;
import com.talranor.gifoji.util.CustomCommonAdapter;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HomeFragment extends Fragment {

    View vwHome;
    ProgressBar pdLoading;
    GridView gvHome;
    ArrayList<byte[]> arrByteData;
    CustomCommonAdapter objAdapter;

    long lStartTime;
    Activity activity;
    Context mContext;

    /**
     * Null in online mode, so it can never match objAdapter; the click listener relies on that to
     * tell the modes apart.
     */
    OfflineAdapter objOfflineAdapter;

    /**
     * Parallel to arrHomeUrls: entry i of each describes the same grid cell.
     */
    List<ParseObject> arrHomeGifojis = new ArrayList<ParseObject>();
    List<String> arrHomeUrls = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vwHome = inflater.inflate(R.layout.fragment_home, container, false);
        init();
        mContext = container.getContext();
        return vwHome;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that produced nothing leaves the list empty, so the next onStart tries again; a
        // filled grid is kept when the fragment restarts.
        if (arrHomeGifojis.size() == 0)
            getData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    private void getData() {
        if (NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED) {
            objOfflineAdapter = null;
            GetEmojisFromServer();
        } else {
            // Get from offline
            pdLoading.setVisibility(View.GONE);
            // The offline grid draws from GifojiUtils.drawables, not from arrHomeGifojis, which
            // stays as it was.
            objOfflineAdapter = new OfflineAdapter(getActivity());
            gvHome.setAdapter(objOfflineAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void GetEmojisFromServer() {
        pdLoading.setVisibility(View.VISIBLE);
        // Start of the timing that getFeelings logs after both queries finish.
        lStartTime = System.currentTimeMillis();
        ParseQuery categoryQuery = ParseQuery.getQuery("Category");
        categoryQuery.whereEqualTo("name", "ACTORS");
        categoryQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e1) {
                if (e1 != null)
                    e1.printStackTrace();
                // If there is no ACTORS category, or the lookup failed, the load ends here with an
                // empty grid.
                if (object == null) {
                    pdLoading.setVisibility(View.GONE);
                    return;
                }

                // Subcategories of the ACTORS category in the user's chosen or default language.
                ParseQuery subQuery = ParseQuery.getQuery("SubCategory");
                subQuery.whereEqualTo("category_id", object.getObjectId());
                subQuery.whereEqualTo("language_id", GifojiUtils.getDefultOrUserSelectedLanguage(activity));
                subQuery.whereExists("objectId");

                ParseQuery browse_query = ParseQuery.getQuery("BrowseEmojies");
                // Browse rows whose subcategory_id equals the objectId of one of those
                // subcategories.
                browse_query.whereMatchesKeyInQuery("subcategory_id",
                        "objectId", subQuery);
                browse_query.whereExists("objectId");

                ParseQuery final_query = ParseQuery.getQuery("Images");
                // Images whose objectId appears as images_id in those browse rows, capped at 30.
                final_query.whereMatchesKeyInQuery("objectId",
                        "images_id", browse_query);
                final_query.setLimit(30);


                final_query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> scoreList, ParseException e) {
                        if (e == null) {
                            {
                                // Both the local and the shared lists are cleared only once a
                                // result has arrived, so a failed query leaves the previous
                                // contents in place.
                                arrHomeGifojis.clear();
                                GifojiUtils.arrGifojis.clear();
                                arrHomeUrls.clear();
                                GifojiUtils.arrGifUrls.clear();
                                if (scoreList.size() == 0) {
                                    pdLoading.setVisibility(View.GONE);
                                } else {
                                    int size = scoreList.size();
                                    int count = 0;
                                    // Add every result once, in random order
                                    while (count < scoreList.size()) {
                                        Random generator = new Random();
                                        int index = generator.nextInt(size);
                                        if (!arrHomeGifojis.contains(scoreList
                                                .get(index))) {
                                            arrHomeGifojis.add(scoreList.get(index));
                                            GifojiUtils.arrGifojis.add(scoreList.get(index));
                                            // For example, an image_name of " smile " gives the
                                            // media URL followed by "/smile_low.gif"; the trim
                                            // removes the surrounding spaces.
                                            String strUrl = MySharedPreferences.getMediaUrl(mContext)
                                                    + "/"
                                                    + scoreList.get(index)
                                                    .getString(
                                                            "image_name")
                                                    .trim() + "_low.gif";
                                            arrHomeUrls.add(strUrl);
                                            GifojiUtils.arrGifUrls.add(strUrl);
                                            count++;
                                        }
                                    }
                                    // Runs only when actor images were found; an empty actor
                                    // result just hides the spinner and leaves the grid empty.
                                    getFeelings();
                                }
                            }
                        } else {
                            // On failure the spinner is hidden and the grid keeps whatever adapter
                            // it already had.
                            Log.e("in Home Fragment", e.getMessage());
                            pdLoading.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

    }

    private void getFeelings() {

        // Images linked through FeelingsEmojies to any Feelings row, newest update first, at most
        // 100.
        ParseQuery feelingsQuery = ParseQuery.getQuery("Feelings");
        feelingsQuery.whereExists("objectId");

        ParseQuery subQuery = ParseQuery.getQuery("FeelingsEmojies");
        subQuery.whereMatchesKeyInQuery("feelings_id",
                "objectId", feelingsQuery);
        subQuery.whereExists("images_id");

        ParseQuery final_query = ParseQuery.getQuery("Images");
        final_query.whereMatchesKeyInQuery("objectId",
                "images_id", subQuery);
        final_query.orderByDescending("updatedAt");
        final_query.setLimit(100);
        final_query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    {
                        if (scoreList.size() == 0) {
                            pdLoading.setVisibility(View.GONE);
                            // With no feelings images the grid still shows the actor images
                            // gathered earlier.
                            objAdapter = new CustomCommonAdapter(activity, arrHomeGifojis, arrHomeUrls);
                            gvHome.setAdapter(objAdapter);
                        } else {
                            // For example, 100 new results give 30 picks, while 12 give 12.
                            int size = scoreList.size();
                            int count = 0;
                            // Pick up to 30 random feelings images not already shown
                            List<ParseObject> newImages = new ArrayList<ParseObject>(scoreList);
                            newImages.removeAll(arrHomeGifojis);
                            // The target counts results not already in arrHomeGifojis under
                            // ParseObject.equals, matching the contains check below, so the loop
                            // can reach it.
                            int target = Math.min(30, newImages.size());
                            while (count < target) {
                                Random generator = new Random();
                                // Indexes range over the whole result list; draws that hit an
                                // image already in the grid are rejected and drawn again.
                                int index = generator.nextInt(size);
                                if (!arrHomeGifojis.contains(scoreList
                                        .get(index))) {
                                    arrHomeGifojis.add(scoreList.get(index));
                                    GifojiUtils.arrGifojis.add(scoreList.get(index));
                                    String strUrl = MySharedPreferences.getMediaUrl(mContext)
                                            + "/"
                                            + scoreList.get(index)
                                            .getString(
                                                    "image_name")
                                            .trim() + "_low.gif";
                                    arrHomeUrls.add(strUrl);
                                    GifojiUtils.arrGifUrls.add(strUrl);
                                    count++;
                                }
                            }
                            objAdapter = null;
                            pdLoading.setVisibility(View.GONE);
                            // A new adapter over the combined lists replaces any earlier one, so
                            // its identity is what the click listener compares against.
                            objAdapter = new CustomCommonAdapter(activity,
                                    arrHomeGifojis, arrHomeUrls);
                            gvHome.setAdapter(objAdapter);
                            long stopTime = System.currentTimeMillis();
                            long elapsedTime = stopTime - lStartTime;
                            GifojiUtils.UpdateLog("Total Elapsed Time in Home Fragment to fetch "+arrHomeGifojis.size()+"Gifojis is :: "+GifojiUtils.FormatMilliseconds(elapsedTime));
                        }
                    }
                } else {
                    Log.e("in Home Fragment", e.getMessage());
                    pdLoading.setVisibility(View.GONE);
                    // On failure the actor images gathered earlier are still shown.
                    objAdapter = new CustomCommonAdapter(activity, arrHomeGifojis, arrHomeUrls);
                    gvHome.setAdapter(objAdapter);
                }
            }
        });

    }

    private void init() {
        pdLoading = (ProgressBar) vwHome.findViewById(R.id.pdLoading);
        // Replaced or set to null by getData before the grid is populated.
        objOfflineAdapter = new OfflineAdapter(getActivity());
        arrByteData = new ArrayList<byte[]>();
        gvHome = (GridView) vwHome.findViewById(R.id.gvHome);
        gvHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Offline, arrHomeGifojis may hold fewer entries than the grid, so get can throw;
                // catching it keeps the tap from being lost.
                try {
                    GifojiUtils.flurryEvent("EmojiPreviewed", arrHomeGifojis.get(position)
                            .getObjectId(), "EmojiPreviewed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The grid's adapter is objAdapter only after an online load; anything else,
                // including the offline adapter, counts as offline.
                if (gvHome.getAdapter() == objAdapter)
                    navigate(position, false);
                else
                    navigate(position, true);
            }
        });
    }

    /**
     * Passes the grid position; offline it adds the isFromOffline flag, online it records "Home"
     * as the last visible fragment.
     */
    private void navigate(int position, boolean isFromOffline) {
        Intent details = new Intent(getActivity(), CustomGifojiDetails.class);
        details.putExtra("position", position);
        if (isFromOffline) {
            details.putExtra("isFromOffline", isFromOffline);

        } else {
            GifojiUtils.strLastVisibleFragmentTag = "Home";
        }
        startActivity(details);
    }

    /**
     * Adapter over the bundled GifojiUtils.drawables array, used when there is no connection.
     */
    class OfflineAdapter extends BaseAdapter {
        Context context;

        public OfflineAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return GifojiUtils.drawables.length;
        }

        @Override
        public Object getItem(int pos) {
            return GifojiUtils.drawables[pos];
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            // Recycled cells are reused; a new cell is inflated only when none is supplied.
            if (cv == null) {
                cv = LayoutInflater.from(context).inflate(
                        R.layout.home_grid_item_offline, null);
            }
            try {
                // Drawing is delegated by position; a failure is printed and the cell is returned
                // as it is.
                GifojiUtils.DisplayGifImageOffline(position, cv, parent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cv;
        }

    }

}
