/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): this app
 * install's push token, made once and kept across runs in SharedPreferences. A new token is
 * announced to the app's FirebaseInstanceIdService with INSTANCE_ID_EVENT, as the real service
 * does.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * The real SDK takes the context from its start-up provider; the stand-in takes the process's
     * Application, and starts the push delivery here, at the app's first Firebase call.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(ActivityThread.currentApplication());
            FirebaseMessagingService.startDelivery();
        }
        return instance;
    }

    /**
     * The token; the first call makes it.
     */
    public synchronized String getToken() {
        SharedPreferences preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
            context.startService(new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)
                    .setPackage(context.getPackageName()));
        }
        return token;
    }
}
