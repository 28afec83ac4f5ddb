/*
 * Names the synthesis voices and picks one from three inputs: the language detected in the text,
 * the device locale category, and whether BotManager knows the bot type, which selects a male
 * voice. Chinese text uses Mandarin voices in China and Taiwan, Cantonese voices in Hong Kong and
 * the Mandarin female voice elsewhere. English text always gets ENGLISH. Any other text follows
 * the locale, defaulting to ENGLISH.
 */
package com.lanvino.Utils.speech.model;

import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.LanguageDetector;

public enum VoiceName {

    CHINESE_MALE("vixf"),
    CHINESE_FEMALE("vixq"),
    CANTONESE_MALE("dalong"),
    CANTONESE_FEMALE("xiaomei"),
    ENGLISH("Catherine");

    private String voiceId;

    VoiceName(String voiceId) {
        this.voiceId = voiceId;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public static VoiceName select(String botType, String text) {
        VoiceName name;
        final FeatureFlags.LocaleKind localeKind = FeatureFlags.LocaleKind.getCurrent();
        // The male choice only changes the result in China, Taiwan and Hong Kong.
        final boolean male = BotManager.hasBotType(botType);
        switch (LanguageDetector.getInstance().detectLanguage(text)) {
            case CHINESE:
                switch (localeKind) {
                    case CHINA:
                    case TAIWAN:
                        name = male ? CHINESE_MALE : CHINESE_FEMALE;
                        break;
                    case HONG_KONG:
                        name = male ? CANTONESE_MALE : CANTONESE_FEMALE;
                        break;
                    default:
                        name = CHINESE_FEMALE;
                        break;
                }
                break;
            case ENGLISH:
                name = ENGLISH;
                break;
            // For example, text detected as neither Chinese nor English, in Hong Kong, with a
            // known bot type gets CANTONESE_MALE.
            default:
                switch (localeKind) {
                    case CHINA:
                    case TAIWAN:
                        name = male ? CHINESE_MALE : CHINESE_FEMALE;
                        break;
                    case HONG_KONG:
                        name = male ? CANTONESE_MALE : CANTONESE_FEMALE;
                        break;
                    default:
                        name = ENGLISH;
                        break;
                }
                break;
        }
        return name;
    }
}
