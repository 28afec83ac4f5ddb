package com.lanvino.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.lanvino.Controllers.Services.OneTalkServer.NotificationListener;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.StandInBackend;

/**
 * The part of Android that the app needs around it under Robolectric: the stand-in backend and
 * the settings that point the app at it, the bound OneTalkServer, the services the app starts,
 * and the activities it starts one after the other. Used by the start command and the tests.
 */
public final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The services that have had a start (onStartCommand). */
    private static final Set<Class<?>> hadStart = new HashSet<>();
    /** The app's service connections seen so far: each of its binds brings one of its own. */
    private static final Set<ServiceConnection> connections = Collections.newSetFromMap(new IdentityHashMap<>());
    private static ActivityController<? extends Activity> current;
    /** The activities below the current one, the one right below it first. */
    private static final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    private static Intent lastOutside;

    private Host() {
    }

    /**
     * Starts the stand-in backend (once) and binds OneTalkServer for every bindService call.
     */
    public static void start() throws Exception {
        StandInBackend.start();
        keepOffTheNetwork();
        services.clear();
        hadStart.clear();
        connections.clear();
        current = null;
        below.clear();
        lastOutside = null;
        // The device's media player plays whatever stream it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The network is up, as the device tells each receiver of it as it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        OneTalkServer server = (OneTalkServer) service(OneTalkServer.class, new Intent(app, OneTalkServer.class)).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OneTalkServer.class), server.onBind(new Intent(app, OneTalkServer.class)));
    }

    /**
     * No network outside 127.0.0.1: HTTP(S) requests to other hosts (lyrics pages, thumbnails)
     * go to a local port where nothing listens and fail there; 127.* stays direct.
     */
    private static void keepOffTheNetwork() throws java.io.IOException {
        if (System.getProperty("https.proxyHost") == null) {
            int port;
            try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                port = closed.getLocalPort();
            }
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(port));
            }
        }
    }

    /**
     * Launches an activity and then follows the activities it starts, as the user sees them;
     * returns the one on top.
     */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (onTop(cls, intent)) {
            // A singleTop/singleTask activity on top gets the intent instead of a new instance.
            current.pause().newIntent(intent).resume();
        } else {
            current = Robolectric.buildActivity(cls, intent).setup();
        }
        return follow();
    }

    /**
     * The user leaves the app with the back key: every screen still open is finished and
     * destroyed, the top one first. The app's process and data stay.
     */
    public static void close() {
        for (; current != null; current = below.poll()) {
            current.get().finish();
            current.close();
        }
        Host.idle(200);
    }

    /** {@link #follow(long)} until nothing moved for 5 s, the longest wait of the start screen. */
    public static Activity follow() throws Exception {
        return follow(5000);
    }

    /**
     * Lets the app run until nothing moved for the given time, running the services it starts (a
     * bound service gets one start, the one the device gives it) and moving to the activities it
     * starts (a singleTop or singleTask screen already open gets the new intent instead); returns
     * the activity on top.
     */
    public static Activity follow(long quietMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (long quiet = 0; quiet < quietMillis; ) {
            idle(200);
            boolean moved = false;
            Intent started;
            int binds = newBinds(shadowApp);
            while ((started = shadowApp.getNextStartedService()) != null) {
                // Robolectric records binds among the started services; they all go to OneTalkServer.
                boolean bind = binds > 0 && new ComponentName(app, OneTalkServer.class).equals(started.getComponent());
                binds -= bind ? 1 : 0;
                runService(started, bind);
                moved = true;
            }
            if ((started = shadowApp.getNextStartedActivity()) != null) {
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    if (onTop(cls, started)) {
                        // singleTop / singleTask: the running screen gets the intent.
                        current.pause().newIntent(started).resume();
                    } else {
                        if (current != null && !current.get().isFinishing()) {
                            below.push(current);
                        }
                        current = Robolectric.buildActivity(cls, started).setup();
                    }
                } else {
                    outside(app, started);
                }
                moved = true;
            } else if (current != null && current.get().isFinishing() && !below.isEmpty()) {
                back();
                moved = true;
            }
            quiet = moved ? 0 : quiet + 200;
        }
        return current == null ? null : current.get();
    }

    /**
     * Whether a running cls takes the intent instead of a new instance, as Android decides: a
     * singleTop or singleTask one on top, or a singleTask one (singleTop with
     * FLAG_ACTIVITY_CLEAR_TOP) further down, which is then on top as the screens above it close.
     */
    private static boolean onTop(Class<? extends Activity> cls, Intent intent) throws Exception {
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        if (current == null || mode == ActivityInfo.LAUNCH_MULTIPLE) {
            return false;
        }
        if (current.get().getClass() == cls && !current.get().isFinishing()) {
            return true;
        }
        if (mode == ActivityInfo.LAUNCH_SINGLE_TOP && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        for (ActivityController<? extends Activity> open : below) {
            if (open.get().getClass() == cls && !open.get().isFinishing()) {
                for (; current != open; current = below.pop()) {
                    current.get().finish();
                    current.close();
                }
                return true;
            }
        }
        return false;
    }

    /** The user swipes the app away from the recent tasks: each running service hears it. */
    public static void removeTask() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.get().onTaskRemoved(current == null ? null : current.getIntent());
        }
    }

    /** The last screen outside the app that the app opened (a system screen, another app), or null. */
    public static Intent lastOutside() {
        return lastOutside;
    }

    /**
     * The next alarm the app set for the receiver goes off now (the device's clock is not moved);
     * then the app runs as in {@link #follow(long)}. Returns false when none is set.
     */
    public static boolean alarm(Class<? extends BroadcastReceiver> receiver) throws Exception {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<>(alarms.getScheduledAlarms());
        Collections.sort(set);
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            ComponentName target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && target.getClassName().equals(receiver.getName())) {
                alarms.fireAlarm(alarm);
                follow(1500);
                return true;
            }
        }
        return false;
    }

    /** The instance of a service the app started, or null if it never ran. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** The activity on top, as the last {@link #follow()} left it. */
    public static ActivityController<? extends Activity> current() {
        return current;
    }

    /**
     * Lets about the given time pass: real time for the app's network threads, and the same on
     * Robolectric's clock, which runs the main looper and the delayed tasks of the other loopers.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds or the timeout passes; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * A screen outside the app: the system settings screens grant what they are for, as a user
     * would there, and the user comes back to the app's screen.
     */
    private static void outside(Application app, Intent intent) {
        System.out.println("outside the app: " + intent);
        lastOutside = intent;
        if (Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.equals(intent.getAction())) {
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, NotificationListener.class).flattenToString());
        } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
        }
        if (current != null && !current.get().isFinishing()) {
            current.pause().resume();
        }
    }

    /** The binds of the app since the last look, counted by their new service connections. */
    private static int newBinds(ShadowApplication shadowApp) {
        int binds = 0;
        for (List<ServiceConnection> seen : List.of(shadowApp.getBoundServiceConnections(), shadowApp.getUnboundServiceConnections())) {
            for (ServiceConnection connection : seen) {
                binds += connections.add(connection) ? 1 : 0;
            }
        }
        return binds;
    }

    /** Runs onStartCommand for a start, and for a bind only if the service has had no start yet. */
    private static void runService(Intent intent, boolean bind) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
        if (hadStart.add(cls) || !bind) {
            service(cls, intent).withIntent(intent).startCommand(0, 1);
        }
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /**
     * The current activity has finished: the one below it gets its result (if it started it for
     * one) and comes to the front again.
     */
    private static void back() {
        ShadowActivity done = shadowOf(current.get());
        Intent startedWith = current.get().getIntent();
        current.close();
        do {
            current = below.pop();
        } while (current.get().isFinishing() && !below.isEmpty());
        try {
            shadowOf(current.get()).receiveResult(startedWith, done.getResultCode(), done.getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started with startActivity: no result to hand back
        }
        current.pause().resume();
    }
}
