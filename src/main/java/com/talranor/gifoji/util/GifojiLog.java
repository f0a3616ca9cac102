/*
 * Appends timestamped text entries to Gifoji_Log.txt at the external storage root, but only while
 * storage is mounted. A log last changed more than a day ago is deleted before the write. A log of
 * 5,000,000 bytes or more is deleted after it. DeleteWebserviceLog removes the file with no
 * storage check.
 */
package com.talranor.gifoji.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GifojiLog {
	
	
	public void UpdateLog(String WebServiceLog, boolean IsException,boolean IsFromWebService) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File root = Environment.getExternalStorageDirectory();

			final File dir = new File(root.getAbsolutePath());
			File file;
			file = new File(dir, "Gifoji_Log.txt");
			// 86,400,000 ms is 24 hours. A missing file reports lastModified 0, so it also takes
			// the delete branch, which is harmless.
			final long dayInMillis = 86400000;
			PrintWriter outLog = null;
			try {

				// If log is old delete it
				if (file.lastModified() < (System.currentTimeMillis() - dayInMillis)) {
					file.delete();
					file = new File(dir, "Gifoji_Log.txt");
				}
				// The true flag appends rather than overwrites.
				outLog = new PrintWriter(new BufferedWriter(new FileWriter(
						file.getAbsolutePath(), true)));
				Date dNow = new Date();
				SimpleDateFormat ft = new SimpleDateFormat("EEEE, MMMMM d, yyyy HH:mm:ss S");

				if(IsException)
				{	
					// Exceptions get an "Error::" line between the timestamp and the message.
					outLog.println(""+ft.format(dNow)+"::\nError::"+WebServiceLog);
				}
				else
				{
					outLog.println(""+ft.format(dNow)+"::\n"+WebServiceLog);
				}
				outLog.println("\n\r");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing first flushes the buffer, so the size check below sees the full file.
				if (outLog != null) {
					outLog.close();
				}
				// Drop the log once it grows too large
				if (file.length() >= 5000000) {
					file.delete();
				}
			}
		}
	}	
	
	/**
	 * Runs even when storage is unmounted; delete then simply returns false.
	 */
	public static void DeleteWebserviceLog() {
			File root = Environment.getExternalStorageDirectory();

			final File dir = new File(root.getAbsolutePath());
			File file;
			file = new File(dir, "Gifoji_Log.txt");
			file.delete();
	}	
}
