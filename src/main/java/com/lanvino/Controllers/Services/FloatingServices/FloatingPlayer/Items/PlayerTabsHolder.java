/*
 * Runs the pager below the floating player, which has up to three pages: search results (only when
 * showResults is true), the playlist and lyrics. The tabs list fixes the page order, and pager
 * positions, tab clicks and selection all resolve against it. Result and playlist pages are
 * RecyclerViews, each on its own YouTubeResultAdapter, and the lyrics page is the single
 * LyricsPanel. Each selection change marks the matching tab label, sends analytics and tells the
 * panel whether it is showing, which lets it reload or retry lyrics.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items;

import static com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items.FloatingPlayerPresenter.PlayerListType.PLAYER_LYRICS;
import static com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items.FloatingPlayerPresenter.PlayerListType.PLAYER_PLAY_LIST;
import static com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items.FloatingPlayerPresenter.PlayerListType.PLAYER_RESULT_LIST;
import static com.lanvino.Utils.Report.AnalyticsEvents.EventAction.YOUTUBE_PLAYER_OPERATING_OPEN_TAB_LYRICS;
import static com.lanvino.Utils.Report.AnalyticsEvents.EventAction.YOUTUBE_PLAYER_OPERATING_OPEN_TAB_PLAY_LIST;
import static com.lanvino.Utils.Report.AnalyticsEvents.EventAction.YOUTUBE_PLAYER_OPERATING_OPEN_TAB_RESULT_LIST;
import static com.lanvino.Utils.Report.AnalyticsEvents.EventCategory.YOUTUBE_PLAYER_OPERATING;
import static com.lanvino.Utils.Report.AnalyticsEvents.EventResult.DONE;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items.FloatingPlayerPresenter.PlayerListType;
import com.lanvino.Controllers.Services.RemoteRequest.command.CommandListener;
import com.lanvino.Controllers.adapters.YouTubeResultAdapter;
import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Views.EdgeEffectViewPager;

import java.util.ArrayList;

class PlayerTabsHolder {
    private RecyclerView resultsList;
    private RecyclerView playlistList;
    private LyricsPanel lyricsPanel;
    private Context context;
    /**
     * Updated from onPageSelected; it starts as the first tab.
     */
    private PlayerListType currentTab;
    private CommandListener commandCallback;

    private EdgeEffectViewPager pager;
    /**
     * Page order, filled once in the constructor.
     */
    private ArrayList<PlayerListType> tabs = new ArrayList<PlayerListType>();

    private YouTubeResultAdapter resultsAdapter;
    private YouTubeResultAdapter playlistAdapter;

    private TextView resultsTab;
    private TextView playlistTab;
    private TextView lyricsTab;

    PlayerTabsHolder(Context context, View parent, boolean showResults) {
        this.context = context;

        lyricsPanel = new LyricsPanel(context);
        // commandCallback is still null at this point; setCommandCallback forwards the real one
        // later.
        lyricsPanel.setCommandCallback(commandCallback);

        TabPagerAdapter adapter = new TabPagerAdapter();
        pager = (EdgeEffectViewPager) parent.findViewById(R.id.youtube_bar_more_view_pager);
        // The adapter is attached before tabs is filled; notifyDataSetChanged below makes the
        // pager read the final count.
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(3);
        pager.setLockScroll(true);

        resultsAdapter = new YouTubeResultAdapter(this.context);
        playlistAdapter = new YouTubeResultAdapter(this.context);

        if (showResults) {
            tabs.add(PLAYER_RESULT_LIST);
        }

        tabs.add(PLAYER_PLAY_LIST);
        tabs.add(PLAYER_LYRICS);

        adapter.notifyDataSetChanged();
        // Results when showResults is true, otherwise the playlist.
        currentTab = tabs.get(0);

        ViewGroup tabLayout = (ViewGroup) parent.findViewById(R.id.youtube_bar_more_view_pager_tabs);
        bindTabs(tabLayout);

        pager.addOnPageChangeListener(new EdgeEffectViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // A position beyond tabs is ignored, leaving currentTab and the tab labels as they
                // were.
                try {
                    currentTab = tabs.get(position);
                    PlayerTabsHolder.this.updateTabSelection();
                } catch (IndexOutOfBoundsException ignore) {
                }
            }
        });
    }

    PlayerListType getCurrentTab() {
        return currentTab;
    }

    void setCommandCallback(CommandListener commandCallback) {
        this.commandCallback = commandCallback;
        if (lyricsPanel != null) {
            lyricsPanel.setCommandCallback(this.commandCallback);
        }
    }

    /**
     * Re-runs selection, including analytics and the lyrics panel's visibility, each time the
     * holder is shown.
     */
    void refreshIfVisible(boolean visible) {
        if (visible) {
            updateTabSelection();
        }
    }

    void setPlaylistTitle(String title) {
        if (playlistTab != null) {
            playlistTab.setText(title);
        }
    }

    private void bindTabs(ViewGroup tabLayout) {
        resultsTab = (TextView) tabLayout.findViewById(R.id.youtube_bar_tab_results);
        playlistTab = (TextView) tabLayout.findViewById(R.id.youtube_bar_tab_playlist);
        lyricsTab = (TextView) tabLayout.findViewById(R.id.youtube_bar_tab_lyrics);

        // Without a results page, its label and separator are removed from the layout so the row
        // shows only playlist and lyrics.
        if (!tabs.contains(PLAYER_RESULT_LIST)) {
            tabLayout.removeView(resultsTab);
            tabLayout.removeView(tabLayout.findViewById(R.id.youtube_bar_tab_result_separator));
        }

        // Resets any title set earlier by setPlaylistTitle to the default playlist label.
        playlistTab.setText(R.string.player_moreTab_playlist);

        if (resultsTab != null) {
            resultsTab.setOnClickListener(tabClickListener);
        }
        playlistTab.setOnClickListener(tabClickListener);
        lyricsTab.setOnClickListener(tabClickListener);
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays -1 for an unknown view or for a tab missing from tabs, such as results when
            // hidden, and then nothing happens; otherwise the pager jumps to the page without
            // animation.
            int page = -1;
            switch (v.getId()) {
                case R.id.youtube_bar_tab_results:
                    page = indexOfTab(PLAYER_RESULT_LIST);
                    break;
                case R.id.youtube_bar_tab_playlist:
                    page = indexOfTab(PLAYER_PLAY_LIST);
                    break;
                case R.id.youtube_bar_tab_lyrics:
                    page = indexOfTab(PLAYER_LYRICS);
                    break;
            }

            if (page != -1 && pager != null) {
                pager.setCurrentItem(page, false);
            }
        }
    };

    private class TabPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            int background;
            // Each page gets a new LinearLayoutManager, since one layout manager can be attached
            // to only one RecyclerView.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

            View view = null;

            background = ContextCompat.getColor(context, R.color.youtube_bar_tab_page_background);
            PlayerListType listType = tabs.get(position);

            switch (listType) {
                case PLAYER_RESULT_LIST:
                    // Each call inflates a fresh list and replaces the field, so resultsList and
                    // playlistList point to the latest page instance.
                    resultsList = (RecyclerView) inflater.inflate(R.layout.youtube_player_video_list, container, false);
                    resultsList.setLayoutManager(linearLayoutManager);
                    resultsList.setAdapter(resultsAdapter);
                    view = resultsList;
                    break;
                case PLAYER_PLAY_LIST:
                    playlistList = (RecyclerView) inflater.inflate(R.layout.youtube_player_video_list, container, false);
                    playlistList.setLayoutManager(linearLayoutManager);
                    playlistList.setAdapter(playlistAdapter);
                    view = playlistList;
                    break;
                case PLAYER_LYRICS:
                    // The same LyricsPanel is reused; destroyItem removes it from the container so
                    // it can be added again.
                    view = lyricsPanel;
                    break;
            }

            view.setBackgroundColor(background);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key.
            return view == object;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no page keeps its position, so every page is
            // recreated when the data set changes.
            return POSITION_NONE;
        }
    }

    /**
     * Reads the pager's current item rather than currentTab, clears every label and then marks
     * only the shown tab. The lyrics panel is told it is visible only on the lyrics page, which
     * makes it re-run setSong for its current URL; the analytics fire on every call.
     */
    private void updateTabSelection() {
        if (resultsTab != null) {
            resultsTab.setSelected(false);
        }
        playlistTab.setSelected(false);
        lyricsTab.setSelected(false);

        PlayerListType tab = tabs.get(pager.getCurrentItem());
        switch (tab) {
            case PLAYER_RESULT_LIST:
                ReportTracker.getInstance().sendScreenView(AnalyticsEvents.ScreenName.SERVICE_PLAYER_TAB_MORE_RESULT);
                ReportTracker.getInstance().sendEvent(YOUTUBE_PLAYER_OPERATING, YOUTUBE_PLAYER_OPERATING_OPEN_TAB_RESULT_LIST, DONE);
                if (resultsTab != null) {
                    resultsTab.setSelected(true);
                }
                lyricsPanel.setVisible(false);
                break;
            case PLAYER_PLAY_LIST:
                ReportTracker.getInstance().sendScreenView(AnalyticsEvents.ScreenName.SERVICE_PLAYER_TAB_PLAY_LIST);
                ReportTracker.getInstance().sendEvent(YOUTUBE_PLAYER_OPERATING, YOUTUBE_PLAYER_OPERATING_OPEN_TAB_PLAY_LIST, DONE);
                playlistTab.setSelected(true);
                lyricsPanel.setVisible(false);
                break;
            case PLAYER_LYRICS:
                ReportTracker.getInstance().sendScreenView(AnalyticsEvents.ScreenName.SERVICE_PLAYER_TAB_LYRICS);
                ReportTracker.getInstance().sendEvent(YOUTUBE_PLAYER_OPERATING, YOUTUBE_PLAYER_OPERATING_OPEN_TAB_LYRICS, DONE);
                lyricsTab.setSelected(true);
                lyricsPanel.setVisible(true);
                break;
        }
    }

    /**
     * A linear scan that returns the first index of the type, or -1 if it is absent; the result
     * matches tabs.indexOf.
     */
    private int indexOfTab(PlayerListType listType) {
        int result = -1;
        for (PlayerListType listType1 : tabs) {
            if (listType == listType1) {
                result = tabs.indexOf(listType1);
                break;
            }

        }
        return result;
    }

    void setResultsListener(YouTubeResultAdapter.VideoSelectListener videoListener) {
        resultsAdapter.setListener(videoListener);
    }

    void setPlaylistListener(YouTubeResultAdapter.VideoSelectListener videoListener) {
        playlistAdapter.setListener(videoListener);
    }

    void setResults(ArrayList<YouTubeVideo> youtubeResults) {
        if (resultsAdapter != null) {
            resultsAdapter.setVideos(youtubeResults);
        }
    }

    /**
     * Replaces the playlist videos and, if its page exists, scrolls the list back to the top.
     */
    void setPlaylist(ArrayList<YouTubeVideo> youtubeResults) {
        if (playlistAdapter != null) {
            playlistAdapter.setVideos(youtubeResults);
        }

        if (playlistList != null) {
            playlistList.scrollToPosition(0);
        }
    }

    /**
     * Highlights the item and scrolls to it; any exception thrown by either step is swallowed.
     */
    void scrollTo(int index) {
        try {
            if (playlistAdapter != null) {
                playlistAdapter.selectPosition(index);
            }
            if (playlistList != null) {
                playlistList.scrollToPosition(index);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Forwarded whichever tab is shown, so the lyrics lookup starts in the background before the
     * lyrics page is opened.
     */
    void loadLyrics(String url) {
        lyricsPanel.setSong(url);
    }
}
