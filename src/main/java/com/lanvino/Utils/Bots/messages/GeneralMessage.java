/*
 * Enumerates general bot messages: three tips with codes 1 to 3 that carry only a text resource,
 * and a code 4 promotion entry that carries an ad type, title, content and button resources, an
 * image name and an action name. Each getter returns the stored value, which is 0 or null for
 * fields that a constant's constructor did not set.
 */
package com.lanvino.Utils.Bots.messages;

import com.lanvino.R;

public enum GeneralMessage {

    TIPS_FIRST(1, R.string.defaultMsg_bot1),
    TIPS_SECOND(2, R.string.defaultMsg_bot2),
    TIPS_THIRD(3, R.string.defaultMsg_bot3),
    /**
     * Built with the seven-argument constructor, so textRes is 0 for this entry.
     */
    MSG_GP_PROMOTE_FIRST(4,
            "ad_type_google_play",
            R.string.ad_dialog_title, R.string.ad_dialog_content,
            "R.drawable.like_this_app",
            R.string.ad_dialog_btn,
            "action_open_google_play");

    int code;
    String adType;
    int textRes;
    int adTitleRes;
    int adContentRes;
    String imageName;
    int adBtnRes;
    String actionName;

    GeneralMessage(int code,
                   int textRes) {
        this.code = code;
        this.textRes = textRes;
    }

    /**
     * The last parameter ends up in actionName.
     */
    GeneralMessage(int code,
                   String adType,
                   int adTitleRes,
                   int adContentRes,
                   String imageName,
                   int adBtnRes,
                   String closeActionName) {
        this.code = code;
        this.adType = adType;
        this.adTitleRes = adTitleRes;
        this.adContentRes = adContentRes;
        this.imageName = imageName;
        this.adBtnRes = adBtnRes;
        this.actionName = closeActionName;
    }

    public int getCode() {
        return code;
    }

    public int getTextRes() {
        return textRes;
    }

    public int getAdTitleRes() {
        return adTitleRes;
    }

    public int getAdContentRes() {
        return adContentRes;
    }

    public String getImageName() {
        return imageName;
    }

    public int getAdBtnRes() {
        return adBtnRes;
    }

    public String getActionName() {
        return actionName;
    }
}
