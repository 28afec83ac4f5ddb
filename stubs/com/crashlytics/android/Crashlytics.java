/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), handed to the Fabric
 * stand-in, which does nothing with it.
 */
package com.crashlytics.android;

public class Crashlytics {
}
