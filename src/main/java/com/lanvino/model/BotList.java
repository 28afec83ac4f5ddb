/*
 * Gson target for a JSON object whose "bots" array becomes a list of UserInfo; the list stays null
 * when the key is absent.
 */
package com.lanvino.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BotList {

    @SerializedName("bots")
    @Expose
    private List<UserInfo> bots;

    public BotList() {
    }

    public List<UserInfo> getBots() {
        return bots;
    }
}
