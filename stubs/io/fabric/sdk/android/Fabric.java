/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-analytics start-up: analytics are
 * not sent anywhere, so starting it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Does nothing.
     */
    public static void with(Context context, Object... kits) {
    }
}
