package com.talranor.gifoji;

import android.content.Context;
import android.util.Log;

import com.talranor.gifoji.util.GifojiLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception into the app's log file (the one a Bug Report attaches), then hands
 * it on to the handler that was in place before, so the crash goes on as it would have.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public UnCaughtException(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Each screen installs a new one: chain to the original handler, not to an earlier copy.
		previous = current instanceof UnCaughtException ? ((UnCaughtException) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		try {
			new GifojiLog().UpdateLog("Crash in " + context.getClass().getSimpleName() + " on thread "
					+ thread.getName() + "\n" + trace, true, false);
		} catch (Exception e) {
			Log.e("UnCaughtException", "could not write the log", e);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			System.err.print(trace);
		}
	}
}
