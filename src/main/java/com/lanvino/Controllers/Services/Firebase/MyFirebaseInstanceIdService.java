/*
 * Handles a refreshed Firebase token. A non-empty token is saved and sent with UserApi.updateUser
 * on the background handler thread once a user id exists, checking again every second until one
 * does.
 */
package com.lanvino.Controllers.Services.Firebase;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.api.UserApi;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        final String token = FirebaseInstanceId.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            BackgroundHandlerThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (UserProfileStore.hasUserId()) {
                        UserApi.updateUser(null, null, token, null);
                        BackgroundHandlerThread.getHandler().removeCallbacks(this);
                    } else {
                        BackgroundHandlerThread.getHandler().postDelayed(this, 1000);
                    }
                }
            });
            UserProfileStore.setFcmToken(token);
        }
        // Runs for empty tokens too, so an empty refresh overwrites the stored token.
        UserProfileStore.setFcmToken(token);
    }
}
