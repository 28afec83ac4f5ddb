/*
 * Stand-in for the Facebook SDK core (com.facebook.FacebookSdk): analytics and sign-in are not
 * reached, so initializing it does nothing.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /**
     * Does nothing.
     */
    public static void sdkInitialize(Context context) {
    }
}
