/*
 * Reads a JSON object whose six keys each hold a nested object with a ver string, and exposes each
 * version as a plain string. Every getter returns null both when its key is missing and when the
 * nested object has no ver, so callers can't tell those two cases apart.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteConfig {

    @Expose
    @SerializedName("intro")
    private VersionEntry intro;
    @Expose
    @SerializedName("love")
    private VersionEntry love;
    @Expose
    @SerializedName("dj_recommend")
    private VersionEntry djRecommend;
    @Expose
    @SerializedName("youtube_lyrics_filter")
    private VersionEntry youtubeLyricsFilter;
    @Expose
    @SerializedName("dj_remote_command")
    private VersionEntry djRemoteCommand;
    @Expose
    @SerializedName("dj_filter")
    private VersionEntry djFilter;

    public RemoteConfig() {
    }

    /**
     * For {"intro":{"ver":"3"}} this returns "3". For {"intro":{}} or a missing intro key it
     * returns null.
     */
    public String getIntroVersion() {
        return this.intro != null ? this.intro.getVersion() : null;
    }

    public String getLoveVersion() {
        return this.love != null ? this.love.getVersion() : null;
    }

    public String getDjRecommendVersion() {
        return this.djRecommend != null ? this.djRecommend.getVersion() : null;
    }

    public String getYoutubeLyricsFilterVersion() {
        return this.youtubeLyricsFilter != null ? this.youtubeLyricsFilter.getVersion() : null;
    }

    public String getDjRemoteCommandVersion() {
        return this.djRemoteCommand != null ? this.djRemoteCommand.getVersion() : null;
    }

    public String getDjFilterVersion() {
        return this.djFilter != null ? this.djFilter.getVersion() : null;
    }

    /**
     * Holds only the ver value and has no setter, so its version comes from JSON alone.
     */
    private class VersionEntry {

        @Expose
        @SerializedName("ver")
        private String version;

        public String getVersion() {
            return this.version;
        }
    }

}
