/*
 * Holds locale strings produced by java.util.Locale's toString, such as "en" for English and
 * "zh_TW" for traditional Chinese. The Hong Kong code is built from "zh" and "HK", giving "zh_HK".
 */
package com.lanvino.Utils.speech.config;

import java.util.Locale;

public class LocaleCodes {

    public static final String englishCode = Locale.ENGLISH.toString();

    public static final String traditionalChineseCode = Locale.TRADITIONAL_CHINESE.toString();
    public static final String simplifiedChineseCode = Locale.SIMPLIFIED_CHINESE.toString();
    public static final String hongKongCode = new Locale("zh", "HK").toString();

    public static final String japaneseCode = Locale.JAPANESE.toString();
    public static final String koreanCode = Locale.KOREAN.toString();
}
