/*
 * One sentence with its uuid from JSON, plus a count that starts at 0, is not exposed to Gson and
 * changes only through setCount.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TermSentence {

    @Expose
    @SerializedName("uuid")
    private String uuid;

    @Expose
    @SerializedName("sentence")
    private String sentence;

    private int count = 0;

    public TermSentence() {
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public String getSentence() {
        return this.sentence;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
