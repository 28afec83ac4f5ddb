/*
 * Describes one bot prompt: a bot type code, a text key, an int state and an optional fixed list
 * of buttons. getBotType converts the stored code through BotType.fromCode on each call.
 */
package com.lanvino.Utils.Bots.prompts.base;

import java.util.Arrays;
import java.util.List;

import com.lanvino.Utils.Bots.BotType;

public class BotPrompt {

    private String botType;
    private String text;
    /**
     * Filled from the textRes constructor argument; isActive treats any non-zero value as active,
     * so prompts built with 0 are inactive.
     */
    private int state;
    private List<BotButton> buttons;

    public BotPrompt(String botType, String text, int textRes) {
        this.botType = botType;
        this.text = text;
        this.state = textRes;
        // Without buttons the list is null, not empty, so callers of getButtons must check for
        // null.
        this.buttons = null;
    }

    public BotPrompt(String botType, String text, int textRes, BotButton[] buttons) {
        this.botType = botType;
        this.text = text;
        this.state = textRes;
        // Arrays.asList wraps the given array without copying, so the list is fixed-size and
        // reflects later writes to that array.
        this.buttons = Arrays.asList(buttons);
    }

    public BotType getBotType() {
        return BotType.fromCode(botType);
    }

    public String getText() {
        return text;
    }

    public List<BotButton> getButtons() {
        return buttons;
    }

    public boolean isActive() {
        return state != 0;
    }

    public int getState() {
        return state;
    }
}
