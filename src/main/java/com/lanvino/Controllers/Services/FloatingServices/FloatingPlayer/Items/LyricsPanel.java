/*
 * Shows lyrics for the song being played by stacking a WebView, an inflated status layout with
 * need-friends and no-result messages, and a centered spinner, then switching which of them is
 * visible. setSong checks whether lyrics are unlocked through a subscription flag, the lyrics
 * preference or a friend count that reaches the configured limit. While lyrics are locked it still
 * loads in the background, covers the result with the need-friends message and keeps the song in
 * pendingSong for onDraw to retry. loadLyrics turns the source URL into artist and song, looks up
 * a lyrics page, reports it through the CommandListener and posts the WebView load; post is
 * overridden to hold runnables until the panel is attached.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.StartActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Controllers.Services.RemoteRequest.command.CommandListener;
import com.lanvino.Controllers.Services.RemoteRequest.command.RemoteRequestBundles;
import com.lanvino.Controllers.bot.ContactsFragment;
import com.lanvino.R;
import com.lanvino.Utils.AppProcessChecker;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.ai.AiConfigs;
import com.lanvino.Utils.ai.lookup.SongLookupBase;
import com.lanvino.Utils.ai.lookup.SongTitleCleaner;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.Utils.lyrics.LyricsSearcher;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LyricsPanel extends RelativeLayout {
    /**
     * Guarded by the pendingTasks lock; it decides whether post runs a task now or queues it.
     */
    private boolean attached;
    private View lyricsView;
    private View needFriendsLayout;
    private ProgressBar progressBar;
    private TextView needFriendsText;
    private TextView noResultText;
    private LyricsWebView lyricsWebView;
    private Rect visibleRect = new Rect();
    /**
     * Non-null only while the song is locked behind the friend limit; onDraw retries setSong with
     * it.
     */
    private String pendingSong = null;
    /**
     * Set by the tab holder; it gates the SHOW analytics event and, when turned on, re-runs
     * setSong for currentUrl.
     */
    private boolean visible = false;
    private CommandListener commandCallback;
    /**
     * Last URL accepted by loadLyrics; it is used to skip repeat loads and to drop lookups that
     * finish after a newer song has arrived.
     */
    private String currentUrl;
    /**
     * Opens the contacts page on the friend tab, through MainActivity if the app process is
     * running and StartActivity otherwise, then minimizes the floating player.
     */
    private View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.SPREAD_PASSIVE, AnalyticsEvents.EventAction.SPREAD_PASSIVE_LYRICS, AnalyticsEvents.EventResult.DONE);
            Intent intent = new Intent("action_launch_page");

            if (AppProcessChecker.getInstance().isAppRunning()) {
                intent.setClass(OneTalkApplication.getInstance(), MainActivity.class);
            } else {
                intent.setClass(OneTalkApplication.getInstance(), StartActivity.class);
            }

            // NEW_TASK is needed because the start comes from the application context rather than
            // from an activity; CLEAR_TOP reuses a running instance of the target and closes the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("page", MainActivity.Page.PAGE_CONTACTS);
            intent.putExtra("focus_id", ContactsFragment.ContactTab.FRIEND.getValue());
            IntentHelper.startIntentSafely(intent);

            FloatingPlayer.minimizePlayer();
        }
    };

    @SuppressLint("InflateParams")
    public LyricsPanel(final Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final int background = ContextCompat.getColor(context, R.color.youtube_bar_tab_page_background);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        progressBar.setLayoutParams(params);

        lyricsView = inflater.inflate(R.layout.youtube_palyer_lyrics_view, null);
        lyricsView.setLayoutParams(params);

        needFriendsLayout = lyricsView.findViewById(R.id.youtube_lyrics_need_friends_layout);
        needFriendsText = (TextView) lyricsView.findViewById(R.id.lyrics_need_friends_text);
        noResultText = (TextView) lyricsView.findViewById(R.id.youtube_lyrics_no_result_text);

        lyricsView.findViewById(R.id.lyrics_need_friends_btn_apply).setOnClickListener(applyClickListener);

        lyricsWebView = new LyricsWebView(context);
        lyricsWebView.setBackgroundColor(background);

        // Children added later draw on top, so the spinner sits above the status layout, which
        // sits above the WebView.
        addView(lyricsWebView);
        addView(lyricsView);
        addView(progressBar);

        // Starts in the loading state, with only the spinner showing until setSong or a lookup
        // result changes it.
        lyricsWebView.setVisibility(GONE);
        lyricsView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    void setCommandCallback(CommandListener commandCallback) {
        this.commandCallback = commandCallback;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
        // Becoming visible re-checks the lock for the current URL; loadLyrics itself skips a URL
        // it already holds.
        if (this.visible) {
            setSong(currentUrl);
        }
    }

    /**
     * The number is the friend limit, formatted into the message, and the SHOW event is sent only
     * while the lyrics tab is showing. Only the need-friends block stays on screen.
     */
    private void showNeedFriendsState(long number) {
        if (visible) {
            ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.SPREAD_PASSIVE, AnalyticsEvents.EventAction.SPREAD_PASSIVE_LYRICS, AnalyticsEvents.EventResult.SHOW);
        }
        String text = String.format(getContext().getString(R.string.player_lyrics_needFri_des), number);
        needFriendsText.setText(text);

        lyricsWebView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        noResultText.setVisibility(GONE);
        lyricsView.setVisibility(VISIBLE);
        needFriendsLayout.setVisibility(VISIBLE);
    }

    private class LyricsWebView extends WebView {
        @SuppressLint("SetJavaScriptEnabled")
        LyricsWebView(Context context) {
            super(context);

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // webChromeClient is a field initializer of the outer panel and has already run by the
            // time the panel's constructor body builds this WebView, so it is set here.
            setWebChromeClient(webChromeClient);

            WebSettings settings = getSettings();

            // Enable local storage
            settings.setDomStorageEnabled(true);

            // Force LOAD_DEFAULT network cache policy
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // Enable app cache
            settings.setAppCacheEnabled(true);

            // Set where to store the cache files
            settings.setAppCachePath(context.getApplicationContext().getDir("web_cache", 0).getPath());
        }
    }

    /**
     * loadLyrics calls this with the source URL, which is sent as feedback together with the
     * traditional AI config id and the installed version code; the need-friends block keeps
     * whatever visibility it had.
     */
    private void showNoResult(String songName) {
        lyricsWebView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        lyricsView.setVisibility(VISIBLE);
        noResultText.setVisibility(VISIBLE);
        LyricsSearcher.submitFeedback(songName, AiConfigs.getTraditionalConfig().getId(), String.valueOf(AppUpdateHelper.getInstalledVersionCode()));
    }

    private void loadLyrics(final String url, boolean hasPermission) {
        // A null URL, or the same URL as currentUrl, does nothing, so asking twice for one song
        // never restarts the lookup.
        if (url != null && !url.equals(currentUrl)) {
            currentUrl = url;
            lyricsView.setVisibility(GONE);
            // When locked, the need-friends block is shown here, and showNeedFriendsState then
            // hides the WebView.
            needFriendsLayout.setVisibility(hasPermission ? GONE : VISIBLE);
            lyricsWebView.setVisibility(VISIBLE);
            // Blanking the page first keeps the previous song's lyrics from showing while the new
            // lookup runs.
            lyricsWebView.loadUrl("about:blank");
            lyricsWebView.setWebViewClient(webViewClient);
            progressBar.setVisibility(VISIBLE);
            final SongTitleCleaner cleaner = new SongTitleCleaner();
            cleaner.search(url, new SongLookupBase.ResultCallback() {
                @Override
                public void onResult(Map<String, Object> info) {
                    // The cleaner reports the artist and song under these keys; any exception from
                    // searchLyrics leaves lyricsUrl null, which takes the no-result path.
                    String artist = (String) info.get("artist");
                    String song = (String) info.get("song");
                    String lyricsUrl = null;
                    try {
                        lyricsUrl = LyricsSearcher.searchLyrics(artist, song, cleaner.getResults());
                    } catch (Exception ignore) {}

                    // Drops the result if setSong has since moved on to another URL.
                    if (url.equals(currentUrl)) {
                        if (TextUtils.isEmpty(lyricsUrl)) {
                            if (commandCallback != null) {
                                // Responders get an empty string on a miss and the final lyrics
                                // URL on a hit.
                                final Bundle bundle = RemoteRequestBundles.create("request_lyrics", "");
                                commandCallback.handleResponse(bundle);
                            }
                            // UI changes are posted to the panel instead of being made inside the
                            // callback, and post holds them until the panel is attached.
                            LyricsPanel.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    showNoResult(url);
                                }
                            });
                        } else {
                            // normalizeUrl fetches the page over the network with a timeout of up
                            // to 5000 ms, so currentUrl is checked again afterwards.
                            final String normalizedUrl = normalizeUrl(lyricsUrl);
                            if (url.equals(currentUrl)) {
                                if (commandCallback != null) {
                                    final Bundle bundle = RemoteRequestBundles.create("request_lyrics", normalizedUrl);
                                    commandCallback.handleResponse(bundle);
                                }

                                LyricsPanel.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lyricsWebView.loadUrl(normalizedUrl);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    public void setSong(final String url) {
        // Lyrics are unlocked if the subscription pending flag or the lyrics preference is set;
        // otherwise friends are counted, and a null user list counts as zero.
        boolean hasPermission = SubscriptionStore.isPendingFlag() || AppPreferences.getInstance().isLyricsEnabled();
        if (!hasPermission) {
            List<UserInfo> list = DatabaseHelper.getInstance().getUsers(false);
            long size = list == null ? 0 : list.size();
            long limit = AppPreferences.getInstance().getLimitLyricsFriends();
            // Example: with a limit of 3 and 2 friends the song stays locked, loads in the
            // background and the message shows 3; with 3 friends, lyrics are enabled for good and
            // the load goes ahead.
            if (size < limit) {
                pendingSong = url;
                loadLyrics(url, false);
                showNeedFriendsState(limit);
                return;
            } else {
                AppPreferences.getInstance().enableLyrics();
            }
        }

        // An unlocked song with the same URL is not reloaded, so its views are restored here.
        if (pendingSong != null && url != null && url.equals(currentUrl)) {
            lyricsView.setVisibility(GONE);
            needFriendsLayout.setVisibility(GONE);
            lyricsWebView.setVisibility(VISIBLE);
        }
        // Clearing pendingSong stops onDraw from retrying; loadLyrics then does nothing if the URL
        // was already loaded while locked.
        pendingSong = null;
        loadLyrics(url, true);
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        // True once the current page has finished loading, and reset when the next page starts.
        boolean pageFinished = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, so navigations offered here during a load,
            // such as redirects, proceed, and those after the page has finished are blocked.
            return pageFinished;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(VISIBLE);
            pageFinished = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
        }


        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // The spinner hides as soon as any resource of the page loads, not when the whole page
            // finishes.
            progressBar.setVisibility(GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // getGlobalVisibleRect is true when some part of the panel is on screen; each such draw
        // while a song is pending re-runs setSong, so reaching the friend limit unlocks lyrics on
        // the next draw.
        if (LyricsPanel.this.getGlobalVisibleRect(visibleRect) && pendingSong != null) {
            setSong(pendingSong);
        }
        super.onDraw(canvas);
    }

    /**
     * Empty or null input gives an empty string. A page without a media card, or one that could
     * not be fetched, has every /embed removed, so a/embed/b becomes a/b; a page with a media card
     * keeps its URL.
     */
    private String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (!hasMediaCard(url)) {
            if (url.contains("/embed")) {
                url = url.replace("/embed", "");
            }
            return url;
        }
        return url;
    }

    /**
     * A blocking fetch that follows redirects, uses the searcher's user agent and a 5000 ms
     * timeout; it is true only if the page has an element with class media-card-text, and any
     * failure gives false.
     */
    private boolean hasMediaCard(String url) {
        boolean available = false;
        if (url != null) {
            try {
                Document document = Jsoup.connect(url).timeout(5000).userAgent(LyricsSearcher.getUserAgent()).followRedirects(true).get();
                Elements elements = document.select(".media-card-text");
                if (elements != null && !elements.isEmpty()) {
                    available = true;

                }
            } catch (Exception e) {
            }
        }
        return available;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setting attached and flushing the queue under one lock means a task posted at the same
        // moment is never left behind in the queue.
        synchronized (pendingTasks) {
            attached = true;
            for (Runnable task : pendingTasks) {
                super.post(task);
            }
            pendingTasks.clear();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (pendingTasks) {
            // Posts after this point are queued until the next attach.
            attached = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Holds tasks posted while detached until they run through super.post on the next attach; the
     * list also serves as the lock for attached.
     */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();

    @Override
    public boolean post(Runnable action) {
        boolean result = true;
        synchronized (pendingTasks) {
            if (attached) {
                result = super.post(action);
            } else {
                pendingTasks.add(action);
            }
        }
        return result;
    }
}
