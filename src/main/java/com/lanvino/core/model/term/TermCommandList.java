/*
 * Holds the command terms under term_repos. getCommands builds a new list on each call, so callers
 * may reorder or change it without touching the held one.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TermCommandList {

    @Expose
    @SerializedName("term_repos")
    private List<CommandTerm> commands = new ArrayList<>();

    public List<CommandTerm> getCommands() {
        return new ArrayList<>(commands);
    }

}
