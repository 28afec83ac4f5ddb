/*
 * Runs a single countdown for song recommendations, gated by a paused flag. fetch restarts the
 * countdown with the caller's callback unless paused. playRecommend sets paused, sends the
 * recommend-song bot tip and stops the countdown, which then stays off until setPaused(false). The
 * save and load pairs persist the last term and the video list as JSON files and read them back
 * through Gson.
 */
package com.lanvino.Utils.Bots.Managers;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.prompts.dj.DjTip;
import com.lanvino.Utils.CountdownTimer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.core.model.term.ListTerm;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 推歌結果管理
 */
public class RecommendManager {


    /**
     * Set by playRecommend and cleared only through setPaused; while true, fetch and playDefault
     * return at once.
     */
    private static boolean paused;

    /** 推薦計時器 */
    private static CountdownTimer cache;

    /** Singleton pattern: instance */
    private static RecommendManager instance;

    /** Singleton pattern: get instance */
    public static synchronized RecommendManager getInstance() {
        if (instance == null) {
            instance = new RecommendManager();
        }
        return instance;
    }

    /**
     * Singleton pattern: private constructor
     */
    private RecommendManager() {
        // Assigns the static cache, so the timer exists only after getInstance has run; fetch and
        // evictIfExpired are reached through that instance, which guarantees it.
        cache = new CountdownTimer(1800L);
    }

    public void setPaused(boolean paused) {
        RecommendManager.paused = paused;
    }

    /**
     * 重新啟動推薦計時
     *
     * @param listener 回調
     */
    public void fetch(CountdownTimer.TimerCallback listener) {
        if (paused) {
            return;
        }
        // Cancels any countdown still running, so the restart always begins from a stopped timer
        // carrying the new listener.
        evictIfExpired();

        cache.setListener(listener);
        cache.start();
    }

    /**
     * 停止執行中的計時
     */
    public void evictIfExpired() {
        if (cache.isRunning()) {
            cache.cancel();
        }
    }


    /**
     * 不指定詞彙的推薦
     */
    public void playDefault() {
        if (paused) {
            return;
        }
        playRecommend(null);
    }


    /**
     * 播放推薦
     */
    public synchronized void playRecommend(String word) {
        boolean tipShow = !TextUtils.isEmpty(word);

        // Set before dispatching, so a fetch made after a recommendation has played does not
        // restart the countdown.
        paused = true;

        if (tipShow) {
            BotManager.dispatchBotWithText(DjTip.RECOMMEND_SONG.getTip(), word);
        } else {
            BotManager.dispatchBot(DjTip.RECOMMEND_SONG.getTip());
        }

        evictIfExpired();
    }

    public synchronized void saveTerm(ListTerm listTerm) {
        FileUtils.writeJsonFile("recommend_term.json", listTerm);
    }

    public synchronized ListTerm loadTerm() {
        String json = FileUtils.readTextFile("recommend_term.json");
        return GsonHelper.fromJson(json, ListTerm.class);
    }

    public synchronized void saveList(ArrayList<YouTubeVideo> list) {
        FileUtils.writeJsonFile("recommend_list.json", list);
    }

    public synchronized ArrayList<YouTubeVideo> loadList() {
        String json = FileUtils.readTextFile("recommend_list.json");
        // The anonymous TypeToken subclass keeps the generic ArrayList<YouTubeVideo> type, which a
        // plain class literal would erase.
        Type type = new TypeToken<ArrayList<YouTubeVideo>>() {
        }.getType();
        return GsonHelper.fromJsonList(json, type);
    }
}
