/*
 * Wraps one Android Intent whose action, and optional data URI, is fixed at construction, and lets
 * callers add extras through chained put calls that each return the same builder. Only code in the
 * same package can take the finished intent out through getIntent, and BroadcastSender does this
 * when sending.
 */
package com.lanvino.Utils.broadcast;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.io.Serializable;

public class IntentBuilder {
    private Intent intent;

    public IntentBuilder(String action) {
        intent = new Intent();
        intent = new Intent(action);
    }

    public IntentBuilder(String action, Uri path) {
        intent = new Intent();
        intent = new Intent(action, path);
    }

    /**
     * Extras follow Intent rules, so putting the same name again replaces the earlier value.
     */
    public IntentBuilder putString(String name, String value) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder putInt(String name, int value) {

        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder putParcelable(String name, Parcelable value) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(name, value);
        return this;
    }

    public IntentBuilder putSerializable(String name, Serializable value) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(name, value);
        return this;
    }

    /**
     * Returns the held Intent itself, not a copy, so extras added after this call still show up on
     * it.
     */
    Intent getIntent() {
        return intent;
    }
}
