/*
 * Hosts the app's tabbed screens: each bottom tab swaps a fragment into the flvContainer frame,
 * turns its own icon to the active state and colours its underline. A sliding menu dialog offers
 * settings, profile, sign-out, sharing and invite actions. Screen state is shared through static
 * fields in GifojiUtils. getLastFragmentTag records which fragment was visible before another
 * activity starts, and onResume reads that tag to rebuild the same screen and then clears it. Two
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, show or hide an
 * offline hint and close the activity on logout. onBackPressed steps from a drill-down fragment to
 * its parent, and from a top-level tab it closes every listening screen.
 */
package com.talranor.gifoji;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranor.gifoji.fragment.BrowseFragment;
import com.talranor.gifoji.fragment.FavouriteFragment;
import com.talranor.gifoji.fragment.FeelingsDetailsFragment;
import com.talranor.gifoji.fragment.FeelingsFragment;
import com.talranor.gifoji.fragment.HomeFragment;
import com.talranor.gifoji.fragment.RecentFragment;
import com.talranor.gifoji.fragment.SelectedFragment;
import com.talranor.gifoji.fragment.SelectedMotionFragment;
import com.talranor.gifoji.fragment.TrailFragment;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for the tab bar, the header icons, the back arrow and the menu's
 * profile row, and dispatches on the clicked view's id in onClick.
 */
public class MainActivity extends FragmentActivity implements OnClickListener {

    /* RelativeLayouts of Menu */
    RelativeLayout rlvHome, rlvRecent, rlvFeelings, rlvBrowse, rlvFav;

    /* LinearLayouts and Main Layouts */
    LinearLayout llvBack;

    /* ImageViews */
    ImageView ivSearch, ivMenu, ivHome, ivRecent, ivFeelings, ivBrowse, ivFav;

    /* Views */
    View vwHome, vwRecent, vwFeelings, vwBrowse, vwFav;

    /* ArrayList of lines */
    ArrayList<View> lines = new ArrayList<View>();

    /* TextViews */
    TextView tvTitle, tvInternetHInt;

    /* Local class objects */
    Fragment objHomeFragment, objFeelingsFragment, objBrowseFragment, objSelecteditem, objSelectMotion, objRecent, objFavouriteFragment;

    /* view holder objects of Menu */
    Dialog dlgMenu;
    /**
     * These menu views are looked up only when openMenu builds the dialog for the first time, so
     * they stay null until the menu has been opened once.
     */
    LinearLayout llvSettings, llvProfile, llvAboutUs, llvContactUs, llvIntroVideo, llvRateUs, llvSignOut;
    ImageView ivFacebook, ivTwitter, ivEmail;
    LinearLayout llvInvite;

    /* flurry Gifoji app */
    final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**********************************
     * Broadcasting *
     ********************************/
    IntentFilter infInternetFilter, infLogoutFilter;
    /**
     * Both receivers are created and registered in onCreate and unregistered in onDestroy, so the
     * two calls must stay paired across those lifecycle methods.
     */
    BroadcastReceiver brInternetReceiver, brLogoutReceiver;

    /*****************************************************
     * Social sharing
     ****************************************************/
    /* Facebook sharing */
    CallbackManager callbackManager;

    /* App Share */
    String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
    /**
     * Used together with appLinkUrl only by invite(), which puts both into the app invite content.
     */
    String previewImageUrl = "https://cdn.example/preview.jpg";

    /**
     * The callback manager is created when the activity is constructed, before onCreate, so
     * invite() can always register its dialog callback on it.
     */
    public MainActivity() {
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android throws once
        // content has been added. setFeatureInt afterwards fills the custom title area with the
        // common header layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);

        // Replaces the process-wide default handler, so uncaught exceptions from any thread go to
        // UnCaughtException from now on.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

        // init must run first: checkNetwork reaches tvInternetHInt through showInternetAlert, and
        // the two registerReceiver calls below need the intent filters that init creates.
        init();

        /* Setting up broadcasting */
        checkNetwork();
        // Expects each broadcast on the internet action to carry extras, because getExtras()
        // returns null when an intent has none. A missing "internet" key reads as false, which
        // shows the offline hint.
        brInternetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                showInternetAlert(intent.getExtras().getBoolean("internet"));
            }
        };

        // Closes this activity whenever the logout action arrives, including the one that
        // broadcastClear sends from this same activity.
        brLogoutReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registered at context level with the filters built in init, so the receivers run for as
        // long as the activity lives, until onDestroy unregisters them.
        registerReceiver(brInternetReceiver, infInternetFilter);
        registerReceiver(brLogoutReceiver, infLogoutFilter);
    }

    /* Shows or hides the no-internet hint */

    private void showInternetAlert(Boolean connected) {
        // GONE takes the hint out of the layout, so no empty space stays above the content while
        // the device is online.
        if (connected) {
            tvInternetHInt.setVisibility(View.GONE);

        } else {
            tvInternetHInt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the current status once at startup. Only the WiFi and mobile values count as
     * connected, and any other value returned by NetworkUtil shows the hint.
     */
    private void checkNetwork() {
        int status = NetworkUtil.getConnectivityStatus(this);
        if (status == NetworkUtil.TYPE_WIFI || status == NetworkUtil.TYPE_MOBILE) {
            showInternetAlert(true);
        } else {
            showInternetAlert(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onEndSession in onStop, so each visible period of the activity is one
        // analytics session.
        FlurryAgent.onStartSession(this, FLURRY_API_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* checking whether the testing mode is changed */
        if (GifojiUtils.isTestingChanged) {
            // When the testing mode has changed and the recorded tag is one of the three Browse
            // drill-down screens, the app falls back to the Browse tab. loadBrowse also clears the
            // tag to "", so the restore chain below then finds nothing to rebuild.
            if (GifojiUtils.strLastVisibleFragmentTag != "") {
                if (GifojiUtils.strLastVisibleFragmentTag.equals("trail_fragment") || GifojiUtils.strLastVisibleFragmentTag.equals("selected_fragment") || GifojiUtils.strLastVisibleFragmentTag.equals("selected_motion_fragment")) {
                    loadBrowse();
                }
            }
            // Cleared here so the fallback runs only once for each change. onPause clears it too.
            GifojiUtils.isTestingChanged = false;
        }

        // Rebuilds the screen that getLastFragmentTag recorded before another activity started.
        // Each branch loads a fresh fragment, sets the tab icons, the underline and the title,
        // logs an event and clears the tag so the next resume does not reload it. A recorded
        // "selected_fragment" tag matches none of these branches, so it is left unchanged and
        // nothing is reloaded.
        if (GifojiUtils.strLastVisibleFragmentTag != "") {
            if (GifojiUtils.strLastVisibleFragmentTag.equals("Home")) {
                llvBack.setVisibility(View.GONE);
                // This local variable shadows the field of the same name, so the field's cached
                // instance is left alone and a new HomeFragment is shown.
                Fragment objHomeFragment = new HomeFragment();
                loadFragment(objHomeFragment, "Home");
                applyLineBackground(0);
                ivHome.setImageResource(R.drawable.home_active);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.white_heart);
                tvTitle.setText("HOME");
                GifojiUtils.strLastVisibleFragmentTag = "";
                GifojiUtils.flurryNoParamsEvent("Home");
                ivMenu.setVisibility(View.VISIBLE);

            } else if (GifojiUtils.strLastVisibleFragmentTag.equals("Recent")) {
                llvBack.setVisibility(View.GONE);
                Fragment objRecent = new RecentFragment();
                loadFragment(objRecent, "Recent");
                applyLineBackground(1);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent_active);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.white_heart);
                tvTitle.setText("RECENT");
                GifojiUtils.strLastVisibleFragmentTag = "";
                GifojiUtils.flurryNoParamsEvent("Recent");
                ivMenu.setVisibility(View.VISIBLE);

            } else if (GifojiUtils.strLastVisibleFragmentTag.equals("trail_fragment")) {
                // The trail screen is a drill-down under Browse. The back arrow is shown and the
                // Browse tab (underline index 3) stays highlighted, so the header title comes from
                // shared bundle data and is not a fixed tab name.
                loadFragment(new TrailFragment(), "trail_fragment");
                llvBack.setVisibility(View.VISIBLE);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse_active);
                ivFav.setImageResource(R.drawable.white_heart);
                applyLineBackground(3);
                if (GifojiUtils.bundle != null) {
                    tvTitle.setText(GifojiUtils.selected_bundle.getString("title"));
                }
                GifojiUtils.strLastVisibleFragmentTag = "";
                GifojiUtils.flurryNoParamsEvent("trail_fragment");
                ivMenu.setVisibility(View.VISIBLE);

            } else if (GifojiUtils.strLastVisibleFragmentTag.equals("selected_motion_fragment")) {
                // Same layout as the trail branch: a Browse drill-down with the back arrow visible
                // and underline index 3.
                loadFragment(new SelectedMotionFragment(), "selected_motion_fragment");
                llvBack.setVisibility(View.VISIBLE);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse_active);
                ivFav.setImageResource(R.drawable.white_heart);
                applyLineBackground(3);
                // Without a shared bundle the header keeps whatever title text it had before.
                if (GifojiUtils.bundle != null) {
                    tvTitle.setText(GifojiUtils.bundle.getString("title"));
                }
                GifojiUtils.strLastVisibleFragmentTag = "";
                GifojiUtils.flurryNoParamsEvent("selected_motion_fragment");
                ivMenu.setVisibility(View.VISIBLE);
            } else if (GifojiUtils.strLastVisibleFragmentTag.equals("Favorites")) {
                // The analytics event below is named "Favourites" while the fragment tag is
                // "Favorites". Each spelling must stay as it is for the tag lookups and the event
                // logs to keep matching.
                Fragment objFavouriteFragment = new FavouriteFragment();
                loadFragment(objFavouriteFragment, "Favorites");
                tvTitle.setText("FAVORITES");
                llvBack.setVisibility(View.GONE);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.favorite_tab);
                applyLineBackground(4);
                GifojiUtils.strLastVisibleFragmentTag = "";
                GifojiUtils.flurryNoParamsEvent("Favourites");
                ivMenu.setVisibility(View.VISIBLE);
            } else if (GifojiUtils.strLastVisibleFragmentTag.equals("feeling_details")) {
                // The Feelings tab stays highlighted at index 2 and the back arrow is hidden, but
                // onBackPressed still returns from this fragment to the Feelings list.
                llvBack.setVisibility(View.GONE);
                loadFragment(new FeelingsDetailsFragment(), "feeling_details");
                applyLineBackground(2);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings_active);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.white_heart);
                if (GifojiUtils.bundle != null) {
                    tvTitle.setText(GifojiUtils.bundle.getString("title"));
                }
                GifojiUtils.flurryNoParamsEvent("feeling_details");
                GifojiUtils.strLastVisibleFragmentTag = "";
                ivMenu.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Shows the top Browse screen with a fresh fragment and clears the recorded tag, which keeps
     * the restore chain in onResume from also running.
     */
    private void loadBrowse() {
        Fragment objBrowseFragment = new BrowseFragment();
        loadFragment(objBrowseFragment, "Browse");
        llvBack.setVisibility(View.GONE);
        ivHome.setImageResource(R.drawable.home);
        ivRecent.setImageResource(R.drawable.recent);
        ivFeelings.setImageResource(R.drawable.feelings);
        ivBrowse.setImageResource(R.drawable.browse_active);
        ivFav.setImageResource(R.drawable.white_heart);
        applyLineBackground(3);
        tvTitle.setText("BROWSE");
        GifojiUtils.strLastVisibleFragmentTag = "";
        GifojiUtils.flurryNoParamsEvent("Browse");
        ivMenu.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the analytics session that onStart opened.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared on pause, so only a change flagged while this activity is in the
        // background survives to the next onResume.
        GifojiUtils.isTestingChanged = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registerReceiver calls in onCreate, so the receivers stop getting
        // broadcasts once the activity is gone.
        unregisterReceiver(brInternetReceiver);
        unregisterReceiver(brLogoutReceiver);
    }

    private void init() {
        // This action string must match the one that broadcastClear sends exactly, otherwise
        // logout would no longer close this screen.
        infLogoutFilter = new IntentFilter();
        infLogoutFilter.addAction("com.package.ACTION_LOGOUT");

        infInternetFilter = new IntentFilter();
        tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);
        // Broadcasts carrying this action reach brInternetReceiver, which toggles the offline hint
        // from their "internet" extra.
        infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");

        /* Text View */
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        /* Image Views */
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(this);
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(this);

        /* LinearLayouts */
        llvBack = (LinearLayout) findViewById(R.id.llvBack);
        llvBack.setOnClickListener(this);
        // Hidden at start because Home, the default screen, is a top-level tab with nothing to go
        // back to.
        llvBack.setVisibility(View.GONE);

        /* Views */
        vwHome = findViewById(R.id.vwHome);
        vwRecent = findViewById(R.id.vwRecent);
        vwFeelings = findViewById(R.id.vwFeelings);
        vwBrowse = findViewById(R.id.vwBrowse);
        vwFav = findViewById(R.id.vwFav);

        /* Adding all views to arraylist */
        lines.add(vwHome);
        // The order in which the lines are added fixes the indices used by applyLineBackground: 0
        // Home, 1 Recent, 2 Feelings, 3 Browse, 4 Favourites. Reordering these calls would
        // underline the wrong tab.
        lines.add(vwRecent);
        lines.add(vwFeelings);
        lines.add(vwBrowse);
        lines.add(vwFav);

        /* ImageViews of Menu */
        ivHome = (ImageView) findViewById(R.id.ivHome);
        ivRecent = (ImageView) findViewById(R.id.ivRecent);
        ivFeelings = (ImageView) findViewById(R.id.ivFeelings);
        ivBrowse = (ImageView) findViewById(R.id.ivBrowse);
        ivFav = (ImageView) findViewById(R.id.ivFav);

        /* Relative Layouts of Menu */
        rlvHome = (RelativeLayout) findViewById(R.id.rlvHome);
        rlvRecent = (RelativeLayout) findViewById(R.id.rlvRecent);
        rlvFeelings = (RelativeLayout) findViewById(R.id.rlvFeelings);
        rlvBrowse = (RelativeLayout) findViewById(R.id.rlvBrowse);
        rlvFav = (RelativeLayout) findViewById(R.id.rlvFav);

        /* setting listeners */
        rlvHome.setOnClickListener(this);
        rlvRecent.setOnClickListener(this);
        rlvFeelings.setOnClickListener(this);
        rlvBrowse.setOnClickListener(this);
        rlvFav.setOnClickListener(this);

        /* Local instances of classes */
        objHomeFragment = new HomeFragment();
        // The Favourites, Recent, Feelings and Browse tab clicks reuse these cached instances. The
        // Home click and the onResume branches create new fragments instead.
        objFeelingsFragment = new FeelingsFragment();
        objBrowseFragment = new BrowseFragment();
        objSelecteditem = new SelectedFragment();
        objSelectMotion = new SelectedMotionFragment();
        objRecent = new RecentFragment();
        objFavouriteFragment = new FavouriteFragment();

        /* Loading Home Fragment as default */
        loadFragment(objHomeFragment, "Home");
        // Default selection at startup: Home is underlined and gets the active icon, and every
        // other tab shows its inactive icon.
        applyLineBackground(0);
        ivHome.setImageResource(R.drawable.home_active);
        ivRecent.setImageResource(R.drawable.recent);
        ivFeelings.setImageResource(R.drawable.feelings);
        ivBrowse.setImageResource(R.drawable.browse);
        ivFav.setImageResource(R.drawable.white_heart);

    }

    /**
     * Apply line background for selected tab
     *
     * @param position
     */
    private void applyLineBackground(int position) {
        // Colours exactly one line green and the rest white. For position 3, index 3 (Browse)
        // turns green and indices 0, 1, 2 and 4 turn white. A position outside 0 to 4 leaves every
        // line white.
        for (int i = 0; i < lines.size(); i++) {
            if (i == position) {
                lines.get(i).setBackgroundColor(getResources().getColor(R.color.green));
            } else {
                lines.get(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Every transaction in this class replaces flvContainer without a back stack, so a
        // fragment found by one of these tags is normally the one on screen.
        Fragment FeelingsDetailsFragment = getSupportFragmentManager().findFragmentByTag("feeling_details");
        Fragment selectedFragment = getSupportFragmentManager().findFragmentByTag("selected_fragment");
        Fragment TrailFragment = getSupportFragmentManager().findFragmentByTag("trail_fragment");
        Fragment selectedMotionFragment = getSupportFragmentManager().findFragmentByTag("selected_motion_fragment");

        // The first non-null tag wins. If that fragment exists but is not visible, the method does
        // nothing and does not finish. Example: back on the trail screen loads Browse, and a
        // second back finds none of the four tags and calls broadcastClear.
        if (FeelingsDetailsFragment != null) {
            if (FeelingsDetailsFragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.flvContainer, new FeelingsFragment(), "Feelings");
                transaction.commit();
                llvBack.setVisibility(View.GONE);
                tvTitle.setText("FEELINGS");
                ivMenu.setVisibility(View.VISIBLE);
            }
        } else if (selectedMotionFragment != null) {
            if (selectedMotionFragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.flvContainer, new SelectedFragment(), "selected_fragment");
                transaction.commit();
                llvBack.setVisibility(View.GONE);
                tvTitle.setText("BROWSE");
                ivMenu.setVisibility(View.VISIBLE);
            }
        } else if (selectedFragment != null) {
            if (selectedFragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.flvContainer, new BrowseFragment(), "Browse");
                transaction.commit();
                llvBack.setVisibility(View.GONE);
                tvTitle.setText("BROWSE");
                ivMenu.setVisibility(View.VISIBLE);
            }
        } else if (TrailFragment != null) {
            if (TrailFragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.flvContainer, new BrowseFragment(), "Browse");
                transaction.commit();
                llvBack.setVisibility(View.GONE);
                tvTitle.setText("BROWSE");
                ivMenu.setVisibility(View.VISIBLE);
            }
        } else {
            // At a top-level tab, back sends the logout broadcast so that every screen listening
            // for it closes, and then this activity finishes.
            broadcastClear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /* Handling Home Menu Tabs */
            case R.id.rlvHome:
                llvBack.setVisibility(View.GONE);
                // Home always builds a new fragment, while the other tabs below pass their cached
                // instances from init.
                loadFragment(new HomeFragment(), "Home");
                applyLineBackground(0);
                ivHome.setImageResource(R.drawable.home_active);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.white_heart);
                tvTitle.setText("HOME");
                GifojiUtils.flurryNoParamsEvent("Home");
                ivMenu.setVisibility(View.VISIBLE);
                break;

            case R.id.rlvFav:
                loadFragment(objFavouriteFragment, "Favorites");
                tvTitle.setText("FAVORITES");
                llvBack.setVisibility(View.GONE);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.favorite_tab);
                applyLineBackground(4);
                GifojiUtils.flurryNoParamsEvent("Favourites");
                ivMenu.setVisibility(View.VISIBLE);
                break;

            case R.id.rlvRecent:
                llvBack.setVisibility(View.GONE);
                loadFragment(objRecent, "Recent");
                applyLineBackground(1);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent_active);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.white_heart);
                tvTitle.setText("RECENT");
                GifojiUtils.flurryNoParamsEvent("Recent");
                ivMenu.setVisibility(View.VISIBLE);
                break;

            case R.id.rlvFeelings:
                llvBack.setVisibility(View.GONE);
                loadFragment(objFeelingsFragment, "Feelings");
                applyLineBackground(2);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings_active);
                ivBrowse.setImageResource(R.drawable.browse);
                ivFav.setImageResource(R.drawable.white_heart);
                tvTitle.setText("FEELINGS");
                GifojiUtils.flurryNoParamsEvent("Feelings");
                ivMenu.setVisibility(View.VISIBLE);
                break;

            case R.id.rlvBrowse:
                loadFragment(objBrowseFragment, "Browse");
                llvBack.setVisibility(View.GONE);
                ivHome.setImageResource(R.drawable.home);
                ivRecent.setImageResource(R.drawable.recent);
                ivFeelings.setImageResource(R.drawable.feelings);
                ivBrowse.setImageResource(R.drawable.browse_active);
                ivFav.setImageResource(R.drawable.white_heart);
                applyLineBackground(3);
                tvTitle.setText("BROWSE");
                GifojiUtils.flurryNoParamsEvent("Browse");
                ivMenu.setVisibility(View.VISIBLE);
                break;

            case R.id.llvBack:
                // The on-screen back arrow goes through onBackPressed, so it behaves exactly like
                // the system back key, including closing the app from a top-level tab.
                onBackPressed();
                break;

            case R.id.ivSearch:

                // Taps are ignored while offline, and the offline hint is the only feedback. The
                // visible fragment's tag is recorded before the search screen opens, so onResume
                // can rebuild it on return.
                if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                    getLastFragmentTag();
                    startActivity(new Intent(this, CustomSearchActivity.class));
                }
                break;

            case R.id.ivMenu:
                if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                    // openMenu toggles the dialog, so a second tap on the icon while the menu is
                    // open closes it.
                    openMenu();
                    GifojiUtils.flurryNoParamsEvent("Menu");
                }
                break;

            default:
                break;
        }
    }

    /*******************************************************************************
     * Loading all the fragments
     *******************************************************************************/
    private void loadFragment(Fragment fragment, String strTag) {
        // commit can throw IllegalStateException once the activity's state has been saved. The
        // exception is logged and the switch is skipped, while callers still update the header and
        // icons.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace drops whatever fragment the container held. Nothing is added to the back
            // stack, so backward navigation is handled by onBackPressed alone.
            transaction.replace(R.id.flvContainer, fragment, strTag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /******************************************************************************
     * Menu Section
     *****************************************************************************/
    private void openMenu() {
        // The dialog and all its listeners are built only on the first open and then reused. The
        // sign-out and profile visibility below is therefore decided from the user at that moment
        // only.
        if (dlgMenu == null) {
            dlgMenu = new Dialog(MainActivity.this, R.style.dialog_theme);
            dlgMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgMenu.setContentView(R.layout.menu_layout);
            // Content width, full height and right gravity make the menu a panel along the right
            // edge of the screen.
            dlgMenu.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            dlgMenu.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
            dlgMenu.setCancelable(true);
            dlgMenu.setCanceledOnTouchOutside(true);
            dlgMenu.getWindow().setGravity(Gravity.RIGHT);

            /* image view of close menu */
            ImageView ivMenuCross = (ImageView) dlgMenu.findViewById(R.id.ivMenuCross);
            ivMenuCross.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlgMenu.dismiss();
                }
            });

            /* Linear Layouts of menu */
            llvSettings = (LinearLayout) dlgMenu.findViewById(R.id.llvSettings);
            llvProfile = (LinearLayout) dlgMenu.findViewById(R.id.llvProfile);
            // A view keeps one click listener, so the anonymous listener set later in this method
            // replaces this one.
            llvProfile.setOnClickListener(this);
            llvAboutUs = (LinearLayout) dlgMenu.findViewById(R.id.llvAboutUs);
            llvContactUs = (LinearLayout) dlgMenu.findViewById(R.id.llvContactUs);
            llvIntroVideo = (LinearLayout) dlgMenu.findViewById(R.id.llvIntroVideo);
            llvRateUs = (LinearLayout) dlgMenu.findViewById(R.id.llvRateUs);
            llvSignOut = (LinearLayout) dlgMenu.findViewById(R.id.llvSignOut);

            /* Image view of social media contacts */
            ivFacebook = (ImageView) dlgMenu.findViewById(R.id.ivFacebook);
            ivTwitter = (ImageView) dlgMenu.findViewById(R.id.ivTwitter);
            ivEmail = (ImageView) dlgMenu.findViewById(R.id.ivEmail);
            llvInvite = (LinearLayout) dlgMenu.findViewById(R.id.llvInvite);
            ParseUser current_user = ParseUser.getCurrentUser();
            // Sign-out and profile show only for a current user whose record contains an "email"
            // key. They are hidden when there is no user, or when the user has no email.
            if (current_user != null) {

                /* sign out and profile only for users with an email */
                if (current_user.containsKey("email")) {
                    llvSignOut.setVisibility(View.VISIBLE);
                    llvProfile.setVisibility(View.VISIBLE);
                } else {
                    llvSignOut.setVisibility(View.GONE);
                    llvProfile.setVisibility(View.GONE);
                }
            } else {
                llvSignOut.setVisibility(View.GONE);
                llvProfile.setVisibility(View.GONE);
            }
            llvSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlgMenu.dismiss();
                    Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                    // Records the visible fragment before Settings opens, so onResume can restore
                    // it, or fall back to Browse if the testing mode changed.
                    getLastFragmentTag();
                    startActivity(settings);

                }
            });

            llvAboutUs.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlgMenu.dismiss();
                    Intent aboutus = new Intent(MainActivity.this, AboutUs.class);
                    startActivity(aboutus);

                }
            });

            llvContactUs.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlgMenu.dismiss();
                    Intent contactUs = new Intent(MainActivity.this, ContactUsActivity.class);
                    startActivity(contactUs);

                }
            });

            llvIntroVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlgMenu.dismiss();
                    Intent intro = new Intent(MainActivity.this, IntroVideoActivity.class);
                    intro.putExtra("intro", true);
                    startActivity(intro);

                }
            });

            llvRateUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlgMenu.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                }
            });
            llvSignOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Asks for confirmation first. Only the Ok button starts the logout, and
                    // Cancel just closes the alert while the menu stays open.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("Gifoji")
                            .setMessage("Are you sure to log out?").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    /* Logging out from Parse */
                                    ParseUser.getCurrentUser();
                                    // On success the menu closes, the Facebook session ends, the
                                    // login screen opens and this activity finishes. On failure
                                    // only the menu closes and the user stays signed in.
                                    ParseUser.logOutInBackground(new LogOutCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                dlgMenu.dismiss();
                                                /* Logged out from facebook session */
                                                try {
                                                    // Wrapped on its own so that an error from the
                                                    // Facebook logout cannot stop the move to the login
                                                    // screen.
                                                    LoginManager.getInstance().logOut();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                                startActivity(new Intent(MainActivity.this, FbLoginActivity.class));
                                                finish();//finishing activity

                                            } else {
                                                dlgMenu.dismiss();
                                            }
                                        }
                                    });
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            }).show();

                    // The message view exists only once show() has built the dialog, so this
                    // lookup has to follow the show() call above.
                    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                }
            });

            llvProfile.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlgMenu.dismiss();
                    startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                }
            });

            ivFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgMenu.dismiss();
                    String facebookUrl = "https://www.facebook.com/examplepage";
                    try {
                        // The check picks one of three links. If the Facebook app is absent,
                        // NameNotFoundException sends the user to the page in a browser. Installed
                        // versions at or above the version threshold get the facewebmodal link
                        // that wraps the web URL, and older ones get the page-id link.
                        PackageInfo info = getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        if (info.versionCode >= 3002850) {
                            Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_PAGE_ID")));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                    }
                }
            });

            ivTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlgMenu.dismiss();
                    String twitterUrl = "https://twitter.com/examplepage";
                    Intent intent;
                    try {
                        // The lookup only tests whether the package is installed. Both paths view
                        // the same URL, and when it is installed the intent also gets
                        // FLAG_ACTIVITY_NEW_TASK.
                        getPackageManager().getPackageInfo("com.twitter.android", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                    }
                    startActivity(intent);
                }
            });

            ivEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlgMenu.dismiss();
                    sendEmail();
                }
            });

            llvInvite.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    dlgMenu.dismiss();
                    invite();
                }
            });
        }
        if (dlgMenu.isShowing()) {
            dlgMenu.dismiss();
        } else {
            dlgMenu.show();
        }
    }

    private void invite() {
        FacebookCallback<AppInviteDialog.Result> facebookCallback = new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
            }
        };

        AppInviteDialog appInviteDialog = new AppInviteDialog(this);
        // When the invite dialog cannot be shown, the method returns without showing anything and
        // without telling the user.
        if (AppInviteDialog.canShow()) {
            AppInviteContent.Builder content = new AppInviteContent.Builder();
            content.setApplinkUrl(appLinkUrl);
            content.setPreviewImageUrl(previewImageUrl);
            AppInviteContent appInviteContent = content.build();
            appInviteDialog.registerCallback(callbackManager, facebookCallback);
            AppInviteDialog.show(this, appInviteContent);
        }
    }

    private void sendEmail() {

        /* Sending email to sharer */
        String to = "";
        // Default subject, replaced below when the signed-in user has a first or last name.
        String subject = "Gifoji for Messenger Invitation - Express your feelings with animated Gifojis";
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            String firstName = user.getString("firstName");
            firstName = firstName == null ? "" : firstName.trim();

            String lastName = user.getString("lastName");
            lastName = lastName == null ? "" : lastName.trim();

            // Names are trimmed and null becomes "". For example, first name " A " and last name
            // "B" give the subject "A B invited you to try Gifoji - Express your feelings with
            // animated Gifojis".
            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                subject = firstName + " " + lastName + " invited you to try Gifoji - Express your feelings with animated Gifojis";
            }
        }

        // The install link is read from MySharedPreferences each time an email is composed, so the
        // body carries whatever share URL is stored at that moment.
        String message = "Hey, this Gifoji app is really cool. It lets you share really cool GIFs with your friends on Facebook Messenger." +
                " \n\n I thought you’d like it. Try it today! Click Here to Install \n\n" + MySharedPreferences.getShareUrl(getApplicationContext()) + ". Hope you’ll love it";

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);


        // The message/rfc822 type limits the chooser to apps that handle email, and createChooser
        // makes the picker appear every time.
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Choose an Email client"));
    }

    private void getLastFragmentTag() {
        // Reset first so that a value from an earlier screen never survives when no fragment below
        // is visible.
        GifojiUtils.strLastVisibleFragmentTag = "";
        /* getting home fragment */
        Fragment HomeFragment = getSupportFragmentManager().findFragmentByTag("Home");
        Fragment RecentFragment = getSupportFragmentManager().findFragmentByTag("Recent");
        Fragment FavoritesFragment = getSupportFragmentManager().findFragmentByTag("Favorites");
        Fragment selectedFragment = getSupportFragmentManager().findFragmentByTag("selected_fragment");
        Fragment TrailFragment = getSupportFragmentManager().findFragmentByTag("trail_fragment");
        Fragment selectedMotionFragment = getSupportFragmentManager().findFragmentByTag("selected_motion_fragment");

        // Checked in a fixed order and the first visible match wins. The Feelings list, feeling
        // details and the Browse top screen are not recorded, so they leave the tag as "" and
        // onResume rebuilds nothing.
        if (HomeFragment != null && HomeFragment.isVisible()) {
            GifojiUtils.strLastVisibleFragmentTag = "Home";

        } else if (RecentFragment != null && RecentFragment.isVisible()) {
            GifojiUtils.strLastVisibleFragmentTag = "Recent";

        } else if (FavoritesFragment != null && FavoritesFragment.isVisible()) {
            GifojiUtils.strLastVisibleFragmentTag = "Favorites";

        } else if (selectedFragment != null && selectedFragment.isVisible()) {
            GifojiUtils.strLastVisibleFragmentTag = "selected_fragment";

        } else if (TrailFragment != null && TrailFragment.isVisible()) {
            GifojiUtils.strLastVisibleFragmentTag = "trail_fragment";

        } else if (selectedMotionFragment != null && selectedMotionFragment.isVisible()) {
            GifojiUtils.strLastVisibleFragmentTag = "selected_motion_fragment";

        } else {
            GifojiUtils.strLastVisibleFragmentTag = "";
        }
    }

    /* Broadcasting logout to close the other screens and finishing */
    private void broadcastClear() {
        //send broadcast
        Intent broadcastIntent = new Intent();
        // Uses the same action as infLogoutFilter, so every receiver registered for it, this
        // activity's own included, calls finish.
        broadcastIntent.setAction("com.package.ACTION_LOGOUT");
        sendBroadcast(broadcastIntent);
        finish();
    }

    /*******************************
     * Share to facebook
     ******************************/
    private void shareToFacebook() {

        // If a link share cannot be shown, the method asks the login manager for the
        // publish_actions permission instead of sharing.
        ShareDialog shareDialog = new ShareDialog(this);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentTitle("Gifoji");
            builder.setContentDescription("Emojis are boring. Send a Gifoji! Download Gifoji Today!");
            builder.setContentUrl(Uri.parse(MySharedPreferences.getShareUrl(getApplicationContext())));
            ShareLinkContent likContent = builder.build();
            shareDialog.show(likContent);
        } else {
            List<String> permissions = Arrays.asList("publish_actions");
            LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
        }
    }


    /*******************************
     * Share to twitter
     ******************************/
    private void shareToTwitter() {
        // Builds one send intent for each installed image-sharing activity whose package or class
        // name contains "twitter", in any letter case. If no activity can receive image/jpeg at
        // all, nothing happens.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg");
                if (info.activityInfo.packageName.toLowerCase().contains("twitter") || info.activityInfo.name.toLowerCase().contains("twitter")) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Emojis are boring.Send a Gifoji! Download Gifoji Today!");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, "Emojis are boring.Send a Gifoji! Download Gifoji Today!\n" + MySharedPreferences.getShareUrl(getApplicationContext()));
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            if (targetedShareIntents.size() > 0) {
                // The first match becomes the chooser's main target and the rest become extra
                // choices. With three matches, one goes to createChooser and two go into
                // EXTRA_INITIAL_INTENTS.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                // With no matching app, the store app's listing for the package opens. If no
                // activity handles the market scheme, ActivityNotFoundException falls back to the
                // store's web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + "com.twitter.android")));

                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + "com.twitter.android")));

                }
            }
        }
    }


}
