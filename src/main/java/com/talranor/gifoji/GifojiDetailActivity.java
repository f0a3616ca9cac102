/*
 * Shows a swipeable pager of GIFs from one of three sources picked by intent extras: bundled
 * offline entries in GifojiUtils.drawables, image URLs from a Google search, or Parse image
 * records, all read by index from static lists on GifojiUtils. Each page built by
 * CustomPagerAdapter shows its GIF in a WebView or ImageView and keeps a progress bar visible
 * until the full file is ready. It also wires favorite, like, share, comment and Messenger buttons
 * through MyClickListener and SendMessengerListener. Those listeners and the background Parse
 * queries in isLiked and isFav share the activity-wide isLike and blnIsFav flags, which are only
 * meant to describe the page currently selected. Share and send paths act on the pager's current
 * item and treat both of its progress bars being GONE as the sign that its GIF is ready. Two
 * broadcast receivers registered in onCreate toggle a no-internet hint and close the screen on
 * logout, and onDestroy unregisters them.
 */
package com.talranor.gifoji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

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

public class GifojiDetailActivity extends Activity {
    /**
     * Mode flags that pick the data source; both start false, which means Parse records, and init
     * sets at most one of them from the extras.
     */
    boolean isFromOffiline,isGoogleResults;
    Bundle bundle;
    ViewPager vprGofojies;
    private Dialog dlgShare;
    CustomPagerAdapter objPagerAdapter;
    ParseUser user;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    DatabaseConnection objDatabaseConnection;

    /**
     * Starts empty and is replaced in init by the shared GifojiUtils.arrGifojis list unless in
     * Google mode, so pager positions index straight into it.
     */
    List<ParseObject> arrImages = new ArrayList<>();
    List<ParseObject> arrFavList;
    List<ParseObject> arrLikesList;
    List<ParseObject> arrCommentsData;
    /**
     * Moves by one on each like toggle; it starts at zero rather than from any server count.
     */
    int likes = 0;
    ArrayList<PopularityData> arrPopularityData;
    String filename;
    int selPosition;
    ImageView ivSearch, ivMenu;
    TextView tvTitle;
    /**
     * In Google mode init points this at GifojiUtils.arrGifUrls, so page N shows and sends the URL
     * at index N.
     */
    ArrayList<String> arrGoogleUrls;

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    BroadcastReceiver brLogoutReceiver, brInternetReceiver;
    IntentFilter infLogoutFilter, infInternetFilter;
    LinearLayout llvBack;
    /**
     * True when Messenger started this screen with ACTION_PICK; it switches sends to
     * finishShareToMessenger and makes Back open MainActivity instead of returning.
     */
    boolean mPicking;

    /**
     * Request code handed to MessengerUtils.shareToMessenger when this screen was not opened by a
     * Messenger pick.
     */
    int REQUEST_CODE_SHARE_TO_MESSENGER = 1;
    /**
     * Expanded or collapsed state of the URL text (isSingleLine1) and the tags text
     * (isSingleLine); the flags are shared by every page, so a toggle on one page affects the next
     * toggle on any page.
     */
    boolean isSingleLine1=true,isSingleLine=true;
    /**
     * Like and favorite state of the selected page only; background callbacks write them just when
     * their page is still the current item.
     */
    boolean isLike=false;
    boolean blnIsFav=false;

    /**
     * Hint view shown while there is no connection; looked up in init before anything calls
     * showInternetAlert.
     */
    TextView tvInternetHInt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout set
        // afterwards, so that the header views init looks up exist.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_gifoji_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_header);
        // init must run first: it looks up tvInternetHInt for checkNetwork and builds the intent
        // filters the receivers below are registered with.
        init();
        // Replaces the default uncaught-exception handler for every thread in the process, not
        // just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        // Sets the hint from the connection state at start; later changes arrive through
        // brInternetReceiver.
        checkNetwork();

        brInternetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sender puts the connection state in the boolean extra "internet"; true hides
                // the hint, false shows it.
                showInternetAlert(intent.getExtras().getBoolean("internet"));
            }
        };

        brLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // Listens for the internet action set up in init.
        registerReceiver(brInternetReceiver, infInternetFilter);

        // Closes this screen when the logout action arrives, including the broadcast sent by
        // broadcastClear from this same screen.
        brLogoutReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // Registered with the logout filter so any screen sending the logout action closes this
        // one too.
        registerReceiver(brLogoutReceiver, infLogoutFilter);
    }

    private void showInternetAlert(Boolean connected)
    {
        // The hint is visible only while disconnected.
        if (connected)
            tvInternetHInt.setVisibility(View.GONE);
        else
              tvInternetHInt.setVisibility(View.VISIBLE);
    }

    private void checkNetwork()
    {
        // Only Wi-Fi and mobile count as connected; any other status from NetworkUtil shows the
        // hint.
        int status = NetworkUtil.getConnectivityStatus(this);
        if (status== NetworkUtil.TYPE_WIFI || status== NetworkUtil.TYPE_MOBILE)
            showInternetAlert(true);
        else
        {
            showInternetAlert(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Shares a link rather than the file: in offline mode the store listing, otherwise the
     * share-URL prefix from preferences joined with the current record's image_name and ".gif",
     * e.g. prefix + "cat" + ".gif". If the dialog cannot show link content it asks for publish
     * permission through LoginManager instead, and nothing is shared on that call.
     */
    private void shareToFacebook() {
        ShareDialog shareDialog = new ShareDialog(this);
        Uri uri = Uri.parse("file:///" + getImagePath());
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                builder.setContentTitle("Gifoji");
                builder.setContentDescription(MySharedPreferences.getShareMessage(getApplicationContext()));
                String strUrl="";
                if (isFromOffiline)
                {
                    builder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.talranor.gifoji"));
                }
                else
                {
                    // Uses the current pager item, so the link always matches the page on screen,
                    // whichever page opened the share dialog.
                    strUrl=MySharedPreferences.getShareUrl(getApplicationContext())+arrImages.get(vprGofojies.getCurrentItem()).getString("image_name").trim()+".gif";
                    if (strUrl!="'")
                    {
                        builder.setContentUrl(Uri.parse(strUrl));
                    }
                }
                ShareLinkContent likContent = builder.build();
                shareDialog.show(likContent);
            } else {
                List<String> permissions = Arrays.asList("publish_actions");
                LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
            }
    }

    /**
     * Finds every activity that takes an image share and keeps those whose package or activity
     * name contains "twitter" in any letter case. Each gets a targeted intent carrying the current
     * GIF file as EXTRA_STREAM. If no activity resolves for the share at all, nothing happens.
     */
    private void shareToTwitter() {

        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("image/*");
                // Matching is by substring, so any app whose package or class name includes the
                // word is offered.
                if (info.activityInfo.packageName.toLowerCase().contains("twitter") ||
                        info.activityInfo.name.toLowerCase().contains("twitter")) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "This is from Gifoji app");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, "This is a cool GIF from Gifoji App.");
                    targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getImagePath())));
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            if (targetedShareIntents.size() > 0) {
                // The first target becomes the chooser's base intent and is removed from the list
                // so it is not listed twice in EXTRA_INITIAL_INTENTS.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                try {
                    // No matching app: opens the store listing through the market scheme, and
                    // falls back to the web listing when no activity handles that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.twitter.android")));
                }
            }
        }
    }

    /**
     * In offline mode returns the bundled entry for the current item; otherwise asks
     * GifojiUtils.getExistingFilePath for the downloaded full GIF named image_name + ".gif". The
     * result follows the current item, not any captured page position.
     */
    private String getImagePath() {
        return isFromOffiline?GifojiUtils.drawables[vprGofojies.getCurrentItem()]:GifojiUtils.getExistingFilePath(arrImages.get(vprGofojies.getCurrentItem()).getString("image_name").trim() + ".gif");
    }

    /**
     * Looks up Likes rows for this image and user; zero rows shows the inactive icon and "Like",
     * any rows the active icon and "Unlike". The label text is what onPageSelected reads back into
     * isLike. Errors leave the page as it was built.
     */
    private void isLiked(final ImageView ivLike, final int position, final TextView tvLikesCount) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Likes");
        query.whereEqualTo("image_id", arrImages.get(position).getObjectId());
        if (user!= null) {
            query.whereEqualTo("user_id", user.getObjectId());
        } else
        {
            query.whereEqualTo("user_id", "");
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    if (parseObjects.size() == 0) {
                        ivLike.setImageResource(R.drawable.like_inactive);
                        tvLikesCount.setText("Like");
                        // The pager builds neighbouring pages and the query returns later, so the
                        // flag is only written if this page is still selected; otherwise
                        // onPageSelected reads the label when the page is shown.
                        if (position==vprGofojies.getCurrentItem())
                        {
                            isLike=false;
                        }
                    } else {
                        ivLike.setImageResource(R.drawable.like_active);
                        tvLikesCount.setText("Unlike");
                        if (position==vprGofojies.getCurrentItem())
                        {
                            isLike=true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Same lookup as isLiked but on Favorites; it sets the icon and also stores the drawable id as
     * the view tag, and blnIsFav only for the selected page.
     */
    private void isFav(final ImageView ivFav, final int position) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Favorites");
        query.whereEqualTo("image_id", arrImages.get(position).getObjectId());
        if (user!= null) {
            query.whereEqualTo("user_id", user.getObjectId());
        } else
        {
            query.whereEqualTo("user_id", "");
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e==null)
                {
                    // Each page's query overwrites this list, so it holds whichever page's result
                    // arrived last.
                    arrFavList=parseObjects;
                    if (parseObjects.size()==0)
                    {
                        ivFav.setImageResource(R.drawable.favorite_inactive);
                        ivFav.setTag(R.drawable.favorite_inactive);
                        if (position==vprGofojies.getCurrentItem())
                        {
                            blnIsFav=false;
                        }
                    }
                    else
                    {
                        ivFav.setImageResource(R.drawable.favorite_active);
                        ivFav.setTag(R.drawable.favorite_active);
                        if (position==vprGofojies.getCurrentItem())
                        {
                            blnIsFav=true;
                        }
                    }
                }
            }
        });

    }

    /**
     * Looks up the header and pager views, builds the receiver filters, reads the mode and start
     * position from the extras, binds the shared GIF lists, sets the title, and installs the
     * page-change listener.
     */
    private void init()
    {
        infInternetFilter=new IntentFilter();
        tvInternetHInt= (TextView) findViewById(R.id.tvInternetHInt);
        infInternetFilter.addAction("com.talranor.gifoji.ACTION_INTERNET");
        infLogoutFilter=new IntentFilter();
        // This action string must equal the one broadcastClear sends, or logout would not close
        // the screen.
        infLogoutFilter.addAction("com.package.ACTION_LOGOUT");
        bundle=getIntent().getExtras();
        user = ParseUser.getCurrentUser();
        arrFavList = new ArrayList<>();
        arrLikesList = new ArrayList<>();
        arrPopularityData = new ArrayList<>();
        arrCommentsData = new ArrayList<>();
        arrGoogleUrls = new ArrayList<>();
        objDatabaseConnection = DatabaseConnection.getInstance(this);
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Logging callbacks for the field's dialog; the dialog shareToFacebook builds is a
        // separate local instance.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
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
        llvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setVisibility(View.GONE);
        ivMenu.setVisibility(View.GONE);
        // The keys are checked in else-if order, so an intent carrying isFromOffline never has
        // isGoogleResults read; with no extras both flags stay false and Parse mode is used.
        if (bundle !=null)
        {
            if (bundle.containsKey("isFromOffline"))
            {
                isFromOffiline =bundle.getBoolean("isFromOffline");
            }
            else if (bundle.containsKey("isGoogleResults"))
            {
                isGoogleResults=bundle.getBoolean("isGoogleResults");
            }
            else
            {
                isFromOffiline =false;
                isGoogleResults=false;
            }
        }
        if (isGoogleResults)
        {
            // Assigned by reference, so the pager reads whatever the search screen left in the
            // static list.
            arrGoogleUrls=GifojiUtils.arrGifUrls;
        }
        else
        {
            arrImages = GifojiUtils.arrGifojis;
        }

        vprGofojies = (ViewPager) findViewById(R.id.vprGofojies);
        // The adapter is set before any setCurrentItem call so the requested index is checked
        // against a real page count.
        objPagerAdapter = new CustomPagerAdapter(this);
        vprGofojies.setAdapter(objPagerAdapter);
        Intent intent = getIntent();
        // Messenger picking flow: the page last sent from, kept in GifojiUtils.lastVisibleGif, is
        // reopened.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            MessengerThreadParams mThreadParams =MessengerUtils.getMessengerThreadParamsForIntent(intent);
            String metadata = mThreadParams.metadata;
            mPicking=true;
            vprGofojies.setCurrentItem(GifojiUtils.lastVisibleGif);
            if (isGoogleResults)
            {
                // The title is read from the search screen's static EditText.
                tvTitle.setText(GoogleSearchActivity.etGoogleSearch.getText().toString());
            }
            else if (!isFromOffiline)
            {
                // The title is the first comma-separated tag, e.g. "cat,funny" gives "cat".
                tvTitle.setText(arrImages.get(GifojiUtils.lastVisibleGif).getString("tags").split(",")[0]);
            }
        }
        // "position" indexes the Parse or offline list and "url_position" the Google list; both
        // default to 0 when the extra is absent.
        if (bundle != null) {
            if (bundle.containsKey("position")) {
                int intStart = getIntent().getIntExtra("position", 0);
                vprGofojies.setCurrentItem(intStart);
                if (!isFromOffiline)
                {
                    tvTitle.setText(arrImages.get(intStart).getString("tags").split(",")[0]);
                }
            }
            else if (bundle.containsKey("url_position")) {
                vprGofojies.setCurrentItem(getIntent().getIntExtra("url_position", 0));
            }

        }
        // Runs last, so in offline mode the title is always "HOME" and in Google mode the search
        // text, overriding any title set above.
        if (isFromOffiline)
        {
            tvTitle.setText("HOME");
        }
        else if (isGoogleResults)
        {
            tvTitle.setText(GoogleSearchActivity.etGoogleSearch.getText().toString());
        }

        vprGofojies.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // isLike is one flag for all pages: it takes the like state the selected page shows.
                View page=vprGofojies.findViewWithTag("view"+position);
                // A page that has not been built yet returns null and leaves isLike untouched; its
                // isLiked callback sets the flag when it arrives if the page is still selected.
                if (page!=null)
                {
                    isLike="Unlike".equals(((TextView) page.findViewById(R.id.tvLikesCount)).getText().toString());
                }
                // Only Parse records have tags, so the title follows the page only in that mode.
                if (!isGoogleResults&&!isFromOffiline)
                {
                    tvTitle.setText(arrImages.get(position).getString("tags").split(",")[0]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Saves a google_images row holding the URL and, when logged in, the user id, then sends the
     * downloaded file to Messenger from the save callback. The callback does not look at e, so the
     * send goes ahead whether or not the save succeeded.
     */
    private void addToParse(final int position, final String image_path) {

        ParseObject pObject = new ParseObject("google_images");
        if (ParseUser.getCurrentUser() != null)
        {
            pObject.put("user_id", ParseUser.getCurrentUser().getObjectId());
        }
        pObject.put("image_url",arrGoogleUrls.get(position));
        pObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Remembered so a later Messenger pick reopens this page.
                GifojiUtils.lastVisibleGif=position;
                String mimeType = "image/gif";
                Uri uri = Uri.parse("file:///"+image_path);
                ShareToMessengerParams shareToMessengerParams =
                        ShareToMessengerParams.newBuilder(uri, mimeType)
                                .build();

                // In picking mode the result goes back to the Messenger thread that asked;
                // otherwise Messenger is opened with the request code.
                if (mPicking) {
                    MessengerUtils.finishShareToMessenger(GifojiDetailActivity.this, shareToMessengerParams);
                } else {
                    MessengerUtils.shareToMessenger(
                            GifojiDetailActivity.this,
                            REQUEST_CODE_SHARE_TO_MESSENGER,
                            shareToMessengerParams);
                }
            }
        });


    }

    /**
     * Shows or hides one of two bars: ButteryProgressBar when isSandwich is true, the plain
     * ProgressBar otherwise; the other bar is left as it is. Readiness checks elsewhere need both
     * bars GONE.
     */
    private void showProgressBar(boolean isSandwich,boolean isShow,ButteryProgressBar customBar,ProgressBar pdLine)
    {
        if (isShow)
        {
            if (isSandwich)
            {
                customBar.setVisibility(View.VISIBLE);
            }
            else
            {
                pdLine.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (isSandwich)
            {
                customBar.setVisibility(View.GONE);
            }
            else
            {
                pdLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Splits the tag string on commas with no trimming, so "cat, funny" gives "cat" and " funny".
     * Tapping a cell opens CustomSearchActivity with that tag as "item" and closes this screen.
     */
    private void loadTags(final GridView gvTags,final String s)
    {
        final String[] tags=s.split(",");
        List<String> arrTags=new ArrayList<>();
        // Arrays.asList replaces the list made above with a fixed-size view over the split array.
        arrTags= Arrays.asList(tags);
        gvTags.setAdapter(new TagsAdapter(arrTags));
        gvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startActivity(new Intent(GifojiDetailActivity.this, CustomSearchActivity.class).putExtra("item", tags[i]));
                GifojiDetailActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In picking mode there is no screen of this app below to return to, so Back opens
        // MainActivity and finishes.
        if (mPicking)
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * One grid cell per tag; getItem and getItemId both return the index, not the tag text.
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
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycles cells through a holder stored in the view's tag; inflating with a null parent
         * means the root's layout parameters from XML are not applied.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            viewholder holder;
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tags_item, null, false);
                holder = new viewholder();

                holder.tvTagItem = (AutoScrollingTextView) view.findViewById(R.id.tvTagItem);
                view.setTag(holder);
            } else {
                holder = (viewholder) view.getTag();
            }
            holder.tvTagItem.setText(adpTags.get(i));
            return view;
        }

        class viewholder {
            AutoScrollingTextView tvTagItem;
        }
    }

    /**
     * Builds one page per GIF in the active source; every page root is a LinearLayout, which
     * isViewFromObject and destroyItem both cast to.
     */
    class CustomPagerAdapter extends PagerAdapter {
        Context context;

        public CustomPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Offline uses the drawables array length, Google mode the URL count, otherwise the
            // Parse record count; it must agree with the index checks in instantiateItem.
            return isFromOffiline?GifojiUtils.drawables.length:isGoogleResults?arrGoogleUrls.size():arrImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((LinearLayout) o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = LayoutInflater.from(GifojiDetailActivity.this).inflate(R.layout.pager_item, container, false);
            // Tagging with the index, e.g. "view3" for page 3, lets onPageSelected and the share
            // buttons find a built page by position.
            itemView.setTag("view"+position);
            final WebView wvGifojiImage = (WebView) itemView.findViewById(R.id.wvGifojiImage);
            ImageView ivGoogleGif= (ImageView) itemView.findViewById(R.id.ivGoogleGif);
            ivGoogleGif.setVisibility(View.GONE);
            final TextView tvLikesCount = (TextView) itemView.findViewById(R.id.tvLikesCount);
            final TextView tvTags = (TextView) itemView.findViewById(R.id.tvTags);
            final TextView tvUrl = (TextView) itemView.findViewById(R.id.tvUrl);
            final FrameLayout llvSendToMessenger = (FrameLayout) itemView.findViewById(R.id.llvSendToMessenger);
            final LinearLayout llvComments = (LinearLayout) itemView.findViewById(R.id.llvComments);
            final LinearLayout llvFav = (LinearLayout) itemView.findViewById(R.id.llvFav);
            final LinearLayout llvLikes = (LinearLayout) itemView.findViewById(R.id.llvLikes);
            LinearLayout llvShare = (LinearLayout) itemView.findViewById(R.id.llvShare);
            final ImageView ivFav = (ImageView) itemView.findViewById(R.id.ivFav);
            final ImageView ivLikes = (ImageView) itemView.findViewById(R.id.ivLikes);
            ImageView ivPrevious = (ImageView) itemView.findViewById(R.id.ivPrevious);
            ImageView ivNext = (ImageView) itemView.findViewById(R.id.ivNext);
            final ProgressBar pdLine = (ProgressBar) itemView.findViewById(R.id.pdLine);
            final ButteryProgressBar customBar = (ButteryProgressBar) itemView.findViewById(R.id.customBar);
            // From API 14 the ButteryProgressBar is used, below it the plain ProgressBar; the
            // chosen bar starts visible and the code hides it once the GIF is ready.
            boolean isSandwich=false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                isSandwich=true;
                customBar.setVisibility(View.VISIBLE);
            }
            else
            {
                pdLine.setVisibility(View.VISIBLE);
            }

            GridViewScrollable gvTags= (GridViewScrollable) itemView.findViewById(R.id.gvTags);
            // Arrows are hidden at the ends: previous on page 0, next on the last index of
            // whichever list is active.
            if (position==0)
            {
                ivPrevious.setVisibility(View.GONE);
            }
            if (isFromOffiline)
            {
                if (position==GifojiUtils.drawables.length-1)
                {
                    ivNext.setVisibility(View.GONE);
                }
            }
            else if (isGoogleResults)
            {
                if (position==arrGoogleUrls.size()-1)
                {
                    ivNext.setVisibility(View.GONE);
                }
            }
            else
            {
                if (position==arrImages.size()-1)
                {
                    ivNext.setVisibility(View.GONE);
                }
            }
            // Both listeners capture this page's position, so they move relative to the page they
            // sit on.
            ivNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vprGofojies.setCurrentItem(position+1);
                }
            });
            ivPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vprGofojies.setCurrentItem(position-1);
                }
            });
            // Offline entries display at once, so the bar is hidden immediately and the page
            // counts as ready; no like, favorite, share or send listeners are attached in this
            // mode.
            if (isFromOffiline)
            {
                ivGoogleGif.setVisibility(View.GONE);
                wvGifojiImage.setBackgroundColor(Color.GRAY);
                showProgressBar(isSandwich, false, customBar, pdLine);
                GifojiUtils.displayInWeb(GifojiUtils.drawables[position],wvGifojiImage);
                tvTags.setText("");
            }
            else if (isGoogleResults)
            {
                // Google results load into the ImageView through Ion, and the WebView is hidden.
                showProgressBar(isSandwich, true, customBar, pdLine);
                wvGifojiImage.setVisibility(View.GONE);
                ivGoogleGif.setVisibility(View.VISIBLE);
                final boolean finalIsSandwich = isSandwich;
                Ion.with(ivGoogleGif)
                        // load this url
                        .load(arrGoogleUrls.get(position))
                                // callback to fire when the gif is finished loading, or if it failed.
                        .setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView imageView) {
                                // The bar is hidden when loading ends whether it succeeded or
                                // failed, since e is not checked.
                                showProgressBar(finalIsSandwich,false, customBar, pdLine);
                            }
                        });
                tvUrl.setText(arrGoogleUrls.get(position));
                tvUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isSingleLine1)
                        {
                            tvUrl.setSingleLine(false);
                            isSingleLine1=false;
                        }
                        else
                        {
                            tvUrl.setSingleLine(true);
                            isSingleLine1=true;
                            tvUrl.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    }
                });
                llvSendToMessenger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no connection the tap does nothing.
                        if (NetworkUtil.getConnectivityStatus(GifojiDetailActivity.this)!= NetworkUtil.TYPE_NOT_CONNECTED) {
                            // The file name is the last path segment of the URL, e.g.
                            // ".../media/dance.gif" gives "dance.gif", and the same name is used
                            // to look the file up and to store it.
                            String[] names=arrGoogleUrls.get(position).split("/");
                            String file_path= GifojiUtils.getExistingFilePath(names[names.length-1]);
                            // An empty path from getExistingFilePath means the file is not on disk yet.
                            if (TextUtils.isEmpty(file_path.trim())) {
                                showProgressBar(finalIsSandwich, true, customBar, pdLine);
                                Toast.makeText(context, "Please wait until image to be downloaded", Toast.LENGTH_SHORT).show();
                                File root = new File(GifojiUtils.PATH);
                                // Creates the download folder chain before Ion writes into it.
                                if (!root.exists()) {
                                    root.mkdirs();
                                }
                                // This tap only downloads; the user has to tap again once the file
                                // exists to reach addToParse.
                                Ion.with(context)
                                        .load(arrGoogleUrls.get(position))
                                        .write(new File(GifojiUtils.PATH + "/" + names[names.length-1]))
                                        .setCallback(new FutureCallback<File>() {
                                            @Override
                                            public void onCompleted(Exception e, File file) {
                                                // The bar hides when the download ends, with or
                                                // without an error.
                                                showProgressBar(finalIsSandwich, false, customBar, pdLine);
                                            }
                                        });
                            }
                            else
                            {
                                addToParse(position,file_path);
                            }
                        }
                    }
                });
            }
            else
            {
                ivGoogleGif.setVisibility(View.GONE);
                showProgressBar(isSandwich, true, customBar, pdLine);
                // Run for each page the pager builds, neighbours included, which is why their
                // callbacks guard on the current item.
                isFav(ivFav, position);
                isLiked(ivLikes, position, tvLikesCount);
                String tag = arrImages.get(position).getString("tags");
                // A null tags value leaves the tag views as laid out; an empty string hides the
                // grid.
                if (tag != null) {
                    if (tag.length() > 0) {
                        gvTags.setVisibility(View.VISIBLE);
                        loadTags(gvTags, tag);
                        // The raw tag string is placed inside a font element and parsed as HTML,
                        // so "cat,funny" shows as "Tags: cat,funny" with the tags in grey.
                        Spanned text = Html.fromHtml("Tags: " + "<font color=#BEBEBE>" + tag + "</font>");
                        tvTags.setText(text);
                    } else {
                        tvTags.setText("");
                        gvTags.setVisibility(View.GONE);
                    }
                }
                tvTags.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isSingleLine)
                        {
                            tvTags.setSingleLine(false);
                            isSingleLine=false;
                        }
                        else
                        {
                            tvTags.setSingleLine(true);
                            isSingleLine=true;
                            tvTags.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    }
                });
                // Shows the record's source URL, or nothing when it is absent.
                String url = arrImages.get(position).getString("source");
                if (url != null) {
                    tvUrl.setText(url);
                } else {
                    tvUrl.setText("");
                }
                tvUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isSingleLine1)
                        {
                            tvUrl.setSingleLine(false);
                            isSingleLine1=false;
                        }
                        else
                        {
                            tvUrl.setSingleLine(true);
                            isSingleLine1=true;
                            tvUrl.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    }
                });
                // Every button here goes through MyClickListener, which branches on the clicked
                // view's id, so each constructor must be paired with the view whose id matches its
                // case.
                llvFav.setOnClickListener(new MyClickListener(position,ivFav));
                llvFav.setOnClickListener(new MyClickListener(position,ivFav));
                llvLikes.setOnClickListener(new MyClickListener(tvLikesCount, position, ivLikes));
                llvShare.setOnClickListener(new MyClickListener(position, customBar, pdLine, context));
                llvComments.setOnClickListener(new MyClickListener(position));
                // The low-resolution "_low.gif" copy is shown first as a placeholder while the
                // full file is checked or fetched.
                GifojiUtils.displayInWeb(GifojiUtils.getExistingFilePath(arrImages.get(position). getString("image_name").trim()+"_low.gif"),wvGifojiImage);
                // Empty when the full GIF has not been downloaded yet; this local value shadows
                // the field of the same name.
                final String filename=GifojiUtils.getExistingFilePath(arrImages.get(position).getString("image_name").trim() + ".gif");
                if (!TextUtils.isEmpty(filename)) {
                    // The file is already on disk: displayGif hides the bar when the WebView
                    // finishes loading.
                    displayGif(filename, wvGifojiImage, isSandwich, customBar, pdLine);
                }
                else
                {
                    showProgressBar(isSandwich, true, customBar, pdLine);
                    GifojiUtils.displayInWeb(GifojiUtils.getExistingFilePath(arrImages.get(position). getString("image_name").trim()+"_low.gif"),wvGifojiImage);
                    // Download URL is the media prefix from preferences, a slash, then image_name
                    // + ".gif", e.g. prefix + "/" + "cat.gif"; the file name alone is passed as
                    // the name to store under.
                    String strUrl = MySharedPreferences.getMediaUrl(GifojiDetailActivity.this) + "/" + arrImages.get(position).getString("image_name").trim() + ".gif";
                    String strchildName = arrImages.get(position).getString("image_name").trim() + ".gif";
                    GifojiUtils.getGif(wvGifojiImage, strUrl, strchildName, GifojiDetailActivity.this, isSandwich, customBar, pdLine, position);
                }
                // The captured path may be empty, but onClick looks the path up again, so a file
                // downloaded after this page was built is still found.
                llvSendToMessenger.setOnClickListener(new SendMessengerListener(position,filename,pdLine,customBar));
            }

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Once removed, findViewWithTag no longer finds this page, so onPageSelected and the
            // share buttons get null for it.
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Sends the page's full GIF to Messenger, but only once both progress bars are GONE, meaning
     * the file is ready, and only while connected. It also records the image in the user's Recent
     * list.
     */
    class SendMessengerListener implements View.OnClickListener{
        int intPosition;
        String imagePath;
        ProgressBar pbLoading;
        ButteryProgressBar customBar;
        public SendMessengerListener(int Position,String imagePath,ProgressBar pbLoading,ButteryProgressBar customBar)
        {
            this.intPosition=Position;
            this.imagePath=imagePath;
            this.pbLoading=pbLoading;
            this.customBar=customBar;
        }

        @Override
        public void onClick(View view) {
            // Bars still showing means the download is unfinished, so the tap only shows a toast.
            if (pbLoading.getVisibility()==View.GONE&&customBar.getVisibility()==View.GONE)
            {
                if (NetworkUtil.getConnectivityStatus(GifojiDetailActivity.this)!= NetworkUtil.TYPE_NOT_CONNECTED) {
                    GifojiUtils.lastVisibleGif=this.intPosition;
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Recent");
                    query.whereEqualTo("image_id", arrImages.get(intPosition).getObjectId());
                    // Recent rows are keyed by the logged-in user id or, without a login, the
                    // device installation id.
                    query.whereEqualTo("user_id",getUserIdOrDeviceID());
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> recentList, ParseException e) {
                            if (e==null)
                            {
                                // A Recent row is added only when none exists for this image and
                                // id. The check and the insert are separate requests, and the
                                // Messenger send below does not wait for either.
                                if (recentList.size()==0)
                                {
                                    ParseObject pObject=new ParseObject("Recent");
                                    pObject.put("image_id",arrImages.get(intPosition).getObjectId());
                                    pObject.put("user_id",getUserIdOrDeviceID());
                                    pObject.saveInBackground();
                                }
                            }
                        }
                    });
                    String mimeType = "image/gif";
                    // Resolves the full-GIF path again at tap time rather than using the imagePath
                    // captured at construction.
                    String path = GifojiUtils.getExistingFilePath(arrImages.get(intPosition).getString("image_name").trim() + ".gif");
                    Uri uri = Uri.parse("file:///"+path);
                    ShareToMessengerParams shareToMessengerParams =
                            ShareToMessengerParams.newBuilder(uri, mimeType)
                                    .build();

                    if (mPicking) {
                        MessengerUtils.finishShareToMessenger(GifojiDetailActivity.this, shareToMessengerParams);
                    } else {
                        MessengerUtils.shareToMessenger(
                                GifojiDetailActivity.this,
                                REQUEST_CODE_SHARE_TO_MESSENGER,
                                shareToMessengerParams);
                    }
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(),"Please wait until image to be downloaded",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * One listener class for four buttons: each constructor fills just the fields its button
     * needs, and onClick picks the branch by the clicked view's id, so fields for other branches
     * stay null.
     */
    class MyClickListener implements View.OnClickListener {
        Context context;
        TextView tvLikes;
        int position;
        ImageView ivLike;
        ImageView ivFav;
        EditText etComment;
        ProgressBar pdLine;
        ButteryProgressBar customBar;

        public MyClickListener(TextView tvLikes, int position, ImageView ivLike) {
            this.tvLikes = tvLikes;
            this.position = position;
            this.ivLike = ivLike;
        }

        public MyClickListener(int position,ImageView ivFav) {
            this.position = position;
            this.ivFav=ivFav;
        }

        public MyClickListener(int position, ButteryProgressBar customBar, ProgressBar pdLine, Context context) {
            this.position = position;
            this.customBar = customBar;
            this.pdLine = pdLine;
            this.context = context;
        }

        public MyClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.llvShare:
                    // The share dialog is built once and kept for the activity's life; its buttons
                    // act on the pager's current item, not on the page whose button opened it.
                    if (dlgShare == null) {
                        dlgShare = new Dialog(GifojiDetailActivity.this, R.style.dialog_theme);
                        dlgShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dlgShare.setContentView(R.layout.share_dialog);
                        // Full width, anchored to the bottom and animated, so it behaves as a
                        // bottom sheet.
                        dlgShare.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        dlgShare.getWindow().getAttributes().windowAnimations = R.style.share_dialog_animation;
                        dlgShare.setCancelable(true);
                        dlgShare.setCanceledOnTouchOutside(true);
                        dlgShare.getWindow().setGravity(Gravity.BOTTOM);

                        ImageView ivShareCross = (ImageView) dlgShare.findViewById(R.id.ivShareCross);
                        ivShareCross.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dlgShare.dismiss();
                            }
                        });
                        ImageView ivFacebook = (ImageView) dlgShare.findViewById(R.id.ivFacebook);
                        ivFacebook.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dlgShare.dismiss();
                                // The current page's bars being GONE means its GIF file is ready to share.
                                View page=vprGofojies.findViewWithTag("view"+vprGofojies.getCurrentItem());
                                if (page.findViewById(R.id.pdLine).getVisibility()==View.GONE&&page.findViewById(R.id.customBar).getVisibility()==View.GONE){
                                    shareToFacebook();
                                }
                                else
                                {
                                    Toast.makeText(context,"Please wait until image to be downloaded",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        ImageView ivTwitter = (ImageView) dlgShare.findViewById(R.id.ivTwitter);
                        ivTwitter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dlgShare.dismiss();
                                // Twitter sharing also requires a connection; the Facebook branch
                                // has no such check.
                                if (NetworkUtil.getConnectivityStatus(GifojiDetailActivity.this)!= NetworkUtil.TYPE_NOT_CONNECTED) {
                                    View page=vprGofojies.findViewWithTag("view"+vprGofojies.getCurrentItem());
                                    if (page.findViewById(R.id.pdLine).getVisibility()==View.GONE&&page.findViewById(R.id.customBar).getVisibility()==View.GONE){
                                        shareToTwitter();
                                    }
                                    else
                                    {
                                        Toast.makeText(context,"Please wait until image to be downloaded",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                    // Tapping share again while the dialog is open closes it.
                    if (dlgShare.isShowing()) {
                        dlgShare.dismiss();
                    } else {
                        dlgShare.show();
                    }
                    break;
                case R.id.llvFav:
                    // Favoriting needs a login; without one a sign-in prompt is shown.
                    if (user!= null) {
                        // The button stays disabled until the query returns, so a second tap
                        // cannot start an overlapping toggle.
                        v.setEnabled(false);
                        if (blnIsFav)
                        {
                            blnIsFav=false;
                        }
                        else
                        {
                            blnIsFav=true;
                        }
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Favorites");
                        query.whereEqualTo("image_id", arrImages.get(position).getObjectId());
                        query.whereEqualTo("user_id", ParseUser.getCurrentUser().getObjectId());
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> parseObjects, ParseException e) {
                                if (e==null)
                                {
                                    // The server decides: an existing row is deleted and the icon
                                    // goes inactive, otherwise a row is created and the icon goes
                                    // active. The icon follows this result, not blnIsFav.
                                    if (parseObjects.size()!=0)
                                    {
                                        parseObjects.get(0).deleteInBackground();
                                        ivFav.setImageResource(R.drawable.favorite_inactive);
                                    }
                                    else
                                    {
                                        ParseObject saveObject=new ParseObject("Favorites");
                                        saveObject.put("image_id", arrImages.get(position).getObjectId());
                                        saveObject.put("user_id",user.getObjectId());
                                        saveObject.saveInBackground();
                                        ivFav.setImageResource(R.drawable.favorite_active);
                                    }
                                }
                                else
                                {
                                    // On a query error the icon is left unchanged and the button
                                    // is enabled again.
                                    Log.e("error is  ",e.getMessage());
                                }
                                v.setEnabled(true);
                            }
                        });
                    } else {
                        openDialog("Please login to add favorite");
                    }
                    break;
                case R.id.llvLikes:
                    // Liking updates the label, icon and flag at once and then syncs with the
                    // server.
                    if (user!= null) {
                        v.setEnabled(false);
                        // Example: isLike false, tap, and it becomes true with label "Unlike"; if
                        // the query then fails the error branch restores "Like", the inactive
                        // icon, and false.
                        if (isLike)
                        {
                            isLike=false;
                            ivLike.setImageResource(R.drawable.like_inactive);
                            likes=likes-1;
                            tvLikes.setText("Like");
                        }
                        else
                        {
                            isLike=true;
                            ivLike.setImageResource(R.drawable.like_active);
                            likes=likes+1;
                            tvLikes.setText("Unlike");
                        }
                        final boolean liked=isLike; // the state just shown, undone if the query fails
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Likes");
                        query.whereEqualTo("image_id", arrImages.get(position).getObjectId());
                        query.whereEqualTo("user_id", ParseUser.getCurrentUser().getObjectId());
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> parseObjects, ParseException e) {
                                if (e==null)
                                {
                                    // An existing Likes row for this image and user is deleted,
                                    // otherwise one is created, so each tap flips the stored
                                    // state.
                                    if (parseObjects.size()!=0)
                                    {
                                        parseObjects.get(0).deleteInBackground();
                                    }
                                    else
                                    {
                                        ParseObject saveOnject=new ParseObject("Likes");
                                        saveOnject.put("image_id", arrImages.get(position).getObjectId());
                                        saveOnject.put("user_id",user.getObjectId());
                                        saveOnject.saveInBackground();
                                    }
                                }
                                else
                                {
                                    Log.e("error is  ",e.getMessage());
                                    // Rolls back the label, icon and, if this page is still
                                    // selected, the flag; the likes counter is not touched here.
                                    tvLikes.setText(liked?"Like":"Unlike");
                                    ivLike.setImageResource(liked?R.drawable.like_inactive:R.drawable.like_active);
                                    if (position==vprGofojies.getCurrentItem())
                                    {
                                        isLike=!liked;
                                    }
                                }
                                v.setEnabled(true);
                            }
                        });
                    } else {
                        openDialog("Please login to like");
                    }
                    break;
                case R.id.llvComments:
                    // Opens the comments screen with this page's index as "pos".
                    startActivity(new Intent(GifojiDetailActivity.this, CommentsActivity.class).putExtra("pos",position));
                    break;
            }
        }
    }

    /**
     * Sign-in prompt used when liking or favoriting without a login. Sign In sends the logout
     * broadcast, which closes screens listening for it, including this one, clears the last
     * fragment tag, opens FbLoginActivity and finishes; Cancel only dismisses.
     */
    private void openDialog(String message)
    {
        new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setTitle("Gifoji").setMessage(message)
                .setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        broadcastClear();
                        Intent i1 = new Intent(GifojiDetailActivity.this, FbLoginActivity.class);
                        GifojiUtils.strLastVisibleFragmentTag = "";
                        startActivity(i1);
                        finish();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Returns the logged-in user's object id or, with no user, the Parse installation id, so
     * per-user rows can still be written without a login.
     */
    public String getUserIdOrDeviceID()
    {
        String objectId;
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            objectId=user.getObjectId();
        } else {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            objectId = installation.getInstallationId();
        }
        return objectId;
    }

    /**
     * Every registered screen finishes on this action, this one through brLogoutReceiver, and
     * finish is also called directly.
     */
    private void broadcastClear() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.package.ACTION_LOGOUT");
        sendBroadcast(broadcastIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if a receiver is not registered; the catch keeps destruction
        // going, but a throw on the first call skips the second.
        try {
            unregisterReceiver(brLogoutReceiver);
            unregisterReceiver(brInternetReceiver);
            arrFavList = null;
            arrLikesList = null;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void displayGif(final String imagePath, final WebView wvGifoji, final boolean isSandwich, final ButteryProgressBar customBar, final ProgressBar pdLine){
        String html = "<html><body style=\"margin:0px;padding:0px;\"><center><img src=\"{IMAGE_URL}\"width=\"100%\" height=\"100%\"/></center></body></html>";
        // The path is inserted into src unescaped, e.g. "/sdcard/g/cat.gif".
        html = html.replace("{IMAGE_URL}", imagePath);
        // This setting is replaced below by TEXT_AUTOSIZING on API 19 and up, or NORMAL below
        // that.
        wvGifoji.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvGifoji.clearFormData();
        wvGifoji.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wvGifoji.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        wvGifoji.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wvGifoji.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            wvGifoji.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        wvGifoji.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", "");
        wvGifoji.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                // History is cleared on every resource load and again at finish, so the WebView
                // never keeps a back stack.
                view.clearHistory();
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.clearHistory();
                super.onPageFinished(view, url);
                // Hiding the bar here is what SendMessengerListener and the share buttons test
                // before they act.
                showProgressBar(isSandwich, false, customBar, pdLine);
            }
        });
    }
}
