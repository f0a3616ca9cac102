package com.parse;

/** Undoes Parse's static set-up, so that the next test's GifojiApplication can initialise it again. */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
