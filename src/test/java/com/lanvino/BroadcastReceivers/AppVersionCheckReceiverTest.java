package com.lanvino.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.lanvino.Controllers.Activities.AboutActivity;
import com.lanvino.Controllers.Activities.BlockActivity;
import com.lanvino.host.Users;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * The periodic update check the boot schedules: while Remote Config keeps this version it
 * does nothing; once Remote Config's minimum version reaches this one, the check ends the app's
 * process in the background, or shows the block screen over the app's screen in front.
 */
@RunWith(AppRunner.class)
public class AppVersionCheckReceiverTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void checkEndsTheAppInTheBackgroundOnceItsVersionIsBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.follow(1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.follow(1000);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        Users.call("PUT", "remote_config", null, "{\"app_version_min\":2,\"app_version_latest\":3}");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(Host.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 3000));

        // With a screen of the app in front, the check shows the block screen instead.
        Host.launch(new Intent(app, AboutActivity.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(BlockActivity.class, Host.follow(1500).getClass());
    }
}
