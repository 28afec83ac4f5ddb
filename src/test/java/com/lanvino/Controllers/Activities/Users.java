package com.lanvino.Controllers.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Set-up of the chat tests: the app's user signed up through SignInUpActivity, and other users
 * made and befriended through the stand-in backend's HTTP API, as their own devices would.
 */
public final class Users {
    private Users() {
    }

    /**
     * Starts the host; a new user grants the app notification access and the overlay, as the
     * start screens ask, and signs up through the app; the user closes the bot page's
     * greeting dialog and opens the chats tab. Returns the main screen.
     */
    public static MainActivity signUp() throws Exception {
        Host.start();
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), PermissionNLActivity.class));
        for (int button : new int[]{R.id.permission_notification_listener_btn_set, R.id.permission_overlay_btn_set,
                R.id.activity_sign_in_up_btn_sign_up}) {
            screen.findViewById(button).performClick();
            screen = Host.follow(1500);
        }
        MainActivity main = (MainActivity) screen;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_bot_update_list_btn_apply) != null) {
            dialog.findViewById(R.id.dialog_bot_update_list_btn_apply).performClick();
        }
        main.findViewById(R.id.bottom_navigation_bar_1).performClick();
        Host.follow(500);
        return main;
    }

    /** Another user, signed up on the backend: its user_id and token. */
    public static JsonObject create(String nickname) throws Exception {
        return call("POST", "user", null, "{\"nickname\":\"" + nickname + "\",\"photo\":\"default_bear.png\",\"friends\":[]}")
                .getAsJsonObject();
    }

    /**
     * Befriends the app's user and the other one both ways; the other's request pushes a sync to
     * the app, which then stores the other as a friend.
     */
    public static void befriend(JsonObject other) throws Exception {
        String id = other.get("user_id").getAsString();
        call("PUT", "friend/" + id, UserProfileStore.getUserLanguage(), "");
        call("PUT", "friend/" + UserProfileStore.getUserRegion(), other.get("token").getAsString(), "");
        if (!Host.waitFor(() -> {
            com.lanvino.model.UserInfo user = DatabaseHelper.getInstance().getUser(id);
            return user != null && user.getNotifyLevel() == 1;
        }, 10000)) {
            throw new AssertionError("no friend " + id + " after the sync");
        }
    }

    /** The main screen's toolbar button that shows the icon. */
    public static View toolbarButton(MainActivity main, int icon) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, String.valueOf((char) Integer.parseInt(main.getString(icon), 16)),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no toolbar button " + main.getString(icon));
    }

    /** One request to the backend, as the user of the token (none: no token). */
    public static JsonElement call(String method, String path, String token, String body) throws Exception {
        return call(method, path, token, body, null);
    }

    /** The same, with the X-HTTP-Method-Override the app's PATCH requests carry. */
    public static JsonElement call(String method, String path, String token, String body, String override) throws Exception {
        URL url = new URL(System.getProperty("lanvino.backend.url") + "/" + path + (token == null ? "" : "?token=" + token));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (override != null) {
            connection.setRequestProperty("X-HTTP-Method-Override", override);
        }
        if (body != null && !body.isEmpty()) {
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
}
