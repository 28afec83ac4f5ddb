/*
 * Holds a list of sentences keyed by uuid and read from JSON, and lets callers add, edit in place,
 * remove and look up entries by that uuid. Gson can set the list to null from a JSON null, so each
 * method checks for null first. getSentences hands back a copy, so callers can't change the held
 * list through it.
 */
package com.lanvino.core.model.term;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SentenceList {

    @Expose
    @SerializedName("sentences")
    private List<TermSentence> sentences = new ArrayList<>();

    public void addSentence(TermSentence sentence) {
        if (sentences == null)
            sentences = new ArrayList<>();

        sentences.add(sentence);
    }

    /**
     * Every entry with a non-empty uuid equal to the given one gets the new text, so duplicates
     * that share the uuid all change.
     */
    public void updateSentence(TermSentence sentence) {
        if (sentences != null) {
            for (TermSentence s : sentences) {
                if (!TextUtils.isEmpty(s.getUuid()) && s.getUuid().equals(sentence.getUuid())) {
                    s.setSentence(sentence.getSentence());
                }
            }
        }
    }

    /**
     * Only the first entry with the uuid is removed. Breaking right after the removal keeps the
     * for-each loop from throwing ConcurrentModificationException.
     */
    public void removeSentence(String uuid) {
        if (sentences != null) {
            for (TermSentence s : sentences) {
                if (!TextUtils.isEmpty(s.getUuid()) && s.getUuid().equals(uuid)) {
                    sentences.remove(s);
                    break;
                }
            }
        }
    }

    /**
     * Unlike update and remove, an empty uuid can match here: two entries with "" count as the
     * same.
     */
    public boolean containsSentence(TermSentence sentence) {
        if (sentences == null)
            return false;

        for (TermSentence s : sentences) {
            String uuid = s.getUuid();
            if (uuid != null && uuid.equals(sentence.getUuid())) {
                return true;
            }
        }
        return false;
    }

    public List<TermSentence> getSentences() {
        List<TermSentence> ss = new ArrayList<>();
        if (sentences != null) {
            ss.addAll(sentences);
        }

        return ss;
    }
}
