/*
 * Shows one row per ParseObject, each a WebView playing that object's low-resolution GIF named
 * from its "image_name" field. getView reuses or inflates the row layout, gives the WebView a
 * colour from its position, tags it with that position and asks GifojiUtils for a cached copy. A
 * cached file is rendered at once by displayGif. Otherwise showGif downloads the GIF from the
 * media URL into GifojiUtils.PATH with Ion, and the callback draws it only if the WebView still
 * carries the same position tag.
 */
package com.talranor.gifoji.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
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

public class CustomerAdapter extends BaseAdapter {

	List<ParseObject> arrGifojis = new ArrayList<>();

	// Declare Variables
	Context mContext;
	LayoutInflater inflater;

	public CustomerAdapter(Context context, List<ParseObject> arrGifojis) {
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.arrGifojis = arrGifojis;
	}

	@Override
	public int getCount() {
		return arrGifojis.size();
	}

	@Override
	public Object getItem(int position) {
		return arrGifojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it identifies a slot rather than a particular
		// ParseObject.
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {

		if (view == null) {
			view = new View(mContext);
			view = inflater.inflate(R.layout.item, parent, false);
		}

		WebView wvLowGif;
		wvLowGif = (WebView) view.findViewById(R.id.wvLowGif);
		wvLowGif.setBackgroundColor(Color
				.parseColor(GifojiUtils
						.getBackgroundColorBasedOnPosition(position)));
		wvLowGif.setOnTouchListener(new GifojiUtils.WebViewClickListener(wvLowGif, parent,
				position));
		// The WebView remembers the row it shows now, so a late download can tell it was recycled.
		wvLowGif.setTag(position);

		// The cached name adds "_low.gif" to the trimmed image name; for "cat" the lookup is
		// "cat_low.gif".
		String filepath = GifojiUtils.getExistingFilePath(arrGifojis.get(position)
				.getString("image_name").trim() + "_low" + ".gif");

		// An empty path means no local copy, so the GIF is fetched; both checks test the same
		// case.
		if (filepath.equals("") || TextUtils.isEmpty(filepath)) {
			String lowgif = MySharedPreferences.getMediaUrl(mContext) + "/"
					+ arrGifojis.get(position).getString("image_name").trim()
					+ "_low.gif";
			String strChildName = arrGifojis.get(position)
					.getString("image_name").trim() + "_low.gif";

			showGif(position, wvLowGif, lowgif, strChildName);
		} else {
			displayGif(filepath, wvLowGif, position);
		}

		return view;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void displayGif(String path, WebView wvLowGif, int pos) {
		// Wraps the image in a margin-free page that stretches it to the full WebView; the path
		// goes in unescaped.
		String data = "<html><body style=\"margin:0px;padding:0px;\"><center><img src=\"{IMAGE_URL}\"width=\"100%\" height=\"100%\"/></center></body></html>";
		data = data.replace("{IMAGE_URL}", path);
		wvLowGif.clearHistory();
		wvLowGif.clearFormData();
		wvLowGif.clearCache(true);
		// setLayerType exists only from API 11, so older devices skip it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			wvLowGif.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		wvLowGif.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvLowGif.loadDataWithBaseURL("file:///", data, "text/html", "utf-8", "");
		// Both callbacks clear history, so loads never pile up back entries in a reused WebView.
		wvLowGif.setWebViewClient(new WebViewClient() {
			public void onLoadResource(WebView view, String urlNewString) {
				view.clearHistory();
				super.onLoadResource(view, urlNewString);
			}

			public void onPageFinished(WebView view, String url) {
				view.clearHistory();
				super.onPageFinished(view, url);
			}
		});
	}

	private void showGif(final int pos, final WebView wvLowGif,
			String urlGifLow, String title) {
		// Ion writes into this folder, so it must exist before the download starts.
		final File root = new File(GifojiUtils.PATH);
		if (!root.exists()) {
			root.mkdirs();
		}
		// On failure the row keeps its position-based background colour instead of a GIF. A
		// WebView recycled for another row meanwhile is left alone.
		Ion.with(mContext).load(urlGifLow)
				.write(new File(GifojiUtils.PATH + "/" + title))
				.setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File file) {
						// The tag is compared as an Integer object, and getView rewrites it on
						// every bind.
						if (!Integer.valueOf(pos).equals(wvLowGif.getTag())) {
							return;
						}
						if (e == null) {
							GifojiUtils.displayInWeb(
									file.getAbsolutePath(), wvLowGif);
						} else {
							Log.e("error is ", "" + e);
							wvLowGif.setBackgroundColor(Color
									.parseColor(GifojiUtils
											.getBackgroundColorBasedOnPosition(pos)));
						}
					}
				});
	}
}
