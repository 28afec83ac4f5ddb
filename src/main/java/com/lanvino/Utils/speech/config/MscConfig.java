/*
 * Builds the speech engine's setup string and language settings. The app id is read from a string
 * resource when the class loads and is placed in engineParams. Each language array pairs a
 * language code with an accent, using null where there is none.
 */
package com.lanvino.Utils.speech.config;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;

public class MscConfig {

    private static final String appId = OneTalkApplication.getInstance().getString(R.string.msc_app_id);
    public static final String engineParams = "appid=" + appId + ",engine_mode=msc,force_login=true";

    public static final String[] englishLanguage = {"en_us", null};
    public static final String[] mandarinLanguage = {"zh_cn", "mandarin"};
    public static final String[] mandarinLanguageAlt = {"zh_cn", "mandarin"};
    public static final String[] cantoneseLanguage = {"zh_cn", "cantonese"};
}
