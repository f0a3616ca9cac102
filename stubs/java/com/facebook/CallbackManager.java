/* Stand-in for the Facebook SDK: routes activity results to the SDK's callbacks. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The stand-in answers its callbacks directly, never through activity results.
                    return false;
                }
            };
        }
    }
}
