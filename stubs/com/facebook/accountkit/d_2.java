/*
 * Stand-in for Account Kit's callback (com.facebook.accountkit.AccountKitCallback, spelled d_2 in
 * the app's code): a(result) on success, a(error) on failure.
 */
package com.facebook.accountkit;

public interface d_2<RESULT> {
    void a(RESULT result);

    void a(e error);
}
