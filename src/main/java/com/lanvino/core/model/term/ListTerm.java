/*
 * A TermEntry with a list_id read from JSON. TermPicker returns one of these, chosen by language.
 */
package com.lanvino.core.model.term;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListTerm extends TermEntry {

    @Expose
    @SerializedName("list_id")
    private String listId;

    public ListTerm() {
    }

    public String getListId() {
        return this.listId;
    }
}
