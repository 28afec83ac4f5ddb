package com.lanvino.Utils.Youtube;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue 10: after the app's start, a YouTube search through the app's repository answers with the
 * videos whose titles hold the words searched for.
 */
@RunWith(AppRunner.class)
public class YouTubeVideoRepositoryTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void searchFindsTheVideosOfTheQuery() throws Exception {
        // The app's start fetches the API keys (Remote Config).
        Host.launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanvino"));
        List<YouTubeVideo> found = new ArrayList<>();
        YouTubeVideoRepository.getInstance().searchVideos("rainy piano", null, new YouTubeVideoRepository.VideoListCallback() {
            @Override
            public void onVideosLoaded(ArrayList<YouTubeVideo> videoList) {
                found.addAll(videoList);
            }
        });
        assertTrue(Host.waitFor(() -> !found.isEmpty(), 5000));
        for (YouTubeVideo video : found) {
            assertTrue(video.getTitle(), video.getTitle().toLowerCase().matches(".*(rain|piano).*"));
        }
        assertFalse(found.get(0).getId().isEmpty());
    }
}
