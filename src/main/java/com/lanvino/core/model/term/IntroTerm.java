/*
 * A TermEntry with an intro flag read from JSON. The flag stays false when the key is missing.
 * TermRepository stores these.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IntroTerm extends TermEntry {

    @Expose
    @SerializedName("intro")
    private boolean intro;

    public IntroTerm() {
    }

    public boolean isIntro() {
        return this.intro;
    }
}
