package com.lanvino.Controllers.Services;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.Controllers.Activities.SignInUpActivity;
import com.lanvino.R;
import com.lanvino.host.Host;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The users of the service and receiver tests: the app's own user, signed up on the app's sign-up
 * screen, and users of other devices, made and driven on the stand-in backend over plain HTTP.
 */
public final class Users {
    private Users() {
    }

    /** Signs the app's user up on the sign-up screen; returns the screen the app then shows. */
    public static Activity signUp() throws Exception {
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SignInUpActivity.class));
        screen.findViewById(R.id.activity_sign_in_up_btn_sign_up).performClick();
        return Host.follow(1500);
    }

    /** A user of another device with the push token device; the reply holds its user_id and token. */
    public static JsonObject other(String nickname, String device) throws Exception {
        return (JsonObject) call("POST", "/user", null, "{\"device_type\":\"android\",\"device_id\":\"" + device
                + "\",\"nickname\":\"" + nickname + "\",\"photo\":\"default_bear.png\",\"fcm_token\":\"" + device + "\"}");
    }

    /** One request to the backend as the user of the token (null: none); the JSON reply. */
    public static JsonElement call(String method, String path, String token, String body) throws Exception {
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
