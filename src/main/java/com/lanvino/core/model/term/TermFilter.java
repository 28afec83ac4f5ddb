/*
 * Removes filter words, read from term_repos, out of a piece of text.
 */
package com.lanvino.core.model.term;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TermFilter {

    @Expose
    @SerializedName("term_repos")
    private List<FilterTerm> terms = new ArrayList<>();

    /**
     * Only the first term found is removed, but every occurrence of it is. For example, with terms
     * "ab" then "c", "abcab" gives "c". Null or empty input gives "".
     */
    public String stripTerm(String text) {

        if (!TextUtils.isEmpty(text)) {
            for (FilterTerm term : terms) {
                String word = term.getWord();
                if (text.contains(word)) {
                    return text.replace(word, "");
                }
            }
        } else {
            text = "";
        }

        return text;
    }
}
