package com.parse;

import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/** Undoes Parse's static set-up, so that the next test's GifojiApplication can initialise it again. */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void reset() throws InterruptedException {
        // Parse calls still running would answer on the next test's main looper, after the reset.
        long deadline = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < deadline) {
            quiet = busy(ParseRequest.NETWORK_EXECUTOR) || busy(Task.BACKGROUND_EXECUTOR) ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        Parse.destroy();
        Parse.disableLocalDatastore();
    }

    private static boolean busy(Object executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }
}
