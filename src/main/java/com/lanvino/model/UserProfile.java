/*
 * Gson payload for a user's profile: create fills country, nickname and photo, while inviter and
 * url have no setters, so in this code they get values only through Gson.
 */
package com.lanvino.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile {

    @SerializedName("country")
    @Expose
    private String country;

    @SerializedName("nickname")
    @Expose
    private String nickname;

    @SerializedName("photo")
    @Expose
    private String photo;

    @SerializedName("inviter")
    @Expose
    private UserInfo inviter;

    /**
     * Has no Gson annotations and is set only through setExtra.
     */
    private String extra;

    @SerializedName("url")
    @Expose
    private String url;

    public static UserProfile create(String country, String nickname, String photo) {
        return new UserProfile(country, nickname, photo);
    }

    private UserProfile(String country, String nickname, String photo) {
        this.country = country;
        this.nickname = nickname;
        this.photo = photo;
    }

    public String getUrl() {
        return url;
    }

    public UserInfo getInviter() {
        return inviter;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }
}
