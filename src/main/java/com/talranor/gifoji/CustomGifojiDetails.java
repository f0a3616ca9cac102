/*
 * Shows a swipeable pager of GIFs for one detail screen, built from the lists shared in
 * GifojiUtils or, when opened with isFromOffline, from GifojiUtils.drawables. A page whose URL
 * contains "gifoji.com" is backed by a Parse object: it gets like, favorite, comment, share and
 * Messenger actions, which read and write the Likes, Favorites and Recent classes. Any other
 * page's GIF is downloaded with Ion into GifojiUtils.PATH and shown in an ImageView, and most of
 * its buttons only show a notice. The activity-wide flags isLike, blnIsFav and isShareFromParse
 * hold the state of the current page or the last share, so page selection and the asynchronous
 * Parse callbacks both update them. Two broadcast receivers show or hide a connectivity hint and
 * close the screen on logout. When the screen is launched with ACTION_PICK from Messenger, a
 * chosen GIF goes back through finishShareToMessenger instead of starting a new share.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.data.PopularityData;
import com.talranor.gifoji.dbhandler.DatabaseConnection;
import com.talranor.gifoji.util.AutoScrollingTextView;
import com.talranor.gifoji.util.ButteryProgressBar;
import com.talranor.gifoji.util.GifojiUtils;
import com.talranor.gifoji.util.MySharedPreferences;
import com.talranor.gifoji.util.NetworkUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pages are built lazily by CustomPagerAdapter, but their buttons act on fields of this activity,
 * so any page's callbacks can change what the current page's flags say.
 */
public class CustomGifojiDetails extends Activity {

    Bundle bundle;
    ShareDialog shareDialog;
    DatabaseConnection objDatabaseConnection;
    /**
     * isFromOffiline picks the data source in getCount, instantiateItem, getImagePath and
     * shareToFacebook. mPicking becomes true only in init, for a valid ACTION_PICK launch, and it
     * switches the Messenger calls and the back button.
     */
    boolean isFromOffiline, mPicking;
    /**
     * Indexed by pager position in step with arrUrls: the code reads arrParseObjects.get(position)
     * whenever arrUrls.get(position) contains "gifoji.com". init replaces this initial list with
     * the shared GifojiUtils.arrGifojis reference.
     */
    List<ParseObject> arrParseObjects = new ArrayList<>();
    int selPosition, likes = 0;
    /**
     * arrFavList is overwritten by each isFav result, so it holds whichever page's favorite query
     * finished last. onDestroy sets both lists to null.
     */
    List<ParseObject> arrFavList, arrLikesList;
    CallbackManager callbackManager;
    CustomPagerAdapter objPagerAdapter;
    String strTitle, filename;
    ImageView ivSearch, ivMenu;
    ViewPager vprGofojies;
    TextView tvTitle;
    LinearLayout llvBack;
    /**
     * Request code that shareToMessenger passes when a share starts a new Messenger flow instead
     * of finishing a pick.
     */
    int REQUEST_CODE_SHARE_TO_MESSENGER = 1;
    ParseUser user;
    /**
     * isSingleLine1 is the single expand state that the URL text on every page toggles. isLike and
     * blnIsFav are meant to describe the current page. isShareFromParse records whether the page
     * that last opened the share dialog was Parse-backed.
     */
    boolean isSingleLine1 = true, isSingleLine = true, isLike = false, blnIsFav = false, isShareFromParse;
    /**
     * Created on the first share click and then reused, so its button handlers are attached only
     * once.
     */
    private Dialog dlgShare;
    // for alert notification
    IntentFilter infInternetFilter;
    TextView tvInternetHInt;
    BroadcastReceiver brInternetReceiver;
    IntentFilter infLogoutFilter;
    BroadcastReceiver brLogoutReceiver;
    ArrayList<PopularityData> arrPopularityData;
    /**
     * Like arrParseObjects, this list is replaced in init by the shared GifojiUtils.arrGifUrls
     * reference, and the pager's page count follows its size.
     */
    List<String> arrUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_gifoji_detail);

        // The custom header is installed after the content view. init looks up tvTitle, llvBack,
        // ivMenu and ivSearch, so it must run after this call.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.common_header);

        // init builds both intent filters, so it must run before the receivers below are
        // registered.
        init();

        // Replaces the process-wide default uncaught exception handler with an UnCaughtException
        // bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        // for checking internet
        checkNetwork();

        // Each ACTION_INTERNET broadcast carries an "internet" boolean extra that shows or hides
        // the hint. checkNetwork has already set the hint from the state at startup.
        brInternetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                showInternetAlert(intent.getExtras().getBoolean("internet"));
            }
        };

        brLogoutReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // Registered with the filter built in init. onDestroy unregisters it.
        registerReceiver(brInternetReceiver, infInternetFilter);

        // when user logs out
        brLogoutReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // This receiver closes the screen on "com.package.ACTION_LOGOUT", which includes the
        // broadcast that broadcastClear sends from this activity itself.
        registerReceiver(brLogoutReceiver, infLogoutFilter);

    }

    /**
     * true hides the connectivity hint and false shows it.
     */
    private void showInternetAlert(Boolean connected) {
        if (connected) {
            tvInternetHInt.setVisibility(View.GONE);
        } else {
            tvInternetHInt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only TYPE_WIFI and TYPE_MOBILE count as connected. Any other status from NetworkUtil shows
     * the hint. This runs once at creation, and later changes arrive through the ACTION_INTERNET
     * receiver.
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
    protected void onResume() {
        super.onResume();

    }

    /**
     * Runs in a fixed order: filters, extras and user, the Facebook callback and the header views,
     * then the shared lists and the adapter, then the starting page and the ACTION_PICK handling,
     * then the page listener and the optional swipe hint. The adapter must come after the lists,
     * because getCount reads them as soon as it is set.
     */
    private void init() {
        // for checking internet
        infInternetFilter = new IntentFilter();
        tvInternetHInt = (TextView) findViewById(R.id.tvInternetHInt);

        infInternetFilter
                .addAction("com.talranor.gifoji.ACTION_INTERNET");

        // to clear if user logs out
        infLogoutFilter = new IntentFilter();
        // Uses the same action string that broadcastClear sends.
        infLogoutFilter.addAction("com.package.ACTION_LOGOUT");

        bundle = getIntent().getExtras();
        // The user is read once here. The like and favorite handlers test this cached value, while
        // their queries call ParseUser.getCurrentUser() again.
        user = ParseUser.getCurrentUser();
        arrFavList = new ArrayList<>();
        arrLikesList = new ArrayList<>();
        arrPopularityData = new ArrayList<>();
        objDatabaseConnection = DatabaseConnection.getInstance(this);

        // callbackManager receives the result of this shareDialog field. Its callbacks only log
        // success and errors, and cancel does nothing.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>() {

                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.e("sharing success", "" + result);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e("error while sharing is ", error.toString());
                    }
                });

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        llvBack = (LinearLayout) findViewById(R.id.llvBack);
        llvBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setVisibility(View.GONE);
        ivMenu.setVisibility(View.GONE);

        // to check whether image is from offline or play with position if loading from online
        if (bundle != null) {

            if (bundle.containsKey("isFromOffline")) {
                isFromOffiline = bundle.getBoolean("isFromOffline");
            } else {
                isFromOffiline = false;
            }
            if (bundle.containsKey("search_text")) {
                strTitle = bundle.getString("search_text");
            }
        }

        if (isFromOffiline) {
            tvTitle.setText("HOME");
        }

        // clear empties the initial empty lists, not the shared ones. The assignments that follow
        // make the pager read the GifojiUtils lists directly, so any later change to them shows up
        // here.
        arrParseObjects.clear();
        arrParseObjects = GifojiUtils.arrGifojis;
        arrUrls.clear();
        arrUrls = GifojiUtils.arrGifUrls;

        vprGofojies = (ViewPager) findViewById(R.id.vprGofojies);
        objPagerAdapter = new CustomPagerAdapter(this);

        vprGofojies.setAdapter(objPagerAdapter);

        // setCurrentItem runs before the page-change listener is attached, so onPageSelected does
        // not fire for the start page and the title is set here instead. For example, if
        // arrUrls.get(3) contains "gifoji.com" and that object's tags are "cat,funny", the title
        // becomes "cat".
        if (bundle != null && bundle.containsKey("position")) {
            int intStart = getIntent().getIntExtra("position", 0);

            vprGofojies
                    .setCurrentItem(intStart);
            if (!isFromOffiline) {
                if (arrUrls.get(intStart).contains("gifoji.com")) {
                    tvTitle.setText(arrParseObjects
                            .get(intStart).getString("tags").split(",")[0]);
                } else {
                    tvTitle.setText(strTitle);
                }
            }
        }
        // show currently visible Gif
        Intent intent = getIntent();
        // Messenger opens the app with ACTION_PICK when the user wants to reply with a GIF. The
        // page to show comes from GifojiUtils.lastVisibleGif, which addToParse and sendToMessenger
        // set.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            // opened from Messenger to pick a gif
            MessengerThreadParams mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            String metadata = mThreadParams.metadata;
            // Falls back to the splash screen when there is no list, when the stored index is 0
            // (read as nothing remembered), or when the index is out of range. For example, with 5
            // URLs and lastVisibleGif 5, the size check sends the user to SplashActivity.
            if (arrUrls.size() == 0 || GifojiUtils.lastVisibleGif == 0 || arrUrls.size() <= GifojiUtils.lastVisibleGif) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            } else {
                try {
                    // Set before anything else, so later Messenger sends call
                    // finishShareToMessenger and back goes to MainActivity.
                    mPicking = true;

                    vprGofojies.setCurrentItem(GifojiUtils.lastVisibleGif);

                    if (!isFromOffiline) {
                        if (arrUrls.get(GifojiUtils.lastVisibleGif).contains("gifoji.com")) {
                            tvTitle.setText(arrParseObjects.get(GifojiUtils.lastVisibleGif).getString("tags").split(",")[0]);
                        } else
                            tvTitle.setText(GifojiUtils.lastVisibleGifHeader);
                    }

                } catch (Exception e) {
                    // Any failure here, such as a Parse object with no "tags", also restarts from
                    // the splash screen.
                    e.printStackTrace();
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                }
            }
        }

        vprGofojies.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // PagerAdapter.getItemPosition is not overridden, so this keeps the existing pages
                // and only rechecks getCount.
                objPagerAdapter.notifyDataSetChanged();
                // isLike is one flag for all pages: it takes the like state the selected page shows.
                View page = vprGofojies.findViewWithTag("view" + position);
                if (page != null)
                    isLike = "Unlike".equals(((TextView) page.findViewById(R.id.tvLikesCount)).getText().toString());
                // Title choice: the first tag for a Parse-backed page, else a non-empty strTitle,
                // else GifojiUtils.lastVisibleGifHeader. Offline pages keep "HOME".
                if (!isFromOffiline) {
                    if (arrUrls.get(position).contains("gifoji.com")) {
                        tvTitle.setText(arrParseObjects.get(position)
                                .getString("tags").split(",")[0]);
                    } else if (strTitle != null && !strTitle.isEmpty())
                        tvTitle.setText(strTitle);
                    else {
                        tvTitle.setText(GifojiUtils.lastVisibleGifHeader);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // swipe helper
        if (!MySharedPreferences.getSwipeHintStatus(this)) {
            openSwipeHintDialog();
        }

    }

    /**
     * Shows a non-cancelable bottom dialog with a swipe GIF. A handler dismisses it after 4000 ms,
     * and only then is the status saved, so leaving the screen sooner means the hint shows again
     * on the next visit.
     */
    private void openSwipeHintDialog() {

        final Dialog dlgSwipeShare = new Dialog(CustomGifojiDetails.this, R.style.dialog_theme);
        dlgSwipeShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgSwipeShare.setContentView(R.layout.swipe_hint);
        dlgSwipeShare.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dlgSwipeShare.setCancelable(false);
        dlgSwipeShare.setCanceledOnTouchOutside(false);
        dlgSwipeShare.getWindow().setGravity(Gravity.BOTTOM);

        WebView wvSwipeHint = (WebView) dlgSwipeShare.findViewById(R.id.wvSwipeHint);

        String child = MySharedPreferences.getSwipeHintGifName(getApplicationContext());

        String child_path = GifojiUtils.getExistingFilePath(child);

        // Uses the bundled asset when the GIF named in preferences is not on disk.
        if (TextUtils.isEmpty(child_path)) {
            GifojiUtils.displayInWeb("file:///android_asset/swipe_helper.gif", wvSwipeHint);
        } else {
            GifojiUtils.displayInWeb(child_path, wvSwipeHint);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dlgSwipeShare.dismiss();
                MySharedPreferences.setSwipeHintStatus(getApplicationContext(), true);
            }
        }, 4000);
        dlgSwipeShare.show();
    }

    // for checking if liked or not
    private void isLiked(final ImageView ivLike, final int position, final TextView tvLikesCount) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Likes");
        query.whereEqualTo("image_id", arrParseObjects.get(position).getObjectId());
        if (user != null)
            query.whereEqualTo("user_id", user.getObjectId());
        else
            query.whereEqualTo("user_id", "");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    if (parseObjects.size() == 0) {
                        ivLike.setImageResource(R.drawable.like_inactive);
                        tvLikesCount.setText("Like");

                        if (position == vprGofojies.getCurrentItem())
                            isLike = false;
                    } else {
                        ivLike.setImageResource(R.drawable.like_active);
                        tvLikesCount.setText("Unlike");

                        if (position == vprGofojies.getCurrentItem())
                            isLike = true;
                    }

                }
            }
        });
    }

    /**
     * Same pattern as isLiked, for the Favorites class: the icon always follows the result, and
     * blnIsFav changes only for the current page.
     */
    private void isFav(final ImageView ivFav, final int position) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Favorites");
        query.whereEqualTo("image_id", arrParseObjects.get(position)
                .getObjectId());
        if (user != null)
            query.whereEqualTo("user_id", user.getObjectId());
        else
            query.whereEqualTo("user_id", "");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // Replaced by every result, whichever page it came from.
                    arrFavList = parseObjects;
                    if (parseObjects.size() == 0) {
                        ivFav.setImageResource(R.drawable.favorite_inactive);
                        if (position == vprGofojies.getCurrentItem()) {
                            blnIsFav = false;
                        }
                    } else {
                        ivFav.setImageResource(R.drawable.favorite_active);
                        if (position == vprGofojies.getCurrentItem())
                            blnIsFav = true;
                    }
                }
            }
        });

    }

    /**
     * Used on pages that are not Parse-backed: favorite, like and comment all show the same notice
     * text kept in preferences.
     */
    private void addClickLIstener(LinearLayout llvButton) {
        llvButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GifojiUtils.showOkDialog(CustomGifojiDetails.this, "Gifoji", MySharedPreferences.getGoogleImagesText(getApplicationContext()));
            }
        });

    }

    /**
     * Ion loads the file into the view. The callback hides the bar with isShow (callers pass
     * false) whether or not e is set, so a failed load also ends the loading state.
     */
    private void showGoogleGif(ImageView ivGoogleGif, String absolutePath,
                               final boolean finalIsSandwich, final boolean isShow, final ButteryProgressBar customBar, final ProgressBar pdLine) {

        Ion.with(ivGoogleGif)
                .load(absolutePath).setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView result) {
                showProgressBar(finalIsSandwich, isShow, customBar, pdLine);
            }
        });
    }

    // record the google image in Parse, then share it to Messenger
    private void addToParse(final int position, final String image_path) {
        ParseObject pObject = new ParseObject("google_images");
        if (ParseUser.getCurrentUser() != null) {
            pObject.put("user_id", ParseUser.getCurrentUser().getObjectId());
        }
        pObject.put("image_url", arrUrls.get(position));

        pObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                // Remembered so that a later ACTION_PICK launch from Messenger reopens this page,
                // as read in init.
                GifojiUtils.lastVisibleGif = position;

                if (strTitle != null && !strTitle.isEmpty())
                    GifojiUtils.lastVisibleGifHeader = strTitle;

                String mimeType = "image/gif";
                Uri path = Uri.parse("file:///" + image_path);


                ShareToMessengerParams shareToMessengerParams =
                        ShareToMessengerParams.newBuilder(path, mimeType)
                                .build();

                // While picking, the GIF is handed back to the waiting Messenger thread. Otherwise
                // a new Messenger share starts with REQUEST_CODE_SHARE_TO_MESSENGER.
                if (mPicking) {
                    MessengerUtils.finishShareToMessenger(CustomGifojiDetails.this, shareToMessengerParams);
                } else {
                    MessengerUtils.shareToMessenger(
                            CustomGifojiDetails.this,
                            REQUEST_CODE_SHARE_TO_MESSENGER,
                            shareToMessengerParams);
                }
            }
        });
    }

    // to display progress bar
    private void showProgressBar(boolean isSandwich, boolean isShow, ButteryProgressBar customBar, ProgressBar pdLine) {
        if (isShow) {
            if (isSandwich)
                customBar.setVisibility(View.VISIBLE);
            else
                pdLine.setVisibility(View.VISIBLE);
        } else {
            if (isSandwich)
                customBar.setVisibility(View.GONE);
            else
                pdLine.setVisibility(View.GONE);
        }
    }

    /**
     * One listener class serves four buttons. Each constructor fills only the fields its button
     * needs, and onClick switches on the clicked view's id. A case therefore works only with the
     * constructor made for it: llvShare needs the five-argument form, llvLikes needs tvLikes and
     * ivLike, llvFav needs ivFav, and llvComments needs only position.
     */
    class MyClickListener implements OnClickListener {
        int position;
        TextView tvLikes;
        ImageView ivFav, ivLike;
        EditText etComment;
        ButteryProgressBar customBar;
        ProgressBar pdLine;
        Context context;
        boolean isFromParse;

        public MyClickListener(int Position) {
            position = Position;
        }

        public MyClickListener(TextView tvLikes, int Position, ImageView ivLike) {
            this.tvLikes = tvLikes;
            position = Position;
            this.ivLike = ivLike;
        }

        public MyClickListener(int Position, ImageView ivFav) {
            position = Position;
            this.ivFav = ivFav;
        }

        /**
         * isFromParse is true for Parse-backed pages and false for downloaded pages. It decides
         * which URL or file the share targets.
         */
        public MyClickListener(int Position, ButteryProgressBar customBar, ProgressBar pdLine, Context context, boolean isFromParse) {
            position = Position;
            this.customBar = customBar;
            this.pdLine = pdLine;
            this.context = context;
            this.isFromParse = isFromParse;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.llvShare:
                    // Sharing is refused while either bar of this page is visible, that is, while
                    // its GIF is still loading.
                    if (pdLine.getVisibility() == View.GONE && customBar.getVisibility() == View.GONE) {
                        // The share dialog is built once per activity and then reused. Its
                        // handlers read the current pager item and the isFromParse of the page
                        // that last opened it.
                        isShareFromParse = isFromParse;
                        if (dlgShare == null) {
                            dlgShare = new Dialog(CustomGifojiDetails.this, R.style.dialog_theme);
                            dlgShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dlgShare.setContentView(R.layout.share_dialog);
                            dlgShare.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            // The animation is set on the window attributes before the first show,
                            // so it applies when the dialog opens and closes.
                            dlgShare.getWindow().getAttributes().windowAnimations = R.style.share_dialog_animation;
                            dlgShare.setCancelable(true);
                            dlgShare.setCanceledOnTouchOutside(true);
                            dlgShare.getWindow().setGravity(Gravity.BOTTOM);

                            ImageView ivShareCross = (ImageView) dlgShare.findViewById(R.id.ivShareCross);
                            ivShareCross.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dlgShare.dismiss();
                                }
                            });
                            ImageView ivFacebook = (ImageView) dlgShare.findViewById(R.id.ivFacebook);
                            ivFacebook.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dlgShare.dismiss();
                                    shareToFacebook(isShareFromParse);
                                }
                            });

                            ImageView ivTwitter = (ImageView) dlgShare.findViewById(R.id.ivTwitter);
                            ivTwitter.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dlgShare.dismiss();
                                    shareToTwitter(isShareFromParse);
                                }
                            });
                            ImageView ivCopyUrl = (ImageView) dlgShare.findViewById(R.id.ivCopyUrl);
                            ivCopyUrl.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dlgShare.dismiss();
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    String url;
                                    if (isShareFromParse) {
                                        // Parse images are linked by their trimmed image_name with
                                        // "_high.gif" appended, for example " abc " gives
                                        // ".../abc_high.gif". Other pages copy their source URL as
                                        // it is. The index is the current pager item, because the
                                        // dialog is shared across pages.
                                        url = "http://www.gif-media.example/media/nmedia/output/" + arrParseObjects.get(vprGofojies.getCurrentItem()).getString("image_name").trim() + "_high.gif";
                                    } else
                                        url = arrUrls.get(vprGofojies.getCurrentItem());
                                    ClipData myClip = ClipData.newPlainText("text", url);
                                    clipboard.setPrimaryClip(myClip);

                                    GifojiUtils.showOkDialog(CustomGifojiDetails.this, "Gifoji", "Image link copied to clipboard. You can share it anywhere.");
                                }
                            });
                        }

                        // Clicking share again while the dialog is open closes it.
                        if (dlgShare.isShowing()) {
                            dlgShare.dismiss();
                        } else
                            dlgShare.show();
                    } else
                        GifojiUtils.showOkDialog(CustomGifojiDetails.this, "Gifoji", "Please wait until image to be downloaded");

                    break;

                case R.id.llvLikes:
                    // Liking needs a cached user whose data has an "email" key. Anyone else gets
                    // the sign-in dialog.
                    if (CustomGifojiDetails.this.user != null
                            && CustomGifojiDetails.this.user.containsKey("email")) {
                        // Disabled until the query callback, so a second tap cannot toggle again
                        // before the server state is known.
                        v.setEnabled(false);

                        // The optimistic flip uses the activity-wide isLike, not this page's text.
                        // onPageSelected and isLiked keep it in step with the current page, which
                        // is the one whose button is usually tapped.
                        if (CustomGifojiDetails.this.isLike) {
                            CustomGifojiDetails.this.isLike = false;
                            ivLike.setImageResource(R.drawable.like_inactive);
                            CustomGifojiDetails.this.likes--;
                            tvLikes.setText("Like");
                        } else {
                            CustomGifojiDetails.this.isLike = true;
                            ivLike.setImageResource(R.drawable.like_active);
                            CustomGifojiDetails.this.likes++;
                            tvLikes.setText("Unlike");
                        }
                        // Captured so the error branch can restore the opposite state even if
                        // isLike changes meanwhile.
                        final boolean liked = CustomGifojiDetails.this.isLike; // the state just shown, undone if the query fails

                        ParseQuery<ParseObject> query = ParseQuery
                                .getQuery("Likes");
                        query.whereEqualTo("image_id",
                                arrParseObjects.get(position).getObjectId());
                        query.whereEqualTo("user_id", ParseUser
                                .getCurrentUser().getObjectId());

                        query.findInBackground(new FindCallback<ParseObject>() {

                            @Override
                            public void done(List<ParseObject> parseObjects,
                                             ParseException e) {
                                // On a query error the optimistic icon and text flip back. The
                                // button is re-enabled in both cases.
                                if (e == null) {
                                    // A found row means the user had liked the image, so the first
                                    // row is deleted; otherwise a new row is saved. Neither delete
                                    // nor save is awaited, so a failure there does not flip the
                                    // icon back.
                                    if (parseObjects.size() != 0) {
                                        parseObjects.get(0).deleteInBackground();
                                    } else {
                                        ParseObject saveOnject = new ParseObject(
                                                "Likes");
                                        saveOnject.put("image_id",
                                                arrParseObjects.get(position)
                                                        .getObjectId());
                                        saveOnject
                                                .put("user_id",
                                                        CustomGifojiDetails.this.user
                                                                .getObjectId());
                                        saveOnject
                                                .saveInBackground();

                                    }
                                } else {
                                    Log.e("error is  ", e.getMessage());
                                    tvLikes.setText(liked ? "Like" : "Unlike");
                                    ivLike.setImageResource(liked ? R.drawable.like_inactive : R.drawable.like_active);
                                    if (position == vprGofojies.getCurrentItem())
                                        CustomGifojiDetails.this.isLike = !liked;
                                }
                                v.setEnabled(true);
                            }
                        });

                    } else {
                        CustomGifojiDetails.this
                                .openDialog("Please login to like.");
                    }

                    break;

                case R.id.llvFav:

                    if (CustomGifojiDetails.this.user != null
                            && CustomGifojiDetails.this.user.containsKey("email")) {
                        v.setEnabled(false);
                        // blnIsFav flips at once, but the icon changes only in the callback and
                        // follows whether a row existed. On a query error the flag stays flipped
                        // and the icon stays as it was.
                        if (CustomGifojiDetails.this.blnIsFav) {
                            CustomGifojiDetails.this.blnIsFav = false;
                        } else {
                            CustomGifojiDetails.this.blnIsFav = true;
                        }

                        ParseQuery<ParseObject> query = ParseQuery
                                .getQuery("Favorites");
                        query.whereEqualTo("image_id",
                                arrParseObjects.get(position).getObjectId());
                        query.whereEqualTo("user_id", ParseUser
                                .getCurrentUser().getObjectId());

                        query.findInBackground(new FindCallback<ParseObject>() {

                            @Override
                            public void done(List<ParseObject> parseObjects,
                                             ParseException e) {

                                if (e == null) {
                                    // An existing row is removed and the icon turns inactive. With
                                    // no row, a new one is saved and the icon turns active.
                                    if (parseObjects.size() != 0) {
                                        parseObjects.get(0).deleteInBackground();
                                        ivFav.setImageResource(R.drawable.favorite_inactive);
                                    } else {
                                        ParseObject saveObject = new ParseObject(
                                                "Favorites");
                                        saveObject.put("image_id",
                                                arrParseObjects.get(position)
                                                        .getObjectId());
                                        saveObject.put("user_id",
                                                CustomGifojiDetails.this.user
                                                        .getObjectId());
                                        saveObject.saveInBackground();
                                        ivFav.setImageResource(R.drawable.favorite_active);

                                    }

                                } else {
                                    Log.e("error is  ", e.getMessage());
                                }
                                v.setEnabled(true);
                            }
                        });
                    } else {

                        CustomGifojiDetails.this
                                .openDialog("Please login to add favorite.");
                    }

                    break;

                case R.id.llvComments:

                    // Disabled for 500 ms to absorb double taps while CommentsActivity starts. The
                    // pager position travels in the "pos" extra.
                    v.setEnabled(false);
                    Intent i = new Intent(CustomGifojiDetails.this,
                            CommentsActivity.class);
                    i.putExtra("pos", position);
                    startActivity(i);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 500);
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * Builds each page from the current data source. Pages are keyed by their own root view, which
     * instantiateItem returns.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context context;

        public CustomPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Offline pages count GifojiUtils.drawables. All other pages count arrUrls.
            if (isFromOffiline) {
                return GifojiUtils.drawables.length;
            } else {
                return arrUrls.size();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The pager_item root must be a LinearLayout, or this cast and the one in destroyItem
            // throw ClassCastException.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View itemView = LayoutInflater.from(CustomGifojiDetails.this)
                    .inflate(R.layout.pager_item, container, false);
            // onPageSelected looks pages up through this "view"+position tag.
            itemView.setTag("view" + position);
            // Retrieve webview from pager item
            WebView wvGifojiImage = (WebView) itemView.findViewById(R.id.wvGifojiImage);
            // Returning true consumes every touch on the WebView, so its own touch handling never
            // runs.
            wvGifojiImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            final ImageView ivGoogleGif = (ImageView) itemView.findViewById(R.id.ivGoogleGif);

            ivGoogleGif.setVisibility(View.GONE);
            TextView tvLikesCount = (TextView) itemView.findViewById(R.id.tvLikesCount);
            TextView tvTags = (TextView) itemView.findViewById(R.id.tvTags);
            final TextView tvUrl = (TextView) itemView.findViewById(R.id.tvUrl);

            FrameLayout llvSendToMessenger = (FrameLayout) itemView.findViewById(R.id.llvSendToMessenger);
            LinearLayout llvAllIcons = (LinearLayout) itemView.findViewById(R.id.llvAllIcons);
            LinearLayout llvComments = (LinearLayout) itemView.findViewById(R.id.llvComments);
            LinearLayout llvFav = (LinearLayout) itemView.findViewById(R.id.llvFav);
            LinearLayout llvLikes = (LinearLayout) itemView.findViewById(R.id
                    .llvLikes);
            LinearLayout llvShare = (LinearLayout) itemView.findViewById(R
                    .id.llvShare);

            ImageView ivFav = (ImageView) itemView.findViewById(R.id.ivFav);
            ImageView ivLikes = (ImageView) itemView.findViewById(R.id.ivLikes);
            ImageView ivPrevious = (ImageView) itemView.findViewById(R.id.ivPrevious);
            ImageView ivNext = (ImageView) itemView.findViewById(R.id.ivNext);

            final ProgressBar pdLine = (ProgressBar) itemView.findViewById(R.id.pdLine);
            final ButteryProgressBar customBar = (ButteryProgressBar) itemView.findViewById(R.id.customBar);

            // API 14 and above use the ButteryProgressBar, and older versions use the plain
            // ProgressBar. The chosen bar starts visible.
            boolean isSandwich = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                isSandwich = true;
                customBar.setVisibility(View.VISIBLE);
            } else {
                pdLine.setVisibility(View.VISIBLE);
            }
            final GridViewScrollable gvTags = (GridViewScrollable) itemView.findViewById(R.id.gvTags);
            // The arrows are hidden at both ends. For example, with 5 URLs page 0 hides previous
            // and page 4 hides next, so the handlers below never move the pager out of range.
            if (position == 0)
                ivPrevious.setVisibility(View.GONE);
            if (isFromOffiline) {
                if (position == (GifojiUtils.drawables.length - 1))
                    ivNext.setVisibility(View.GONE);
            } else {
                if (position == arrUrls.size() - 1)
                    ivNext.setVisibility(View.GONE);
            }

            ivNext.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    vprGofojies.setCurrentItem(position + 1);
                }
            });

            ivPrevious.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    vprGofojies.setCurrentItem(position - 1);
                }
            });

            // Toggles the URL between one ellipsized line and full text. isSingleLine1 is shared,
            // so a tap on another page acts on the flag that the last page left.
            tvUrl.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isSingleLine1) {
                        tvUrl.setSingleLine(false);
                        isSingleLine1 = false;
                    } else {
                        tvUrl.setSingleLine(true);
                        isSingleLine1 = true;
                        tvUrl.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            });

            showProgressBar(isSandwich, true, customBar, pdLine);

            if (isFromOffiline) {
                ivGoogleGif.setVisibility(View.GONE);
                wvGifojiImage.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the icon row's space in the layout while hiding
                // all actions for offline pages.
                llvAllIcons.setVisibility(View.INVISIBLE);
                wvGifojiImage.setBackgroundColor(Color.GRAY);
                // Offline GIFs need no download, so the bar shown just above is hidden again at
                // once.
                showProgressBar(isSandwich, false, customBar, pdLine);
                GifojiUtils.displayInWeb(GifojiUtils.drawables[position], wvGifojiImage);
                tvTags.setText("");
            } else if (arrUrls.get(position).contains("gifoji.com")) {

                llvAllIcons.setVisibility(View.VISIBLE);
                ivGoogleGif.setVisibility(View.GONE);
                wvGifojiImage.setVisibility(View.VISIBLE);

                final String tag = arrParseObjects.get(position).getString("tags");
                if (tag != null) {
                    if (tag.length() > 0) {
                        gvTags.setVisibility(View.VISIBLE);
                        loadTags(gvTags, tag);
                        // The label shows the raw comma-separated string in grey. loadTags splits
                        // the same string into the tappable grid.
                        Spanned text = Html.fromHtml("Tags:" + " " + "<font color=#BEBEBE>" + tag + "</font>");
                        tvTags.setText(text);
                    } else {
                        tvTags.setText("");
                        gvTags.setVisibility(View.GONE);
                    }
                }

                String url = arrParseObjects.get(position).getString("source");
                if (url != null) {
                    tvUrl.setText(url);
                } else {
                    tvUrl.setText("");
                }

                // Each listener is built with this page's position, so its action targets this
                // page even after the user swipes away.
                llvFav.setOnClickListener(new MyClickListener(position, ivFav));
                llvLikes.setOnClickListener(new MyClickListener(tvLikesCount, position, ivLikes));
                llvShare.setOnClickListener(new MyClickListener(position, customBar, pdLine, context, true));
                llvComments.setOnClickListener(new MyClickListener(position));

                // check if image is in favorite
                isFav(ivFav, position);

                // check if image is liked
                isLiked(ivLikes, position, tvLikesCount);
                // The low-quality file is shown first as a placeholder. The full GIF then replaces
                // it from disk, or arrives through GifojiUtils.getGif.
                GifojiUtils.displayInWeb(GifojiUtils.getExistingFilePath(arrParseObjects.get(position).getString("image_name").trim() + "_low.gif"), wvGifojiImage);
                final String filename = GifojiUtils.getExistingFilePath(arrParseObjects.get(position).getString("image_name").trim() + ".gif");
                // getExistingFilePath returns an empty string for a missing file. That empty value is
                // also what SendMessengerListener receives below.
                if (!TextUtils.isEmpty(filename)) {
                    // displayGif hides the bar when the WebView finishes the page.
                    displayGif(filename, wvGifojiImage, isSandwich, customBar, pdLine);
                } else {
                    showProgressBar(isSandwich, true, customBar, pdLine);
                    GifojiUtils.displayInWeb(GifojiUtils.getExistingFilePath(arrParseObjects.get(position).getString("image_name").trim() + "_low.gif"), wvGifojiImage);
                    // Remote location is the media base URL from preferences, then "/", then the
                    // trimmed image_name with ".gif". The same name is passed as the local child
                    // file name.
                    final String strUrl = MySharedPreferences.getMediaUrl(CustomGifojiDetails.this) + "/" + arrParseObjects.get(position).getString("image_name").trim() + ".gif";
                    final String strchildName = arrParseObjects.get(position).getString("image_name").trim() + ".gif";
                    GifojiUtils.getGif(wvGifojiImage, strUrl, strchildName, CustomGifojiDetails.this, isSandwich, customBar, pdLine, position);
                }
                // The click path does not use this captured filename: sendToMessenger looks the
                // file up again when the button is tapped.
                llvSendToMessenger.setOnClickListener(new SendMessengerListener(position, filename, pdLine, customBar));
            } else {
                // A page that is not Parse-backed: only share and Messenger act on the GIF itself.
                llvAllIcons.setVisibility(View.VISIBLE);

                addClickLIstener(llvFav);
                addClickLIstener(llvLikes);
                addClickLIstener(llvComments);
                llvShare.setOnClickListener(new MyClickListener(position, customBar, pdLine, context, false));

                ivGoogleGif.setVisibility(View.VISIBLE);
                wvGifojiImage.setVisibility(View.GONE);
                tvTags.setText("");

                showProgressBar(isSandwich, true, customBar, pdLine);
                List<String> str_child = Arrays.asList(arrUrls.get(position).split("/"));

                final String child = str_child.get(2) + "_" + str_child.get(str_child.size() - 1);

                String file_path = GifojiUtils.getExistingFilePath(child);
                // getExistingFilePath must return a non-null value here, because trim is called on it.
                if (TextUtils.isEmpty(file_path.trim())) {
                    // The folder is created before Ion writes into it.
                    File root = new File(GifojiUtils.PATH);
                    if (!root.exists())
                        root.mkdirs();
                    final boolean finalIsSandwich = isSandwich;
                    // On a download error showGoogleGif is never called, so the bar stays visible
                    // and share and Messenger keep asking the user to wait.
                    Ion.with(context).load(arrUrls.get(position))
                            .write(new File(GifojiUtils.PATH + "/" + child))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    if (e == null)
                                        showGoogleGif(ivGoogleGif, file.getAbsolutePath(), finalIsSandwich, false, customBar, pdLine);
                                }
                            });
                } else {
                    showGoogleGif(ivGoogleGif, file_path, isSandwich, false, customBar, pdLine);
                }
                tvUrl.setText(arrUrls.get(position));

                llvSendToMessenger.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Nothing happens offline. The file name is derived again because the
                        // download may have finished after the page was built.
                        if (NetworkUtil.getConnectivityStatus(CustomGifojiDetails.this) != NetworkUtil.TYPE_NOT_CONNECTED) {
                            List<String> str_child = Arrays.asList(arrUrls.get(position).split("/"));
                            String child = str_child.get(2) + "_" + str_child.get(str_child.size() - 1);
                            String file_path = GifojiUtils.getExistingFilePath(child);

                            // Sending starts only when both bars are GONE, that is, when the
                            // download has finished.
                            if (pdLine.getVisibility() == View.GONE && customBar.getVisibility() == View.GONE) {
                                addToParse(position, file_path);
                            } else
                                GifojiUtils.showOkDialog(CustomGifojiDetails.this, "Gifoji", "Please wait until image to be downloaded");

                        }


                    }
                });

            }

            // add the page to the ViewPager
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as the key.
            container.removeView((LinearLayout) object);
        }

    }

    /**
     * Splits the tag string on commas without trimming, so "cat, funny" yields " funny" with its
     * leading space in both the grid and the search extra. Tapping a tag opens
     * CustomSearchActivity with that tag as "item" and closes this screen.
     */
    private void loadTags(final GridView gvTags, final String tag) {

        final String[] tags = tag.split(",");
        List<String> arrTags = new ArrayList<>();

        arrTags = Arrays.asList(tags);

        TagsAdapter objTagsAdapter = new TagsAdapter(arrTags);
        gvTags.setAdapter(objTagsAdapter);

        gvTags.setOnItemClickListener(new AdapterView
                .OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                startActivity(new Intent(CustomGifojiDetails.this, CustomSearchActivity.class).putExtra("item", tags[position]));
                finish();
            }

        });

    }

    /**
     * Adapter for the tag grid. getItem returns the position, not the tag text.
     */
    private class TagsAdapter extends BaseAdapter {

        List<String> adpTags = new ArrayList<>();

        public TagsAdapter(List<String> tags) {
            adpTags = tags;
        }

        @Override
        public int getCount() {
            return adpTags.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            viewholder holder;
            if (view == null) {

                // Inflated with the application context and no parent. The holder is stored in the
                // view's tag, so recycled views skip findViewById.
                view = LayoutInflater
                        .from(CustomGifojiDetails.this
                                .getApplicationContext()).inflate(
                                R.layout.tags_item, null, false);

                holder = new viewholder();

                holder.tvTagItem = (AutoScrollingTextView) view
                        .findViewById(R.id.tvTagItem);

                view.setTag(holder);

            } else {
                holder = (viewholder) view.getTag();
            }

            holder.tvTagItem.setText(adpTags.get(position));

            return view;
        }

        class viewholder {
            AutoScrollingTextView tvTagItem;
        }

    }

    /**
     * While picking for Messenger, back opens MainActivity instead of returning to the previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (mPicking) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else
            super.onBackPressed();
    }

    /**
     * Shares a link through a ShareDialog created on each call. Offline pages link the store page,
     * Parse pages link the media base URL plus the image_name with ".gif", and other pages link
     * their source URL. When the dialog cannot show link content, publish permissions are
     * requested instead and nothing is shared.
     */
    private void shareToFacebook(final boolean isFromParse) {
        ShareDialog shareDialog = new ShareDialog(CustomGifojiDetails.this);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentTitle("Gifoji");
            builder.setContentDescription(MySharedPreferences.getShareMessage(getApplicationContext()));

            if (isFromOffiline) {
                builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.talranor.gifoji"));
            } else if (isFromParse) {
                String strUrl = MySharedPreferences.getMediaUrl(getApplicationContext()) + "/" + arrParseObjects.get(vprGofojies
                        .getCurrentItem()).getString("image_name").trim() + ".gif";
                if (strUrl != "'")
                    builder.setContentUrl(Uri.parse(strUrl));
            } else {
                builder.setContentUrl(Uri.parse(arrUrls.get(vprGofojies.getCurrentItem())));
            }
            ShareLinkContent likContent = builder.build();
            shareDialog.show(likContent);
        } else {
            List<String> permissions = Arrays.asList("publish_actions");
            LoginManager.getInstance().logInWithPublishPermissions(
                    this, permissions);
        }
    }

    /**
     * Offline pages return the drawables entry for the current item. Otherwise it returns the
     * local path of the full-size GIF of the current Parse object.
     */
    private String getImagePath() {
        return isFromOffiline ? GifojiUtils.drawables[vprGofojies.getCurrentItem()] :
                GifojiUtils.getExistingFilePath(arrParseObjects.get(vprGofojies.getCurrentItem()).getString("image_name").trim() + ".gif");
    }

    /**
     * Finds apps that accept an image/jpeg ACTION_SEND and keeps those whose package or activity
     * name contains "twitter". Parse pages attach the local file as EXTRA_STREAM. Other pages put
     * the URL in EXTRA_TEXT, which replaces the share message set just before. When no such app
     * exists, the store page opens, first through market: and then the web URL. When no app
     * accepts the type at all, nothing happens.
     */
    private void shareToTwitter(boolean isFromParse) {
        // Create intent to Show the Selecter
        List<Intent> targetedShareIntents = new ArrayList<>();

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(
                        android.content.Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg");
                if (info.activityInfo.packageName.toLowerCase().contains("twitter")
                        || info.activityInfo.name.toLowerCase().contains("twitter")) {
                    targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "This is from Gifoji app");
                    targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, MySharedPreferences.getShareMessage(getApplicationContext()));
                    if (isFromParse)
                        targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(getImagePath())));
                    else
                        targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, arrUrls.get(vprGofojies.getCurrentItem()));
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            if (targetedShareIntents.size() > 0) {
                // The first target becomes the chooser's base intent and is removed so it is not
                // listed twice. The rest are added as initial intents.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.twitter.android")));
                }
            }
        }
    }

    /**
     * Sign In broadcasts a logout, which closes this screen and every other screen listening for
     * it, clears the remembered fragment tag and then opens the login screen.
     */
    private void openDialog(final String message) {

        // Shown by the like and favorite handlers when no user with an email is cached. Cancel
        // only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("Gifoji")
                .setMessage(message).setPositiveButton("Sign In", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // broadcastClear already finishes this activity, and the later finish call
                        // only repeats that.
                        broadcastClear();
                        GifojiUtils.strLastVisibleFragmentTag = "";

                        Intent i1 = new Intent(CustomGifojiDetails.this, FbLoginActivity.class);
                        startActivity(i1);
                        finish();
                    }
                }).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        dialog.dismiss();

                    }
                }).show();

    }

    /**
     * Records a Recent row for this image and for the user or device only when none exists yet.
     * That query runs in the background and does not hold up the share. isLow picks the "_low.gif"
     * file over the full ".gif".
     */
    private void sendToMessenger(final int pos, boolean isLow) {

        // Remembered so a later ACTION_PICK launch from Messenger reopens this page.
        GifojiUtils.lastVisibleGif = pos;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Recent");
        query.whereEqualTo("image_id", arrParseObjects.get(pos).getObjectId());
        query.whereEqualTo("user_id", getUserIdOrDeviceID());
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> recentList, ParseException e) {

                if (e == null) {

                    if (recentList.size() == 0) {
                        ParseObject pObject = new ParseObject("Recent");
                        pObject.put("image_id", arrParseObjects.get(pos).getObjectId());
                        pObject.put("user_id", getUserIdOrDeviceID());
                        pObject.saveInBackground();
                    }
                }
            }
        });

        String mimeType = "image/gif";
        String path;
        if (isLow)
            path = GifojiUtils.getExistingFilePath(arrParseObjects.get(pos).getString("image_name").trim() + "_low.gif");
        else
            path = GifojiUtils.getExistingFilePath(arrParseObjects.get(pos).getString("image_name").trim() + ".gif");

        Uri uri = Uri.parse("file:///" + path);

        ShareToMessengerParams shareToMessengerParams =
                ShareToMessengerParams.newBuilder(uri, mimeType).build();

        // While picking, the GIF returns to the waiting Messenger thread. Otherwise a new share
        // starts.
        if (mPicking) {
            MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
        } else {
            MessengerUtils.shareToMessenger(
                    this,
                    REQUEST_CODE_SHARE_TO_MESSENGER,
                    shareToMessengerParams);
        }
    }

    /**
     * Every registered receiver of this action finishes, this activity included.
     */
    private void broadcastClear() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.package.ACTION_LOGOUT");
        sendBroadcast(broadcastIntent);
        finish();// close current screen
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If the first unregisterReceiver throws, the second call and the list clearing are
        // skipped.
        try {
            unregisterReceiver(brLogoutReceiver);
            unregisterReceiver(brInternetReceiver);

            arrFavList = null;
            arrLikesList = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayGif(String imagePath, WebView wvGifoji, boolean isSandwich, ButteryProgressBar customBar, ProgressBar pdLine) {
        String html = "<html><body style=\"margin:0px;padding:0px;\"><center><img src=\"{IMAGE_URL}\"" + "width=\"100%\" height=\"100%\"/></center></body></html>";
        html = html.replace("{IMAGE_URL}", imagePath);
        // An alpha of 1 keeps the background nearly transparent. The software layer is set only
        // from Honeycomb on, where setLayerType exists.
        wvGifoji.setBackgroundColor(Color.argb(1, 0, 0, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            wvGifoji.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        String mimeType = "text/html";
        String encoding = "utf-8";

        // No cache and no JavaScript. File access must be on, or the local GIF cannot load.
        wvGifoji.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvGifoji.getSettings().setJavaScriptEnabled(false);
        wvGifoji.getSettings().setAllowFileAccess(true);
        wvGifoji.loadDataWithBaseURL("file:///", html, mimeType, encoding, "");

        // onPageFinished clears the WebView cache and hides this page's loading bar.
        wvGifoji.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.clearCache(true);
                showProgressBar(isSandwich, false, customBar, pdLine);
            }
        });
    }

    /**
     * Returns the logged-in Parse user's objectId, or the Parse installation id when nobody is
     * logged in, so Recent rows stay per device for guests.
     */
    public String getUserIdOrDeviceID() {
        String objectId;
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            objectId = user.getObjectId();
        } else {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            objectId = installation.getInstallationId();
        }
        return objectId;
    }

    /**
     * Messenger button for Parse-backed pages. Once the bars are hidden and the device is online,
     * it sends the full GIF. While the bars are still visible, it offers the low-quality file if
     * one exists on disk, and otherwise does nothing.
     */
    class SendMessengerListener implements OnClickListener {

        int intPosition;
        String imagePath;
        ProgressBar pbLoading;
        ButteryProgressBar customBar;

        public SendMessengerListener(int Position, String imagePath, ProgressBar pbLoading, ButteryProgressBar customBar) {
            intPosition = Position;
            this.imagePath = imagePath;
            this.pbLoading = pbLoading;
            this.customBar = customBar;
        }

        @Override
        public void onClick(View v) {


            // Both bars GONE means the full GIF has loaded. Offline, the click does nothing.
            if (pbLoading.getVisibility() == View.GONE && customBar.getVisibility() == View.GONE) {

                if (NetworkUtil.getConnectivityStatus(CustomGifojiDetails.this) == NetworkUtil
                        .TYPE_NOT_CONNECTED) {
                } else {
                    sendToMessenger(intPosition, false);
                }
            } else {

                // The low-quality offer appears only when a "_low.gif" file exists on disk. The OK
                // button checks connectivity again before sending.
                if (!TextUtils.isEmpty(GifojiUtils.getExistingFilePath(arrParseObjects.get(intPosition).getString("image_name")
                        .trim() + "_low.gif"))) {
                    AlertDialog dialog = new AlertDialog.Builder(CustomGifojiDetails.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("Gifoji")
                            .setMessage("You are trying to send a low quality gif, do you want to proceed?").setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    if (NetworkUtil.getConnectivityStatus(CustomGifojiDetails.this) != NetworkUtil
                                            .TYPE_NOT_CONNECTED) {
                                        sendToMessenger(intPosition, true);
                                    }
                                }
                            }).
                                    setNegativeButton("WAIT", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {

                                            dialog.dismiss();
                                        }
                                    }).show();

                    // The message view can be found only after show has built the dialog. It is
                    // centred, and the dialog is made non-cancelable so the user must choose OK or
                    // WAIT.
                    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                }
            }
        }
    }
}
