/*
 * Stand-in for Firebase's push service base (com.google.firebase.messaging.FirebaseMessagingService):
 * the app's subclass overrides onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    // Push delivery (the BACKEND stand-in's part): fetching this device's pushes from the stand-in
    // backend from the app's start on and handing each, as a RemoteMessage, to onMessageReceived.

    /**
     * Called with each push delivered to this device.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
