/*
 * Stand-in for Account Kit's callback (com.facebook.accountkit.AccountKitCallback): onSuccess(result)
 * on success, onError(error) on failure.
 */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
