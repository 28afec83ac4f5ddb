/*
 * Gson model for one word slot whose "cw" list holds candidate words. getText concatenates every
 * non-empty candidate instead of choosing one, so candidates "a" and "b" give "ab". A missing list
 * gives an empty string.
 */
package com.lanvino.Utils.speech.model.result;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class WordSlot {

    @Expose
    @SerializedName("cw")
    protected List<ScoredWord> candidates;

    public String getText() {
        String text = "";
        if (candidates != null) {
            for (ScoredWord word : candidates) {
                if (!TextUtils.isEmpty(word.getWord())) {
                    text += word.getWord();
                }
            }
        }
        return text;
    }
}
