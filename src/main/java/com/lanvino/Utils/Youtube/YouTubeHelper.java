/*
 * Static helpers for the YouTube code. They cache the data API keys and pick a random or next key
 * index, and they open a video in the app with a web fallback. They also mark a video list as
 * prefixed JSON inside a message string, and wrap stored player preferences. The repository starts
 * with randomKeyIndex and advances with nextKeyIndex, and both read the same cached array from
 * getApiKeys.
 */
package com.lanvino.Utils.Youtube;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.preferences.AppPreferences;

import java.util.List;
import java.util.Random;

public class YouTubeHelper {

    /**
     * Evaluated once when the class initializes, so a later flag change in the same process does
     * not switch playlists.
     */
    final static String DEFAULT_PLAYLIST_ID = FeatureFlags.isAlternatePlaylistEnabled() ? "PLFgquLnL59amN9tYr7o2a60yFUfzQO3sU" : "PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI";
    private static String[] apiKeys = null;

    public static final int[] KEY_ORDER = {94, 18, 43, 5, 36, 17, 22};

    /**
     * Keys come from one preference string separated by ",,,". The split array is cached for the
     * life of the process, and any exception while reading caches an empty array, so later
     * preference changes are never picked up.
     */
    static String[] getApiKeys() {
        if (apiKeys == null) {
            try {
                apiKeys = AppPreferences.getInstance().getYoutubeDataV3ApiKeys().split(",,,");
            } catch (Exception ex) {
                apiKeys = new String[0];
            }
        }
        return apiKeys;
    }

    static int randomKeyIndex() {
        // Needs at least one key, since taking the modulo of a zero length throws
        // ArithmeticException. Example: nextInt gives 57 with 3 keys, so 57 % 3 = 0.
        return new Random(System.currentTimeMillis()).nextInt(100) % getApiKeys().length;
    }

    static int nextKeyIndex(int currentIndex) {
        // Wraps back to the first key: with 3 keys, index 2 gives 0.
        return (currentIndex + 1 < getApiKeys().length) ? currentIndex + 1 : 0;
    }

    public static String getWebVideoUrl(String videoId) {
        return String.format(OneTalkApplication.getInstance().getString(R.string.youtube_web_video_url), videoId);
    }

    public static String getAppVideoUri(String videoId) {
        return String.format(OneTalkApplication.getInstance().getString(R.string.youtube_app_video_uri), videoId);
    }

    public static void openVideo(String videoId) {
        Intent youtubeAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAppVideoUri(videoId)));
        Intent youtubeWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getWebVideoUrl(videoId)));

        if (!IntentHelper.startIntentSafely(youtubeAppIntent)) {
            IntentHelper.startIntentSafely(youtubeWebIntent);
        }
    }
    
    public static String encodeVideoList(List<YouTubeVideo> videoList) {
        // isEncodedVideoList finds such messages by this prefix, and the Gson JSON of the list
        // follows it directly.
        return "OneTalkYouTubeVideo!@#$%^&*()_" + GsonHelper.toJson(videoList);
    }

    public static boolean isEncodedVideoList(String message) {
        return (!TextUtils.isEmpty(message) && message.startsWith("OneTalkYouTubeVideo!@#$%^&*()_"));
    }

    public enum VideoType {TYPE_NORMAL, TYPE_ON_DEMAND, TYPE_ON_DEMAND_AUTO_PLAY, TYPE_FAVORITE_LIST, TYPE_DEMO, TYPE_DJ_RECOMMEND, TYPE_REMOTE_DJ, TYPE_LAUNCH_FROM_YOUTUBE}

    public static RepeatMode getVideoRepository(){
        return AppPreferences.getInstance().getYoutubeRepeatMode();
    }
    public static void setVideoRepository(RepeatMode repeatMode){
        AppPreferences.getInstance().setYoutubeRepeatMode(repeatMode);
    }
    public static boolean isPlayerEnabled(){
        return AppPreferences.getInstance().isYoutubeShareIconNew();
    }
    public static void setPlayerEnabled(boolean _value){
        AppPreferences.getInstance().setYoutubeShareIconNew(_value);
    }
    public enum RepeatMode {
        None,Single,List;
        public static RepeatMode parseRepeatMode(String mode){
            RepeatMode pmode;
            try{
                // valueOf is case-sensitive and throws on null or an unknown name, so both
                // "single" and null yield List.
                pmode = RepeatMode.valueOf(mode);
            }catch (Exception e){
                pmode = RepeatMode.List;
            }
            return pmode;
        }
    }
}
