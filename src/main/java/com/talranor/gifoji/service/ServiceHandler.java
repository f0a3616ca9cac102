package com.talranor.gifoji.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls a web service and returns the body of its answer; a failed call answers "", which the
 * callers' JSON parsing rejects like any other bad answer.
 */
public class ServiceHandler {

	/** method 1 is GET, the only one the callers use. */
	public String makeServiceCall(String url, int method) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("ServiceHandler", "call failed: " + url, e);
			return "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
