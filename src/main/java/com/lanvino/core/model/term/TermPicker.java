/*
 * Picks one random list term for the first preferred language that has any terms.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.RemoteConfigSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TermPicker {

    @Expose
    @SerializedName("term_repos")
    private List<ListTerm> terms = new ArrayList<>();

    public TermPicker() {
    }

    /**
     * Tries the codes in order and stops at the first that matches at least one term. For codes
     * (A, B) where only B matches, all B terms come back. An exception anywhere in the loop ends
     * the search and returns what was found so far.
     */
    private List<ListTerm> findByLanguage(RemoteConfigSync.LocaleCode... localeCodes) {
        List<ListTerm> favTerms = new ArrayList<>();
        try {
            for (RemoteConfigSync.LocaleCode code : localeCodes) {
                for (ListTerm term : this.terms) {
                    if (term.getLanguage().equals(code)) {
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
     * Returns null when there are no terms at all, or when no given code matches any term.
     */
    public ListTerm pickTerm(RemoteConfigSync.LocaleCode... localeCodes) {
        if (this.terms == null || this.terms.isEmpty()) {
            return null;
        }

        return pickRandom(findByLanguage(localeCodes));

    }

    /**
     * nextInt(size) gives an index from 0 to size - 1, so each candidate is equally likely.
     */
    private ListTerm pickRandom(List<ListTerm> terms) {
        if (terms.isEmpty()) {
            return null;
        }
        Random random = new Random();
        return terms.get(random.nextInt(terms.size()));
    }
}
