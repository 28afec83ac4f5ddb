/*
 * Holds intro terms from term_repos and treats two terms as the same when their index strings are
 * equal. It finds terms by language preference the same way TermPicker does, but returns the whole
 * list rather than one pick.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.RemoteConfigSync;

import java.util.ArrayList;
import java.util.List;

public class TermRepository {

    @Expose
    @SerializedName("term_repos")
    private List<IntroTerm> terms = new ArrayList<>();

    public TermRepository() {
    }

    public void addTerm(IntroTerm term) {
        this.terms.add(term);
    }

    /**
     * Scans backwards so removing at i leaves the unvisited lower indexes in place. Every term
     * with the given index is removed. Held terms with a null index are never removed.
     */
    public void removeTerm(IntroTerm term) {
        for (int i=terms.size()-1; i>=0; i--) {
            IntroTerm it = terms.get(i);
            String index = it.getIndex();
            if (index != null && index.equals(term.getIndex())) {
                terms.remove(it);
            }
        }
    }

    /**
     * A held term with a null index never matches, even when the given term's index is also null.
     */
    public boolean containsTerm(IntroTerm term) {
        for (IntroTerm it : terms) {
            String index = it.getIndex();
            if (index != null && index.equals(term.getIndex())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every term of the first code that matches any term. For codes (en, fr) with only fr
     * terms, the fr terms come back. An empty result means no code matched or the loop threw.
     */
    public List<IntroTerm> findByLanguage(RemoteConfigSync.LocaleCode... localeCodes) {
        List<IntroTerm> favTerms = new ArrayList<>();
        try {
            for (RemoteConfigSync.LocaleCode code : localeCodes) {
                for (IntroTerm term : terms) {
                    if (term.getLanguage().equals(code)) {
                        favTerms.add(term);
                    }
                }
                if (!favTerms.isEmpty()) {
                    break;
                }
            }
        } catch(Exception ex) {
        }

        return favTerms;
    }
}
