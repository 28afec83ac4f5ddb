/*
 * Handler base holding a key and a helper returning an object only if it is a String, otherwise
 * null.
 */
package com.lanvino.Controllers.handlers;

import android.os.Handler;

public class BaseHandler extends Handler {

    protected String key;

    protected String toStringOrNull( Object obj) {
        String str = null;
        if (obj != null && obj instanceof String) {
            str = (String) obj;
        }
        return str;
    }
}
