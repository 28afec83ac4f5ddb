/*
 * Pairs a button's key text with a string resource id; resolveText looks up the display string
 * through the given Context and returns null when no Context is passed.
 */
package com.lanvino.Utils.Bots.prompts.base;

import android.content.Context;

public class BotButton {

    private String text;
    private int textRes;

    public BotButton(String text,
                     int textRes) {
        // The button enums pass their constant name here, which is the key their fromName lookups
        // compare.
        this.text = text;
        this.textRes = textRes;
    }

    public String getText() {
        return text;
    }

    public int getTextRes() {
        return textRes;
    }

    public String resolveText(Context context) {
        return context != null? context.getString(textRes) : null;
    }
}
