/*
 * Holds two Uri constants, parsed once when the class loads, for the message auto-play setting
 * change and app version change notifications.
 */
package com.lanvino.Utils.preferences;

import android.net.Uri;

public class NotifyUris {
    public static final Uri msgAutoPlaySettingChangedUri = Uri.parse("mycontent://com.lanvino/notify_msg_auto_play_setting_changed");
    public static final Uri appVersionChangedUri = Uri.parse("mycontent://com.lanvino/notify_app_version_changed");
}
