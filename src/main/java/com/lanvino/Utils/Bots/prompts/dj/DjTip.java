/*
 * Lists the DJ bot's prompts, each wrapping one BotPrompt built from the DJ bot code and the
 * constant's name. Constants without a text resource get state 0 and are inactive;
 * REMOTE_SERVICE_ON carries a resource, and two constants carry buttons from DjButton. pickDefault
 * chooses a tip from a preference flag, and fromName falls back to that default.
 */
package com.lanvino.Utils.Bots.prompts.dj;

import com.lanvino.R;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.prompts.base.BotButton;
import com.lanvino.Utils.Bots.prompts.base.BotPrompt;
import com.lanvino.Utils.preferences.AppPreferences;

public enum DjTip {

    FIRST_ENABLED,
    FIRST_TIP,
    FIRST_TIP_ON_DEMAND,
    /**
     * Tips with buttons still pass 0 as their state, so isActive is false for them.
     */
    SECOND_TIP_DEMO_VIDEO(new BotButton[] {DjButton.BTN_PLAY_DJ_DEMO_VIDEO.getButton()}),
    SECOND_TIP_DEMO_VIDEO_PLAY,
    SHARE_ON_FACEBOOK,
    RECOMMEND_SONG(new BotButton[] {DjButton.BTN_PLAY.getButton(), DjButton.BTN_CHANGE_RECOMMEND_LIST.getButton()}),
    PLAY_RECOMMEND_LIST,
    USER_ON_DEMAND,
    REMOTE_SERVICE_ON(R.string.remoteDj_djSay_start),
    REMOTE_ON_DEMAND;

    private BotPrompt tip;

    DjTip() {
        this.tip = new BotPrompt(BotType.BOT_DJ.getCode(), name(), 0);
    }

    DjTip(int textRes) {
        this.tip = new BotPrompt(BotType.BOT_DJ.getCode(), name(), textRes);
    }

    DjTip(BotButton[] buttons) {
        this.tip = new BotPrompt(BotType.BOT_DJ.getCode(), name(), 0, buttons);
    }

    public BotPrompt getTip() {
        return tip;
    }

    public static DjTip pickDefault() {
        AppPreferences preferences = AppPreferences.getInstance();
        // FIRST_ENABLED is returned until the preference reports that the first DJ tip was
        // received, and RECOMMEND_SONG after that.
        return !preferences.hasGetDjFirstTip() ? FIRST_ENABLED : RECOMMEND_SONG;
    }

    public static DjTip fromName(String name) {
        try {
            for (DjTip tip : DjTip.values()) {
                if (tip.name().equals(name)) {
                    return tip;
                }
            }
        } catch (Exception ignore) {
        }
        // Unknown or null names resolve to pickDefault rather than null, unlike the button
        // lookups.
        return pickDefault();
    }
}
