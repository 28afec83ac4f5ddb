package com.lanvino.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.lanvino.Utils.preferences.AppPreferences;

import java.util.Locale;

/**
 * Feature switches of the product and checks of the platform it runs on. The product switches
 * are fixed here; the bubble switch is the user's floating messenger setting.
 */
public final class FeatureFlags {

    /** The cross-app floating messenger: bubbles for the messages of other chat apps. */
    private static final boolean CROSS_APP = true;
    /** WhatsApp among the supported chat apps. */
    private static final boolean WHATSAPP = true;
    /** LINE notifications are keyed by their chat id. */
    private static final boolean LINE_CHAT_ID = true;
    /** LINE group chats are recognised by the notification's sub text. */
    private static final boolean LINE_SUB_TEXT = true;
    /** The alternate default YouTube playlist. */
    private static final boolean ALTERNATE_PLAYLIST = false;
    /** Hide the manufacturer-specific tip of the floating messenger help. */
    private static final boolean SKIP_MANUFACTURER_TIP = false;

    private FeatureFlags() {
    }

    /** The region a locale stands for, as the speech, voice and text choices need it. */
    public enum LocaleKind {
        US, UK, AUSTRALIA, CHINA, TAIWAN, HONG_KONG, JAPAN, KOREA, VIETNAM, ARABIC, SPAIN,
        SPANISH_MEXICO, SPANISH_LATIN_AMERICA, PORTUGAL, PORTUGUESE_BRAZIL, FRANCE, FRENCH_CANADA,
        GERMANY, ITALY, RUSSIA, OTHER;

        /** The kind of the device's default locale, from its language and country. */
        public static LocaleKind getCurrent() {
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            switch (locale.getLanguage()) {
                case "zh":
                    if ("TW".equals(country)) return TAIWAN;
                    if ("HK".equals(country) || "MO".equals(country)) return HONG_KONG;
                    return CHINA;
                case "ja":
                    return JAPAN;
                case "ko":
                    return KOREA;
                case "vi":
                    return VIETNAM;
                case "ar":
                    return ARABIC;
                case "en":
                    if ("GB".equals(country)) return UK;
                    if ("AU".equals(country)) return AUSTRALIA;
                    return US;
                case "es":
                    if ("MX".equals(country)) return SPANISH_MEXICO;
                    if (country.isEmpty() || "ES".equals(country)) return SPAIN;
                    return SPANISH_LATIN_AMERICA;
                case "pt":
                    return "BR".equals(country) ? PORTUGUESE_BRAZIL : PORTUGAL;
                case "fr":
                    return "CA".equals(country) ? FRENCH_CANADA : FRANCE;
                case "de":
                    return GERMANY;
                case "it":
                    return ITALY;
                case "ru":
                    return RUSSIA;
                default:
                    return OTHER;
            }
        }
    }

    /** The platform name sent to the server. */
    public static String getPlatform() {
        return "android";
    }

    /** Width of the display in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether the device shows a soft navigation bar. */
    public static boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static boolean isCrossAppEnabled() {
        return CROSS_APP;
    }

    public static boolean isWhatsAppSupported() {
        return WHATSAPP;
    }

    public static boolean isChatIdEnabled() {
        return LINE_CHAT_ID;
    }

    public static boolean isSubTextEnabled() {
        return LINE_SUB_TEXT;
    }

    public static boolean isAlternatePlaylistEnabled() {
        return ALTERNATE_PLAYLIST;
    }

    public static boolean shouldSkipManufacturerTip() {
        return SKIP_MANUFACTURER_TIP;
    }

    /** The bubbles (floating messenger) are on: the user's setting, on until turned off. */
    public static boolean isBubbleFeatureEnabled() {
        return AppPreferences.getInstance().isFloatingMessenger();
    }

    /** TextToSpeech.speak with a Bundle of parameters (Lollipop). */
    public static boolean isBundleSpeakEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Chat apps post MessagingStyle notifications (Nougat). */
    public static boolean isModernNotificationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Notification extras with the inbox lines (KitKat). */
    public static boolean isLegacyNotificationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** A NotificationListenerService can be used (Jelly Bean MR2). */
    public static boolean supportsNotificationListener() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Drawing over other apps needs the user's permission (Marshmallow). */
    public static boolean isOverlayPermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Reading the foreground app needs the usage access permission (Lollipop). */
    public static boolean isUsagePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Files are shared through content:// URIs (Nougat). */
    public static boolean requiresFileProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** PhoneNumberUtils.formatNumber takes the country (Lollipop). */
    public static boolean useCountryFormatting() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
