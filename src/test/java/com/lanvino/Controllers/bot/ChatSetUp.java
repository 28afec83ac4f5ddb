package com.lanvino.Controllers.bot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shared set-up of the voice and auto-play tests: a user signed up through the app's own screens,
 * a friend made through the stand-in backend's HTTP API, the friend's chat page, and a user who
 * taps and speaks.
 */
public final class ChatSetUp {

    private ChatSetUp() {
    }

    /** Signs a new user up as StartActivityTest does; returns the main screen. */
    public static MainActivity signUp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvino");
        Activity screen = Host.launch(launch);
        for (int id : new int[]{R.id.activity_introduction_btn_start, R.id.permission_notification_listener_btn_set,
                R.id.permission_overlay_btn_set, R.id.activity_sign_in_up_btn_sign_up}) {
            screen.findViewById(id).performClick();
            screen = Host.follow(1500);
        }
        return (MainActivity) screen;
    }

    /**
     * A second user, signed up through the backend, whom the app's user and who the app's user add
     * as friends; returns the friend as the backend gave it (user_id, token).
     */
    public static JsonObject friend(String nickname) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("nickname", nickname);
        body.addProperty("device_id", nickname);
        JsonObject friend = call("POST", "/user", null, body).getAsJsonObject();
        call("PUT", "/friend/" + friend.get("user_id").getAsString(), UserProfileStore.getUserLanguage(), body);
        call("PUT", "/friend/" + UserProfileStore.getUserRegion(), friend.get("token").getAsString(), body);
        Host.follow(2000);
        return friend;
    }

    /** Opens the friend's chat from the contacts page, as the user does; returns its voice page. */
    public static FriendVoiceFragment openChat(MainActivity main, JsonObject friend) throws Exception {
        main.findViewById(R.id.bottom_navigation_bar_3).performClick();
        Host.follow(1500);
        View item = find(main.getWindow().getDecorView(), friend.get("nickname").getAsString());
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        Host.follow(1500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FriendVoiceFragment
                    && ((FriendVoiceFragment) f).getFriend().getRoomId().equals(friend.get("user_id").getAsString())) {
                return (FriendVoiceFragment) f;
            }
        }
        throw new AssertionError("no chat page for " + friend);
    }

    /** The messages between the app's user and the friend, as the friend reads them. */
    public static JsonArray messages(JsonObject friend) throws Exception {
        return call("GET", "/msg/" + UserProfileStore.getUserRegion(), friend.get("token").getAsString(), null)
                .getAsJsonArray();
    }

    /** A finger's tap on the view, through the screen as the system delivers it; then 300 ms pass. */
    public static void tap(Activity screen, View view) {
        touch(screen, view, 50);
        Host.idle(300);
    }

    /** A finger on the view for the given time, through the screen as the system delivers it. */
    public static void touch(Activity screen, View view, long millis) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        if (millis > 50) {
            Host.idle(millis);
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The user taps the friend's avatar, speaks the text into Android's recognizer when it is
     * ready and taps the emotion at the given place of the menu to send (-1: no emotion; the
     * recognizer ends at the silence after the speech).
     */
    public static void say(MainActivity main, FriendVoiceFragment page, String text, int emotion) throws Exception {
        tap(main, page.getView().findViewById(R.id.friend_avatar));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Host.idle(300);
        if (emotion >= 0) {
            tap(main, main.getEmotionsView().getChildAt(emotion));
        }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        recognizer.triggerOnResults(results);
        Host.follow(2000);
    }

    /** One request to the stand-in backend with the given user's token; returns its JSON reply. */
    public static JsonElement call(String method, String path, String token, JsonObject body) throws Exception {
        URL url = new URL(System.getProperty("lanvino.backend.url") + path + (token == null ? "" : "?token=" + token));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The view on the screen showing the text. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
