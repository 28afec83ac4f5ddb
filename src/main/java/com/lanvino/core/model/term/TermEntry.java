/*
 * Base for the term types: each carries an index, a lang code and a word from JSON. getLanguage
 * converts the raw lang code through RemoteConfigSync.LocaleCode. The repositories compare entries
 * by index and select them by that LocaleCode.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.RemoteConfigSync;

public abstract class TermEntry {

    @Expose
    @SerializedName("index")
    protected String index;

    @Expose
    @SerializedName("lang")
    protected String lang;

    @Expose
    @SerializedName("word")
    protected String word;

    public TermEntry() {
    }

    public String getIndex() {
        return this.index;
    }

    public String getLang() {
        return this.lang;
    }

    public RemoteConfigSync.LocaleCode getLanguage() {
        return RemoteConfigSync.LocaleCode.fromLanguageCode(this.lang);
    }

    public String getWord() {
        return this.word;
    }
}
