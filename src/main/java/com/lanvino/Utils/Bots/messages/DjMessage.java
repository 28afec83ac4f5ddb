/*
 * Enumerates DJ bot messages, each with a numeric code. Plain tips carry only a text resource,
 * while the promotion entry carries an ad type, title, content and button resources, an image name
 * and an action name. isShownFor rebuilds a tag from the DJ bot tag, the current user id and the
 * code, and compares it with the given tag.
 */
package com.lanvino.Utils.Bots.messages;

import com.lanvino.R;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.StringUtils;
import com.lanvino.Utils.UserProfileStore;

public enum DjMessage {

    TIPS_FIRST(1, R.string.defaultMsg_dj),

    /**
     * Uses the seven-argument constructor, so textRes stays 0 here; the two tip entries in turn
     * leave every ad field null or 0.
     */
    MSG_FB_PROMOTE_FIRST(3,
            "ad_type_itsa",
            R.string.ad_fb_share_title, R.string.ad_fb_share_content,
            "R.drawable.share_to_fb",
            R.string.ad_fb_share_btn,
            "action_share_on_facebook"),

    TIPS_DEMO_VIDEO(4, R.string.remoteDj_promoVideo_title);

    /**
     * Codes here are 1, 3 and 4, not consecutive, so code cannot be derived from ordinal.
     */
    int code;
    String adType;
    int textRes;
    int adTitleRes;
    int adContentRes;
    String imageName;
    int adBtnRes;
    String actionName;

    DjMessage(int code,
              int textRes) {
        this.code = code;
        this.textRes = textRes;
    }

    DjMessage(int code,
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
        // The last parameter is stored as actionName, which is what getActionName returns.
        this.actionName = closeActionName;
    }

    public int getCode() {
        return code;
    }

    public int getTextRes() {
        return textRes;
    }

    public String getAdType() {
        return adType;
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

    /**
     * Expected tag is the DJ bot tag, the user id and code joined by underscores, so for
     * this entry with code 3 it ends in "_3".
     */
    public boolean isShownFor(String tag) {
        // The tag is rebuilt on every call, so the result follows the user id in effect at call
        // time.
        return StringUtils.equalsIgnoreEmpty(BotType.BOT_DJ.getTag() + "_" + UserProfileStore.getUserId() + "_" + code, tag);
    }
}
