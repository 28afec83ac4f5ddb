/*
 * Maps each mission bot button constant to one BotButton, built once from its constant name and a
 * string resource. fromName finds a constant by exact, case-sensitive name and returns null when
 * none matches, null input included.
 */
package com.lanvino.Utils.Bots.prompts.wombat;

import com.lanvino.R;
import com.lanvino.Utils.Bots.prompts.base.BotButton;

public enum WombatButton {

    BTN_CHECK_WOMBAT_DB(R.string.bot_btn_checkWombatDb),
    BTN_ASSIGN_MISSION(R.string.bot_wombat_setStart_btn),
    BTN_REASSIGN_MISSION(R.string.bot_wombat_setStart_btn_re),
    BTN_CANCEL_MISSION(R.string.bot_wombat_btn_cancelMission);

    private BotButton button;

    WombatButton(int textRes) {
        // The constant name becomes the button key that fromName compares, so renaming a constant
        // changes which stored names resolve.
        this.button = new BotButton(name(), textRes);
    }

    public BotButton getButton() {
        return button;
    }

    public static WombatButton fromName(String name) {
        try {
            for (WombatButton button : WombatButton.values()) {
                if (button.name().equals(name)) {
                    return button;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
