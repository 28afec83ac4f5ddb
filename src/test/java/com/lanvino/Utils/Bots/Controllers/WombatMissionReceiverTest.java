/*
 * Checks WombatMissionReceiver by replaying its alarms against a mission that
 * WombatMissionManagerTest.giveMission sets up for a new friend. After each alarm the test reads
 * three things: the friend's conversation, the English love terms loaded by RemoteConfigSync, and
 * the report in Wombat's chat. Notes are expected to arrive in order, so note n is the n-th
 * message Bea has received.
 */
package com.lanvino.Utils.Bots.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.Bots.Managers.WombatMissionManagerTest;
import com.lanvino.core.model.term.IntroTerm;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;

/**
 * Each alarm of a Wombat mission sends the friend another love note from the term repo and
 * Wombat reports it in its chat; after the last one the mission is complete.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WombatMissionReceiverTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void eachAlarmSendsTheFriendANoteUntilTheMissionIsComplete() throws Exception {
        JsonObject bea = WombatMissionManagerTest.giveMission(Users.signUp());
        for (int note = 1; note <= 3; note++) {
            // Host.alarm is expected to return true for each of the three scheduled notes, and
            // false once they are used up, as checked after the loop.
            assertTrue(Host.alarm(WombatMissionReceiver.class));
            List<String> received = Users.conversation(bea);
            assertEquals(note, received.size());
            // Index note - 1 is the newest message: on the second pass the size is 2 and get(1) is
            // the second note.
            String sent = received.get(note - 1);
            assertTrue(sent, isLoveNote(sent));
            // The report is formatted with "Bea" and the exact note text, so a report naming a
            // different note fails this check.
            assertTrue(WombatMissionManagerTest.wombatSaid().contains(
                    RuntimeEnvironment.getApplication().getString(R.string.bot_wombat_exeMission_report, "Bea", sent)));
        }
        assertFalse(Host.alarm(WombatMissionReceiver.class));
        // Putting the three texts into a set checks that they differ: a repeated note would leave
        // a set of size 2.
        assertEquals(3, new HashSet<>(Users.conversation(bea)).size());
        List<String> said = WombatMissionManagerTest.wombatSaid();
        // The done text must be the last entry of Wombat's chat, so it has to come after the third
        // report.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bot_wombat_setStart_done), said.get(said.size() - 1));
    }

    /**
     * A text counts as a note when it ends with the word of any English term in the love repo; if
     * no term matches, the result is false.
     */
    private static boolean isLoveNote(String text) {
        for (IntroTerm term : RemoteConfigSync.loadLove().findByLanguage(RemoteConfigSync.LocaleCode.ENGLISH)) {
            if (text.endsWith(term.getWord())) {
                return true;
            }
        }
        return false;
    }
}
