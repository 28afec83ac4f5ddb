/*
 * Does process-wide setup and tracks whether the app is in the foreground. onCreate stores the
 * singleton, starts crash reporting and the external SDKs, and runs a one-time preferences
 * migration. A lifecycle callback forwards each activity resume and pause to static handlers. A
 * pause starts a one-second timer that marks the app as backgrounded, and a resume within that
 * second cancels it, so switching between activities does not flip the state. The static helpers
 * read that state and the current activity, post work to the main thread and convert between dp
 * and px.
 */
package com.lanvino.Controllers.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanvino.Controllers.Services.RemoteRequest.RemoteDJService;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.Bots.prompts.base.BotPrompt;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.billing.BillingManager;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.preferences.AppPreferences;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main Application Instance
 *
 */
public class OneTalkApplication extends MultiDexApplication {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * getInstance returns null until onCreate runs, and the dp/px helpers would then throw a
     * NullPointerException.
     */
    private static OneTalkApplication instance = null;

    private static Activity currentActivity = null;
    /**
     * Starts true so the first resume counts as coming to the foreground; volatile because other
     * threads read it through isInForeground.
     */
    private static volatile boolean inBackground = true;
    private static Timer idleTimer;
    private static TimerTask idleTask;

    /**
     * Get Application Instance
     *
     * @return the application instance
     */
    public static OneTalkApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        instance = this;
        setStrictMode(false);
        // Registered during onCreate, so the first activity resume already reaches
        // onActivityResumed.
        registerActivityLifecycleCallbacks(foregroundTracker);

        ReportTracker.getInstance();

        /*
         * Init External Services
         */
        try {
            FacebookSdk.sdkInitialize(this);
            AppEventsLogger.activateApp(this);

            // Asks Firebase for a token only when none is stored; any exception from this SDK
            // setup is swallowed so startup continues.
            if (TextUtils.isEmpty(UserProfileStore.getFcmToken())) {
                FirebaseInstanceId.getInstance().getToken();
            }
        } catch (Exception ignored) {
        }

        SpeechManager.getInstance();

        if (AppPreferences.getInstance().isBotsRemoteDjServiceStart()) {
            RemoteDJService.restart(this);
        }
        
        BillingManager.connectThen(null);

        runStartupMigration();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        android.support.multidex.MultiDex.install(this);
    }

    private void setStrictMode(boolean enabled) {
        if (enabled) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                                               .detectDiskReads()
                                               .detectDiskWrites()
                                               .detectNetwork()   // or .detectAll() for all detectable problems
                                               .penaltyLog()
                                               .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                                           .penaltyLog()
                                           .penaltyDeath()
                                           .build());
        }
    }

    /**
     * Does nothing when the stored value equals the installed version code. Otherwise
     * resetUpdateCheck runs, preceded by the wombat file migration only when the stored value is
     * 0.
     */
    private void runStartupMigration() {
        long lastUpdated = AppUpdateHelper.getLastCheckTime();
        if (lastUpdated != AppUpdateHelper.getInstalledVersionCode()) {
            if (lastUpdated == 0) {
                migrateWombatState();
            }
            AppUpdateHelper.resetUpdateCheck();
        }
    }

    /**
     * Moves the prompt text from the JSON file into preferences. The file is deleted even when
     * parsing gives null, so a bad file is not read again on a later start.
     */
    private void migrateWombatState() {
        final File file = getFileStreamPath("wombat_state.json");
        if (file.exists()) {
            String json = FileUtils.readTextFile("wombat_state.json");
            BotPrompt botPrompt = GsonHelper.fromJson(json, BotPrompt.class);
            if (botPrompt != null) {
                AppPreferences.getInstance().setBotsStateWombat(botPrompt.getText());
            }
            file.delete();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handle App Foreground & Background
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Hands every activity's resume and pause to the static handlers below.
     */
    private final ActivityLifecycleCallbacks foregroundTracker = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            OneTalkApplication.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            OneTalkApplication.onActivityPaused(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static void onActivityResumed(Activity activity) {
        currentActivity = activity;
        // Only the change from background to foreground calls onAppForeground; stopIdleTimer then
        // clears the flag.
        if (inBackground) {
            onAppForeground();
        }
        stopIdleTimer();
    }

    public static void onActivityPaused(Activity activity) {
        // The paused activity stays current until another one resumes, so getCurrentActivity can
        // return an activity that is no longer visible.
        currentActivity = activity;
        restartIdleTimer();
    }

    /**
     * Each pause replaces both the Timer and its task, so only the latest pause can mark the app
     * as backgrounded.
     */
    private static void restartIdleTimer() {
        if (idleTask != null) {
            idleTask.cancel();
        }
        if (idleTimer != null) {
            idleTimer.cancel();
        }

        idleTimer = new Timer();
        idleTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only hands off to the main thread, where the identity check
                // drops the run if a resume or a later pause has replaced idleTask. Example: a
                // pause at 0 ms and a resume at 400 ms set idleTask to null, so a callback already
                // queued to the main thread does nothing.
                final TimerTask task = this;
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (idleTask == task) {
                            OneTalkApplication.onAppBackground();
                            inBackground = true;
                        }
                    }
                });
            }
        };
        idleTimer.schedule(idleTask, 1000); // background after 1s
    }

    private static void stopIdleTimer() {
        if (idleTask != null) {
            idleTask.cancel();
            // Setting the task to null is what lets an already-posted timer callback see that it
            // is stale.
            idleTask = null;
        }
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        inBackground = false;
    }

    private static void onAppForeground() {
        
    }

    private static void onAppBackground() {

    }

    /**
     * @return current activity
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * @return true if app is in foreground
     */
    public static boolean isInForeground() {
        return !inBackground;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////
    public static void postToMainThread(Runnable action) {
        // Failures from Handler.post are ignored, so a dropped action is never reported.
        try {
            mainHandler.post(action);
        } catch (Exception ignored) {
        }
    }

    //根据手机的分辨率从 dp 的单位 转成为 px
    public static int dpToPx(int dp) {
        // Truncates rather than rounds: 10 dp at density 2.75 is 27.5, which becomes 27 px.
        float scale = getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    //根据手机的分辨率从 px 的单位 转成为 dp
    public static int pxToDp(int px) {
        // Also truncates: 100 px at density 3.0 gives 33 dp.
        float den = getInstance().getResources().getDisplayMetrics().density;
        return (int) (px / den);
    }
}
