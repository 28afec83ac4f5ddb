/*
 * Stand-in for Account Kit's login type (com.facebook.accountkit.ui.LoginType).
 */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
