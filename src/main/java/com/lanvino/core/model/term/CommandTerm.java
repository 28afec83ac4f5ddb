/*
 * Adds a command string and two integer fields, type and match, to the index, language and word
 * that every TermEntry carries. All are filled by Gson and only read here.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommandTerm extends TermEntry {

    @Expose
    @SerializedName("command")
    private String command;

    /**
     * A missing type or match key leaves the value at 0.
     */
    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("match")
    private int match;

    public CommandTerm() {
    }

    public String getCommand() {
        return this.command;
    }

    public int getType() {
        return this.type;
    }

    public int getMatch() {
        return this.match;
    }
}
