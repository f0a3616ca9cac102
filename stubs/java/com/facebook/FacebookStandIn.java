/*
 * Stand-in for the Facebook SDK (sign-in service and host apps), not the real SDK.
 * FacebookStandIn holds the one Facebook account "on this device": the run or test that uses it
 * sets it; with none set, sign-in signs nobody in and reports an error.
 */
package com.facebook;

import org.json.JSONObject;

public final class FacebookStandIn {
    /** The account's "me" fields: id, first_name, last_name, name, email, picture (a URL); each may be absent. */
    public static JSONObject account;

    private FacebookStandIn() {
    }

    /** The token the stand-in gives an account; the Parse stand-in's facebook auth accepts exactly these. */
    public static String tokenFor(String id) {
        return "fb-standin-" + id;
    }
}
