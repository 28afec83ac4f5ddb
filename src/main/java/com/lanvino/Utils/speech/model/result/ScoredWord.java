/*
 * Gson model for one candidate word, where "w" is the word and "sc" its score. toString prints
 * both, for example "[score: 90] word: hi".
 */
package com.lanvino.Utils.speech.model.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ScoredWord {

    @Expose
    @SerializedName("sc")
    protected int score;

    @Expose
    @SerializedName("w")
    protected String word;

    public String getWord() {
        return word;
    }

    @Override
    public String toString() {
        return "[score: " + score + "] word: " + word;
    }
}
