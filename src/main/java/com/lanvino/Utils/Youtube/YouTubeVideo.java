package com.lanvino.Utils.Youtube;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.model.PlaylistItem2;

/**
 * One YouTube video: a search result, a favourite, an item of a bot message or of the player's
 * queue. Id, title and thumbnail go into its json; the stream URL (resolved by the player) and the
 * caption file (of the demo videos) stay on the device and travel only in a Parcel.
 */
public class YouTubeVideo extends PlaylistItem2 {

    @Expose
    @SerializedName("video_id")
    private String videoId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;

    private String streamUrl;
    private String captionFileName;

    public YouTubeVideo() {
    }

    protected YouTubeVideo(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        thumbnail = in.readString();
        streamUrl = in.readString();
        captionFileName = in.readString();
    }

    public static final Creator<YouTubeVideo> CREATOR = new Creator<YouTubeVideo>() {
        @Override
        public YouTubeVideo createFromParcel(Parcel in) {
            return new YouTubeVideo(in);
        }

        @Override
        public YouTubeVideo[] newArray(int size) {
            return new YouTubeVideo[size];
        }
    };

    /** The video id. */
    @Override
    public String getId() {
        return videoId;
    }

    @Override
    public String getDataJson() {
        return GsonHelper.toJson(this);
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /** The playable URL, null until the player has resolved it. */
    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** Asset name of the caption file of a demo video. */
    public String getCaptionFileName() {
        return captionFileName;
    }

    public void setCaptionFileName(String captionFileName) {
        this.captionFileName = captionFileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(thumbnail);
        dest.writeString(streamUrl);
        dest.writeString(captionFileName);
    }
}
