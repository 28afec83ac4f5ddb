package com.lanvino.host;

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
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Services.OneTalkServer.NotificationListener;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The people and apps around the app in the tests: the app's own user, signed up the way a new
 * user does it; other users on their own devices, acting on the stand-in backend over its HTTP
 * API; other chat apps on the device and their message notifications.
 */
public final class Users {
    private Users() {
    }

    /**
     * A new user starts the app from the launcher, goes through the introduction and the two
     * permission screens and signs up; returns the main screen, which opens on the bot page.
     */
    public static MainActivity signUp() throws Exception {
        Activity screen = Host.launch(Steps.launcher());
        for (int id : new int[] {R.id.activity_introduction_btn_start, R.id.permission_notification_listener_btn_set,
                R.id.permission_overlay_btn_set, R.id.activity_sign_in_up_btn_sign_up}) {
            screen = Steps.click(screen, id);
        }
        return (MainActivity) screen;
    }

    /** What the user does in the system screens for notification access and overlay. */
    public static void grant(Application app) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Another user, signed up on another device: the backend's reply (user_id, token, nickname). */
    public static JsonObject create(String nickname) {
        return call("POST", "user", null, "{\"nickname\":\"" + nickname + "\",\"device_id\":\"" + nickname
                + "-phone\",\"photo\":\"default_bear.png\",\"friends\":[]}").getAsJsonObject();
    }

    /**
     * The app's user and the other add each other as friends, each from their device; the
     * other's request pushes a sync to the app, which then stores the other as a friend.
     */
    public static void befriend(JsonObject other) {
        String id = other.get("user_id").getAsString();
        call("PUT", "friend/" + id, UserProfileStore.getToken(), null);
        call("PUT", "friend/" + UserProfileStore.getUserId(), other.get("token").getAsString(), null);
        if (!Host.waitFor(() -> {
            UserInfo user = DatabaseHelper.getInstance().getUser(id);
            return user != null && user.getNotifyLevel() == 1;
        }, 10000)) {
            throw new AssertionError("no friend " + id + " after the sync");
        }
    }

    /** Another user who is the app user's friend both ways (see {@link #befriend}). */
    public static JsonObject friend(String nickname) {
        JsonObject other = create(nickname);
        befriend(other);
        return other;
    }

    /** The other user sends a text to the app's user. */
    public static void say(JsonObject other, String text) {
        call("POST", "msg/" + UserProfileStore.getUserId(), other.get("token").getAsString(),
                "{\"uuid\":\"" + UUID.randomUUID() + "\",\"text\":\"" + text + "\"}");
    }

    /** The messages between the app's user and the other, oldest first, as the other's device reads them. */
    public static JsonArray messages(JsonObject other) {
        return call("GET", "msg/" + UserProfileStore.getUserId(), other.get("token").getAsString(), null)
                .getAsJsonArray();
    }

    /** The texts of those messages. */
    public static List<String> conversation(JsonObject other) {
        List<String> texts = new ArrayList<>();
        for (JsonElement message : messages(other)) {
            JsonElement text = message.getAsJsonObject().get("text");
            texts.add(text == null ? null : text.getAsString());
        }
        return texts;
    }

    /**
     * One request to the stand-in backend as the holder of the token (none: no token); the JSON
     * reply. PATCH goes as POST with the X-HTTP-Method-Override the app's PATCH requests carry.
     */
    public static JsonElement call(String method, String path, String token, String body) {
        try {
            return request(method, path, token, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonElement request(String method, String path, String token, String body) throws IOException {
        URL url = new URL(System.getProperty("lanvino.backend.url") + "/" + path + (token == null ? "" : "?token=" + token));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) {
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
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
}
