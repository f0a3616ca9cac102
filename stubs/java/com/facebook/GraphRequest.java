/* Stand-in for the Facebook SDK: the Graph "me" request, answered from the signed-in stand-in account. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Unlike the SDK, nothing goes over the network: the main looper answers from
     * FacebookStandIn.account, giving null unless the token matches it.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = FacebookStandIn.account;
                if (accessToken == null || me == null
                        || !accessToken.getToken().equals(FacebookStandIn.tokenFor(me.optString("id")))) {
                    callback.onCompleted(null, new GraphResponse("error: invalid access token"));
                } else {
                    callback.onCompleted(me, new GraphResponse(me.toString()));
                }
            }
        });
    }
}
