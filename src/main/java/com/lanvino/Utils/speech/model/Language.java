/*
 * Lists the supported languages and resolves one either from a stored enum name or from the device
 * locale category reported by FeatureFlags.LocaleKind. fromName falls back to fromSystemLocale for
 * any name valueOf rejects, and neither method returns null.
 */
package com.lanvino.Utils.speech.model;

import com.lanvino.Utils.FeatureFlags;

public enum Language {

    TRADITIONAL_CHINESE,
    SIMPLIFIED_CHINESE,
    CANTONESE,
    JAPANESE,
    KOREAN,
    ENGLISH,
    ENGLISH_BRITISH,
    ENGLISH_AUSTRALIA,
    SPANISH,
    SPANISH_LATIN_AMERICA,
    SPANISH_MEXICO,
    GERMAN,
    FRENCH,
    FRENCH_CANADA,
    ITALIAN,
    PORTUGUESE,
    PORTUGUESE_BRAZIL,
    RUSSIAN,
    ARABIC,
    VIETNAMESE;

    /**
     * For example, "KOREAN" gives KOREAN, while "korean" and null make valueOf throw, so the
     * device locale decides instead.
     */
    public static Language fromName(String name) {
        Language value;
        try {
            value = Language.valueOf(name);
        } catch (Exception e) {
            value = fromSystemLocale();
        }
        return value;
    }

    /**
     * Maps each locale category to the matching language, with HONG_KONG mapped to CANTONESE
     * rather than a written Chinese variant. For example, a device in the FRENCH_CANADA category
     * gets FRENCH_CANADA, while a category with no case here gets ENGLISH. The switch is on
     * getCurrent(), so a null category throws instead of falling back.
     */
    public static Language fromSystemLocale() {
        Language value;
        switch (FeatureFlags.LocaleKind.getCurrent()) {
            case HONG_KONG:
                value = CANTONESE;
                break;
            case CHINA:
                value = SIMPLIFIED_CHINESE;
                break;
            case TAIWAN:
                value = TRADITIONAL_CHINESE;
                break;
            case JAPAN:
                value = JAPANESE;
                break;
            case KOREA:
                value = KOREAN;
                break;
            case AUSTRALIA:
                value = ENGLISH_AUSTRALIA;
                break;
            case UK:
                value = ENGLISH_BRITISH;
                break;
            case US:
                value = ENGLISH;
                break;
            case SPAIN:
                value = SPANISH;
                break;
            case SPANISH_LATIN_AMERICA:
                value = SPANISH_LATIN_AMERICA;
                break;
            case SPANISH_MEXICO:
                value = SPANISH_MEXICO;
                break;
            case PORTUGAL:
                value = PORTUGUESE;
                break;
            case PORTUGUESE_BRAZIL:
                value = PORTUGUESE_BRAZIL;
                break;
            case FRANCE:
                value = FRENCH;
                break;
            case FRENCH_CANADA:
                value = FRENCH_CANADA;
                break;
            case GERMANY:
                value = GERMAN;
                break;
            case ITALY:
                value = ITALIAN;
                break;
            case RUSSIA:
                value = RUSSIAN;
                break;
            case ARABIC:
                value = ARABIC;
                break;
            case VIETNAM:
                value = VIETNAMESE;
                break;
            // Covers every LocaleKind value without its own case, so US English is the result for
            // any unlisted region.
            default:
                value = ENGLISH;
                break;
        }
        return value;
    }
}
