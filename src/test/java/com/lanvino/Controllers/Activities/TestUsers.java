package com.lanvino.Controllers.Activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.R;
import com.lanvino.host.Host;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shared steps of the tests of this package: the new user's way from the launcher to the main
 * screen, and other users acting on the stand-in backend over its HTTP API.
 */
final class TestUsers {

    private TestUsers() {
    }

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanvino");
    }

    static Activity click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return Host.follow(1500);
    }

    /** The view under root showing the icon (an icon-font glyph given as a hex string resource). */
    static View icon(View root, int iconRes) {
        String glyph = String.valueOf((char) Integer.parseInt(root.getContext().getString(iconRes), 16));
        if (root instanceof TextView && glyph.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = icon(((ViewGroup) root).getChildAt(i), iconRes);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs a new user up through the app's screens; returns MainActivity. */
    static Activity signUp() throws Exception {
        Activity screen = Host.launch(launcher());
        screen = click(screen, R.id.activity_introduction_btn_start);
        screen = click(screen, R.id.permission_notification_listener_btn_set);
        screen = click(screen, R.id.permission_overlay_btn_set);
        return click(screen, R.id.activity_sign_in_up_btn_sign_up);
    }

    /** A request to the stand-in backend, as another device sends it; returns the JSON reply. */
    static JsonObject backend(String method, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("lanvino.backend.url") + path)
                .openConnection();
        http.setRequestMethod(method);
        if (json != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Another user, signed up on another device: its user_id and token. */
    static JsonObject otherUser(String nickname) throws Exception {
        return backend("POST", "/user", "{\"nickname\":\"" + nickname + "\",\"device_id\":\"" + nickname + "-phone\"}");
    }
}
