/*
 * Keeps small settings in one private SharedPreferences file, with a getter and setter pair for
 * each key. Each setter opens an editor, writes one value and commits. Each getter returns false
 * or "" when its key was never written.
 */
package com.talranor.gifoji.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class MySharedPreferences {

	/**
	 * Every accessor opens the preferences under this name, so changing it starts an empty file
	 * and values saved earlier are no longer read.
	 */
	static String name = "My shared pref";

	/**
	 * The getter and setter of each pair spell their key separately, so the literal must match in
	 * both or reads never see the writes.
	 */
	public static Boolean getinstalleedStatus(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		return pref.getBoolean("isInstaled", false);

	}

	/**
	 * value is unboxed for putBoolean, so passing null throws NullPointerException; the same holds
	 * for every Boolean setter here.
	 */
	public static void setinstalleedStatus(Context ctx, Boolean value) {
		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("isInstaled", value);
		// commit blocks the calling thread until the write to disk finishes; its success result is
		// dropped.
		edit.commit();
	}

	public static Boolean getVideoStatus(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		return pref.getBoolean("isVideoInstalled", false);

	}

	public static void setVideoStatus(Context ctx, Boolean value) {
		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("isVideoInstalled", value);
		edit.commit();
	}

	public static void setUserLanguage(Context ctx, String language) {

		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("language", language);
		edit.commit();

	}

	/**
	 * GifojiUtils.getDefultOrUserSelectedLanguage falls back to the Parse default-language query
	 * whenever this returns the empty default.
	 */
	public static String getUserLanguage(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		return pref.getString("language", "");
	}

	public static void setMediaUrl(Context ctx, String url) {

		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("url", url);
		edit.commit();

	}

	public static String getMediaUrl(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		return pref.getString("url", "");
	}

	/**
	 * Like every Boolean key here, it defaults to false, so callers cannot tell an unset key from
	 * a stored false.
	 */
	public static Boolean getReplyStatus(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		return pref.getBoolean("reply", false);
	}

	public static void setReplyStatus(Context ctx, Boolean value) {

		SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("reply", value);
		edit.commit();

	}
	
		/**
		 * Stored under "screen_state"; getScreenState reads false until this has committed.
		 */
		public static void setScreenState(Context ctx, Boolean value) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putBoolean("screen_state", value);
			edit.commit();

		}

		public static Boolean getScreenState(Context ctx) {
			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			return pref.getBoolean("screen_state", false);

		}
		
		/**
		 * This pair and the google_images_text, share_url and share_message pairs below follow the
		 * same pattern: any string is stored as given, and an unset key reads as "".
		 */
		public static void setEnableText(Context ctx, String enable_text) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putString("enable_text", enable_text);
			edit.commit();

		}

		public static String getEnableText(Context ctx) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			return pref.getString("enable_text", "");
		}

		public static void setGoogleImagesText(Context ctx, String google_images_text) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putString("google_images_text", google_images_text);
			edit.commit();

		}

		public static String getGoogleImagesText(Context ctx) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			return pref.getString("google_images_text", "");
		}

		public static void setShareUrl(Context ctx, String share_url) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putString("share_url", share_url);
			edit.commit();

		}

		public static String getShareUrl(Context ctx) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			return pref.getString("share_url", "");
		}

		public static void setShareMessage(Context ctx, String share_message) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putString("share_message", share_message);
			edit.commit();

		}

		public static String getShareMessage(Context ctx) {

			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			return pref.getString("share_message", "");
		}

		/**
		 * Stored under "swipe_status", separate from the swipe hint GIF name kept under
		 * "gif_name".
		 */
		public static void setSwipeHintStatus(Context ctx, Boolean value) {
			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putBoolean("swipe_status", value);
			edit.commit();
			
		}
		
		public static Boolean getSwipeHintStatus(Context ctx) {
			SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			return pref.getBoolean("swipe_status", false);
		}

		public static String getSwipeHintGifName(Context ctx) {

				SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
				return pref.getString("gif_name", "");
			}

			public static void setSwipeHintGifName(Context ctx, String gif_name) {

				SharedPreferences pref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putString("gif_name", gif_name);
				edit.commit();

			}
			
			
}
