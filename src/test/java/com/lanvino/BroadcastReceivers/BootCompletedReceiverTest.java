package com.lanvino.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;

/**
 * After a boot the receiver starts OneTalkServer, which schedules the update check
 * every three hours, from the next hour of server time that is a multiple of three; once the server is stopped,
 * its restart broadcast reaches the receiver, which starts it again.
 */
@RunWith(AppRunner.class)
public class BootCompletedReceiverTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void bootStartsTheServerThatSchedulesTheUpdateCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.follow(1000);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AppVersionCheckReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(3 * 3600 * 1000L, alarm.getIntervalMs());
        // in server time: the device's clock less the offset of the app's time sync
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs() - OneTalkServer.getTimeOffset());
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) % 3);
        assertEquals(0, at.get(Calendar.MINUTE));

        // The app swiped away: the server stops, and its restart broadcast starts it again.
        Host.removeTask();
        assertFalse(listensForScreenOff(app));
        Host.follow(1500);
        assertTrue(listensForScreenOff(app));
    }

    private static boolean listensForScreenOff(Application app) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith(OneTalkServer.class.getName())
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) {
                return true;
            }
        }
        return false;
    }
}
