/*
 * Grid adapter that shows each ParseObject's _low.gif file in a WebView. getView looks for the gif
 * file by image_name; a found file is shown at once, otherwise Ion downloads it into
 * GifojiUtils.PATH and the callback shows it. holderMap links each position to the view holder
 * currently bound to it, so a download that finishes after its row was recycled leaves that row
 * alone.
 */
package com.talranor.gifoji.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.talranor.gifoji.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommonAdapter extends BaseAdapter {

   LayoutInflater inflater;
   Context mContext;
   /**
    * Set to the caller's list, not a copy, so items the caller appends show up after
    * notifyDataSetChanged.
    */
   List<ParseObject> arrGifojis = new ArrayList<>();
   /**
    * Position to holder; a holder appears at most once, since getView removes its old entry before
    * adding the new one.
    */
   SparseArray<viewHolder> holderMap = new SparseArray<viewHolder>();

   public CommonAdapter(Context context, List<ParseObject> lst) {
      this.mContext = context;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.arrGifojis = lst;

   }

   @Override
   public int getCount() {
      return arrGifojis.size();
   }

   @Override
   public Object getItem(int i) {
      return arrGifojis.get(i);
   }

   @Override
   public long getItemId(int i) {
      return i;
   }

   @Override
   public View getView(int pos, View cvView, ViewGroup viewGroup) {
      View cv = cvView;
      viewHolder objHolder;
      if (cv == null) {
         cv = inflater.inflate(R.layout.item, null);
         objHolder = new viewHolder();
         objHolder.wvLowGif = (WebView) cv.findViewById(R.id.wvLowGif);
         cv.setTag(objHolder);
      } else {
         objHolder = (viewHolder) cv.getTag();
         // A recycled holder is unlinked from its old position first, so downloads started for
         // that position no longer find it.
         int index = holderMap.indexOfValue(objHolder);
         if (index >= 0) holderMap.removeAt(index);
      }
      holderMap.put(pos, objHolder);
      // The per-position background color shows until the gif has loaded, and is applied again if
      // the download fails.
      objHolder.wvLowGif.setBackgroundColor(Color.parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(pos)));
      objHolder.wvLowGif.setOnTouchListener(new GifojiUtils.WebViewClickListener(objHolder.wvLowGif, viewGroup, pos));
      String strChildName = arrGifojis.get(pos).getString("image_name").trim()+"_low.gif";

      // A non-empty path from getExistingFilePath is shown directly; otherwise the file is fetched
      // and saved under the same name.
      String filepath = GifojiUtils.getExistingFilePath(strChildName);
      if (!filepath.equals("") && !TextUtils.isEmpty(filepath)) {
         displayGif(filepath, holderMap, pos);
      }
      else {
         String strUrl = MySharedPreferences.getMediaUrl(mContext) +"/"+arrGifojis.get(pos).getString("image_name").trim()+"_low.gif";
         String strChild= arrGifojis.get(pos).getString("image_name").trim()+"_low.gif";
         showGif(pos, holderMap, strUrl, strChild);
      }
      return cv;
   }


   private void displayGif(String gifUrl, final SparseArray<viewHolder> holderMap, final int pos) {
      viewHolder objHolder = holderMap.get(pos);
      String gifHTML = "<html><body style=\"margin:0px;padding:0px;\"><center><img src=\"{IMAGE_URL}\"width=\"100%\" height=\"100%\"/></center></body></html>";
      gifHTML = gifHTML.replace("{IMAGE_URL}", gifUrl);
      objHolder.wvLowGif.stopLoading();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         // setLayerType exists only from Honeycomb on, hence the version check before switching to
         // a software layer.
         objHolder.wvLowGif.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
      }
      objHolder.wvLowGif.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      objHolder.wvLowGif.getSettings().setJavaScriptEnabled(false);
      objHolder.wvLowGif.getSettings().setAllowFileAccess(true);
      objHolder.wvLowGif.loadDataWithBaseURL("file:///", gifHTML, "text/html", "utf-8", null);
      objHolder.wvLowGif.setWebViewClient(new WebViewClient() {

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
      // mkdirs creates GifojiUtils.PATH and any missing parents before Ion writes into it.
      if (!f.exists()) f.mkdirs();
      final viewHolder objHolder = holderMap.get(pos);
      Ion.with(mContext).load(strUrl).write(new File(GifojiUtils.PATH+"/"+strImgName)).setCallback(new FutureCallback<File>() {
         @Override
         public void onCompleted(Exception e, File result) {
            // only show the gif or the color if the holder still belongs to this position
            int index = holderMap.indexOfValue(objHolder);
            boolean current = index >= 0 && holderMap.keyAt(index) == pos;
            if (e == null) {
               if (current) {
                  displayGif(result.getAbsolutePath(), holderMap, pos);
               }
            } else {
               Log.e("error is ", "" + e);
               if (current)
                  objHolder.wvLowGif.setBackgroundColor(Color.parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(pos)));
            }

         }
      });
   }


   class viewHolder {
      WebView wvLowGif;
   }
}
