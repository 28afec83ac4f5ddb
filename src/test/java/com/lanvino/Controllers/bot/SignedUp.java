package com.lanvino.Controllers.bot;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.UserInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shared steps of the bot, player and Wombat tests: a user signed up the way a new user does it
 * (launcher, introduction, the two permission screens, sign-up), friends acting from their own
 * devices on the stand-in backend, and the user's taps on toolbar icons, dialogs and the
 * windows the app puts over other apps (the floating player).
 */
public final class SignedUp {
    private SignedUp() {
    }

    /** Signs a new user up and returns the main screen, which opens on the bot page. */
    public static MainActivity mainScreen() throws Exception {
        Host.start();
        Activity screen = Host.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvino"));
        for (int id : new int[] {R.id.activity_introduction_btn_start, R.id.permission_notification_listener_btn_set,
                R.id.permission_overlay_btn_set, R.id.activity_sign_in_up_btn_sign_up}) {
            screen.findViewById(id).performClick();
            screen = Host.follow(1500);
        }
        return (MainActivity) screen;
    }

    /** Types a request to the DJ bot on the bot page, as its keyboard button offers. */
    public static void askDj(MainActivity main, String text) throws Exception {
        clickIcon(main.getWindow().getDecorView(), R.string.ic_keyboard_black);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dialog_black_message_send_text_input)).setText(text);
        dialog.findViewById(R.id.dialog_black_message_send_text_btn_apply).performClick();
        Host.follow(3000);
    }

    /** Clicks the shown view under root whose text is the glyph of the icon resource. */
    public static void clickIcon(View root, int iconRes) {
        String glyph = String.valueOf((char) Integer.parseInt(root.getContext().getString(iconRes), 16));
        View icon = find(root, glyph);
        if (icon == null) {
            throw new AssertionError("no icon " + root.getContext().getResources().getResourceEntryName(iconRes));
        }
        icon.performClick();
    }

    /** Waits up to 5 s for a shown view under root with this text (a bot's button appears late); returns it or null. */
    public static View waitFor(View root, CharSequence text) {
        Host.waitFor(() -> find(root, text) != null, 5000);
        return find(root, text);
    }

    /** The shown view under root with this text, or null. */
    public static View find(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with this id in the windows the app added over other apps (the player), or null. */
    public static View window(int id) {
        View found = windowView(id);
        return found != null && found.isShown() ? found : null;
    }

    /** The view with this id in the app's windows, shown or not, the topmost window first; or null. */
    public static View windowView(int id) {
        Object global = ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        for (int i = views.size() - 1; i >= 0; i--) {
            View found = views.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses a button of the floating player, tapping the video first when its controls are hidden. */
    public static void pressPlayer(int id) {
        if (window(id) == null) {
            tap(window(R.id.play_video_texture), 0.05f, 0.95f);
        }
        tap(window(id));
    }

    /** A finger tap on the middle of the view, as its window gets it (at the view's place on the screen). */
    public static void tap(View view) {
        tap(view, 0.5f, 0.5f);
    }

    /** A finger tap on the view at the given fractions of its width and height. */
    public static void tap(View view, float fx, float fy) {
        drag(view, fx, fy, 0, 0, 0);
    }

    /**
     * A finger put on the view (at fractions of its size), held for holdMillis, moved by dx, dy
     * in small steps and lifted, as the view's window gets it.
     */
    public static void drag(View view, float fx, float fy, long holdMillis, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View root = view.getRootView();
        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        touch(root, rootAt, down, MotionEvent.ACTION_DOWN, x, y);
        Host.idle(holdMillis);
        for (int step = 1; step <= 10 && (dx != 0 || dy != 0); step++) {
            touch(root, rootAt, down, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10);
            Host.idle(30);
        }
        touch(root, rootAt, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        Host.idle(500);
    }

    private static void touch(View root, int[] rootAt, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.offsetLocation(-rootAt[0], -rootAt[1]);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** What the stand-in backend answers this user for GET path (a route of the app's REST API). */
    public static String backend(String path) throws Exception {
        return call("GET", path, UserProfileStore.getUserLanguage(), null);
    }

    /** One request to the stand-in backend as the holder of token (another device, or none). */
    public static String call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("lanvino.backend.url") + "/" + path
                + (token == null ? "" : "?token=" + token)).openConnection();
        http.setRequestMethod(method);
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A friend: another user signs up on their device naming this user as a friend, and this user
     * adds them back (their friend request as the backend takes it); waits until the app stored
     * the friend. Returns the friend's {user id, token}.
     */
    public static String[] friend(String nickname) throws Exception {
        JsonObject user = JsonParser.parseString(call("POST", "user", null, "{\"nickname\":\"" + nickname
                + "\",\"device_id\":\"" + nickname + "\",\"friends\":[\"" + UserProfileStore.getUserRegion() + "\"]}"))
                .getAsJsonObject();
        String id = user.get("user_id").getAsString();
        call("PUT", "friend/" + id, UserProfileStore.getUserLanguage(), "{}");
        Host.waitFor(() -> {
            UserInfo stored = DatabaseHelper.getInstance().getUser(id);
            return stored != null && stored.getNotifyLevel() == 1;
        }, 10000);
        return new String[] {id, user.get("token").getAsString()};
    }

    /** The friend's text to this user, sent from the friend's device. */
    public static void say(String[] friend, String text) throws Exception {
        call("POST", "msg/" + UserProfileStore.getUserRegion(), friend[1], "{\"uuid\":\"" + UUID.randomUUID()
                + "\",\"text\":\"" + text + "\"}");
    }

    /** The texts of the friend's conversation with this user, as the friend's device reads them. */
    public static List<String> conversation(String[] friend) throws Exception {
        List<String> texts = new ArrayList<>();
        for (JsonElement message : JsonParser.parseString(call("GET", "msg/" + UserProfileStore.getUserRegion()
                + "/latest", friend[1], null)).getAsJsonArray()) {
            JsonElement text = message.getAsJsonObject().get("text");
            texts.add(text == null ? null : text.getAsString());
        }
        return texts;
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
