/*
 * Static helpers shared across the app: public mutable fields that live for the whole process,
 * plus helpers for analytics events, Parse lookups of the user id and language, and storing
 * downloaded GIFs under PATH and showing them in WebViews. GIFs reach the disk in two ways.
 * saveImageToFile writes bytes already in memory, while getGif downloads a URL with Ion and then
 * renders the saved file. getExistingFilePath finds a saved file again by its name. The WebView
 * helpers wrap one image in a one-tag HTML page loaded from a file base URL, and the rest are
 * small dialog, keyboard, file-size, time-format and device-name helpers.
 */
package com.talranor.gifoji.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talranor.gifoji.R;
import com.talranor.gifoji.SplashActivity;
import com.flurry.android.FlurryAgent;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class which holds static utility functions and fields
 * 
 */

public class GifojiUtils {
	/**
	 * folder where the GIF files are stored
	 */

	public static final String PATH = Environment.getExternalStorageDirectory() + "/.gifoji";
	

	/**
	 * which stores the last visible fragment tag String
	 */
	public static String strLastVisibleFragmentTag = "";

	/**
	 * These public static fields are shared by every caller for the life of the process; of the
	 * fields from here down to arrGifUrls, this class itself reads only drawables.
	 */
	public static Bundle bundle = null;

	public static Bundle selected_bundle = null;

	public static int lastVisibleGif;

	public static String lastVisibleGifHeader;

	public static List<ParseObject> arrGifojis = new ArrayList<ParseObject>();

	public static List<ParseObject> arrComments = new ArrayList<ParseObject>();

	public static List<ParseObject> userids = new ArrayList<ParseObject>();

	/**
	 * DisplayGifImageOffline indexes this array directly by grid position, so only positions 0 to
	 * 7 show an image; any other position throws inside its try block and leaves the view
	 * unchanged.
	 */
	public static String[] drawables = new String[]{
		"file:///android_asset/angry.gif",
		"file:///android_asset/bye.jpg",
		"file:///android_asset/giphy.gif",
		"file:///android_asset/imsorry.jpg",
		"file:///android_asset/leo.jpg",
		"file:///android_asset/pussy.jpg",
		"file:///android_asset/screaming.gif",
		"file:///android_asset/sorry.gif"
		};

	public static boolean isTestingChanged = false;
	
    public static boolean isFirstInstalled = false;
    
    public static boolean isSkipPressed = false;

    public static ArrayList<String> arrGifUrls = new ArrayList<String>();
	/**
	 * for empty validation checking
	 * 
	 * @param string
	 *            value
	 * @return true or false
	 */
	public static boolean isEmpty(String string) {
		// Unlike TextUtils.isEmpty, a string made only of spaces counts as empty here because it
		// is trimmed before the comparison; null returns true instead of throwing.
		return null == string || string.trim().equals("");
	}

	
	/**
	 * For open flurry event tracking
	 */

	public static void flurryEvent(String strKey, String strValue, String strEvent) {
		try {
			// The event carries exactly one key/value parameter, and any exception from logging is
			// printed and swallowed, so an analytics failure never reaches the caller.
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put(strKey, strValue);
			FlurryAgent.logEvent(strEvent, articleParams);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For open flurry event tracking without params
	 */

	public static void flurryNoParamsEvent(String strEvent) {
		// Handles errors the same way as flurryEvent, but sends no parameter map.
		try {
			FlurryAgent.logEvent(strEvent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For returning the user id or device id.
	 */

	public static String getUserIdOrDeviceID() {
		String id = "";
		// The object id of a logged-in Parse user is preferred. Without one,
		// SplashActivity.installationId is returned.
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			id = user.getObjectId();
		} else {

			id = SplashActivity.installationId;
		}
		
		return id;
	}
	
	/**
	 * For getting the default language(English)
	 * @return id String
	 */
	public static String getDefaultLanguage(){
		String id = "";
		// getFirst runs the query synchronously, so the caller waits on the network; if it throws
		// ParseException, the id stays empty and "" is returned.
		ParseQuery<ParseObject> languageQuery = ParseQuery.getQuery("Language");
		languageQuery.whereEqualTo("language", "English");
		try{
			ParseObject lanObject = languageQuery.getFirst();
			if(lanObject!=null){
				id = lanObject.getObjectId();
		}
		}catch(ParseException e){
			e.printStackTrace();
		}
		return id; 
	}
	
	/**
	 * For getting user selected or default language from shared preferences
	 * @return id String
	 */
	public static String getDefultOrUserSelectedLanguage(Context _Context){
		// language saved in shared preferences from the user's selection
		String id = "";
		// The preference is read twice. The empty default set in MySharedPreferences sends the
		// call to getDefaultLanguage, which blocks on a Parse query, so only a saved language
		// avoids the network.
		if(!TextUtils.isEmpty(MySharedPreferences.getUserLanguage(_Context))){
			id = MySharedPreferences.getUserLanguage(_Context);
		}else{
			id = GifojiUtils.getDefaultLanguage();
		}
		
		return id;
	}
	/**
	 * For getting the background color of the GIF based on the position of the
	 * GIF
	 * 
	 * @param position
	 * @return color
	 */
	public static String getBackgroundColorBasedOnPosition(int position) {
		String strColor = "#66EF597B";
		// position % 4 cycles four colours across the grid; for example, position 6 gives 6 % 4 =
		// 2 and "#6679BAEC". In Java a negative position gives a negative remainder, which matches
		// no case, so the initial "#66EF597B" is kept.
		switch (position % 4) {
		case 0:
			                                                  
			strColor = "#66FFFF00";

			break;
		case 1:

			strColor = "#66EF597B";

			break;
			
		case 2:

			strColor = "#6679BAEC";

			break;
			
		case 3:

			strColor = "#66BEBEBE";

			break;

		
		}

		return strColor;
	}
	
	// Save the GIF data as a file in the /.gifoji folder

	public static String saveImageToFile(int position, byte[] gifData, String strObjId) {
		String strFilePath = "";
		try {

			// The file is named only by strObjId inside PATH, so saving the same object id twice
			// overwrites the earlier bytes, and getExistingFilePath can find it later by that
			// name.
			File dir = new File(PATH);
			if (!dir.exists()) {
				// The result of mkdirs is not checked; if the folder still cannot be made, the
				// FileOutputStream constructor throws and the method returns "".
				dir.mkdirs();
			}

			File file = new File(dir.getAbsolutePath() + "/" + strObjId);
			FileOutputStream fOut = new FileOutputStream(file);
			// The finally block closes the stream even when write throws. That exception still
			// reaches the outer catch, so the caller gets "" while a partly written file may stay
			// on disk.
			try {
				fOut.write(gifData);
			} finally {
				fOut.close();
			}
			strFilePath = file.getAbsolutePath().toString();
			

		} catch (Exception e) {
             e.printStackTrace();
		}

		return strFilePath;
	}
	
	/**
	 * Returns the absolute path of the match. Names match case-insensitively and
	 * only regular files count. No match, or a missing folder, gives an empty string.
	 */
	public static String getExistingFilePath(String searchFile) {
		String strFileName = "";
		try {
			File mydir = new File(PATH);
			// When PATH is missing, listFiles returns null and the loop throws into the catch; a
			// null searchFile also throws there. The loop returns the first match in listFiles
			// order, which the platform leaves undefined.
			File[] files = mydir.listFiles();
			for (File file : files) {

				if (file.isFile()) {

					if (searchFile.equalsIgnoreCase(file.getName())) {
						strFileName = file.getAbsolutePath().toString();
						return strFileName;

					}
				}
			}
			
		} catch (Exception e) {

			e.printStackTrace();
		}
		return strFileName;
	}
	
	/**
	 * Hide soft key board when it is visible
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try{
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Without a focused view there is no window token to pass. HIDE_NOT_ALWAYS leaves the
		// keyboard up if the user opened it explicitly.
		if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Get device name,model name etc from build class
	 * @return
	 */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER; //HTC,Samsung
        String model = Build.MODEL; // one,sIII
        // At most one of the two values is blanked, because model is only checked when the
        // manufacturer is known.
        if (manufacturer.equalsIgnoreCase("UNKNOWN")){  // this wll check, if the value is UNKNOWN. If it is then print as Blank
        	manufacturer = " ";
        }else if (model.equalsIgnoreCase("UNKNOWN"))   // this wll check, if the value is UNKNOWN. If it is then print as Blank
        	model = " ";
        
        // startsWith is case-sensitive: "samsung" with "SM-G900" gives "Samsung SM-G900", and
        // model "samsung x" gives "Samsung x". A blanked manufacturer is " ", so unless the model
        // starts with a space, the result is two spaces followed by the model.
        if (model.startsWith(manufacturer)) {  // model name already contains the manufacturer name
            return capitalize(model);
        } else {                                   // else join manufacturer and model name
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest as they are; null or empty input
     * returns "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }        
    }
    /**
     * Deleting the file contents
     * @param path
     * @return
     */
    public static boolean deleteDirectory(File path) {
	    // Children are deleted depth first, so each folder is empty before its own delete. The
	    // return value reports only whether path itself was removed, and a missing path gives
	    // false.
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	  }

    
    /**
     * calculating the file size.
     * @param dir
     * @return
     */
    public static long getDirSize(File dir) {
        // Adds file lengths recursively: a folder holding a 100-byte file and a subfolder with a
        // 50-byte file returns 150. A missing folder returns 0, and folder entries add nothing
        // themselves.
        long size = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size += getDirSize(fileList[i]);
                } else {
                    size += fileList[i].length();
                }
            }
        }
        return size;

    }
    
    /**
     * Walks the tree but deletes only regular files whose absolute path ends with "FIR";
     * directories and every other file stay. The first delete that fails stops the walk with
     * FileNotFoundException.
     */
    public static void delete(File f) throws IOException {
    	  if (f.isDirectory()) {
    	    for (File c : f.listFiles())
    	      delete(c);
    	  }
    	  else if (f.getAbsolutePath().endsWith("FIR")){
    		  if (!f.delete()){
        	    throw new FileNotFoundException("Failed to delete file: " + f);
        	  }
    	  }
    	  
    	}
    
    /**
	 * Function to write log messages
	 * 
	 * @param Message
	 *            - String to be logged
	 */
	public static void UpdateLog(String Message){

				// get the object for Log
				GifojiLog objCarmelLimoWebserviceLog = new GifojiLog();

				// Update Log
				objCarmelLimoWebserviceLog.UpdateLog(Message, false, false);
	}

	
    /**
     * Format the mile seconds.
     * @param val
     * @return
     */
    public static String FormatMilliseconds(long val) {

        // Builds H:MM:SS mmm: 3723456 ms gives 1 hour, 123456 / 60000 = 2 minutes, 3456 / 1000 = 3
        // seconds and 456 ms, so "1:02:03 456". Hours are neither padded nor wrapped at 24.
        StringBuilder buf=new StringBuilder(20);

        String sgn="";

        // The sign is removed first so each modulo below works on a non-negative value; for
        // example, -1500 becomes "-0:00:01 500".
        if(val<0) { sgn="-"; val=Math.abs(val); }

        append(buf,sgn,0,(val/3600000));

        append(buf,":",2,((val%3600000)/60000));

        append(buf,":",2,((val%60000)/1000));

        append(buf," ",3,(val%1000));

        return(buf.toString());

    }

    /**
     * Left-pads with zeros to dgt digits: pad starts at dgt - 1 and drops by one for each extra
     * digit, so dgt 3 turns 7 into "007" and 45 into "045". A dgt of 0 or 1 adds no padding, and
     * wider values are never cut.
     */
    private static void append(StringBuilder tgt, String pfx, int dgt, long val) {

        tgt.append(pfx);

        if(dgt>1) {

            int pad=(dgt-1);

            for(long xa=val;xa>9 && pad>0;pad--) { xa/=10; }

            for(int xa=0;xa<pad;xa++) { tgt.append('0'); }

        }

        tgt.append(val);
    }

    public static void DisplayGifImageOffline(int position, View cv, ViewGroup parent){
		try{
			// The image is stretched over the whole WebView, and the asset base URL lets the page
			// load the drawables entries.
			String html="<html><body style=\"margin:0px;padding:0px;\"><img src=\"{IMAGE_URL}\" height=\"100%\" width=\"100%\"/></body></html>";
			html = html.replace("{IMAGE_URL}", GifojiUtils.drawables[position]);
			//load the gif in to web view
			WebView gifView = (WebView) cv.findViewById(R.id.gifView);
			// The WebView would otherwise take the touches itself, so this listener forwards a
			// finished tap to the parent as an item click; parent must therefore be a GridView.
			gifView.setOnTouchListener(new WebViewClickListener(gifView, parent, position));
					gifView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					gifView.setScrollbarFadingEnabled(true);

			gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			gifView.setBackgroundColor(Color.TRANSPARENT);
					gifView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", ""); 

			}
			catch(Exception e){
				e.printStackTrace();
			}
		
	}
    
	/**
	 * On ACTION_UP it fires the click and ACTION_CANCEL is consumed. Every other action returns
	 * false, so the WebView still handles down and move events.
	 */
	public static class WebViewClickListener implements View.OnTouchListener {
		private ViewGroup vg;
		private int position;
		private WebView wv;

		public WebViewClickListener(WebView wv, ViewGroup vg, int position) {
			this.vg = vg;
			this.position = position;
			this.wv = wv;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				sendClick();
			    ret = true;
			    break;

			case MotionEvent.ACTION_CANCEL:
				ret = true;
				break;
			}
			return ret;
		}

		public void sendClick() {
			// A parent that is not a GridView throws ClassCastException on the first tap. The
			// click passes the WebView as the item view and 0 as the row id.
			GridView lv = (GridView)vg;
			lv.performItemClick(wv, position, 0);
			
		}
	}
	
	public static void showInternetAlert(Activity activity){
		// The dialog keeps no reference and closes only through its single button.
		new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("No Internet").setMessage("Please check your internet connection.").setPositiveButton("Dismiss", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }  }).show();	
	}
	
	// Showing the image file in the given image view
		public static  void applyBackGround(String filepath, ImageView ivImage){
			Bitmap bitmap;
			try{
				File imgFile = new  File(filepath);
				
				// A missing file leaves the ImageView as it was; decodeFile returns null for an
				// unreadable image, which clears the ImageView.
				if(imgFile.exists()){
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				ivImage.setImageBitmap(bitmap);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
    
    /**
     * Shows the local image file in the given web view
     * @param imagePath
     * @param wvGifoji
     */
    public static void displayInWeb(String imagePath, WebView wvGifoji) {
		String strRequestToGetImageUrl = "";
		String temp = "<html><body style=\"margin:0px;padding:0px;\"><center><img src=\"{IMAGE_URL}\"width=\"100%\" height=\"100%\"/></center></body></html>";
		strRequestToGetImageUrl = temp.replace("{IMAGE_URL}",	imagePath);

			
		         
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			wvGifoji.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// An alpha of 1 out of 255 makes the background almost, but not fully, transparent.
		wvGifoji.setBackgroundColor(Color.argb(1,0,0,0));
		wvGifoji.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvGifoji.getSettings().setJavaScriptEnabled(false);
		
		wvGifoji.getSettings().setAllowFileAccess(true);
		wvGifoji.loadDataWithBaseURL("file:///", strRequestToGetImageUrl, "text/html", "utf-8", ""); 
		   
	
		 wvGifoji.setWebViewClient(new WebViewClient() {
	            
				/**
	             * On Load Resource
	             */
			@Override
			public void onLoadResource(WebView view, String url) {
				// Override method, currently doing nothing
				super.onLoadResource(view, url);
			}

			/**
	             * On Page Finished
	             */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Clearing the cache after each load, together with LOAD_NO_CACHE, keeps no stored
				// copy of the image between loads.
				view.clearCache(true);
			}

		});
	    
	};
	
	/**
	 * Downloads the GIF into the gifoji folder and shows it in the given web view
	 */
	public static void getGif(final WebView wvGLowGif, String mediaUrl,
			String filePth, final Context context, final boolean isHigher, final ButteryProgressBar butProgressBar, final ProgressBar pdbar,final int position){
		// The folder is created first because Ion writes straight to PATH/filePth. context is cast
		// to Activity, so any other kind of Context throws here before the download starts.
		File root = new File(PATH);
		if (!root.exists()) {
			root.mkdirs();
		}

		Ion
				.with((Activity) context)
				.load(mediaUrl)
				.write(new File((PATH+"/" + filePth)))
				.setCallback(new FutureCallback<File>() {

					@Override
					public void onCompleted(Exception e, File file) {

						// On success, the saved file's absolute path becomes the img src, and the
						// client below is set before loading so its onPageFinished runs for this
						// page.
						if (e == null) {
							
							String strRequestToGetImageUrl = "";
							String temp = "<html><body style=\"margin:0px;padding:0px;\"><center><img src=\"{IMAGE_URL}\"width=\"100%\" height=\"100%\"/></center></body></html>";
							strRequestToGetImageUrl = temp.replace(
									"{IMAGE_URL}", file.getAbsolutePath());
									
							
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								wvGLowGif.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							}
							wvGLowGif.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
							wvGLowGif.getSettings().setJavaScriptEnabled(false);
							
							wvGLowGif.getSettings().setAllowFileAccess(true);
							wvGLowGif.setWebViewClient(new WebViewClient() {
					            @Override
					            public boolean shouldOverrideUrlLoading(WebView view, String url) {
					            	// Links the page follows open in this same WebView instead of
					            	// being handed to another app.
					            	view.loadUrl(url);
					                return true;
					            }

								/**
					             * On Page Finished
					             */
								@Override
								public void onPageFinished(WebView view, String url) {
									super.onPageFinished(view, url);
									view.clearCache(true);
								
									// Only the bar chosen by isHigher is touched, so that one must
									// be non-null and the other may be null.
									if(isHigher){
									butProgressBar.setVisibility(View.GONE);
									}
									else{
										pdbar.setVisibility(View.GONE);	
									}
									
								}

					        });
						wvGLowGif.loadDataWithBaseURL("file:///", strRequestToGetImageUrl, "text/html", "utf-8", ""); 
						
					}else{
							// A failed download renders nothing; the WebView instead gets its grid
							// colour from getBackgroundColorBasedOnPosition.
							Log.e("error is ", ""+e);
						wvGLowGif.setBackgroundColor(Color.parseColor(GifojiUtils.
									getBackgroundColorBasedOnPosition(position)));
							}
					}

					
				});

	
	};
	
	public static ProgressDialog getProgressDialogMore(Activity activity){
		
    	// Returns an indeterminate spinner that is not yet shown; the caller shows and dismisses
    	// it, and the user can cancel it with back or a touch outside.
    	ProgressDialog pdMore = new ProgressDialog(activity);
    	pdMore.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	pdMore.setIndeterminate(true);
    	pdMore.setCancelable(true);
    	pdMore.setCanceledOnTouchOutside(true);
    	pdMore.getWindow().setGravity(Gravity.CENTER);
    	
    	return pdMore;
	};
	
	
		//here we can show the alert dialog with single button
		public static void showOkDialog(Activity activity, String title, String message)
		{
			
			// findViewById runs after show() because the dialog creates its message TextView only
			// then, and centering needs that view.
			TextView textView = (TextView) new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }  }).show().findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}	
		//here we can chech whether the given app is installed or not
		private static boolean appInstalledOrNot(String uri, Context context) {
		    // uri is used as a package name; NameNotFoundException means no such package is
		    // installed, which gives false.
		    PackageManager pm = context.getPackageManager();
		    boolean app_installed = false;
		    try {
		        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		        app_installed = true;
		    } catch (PackageManager.NameNotFoundException e) {
		        app_installed = false;
		    }
		    return app_installed;
		    
		}
		
		public static void setErrorAction(final EditText et, final LinearLayout layout){
			et.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				    // Any non-empty text switches to custom_background, on layout when one is
				    // given and on the EditText otherwise; clearing the text does not switch it
				    // back.
				    if (s.length()>=1){
				    	if(layout==null){
				    		et.setBackgroundResource(R.drawable.custom_background);
				    	}
				    	else{
				    	layout.setBackgroundResource(R.drawable.custom_background);
				    	}
				    }
					
				}
			});
			
		}
		
		public static boolean isApplicationSentToBackground(final Context context) {
		    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Only the top task is requested. The app counts as in the background when that task's
		    // top activity belongs to another package, and an empty list gives false.
		    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		    if (!tasks.isEmpty()) {
		        ComponentName topActivity = tasks.get(0).topActivity;
		        if (!topActivity.getPackageName().equals(context.getPackageName())) {
		            return true;
		        }
		    }
		    return false;
		}
					
}
