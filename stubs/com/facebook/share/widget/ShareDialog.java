/*
 * Stand-in for Facebook's share dialog (com.facebook.share.widget.ShareDialog): shares the link
 * through Android's share sheet (ACTION_SEND) instead of Facebook.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The share sheet reports no outcome, so the callback is never called.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    /**
     * A link can always go to the share sheet.
     */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    /**
     * Opens the share sheet with the link as plain text.
     */
    public void show(ShareLinkContent content) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        activity.startActivity(Intent.createChooser(send, null));
    }
}
