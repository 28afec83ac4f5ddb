/*
 * Reads name terms from term_repos and returns their words with repeats dropped, in first-seen
 * order.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TermNameList {

    @Expose
    @SerializedName("term_repos")
    private List<NameTerm> terms = new ArrayList<>();

    public List<String> getDistinctWords() {
        List<String> words = new ArrayList<>();
        for (NameTerm term : this.terms) {
            String w = term.getWord();
            // A null word counts like any other value, so it appears at most once.
            if (!words.contains(w))
                words.add(w);
        }

        return words;
    }
}
