package com.lanvino.Controllers.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.R;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.api.FriendRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;
import com.lanvino.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Steps the screen tests share: the app's own user, signed up through the app's sign-up screen;
 * other users, made and driven on the stand-in backend over plain HTTP; the toolbar's action
 * button; the screen the app starts next.
 */
final class Steps {
    private Steps() {
    }

    /** Signs the app's user up on the sign-up screen; returns the screen the app then shows. */
    static Activity signUp() throws Exception {
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SignInUpActivity.class));
        screen.findViewById(R.id.activity_sign_in_up_btn_sign_up).performClick();
        return Host.follow(1500);
    }

    /**
     * Lets the app run until it starts a screen and returns that screen's intent, not opening it
     * (the screen is left to its own tests).
     */
    static Intent nextScreen() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> app.peekNextStartedActivity() != null, 5000);
        return app.getNextStartedActivity();
    }

    /** Clicks the action button of the screen's toolbar (BaseActivity builds it without ids). */
    static void clickToolbarAction(Activity screen) throws Exception {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(3).performClick();
    }

    /**
     * The screen on top has finished: hands its result back to the screen that started it for a
     * result, as Android does.
     */
    static void returnResult(Activity caller) {
        Activity done = Host.current().get();
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The row of the list that shows the name. */
    static View row(RecyclerView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A user of another device, signed up on the backend; the reply holds its user_id and token. */
    static JsonObject other(String nickname) throws Exception {
        return (JsonObject) call("POST", "/user", null, "{\"device_type\":\"android\",\"device_id\":\"" + nickname
                + "-device\",\"nickname\":\"" + nickname + "\",\"photo\":\"default_bear.png\",\"friends\":[]}");
    }

    /**
     * Makes the other user the app user's friend as the add buttons do (stored, then PUT /friend);
     * returns the friend's id.
     */
    static String befriend(JsonObject other) {
        String id = other.get("user_id").getAsString();
        DatabaseHelper.getInstance().addUser(GsonHelper.fromJson(other.toString(), UserInfo.class), null);
        FriendRequests.addFriend(id, null, null);
        Host.waitFor(() -> Integer.valueOf(1).equals(DatabaseHelper.getInstance().getUser(id).getNotifyLevel()), 3000);
        return id;
    }

    /** One request to the backend as the user of the token (none: no token); the JSON reply. */
    static JsonElement call(String method, String path, String token, String body) throws Exception {
        URL url = new URL(System.getProperty("lanvino.backend.url") + path + (token == null ? "" : "?token=" + token));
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
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
