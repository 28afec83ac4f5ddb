/*
 * Stand-in for Account Kit (com.facebook.accountkit.AccountKit), Facebook's phone sign-in: the
 * stand-in login activity signs in the phone number the user enters, and the current account
 * answers with it. The number is kept in SharedPreferences, as the real SDK keeps its sign-in
 * across runs.
 */
package com.facebook.accountkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class AccountKit {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Answers on the main thread with the signed-in number, or with an error if none is.
     */
    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final String number = preferences(appContext).getString("phone_number", null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (number != null) {
                    callback.onSuccess(new Account(new PhoneNumber(number)));
                } else {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
                }
            }
        });
    }

    /**
     * Signs the number in; called by the stand-in login activity.
     */
    public static void signIn(Context context, String phoneNumber) {
        preferences(context).edit().putString("phone_number", phoneNumber).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("account_kit", Context.MODE_PRIVATE);
    }
}
