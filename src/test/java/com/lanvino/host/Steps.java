package com.lanvino.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.bot.FriendVoiceFragment;
import com.lanvino.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's hands on the screens in the tests: finding what a screen shows (texts, icon-font
 * icons, list rows, dialogs, the windows the app puts over other apps), clicks, taps and drags
 * as the windows get them, speaking to the recognizer, and the screens the app starts next.
 */
public final class Steps {
    private Steps() {
    }

    /** The launcher's intent for the app. */
    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanvino");
    }

    /** Clicks the view with the id and follows the app; returns the screen then on top. */
    public static Activity click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return Host.follow(1500);
    }

    /** The shown view under root with this text, or null. */
    public static View find(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits up to 5 s for a shown view under root with this text (a bot's button appears late); returns it or null. */
    public static View waitFor(View root, CharSequence text) {
        Host.waitFor(() -> find(root, text) != null, 5000);
        return find(root, text);
    }

    /** The shown view under root whose text is the glyph of the icon (an icon-font hex string resource), or null. */
    public static View icon(View root, int iconRes) {
        return find(root, String.valueOf((char) Integer.parseInt(root.getContext().getString(iconRes), 16)));
    }

    /** Clicks that icon. */
    public static void clickIcon(View root, int iconRes) {
        View icon = icon(root, iconRes);
        if (icon == null) {
            throw new AssertionError("no icon " + root.getContext().getResources().getResourceEntryName(iconRes));
        }
        icon.performClick();
    }

    /** The row of the list that shows the name. */
    public static View row(RecyclerView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    /** The dialog shown last. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the action button of the screen's toolbar (BaseActivity builds it without ids). */
    public static void clickToolbarAction(Activity screen) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(3).performClick();
    }

    /**
     * Lets the app run until it starts a screen and returns that screen's intent, not opening it
     * (the screen is left to its own tests).
     */
    public static Intent nextScreen() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Host.waitFor(() -> app.peekNextStartedActivity() != null, 5000);
        return app.getNextStartedActivity();
    }

    /**
     * The screen on top has finished: hands its result back to the screen that started it for a
     * result, as Android does.
     */
    public static void returnResult(Activity caller) {
        Activity done = Host.current().get();
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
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
     * A finger put on the view (at fractions of its size), held for holdMillis (a tap: lifted at
     * once, with nothing run in between), moved by dx, dy in small steps and lifted, as the view's
     * window gets it.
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
        if (holdMillis > 0) {
            Host.idle(holdMillis);
        }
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

    /** Types a request to the DJ bot on the bot page, as its keyboard button offers. */
    public static void askDj(MainActivity main, String text) throws Exception {
        clickIcon(main.getWindow().getDecorView(), R.string.ic_keyboard_black);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dialog_black_message_send_text_input)).setText(text);
        dialog.findViewById(R.id.dialog_black_message_send_text_btn_apply).performClick();
        Host.follow(3000);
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

    /**
     * The user taps the friend's avatar, speaks the text into Android's recognizer when it is
     * ready and taps the emotion at the given place of the menu to send (-1: no emotion; the
     * recognizer ends at the silence after the speech).
     */
    public static void speak(MainActivity main, FriendVoiceFragment page, String text, int emotion) throws Exception {
        tap(page.getView().findViewById(R.id.friend_avatar));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Host.idle(300);
        if (emotion >= 0) {
            tap(main.getEmotionsView().getChildAt(emotion));
        }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        recognizer.triggerOnResults(results);
        Host.follow(2000);
    }
}
