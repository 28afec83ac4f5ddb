package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.Bots.prompts.wombat.MissionList;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Works like TermPicker, but skips terms whose index is listed among the mission list's intro
 * terms. terms has no default, so it is null when the JSON lacks "term_repos".
 */
public class ExcludingTermPicker {

    @Expose
    @SerializedName("term_repos")
    private List<PickTerm> terms;

    public PickTerm pickTerm(RemoteConfigSync.LocaleCode... localeCodes) {
        if (this.terms == null || this.terms.isEmpty()) {
            return null;
        }

        return pickRandom(findByLanguage(localeCodes));
    }

    private PickTerm pickRandom(List<PickTerm> terms) {
        if (terms.isEmpty()) {
            return null;
        }
        Random random = new Random();
        return terms.get(random.nextInt(terms.size()));
    }

    /**
     * With no mission list, nothing is excluded. If reading the intro terms throws, the result is
     * empty. An exception in the loop ends the search with the terms already collected.
     */
    private List<PickTerm> findByLanguage(RemoteConfigSync.LocaleCode... localeCodes) {
        List<PickTerm> favTerms = new ArrayList<>();
        List<String> passedIndices = new ArrayList<>();
        MissionList missionList = WombatMissionManager.loadMissions();
        if (missionList != null) {
            try {
                passedIndices = missionList.getIntroTerms();
            } catch (Exception ex) {
                return favTerms;
            }
        }
        try {
            for (RemoteConfigSync.LocaleCode code : localeCodes) {
                for (PickTerm term : this.terms) {
                    if (term.getLanguage().equals(code) && !isExcluded(term, passedIndices)) {
                        favTerms.add(term);
                    }
                }
                if (!favTerms.isEmpty()) {
                    break;
                }
            }
        } catch (Exception ex) {
        }

        return favTerms;
    }

    /**
     * Matches on the index string only.
     */
    private boolean isExcluded(PickTerm term, List<String> exclusions) {
        for (String index : exclusions) {
            if (index.equals(term.getIndex())) {
                return true;
            }
        }
        return false;
    }
}
