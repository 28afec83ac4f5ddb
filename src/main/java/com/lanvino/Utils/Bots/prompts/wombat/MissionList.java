/*
 * Holds the persisted list of missions under the JSON key "wombat_missions" and answers queries
 * over it: the newest entry, the total count, how many succeeded, and the non-empty intro and love
 * term strings in list order.
 */
package com.lanvino.Utils.Bots.prompts.wombat;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MissionList {

    @Expose
    @SerializedName("wombat_missions")
    private List<WombatMission> missions = new ArrayList<>();

    public MissionList() {
    }

    public void add(WombatMission mission) {
        missions.add(mission);
    }

    public WombatMission getLatest() {
        // Returns null when isEmpty reports true.
        return !isEmpty() ? missions.get(missions.size() - 1) : null;
    }

    public int getCount() {
        return missions.size();
    }

    public int getSucceededCount() {
        int count = 0;
        // Example: three missions with only the second marked succeeded gives 1.
        for (WombatMission mission : missions) {
            if (mission.isSucceeded()) {
                ++count;
            }
        }
        return count;
    }

    public List<String> getIntroTerms() {

        List<String> list = new ArrayList<>();
        // Missions whose term is null or empty are skipped, so the result can be shorter than
        // getCount.
        for (WombatMission mission : missions) {
            String term = mission.getTermIntroIndex();
            if (!TextUtils.isEmpty(term)) {
                list.add(term);
            }
        }
        return list;
    }

    public List<String> getLoveTerms() {

        List<String> list = new ArrayList<>();
        for (WombatMission mission : missions) {
            String term = mission.getTermLoveIndex();
            if (!TextUtils.isEmpty(term)) {
                list.add(term);
            }
        }
        return list;
    }

    public boolean isEmpty() {
        // True only when the list exists and has no elements.
        return missions != null && missions.isEmpty();
    }
}
