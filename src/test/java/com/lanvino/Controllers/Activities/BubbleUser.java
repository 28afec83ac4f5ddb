package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.Controllers.Services.OneTalkServer.NotificationListener;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.UserInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Set-up of the bubble tests: the user grants notification access and overlay and signs up
 * through the app's sign-up screen; other users (their own devices) through the stand-in
 * backend's HTTP API; other chat apps installed and their message notifications.
 */
public final class BubbleUser {

    private BubbleUser() {
    }

    /** Grants the two permissions and signs up; returns the screen the app then shows. */
    public static Activity signUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grant(app);
        Activity screen = Host.launch(new Intent(app, SignInUpActivity.class));
        screen.findViewById(R.id.activity_sign_in_up_btn_sign_up).performClick();
        screen = Host.follow(1500);
        assertTrue(UserProfileStore.hasUserId());
        return screen;
    }

    /**
     * Another user, signed up on another device, befriended both ways (each one's request as the
     * backend takes it); returns the friend's backend token and id once the app stored the friend.
     */
    public static String[] friend(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nickname", nickname);
        JsonArray friends = new JsonArray();
        friends.add(AppPreferences.getInstance().getMyProfileUserId());
        body.add("friends", friends);
        JsonObject user = JsonParser.parseString(backend("POST", "/user", body)).getAsJsonObject();
        String id = user.get("user_id").getAsString();
        backend("PUT", "/friend/" + id + "?token=" + AppPreferences.getInstance().getMyProfileToken(), new JsonObject());
        assertTrue(Host.waitFor(() -> {
            List<UserInfo> stored = DatabaseHelper.getInstance().getUsers(false);
            return stored != null && stored.stream().anyMatch(u -> id.equals(u.getRoomId()));
        }, 10000));
        return new String[]{user.get("token").getAsString(), id};
    }

    /** The friend sends a text to the signed-up user. */
    public static void say(String[] friend, String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", java.util.UUID.randomUUID().toString());
        body.addProperty("text", text);
        backend("POST", "/msg/" + AppPreferences.getInstance().getMyProfileUserId() + "?token=" + friend[0], body);
    }

    /** The texts of the conversation as the friend's device reads them. */
    public static List<String> conversation(String[] friend) throws Exception {
        List<String> texts = new ArrayList<>();
        for (JsonElement m : JsonParser.parseString(backend("GET", "/msg/" + AppPreferences.getInstance().getMyProfileUserId()
                + "/latest?token=" + friend[0], null)).getAsJsonArray()) {
            texts.add(m.getAsJsonObject().get("text").getAsString());
        }
        return texts;
    }

    private static String backend(String method, String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lanvino.backend.url") + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Installs another app on the device. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * A chat app's message notification as the system hands it to a notification listener, with
     * a reply action whose text input is "reply_text".
     */
    public static StatusBarNotification chat(String packageName, String tag, String title, String text) {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent reply = PendingIntent.getBroadcast(app, 1, new Intent(packageName + ".REPLY"), PendingIntent.FLAG_MUTABLE);
        Notification n = new NotificationCompat.Builder(app, "chat")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info)
                .addAction(new NotificationCompat.Action.Builder(0, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("reply_text").setLabel("Reply").build()).build())
                .build();
        return new StatusBarNotification(packageName, packageName, 1, tag, Process.myUid(), 0, 0, n,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    /** What the user does in the system screens for notification access and overlay. */
    public static void grant(Application app) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
    }
}
