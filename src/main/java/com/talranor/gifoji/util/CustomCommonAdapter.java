/*
 * Grid adapter for a mixed list of URLs, with two views per row. getView resets a recycled row for
 * the kind of URL it will show. It then either shows the matching gif from a local file or a
 * download, or lets Ion load the image into the ImageView. holderMap ties each position to its
 * current holder, so a late download only draws into a row still showing that position.
 */
package com.talranor.gifoji.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talranor.gifoji.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The item count follows arrUrls. A URL containing "gifoji.com" is drawn from arrGifojis at the
 * same position as a gif in the WebView. Any other URL is loaded by Ion into the ImageView. Every
 * matching position therefore needs an entry in arrGifojis.
 */
public class CustomCommonAdapter extends BaseAdapter {

    Context mContext;
    /**
     * The list object the caller passed; its positions must line up with arrUrls, which alone sets
     * the count.
     */
    List<ParseObject> arrGifojis = new ArrayList<ParseObject>();
    List<String> arrUrls = new ArrayList<String>();

    boolean isLoadGif;

    /**
     * Position to holder; each holder keeps one entry, removed when the holder is recycled.
     */
    SparseArray<viewHolder> holderMap = new SparseArray<CustomCommonAdapter.viewHolder>();
    LayoutInflater inflater;

    public CustomCommonAdapter(Context mContext, List<ParseObject> arrGifojis,
                               List<String> arrUrls) {
        this.mContext = mContext;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrGifojis = arrGifojis;
        this.arrUrls = arrUrls;
        isLoadGif = false;
    }

    @Override
    public int getCount() {

        return arrUrls.size();
    }

    @Override
    public Object getItem(int position) {

        return arrUrls.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cv = convertView;
        viewHolder holder;
        if (cv == null) {
            cv = inflater.inflate(R.layout.custom_item, null);
            holder = new viewHolder();
            holder.wvCustomGif = (WebView) cv.findViewById(R.id.wvCustomGif);
            holder.ivCustomGif = (ImageView) cv.findViewById(R.id.ivCustomGif);
            // New rows start with the image view hidden; the branch below sets both visibilities
            // again for every position.
            holder.ivCustomGif.setVisibility(View.GONE);
            cv.setTag(holder);
        } else {

            holder = (viewHolder) cv.getTag();
            // The holder is unlinked from its old position, so a pending download for that
            // position skips it.
            int index = holderMap.indexOfValue(holder);
            if (index >= 0) {
                holderMap.removeAt(index);
            }
            // Before reuse the row is cleared for its new kind: a gifoji.com URL blanks the
            // WebView with about:blank, and any other URL drops the old bitmap, so the previous
            // item's content is not left showing.
            if (arrUrls.get(position).contains("gifoji.com")) {
                holder.wvCustomGif.stopLoading();
                holder.wvCustomGif.loadUrl("about:blank");
                holder.ivCustomGif.setVisibility(View.GONE);
            } else {
                holder.ivCustomGif.setImageBitmap(null);
                holder.wvCustomGif.setVisibility(View.GONE);
            }

        }
        holderMap.put(position, holder);
        // own media is shown as a gif in the web view, anything else in the image view
        if (arrUrls.get(position).contains("gifoji.com")) {
            holder.ivCustomGif.setVisibility(View.GONE);
            holder.wvCustomGif.setVisibility(View.VISIBLE);
            holder.wvCustomGif.setBackgroundColor(Color
                    .parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(position)));
            holder.wvCustomGif.setOnTouchListener(new GifojiUtils.WebViewClickListener(holder.wvCustomGif,parent,position));
            // The gif name comes from arrGifojis at the same position, e.g. image_name " dog "
            // becomes dog_low.gif; it is looked up locally first and otherwise downloaded from the
            // media URL into GifojiUtils.PATH.
            String strChildName = arrGifojis.get(position).getString("image_name").trim()+"_low.gif";
            String filepath = GifojiUtils.getExistingFilePath(strChildName);
            if (!filepath.equals("") && !TextUtils.isEmpty(filepath)) {
                displayGif(filepath, holderMap, position);
            }
            else {
                String strUrl = MySharedPreferences.getMediaUrl(mContext) +"/"+arrGifojis.get(position).getString("image_name").trim()+"_low.gif";
                String strChild= arrGifojis.get(position).getString("image_name").trim()+"_low.gif";
                showGif(position, holderMap, strUrl, strChild);
            }
        } else {
            holder.wvCustomGif.setVisibility(View.GONE);
            holder.ivCustomGif.setVisibility(View.VISIBLE);
            // The position color sits behind the image while Ion loads it.
            holder.ivCustomGif.setBackgroundColor(Color
                    .parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(position)));
            // Ion.with(ImageView) loads the URL straight into that view, so no callback is set
            // here.
            Ion.with(holder.ivCustomGif).load(arrUrls.get(position));
        }

        return cv;
    }

    private void displayGif(String gifUrl, final SparseArray<viewHolder> holderMap, final int pos) {
        viewHolder objHolder = holderMap.get(pos);
        String gifHTML = "<html><body style=\"margin:0px;padding:0px;\"><center><img src=\"{IMAGE_URL}\"width=\"100%\" height=\"100%\"/></center></body></html>";
        gifHTML = gifHTML.replace("{IMAGE_URL}", gifUrl);
        objHolder.wvCustomGif.stopLoading();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from Honeycomb on, hence the version check before switching
            // to a software layer.
            objHolder.wvCustomGif.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        objHolder.wvCustomGif.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        objHolder.wvCustomGif.getSettings().setJavaScriptEnabled(false);
        objHolder.wvCustomGif.getSettings().setAllowFileAccess(true);
        objHolder.wvCustomGif.loadDataWithBaseURL("file:///", gifHTML, "text/html", "utf-8", null);
        objHolder.wvCustomGif.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.clearCache(true);
            }
        });
    }

    private void showGif(final int pos, final SparseArray<viewHolder> holderMap, String strUrl, String strImgName) {
        File f = new File(GifojiUtils.PATH);
        // Creates GifojiUtils.PATH, with any missing parents, before Ion writes the file there.
        if (!f.exists()) f.mkdirs();
        final viewHolder objHolder = holderMap.get(pos);
        Ion.with(mContext).load(strUrl).write(new File(GifojiUtils.PATH+"/"+strImgName)).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // only show the gif or the color if the holder still belongs to this position
                int index = holderMap.indexOfValue(objHolder);
                // Example: started for position 4, the holder is then rebound to position 12;
                // keyAt gives 12, so current is false and the row is left as it is.
                boolean current = index >= 0 && holderMap.keyAt(index) == pos;
                if (e == null) {
                    if (current) {
                        displayGif(result.getAbsolutePath(), holderMap, pos);
                    }
                } else {
                    // On failure only the position color is applied to the WebView again, and no
                    // gif is loaded.
                    if (current)
                        objHolder.wvCustomGif.setBackgroundColor(Color.parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(pos)));
                }

            }
        });
    }



    class viewHolder {
        WebView wvCustomGif;
        ImageView ivCustomGif;
    }
}
