/*
 * Maps each DJ button constant to one BotButton, built once from the constant's own name and a
 * string resource. fromName does an exact, case-sensitive search by name and returns null when
 * nothing matches, including for a null name.
 */
package com.lanvino.Utils.Bots.prompts.dj;

import com.lanvino.R;
import com.lanvino.Utils.Bots.prompts.base.BotButton;

public enum DjButton {

    BTN_PLAY(R.string.bot_dj_recommend_play_btn),
    BTN_CHANGE_RECOMMEND_LIST(R.string.bot_dj_recommend_change_btn),
    BTN_PLAY_DJ_DEMO_VIDEO(R.string.remoteDj_promoVideo_btn);

    private BotButton button;

    DjButton(int textRes) {
        // The constant's name is already set when this constructor runs, so name() is usable here
        // as the button key.
        this.button = new BotButton(name(), textRes);
    }

    public BotButton getButton() {
        return button;
    }

    public static DjButton fromName(String name) {
        try {
            for (DjButton button : DjButton.values()) {
                if (button.name().equals(name)) {
                    return button;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
