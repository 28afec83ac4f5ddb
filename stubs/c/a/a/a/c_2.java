/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric, spelled c.a.a.a.c_2 in the app's code), the
 * crash-analytics start-up: analytics are not sent anywhere, so starting it does nothing.
 */
package c.a.a.a;

import android.content.Context;

public class c_2 {
    /**
     * Fabric.with(context, kits): does nothing.
     */
    public static void a(Context context, Object... kits) {
    }
}
