/* Stand-in for the Messenger SDK: the thread Messenger opened the app from. */
package com.facebook.messenger;

public class MessengerThreadParams {
    public final String metadata;
    public final String threadToken;

    MessengerThreadParams(String metadata, String threadToken) {
        this.metadata = metadata;
        this.threadToken = threadToken;
    }
}
