/*
 * Fetches active Android feeling categories from the Parse "Feelings" class, shows them in a grid,
 * and on a tap swaps the container to a FeelingsDetailsFragment for that category. onCreateView
 * inflates the layout and wires the grid in init. It then starts the background query only when a
 * connection exists; otherwise it just hides the spinner. The query callback replaces
 * lstParseObjects and builds the adapter from it, and the click listener indexes that same list,
 * so grid positions and list positions match.
 */
package com.talranor.gifoji.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.talranor.gifoji.R;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.NetworkUtil;
import com.talranor.gifoji.util.TextImageAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class FeelingsFragment extends Fragment {
	View vwFeelings;
	GridView gvFeelings;
	/**
	 * Indexed by grid position in the click listener; the query callback swaps in its result list
	 * by assignment instead of filling this one.
	 */
	public List<ParseObject> lstParseObjects = new ArrayList<ParseObject>();
	TextImageAdapter objAdapter;
	ProgressBar pdLoading;
	Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vwFeelings = inflater.inflate(R.layout.fragment_feelings, container,
				false);
		GifojiUtils.flurryEvent("Feelings", "", "Feelings");
		init();
		// Set before the query starts because the query callback builds the adapter with this
		// context.
		mContext = container.getContext();
		if (NetworkUtil.getConnectivityStatus(getActivity()) != NetworkUtil.TYPE_NOT_CONNECTED)
			getFeelingsEmoji();
		else
			pdLoading.setVisibility(View.GONE);
		return vwFeelings;
	}

	private void init() {
		gvFeelings = (GridView) vwFeelings.findViewById(R.id.gvFeelings);
		pdLoading = (ProgressBar) vwFeelings.findViewById(R.id.pdLoading);
		gvFeelings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Fragment fragment = new FeelingsDetailsFragment();
					Bundle bundle = new Bundle();
					bundle.putString("object",
					lstParseObjects.get(position).getObjectId());
					bundle.putString("title", lstParseObjects.get(position)
							.getString("name"));
					GifojiUtils.flurryEvent("FeelingsCategories",
							lstParseObjects.get(position).getObjectId(),
							"FeelingsCategories");
					fragment.setArguments(bundle);
					// The same arguments go into a static field of GifojiUtils as well as onto the
					// new fragment.
					GifojiUtils.bundle = bundle;
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();
					// Replaces whatever is in flvContainer and tags the new fragment
					// "feeling_details".
					ft.replace(R.id.flvContainer, fragment, "feeling_details");
					ft.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void getFeelingsEmoji() {
		long lstartTime = System.currentTimeMillis();
		pdLoading.setVisibility(View.VISIBLE);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Feelings");
		// In the Parse SDK, orderByAscending clears earlier sort keys, so the "order" sort below
		// is the one that applies.
		query.orderByDescending("updatedAt");
		// whereContains is a substring match on the os field.
		query.whereContains("os", "android");
		query.orderByAscending("order");
		// Keeps rows whose isactive is true or absent, dropping only those explicitly false.
		query.whereNotEqualTo("isactive", false);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> scoreList, ParseException e) {
				if (e == null) {
					// An empty result hides the spinner but leaves the previous list and any
					// earlier adapter as they were.
					if (scoreList.size() == 0) {
						pdLoading.setVisibility(View.GONE);
					} else {
						lstParseObjects = scoreList;
						pdLoading.setVisibility(View.GONE);
						objAdapter = new TextImageAdapter(mContext,
								lstParseObjects);
						gvFeelings.setAdapter(objAdapter);
						long stopTime = System.currentTimeMillis();
						long elapsedTime = stopTime - lstartTime;
						// Elapsed time runs from just before the query was built to the moment the
						// adapter is set.
						GifojiUtils.UpdateLog("Total Elapsed Time in Feelings Fragment to fetch "+lstParseObjects.size()+"Gifojis is :: "+GifojiUtils.FormatMilliseconds(elapsedTime));
					}
				} else {
					Log.e("in Feeling Fragment",e.getMessage());

					pdLoading.setVisibility(View.GONE);
				}
			}
		});

	}

}
