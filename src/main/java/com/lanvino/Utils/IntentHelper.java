/*
 * Starts activities from the application context and sorts MIME types into the two categories it
 * recognises.
 */
package com.lanvino.Utils;

import android.app.PendingIntent;
import android.content.Intent;

import com.lanvino.Controllers.Application.OneTalkApplication;

public class IntentHelper {

    public static boolean startIntentSafely(Intent intent) {
        try {
            // A PendingIntent send is tried first, with a direct startActivity as the fallback.
            // False comes back only when that fallback also throws.
            try {
                PendingIntent.getActivity(OneTalkApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (Exception ex) {
                OneTalkApplication.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static String getMimeCategory(String mime) {
        String mimeCategory = null;

        // "text/plain" must match exactly, while images match by prefix ("image/png" gives
        // "image/"). Anything else, or null, gives null.
        if (mime != null) {
            if (mime.equals("text/plain")) {
                mimeCategory = "text/plain";
            } else if (mime.startsWith("image/")) {
                mimeCategory = "image/";
            }
        }

        return mimeCategory;
    }
}
