/*
 * Drives one run of the app from system properties: it applies the device qualifiers, starts the
 * host, then launches and follows the launcher or named activity. Typing and clicks then act on
 * the screen on top, and each click is followed until the app is quiet, so later ids are looked up
 * on the screen that click opened. An optional relaunch closes every screen and launches again.
 * The final screen's view tree is then printed and may be drawn to a PNG.
 */
package com.lanvino.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric (run by {@link RunApp}, not a test): the stand-in backend,
 * then the manifest's launcher activity (or -Dapp.activity=CLASS), following the screens it opens.
 * -Dapp.type=ID=TEXT[,ID=TEXT...] types into views, -Dapp.click=ID[,ID...] clicks views one after
 * the other, -Dapp.relaunch=true then opens the launcher activity again (a returning user),
 * -Dapp.screenshot=FILE.png saves the screen, -Dapp.qualifiers sets the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("app.qualifiers", "");
        // Applied before Host.start and the launch so the activities are built with that
        // configuration.
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Host.start();
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        System.out.println("backend: " + System.getProperty("lanvino.backend.url"));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String activityName = System.getProperty("app.activity", "");
        if (!activityName.isEmpty()) {
            // Replaces the launcher intent with an explicit one for the named class in the app's
            // package.
            intent = new Intent().setClassName(app, activityName);
        }
        Activity activity = Host.launch(intent);
        // An unset property splits into one empty string, which has no '=' and is skipped. With
        // limit 2, a pair such as name=a=b sets the text a=b on the view with id name.
        for (String pair : System.getProperty("app.type", "").split(",")) {
            if (pair.contains("=")) {
                String[] kv = pair.split("=", 2);
                View v = activity.findViewById(id(activity, kv[0]));
                System.out.println("type " + kv[0] + ": " + (v instanceof TextView));
                ((TextView) v).setText(kv[1]);
            }
        }
        for (String click : System.getProperty("app.click", "").split(",")) {
            if (!click.isEmpty()) {
                View v = activity.findViewById(id(activity, click));
                System.out.println("click " + click + ": " + (v != null && v.performClick()));
                // The next id is looked up on whatever screen is on top once the app is quiet.
                activity = Host.follow();
            }
        }
        if (Boolean.getBoolean("app.relaunch")) {
            System.out.println("relaunch");
            // Finishes and destroys every open screen but keeps the app's data, so the second
            // launch starts as a returning user.
            Host.close();
            activity = Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
        System.out.println("activity: " + activity.getClass().getName() + " title=" + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        dump(root, 0);

        String shot = System.getProperty("app.screenshot", "");
        if (!shot.isEmpty()) {
            // A decor view of zero width or height falls back to 320x470, since
            // Bitmap.createBitmap rejects a zero size.
            int w = root.getWidth() > 0 ? root.getWidth() : 320;
            int h = root.getHeight() > 0 ? root.getHeight() : 470;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + shot + " (" + w + "x" + h + ")");
        }
    }

    private static int id(Activity activity, String name) {
        // Returns 0 when the app has no id of that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Prints one line per view, indented two spaces per level, then recurses into a ViewGroup's
     * children in order. For example, a visible TextView with id title and text Hi at depth 1
     * prints   TextView id=title text="Hi" [0,24 320x48].
     */
    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" id=0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) {
            sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) {
            sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
