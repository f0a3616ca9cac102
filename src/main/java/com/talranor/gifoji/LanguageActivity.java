/*
 * Lists the active Language records from Parse, sorted by ranking, with a tick on the chosen row,
 * and stores the user's choice. A boolean "settings" extra selects one of two modes. On first run
 * the back area is hidden, and a tap saves the language preference, marks the app installed and
 * opens MainActivity. When opened from settings the back area is shown, and a tap opens a
 * confirmation dialog that updates the Parse user and the preference. The query callback fills
 * arrLanguages, arrIds and lstParseObjects in the same order, so one position indexes all three.
 * An offline hint is driven by an initial connectivity check and then by a broadcast receiver held
 * from onCreate to onDestroy.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends Activity {

    LinearLayout llvBack;

    ListView lvLanguages;

    TextView tvTitle, tvInternetHInt;

    ImageView ivMenu, ivSearch;

    /**
     * This is true only when the launching intent carries a "settings" extra set to true.
     */
    boolean blnIsFromSettings;

    /**
     * This holds the index in arrIds of the stored language. indexOf gives -1 when the id is
     * absent, and then no row matches in settings mode.
     */
    int selectedPosition;

    ProgressDialog progressDialog;

    CustomAdapter objCustomAdapter;

    /**
     * The display names, parallel to arrIds and lstParseObjects by position.
     */
    ArrayList<String> arrLanguages = new ArrayList<String>();

    ArrayList<String> arrIds = new ArrayList<String>();

    List<ParseObject> lstParseObjects;

    BroadcastReceiver brInternetReceiver;

    IntentFilter infInternetFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_language);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
        // This list is replaced by the query's result list in addItems().
        lstParseObjects = new ArrayList<ParseObject>();
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        // init() has to run first: it creates the intent filter registered below and the list view
        // that the query callback fills.
        init();
        addItems();
        // The mode is read after addItems() has started the query; the query callback and the
        // adapter read blnIsFromSettings later, when they run.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            blnIsFromSettings = bundle.getBoolean("settings");
        } else {
            blnIsFromSettings = false;
        }
        // This sets the hint from the current connectivity, and the receiver below updates it
        // after that.
        checkNetwork();
        // Listens for the app's own "com.talranor.gifoji.ACTION_INTERNET" broadcast, whose "internet"
        // extra toggles the offline hint. The filter is built in init(), so init() must run before
        // this registration.
        brInternetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                Boolean state = bundle.getBoolean("internet");
                showInternetAlert(state);
            }
        };
        // The matching unregisterReceiver call is in onDestroy().
        registerReceiver(brInternetReceiver, infInternetFilter);

        if (blnIsFromSettings) {
            llvBack.setVisibility(View.VISIBLE);
        } else {
            llvBack.setVisibility(View.GONE);
        }
    }

    private void checkNetwork() {
        // Only a Wi-Fi or mobile status counts as connected; any other status shows the offline
        // hint.
        int status = NetworkUtil.getConnectivityStatus(LanguageActivity.this);
        if (status == NetworkUtil.TYPE_WIFI || status == NetworkUtil.TYPE_MOBILE) {
            showInternetAlert(true);
        } else {
            showInternetAlert(false);
        }
    }

    private void showInternetAlert(Boolean connected) {
        if (connected) {
            tvInternetHInt.setVisibility(View.GONE);
        } else {
            tvInternetHInt.setVisibility(View.VISIBLE);
        }
    }

    private void addItems() {
        // The spinner cannot be cancelled by the user, and both callback branches dismiss it.
        progressDialog = new ProgressDialog(LanguageActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Loading");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.show();

        // The query asks for Language objects with isactive true, sorted by ascending ranking.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Language");
        query.orderByAscending("ranking");
        query.whereEqualTo("isactive", true);


        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    lstParseObjects = parseObjects;
                    // Each object adds its name and objectId at the same index, which keeps the
                    // parallel lists aligned with the rows.
                    for (int i = 0; i < parseObjects.size(); i++) {
                        arrLanguages.add(parseObjects.get(i).getString("language"));
                        arrIds.add(parseObjects.get(i).getObjectId());
                    }
                    progressDialog.dismiss();
                    // The adapter is created only after the lists are filled, and getCount() reads
                    // arrLanguages directly.
                    objCustomAdapter = new CustomAdapter(getApplicationContext());
                    lvLanguages.setAdapter(objCustomAdapter);

                    if (blnIsFromSettings) {
                        selectedPosition = arrIds.indexOf(MySharedPreferences.getUserLanguage(getApplicationContext()));
                    }
                } else {
                    progressDialog.dismiss();
                    // On error no adapter is set, so the list stays empty and the Parse error
                    // message is shown in a dialog.
                    GifojiUtils.showOkDialog(LanguageActivity.this, "Gifoji", e.getMessage());
                }
            }
        });
    }

    private void init() {

        infInternetFilter = new IntentFilter();
        tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);

        // This action string has to match the one the app broadcasts for the receiver in onCreate
        // to fire.
        infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("LANGUAGE");

        llvBack = (LinearLayout) findViewById(R.id.llvBack);

        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivMenu.setVisibility(View.GONE);

        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setVisibility(View.GONE);

        lvLanguages = (ListView) findViewById(R.id.lvLanguages);

        llvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back explicitly starts SettingsActivity and finishes this screen instead of
                // popping the back stack.
                startActivity(new Intent(LanguageActivity.this, SettingsActivity.class));
                finish();
            }
        });

        lvLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // addTickMark updates the rows already on screen right away, so the tick moves
                // before any redraw by the adapter.
                addTickMark(position);
                if (blnIsFromSettings) {
                    // In settings mode nothing is saved yet; the save happens in the dialog's
                    // positive button.
                    showAlert(arrLanguages.get(position), position);
                } else {
                    startActivity(new Intent(LanguageActivity.this, MainActivity.class));
                    GifojiUtils.isFirstInstalled = true;
                    // The stored preference is the objectId at the tapped position, which is the
                    // same value as arrIds at that index.
                    MySharedPreferences.setUserLanguage(getApplicationContext(), lstParseObjects.get(position).getObjectId());
                    MySharedPreferences.setinstalleedStatus(getApplicationContext(), true);
                    finish();
                }
            }
        });
    }

    private void showAlert(String strLanguage, final int position) {
        // Because the dialog is not cancelable, the positive button is the only way to close it,
        // and that button performs the save and navigation.
        AlertDialog alert = new AlertDialog.Builder(LanguageActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Gifoji")
                .setMessage("Successfully changed language to " + strLanguage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (blnIsFromSettings) {
                            ParseUser user = ParseUser.getCurrentUser();
                            if (user != null) {
                                // The Parse user save runs in the background, while the local
                                // preference below is written at once.
                                user.put("language_id", arrIds.get(position));
                                user.saveInBackground();
                            }
                            MySharedPreferences.setUserLanguage(getApplicationContext(), lstParseObjects.get(position).getObjectId());
                            Intent intent = new Intent(LanguageActivity.this, MainActivity.class);
                            // REORDER_TO_FRONT brings an existing MainActivity instance forward
                            // instead of stacking a new one on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            GifojiUtils.strLastVisibleFragmentTag = "Home";
                            startActivity(intent);
                            finish();
                        }
                    }
                }).setCancelable(false).show();

        // The message view can only be found after show(), which is why it is looked up here to
        // centre the text.
        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);

        int textViewAlertId = getResources().getIdentifier("alertTitle", "id", "android");
        TextView tvAlert = (TextView) alert.findViewById(textViewAlertId);
    }

    private void addTickMark(int position) {

        // List positions map to child indexes by subtracting the first visible position. For
        // example, with the first visible row at 3, position 5 is child 2, and position 1 gives
        // -1, so getChildAt returns null and that position is skipped.
        for (int i = 0; i < arrLanguages.size(); i++) {
            View objView = lvLanguages.getChildAt(i - lvLanguages.getFirstVisiblePosition());
            // Only rows currently on screen exist as child views
            if (objView == null) {
                continue;
            }
            ImageView ivTick = (ImageView) objView.findViewById(R.id.ivTick);

            if (i == position) {
                ivTick.setVisibility(View.VISIBLE);
            } else {
                ivTick.setVisibility(View.GONE);
            }
        }
    }

    class CustomAdapter extends BaseAdapter {

        Context context;
        String user_language_id;

        /**
         * user_language_id is set only when there is a current user whose language_id is present
         * and not blank after trimming.
         */
        CustomAdapter(Context context) {
            this.context = context;
            ParseUser objUser = ParseUser.getCurrentUser();
            if (objUser != null) {
                if (objUser.containsKey("language_id")) {
                    String id = objUser.getString("language_id");
                    if (!TextUtils.isEmpty(id.trim())) {
                        user_language_id = objUser.getString("language_id");
                        Log.e("id is", user_language_id);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return arrLanguages.size();
        }

        @Override
        public Object getItem(int position) {
            return arrLanguages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder objViewHolder = null;

            // A new row is inflated and its views are cached in a ViewHolder tag; a recycled row
            // reuses the tag to skip findViewById.
            if (convertView == null) {
                objViewHolder = new ViewHolder();
                LayoutInflater objLayoutInflater = LayoutInflater.from(context);
                convertView = objLayoutInflater.inflate(R.layout.language_list_item, null);
                objViewHolder.tvLanguage = (TextView) convertView.findViewById(R.id.tvLanguage);
                objViewHolder.ivTick = (ImageView) convertView.findViewById(R.id.ivTick);
                convertView.setTag(objViewHolder);
            } else {
                objViewHolder = (ViewHolder) convertView.getTag();
            }
            if (objViewHolder != null) {
                objViewHolder.tvLanguage.setText(arrLanguages.get(position));

                // In settings mode the tick follows the row found in selectedPosition; otherwise it follows
                // user_language_id.
                if (blnIsFromSettings) {
                    if (position == selectedPosition) {
                        objViewHolder.ivTick.setVisibility(View.VISIBLE);
                    } else {
                        objViewHolder.ivTick.setVisibility(View.GONE);
                    }
                } else {
                    // The id match ignores case. An unset user_language_id leaves every row
                    // unticked.
                    if (!TextUtils.isEmpty(user_language_id) && user_language_id.equalsIgnoreCase(arrIds.get(position))) {
                        objViewHolder.ivTick.setVisibility(View.VISIBLE);
                    } else {
                        objViewHolder.ivTick.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        class ViewHolder {
            ImageView ivTick;
            TextView tvLanguage;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the receiver registered in onCreate.
        unregisterReceiver(brInternetReceiver);
    }
}
