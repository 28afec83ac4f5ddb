/*
 * Tests mission scheduling through the UI and provides two helpers that WombatMissionReceiverTest
 * reuses. giveMission drives the main screen and the mission dialogs; wombatSaid reads Wombat's
 * chat from the local database. The test takes clock readings on either side of giveMission to
 * bound the first alarm. It then reads the alarms Robolectric's shadow AlarmManager holds, keeping
 * only those aimed at WombatMissionReceiver. Finally it cancels from Wombat's chat and expects
 * none of those alarms left, plus a cancel message.
 */
package com.lanvino.Utils.Bots.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.Controllers.WombatMissionReceiver;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A mission given to Wombat on its bot page (the friend picked, three times, every 15
 * minutes, in 10 minutes) sets one alarm per note and Wombat repeats the mission in its chat;
 * cancelled before it starts, the alarms are gone.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WombatMissionManagerTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }
    /**
     * One minute in milliseconds, used both to bound the first trigger and to turn gaps into whole
     * minutes.
     */
    private static final long MINUTE = 60000;

    @Test
    public void missionSetsOneAlarmPerNoteUntilCancelled() throws Exception {
        MainActivity main = Users.signUp();
        // The mission is applied at some moment inside giveMission, so the first trigger must fall
        // within 10 minutes of the before..after window rather than of a single instant.
        long before = System.currentTimeMillis();
        giveMission(main);
        long after = System.currentTimeMillis();
        List<Long> triggers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : wombatAlarms()) {
            triggers.add(alarm.getTriggerAtMs());
        }
        // Sorting makes triggers.get(0) the earliest trigger, whatever order the shadow lists the
        // alarms in.
        Collections.sort(triggers);
        assertEquals(3, triggers.size());
        long first = triggers.get(0);
        assertTrue(first >= before + MINUTE * 10 && first <= after + MINUTE * 10);
        List<Long> minutesApart = new ArrayList<>();
        for (long trigger : triggers) {
            // Rounding to whole minutes absorbs small timing drift: a trigger 900000 ms after the
            // first gives 15, and one at 1800000 ms gives 30.
            minutesApart.add(Math.round((trigger - first) / (double) MINUTE));
        }
        assertEquals(Arrays.asList(0L, 15L, 30L), minutesApart);
        List<String> said = wombatSaid();
        // The setDone text is formatted with the friend, the count, the interval and the delay as
        // the dialog set them.
        assertTrue(said.contains(RuntimeEnvironment.getApplication().getString(R.string.bot_wombat_setDone,
                "Bea", "3 times", "every 15 minutes", "in 10 minutes")));
        assertTrue(said.contains(RuntimeEnvironment.getApplication().getString(R.string.bot_wombat_waitMission)));

        Steps.waitFor(main.getWindow().getDecorView(), main.getString(R.string.bot_wombat_btn_cancelMission)).performClick();
        Host.follow(1500);
        // Only alarms aimed at WombatMissionReceiver are checked, so any other alarm the app keeps
        // does not affect this.
        assertTrue(wombatAlarms().isEmpty());
        // The cancel message is polled with Host.waitFor for up to 5000 ms instead of being read
        // once.
        assertTrue(Host.waitFor(() -> wombatSaid().contains(main.getString(R.string.bot_wombat_setStart_cancelMissionWait)), 5000));
    }

    /**
     * With a new friend, enables Wombat on the signed-up user's main screen and gives it a mission:
     * three notes to the friend, every 15 minutes, from 10 minutes on. Returns the friend.
     */
    public static JsonObject giveMission(MainActivity main) throws Exception {
        JsonObject bea = Users.friend("Bea");
        ViewPager bots = main.findViewById(R.id.bot_list_view_pager);
        // Switches the bots pager to item 1 before the decor view is searched for the setup
        // button.
        bots.setCurrentItem(1);
        Host.follow(1500);
        Steps.find(main.getWindow().getDecorView(), main.getString(R.string.bot_inital_btn)).performClick();
        Host.follow(1500);
        Steps.waitFor(main.getWindow().getDecorView(), main.getString(R.string.bot_btn_checkWombatDb)).performClick();
        Host.follow(1500);
        // Finishes the activity that is current after the database check, so the start button is
        // then looked for on main's window.
        Host.current().get().finish();
        Host.follow(1500);
        Steps.waitFor(main.getWindow().getDecorView(), main.getString(R.string.bot_wombat_setStart_btn)).performClick();
        Host.follow(1500);

        // Steps.dialog() is called again after each step: mission keeps the mission dialog, while
        // chooser is the user chooser that opens over it.
        Dialog mission = Steps.dialog();
        mission.findViewById(R.id.dialog_wombat_assign_mission_user_area).performClick();
        Host.idle(500);
        Dialog chooser = Steps.dialog();
        RecyclerView users = chooser.findViewById(R.id.user_chooser_content);
        // Only rows attached to the RecyclerView are visited, so Bea must be among the laid-out
        // rows; every row whose views contain "Bea" is clicked.
        for (int i = 0; i < users.getChildCount(); i++) {
            if (Steps.find(users.getChildAt(i), "Bea") != null) {
                users.getChildAt(i).performClick();
            }
        }
        chooser.findViewById(R.id.user_chooser_btn_apply).performClick();
        Host.idle(500);
        ((Spinner) mission.findViewById(R.id.dialog_wombat_assign_mission_times)).setSelection(1);
        ((Spinner) mission.findViewById(R.id.dialog_wombat_assign_mission_from_time)).setSelection(1);
        // These spinner positions, with the interval spinner left as it is, are what
        // missionSetsOneAlarmPerNoteUntilCancelled expects to read back as three times, every 15
        // minutes, in 10 minutes.
        mission.findViewById(R.id.dialog_wombat_assign_mission_btn_apply).performClick();
        Host.idle(500);
        // A confirmation dialog follows the mission dialog, and giveMission returns only after it
        // is applied.
        Steps.dialog().findViewById(R.id.dialog_btn_apply).performClick();
        Host.follow(1500);
        return bea;
    }

    /** The texts of Wombat's chat, the user's and Wombat's. */
    public static List<String> wombatSaid() {
        List<String> texts = new ArrayList<>();
        // Messages come from the room tagged by BotType.BOT_WOMBAT, in the order the database
        // returns them; callers use contains or the last element.
        for (Message2 message : DatabaseHelper.getInstance().getMessagesForRoom(BotType.BOT_WOMBAT.getTag())) {
            texts.add(message.getText());
        }
        return texts;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> wombatAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> wombat = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped so shadowOf is never given null; of the
            // rest, only those whose saved intent names WombatMissionReceiver are kept.
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent()
                    .getClassName().equals(WombatMissionReceiver.class.getName())) {
                wombat.add(alarm);
            }
        }
        return wombat;
    }
}
