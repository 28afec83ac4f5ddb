/*
 * Persists the app's settings, signed-in profile, install-referrer data, feature flags,
 * remote-config values and usage counters in one private SharedPreferences file, reached through a
 * lazily created singleton. Every setter writes into one shared Editor and then calls
 * commitChanges, so the value is on disk before the setter returns. Most getters read straight
 * from the SharedPreferences object and pass the fallback used when the key is absent. A few
 * setters also notify ContentResolver observers after writing so other components can react.
 * Enum-like values are stored as strings and parsed back by helper types, and the counters that
 * get incremented use synchronized methods so each read-then-write step runs under the instance
 * lock.
 */
package com.lanvino.Utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.FontSizeManager;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.StringUtils;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.speech.model.Language;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keys are plain string literals repeated in each getter and setter pair, so both sides must use
 * the identical key text and the same value type; reading a key through a getter of a different
 * type makes SharedPreferences throw ClassCastException. Renaming a key here silently orphans the
 * value already saved on users' devices.
 */
public class AppPreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static AppPreferences instance;
    /**
     * Static, yet assigned only by the private constructor; every getter reads through this
     * object, which reflects each committed edit.
     */
    private static SharedPreferences prefs;
    /**
     * One Editor shared by every method. Puts pile up in it until commitChanges runs, so a put
     * without a following commit would be written out later by whichever setter commits next.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Private so that instances come only from getInstance. It calls
     * OneTalkApplication.getInstance(), so the application object must already exist before the
     * first getInstance call.
     */
    private AppPreferences() {
        // The file name and MODE_PRIVATE decide where values live; changing the name would start
        // from an empty store and every getter would return its fallback.
        prefs = OneTalkApplication.getInstance().getSharedPreferences("gelatalk", Context.MODE_PRIVATE);
        // Created once here and reused by every setter instead of calling prefs.edit() for each
        // write.
        editor = prefs.edit();
    }

    /**
     * Synchronized on the class so two threads making the first call cannot both run the
     * constructor and each replace the static prefs and editor.
     */
    public synchronized static AppPreferences getInstance() {
        if(instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * apply() queues the pending edits for an asynchronous write, and commit() then writes them
     * synchronously on the calling thread, so each setter blocks until the file write finishes.
     * The boolean returned by commit is not checked, so a failed write is not reported to callers.
     */
    private void commitChanges() {
        editor.apply();
        editor.commit();
    }

    /**
     * Wipes every stored key, including profile fields, settings, counters and one-way flags, and
     * then puts back only the FCM token. The token must be read before clear, because afterwards
     * its key is gone.
     */
    public void clearAll() {
        // preserve fcm token
        String fcmToken = getMyProfileFcmToken();

        // The clear is committed on its own, before the token is written back in a second commit.
        editor.clear();
        commitChanges();

        // If no token was stored, null is written here, which SharedPreferences treats as removing
        // the key, so the store ends up completely empty.
        setMyProfileFcmToken(fcmToken);
    }

    /**
     * 是否執行過 getInstallReferrer
     *
     * @param isReceived
     */
    public void setInstallReferrerReceived(boolean isReceived) {
        // Reads back as false on a fresh install and after clearAll.
        editor.putBoolean("key_install_referrer_received", isReceived);
        commitChanges();
    }

    public boolean isInstallReferrerReceived() {
        return prefs.getBoolean("key_install_referrer_received", false);
    }

    /**
     * The referrer and each of its UTM parts below are saved under separate keys. Their getters
     * fall back to the literal "none" rather than null, so callers can compare against that text
     * without a null check.
     */
    public void setInstallReferrer(String referrer) {
        editor.putString("key_install_referrer", referrer);
        commitChanges();
    }

    public String getInstallReferrer() {
        return prefs.getString("key_install_referrer", "none");
    }

    /**
     * Every UTM setter below writes the single string it is given; nothing here splits or
     * validates the referrer text.
     */
    public void setInstallReferrerUtmMedium(String referrer) {
        editor.putString("key_install_referrer_utm_med", referrer);
        commitChanges();
    }

    public String getInstallReferrerUtmMedium() {
        return prefs.getString("key_install_referrer_utm_med", "none");
    }

    public void setInstallReferrerUtmTerm(String referrer) {
        editor.putString("key_install_referrer_utm_term", referrer);
        commitChanges();
    }

    public String getInstallReferrerUtmTerm() {
        return prefs.getString("key_install_referrer_utm_term", "none");
    }

    public void setInstallReferrerUtmContent(String referrer) {
        editor.putString("key_install_referrer_utm_content", referrer);
        commitChanges();
    }

    public String getInstallReferrerUtmContent() {
        return prefs.getString("key_install_referrer_utm_content", "none");
    }

    public void setInstallReferrerUtmCampaign(String referrer) {
        editor.putString("key_install_referrer_utm_cam", referrer);
        commitChanges();
    }

    public String getInstallReferrerUtmCampaign() {
        return prefs.getString("key_install_referrer_utm_cam", "none");
    }

    /**
     * 是否有從 install referrer 抓到機子 code
     *
     * @param isValid
     */
    public void setInstallReferrerInviteCodeValid(boolean isValid) {
        // Stored independently of the inviter id below; nothing in this class keeps the flag and
        // the id consistent with each other.
        editor.putBoolean("key_install_referrer_is_invite_code_valid", isValid);
        commitChanges();
    }

    public boolean isInstallReferrerInviteCodeValid() {
        return prefs.getBoolean("key_install_referrer_is_invite_code_valid", false);
    }

    /**
     * 從 install referrer 抓到機子 code, 其對應到的使用者 id
     *
     * @param inviterId
     */
    public void setInstallReferrerInviterId(String inviterId) {
        // Unlike the referrer strings above, the getter for this key falls back to null, so
        // callers must null-check it.
        editor.putString("key_install_referrer_inviter_id", inviterId);
        commitChanges();
    }

    public String getInstallReferrerInviterId() {
        return prefs.getString("key_install_referrer_inviter_id", null);
    }

    /**
     * Saves the currently installed version code from AppUpdateHelper as a long.
     */
    public void saveLastAppVersion() {
        editor.putLong("key_last_app_version", AppUpdateHelper.getInstalledVersionCode());
        commitChanges();
    }

    public long getLastAppVersion() {
        // Returns 0 before the first save and after clearAll, so a comparison against the
        // installed version code sees a difference in those cases.
        return prefs.getLong("key_last_app_version", 0);
    }

    /**
     * The my-profile keys below hold the signed-in account's fields as plain strings; each getter
     * returns null until its setter has run, and clearAll removes all of them except the FCM
     * token.
     */
    public void setMyProfileDeviceType(String deviceType) {
        editor.putString("key_my_profile_device_type", deviceType);
        commitChanges();
    }

    public void setMyProfileDeviceId(String deviceId) {
        editor.putString("key_my_profile_device_id", deviceId);
        commitChanges();
    }

    public String getMyProfileDeviceId() {
        return prefs.getString("key_my_profile_device_id", null);
    }

    public void setMyProfileCountry(String country) {
        editor.putString("key_my_profile_country", country);
        commitChanges();
    }

    public String getMyProfileCountry() {
        return prefs.getString("key_my_profile_country", null);
    }

    public void setMyProfileAccount(String account) {
        editor.putString("key_my_profile_account", account);
        commitChanges();
    }

    public String getMyProfileAccount() {
        return prefs.getString("key_my_profile_account", null);
    }

    /**
     * This is the only key clearAll restores after wiping the store, so its value survives
     * clearAll.
     */
    public void setMyProfileFcmToken(String fcmToken) {
        editor.putString("key_my_profile_fcm_token", fcmToken);
        commitChanges();
    }

    public String getMyProfileFcmToken() {
        return prefs.getString("key_my_profile_fcm_token", null);
    }

    /**
     * Stored separately from the FCM token; clearAll removes this one.
     */
    public void setMyProfileToken(String token) {
        editor.putString("key_my_profile_token", token);
        commitChanges();
    }

    public String getMyProfileToken() {
        return prefs.getString("key_my_profile_token", null);
    }

    public void setMyProfileUserId(String userId) {
        editor.putString("key_my_profile_user_id", userId);
        commitChanges();
    }

    public String getMyProfileUserId() {
        return prefs.getString("key_my_profile_user_id", null);
    }

    public void setMyProfileNickname(String nickname) {
        editor.putString("key_my_profile_nickname", nickname);
        commitChanges();
    }

    public String getMyProfileNickname() {
        return prefs.getString("key_my_profile_nickname", null);
    }

    public void setMyProfilePhoto(String photo) {
        editor.putString("key_my_profile_photo", photo);
        commitChanges();
    }

    public String getMyProfilePhoto() {
        return prefs.getString("key_my_profile_photo", null);
    }

    public void setMyProfileCtime(String ctime) {
        editor.putString("key_my_profile_ctime", ctime);
        commitChanges();
    }

    public String getMyProfileCtime() {
        return prefs.getString("key_my_profile_ctime", null);
    }

    public void setMyProfileUtime(String utime) {
        editor.putString("key_my_profile_utime", utime);
        commitChanges();
    }

    /**
     * The timestamp is kept as a string exactly as given, and the getter returns null until it is
     * first saved.
     */
    public void setApiSyncAllTs(String ts) {
        editor.putString("key_api_sync_all_ts", ts);
        commitChanges();
    }

    public String getApiSyncAllTs() {
        return prefs.getString("key_api_sync_all_ts", null);
    }

    /**
     * The repository version setters below store strings as given; each getter returns null before
     * the first save and after clearAll, which callers see as having no stored version.
     */
    public void setRepoIntroVersion(String version) {
        editor.putString("key_repo_intro_version", version);
        commitChanges();
    }

    public String getRepoIntroVersion() {
        return prefs.getString("key_repo_intro_version", null);
    }

    public void setRepoLoveVersion(String version) {
        editor.putString("key_repo_love_version", version);
        commitChanges();
    }

    public String getRepoLoveVersion() {
        return prefs.getString("key_repo_love_version", null);
    }

    public void setRepoDjRecommendVersion(String version) {
        editor.putString("key_repo_dj_recommend_version", version);
        commitChanges();
    }

    public String getRepoDjRecommendVersion() {
        return prefs.getString("key_repo_dj_recommend_version", null);
    }

    public void setRepoYoutubeLyricsFilterVersion(String version) {
        editor.putString("key_repo_youtube_lyrics_filter_version", version);
        commitChanges();
    }

    public String getRepoYoutubeLyricsFilterVersion() {
        return prefs.getString("key_repo_youtube_lyrics_filter_version", null);
    }

    public void setRepoDjFilterVersion(String version) {
        editor.putString("key_repo_dj_filter_version", version);
        commitChanges();
    }

    public String getRepoDjFilterVersion() {
        return prefs.getString("key_repo_dj_filter_version", null);
    }

    public void setRepoDjRemoteCommandVersion(String version) {
        editor.putString("key_repo_dj_remote_command_version", version);
        commitChanges();
    }

    public String getRepoDjRemoteCommandVersion() {
        return prefs.getString("key_repo_dj_remote_command_version", null);
    }

    /**
     * The chat index and canned-message id are longs that fall back to 0; they are written exactly
     * as passed, so any incrementing is done by the caller.
     */
    public void setDatabaseChatIndex(long index) {
        editor.putLong("key_database_chat_index", index);
        commitChanges();
    }

    public long getDatabaseChatIndex() {
        return prefs.getLong("key_database_chat_index", 0);
    }

    public void setDatabaseCannedMsgId(long index) {
        editor.putLong("key_database_canned_msg_id", index);
        commitChanges();
    }

    public long getDatabaseCannedMsgId() {
        return prefs.getLong("key_database_canned_msg_id", 0);
    }

    /**
     * Stored through toString() and read back through RepeatMode.parseRepeatMode, so saved values
     * stay readable only while that method accepts the text toString produces. Passing null throws
     * NullPointerException at the toString call.
     */
    public void setYoutubeRepeatMode(YouTubeHelper.RepeatMode mode) {
        editor.putString("key_setting_youtube_repeat_mode", mode.toString());
        commitChanges();
    }

    public YouTubeHelper.RepeatMode getYoutubeRepeatMode() {
        // When nothing is saved, null is handed to parseRepeatMode, which decides the resulting
        // mode.
        return YouTubeHelper.RepeatMode.parseRepeatMode(prefs.getString("key_setting_youtube_repeat_mode", null));
    }

    /**
     * Falls back to false when never set.
     */
    public void setYoutubeShareIconNew(boolean isNew) {
        editor.putBoolean("key_setting_youtube_share_icon_new", isNew);
        commitChanges();
    }

    public boolean isYoutubeShareIconNew() {
        return prefs.getBoolean("key_setting_youtube_share_icon_new", false);
    }

    /**
     * The time is stored as a long exactly as passed and reads back as 0 before the first save.
     */
    public void setAutoClearFileLastCheckedTime(long time) {
        editor.putLong("key_setting_auto_clear_file_last_checked_time", time);
        commitChanges();
    }

    public long getAutoClearFileLastCheckedTime() {
        return prefs.getLong("key_setting_auto_clear_file_last_checked_time", 0);
    }

    /**
     * Returns 3 when the key is absent; a value under this key must be stored as an int, since
     * getInt on another type throws.
     */
    public synchronized int getAutoClearFileDaysToClear() {
        return prefs.getInt("key_setting_auto_clear_file_days_to_clear", 3);
    }

    /**
     * Stored as a float; the fallback in the getter comes from FontSizeManager rather than a
     * literal.
     */
    public void setChatTextScaleSize(float size) {
        editor.putFloat("key_setting_chat_text_scale_size", size);
        commitChanges();
    }

    public float getChatTextScaleSize() {
        // An unset value yields the width scale of FontSizeManager's SIZE_MEDIUM level, so text
        // starts at the medium scale.
        return prefs.getFloat("key_setting_chat_text_scale_size", FontSizeManager.ScaleLevel.SIZE_MEDIUM.getWidthScale());
    }

    /**
     * Saved through language.toString() and read back with Language.fromName, so that method must
     * accept the toString form for a saved choice to round-trip. A null language throws
     * NullPointerException.
     */
    public void setMscLanguage(Language language) {
        editor.putString("key_setting_msc_language", language.toString());
        commitChanges();
    }

    public Language getMscLanguage() {
        // With nothing stored, null is passed to Language.fromName, which decides the result.
        return Language.fromName(prefs.getString("key_setting_msc_language", null));
    }

    public void setWaveGestureSend(boolean enabled) {
        editor.putBoolean("key_setting_wave_gesture_send", enabled);
        commitChanges();
    }

    public boolean isWaveGestureSend() {
        return prefs.getBoolean("key_setting_wave_gesture_send", false);
    }

    public void setVolumeKey(boolean enabled) {
        editor.putBoolean("key_setting_volume_key", enabled);
        commitChanges();
    }

    public boolean isVolumeKey() {
        return prefs.getBoolean("key_setting_volume_key", false);
    }

    public void setSpeakSoundEffect(boolean enabled) {
        editor.putBoolean("key_setting_speak_sound_effect", enabled);
        commitChanges();
    }

    public boolean isSpeakSoundEffect() {
        return prefs.getBoolean("key_setting_speak_sound_effect", false);
    }

    /**
     * After saving, observers registered on the msg-auto-play URI are notified.
     */
    public void setMsgAutoPlay(boolean enabled) {
        editor.putBoolean("key_setting_msg_auto_play", enabled);
        commitChanges();

        // notify update
        OneTalkApplication.getInstance().getContentResolver().notifyChange(NotifyUris.msgAutoPlaySettingChangedUri, null);
    }

    public boolean isMsgAutoPlay() {
        return prefs.getBoolean("key_setting_msg_auto_play", false);
    }

    /**
     * The show-again flags default to true, so each prompt appears until a caller stores false.
     */
    public void setMsgAutoPlayShowAgainInApp(boolean show) {
        editor.putBoolean("key_setting_msg_auto_play_show_again_in_app", show);
        commitChanges();
    }

    public boolean isMsgAutoPlayShowAgainInApp() {
        return prefs.getBoolean("key_setting_msg_auto_play_show_again_in_app", true);
    }

    public void setMsgAutoPlayShowAgainInNotification(boolean show) {
        editor.putBoolean("key_setting_msg_auto_play_show_again_in_notification", show);
        commitChanges();
    }

    public boolean isMsgAutoPlayShowAgainInNotification() {
        return prefs.getBoolean("key_setting_msg_auto_play_show_again_in_notification", true);
    }

    public void setFloatingMessenger(boolean enabled) {
        editor.putBoolean("key_setting_floating_messenger", enabled);
        commitChanges();
    }

    public boolean isFloatingMessenger() {
        // Defaults to true, so an unset value reads as enabled; use hasFloatingMessenger to tell a
        // stored true from an unset key.
        return prefs.getBoolean("key_setting_floating_messenger", true);
    }

    public boolean hasFloatingMessenger() {
        // Checks only whether the key exists, regardless of the stored value.
        return prefs.contains("key_setting_floating_messenger");
    }

    /**
     * The matching getter, isMessagingAppLine, appears further down and defaults to true.
     */
    public void setMessagingAppLine(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_line", enabled);
        commitChanges();
    }

    /**
     * Stored by enum name() and parsed back through BubbleSize.parse; the NORMAL name is the
     * fallback text handed to parse when the key is absent.
     */
    public PermissionHelper.BubbleSize getFloatingMessengerBubbleSize() {
        return PermissionHelper.BubbleSize.parse(prefs.getString("key_setting_floating_messenger_bubble_size", PermissionHelper.BubbleSize.NORMAL.name()));
    }

    public void setFloatingMessengerBubbleSize(PermissionHelper.BubbleSize bubbleSize) {
        editor.putString("key_setting_floating_messenger_bubble_size", bubbleSize.name());
        commitChanges();
    }

    /**
     * LIMIT_2's name is the fallback passed to ReplyLimit.parse when nothing is stored.
     */
    public PermissionHelper.ReplyLimit getBubbleCountLimit() {
        return PermissionHelper.ReplyLimit.parse(prefs.getString("key_setting_bubble_count_limit", PermissionHelper.ReplyLimit.LIMIT_2.name()));
    }

    public void setBubbleCountLimit(PermissionHelper.ReplyLimit replyLimit) {
        editor.putString("key_setting_bubble_count_limit", replyLimit.name());
        commitChanges();
    }

    public int getFloatingMessengerMsgListSize() {
        // Returns 5 when the key is absent; the value must be stored as an int.
        return prefs.getInt("key_setting_floating_messenger_msg_list_size", 5);
    }

    public void setFloatingMessengerMsgListSize(int numOfItems) {
        editor.putInt("key_setting_floating_messenger_msg_list_size", numOfItems);
        commitChanges();
    }

    /**
     * Not a pure read: the ensure step may write to disk before the value is returned.
     */
    public PermissionHelper.ReplyType getFloatingMessengerMainInputType() {
        ensureMainInputType();
        // Because ensureMainInputType has just stored VOICE if the key was missing, the first read
        // on a fresh store returns VOICE, not the TEXT fallback written in this call.
        return PermissionHelper.ReplyType.parse(prefs.getString("key_setting_floating_messenger_main_input_type", PermissionHelper.ReplyType.TEXT.name()));
    }

    /**
     * Writes VOICE only when the key is absent entirely; an explicitly stored TEXT or other value
     * is left untouched.
     */
    private void ensureMainInputType() {
        if(!prefs.contains("key_setting_floating_messenger_main_input_type")) {
            setFloatingMessengerMainInputType(PermissionHelper.ReplyType.VOICE);
        }
    }

    public void setFloatingMessengerMainInputType(PermissionHelper.ReplyType replyType) {
        editor.putString("key_setting_floating_messenger_main_input_type", replyType.name());
        commitChanges();
    }

    /**
     * Builds the list of up to four canned replies in slot order, dropping empty slots.
     */
    public List<String> getBubbleCannedMessages() {
        List<String> cannedMessages = new ArrayList<>();
        Context context = OneTalkApplication.getInstance();
        // Slots 1 and 2 fall back to localized string resources, so a fresh install lists two
        // replies.
        String msg1 = prefs.getString("key_setting_bubble_canned_msg_1", context.getString(R.string.bubbles_canned_response_1));
        String msg2 = prefs.getString("key_setting_bubble_canned_msg_2", context.getString(R.string.bubbles_canned_response_2));
        // Slots 3 and 4 fall back to an empty string, which the checks below drop.
        String msg3 = prefs.getString("key_setting_bubble_canned_msg_3", "");
        String msg4 = prefs.getString("key_setting_bubble_canned_msg_4", "");

        // Each slot is added only if it is neither null nor empty, keeping slot order; for
        // example, slot 1 saved as an empty string and slot 3 saved as "Hi" yields two entries,
        // slot 2's text and then "Hi".
        if(!TextUtils.isEmpty(msg1)) {
            cannedMessages.add(msg1);
        }
        if(!TextUtils.isEmpty(msg2)) {
            cannedMessages.add(msg2);
        }
        if(!TextUtils.isEmpty(msg3)) {
            cannedMessages.add(msg3);
        }
        if(!TextUtils.isEmpty(msg4)) {
            cannedMessages.add(msg4);
        }
        return cannedMessages;
    }

    public boolean isBubbleOnLockScreen() {
        // Defaults to true, so bubbles show on the lock screen until turned off.
        return prefs.getBoolean("key_setting_bubble_on_lock_screen", true);
    }

    public void setBubbleOnLockScreen(boolean enabled) {
        editor.putBoolean("key_setting_bubble_on_lock_screen", enabled);
        commitChanges();
    }

    public PermissionHelper.BubblePosition getBubbleDefaultPosition() {
        // With nothing stored, null is passed to BubblePosition.parse, which chooses the position.
        return PermissionHelper.BubblePosition.parse(prefs.getString("key_setting_bubble_default_position", null));
    }

    /**
     * Writes the same key getBubbleDefaultPosition reads, using the enum name; a null position
     * throws NullPointerException.
     */
    public void setBubblePosition(PermissionHelper.BubblePosition position) {
        editor.putString("key_setting_bubble_default_position", position.name());
        commitChanges();
    }

    public void setBubbleAdditionalAudioUrl(boolean enabled) {
        editor.putBoolean("key_setting_bubble_additional_audio_url", enabled);
        commitChanges();
    }

    public boolean isBubbleAdditionalAudioUrl() {
        return prefs.getBoolean("key_setting_bubble_additional_audio_url", false);
    }

    public void setBubbleSendType(PermissionHelper.AutoSendMode autoSendMode) {
        editor.putString("key_setting_bubble_send_type", autoSendMode.name());
        commitChanges();
    }

    public PermissionHelper.AutoSendMode getBubbleSendType() {
        // MANUAL's name is the fallback passed to AutoSendMode.parse.
        return PermissionHelper.AutoSendMode.parse(prefs.getString("key_setting_bubble_send_type", PermissionHelper.AutoSendMode.MANUAL.name()));
    }

    public void setBubbleNotiShortcut(boolean notiShortcut) {
        editor.putBoolean("key_setting_bubble_noti_shortcut", notiShortcut);
        commitChanges();
    }

    public boolean isBubbleNotiShortcut() {
        return prefs.getBoolean("key_setting_bubble_noti_shortcut", false);
    }

    /**
     * Defaults differ across the messaging-app flags: some getters fall back to true and others to
     * false, so an unset flag is not uniformly off.
     */
    public boolean isMessagingAppLine() {
        return prefs.getBoolean("key_setting_messaging_app_line", true);
    }

    public void setMessagingAppMessenger(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_messenger", enabled);
        commitChanges();
    }

    public boolean isMessagingAppMessenger() {
        return prefs.getBoolean("key_setting_messaging_app_messenger", false);
    }

    public void setMessagingAppBetween(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_between", enabled);
        commitChanges();
    }

    public boolean isMessagingAppBetween() {
        return prefs.getBoolean("key_setting_messaging_app_between", true);
    }

    public void setMessagingAppWhatsapp(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_whatsapp", enabled);
        commitChanges();
    }

    public boolean isMessagingAppWhatsapp() {
        return prefs.getBoolean("key_setting_messaging_app_whatsapp", true);
    }

    public void setMessagingAppKakaotalk(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_kakaotalk", enabled);
        commitChanges();
    }

    public boolean isMessagingAppKakaotalk() {
        return prefs.getBoolean("key_setting_messaging_app_kakaotalk", false);
    }

    public void setMessagingAppTelegram(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_telegram", enabled);
        commitChanges();
    }

    public boolean isMessagingAppTelegram() {
        return prefs.getBoolean("key_setting_messaging_app_telegram", true);
    }

    public void setMessagingAppHangouts(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_hangouts", enabled);
        commitChanges();
    }

    public boolean isMessagingAppHangouts() {
        return prefs.getBoolean("key_setting_messaging_app_hangouts", false);
    }

    public void setMessagingAppSkype(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_skype", enabled);
        commitChanges();
    }

    public boolean isMessagingAppSkype() {
        return prefs.getBoolean("key_setting_messaging_app_skype", true);
    }

    public void setMessagingAppKik(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_kik", enabled);
        commitChanges();
    }

    public boolean isMessagingAppKik() {
        return prefs.getBoolean("key_setting_messaging_app_kik", true);
    }

    public void setMessagingAppSlack(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_slack", enabled);
        commitChanges();
    }

    public boolean isMessagingAppSlack() {
        return prefs.getBoolean("key_setting_messaging_app_slack", true);
    }

    public void setMessagingAppViber(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_viber", enabled);
        commitChanges();
    }

    public boolean isMessagingAppViber() {
        return prefs.getBoolean("key_setting_messaging_app_viber", true);
    }

    public void setMessagingAppAllo(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_allo", enabled);
        commitChanges();
    }

    public boolean isMessagingAppAllo() {
        return prefs.getBoolean("key_setting_messaging_app_allo", true);
    }

    public void setMessagingAppPlus(boolean enabled) {
        editor.putBoolean("key_setting_messaging_app_plus", enabled);
        commitChanges();
    }

    public boolean isMessagingAppPlus() {
        return prefs.getBoolean("key_setting_messaging_app_plus", true);
    }

    public void setDialogBubbleContentInvisibleShowAgainLine(boolean show) {
        // Defaults to true, so the dialog shows until a caller stores false.
        editor.putBoolean("key_dialog_bubble_content_invisible_show_again_line", show);
        commitChanges();
    }

    public boolean isDialogBubbleContentInvisibleShowAgainLine() {
        return prefs.getBoolean("key_dialog_bubble_content_invisible_show_again_line", true);
    }

    /**
     * Stored as a long exactly as given.
     */
    public void setRemoteConfigVersion(long version) {
        editor.putLong("key_remote_config_version", version);
        commitChanges();
    }

    public void setAppVersionFetchedTime(long time) {
        editor.putLong("key_app_version_fetched_time", time);
        commitChanges();
    }

    /**
     * Saved through toString() and read back with UpdateStatus.fromString; after the synchronous
     * write, observers on the app-version URI are notified so they read the new status. A null
     * status throws NullPointerException before anything is written.
     */
    public void setAppVersionStatus(AppUpdateHelper.UpdateStatus updateStatus) {
        editor.putString("key_app_version_status", updateStatus.toString());
        commitChanges();

        // notify app version changed
        OneTalkApplication.getInstance().getContentResolver().notifyChange(NotifyUris.appVersionChangedUri, null);
    }

    public AppUpdateHelper.UpdateStatus getAppVersionStatus() {
        // With nothing stored, null is passed to UpdateStatus.fromString, which decides the
        // result.
        return AppUpdateHelper.UpdateStatus.fromString(prefs.getString("key_app_version_status", null));
    }

    public void setAppVersionDetailChecked(boolean checked) {
        editor.putBoolean("key_app_version_detail_checked", checked);
        commitChanges();
    }

    public boolean isAppVersionDetailChecked() {
        return prefs.getBoolean("key_app_version_detail_checked", false);
    }

    public void setAppVersionMin(long version) {
        editor.putLong("key_app_version_min", version);
        commitChanges();
    }

    /**
     * Both the minimum and latest version read back as 0 until a remote value is saved.
     */
    public long getAppVersionMin() {
        return prefs.getLong("key_app_version_min", 0);
    }

    public void setAppVersionLatest(long version) {
        editor.putLong("key_app_version_latest", version);
        commitChanges();
    }

    public long getAppVersionLatest() {
        return prefs.getLong("key_app_version_latest", 0);
    }

    /**
     * Kept as one opaque string; the getter returns null until it is set.
     */
    public void setAppVersionDetails(String versionDetails) {
        editor.putString("key_app_version_details", versionDetails);
        commitChanges();
    }

    public String getAppVersionDetails() {
        return prefs.getString("key_app_version_details", null);
    }

    /**
     * The JSON text is stored unparsed; callers parse it and must handle a null result when
     * nothing has been saved.
     */
    public void setYoutubeDataV3ApiKeys(String json) {
        editor.putString("key_youtube_data_v3_api_keys", json);
        commitChanges();
    }

    public String getYoutubeDataV3ApiKeys() {
        return prefs.getString("key_youtube_data_v3_api_keys", null);
    }

    /**
     * Stored as one string as given, with null as the fallback.
     */
    public void setCrossAppMessagingKeyMessengerGroup(String keys) {
        editor.putString("key_cross_app_messaging_key_messenger_group", keys);
        commitChanges();
    }

    public String getCrossAppMessagingKeyMessengerGroup() {
        return prefs.getString("key_cross_app_messaging_key_messenger_group", null);
    }

    /**
     * The JSON content and its redirect URL are saved under separate keys and can be set
     * independently.
     */
    public void setPromoteViaBubbleRecordsContent(String json) {
        editor.putString("key_promote_via_bubble_records_content", json);
        commitChanges();
    }

    public String getPromoteViaBubbleRecordsContent() {
        return prefs.getString("key_promote_via_bubble_records_content", null);
    }

    public void setPromoteViaBubbleRecordsContentRedirectUrl(String redirectUrl) {
        editor.putString("key_promote_via_bubble_records_content_redirect_url", redirectUrl);
        commitChanges();
    }

    public String getPromoteViaBubbleRecordsContentRedirectUrl() {
        return prefs.getString("key_promote_via_bubble_records_content_redirect_url", null);
    }

    public void setBotListVersionSaved(String version) {
        editor.putString("key_bot_list_version_saved", version);
        commitChanges();
    }

    /**
     * Falls back to the string "0", whereas the synced version below falls back to null, so the
     * two getters need different handling when unset.
     */
    public String getBotListVersionSaved() {
        return prefs.getString("key_bot_list_version_saved", "0");
    }

    public void setBotListVersionSynced(String version) {
        editor.putString("key_bot_list_version_synced", version);
        commitChanges();
    }

    public String getBotListVersionSynced() {
        return prefs.getString("key_bot_list_version_synced", null);
    }

    /**
     * Each locale has two independent keys, a plain one and one ending in _bot; the JSON under
     * each is stored raw, and neither is derived from the other here.
     */
    public void setRecognizerLanguageCn(String json) {
        editor.putString("key_recognizer_language_cn", json);
        commitChanges();
    }

    public String getRecognizerLanguageCn() {
        return prefs.getString("key_recognizer_language_cn", null);
    }

    public void setRecognizerLanguageTw(String json) {
        editor.putString("key_recognizer_language_tw", json);
        commitChanges();
    }

    public String getRecognizerLanguageTw() {
        return prefs.getString("key_recognizer_language_tw", null);
    }

    public void setRecognizerLanguageHk(String json) {
        editor.putString("key_recognizer_language_hk", json);
        commitChanges();
    }

    public String getRecognizerLanguageHk() {
        return prefs.getString("key_recognizer_language_hk", null);
    }

    public void setRecognizerLanguageJp(String json) {
        editor.putString("key_recognizer_language_jp", json);
        commitChanges();
    }

    public String getRecognizerLanguageJp() {
        return prefs.getString("key_recognizer_language_jp", null);
    }

    public void setRecognizerLanguageKr(String json) {
        editor.putString("key_recognizer_language_kr", json);
        commitChanges();
    }

    public String getRecognizerLanguageKr() {
        return prefs.getString("key_recognizer_language_kr", null);
    }

    public void setRecognizerLanguageEn(String json) {
        editor.putString("key_recognizer_language_en", json);
        commitChanges();
    }

    public String getRecognizerLanguageEn() {
        return prefs.getString("key_recognizer_language_en", null);
    }

    public void setRecognizerLanguageCnBot(String json) {
        editor.putString("key_recognizer_language_cn_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageCnBot() {
        return prefs.getString("key_recognizer_language_cn_bot", null);
    }

    public void setRecognizerLanguageTwBot(String json) {
        editor.putString("key_recognizer_language_tw_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageTwBot() {
        return prefs.getString("key_recognizer_language_tw_bot", null);
    }

    public void setRecognizerLanguageHkBot(String json) {
        editor.putString("key_recognizer_language_hk_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageHkBot() {
        return prefs.getString("key_recognizer_language_hk_bot", null);
    }

    public void setRecognizerLanguageJpBot(String json) {
        editor.putString("key_recognizer_language_jp_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageJpBot() {
        return prefs.getString("key_recognizer_language_jp_bot", null);
    }

    public void setRecognizerLanguageKrBot(String json) {
        editor.putString("key_recognizer_language_kr_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageKrBot() {
        return prefs.getString("key_recognizer_language_kr_bot", null);
    }

    public void setRecognizerLanguageEnBot(String json) {
        editor.putString("key_recognizer_language_en_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageEnBot() {
        return prefs.getString("key_recognizer_language_en_bot", null);
    }

    public void setRecognizerLanguageEs(String json) {
        editor.putString("key_recognizer_language_es", json);
        commitChanges();
    }

    public String getRecognizerLanguageEs() {
        return prefs.getString("key_recognizer_language_es", null);
    }

    public void setRecognizerLanguageEsMx(String json) {
        editor.putString("key_recognizer_language_es_mx", json);
        commitChanges();
    }

    public String getRecognizerLanguageEsMx() {
        return prefs.getString("key_recognizer_language_es_mx", null);
    }

    public void setRecognizerLanguageFr(String json) {
        editor.putString("key_recognizer_language_fr", json);
        commitChanges();
    }

    public String getRecognizerLanguageFr() {
        return prefs.getString("key_recognizer_language_fr", null);
    }

    public void setRecognizerLanguageFrCa(String json) {
        editor.putString("key_recognizer_language_fr_ca", json);
        commitChanges();
    }

    public String getRecognizerLanguageFrCa() {
        return prefs.getString("key_recognizer_language_fr_ca", null);
    }

    public void setRecognizerLanguagePt(String json) {
        editor.putString("key_recognizer_language_pt", json);
        commitChanges();
    }

    public String getRecognizerLanguagePt() {
        return prefs.getString("key_recognizer_language_pt", null);
    }

    public void setRecognizerLanguagePtBr(String json) {
        editor.putString("key_recognizer_language_pt_br", json);
        commitChanges();
    }

    public String getRecognizerLanguagePtBr() {
        return prefs.getString("key_recognizer_language_pt_br", null);
    }

    public void setRecognizerLanguageDe(String json) {
        editor.putString("key_recognizer_language_de", json);
        commitChanges();
    }

    public String getRecognizerLanguageDe() {
        return prefs.getString("key_recognizer_language_de", null);
    }

    public void setRecognizerLanguageRu(String json) {
        editor.putString("key_recognizer_language_ru", json);
        commitChanges();
    }

    public String getRecognizerLanguageRu() {
        return prefs.getString("key_recognizer_language_ru", null);
    }

    public void setRecognizerLanguageAr(String json) {
        editor.putString("key_recognizer_language_ar", json);
        commitChanges();
    }

    public String getRecognizerLanguageAr() {
        return prefs.getString("key_recognizer_language_ar", null);
    }

    public void setRecognizerLanguageIt(String json) {
        editor.putString("key_recognizer_language_it", json);
        commitChanges();
    }

    public String getRecognizerLanguageIt() {
        return prefs.getString("key_recognizer_language_it", null);
    }

    public void setRecognizerLanguageVi(String json) {
        editor.putString("key_recognizer_language_vi", json);
        commitChanges();
    }

    public String getRecognizerLanguageVi() {
        return prefs.getString("key_recognizer_language_vi", null);
    }

    public void setRecognizerLanguageEsBot(String json) {
        editor.putString("key_recognizer_language_es_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageEsBot() {
        return prefs.getString("key_recognizer_language_es_bot", null);
    }

    public void setRecognizerLanguageEsMxBot(String json) {
        editor.putString("key_recognizer_language_es_mx_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageEsMxBot() {
        return prefs.getString("key_recognizer_language_es_mx_bot", null);
    }

    public void setRecognizerLanguageFrBot(String json) {
        editor.putString("key_recognizer_language_fr_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageFrBot() {
        return prefs.getString("key_recognizer_language_fr_bot", null);
    }

    public void setRecognizerLanguageFrCaBot(String json) {
        editor.putString("key_recognizer_language_fr_ca_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageFrCaBot() {
        return prefs.getString("key_recognizer_language_fr_ca_bot", null);
    }

    public void setRecognizerLanguagePtBot(String json) {
        editor.putString("key_recognizer_language_pt_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguagePtBot() {
        return prefs.getString("key_recognizer_language_pt_bot", null);
    }

    public void setRecognizerLanguagePtBrBot(String json) {
        editor.putString("key_recognizer_language_pt_br_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguagePtBrBot() {
        return prefs.getString("key_recognizer_language_pt_br_bot", null);
    }

    public void setRecognizerLanguageDeBot(String json) {
        editor.putString("key_recognizer_language_de_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageDeBot() {
        return prefs.getString("key_recognizer_language_de_bot", null);
    }

    public void setRecognizerLanguageRuBot(String json) {
        editor.putString("key_recognizer_language_ru_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageRuBot() {
        return prefs.getString("key_recognizer_language_ru_bot", null);
    }

    public void setRecognizerLanguageArBot(String json) {
        editor.putString("key_recognizer_language_ar_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageArBot() {
        return prefs.getString("key_recognizer_language_ar_bot", null);
    }

    public void setRecognizerLanguageItBot(String json) {
        editor.putString("key_recognizer_language_it_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageItBot() {
        return prefs.getString("key_recognizer_language_it_bot", null);
    }

    public void setRecognizerLanguageViBot(String json) {
        editor.putString("key_recognizer_language_vi_bot", json);
        commitChanges();
    }

    public String getRecognizerLanguageViBot() {
        return prefs.getString("key_recognizer_language_vi_bot", null);
    }

    /**
     * Stored as raw JSON text with a null fallback; parsing happens elsewhere.
     */
    public void setMicrosoftRecognizeApiKeys(String json) {
        editor.putString("key_microsoft_recognize_api_keys", json);
        commitChanges();
    }

    public String getMicrosoftRecognizeApiKeys() {
        return prefs.getString("key_microsoft_recognize_api_keys", null);
    }

    public void setSubGolden1Entrance(boolean isShow) {
        editor.putBoolean("key_sub_golden_1_entrance", isShow);
        commitChanges();
    }

    public boolean isSubGolden1Entrance() {
        // Defaults to true, so the entrance shows until a caller stores false.
        return prefs.getBoolean("key_sub_golden_1_entrance", true);
    }

    public void setSubGolden1PromotionDes(String des) {
        editor.putString("key_sub_golden_1_promotion_des", des);
        commitChanges();
    }

    public String getSubGolden1PromotionDes() {
        // Falls back to an empty string rather than null.
        return prefs.getString("key_sub_golden_1_promotion_des", "");
    }

    public void setLimitRecognizeCount(long count) {
        editor.putLong("key_limit_recognize_count", count);
        commitChanges();
    }

    /**
     * Returns 100 until a value is stored.
     */
    public long getLimitRecognizeCount() {
        return prefs.getLong("key_limit_recognize_count", 100);
    }

    public void setLimitNotiShortcutFriends(long count) {
        editor.putLong("key_limit_noti_shortcut_friends", count);
        commitChanges();
    }

    public long getLimitNotiShortcutFriends() {
        // Returns 1 until a value is stored.
        return prefs.getLong("key_limit_noti_shortcut_friends", 1);
    }

    public void setLimitLyricsFriends(long count) {
        editor.putLong("key_limit_lyrics_friends", count);
        commitChanges();
    }

    public long getLimitLyricsFriends() {
        // Returns 2 until a value is stored.
        return prefs.getLong("key_limit_lyrics_friends", 2);
    }

    public void setPermissionAtBeginning(boolean atBeginning) {
        editor.putBoolean("key_is_permission_at_beginning", atBeginning);
        commitChanges();
    }

    public boolean isPermissionAtBeginning() {
        // Defaults to true, whereas the with-dialog flag below defaults to false.
        return prefs.getBoolean("key_is_permission_at_beginning", true);
    }

    public void setPermissionWithDialog(boolean withDialog) {
        editor.putBoolean("key_is_permission_with_dialog", withDialog);
        commitChanges();
    }

    public boolean isPermissionWithDialog() {
        return prefs.getBoolean("key_is_permission_with_dialog", false);
    }

    public void setPlayerPauseWhenScreenOff(boolean pauseWhenScreenOff) {
        editor.putBoolean("key_player_pause_when_screen_off", pauseWhenScreenOff);
        commitChanges();
    }

    public boolean isPlayerPauseWhenScreenOff() {
        // Defaults to true, so playback pauses with the screen off until a caller stores false.
        return prefs.getBoolean("key_player_pause_when_screen_off", true);
    }

    public void setRemoteLyricsForCrossApp(boolean enabled) {
        editor.putBoolean("key_remote_lyrics_for_cross_app", enabled);
        commitChanges();
    }

    public boolean isRemoteLyricsForCrossApp() {
        return prefs.getBoolean("key_remote_lyrics_for_cross_app", false);
    }

    public void setTtsAwsPollyEnabled(boolean enabled) {
        editor.putBoolean("key_tts_aws_polly_enabled", enabled);
        commitChanges();
    }

    /**
     * Defaults to false when unset.
     */
    public boolean isTtsAwsPollyEnabled() {
        return prefs.getBoolean("key_tts_aws_polly_enabled", false);
    }

    /**
     * Bot state is kept as an opaque string; the getter returns null until set.
     */
    public void setBotsStateDj(String state) {
        editor.putString("key_bots_state_dj", state);
        commitChanges();
    }

    public String getBotsStateDj() {
        return prefs.getString("key_bots_state_dj", null);
    }

    public void setBotsStateWombat(String state) {
        editor.putString("key_bots_state_wombat", state);
        commitChanges();
    }

    public String getBotsStateWombat() {
        return prefs.getString("key_bots_state_wombat", null);
    }

    public boolean hasGetDjFirstTip() {
        // Checks only whether the key exists, not its stored value.
        return prefs.contains("key_bots_has_get_dj_first_tip");
    }

    /**
     * The three tip flags and the two sent-message flags are stored independently and all default
     * to false; nothing here enforces an order between them.
     */
    public void setBotsHasGetChatBotFirstTip(boolean hasTip) {
        editor.putBoolean("key_bots_has_get_chat_bot_first_tip", hasTip);
        commitChanges();
    }

    public boolean isBotsHasGetChatBotFirstTip() {
        return prefs.getBoolean("key_bots_has_get_chat_bot_first_tip", false);
    }

    public void setBotsHasGetChatBotSecondTip(boolean hasTip) {
        editor.putBoolean("key_bots_has_get_chat_bot_second_tip", hasTip);
        commitChanges();
    }

    public boolean isBotsHasGetChatBotSecondTip() {
        return prefs.getBoolean("key_bots_has_get_chat_bot_second_tip", false);
    }

    public void setBotsHasGetChatBotThirdTip(boolean hasTip) {
        editor.putBoolean("key_bots_has_get_chat_bot_third_tip", hasTip);
        commitChanges();
    }

    public boolean isBotsHasGetChatBotThirdTip() {
        return prefs.getBoolean("key_bots_has_get_chat_bot_third_tip", false);
    }

    public void setBotsHasSentMsgToChatBot(boolean hasSend) {
        editor.putBoolean("key_bots_has_sent_msg_to_chat_bot", hasSend);
        commitChanges();
    }

    public boolean isBotsHasSentMsgToChatBot() {
        return prefs.getBoolean("key_bots_has_sent_msg_to_chat_bot", false);
    }

    public void setBotsHasSentSecondMsgToChatBot(boolean hasSend) {
        editor.putBoolean("key_bots_has_sent_second_msg_to_chat_bot", hasSend);
        commitChanges();
    }

    public boolean isBotsHasSentSecondMsgToChatBot() {
        return prefs.getBoolean("key_bots_has_sent_second_msg_to_chat_bot", false);
    }

    public void setBotsWombatAuthorizationShowAgain(boolean show) {
        editor.putBoolean("key_bots_wombat_authorization_show_again", show);
        commitChanges();
    }

    public boolean isBotsWombatAuthorizationShowAgain() {
        // Defaults to true, so the prompt shows until a caller stores false.
        return prefs.getBoolean("key_bots_wombat_authorization_show_again", true);
    }

    public void setBotsRemoteDjServiceStart(boolean isStart) {
        editor.putBoolean("key_bots_remote_dj_service_start", isStart);
        commitChanges();
    }

    public boolean isBotsRemoteDjServiceStart() {
        return prefs.getBoolean("key_bots_remote_dj_service_start", false);
    }

    public void setBotsRemoteDjUsed(boolean isUsed) {
        editor.putBoolean("key_bots_remote_dj_used", isUsed);
        commitChanges();
    }

    public boolean isBotsRemoteDjUsed() {
        return prefs.getBoolean("key_bots_remote_dj_used", false);
    }

    public void setBotsRemoteDjShowAgain(boolean show) {
        editor.putBoolean("key_bots_remote_dj_show_again", show);
        commitChanges();
    }

    public boolean isBotsRemoteDjShowAgain() {
        return prefs.getBoolean("key_bots_remote_dj_show_again", true);
    }

    /**
     * Saves the candidate set as given under a string-set key.
     */
    public void setBotsRemoteDjCandidates(Set<String> candidates) {
        editor.putStringSet("key_bots_remote_dj_candidates", candidates);
        commitChanges();
    }

    public Set<String> getBotsRemoteDjCandidates() {
        // Each call with nothing stored gets a fresh empty HashSet. A set returned from stored
        // data should not be modified in place; copy it before changing it and save the copy
        // through the setter.
        return prefs.getStringSet("key_bots_remote_dj_candidates", new HashSet<>());
    }

    public void setPlayerLockModeTipShow(boolean show) {
        editor.putBoolean("key_player_lock_mode_tip_show", show);
        commitChanges();
    }

    public boolean isPlayerLockModeTipShow() {
        // Both player tip flags default to true, so each tip shows until a caller stores false.
        return prefs.getBoolean("key_player_lock_mode_tip_show", true);
    }

    public void setPlayerDjBubbleTipShow(boolean show) {
        editor.putBoolean("key_player_dj_bubble_tip_show", show);
        commitChanges();
    }

    public boolean isPlayerDjBubbleTipShow() {
        return prefs.getBoolean("key_player_dj_bubble_tip_show", true);
    }

    public void setTipsMsgEdit(boolean hasShown) {
        editor.putBoolean("key_tips_msg_edit", hasShown);
        commitChanges();
    }

    public boolean isTipsMsgEdit() {
        return prefs.getBoolean("key_tips_msg_edit", false);
    }

    public void setTipsAddFriendIconNew(boolean isNew) {
        editor.putBoolean("key_tips_add_friend_icon_new", isNew);
        commitChanges();
    }

    public boolean isTipsAddFriendIconNew() {
        return prefs.getBoolean("key_tips_add_friend_icon_new", false);
    }

    public void setTipsBubbleClick(boolean hasShown) {
        // The key text must stay exactly as written, including its spelling, or values saved under
        // it stop being read.
        editor.putBoolean("key_tips_bubble_cick", hasShown);
        commitChanges();
    }

    public boolean isTipsBubbleClick() {
        return prefs.getBoolean("key_tips_bubble_cick", false);
    }

    public void setTipsBubbleLongClick(boolean hasShown) {
        // Same rule as above: keep the key text unchanged so stored values remain readable.
        editor.putBoolean("key_tips_bubble_long_cick", hasShown);
        commitChanges();
    }

    public boolean isTipsBubbleLongClick() {
        return prefs.getBoolean("key_tips_bubble_long_cick", false);
    }

    public void setHasSendGooglePlayAd(boolean hasSended) {
        // Both ad flags default to false and are set independently.
        editor.putBoolean("key_has_send_google_play_ad", hasSended);
        commitChanges();
    }

    public boolean isHasSendGooglePlayAd() {
        return prefs.getBoolean("key_has_send_google_play_ad", false);
    }

    public void setHasSendFbShareAd(boolean hasSended) {
        editor.putBoolean("key_has_send_fb_share_ad", hasSended);
        commitChanges();
    }

    public boolean isHasSendFbShareAd() {
        return prefs.getBoolean("key_has_send_fb_share_ad", false);
    }

    /**
     * check permission overlay dialog shown
     *
     * @param shown shown or not
     */
    public void setPermissionOverlayDialogShown(boolean shown) {
        editor.putBoolean("key_permission_overlay_dialog_shown", shown);
        commitChanges();
    }

    /**
     * is permission overlay dialog shown
     *
     * @return shown or not
     */
    public boolean isPermissionOverlayDialogShown() {
        return prefs.getBoolean("key_permission_overlay_dialog_shown", false);
    }

    /**
     * check is permission overlay when crashed, this should be used for a crash detect.
     *
     * @param isCrashed crashed or not
     */
    public void setPermissionOverlayCrashed(boolean isCrashed) {
        editor.putBoolean("key_permission_overlay_crashed", isCrashed);
        commitChanges();
    }

    /**
     * is permission overlay when crashed, this should be used for a crash detect.
     *
     * @return crashed or not
     */
    public boolean isPermissionOverlayCrashed() {
        return prefs.getBoolean("key_permission_overlay_crashed", false);
    }

    /**
     * 白金版訂閱價格
     *
     * @param price
     */
    public void setSubGolden1Price(String price) {
        // Kept as a display string as given; the getter falls back to an empty string.
        editor.putString("key_sub_golden_1_price", price);
        commitChanges();
    }

    /**
     * 白金版訂閱價格
     *
     * @return price
     */
    public String getSubGolden1Price() {
        return prefs.getString("key_sub_golden_1_price", "");
    }

    /**
     * Defaults to false, so an unset store reads as not subscribed.
     */
    public void setSubGolden1Subscribed(boolean subscribed) {
        editor.putBoolean("key_sub_golden_1_subscribed", subscribed);
        commitChanges();
    }

    public boolean isSubGolden1Subscribed() {
        return prefs.getBoolean("key_sub_golden_1_subscribed", false);
    }

    public void setSubGolden1RecognizeRecord(List<String> records) {
        // Passes the list and the ", " separator to StringUtils.join and stores the resulting
        // single string; the getter returns that string as stored, not a list.
        editor.putString("key_sub_golden_1_recognize_record", StringUtils.join(records, ", "));
        commitChanges();
    }

    public String getSubGolden1RecognizeRecord() {
        return prefs.getString("key_sub_golden_1_recognize_record", null);
    }

    /**
     * This and the two enable methods below only ever store true; within this class the only way
     * back to false is clearAll.
     */
    public void enableLyrics() {
        editor.putBoolean("key_lyrics_enabled", true);
        commitChanges();
    }

    public boolean isLyricsEnabled() {
        return prefs.getBoolean("key_lyrics_enabled", false);
    }

    public void enableBubbleNotiShortcut() {
        editor.putBoolean("key_bubble_noti_shortcut_enabled", true);
        commitChanges();
    }

    public boolean isBubbleNotiShortcutEnabled() {
        return prefs.getBoolean("key_bubble_noti_shortcut_enabled", false);
    }

    public void enableBubbleHideInviteBtn() {
        editor.putBoolean("key_bubble_hide_invite_btn_enabled", true);
        commitChanges();
    }

    public boolean isBubbleHideInviteBtnEnabled() {
        return prefs.getBoolean("key_bubble_hide_invite_btn_enabled", false);
    }

    /**
     * Synchronized on the instance, like the counter methods below, so these calls are serialized
     * against each other.
     */
    public synchronized void setReportUseRemain(long remain) {
        editor.putLong("key_report_use_remain", remain);
        commitChanges();
    }

    public synchronized long getReportUseRemain() {
        return prefs.getLong("key_report_use_remain", 0);
    }

    /**
     * Writes the given count as is; incrementing is left to the caller.
     */
    public synchronized void setSearchCount(int count) {
        editor.putInt("key_search_count", count);
        commitChanges();
    }

    public synchronized int getSearchCount() {
        return prefs.getInt("key_search_count", 0);
    }

    /**
     * Returns true until clearFirstReportUserEngage stores false, so it can guard a one-time
     * report.
     */
    public synchronized boolean isFirstReportUserEngage() {
        return prefs.getBoolean("key_first_report_user_engage", true);
    }

    public synchronized void clearFirstReportUserEngage() {
        editor.putBoolean("key_first_report_user_engage", false);
        commitChanges();
    }

    public synchronized void resetReceiveMsgCount() {
        editor.putInt("key_receive_msg_count", 0);
        commitChanges();
    }

    /**
     * The read through getReceiveMsgCount and the write happen under the same instance lock, so
     * two synchronized increments cannot both read the same value. For example, a stored 4 becomes
     * 5. At Integer.MAX_VALUE the addition wraps to Integer.MIN_VALUE.
     */
    public synchronized void incrementReceiveMsgCount() {
        editor.putInt("key_receive_msg_count", getReceiveMsgCount() + 1);
        commitChanges();
    }

    public synchronized int getReceiveMsgCount() {
        // Returns 0 when the key is absent, so the first increment stores 1.
        return prefs.getInt("key_receive_msg_count", 0);
    }

    public synchronized int getSendMessageCount() {
        // Returns 0 when the key is absent; reset stores an explicit 0.
        return prefs.getInt("key_send_message_count", 0);
    }

    public synchronized void resetSendMessageCount() {
        editor.putInt("key_send_message_count", 0);
        commitChanges();
    }

    /**
     * Reads and writes under the instance lock like the receive counter, so concurrent
     * synchronized increments are not lost; for example, 9 becomes 10.
     */
    public synchronized void incrementSendMessageCount() {
        editor.putInt("key_send_message_count", getSendMessageCount() + 1);
        commitChanges();
    }
}
