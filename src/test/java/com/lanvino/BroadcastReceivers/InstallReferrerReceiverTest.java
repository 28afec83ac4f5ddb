/*
 * Sends a Play install referrer broadcast that names Bea as the inviter. It checks that every utm
 * value is stored in decoded form and that utm_content is reformatted. After sign-up, it checks
 * that Bea appears among the friends in SQLite.
 */
package com.lanvino.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvino.host.Users;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The Play install referrer's utm_* values are stored (utm_content as an XX-XX-XXXX code);
 * a "go" referrer's code is the inviter's id, who is then the new user's friend at sign-up.
 */
@RunWith(AppRunner.class)
public class InstallReferrerReceiverTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void referrerIsStoredAndTheInviterBecomesAFriendAtSignUp() throws Exception {
        String beaId = Users.create("Bea").get("user_id").getAsString();
        // utm_medium carries Bea's user id with its hyphens removed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=go&utm_medium=" + beaId.replace("-", "")
                        + "&utm_campaign=spring&utm_content=AB12CD34EF&utm_term=music%20bot"));
        // Polls for up to two seconds for the stored referrer, rather than reading the preferences
        // straight after the broadcast.
        assertTrue(Host.waitFor(() -> AppPreferences.getInstance().isInstallReferrerReceived(), 2000));
        assertEquals("go", AppPreferences.getInstance().getInstallReferrer());
        assertEquals("spring", AppPreferences.getInstance().getInstallReferrerUtmCampaign());
        // The ten characters "AB12CD34EF" are stored as "AB-12-CD34": groups of 2, 2 and 4, with
        // the last two characters dropped.
        assertEquals("AB-12-CD34", AppPreferences.getInstance().getInstallReferrerUtmContent());
        // The percent-encoded "%20" is stored as a space.
        assertEquals("music bot", AppPreferences.getInstance().getInstallReferrerUtmTerm());

        Users.signUp();
        assertTrue(Host.waitFor(() -> isFriend(beaId), 5000));
    }

    private static boolean isFriend(String id) {
        for (UserInfo friend : DatabaseHelper.getInstance().getFriends()) {
            // A friend's room id is compared with Bea's user id.
            if (id.equals(friend.getRoomId())) {
                return true;
            }
        }
        return false;
    }
}
