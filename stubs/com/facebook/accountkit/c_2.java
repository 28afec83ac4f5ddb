/*
 * Stand-in for Account Kit (com.facebook.accountkit.AccountKit, spelled c_2 in the app's code),
 * Facebook's phone sign-in: the stand-in login activity signs in the phone number the user
 * enters, and the current account answers with it. The number is kept in SharedPreferences, as
 * the real SDK keeps its sign-in across runs.
 */
package com.facebook.accountkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
    private static Context appContext;

    /**
     * initialize(context).
     */
    public static void a(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * getCurrentAccount(callback): answers on the main thread with the signed-in number, or with
     * an error if none is.
     */
    public static void a(final d_2<b_2> callback) {
        final String number = preferences(appContext).getString("phone_number", null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (number != null) {
                    callback.a(new b_2(new p(number)));
                } else {
                    callback.a(new e(e.a_2.LOGIN_INVALIDATED));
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
