/*
 * Stand-in for Account Kit's login type (com.facebook.accountkit.ui.LoginType, spelled ac in the
 * app's code).
 */
package com.facebook.accountkit.ui;

public enum ac {
    PHONE
}
