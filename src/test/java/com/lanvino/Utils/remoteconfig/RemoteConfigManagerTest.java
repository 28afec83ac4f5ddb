package com.lanvino.Utils.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanvino.host.Users;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * At the app's start the Remote Config values (limits, API keys, versions, settings) are
 * fetched into the preferences; a key the console leaves out keeps the value stored before.
 */
@RunWith(AppRunner.class)
public class RemoteConfigManagerTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void startFetchesTheConsoleValuesIntoThePreferences() throws Exception {
        // This must happen before the launch because the values are fetched at start. The keys
        // string keeps its empty entries, and the assertion below shows it is stored as sent,
        // without being split.
        Users.call("PUT", "remote_config", null, "{\"limit_lyrics_friends\":5,\"youtube_data_v3_api_keys\":\"key-a,,,key-b\","
                + "\"bot_list_version\":\"7\",\"player_pause_when_screen_off\":false,\"app_version_latest\":3}");
        Host.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanvino"));

        AppPreferences preferences = AppPreferences.getInstance();
        assertEquals(5, preferences.getLimitLyricsFriends());
        assertEquals("key-a,,,key-b", preferences.getYoutubeDataV3ApiKeys());
        assertEquals("7", preferences.getBotListVersionSynced());
        assertFalse(preferences.isPlayerPauseWhenScreenOff());
        assertEquals(3, preferences.getAppVersionLatest());
        // limit_recognize_count is absent from the document sent above, so this value was not set
        // by this fetch.
        assertEquals(100, preferences.getLimitRecognizeCount());
    }
}
