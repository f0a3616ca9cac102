/* Stand-in for the Facebook SDK: the signed-in account's public profile. */
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class Profile {
    private static Profile current;
    static final List<ProfileTracker> trackers = new ArrayList<ProfileTracker>();

    private final String id;
    private final String picture;

    private Profile(String id, String picture) {
        this.id = id;
        this.picture = picture;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        boolean same = old == null ? profile == null : profile != null && old.id.equals(profile.id);
        if (!same) {
            for (ProfileTracker tracker : new ArrayList<ProfileTracker>(trackers)) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }

    /** Loads the profile of the account whose token is current. */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || FacebookStandIn.account == null
                || !token.getUserId().equals(FacebookStandIn.account.optString("id"))) {
            setCurrentProfile(null);
        } else {
            setCurrentProfile(new Profile(token.getUserId(), FacebookStandIn.account.optString("picture", null)));
        }
    }

    /** The account's picture; null when it has none. */
    public Uri getProfilePictureUri(int width, int height) {
        // This stub ignores width and height and can return null, whereas the SDK builds a Graph
        // picture URL from the id and size.
        return picture == null ? null : Uri.parse(picture);
    }
}
