/*
 * Reads and writes install-referrer fields kept in AppPreferences: the referrer name, the utm
 * medium used as a code, an inviter id and a validity flag.
 */
package com.lanvino.Utils;

import com.lanvino.Utils.preferences.AppPreferences;

public class SettingsUtils {
    public static boolean isVerified() {
        return AppPreferences.getInstance().isInstallReferrerReceived();
    }

    public static boolean isInvited() {
        // True only for the referrer "invite" when the medium is not the literal "none".
        return AppPreferences.getInstance().getInstallReferrer().equals("invite")
                && !AppPreferences.getInstance().getInstallReferrerUtmMedium().equals("none");
    }

    public static String getCode() {
        return AppPreferences.getInstance().getInstallReferrerUtmMedium();
    }

    /**
     * Writes the invite-code-valid flag that isPromoted reads back.
     */
    public static void setEnabledState(boolean enabled) {
        AppPreferences.getInstance().setInstallReferrerInviteCodeValid(enabled);
    }

    public static boolean isPromoted() {
        return AppPreferences.getInstance().isInstallReferrerInviteCodeValid();
    }

    public static void setCode(String code) {
        AppPreferences.getInstance().setInstallReferrerInviterId(code);
    }

    public static String getPromoCode() {
        return AppPreferences.getInstance().getInstallReferrerInviterId();
    }

    public static boolean isGoPromo() {
        // Same rule as isInvited, but accepts either the "go" or the "go2" referrer.
        return (AppPreferences.getInstance().getInstallReferrer().equals("go")
                || AppPreferences.getInstance().getInstallReferrer().equals("go2"))
                && !AppPreferences.getInstance().getInstallReferrerUtmMedium().equals("none");
    }

    // Formats the code as XX-XX-XXXX
    public static String getFormattedCode() {
        String code = AppPreferences.getInstance().getInstallReferrerUtmMedium();
        // The medium needs at least eight characters or substring throws, and extra characters are
        // dropped, so "ab12cd34xy" gives "ab-12-cd34".
        return code.substring(0, 2)
                + "-" + code.substring(2, 4)
                + "-" + code.substring(4, 8);
    }
}
