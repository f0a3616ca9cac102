/*
 * Searches for GIFs by keyword, first among tagged images stored in Parse and then on Google image
 * search, and shows the results in a grid. A search starts either from an "item" extra at launch
 * or from the keyboard's Go action. Both paths reset the lists and call addToParse, whose save
 * callback runs getSearchEmoji. That method ranks the Parse matches and, when there are none or
 * the grid is scrolled to its end, hands off to GetGoogleResults, which appends Google URLs page
 * by page. arrResults, arrTemp and the static lists in GifojiUtils are rebuilt on each search and
 * kept in step with the grid.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.service.ServiceHandler;
import com.talranor.gifoji.util.CustomCommonAdapter;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSearchActivity extends Activity {
    public EditText etGoogleSearch;
    GridView gvGoogleSearch;
    TextView tvNoGoogleResults;
    /**
     * URLs shown in the grid, in display order: the ranked Parse images come first at the same
     * positions as in arrTemp, then Google URLs are appended after them.
     */
    ArrayList<String> arrResults = new ArrayList<String>();
    /**
     * Parse image rows returned by the last query, reordered so the closest tag matches come
     * first.
     */
    List<ParseObject> arrTemp = new ArrayList<ParseObject>();

    /**
     * Spinner for the Parse phase (saving the keyword and querying images); it is hidden again
     * before the Google phase shows pdLoading1.
     */
    ProgressBar pdLoading;

    /**
     * Spinner for the Google paging phase; tapping a grid item is ignored while either spinner is
     * visible.
     */
    ProgressBar pdLoading1;

    /**
     * Value of firstVisibleItem + visibleItemCount at which the last Google page was requested, so
     * repeated scroll callbacks at the same position do not fetch the same page twice.
     */
    int intLastItem;

    CustomCommonAdapter objAdapter;

    LinearLayout llvBack;
    ImageView ivSearch, ivMenu;
    TextView tvTitle;

    boolean is_from_details = false;

    String strTitle, strQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView and setFeatureInt after it, or the
        // custom header layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_google_search);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);

        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(
                CustomSearchActivity.this));
        init();
        goAction(etGoogleSearch);
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        Bundle extras = getIntent().getExtras();
        // When extras exist but carry no "item", the title is left as the layout sets it and no
        // search runs automatically.
        if (extras != null) {
            if (extras.containsKey("item")) {
                strTitle = extras.getString("item");
                tvTitle.setText(strTitle.toUpperCase());
                is_from_details = true;
            }
        } else {
            tvTitle.setText("SEARCH");
        }

        // With no preset keyword, the keyboard is forced open so the user can type a search
        // straight away.
        if (TextUtils.isEmpty(strTitle)) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setVisibility(View.GONE);

        llvBack = (LinearLayout) findViewById(R.id.llvBack);
        llvBack.setVisibility(View.GONE);
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivMenu.setImageResource(R.drawable.close_comments);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        tvNoGoogleResults = (TextView) findViewById(R.id.tvNoGoogleResults);
        tvNoGoogleResults.setVisibility(View.GONE);
        etGoogleSearch = (EditText) findViewById(R.id.etGoogleSearch);
        gvGoogleSearch = (GridView) findViewById(R.id.gvGoogleSearch);
        pdLoading = (ProgressBar) findViewById(R.id.pdLoading);
        pdLoading.setVisibility(View.GONE);
        pdLoading1 = (ProgressBar) findViewById(R.id.pdLoading1);
        pdLoading1.setVisibility(View.GONE);
        gvGoogleSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opening details is blocked while either spinner shows, so a tap cannot act on
                // lists that are still being rebuilt.
                if (pdLoading1.getVisibility() == View.GONE && pdLoading.getVisibility() == View.GONE) {
                    try {
                        GifojiUtils.flurryEvent("EmojiPreviewed", arrResults.get(position), "EmojiPreviewed");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The details screen gets the tapped grid position and the raw search text,
                    // and this screen finishes, so returning does not come back here.
                    startActivity(new Intent(CustomSearchActivity.this,
                            CustomGifojiDetails.class).putExtra("position", position).putExtra("search_text", etGoogleSearch.getText().toString()));
                    finish();
                }
            }
        });
        // The literal string "null" is rejected as well as null or empty, so a missing value that
        // was turned into text does not start a search.
        if (strTitle != null && !strTitle.isEmpty() && !strTitle.equals("null")) {
            GifojiUtils.hideSoftKeyboard(this);
            etGoogleSearch.setText(strTitle);
            // Puts the cursor at the end of the prefilled keyword.
            etGoogleSearch.setSelection(etGoogleSearch.getText().length());
            // Clears the previous adapter and results so the grid starts empty before the Parse
            // search repopulates it.
            objAdapter = null;
            gvGoogleSearch.setAdapter(null);
            arrResults.clear();
            tvNoGoogleResults.setVisibility(View.GONE);
            addToParse();
        }
    }

    private void goAction(EditText etGoogleSearch) {

        etGoogleSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Masking with IME_MASK_ACTION drops the flag bits so only the action itself is
                // compared; only Go starts a search, yet true is returned for every action, so all
                // editor actions are consumed here.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_GO:
                        objAdapter = null;
                        gvGoogleSearch.setAdapter(null);
                        arrResults.clear();
                        // Resetting intLastItem lets Google paging trigger again for the new
                        // search.
                        intLastItem = 0;
                        tvNoGoogleResults.setVisibility(View.GONE);
                        GifojiUtils.hideSoftKeyboard(CustomSearchActivity.this);
                        String strSearch = etGoogleSearch.getText().toString().trim();
                        // A blank or whitespace-only query skips the network entirely and just
                        // shows the empty-results message.
                        if (strSearch != null && !strSearch.isEmpty() && !strSearch.equals("null")) {
                            addToParse();
                        } else {
                            gvGoogleSearch.setVisibility(View.GONE);
                            tvNoGoogleResults.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Records the typed keyword, with the user id when someone is logged in. The image search
     * starts only from the save callback, once the keyword has been stored; a failed save shows
     * its error instead.
     */
    private void addToParse() {
        pdLoading.setVisibility(View.VISIBLE);
        ParseObject gSearch = new ParseObject("google_search_category");
        // The user id is stored only when someone is logged in; anonymous searches save the
        // keyword alone.
        if (ParseUser.getCurrentUser() != null) {
            gSearch.put("user_id", ParseUser.getCurrentUser().getObjectId());
        }
        // The keyword is saved as typed, untrimmed, while the Google query later uses the trimmed
        // text.
        gSearch.put("search_keyword", etGoogleSearch.getText().toString());
        gSearch.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    getSearchEmoji();
                } else {
                    pdLoading.setVisibility(View.GONE);
                    GifojiUtils.showOkDialog(CustomSearchActivity.this, "Gifoji", e.getMessage());
                }
            }
        });
    }

    /**
     * Capitalises the first letter after whitespace or the start of the string and lowercases
     * every other letter. Non-letter, non-space characters break a word without starting a new
     * one, so "hello wORLD-foo" becomes "Hello World-foo".
     */
    public static String UppercaseFirstLetters(String str) {
        boolean prevWasWhiteSp = true;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                if (prevWasWhiteSp) {
                    chars[i] = Character.toUpperCase(chars[i]);
                } else {
                    chars[i] = Character.toLowerCase(chars[i]);
                }
                prevWasWhiteSp = false;
            } else {
                // Digits and punctuation end the whitespace run, so a letter after them is
                // lowercased.
                prevWasWhiteSp = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }

    private void getSearchEmoji() {
        pdLoading1.setVisibility(View.GONE);
        pdLoading.setVisibility(View.VISIBLE);
        String strInput = etGoogleSearch.getText().toString();
        strQuery = strInput.trim();
        // Built from the untrimmed input, so leading or trailing spaces stay in the text that the
        // tag queries and the ranking compare against.
        final String text = UppercaseFirstLetters(strInput);
        tvTitle.setText(text.trim().toUpperCase());
        // Four substring queries on "tags" are combined with OR, one each for title case, upper
        // case, lower case and the text as typed, so a tag stored in any of these casings is
        // found.
        ParseQuery<ParseObject> capitalized =
                ParseQuery.getQuery("Images");
        capitalized.whereContains("tags", text);


        ParseQuery<ParseObject> caps_query =
                ParseQuery.getQuery("Images");
        caps_query.whereContains("tags", etGoogleSearch.getText().toString().toUpperCase());

        ParseQuery<ParseObject> small_query =
                ParseQuery.getQuery("Images");
        small_query.whereContains("tags", etGoogleSearch.getText().toString().toLowerCase());

        ParseQuery<ParseObject> text_query =
                ParseQuery.getQuery("Images");
        text_query.whereContains("tags", etGoogleSearch.getText().toString());

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(capitalized);
        queries.add(caps_query);
        queries.add(small_query);
        queries.add(text_query);

        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        // At most 50 Parse rows are fetched per search.
        mainQuery.setLimit(50);
        mainQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, com.parse.ParseException e) {
                if (e == null) {
                    arrResults.clear();
                    // The shared static lists are cleared together with the local ones so they
                    // never hold results from an earlier search.
                    GifojiUtils.arrGifUrls.clear();
                    GifojiUtils.arrGifojis.clear();
                    arrTemp.clear();
                    objAdapter = null;
                    if (list.size() > 0) {
                        arrTemp.addAll(list);
                        // Move gifojis with a tag starting with the search text to the front
                        for (int j = 0; j < arrTemp.size(); j++) {

                            ParseObject gifoji = arrTemp.get(j);
                            String tags = gifoji.getString("tags");
                            List<String> arrTags = Arrays.asList(tags.split(","));
                            for (int i = 0; i < arrTags.size(); i++) {
                                String strTag = arrTags.get(i).trim();
                                if (strTag.toLowerCase().startsWith(text.toLowerCase())) {
                                    arrTemp.remove(j);
                                    arrTemp.add(0, gifoji);
                                    break;
                                }
                            }
                        }

                        // Then move exact tag matches ahead of them
                        for (int j = 0; j < arrTemp.size(); j++) {

                            ParseObject gifoji = arrTemp.get(j);
                            String tags = gifoji.getString("tags");
                            List<String> arrTags = Arrays.asList(tags.split(","));
                            for (int i = 0; i < arrTags.size(); i++) {
                                String strTag = arrTags.get(i).trim();
                                if (strTag.toLowerCase().equals(text.toLowerCase())) {
                                    arrTemp.remove(j);
                                    arrTemp.add(0, gifoji);
                                    break;
                                }
                            }
                        }

                        for (int i = 0; i < arrTemp.size(); i++) {
                            // Each image URL is the stored media base URL plus the image name and
                            // a "_low.gif" suffix, so image_name "wave " becomes
                            // <base>/wave_low.gif after trimming.
                            String strUrl = MySharedPreferences.getMediaUrl(CustomSearchActivity.this) + "/" + arrTemp.get(i).getString("image_name").trim() + "_low" + ".gif";
                            arrResults.add(strUrl);
                            GifojiUtils.arrGifUrls.add(strUrl);
                        }
                        GifojiUtils.arrGifojis.addAll(arrTemp);
                        // The adapter is given both lists: positions below arrTemp.size() are
                        // Parse rows, and later positions are Google URLs appended by
                        // GetGoogleResults.
                        objAdapter = new CustomCommonAdapter(
                                CustomSearchActivity.this, arrTemp, arrResults);
                        gvGoogleSearch.setAdapter(objAdapter);
                        gvGoogleSearch.setVisibility(View.VISIBLE);
                        pdLoading.setVisibility(View.GONE);
                        gvGoogleSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                            }


                            @Override
                            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                // Reaching the last Parse item starts Google paging at page 0;
                                // after that GetGoogleResults installs its own scroll listener in
                                // place of this one.
                                if (firstVisibleItem + visibleItemCount == arrTemp.size()) {
                                    new GetGoogleResults(0).execute();
                                }
                            }
                        });
                    } else {
                        pdLoading.setVisibility(View.GONE);
                        // With no Parse matches, Google page 0 is requested after a 100 ms delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new GetGoogleResults(0).execute();
                            }
                        }, 100);

                    }

                } else {
                    // On a query error the spinner is hidden and nothing else is shown; the grid
                    // keeps whatever it had.
                    Log.e("error is", e.getMessage());
                    pdLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fetches one page of eight Google image results for strQuery; index is the page number, so
     * the start offset is index * 8 (page 2 starts at 16).
     */
    class GetGoogleResults extends AsyncTask<Void, JSONArray, JSONArray> {
        int index;
        long lStartTime;

        GetGoogleResults(int index) {
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setVisibility(View.GONE);
            pdLoading1.setVisibility(View.VISIBLE);
            if (index == 0) {
                lStartTime = System.currentTimeMillis();
            }
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            JSONArray results = null;
            ServiceHandler sh = new ServiceHandler();
            String strGoogleURL = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0&" +
                    "q=" + Uri.encode(strQuery) +
                    "&as_filetype=gif&Imgsz=Low" +
                    "&key=YOUR_GOOGLE_API_KEY" +
                    "&rsz=8&" + "start=" + (index * 8);
            try {

                // Any JSON failure, including a response with no responseData or results, leaves
                // results null, which onPostExecute treats as an empty page.
                JSONObject json1 = new JSONObject(sh.makeServiceCall(strGoogleURL, 1));

                JSONObject response = json1.getJSONObject("responseData");
                results = response.getJSONArray("results");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(JSONArray scoreList) {
            super.onPostExecute(scoreList);
            boolean isLessImages = false;
            if (scoreList != null) {
                if (scoreList.length() > 0) {
                    gvGoogleSearch.setVisibility(View.VISIBLE);
                    tvNoGoogleResults.setVisibility(View.GONE);

                    try {
                        for (int j = 0; j < scoreList.length(); j++) {
                            String strUrl = scoreList.getJSONObject(j).getString("url");
                            // Only URLs ending in ".gif" are kept, URLs from one excluded host are
                            // skipped, and any URL already in arrResults is not added again.
                            if (strUrl.endsWith(".gif") && !strUrl.contains("giphy.com")) {
                                if (!arrResults.contains(strUrl)) {
                                    arrResults.add(strUrl);
                                    GifojiUtils.arrGifUrls.add(strUrl);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    pdLoading1.setVisibility(View.GONE);
                    // When the adapter already exists it shares arrResults, so notifying is enough
                    // to show the new URLs.
                    if (objAdapter != null) {
                        objAdapter.notifyDataSetChanged();
                    }
                    // The adapter is missing only when Parse found nothing, so the first Google
                    // page creates it.
                    if (objAdapter == null && index == 0) {
                        objAdapter = new CustomCommonAdapter(
                                CustomSearchActivity.this, arrTemp, arrResults);
                        gvGoogleSearch.setAdapter(objAdapter);
                    }
                    // A page shorter than eight results is taken as the last page, and no further
                    // page is requested.
                    if (scoreList.length() < 8)
                        isLessImages = true;
                    final boolean finalIsLessImages = isLessImages;
                    // Replaces the previous scroll listener. When the last visible row reaches the
                    // end of the list at a new position, it requests the next page by incrementing
                    // this task's own index field. Paging stops once 50 URLs are collected.
                    gvGoogleSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            int lastItem = firstVisibleItem + visibleItemCount;
                            if (lastItem == totalItemCount && intLastItem != lastItem) {
                                intLastItem = lastItem;
                                if (!finalIsLessImages && arrResults.size() < 50) {
                                    new GetGoogleResults(++index).execute();
                                }
                            }
                        }
                    });
                } else {
                    // An empty or failed page shows the no-results message only if nothing at all
                    // has been collected; otherwise the existing grid stays.
                    pdLoading1.setVisibility(View.GONE);
                    if (arrResults.size() == 0) {
                        tvNoGoogleResults.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                pdLoading1.setVisibility(View.GONE);
                if (arrResults.size() == 0) {
                    tvNoGoogleResults.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
