/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics, spelled com.a.a.a_2 in
 * the app's code), handed to the Fabric stand-in, which does nothing with it.
 */
package com.a.a;

public class a_2 {
}
