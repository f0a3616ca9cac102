/*
 * Shows a paged grid of SubCategory records from Parse for the category whose id and title come
 * from GifojiUtils.selected_bundle, and opens SelectedMotionFragment for a tapped cell.
 * onCreateView reads the bundle and, when a network is available, starts GetSelected for page 0.
 * Each task fetches up to 10 rows and appends them to lstParseObjects and to the shared
 * GifojiUtils.arrGifojis. A non-empty page installs a scroll listener that requests the next page
 * once the end of the grid is visible. Page 0 clears both lists and builds the adapter, while
 * later pages reuse the adapter and only notify it.
 */
package com.talranor.gifoji.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.R;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.talranor.gifoji.util.TextImageAdapter;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class SelectedFragment extends Fragment{
    GridView gvSelected;
    Button btnMore;
    ProgressBar pdLoading;
    long lStartTime; // set by the first page's task, so a later last page logs the time since then
    Activity activity;

    View vwSelected;
    String objId,strTitle;
    /**
     * Backing list of the grid adapter. Tap positions index into it, so its order must match the
     * grid. onDestroy sets it to null.
     */
    public List<ParseObject> lstParseObjects = new ArrayList<ParseObject>();
    TextImageAdapter objAdapter;
    Context mContext;
    BrowseFragment.BrowseAdapter objBrowseAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vwSelected = inflater.inflate(R.layout.fragment_selected, container, false);
        init();

        // onPostExecute needs this context to build the adapter, and it is set before the first
        // task starts.
        mContext = container.getContext();

        if(NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED){
            (new GetSelected(0)).execute();
        }else{
            // With no connection no page is requested, so the spinner is hidden and the grid stays
            // empty.
            pdLoading.setVisibility(View.GONE);
        }

        return vwSelected;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the activity's back row and puts the category title in its header. This relies on
        // onAttach having stored activity.
        LinearLayout llvBack = (LinearLayout) activity.findViewById(R.id.llvBack);
        llvBack.setVisibility(View.VISIBLE);

        TextView tvTilte = (TextView) activity.findViewById(R.id.tvTitle);
        tvTilte.setText(strTitle);
    }

    private void init(){
        pdLoading = (ProgressBar) vwSelected.findViewById(R.id.pdLoading);
        gvSelected = (GridView) vwSelected.findViewById(R.id.gvSelected);
        btnMore = (Button) vwSelected.findViewById(R.id.btnMore);
        btnMore.setVisibility(View.GONE);

        // Arguments come from the static GifojiUtils.selected_bundle, not from getArguments().
        // With no bundle, objId and strTitle stay null.
        Bundle bundle = GifojiUtils.selected_bundle;
        if(bundle != null){
            objId = bundle.getString("object");
            strTitle = bundle.getString("title");
        }

        gvSelected.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Fragment objFrag = new SelectedMotionFragment();
                    // The tapped row's objectId and name go into a bundle that is both set as
                    // arguments and stored in GifojiUtils.bundle, which
                    // SelectedMotionFragment.init reads.
                    Bundle bundle = new Bundle();
                    bundle.putString("object", lstParseObjects.get(position).getObjectId());
                    bundle.putString("title", lstParseObjects.get(position).getString("name"));
                    GifojiUtils.flurryEvent("BrowseSubCategories", lstParseObjects.get(position).getObjectId(), "BrowseSubCategories");
                    objFrag.setArguments(bundle);
                    GifojiUtils.bundle = bundle;

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Replaces whatever is in flvContainer under the tag
                    // "selected_motion_fragment". No addToBackStack call is made here.
                    fragmentTransaction.replace(R.id.flvContainer, objFrag, "selected_motion_fragment");
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping the list lets a task that finishes after destruction see null. onPostExecute
        // checks for that before appending.
        try{
            objBrowseAdapter = null;
            lstParseObjects=null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of 10 SubCategory rows. index is the zero-based page number, and this task's
     * scroll listener advances it.
     */
    class GetSelected extends AsyncTask<Void, List<ParseObject>, List<ParseObject>>{
        List<ParseObject> items = new ArrayList<ParseObject>();
        int index;
        ProgressDialog pdMore;
        GetSelected(int position){
            this.index=position;
            // The dialog is created for every task but shown only for pages after 0.
            pdMore = GifojiUtils.getProgressDialogMore(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 0 restarts the listing: it resets the timer, empties both lists and uses the
            // inline spinner. Later pages keep the lists and show the dialog.
            if(index != 0){
                pdMore.show();
                pdMore.setContentView(R.layout.progree_bar);
                pdLoading.setVisibility(View.GONE);
            }else{
                lStartTime=System.currentTimeMillis();
                lstParseObjects.clear();
                GifojiUtils.arrGifojis.clear();
                pdMore.dismiss();
                pdLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<ParseObject> doInBackground(Void... params) {
            // Selects rows whose category_id is objId, restricted to the user's language for the
            // MOVIES and ACTORS titles, skipping rows whose isactive is false, in ascending
            // ranking. Skip index*10 with limit 10 makes page 2 rows 20 to 29.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("SubCategory");
            query.whereEqualTo("category_id", objId);
            if(strTitle.equals("MOVIES") || strTitle.equals("ACTORS")){
                if(MySharedPreferences.getUserLanguage(getActivity()) != "")
                    query.whereEqualTo("language_id", MySharedPreferences.getUserLanguage(getActivity()));
            }
            query.orderByAscending("ranking");
            query.whereNotEqualTo("isactive",false);
            query.setLimit(10);
            query.setSkip(index * 10);

            try {
                // On a ParseException, items keeps the empty list, so onPostExecute treats it as
                // an empty page.
                items.clear();
                items = query.find();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<ParseObject> parseObjects) {
            super.onPostExecute(parseObjects);
            // An empty page installs no scroll listener, which ends paging. A page that arrives after
            // onDestroy dropped the list only hides its progress.
            if (parseObjects.size() > 0 && lstParseObjects != null){
                lstParseObjects.addAll(parseObjects);

                GifojiUtils.arrGifojis.addAll(parseObjects);

                // Later pages share lstParseObjects with the existing adapter, so a notify is
                // enough. Page 0 builds a new adapter over the list.
                if(index != 0){
                    pdMore.dismiss();
                    objAdapter.notifyDataSetChanged();
                } else{
                    pdLoading.setVisibility(View.GONE);
                    objAdapter= null;
                    objAdapter = new TextImageAdapter(mContext, lstParseObjects);
                    gvSelected.setAdapter(objAdapter);
                }
                // A page of fewer than 10 rows is taken as the last one, so the time since page 0
                // started is logged with the total count.
                if(parseObjects.size() < 10){
                    long stopTime = System.currentTimeMillis();
                    long elapsedTime = stopTime-lStartTime;
                    GifojiUtils.UpdateLog("Total Elapsed Time in Favourite Fragment to fetch " + GifojiUtils.arrGifojis.size() + "Gifojis is :: " + GifojiUtils.FormatMilliseconds(elapsedTime));
                }
                // Each non-empty page replaces the listener. It fetches when the last cell is
                // visible and arrGifojis holds at least (index+1)*10 items. After page 0 (10
                // items, index 0) the first end-of-grid callback sets index to 1 and starts page
                // 1. Further callbacks then need 20 items, so one page is not requested twice, and
                // a short page never triggers another fetch.
                gvSelected.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            if(GifojiUtils.arrGifojis.size() >= ((index + 1) * 10)) {
                                index +=1;
                                (new GetSelected(index)).execute();
                            }
                        }
                    }
                });


            }else{
                // An empty or failed page only hides the progress indicator shown for it.
                if(index != 0){
                    pdMore.dismiss();
                }else{
                    pdLoading.setVisibility(View.GONE);
                }
            }
        }
    }
}
