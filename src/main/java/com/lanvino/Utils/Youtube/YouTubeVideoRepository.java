/*
 * Loads YouTube video lists through the YouTube Data API client and passes them to a
 * VideoListCallback. Each public fetch takes a random starting key from YouTubeHelper and posts
 * the request to the BackgroundHandlerThread handler. On an IOException the same request is posted
 * again with the next key, until every key has had one attempt, and then the callback gets null.
 * The callback also gets null when the API returns no items, and it runs on that background
 * thread, not on the caller's. Separate methods build fixed demo lists and start FloatingPlayer
 * with them.
 */
package com.lanvino.Utils.Youtube;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.preferences.AppPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YouTubeVideoRepository {

    /**
     * Read when the class loads, so OneTalkApplication must already exist the first time this
     * class is touched.
     */
    private final static Context appContext = OneTalkApplication.getInstance();
    private static YouTubeVideoRepository instance;
    /**
     * Static, and assigned only by the private constructor. getInstance is the only way to reach
     * that constructor, so the client is built once.
     */
    private static YouTube youTube;

    public static synchronized YouTubeVideoRepository getInstance() {
        if (instance == null) {
            instance = new YouTubeVideoRepository();
        }
        return instance;
    }

    /**
     * The request initializer adds nothing, so each request must carry its own key through setKey.
     * The API is reached at the system property lanvino.backend.url when set (the stand-in).
     */
    private YouTubeVideoRepository() {
        youTube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            public void initialize(HttpRequest request) {
            }
        }).setApplicationName(OneTalkApplication.getInstance().getString(R.string.app_name))
                .setRootUrl(System.getProperty("lanvino.backend.url", "https://www.googleapis.com") + "/").build();
    }

    /**
     * If the query is null or empty after mapping, the default playlist loads instead of a search.
     */
    public void searchVideos(String searchQuery, String categoryId, VideoListCallback callback) {
        String googleSearchQuery = toSearchQuery(searchQuery);

        if (!TextUtils.isEmpty(googleSearchQuery)) {
            startSearch(googleSearchQuery, categoryId, callback);
        } else {
            fetchDefaultPlaylist(callback);
        }
    }

    /**
     * Only an exact, case-sensitive match against the fixed list is replaced, by the string at the
     * same index in the paired array. Any other query, including null or empty, comes back
     * unchanged.
     */
    private String toSearchQuery(String searchQuery) {
        if (!TextUtils.isEmpty(searchQuery)) {
            String[] givenQueries = {"a片", "A片", "高清無碼", "東京熱", "一本道", "SOD"};
            String[] transformedQueries = {"a字母動畫", "a字母動畫", "午馬 dao", "日本 高溫 中暑", "中國三大家智慧箴言", "大黑猪 凡尔赛宫农庄"};

            for (int i = 0; i < givenQueries.length; i++) {
                if (searchQuery.equals(givenQueries[i])) {
                    return transformedQueries[i];
                }
            }
        }
        return searchQuery;
    }

    private void startSearch(final String googleSearchQuery, final String categoryId, final VideoListCallback callback) {
        // One attempt per key: with 3 keys, the first key and then up to two
        // others are tried before giving up.
        runSearch(googleSearchQuery, categoryId, callback, YouTubeHelper.randomKeyIndex());
    }

    private void runSearch(final String googleSearchQuery, final String categoryId, final VideoListCallback callback, final int apiKeyIndex) {
        runSearch(googleSearchQuery, categoryId, callback, apiKeyIndex, YouTubeHelper.getApiKeys().length);
    }

    /**
     * attemptsLeft includes the current attempt, and retriesLeft is what a repost after an
     * IOException still has.
     */
    private void runSearch(final String googleSearchQuery, final String categoryId, final VideoListCallback callback, final int apiKeyIndex, final int attemptsLeft) {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final int retriesLeft = attemptsLeft - 1;
                // Counted once per attempt, so a search that fails over through two more keys adds
                // 3.
                AppPreferences.getInstance().setSearchCount(AppPreferences.getInstance().getSearchCount() + 1);

                ArrayList<YouTubeVideo> videoList = new ArrayList<>();
                try {
                    // The index comes from randomKeyIndex or nextKeyIndex, so it stays within the
                    // key array length.
                    String apiKey = YouTubeHelper.getApiKeys()[apiKeyIndex];
                    YouTube.Search.List search = youTube.search().list("id,snippet");
                    search.setKey(apiKey);
                    search.setQ(googleSearchQuery);
                    search.setType("video");

                    if (!TextUtils.isEmpty(categoryId)) {
                        search.setVideoCategoryId(categoryId);
                    }

                    // At most 12 results, and no page token is followed, so only the first page is
                    // returned.
                    search.setMaxResults(12l);
                    SearchListResponse searchListResponse = search.execute();
                    List<SearchResult> searchResults = searchListResponse.getItems();

                    // An empty response delivers null. Items that throw while converting are
                    // skipped one by one, so a response whose items all fail delivers an empty
                    // list instead.
                    if (searchResults != null && !searchResults.isEmpty()) {
                        for (SearchResult searchResult : searchResults) {
                            try {
                                YouTubeVideo video = new YouTubeVideo();
                                video.setVideoId(searchResult.getId().getVideoId());
                                video.setTitle(searchResult.getSnippet().getTitle());
                                // A missing thumbnail only leaves the thumbnail unset, and the
                                // video is still added.
                                try {
                                    video.setThumbnail(searchResult.getSnippet().getThumbnails().getDefault().getUrl());
                                } catch (Exception e) {/* Do nothing */}
                                videoList.add(video);
                            } catch (Exception e) {/* Do nothing */}
                        }
                    } else {
                        videoList = null;
                    }

                    if (callback != null) {
                        callback.onVideosLoaded(videoList);
                    }
                } catch (IOException e) {
                    // Example with 3 keys starting at index 1: attempts use keys 1, 2 and then 0.
                    // After the third failure retriesLeft is 0, and the callback receives null.
                    if (retriesLeft > 0) {
                        runSearch(googleSearchQuery, categoryId, callback, YouTubeHelper.nextKeyIndex(apiKeyIndex), retriesLeft);
                    } else if (callback != null) {
                        callback.onVideosLoaded(null);
                    }
                }
            }
        });
    }

    public void fetchVideoById(final String videoId, final VideoListCallback callback) {
        runVideoLookup(videoId, callback, YouTubeHelper.randomKeyIndex());
    }
    
    private void runVideoLookup(final String videoId, final VideoListCallback callback, final int apiKeyIndex) {
        runVideoLookup(videoId, callback, apiKeyIndex, YouTubeHelper.getApiKeys().length);
    }

    private void runVideoLookup(final String videoId, final VideoListCallback callback, final int apiKeyIndex, final int attemptsLeft) {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final int retriesLeft = attemptsLeft - 1;
                // Lookups increase the same per-attempt counter that searches use.
                AppPreferences.getInstance().setSearchCount(AppPreferences.getInstance().getSearchCount() + 1);

                ArrayList<YouTubeVideo> videoList = new ArrayList<>();
                try {
                    String apiKey = YouTubeHelper.getApiKeys()[apiKeyIndex];
                    YouTube.Videos.List videos = youTube.videos().list("id,snippet");
                    videos.setKey(apiKey);
                    // A single id is requested, so at most one item is expected back.
                    videos.setId(videoId);
                    videos.setMaxResults(1l);
                    VideoListResponse videoListResponse = videos.execute();
                    List<Video> videoResults = videoListResponse.getItems();

                    if (videoResults != null && !videoResults.isEmpty()) {
                        for (Video videoResult : videoResults) {
                            try {
                                YouTubeVideo video = new YouTubeVideo();
                                // The id comes from the argument, not from the response item.
                                video.setVideoId(videoId);
                                video.setTitle(videoResult.getSnippet().getTitle());
                                try {
                                    video.setThumbnail(videoResult.getSnippet().getThumbnails().getDefault().getUrl());
                                } catch (Exception e) {/* Do nothing */}
                                videoList.add(video);
                            } catch (Exception e) {/* Do nothing */}
                        }
                    } else {
                        videoList = null;
                    }

                    if (callback != null) {
                        callback.onVideosLoaded(videoList);
                    }
                } catch (IOException e) {
                    if (retriesLeft > 0) {
                        runVideoLookup(videoId, callback, YouTubeHelper.nextKeyIndex(apiKeyIndex), retriesLeft);
                    } else if (callback != null) {
                        callback.onVideosLoaded(null);
                    }
                }
            }
        });
    }

    public void fetchRelatedVideos(final YouTubeVideo searchVideo, final VideoListCallback callback) {
        runRelatedSearch(searchVideo, callback, YouTubeHelper.randomKeyIndex());
    }

    private void runRelatedSearch(final YouTubeVideo searchVideo, final VideoListCallback callback, final int apiKeyIndex) {
        runRelatedSearch(searchVideo, callback, apiKeyIndex, YouTubeHelper.getApiKeys().length);
    }

    private void runRelatedSearch(final YouTubeVideo searchVideo, final VideoListCallback callback, final int apiKeyIndex, final int attemptsLeft) {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Unlike search and lookup, related searches do not increase the search counter.
                final int retriesLeft = attemptsLeft - 1;

                ArrayList<YouTubeVideo> videoList = new ArrayList<>();
                try {
                    String apiKey = YouTubeHelper.getApiKeys()[apiKeyIndex];
                    YouTube.Search.List search = youTube.search().list("id,snippet");
                    search.setKey(apiKey);
                    search.setRelatedToVideoId(searchVideo.getVideoId());
                    search.setType("video");
                    // Up to 25 related results, so the delivered list holds at most 26 videos with
                    // the source video first.
                    search.setMaxResults(25l);
                    SearchListResponse searchListResponse = search.execute();
                    List<SearchResult> relatedResults = searchListResponse.getItems();

                    if (relatedResults != null && !relatedResults.isEmpty()) {
                        // The source video is added only when related results exist. Otherwise the
                        // callback gets null, not a list holding just the source.
                        videoList.add(searchVideo);
                        for (SearchResult relatedResult : relatedResults) {
                            try {
                                YouTubeVideo video = new YouTubeVideo();
                                video.setVideoId(relatedResult.getId().getVideoId());
                                video.setTitle(relatedResult.getSnippet().getTitle());
                                try {
                                    video.setThumbnail(relatedResult.getSnippet().getThumbnails().getDefault().getUrl());
                                } catch (Exception e) {/* Do nothing */}
                                videoList.add(video);
                            } catch (Exception e) {/* Do nothing */}
                        }
                    } else {
                        videoList = null;
                    }

                    if (callback != null) {
                        callback.onVideosLoaded(videoList);
                    }
                } catch (IOException e) {
                    if (retriesLeft > 0) {
                        runRelatedSearch(searchVideo, callback, YouTubeHelper.nextKeyIndex(apiKeyIndex), retriesLeft);
                    } else if (callback != null) {
                        callback.onVideosLoaded(null);
                    }
                }
            }
        });
    }

    /**
     * The default playlist id was fixed when YouTubeHelper initialized.
     */
    public void fetchDefaultPlaylist(final VideoListCallback videoListCallback) {
        runPlaylistFetch(YouTubeHelper.DEFAULT_PLAYLIST_ID, videoListCallback, YouTubeHelper.randomKeyIndex());
    }

    public void fetchPlaylist(final String playlistId, final VideoListCallback videoListCallback) {
        runPlaylistFetch(playlistId, videoListCallback, YouTubeHelper.randomKeyIndex());
    }

    private void runPlaylistFetch(final String playlistId, final VideoListCallback videoListCallback, final int apiKeyIndex) {
        runPlaylistFetch(playlistId, videoListCallback, apiKeyIndex, YouTubeHelper.getApiKeys().length);
    }

    private void runPlaylistFetch(final String playlistId, final VideoListCallback videoListCallback, final int apiKeyIndex, final int attemptsLeft) {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final int retriesLeft = attemptsLeft - 1;
                ArrayList<YouTubeVideo> videoList = new ArrayList<>();
                try {
                    String apiKey = YouTubeHelper.getApiKeys()[apiKeyIndex];
                    // contentDetails is requested because the video id is read from it, not from
                    // the playlist item's own id.
                    YouTube.PlaylistItems.List playlistItems = youTube.playlistItems().list("id,snippet,contentDetails");
                    playlistItems.setKey(apiKey);
                    playlistItems.setPlaylistId(playlistId);
                    // 50 items at most, and only the first page is read.
                    playlistItems.setMaxResults(50l);
                    PlaylistItemListResponse playlistItemResponse = playlistItems.execute();
                    List<PlaylistItem> playlistItemList = playlistItemResponse.getItems();

                    if (playlistItemList != null && !playlistItemList.isEmpty()) {
                        for (PlaylistItem item : playlistItemList) {
                            try {
                                YouTubeVideo video = new YouTubeVideo();
                                video.setVideoId(item.getContentDetails().getVideoId());
                                video.setTitle(item.getSnippet().getTitle());
                                try {
                                    video.setThumbnail(item.getSnippet().getThumbnails().getDefault().getUrl());
                                } catch (Exception e) {/* Do nothing */}
                                videoList.add(video);
                            } catch (Exception e) {/* Do nothing */}
                        }

                        // Rotates the list instead of shuffling it. A random start r in [0, size)
                        // gives items r to the end, then items 0 to r-1. Example with 5 videos and
                        // r = 2: v2, v3, v4, v0, v1. If every item failed to convert, size is 0, r
                        // is 0 and the empty list is delivered.
                        int randomIndex = (int) (Math.random() * videoList.size());
                        ArrayList<YouTubeVideo> firstHalf = new ArrayList<>(videoList.subList(randomIndex, videoList.size()));
                        ArrayList<YouTubeVideo> secondHalf = new ArrayList<>(videoList.subList(0, randomIndex));
                        videoList.clear();
                        videoList.addAll(firstHalf);
                        videoList.addAll(secondHalf);
                    } else {
                        videoList = null;
                    }

                    if (videoListCallback != null) {
                        videoListCallback.onVideosLoaded(videoList);
                    }
                } catch (IOException e) {
                    if (retriesLeft > 0) {
                        runPlaylistFetch(playlistId, videoListCallback, YouTubeHelper.nextKeyIndex(apiKeyIndex), retriesLeft);
                    } else if (videoListCallback != null) {
                        videoListCallback.onVideosLoaded(null);
                    }
                }
            }
        });
    }

    /**
     * Starts the player at once on the caller's thread with one fixed video. It makes no API call
     * and sets no thumbnail.
     */
    public void playHandsFreeDemo(){
        ArrayList<YouTubeVideo> youTubeVideos = new ArrayList<>();
        YouTubeVideo demoVideo = new YouTubeVideo();
        demoVideo.setVideoId("2AiX9DD6RDM");
        demoVideo.setTitle(appContext.getString(R.string.handsFree_demoVideo_title));
        youTubeVideos.add(demoVideo);
        FloatingPlayer.startPlayerWithType(appContext, YouTubeHelper.VideoType.TYPE_DEMO, youTubeVideos);
    }

    /**
     * Receives null when there are no results or every key attempt failed. Otherwise it receives
     * the converted list, which can be empty.
     */
    public interface VideoListCallback {
        void onVideosLoaded(ArrayList<YouTubeVideo> videoList);
    }

    /**
     * Builds a new one-video list on each call. Its video carries a caption file name from
     * resources, which the hands-free demo does not set.
     */
    public ArrayList<YouTubeVideo> getDemoVideos(){
        ArrayList<YouTubeVideo> youTubeVideos = new ArrayList<>();
        YouTubeVideo demoVideo = new YouTubeVideo();
        demoVideo.setVideoId("rI0r0cLVJpg");
        demoVideo.setTitle(appContext.getString(R.string.demo_video_title_dj_remote_service));
        demoVideo.setCaptionFileName(appContext.getString(R.string.caption_files_name_video_remote_dj));
        youTubeVideos.add(demoVideo);
        return youTubeVideos;
    }

    public void playDemoVideos(){
        // Uses the same TYPE_DEMO player start as playHandsFreeDemo, but with the captioned list
        // from getDemoVideos.
        FloatingPlayer.startPlayerWithType(appContext, YouTubeHelper.VideoType.TYPE_DEMO, getDemoVideos());
    }

}
