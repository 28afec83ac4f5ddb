package com.lanvino.Controllers.Services.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.lanvino.host.Users;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * A push token that Firebase renews after sign-up is stored and sent to the backend
 * (PATCH /user), so the pushes of other users reach this device under the new token.
 */
@RunWith(AppRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void renewedTokenReachesTheBackend() throws Exception {
        Users.signUp();
        String me = UserProfileStore.getUserId();
        String old = UserProfileStore.getFcmToken();

        // Firebase drops this install's token and makes a new one.
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE)
                .edit().clear().commit();
        String renewed = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(old, renewed);
        Host.follow(1500);
        assertEquals(renewed, UserProfileStore.getFcmToken());

        JsonObject bea = Users.create("Bea");
        Users.call("POST", "msg/" + me, bea.get("token").getAsString(), "{\"uuid\":\"bea-1\",\"text\":\"new token?\"}");
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getMessage("bea-1") != null, 5000));
    }
}
