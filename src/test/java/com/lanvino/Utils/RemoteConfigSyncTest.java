package com.lanvino.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.lanvino.host.Users;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The term repos the sync names are fetched (GET /get_term_repo) and saved as JSON files with
 * their versions; a later sync fetches again only the repos whose version differs.
 */
@RunWith(AppRunner.class)
public class RemoteConfigSyncTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void reposAreFetchedWhenTheirVersionDiffers() throws Exception {
        Users.signUp();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences preferences = AppPreferences.getInstance();
        assertTrue(Host.waitFor(() -> "1".equals(preferences.getRepoLoveVersion()), 3000));
        assertEquals("1", preferences.getRepoIntroVersion());
        assertNotNull(RemoteConfigSync.loadLove());
        assertNotNull(RemoteConfigSync.getDjRecommendation());

        assertTrue(app.getFileStreamPath("repo_intro.json").delete());
        assertTrue(app.getFileStreamPath("repo_love.json").delete());
        preferences.setRepoLoveVersion("0");
        // Another user adds this one: the push makes the app sync.
        JsonObject bea = Users.create("Bea");
        Users.call("PUT", "friend/" + UserProfileStore.getUserId(), bea.get("token").getAsString(), null);

        assertTrue(Host.waitFor(() -> app.getFileStreamPath("repo_love.json").exists(), 5000));
        assertEquals("1", preferences.getRepoLoveVersion());
        assertFalse(app.getFileStreamPath("repo_intro.json").exists());
    }
}
