/*
 * Maps each part of an analytics event (category, action, label and result) and each screen name
 * onto a string read from the app's string resources, so callers pass enum constants instead of
 * raw text. Every resource-backed constant calls getString on the shared application context while
 * its enum initializes. The first use of any of those enums therefore also initializes the outer
 * class and its context field, and the application instance must already exist at that moment. The
 * action, label and result enums each keep one spare constant whose text is rewritten by static
 * factories. That lets callers send values that have no fixed resource. All other strings stay as
 * they were read at initialization.
 */
package com.lanvino.Utils.Report;

import android.content.Context;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;

/**
 * Holds no instance state. It is the outer type whose static context field the nested enums read,
 * so those enums can only initialize if this class initializes successfully first.
 */
public class AnalyticsEvents {

    /**
     * Read once, when this class initializes; that happens as soon as the first resource-backed
     * enum constant is built, because each constructor argument reads this field. If getInstance()
     * returned null at that moment, the first getString call would throw a NullPointerException.
     * The JVM reports that as an ExceptionInInitializerError, and later uses of that enum then
     * fail with NoClassDefFoundError. The strings are resolved in the configuration active at that
     * moment, so a later locale change does not alter any cached text.
     */
    private static final Context appContext = OneTalkApplication.getInstance();

    /**
     * Unlike the action, label and result enums, this one has no spare constant and no factory, so
     * its set of texts is closed. Each of its constants holds the string its resource had when the
     * enum initialized.
     */
    public enum EventCategory {
        /**
         * The constant name and the resource key are independent. To change the text sent for a
         * constant, edit the string resource; renaming the constant changes only the Java
         * identifier, and a missing R.string key fails at compile time.
         */
        NEW_REGISTER(appContext.getString(R.string.ga_event_category_new_register)),

        SPREAD_ACTIVE(appContext.getString(R.string.ga_event_category_spread_active)),

        SPREAD_PASSIVE(appContext.getString(R.string.ga_event_category_spread_passive)),

        GROUP_GROWING(appContext.getString(R.string.ga_event_category_group_growing)),

        MSG_SEND(appContext.getString(R.string.ga_event_category_msg_send)),

        MSG_MENU_OPERATING(appContext.getString(R.string.ga_event_category_msg_menu_operating)),

        MSG_CLICK_OPERATING(appContext.getString(R.string.ga_event_category_msg_click_operating)),

        MENU_OPEN_OPERATING(appContext.getString(R.string.ga_event_category_menu_open_operating)),

        /**
         * The resource key is spelled with "friends" while the constant says FRIEND, so searching
         * the resources by the constant name alone will not find it.
         */
        MENU_FRIEND_OPERATING(appContext.getString(R.string.ga_event_category_menu_friends_operating)),

        MENU_GROUP_OPERATING(appContext.getString(R.string.ga_event_category_menu_group_operating)),

        MENU_BOT_OPERATING(appContext.getString(R.string.ga_event_category_menu_bot_operating)),

        YOUTUBE_PLAYER_OPERATING(appContext.getString(R.string.ga_event_category_youtube_player_operating)),

        CHECK_INFO_DETAILS(appContext.getString(R.string.ga_event_category_check_info_details)),

        FAVORITE_LIST_ON_DEMAND(appContext.getString(R.string.ga_event_category_favorite_list_on_demand)),

        BUBBLE_OPERATING(appContext.getString(R.string.ga_event_category_bubble_operating)),

        OTHER_SETTINGS(appContext.getString(R.string.ga_event_category_other_settings)),

        WOMBAT_OPERATING(appContext.getString(R.string.ga_event_category_wombat_operating)),

        DJ_OPERATING(appContext.getString(R.string.ga_event_category_dj_operating)),

        DJ_RECOMMEND_SONG(appContext.getString(R.string.ga_event_category_dj_recommend_song)),

        REMOTE_DJ(appContext.getString(R.string.ga_event_category_remote_dj)),

        SUBSCRIPTIONS(appContext.getString(R.string.ga_event_category_subscriptions));

        /**
         * Package-private and non-final, but in this enum only the constructor assigns it, so it
         * keeps the initialization-time string for the life of the process.
         */
        String text;

        /**
         * Enum constructors run once per constant during class initialization, in declaration
         * order, and each argument is evaluated before its constructor runs. A getString that
         * throws therefore aborts the whole enum, not just one constant.
         */
        EventCategory(String text) {
            this.text = text;
        }

        /**
         * Returns the cached field without going back to resources, so repeated calls are cheap
         * and always give the same string.
         */
        public String getText() {
            return text;
        }
    }

    /**
     * Constants are grouped by a prefix that mostly echoes a category name, but nothing in the
     * code links an action to a category; the caller picks both. One constant at the end has null
     * text until a custom value is assigned.
     */
    public enum EventAction {
        NEW_REGISTER_PLAY_INTRO_VIDEO(appContext.getString(R.string.ga_event_action_new_register_play_intro_video)),

        NEW_REGISTER_START(appContext.getString(R.string.ga_event_action_new_register_start)),

        NEW_REGISTER_PERMISSION_NL(appContext.getString(R.string.ga_event_action_new_register_permission_nl)),

        NEW_REGISTER_PERMISSION_OVERLAY(appContext.getString(R.string.ga_event_action_new_register_permission_overlay)),

        NEW_REGISTER_SIGN_UP(appContext.getString(R.string.ga_event_action_new_register_sign_up)),

        NEW_REGISTER_SIGN_IN(appContext.getString(R.string.ga_event_action_new_register_sign_in)),

        NEW_REGISTER_DONE(appContext.getString(R.string.ga_event_action_new_register_done)),

        /**
         * SPREAD_ACTIVE_ actions each read their own key under the spread_active prefix. Adding a
         * sibling means declaring a new constant with a matching new string resource.
         */
        SPREAD_ACTIVE_IM(appContext.getString(R.string.ga_event_action_spread_active_im)),

        SPREAD_ACTIVE_SEARCH_ID(appContext.getString(R.string.ga_event_action_spread_active_search_id)),

        SPREAD_ACTIVE_MEMBER_LIST(appContext.getString(R.string.ga_event_action_spread_active_member_list)),

        SPREAD_ACTIVE_COPY_SELF_UID(appContext.getString(R.string.ga_event_action_spread_active_copy_self_uid)),

        SPREAD_ACTIVE_INVITE_VIA_RECORDS(appContext.getString(R.string.ga_event_action_spread_active_invite_via_records)),

        SPREAD_ACTIVE_INVITE_VIA_BUBBLE_TEXT_INPUT(appContext.getString(R.string.ga_event_action_spread_active_invite_via_bubble_text_input)),

        SPREAD_PASSIVE_RATE(appContext.getString(R.string.ga_event_action_spread_passive_rate)),

        SPREAD_PASSIVE_SHARE_FACEBOOK(appContext.getString(R.string.ga_event_action_spread_passive_share_facebook)),

        SPREAD_PASSIVE_LYRICS(appContext.getString(R.string.ga_event_action_spread_passive_lyrics)),

        /**
         * Its text comes from the spread_passive resource key, even though the constant name has
         * no PASSIVE in it; look up the key in the argument, not the name, when tracing its value.
         */
        SPREAD_BUBBLE_NOTI_SHORTCUT(appContext.getString(R.string.ga_event_action_spread_passive_bubble_noti_shortcut)),

        GROUP_GROWING_CREATE(appContext.getString(R.string.ga_event_action_group_growing_create)),

        GROUP_GROWING_ADD_MEMBER(appContext.getString(R.string.ga_event_action_group_growing_add_member)),

        MSG_SEND_TEXT(appContext.getString(R.string.ga_event_action_msg_send_text)),

        MSG_SEND_IMG(appContext.getString(R.string.ga_event_action_msg_send_img)),

        MSG_SEND_LONG_PRESS(appContext.getString(R.string.ga_event_action_msg_send_long_press)),

        MSG_SEND_CLICK(appContext.getString(R.string.ga_event_action_msg_send_click)),

        MSG_SEND_VOLUME_KEY(appContext.getString(R.string.ga_event_action_msg_send_volume_key)),

        MSG_SEND_WAVE_GESTURE(appContext.getString(R.string.ga_event_action_msg_send_wave_gesture)),

        MSG_MENU_OPERATING_ON_DEMAND(appContext.getString(R.string.ga_event_action_msg_menu_operating_on_demand)),

        MSG_MENU_OPERATING_COPY(appContext.getString(R.string.ga_event_action_msg_menu_operating_copy)),

        MSG_MENU_OPERATING_FORWARD(appContext.getString(R.string.ga_event_action_msg_menu_operating_forward)),

        MSG_MENU_OPERATING_DELETE(appContext.getString(R.string.ga_event_action_msg_menu_operating_delete)),

        MSG_MENU_OPERATING_ADD_FAVORITE(appContext.getString(R.string.ga_event_action_msg_menu_operating_add_favorite)),

        MSG_MENU_OPERATING_REMOVE_FAVORITE(appContext.getString(R.string.ga_event_action_msg_menu_operating_remove_favorite)),

        MSG_CLICK_OPERATING_EDIT(appContext.getString(R.string.ga_event_action_msg_click_operating_edit)),

        MSG_CLICK_OPERATING_PLAY(appContext.getString(R.string.ga_event_action_msg_click_operating_play)),

        MSG_CLICK_OPERATING_PLAY_VIDEO(appContext.getString(R.string.ga_event_action_msg_click_operating_play_video)),

        MSG_CLICK_OPERATING_IMG(appContext.getString(R.string.ga_event_action_msg_click_operating_img)),

        MSG_CLICK_OPERATING_LINK(appContext.getString(R.string.ga_event_action_msg_click_operating_link)),

        /**
         * Only two MENU_OPEN_OPERATING_ actions exist, one each for friend and group. A new menu
         * target needs both a constant and a resource key here.
         */
        MENU_OPEN_OPERATING_FRIEND(appContext.getString(R.string.ga_event_action_menu_open_operating_friend)),

        MENU_OPEN_OPERATING_GROUP(appContext.getString(R.string.ga_event_action_menu_open_operating_group)),

        MENU_FRIEND_OPERATING_DELETE(appContext.getString(R.string.ga_event_action_menu_friends_operating_delete)),

        MENU_FRIEND_OPERATING_CLEAR(appContext.getString(R.string.ga_event_action_menu_friends_operating_clear)),

        MENU_FRIEND_OPERATING_SHORTCUT(appContext.getString(R.string.ga_event_action_menu_friends_operating_shortcut)),

        MENU_FRIEND_OPERATING_BLOCK(appContext.getString(R.string.ga_event_action_menu_friends_operating_block)),

        MENU_FRIEND_OPERATING_UNBLOCK(appContext.getString(R.string.ga_event_action_menu_friends_operating_unblock)),

        MENU_FRIEND_OPERATING_TURN_ON_BUBBLE(appContext.getString(R.string.ga_event_action_menu_friends_operating_turn_on_bubble)),

        MENU_GROUP_OPERATING_MEMBER_LIST(appContext.getString(R.string.ga_event_action_menu_group_operating_member_list)),

        MENU_GROUP_OPERATING_ADD_MEMBER(appContext.getString(R.string.ga_event_action_menu_group_operating_add_member)),

        MENU_GROUP_OPERATING_CHANGE_AVATAR(appContext.getString(R.string.ga_event_action_menu_group_operating_change_avatar)),

        MENU_GROUP_OPERATING_CHANGE_NAME(appContext.getString(R.string.ga_event_action_menu_group_operating_change_name)),

        MENU_GROUP_OPERATING_SHORTCUT(appContext.getString(R.string.ga_event_action_menu_group_operating_shortcut)),

        MENU_GROUP_OPERATING_LEAVE(appContext.getString(R.string.ga_event_action_menu_group_operating_leave)),

        MENU_GROUP_OPERATING_BLOCK(appContext.getString(R.string.ga_event_action_menu_group_operating_block)),

        MENU_GROUP_OPERATING_UNBLOCK(appContext.getString(R.string.ga_event_action_menu_group_operating_unblock)),

        MENU_GROUP_OPERATING_TURN_ON_BUBBLE(appContext.getString(R.string.ga_event_action_menu_group_operating_turn_on_bubble)),

        MENU_GROUP_OPERATING_CLEAR(appContext.getString(R.string.ga_event_action_menu_group_operating_clear)),

        YOUTUBE_PLAYER_OPERATING_TURN_ON_PLAYER(appContext.getString(R.string.ga_event_action_youtube_player_operating_turn_on_player)),

        YOUTUBE_PLAYER_OPERATING_REPEAT(appContext.getString(R.string.ga_event_action_youtube_player_operating_repeat)),

        YOUTUBE_PLAYER_OPERATING_SCALE(appContext.getString(R.string.ga_event_action_youtube_player_operating_scale)),

        YOUTUBE_PLAYER_OPERATING_ON_DEMAND(appContext.getString(R.string.ga_event_action_youtube_player_operating_on_demand)),

        YOUTUBE_PLAYER_OPERATING_ADD_FAVORITE(appContext.getString(R.string.ga_event_action_youtube_player_operating_add_favorite)),

        YOUTUBE_PLAYER_OPERATING_REMOVE_FAVORITE(appContext.getString(R.string.ga_event_action_youtube_player_operating_remove_favorite)),

        YOUTUBE_PLAYER_OPERATING_MORE_RESULT(appContext.getString(R.string.ga_event_action_youtube_player_operating_more_result)),

        YOUTUBE_PLAYER_OPERATING_SWITCH_SONG(appContext.getString(R.string.ga_event_action_youtube_player_operating_switch_song)),

        YOUTUBE_PLAYER_OPERATING_PLAY_SONG_COUNTER(appContext.getString(R.string.ga_event_action_youtube_player_operating_play_song_counter)),

        YOUTUBE_PLAYER_OPERATING_OPEN_TAB_RESULT_LIST(appContext.getString(R.string.ga_event_action_youtube_player_operating_open_tab_result_list)),

        YOUTUBE_PLAYER_OPERATING_OPEN_TAB_PLAY_LIST(appContext.getString(R.string.ga_event_action_youtube_player_operating_open_tab_play_list)),

        YOUTUBE_PLAYER_OPERATING_OPEN_TAB_LYRICS(appContext.getString(R.string.ga_event_action_youtube_player_operating_open_tab_lyrics)),

        YOUTUBE_PLAYER_OPERATING_OPEN_CLICK_SONG_IN_RESULT_LIST(appContext.getString(R.string.ga_event_action_youtube_player_operating_click_song_in_result_list)),

        YOUTUBE_PLAYER_OPERATING_OPEN_CLICK_SONG_IN_PLAY_LIST(appContext.getString(R.string.ga_event_action_youtube_player_operating_click_song_in_play_list)),

        /**
         * The constant name says OPERATION while its resource key says operating, like its
         * neighbours. Tools or searches that match on the name pattern will skip this one.
         */
        YOUTUBE_PLAYER_OPERATION_LOCK_MODE(appContext.getString(R.string.ga_event_action_youtube_player_operating_lock_mode)),

        CHECK_INFO_DETAILS_FROM_FRIEND_AVATAR(appContext.getString(R.string.ga_event_action_check_info_details_from_friend_avatar)),

        CHECK_INFO_DETAILS_FROM_GROUP_AVATAR(appContext.getString(R.string.ga_event_action_check_info_details_from_group_avatar)),

        CHECK_INFO_DETAILS_CHANGE_GROUP_AVATAR(appContext.getString(R.string.ga_event_action_check_info_details_change_group_avatar)),

        CHECK_INFO_DETAILS_CHANGE_GROUP_NAME(appContext.getString(R.string.ga_event_action_check_info_details_change_group_name)),

        FAVORITE_LIST_ON_DEMAND_PLAY(appContext.getString(R.string.ga_event_action_favorite_list_on_demand_play)),

        FAVORITE_LIST_ON_DEMAND_PLAY_RANDOM(appContext.getString(R.string.ga_event_action_favorite_list_on_demand_play_random)),

        BUBBLE_OPERATING_SEND_VOICE_CLICK(appContext.getString(R.string.ga_event_action_bubble_operating_send_voice_click)),

        BUBBLE_OPERATING_SEND_VOICE_LONG_PRESS(appContext.getString(R.string.ga_event_action_bubble_operating_send_voice_long_press)),

        BUBBLE_OPERATING_SEND_EDIT(appContext.getString(R.string.ga_event_action_bubble_operating_send_edit)),

        BUBBLE_OPERATING_SEND_EMOTION(appContext.getString(R.string.ga_event_action_bubble_operating_send_emotion)),

        BUBBLE_OPERATING_SEND_TEXT_CLICK(appContext.getString(R.string.ga_event_action_bubble_operating_send_text_click)),

        BUBBLE_OPERATING_SEND_TEXT_LONG_PRESS(appContext.getString(R.string.ga_event_action_bubble_operating_send_text_long_press)),

        BUBBLE_OPERATING_SEND_CANNED_MSG(appContext.getString(R.string.ga_event_action_bubble_operating_send_canned_msg)),

        BUBBLE_OPERATING_SEND_EMOTICON(appContext.getString(R.string.ga_event_action_bubble_operating_send_emoticon)),

        BUBBLE_OPERATING_TEXT_INPUT_MENU_BUTTONS(appContext.getString(R.string.ga_event_action_bubble_operating_text_input_menu_buttons)),

        BUBBLE_OPERATING_APP_STATUS(appContext.getString(R.string.ga_event_action_bubble_operating_app_status)),

        BUBBLE_OPERATING_LONG_PRESS(appContext.getString(R.string.ga_event_action_bubble_operating_long_press)),

        BUBBLE_OPERATING_MORE_BUBBLE(appContext.getString(R.string.ga_event_action_bubble_operating_more_bubble)),

        BUBBLE_OPERATING_FREEZE(appContext.getString(R.string.ga_event_action_bubble_operating_freeze)),

        BUBBLE_OPERATING_REMOVE(appContext.getString(R.string.ga_event_action_bubble_operating_remove)),

        BUBBLE_OPERATING_OPEN_APP(appContext.getString(R.string.ga_event_action_bubble_operating_open_app)),

        BUBBLE_OPERATING_PERMISSION_OVERLAY(appContext.getString(R.string.ga_event_action_bubble_operating_permission_overlay)),

        BUBBLE_OPERATING_PERMISSION_NL(appContext.getString(R.string.ga_event_action_bubble_operating_permission_nl)),

        BUBBLE_OPERATING_PERMISSION_OVERLAY_MANUAL(appContext.getString(R.string.ga_event_action_bubble_operating_permission_overlay_manual)),

        BUBBLE_OPERATING_NOTI_SHORTCUT(appContext.getString(R.string.ga_event_action_bubble_operating_noti_shortcut)),

        BUBBLE_OPERATING_NOTI_CLEAN_ALL(appContext.getString(R.string.ga_event_action_bubble_operating_noti_clean_all)),

        BUBBLE_OPERATING_LONG_PRESS_TEXT_INPUT(appContext.getString(R.string.ga_event_action_bubble_operating_long_press_text_input)),

        BUBBLE_OPERATING_LONG_PRESS_TEXT_INPUT_HISTORY(appContext.getString(R.string.ga_event_action_bubble_operating_long_press_text_input_history)),

        BUBBLE_OPERATING_DROP_BUBBLE_INTO_MORE_ITEM(appContext.getString(R.string.ga_event_action_bubble_operating_drop_bubble_into_more_item)),

        /**
         * The resource key carries a _line suffix that the constant name lacks, so the text comes
         * from ga_event_action_bubble_operating_dialog_content_invisible_line.
         */
        BUBBLE_OPERATING_DIALOG_CONTENT_INVISIBLE(appContext.getString(R.string.ga_event_action_bubble_operating_dialog_content_invisible_line)),

        BUBBLE_OPERATING_OPEN_EDIT_CANNED_MSG_FROM_BUBBLE(appContext.getString(R.string.ga_event_action_bubble_operating_open_edit_canned_msg_from_bubble)),

        OTHER_SETTINGS_MSG_AUTO_PLAY(appContext.getString(R.string.ga_event_action_other_settings_msg_auto_play)),

        OTHER_SETTINGS_UPDATE_RING(appContext.getString(R.string.ga_event_action_other_settings_update_ring)),

        OTHER_SETTINGS_VOLUME_KEY(appContext.getString(R.string.ga_event_action_other_settings_volume_key)),

        OTHER_SETTINGS_WAVE_GESTURE(appContext.getString(R.string.ga_event_action_other_settings_wave_gesture)),

        OTHER_SETTINGS_LANGUAGE(appContext.getString(R.string.ga_event_action_other_settings_language)),

        OTHER_SETTINGS_SOUND_SEND(appContext.getString(R.string.ga_event_action_other_settings_sound_send)),

        OTHER_SETTINGS_BUBBLE_SIZE(appContext.getString(R.string.ga_event_action_other_settings_bubble_size)),

        OTHER_SETTINGS_BUBBLE_MAIN_INPUT_TYPE(appContext.getString(R.string.ga_event_action_other_settings_bubble_main_input_type)),

        OTHER_SETTINGS_TEXT_SIZE(appContext.getString(R.string.ga_event_action_other_settings_text_size)),

        /**
         * The OTHER_SETTING_ constants with the singular prefix still read other_settings resource
         * keys, the same family as the plural-named constants around them.
         */
        OTHER_SETTING_MSG_LIST_SIZE(appContext.getString(R.string.ga_event_action_other_settings_msg_list_size)),

        OTHER_SETTING_ADD_BUBBLE_CANNED_MSG(appContext.getString(R.string.ga_event_action_other_settings_add_bubble_canned_msg)),

        OTHER_SETTING_DELETE_BUBBLE_CANNED_MSG(appContext.getString(R.string.ga_event_action_other_settings_delete_bubble_canned_msg)),

        OTHER_SETTING_EDIT_BUBBLE_CANNED_MSG(appContext.getString(R.string.ga_event_action_other_settings_edit_bubble_canned_msg)),

        OTHER_SETTINGS_BUBBLE_ON_LOCK_SCREEN(appContext.getString(R.string.ga_event_action_other_settings_bubble_on_lock_screen)),

        OTHER_SETTINGS_BUBBLE_DEFAULT_POSITION(appContext.getString(R.string.ga_event_action_other_settings_bubble_default_position)),

        OTHER_SETTINGS_BUBBLE_SYSTEM_NOTI_SETTING(appContext.getString(R.string.ga_event_action_other_settings_bubble_system_noti_setting)),

        OTHER_SETTINGS_BUBBLE_ADDITIONAL_AUDIO_URL(appContext.getString(R.string.ga_event_action_other_settings_bubble_additional_audio_url)),

        OTHER_SETTINGS_BUBBLE_WAY_TO_SEND(appContext.getString(R.string.ga_event_action_other_settings_bubble_way_to_send)),

        OTHER_SETTINGS_BUBBLE_NOTI_SHORTCUT(appContext.getString(R.string.ga_event_action_other_settings_bubble_noti_shortcut)),

        OTHER_SETTINGS_BUBBLE_COUNT_LIMIT(appContext.getString(R.string.ga_event_action_other_settings_bubble_count_limit)),

        WOMBAT_OPERATING_MISSION_SETTING_TIMES(appContext.getString(R.string.ga_event_action_wombat_operating_mission_setting_times)),

        WOMBAT_OPERATING_MISSION_SETTING_FREQUENCE(appContext.getString(R.string.ga_event_action_wombat_operating_mission_setting_frequence)),

        WOMBAT_OPERATING_MISSION_SETTING_FROM_TIME(appContext.getString(R.string.ga_event_action_wombat_operating_mission_setting_from_time)),

        WOMBAT_OPERATING_MISSION_SETTING_COMPLETE(appContext.getString(R.string.ga_event_action_wombat_operating_mission_setting_complete)),

        WOMBAT_OPERATING_SELECT_TARGET(appContext.getString(R.string.ga_event_action_wombat_operating_select_target)),

        WOMBAT_OPERATING_AUTHORIZATION(appContext.getString(R.string.ga_event_action_wombat_operating_authorization)),

        WOMBAT_OPERATING_MISSION_CANCEL_INITIATIVE(appContext.getString(R.string.ga_event_action_wombat_operating_mission_cancel_initiative)),

        WOMBAT_OPERATING_MISSION_CANCEL_PASSIVE(appContext.getString(R.string.ga_event_action_wombat_operating_mission_cancel_passive)),

        WOMBAT_OPERATING_MISSION_COMPLETE(appContext.getString(R.string.ga_event_action_wombat_operating_mission_complete)),

        WOMBAT_OPERATING_WOMBAT_DB(appContext.getString(R.string.ga_event_action_wombat_operating_wombat_db)),

        WOMBAT_OPERATING_ENABLE(appContext.getString(R.string.ga_event_action_wombat_operating_enable)),

        WOMBAT_OPERATING_REPO_LOVE_MENU_OPERATING(appContext.getString(R.string.ga_event_action_wombat_operating_repo_love_menu_operating)),

        WOMBAT_OPERATING_REPO_LOVE_CUSTOMIZED_ADD(appContext.getString(R.string.ga_event_action_wombat_operating_repo_love_customized_add)),

        WOMBAT_OPERATING_REPO_LOVE_CUSTOMIZED_EDIT(appContext.getString(R.string.ga_event_action_wombat_operating_repo_love_customized_edit)),

        WOMBAT_OPERATING_REPO_LOVE_CUSTOMIZED_DELETE(appContext.getString(R.string.ga_event_action_wombat_operating_repo_love_customized_delete)),

        DJ_OPERATING_ENABLE(appContext.getString(R.string.ga_event_action_dj_operating_enable)),

        /**
         * EventAction has no ofInt factory. A number that goes with these time or count actions
         * can only travel as text through ofCustom, or in the label or result part via their
         * ofInt.
         */
        REMOTE_DJ_ENABLE(appContext.getString(R.string.ga_event_action_remote_dj_enable)),
        REMOTE_DJ_USING_TIME(appContext.getString(R.string.ga_event_action_remote_dj_using_time)),
        REMOTE_DJ_REQUEST_SONG_COUNT(appContext.getString(R.string.ga_event_action_remote_dj_request_song_count)),
        REMOTE_DJ_REQUEST_INSERT_COUNT(appContext.getString(R.string.ga_event_action_remote_dj_request_insert_count)),
        REMOTE_DJ_COMMAND_COUNT(appContext.getString(R.string.ga_event_action_remote_dj_command_count)),

        /**
         * This constant's key is ga_event_action_subscription_reach_limit: singular subscription,
         * singular limit. The names of the constant and the key differ on both words.
         */
        SUBSCRIPTIONS_REACH_LIMITS(appContext.getString(R.string.ga_event_action_subscription_reach_limit)),
        SUBSCRIPTIONS_BTN_SUBSCRIBE(appContext.getString(R.string.ga_event_action_subscription_btn_subscribe)),
        SUBSCRIPTIONS_COMPLETE_SUBSCRIPTION(appContext.getString(R.string.ga_event_action_subscription_complete_subscription)),
        SUBSCRIPTIONS_MORE_INFO(appContext.getString(R.string.ga_event_action_subscription_more_info)),

        /**
         * Passes null instead of a resource string, so getText returns null until ofCustom first
         * runs. It is the only constant in this enum whose text changes after initialization.
         */
        CUSTOMIZED_ACTION(null);

        /**
         * Non-final so that ofCustom can overwrite the text of the shared CUSTOMIZED_ACTION; the
         * constructor is the only other writer shown here.
         */
        String text;

        /**
         * Stores whatever the argument is, null included, without any check. That is how
         * CUSTOMIZED_ACTION starts out with no text.
         */
        EventAction(String text) {
            this.text = text;
        }

        /**
         * For CUSTOMIZED_ACTION this returns the text from the most recent ofCustom call, or null
         * if none has happened yet.
         */
        public String getText() {
            return text;
        }

        /**
         * Creates no new value: an enum constant exists only once, so this writes the text into
         * CUSTOMIZED_ACTION and returns that same object. Every holder of the constant sees the
         * newest text. For example, a = ofCustom("x"); b = ofCustom("y") leaves both a.getText()
         * and b.getText() returning "y", so read the text before the next call.
         */
        public static EventAction ofCustom(String text) {
            // Replaces the previous custom text outright; passing null puts the constant back to
            // its initial null text.
            EventAction.CUSTOMIZED_ACTION.text = text;

            // Because the returned object is always CUSTOMIZED_ACTION, a caller can tell a custom
            // action from a fixed one with an == comparison.
            return EventAction.CUSTOMIZED_ACTION;
        }
    }

    /**
     * A fixed set of labels plus one spare constant. Unlike actions, labels also accept plain
     * integers through ofInt, which stores the decimal form of the number as text.
     */
    public enum EventLabel {
        SYSTEM(appContext.getString(R.string.ga_event_labels_system)),

        OPPO_UNDER_M(appContext.getString(R.string.ga_event_labels_oppo_under_m)),

        SIGN_UP(appContext.getString(R.string.ga_event_labels_sign_up)),

        SIGN_IN(appContext.getString(R.string.ga_event_labels_sign_in)),

        SEARCH_ID_BY_TYPE(appContext.getString(R.string.ga_event_labels_search_id_by_type)),

        SEARCH_ID_BY_QR_CODE(appContext.getString(R.string.ga_event_labels_search_id_by_qr_code)),

        MORE(appContext.getString(R.string.ga_event_labels_more)),

        /**
         * The IM_ constants each read their own labels_im_ key. Supporting another target app
         * means adding both a constant and a string resource, since the R.string reference must
         * exist to compile.
         */
        IM_ONETALK(appContext.getString(R.string.ga_event_labels_im_onetalk)),

        IM_MESSENGER(appContext.getString(R.string.ga_event_labels_im_messenger)),

        IM_WHATSAPP(appContext.getString(R.string.ga_event_labels_im_whatsapp)),

        IM_LINE(appContext.getString(R.string.ga_event_labels_im_line)),

        IM_WECHAT(appContext.getString(R.string.ga_event_labels_im_wechat)),

        IM_KIK(appContext.getString(R.string.ga_event_labels_im_kik)),

        IM_SNAPCHAT(appContext.getString(R.string.ga_event_labels_im_snapchat)),

        IM_SKYPE(appContext.getString(R.string.ga_event_labels_im_skype)),

        IM_LITE(appContext.getString(R.string.ga_event_labels_im_lite)),

        IM_VIBER(appContext.getString(R.string.ga_event_labels_im_viber)),

        IM_BBM(appContext.getString(R.string.ga_event_labels_im_bbm)),

        IM_MMS(appContext.getString(R.string.ga_event_labels_im_mms)),

        IM_BETWEEN(appContext.getString(R.string.ga_event_labels_im_between)),

        IM_KAKAOTALK(appContext.getString(R.string.ga_event_labels_im_kakaotalk)),

        IM_TELEGRAM(appContext.getString(R.string.ga_event_labels_im_telegram)),

        IM_HANGOUTS(appContext.getString(R.string.ga_event_labels_im_hangouts)),

        IM_SLACK(appContext.getString(R.string.ga_event_labels_im_slack)),

        IM_ALLO(appContext.getString(R.string.ga_event_labels_im_allo)),

        IM_PLUS(appContext.getString(R.string.ga_event_labels_im_plus)),

        /**
         * TARGET_ and PAGE_ labels are separate constants with separate keys. A caller chooses the
         * one matching its context; the enum keeps no state about which screen or target is
         * current.
         */
        TARGET_DJ(appContext.getString(R.string.ga_event_labels_target_dj)),

        TARGET_WOMBAT(appContext.getString(R.string.ga_event_labels_target_wombat)),

        PAGE_CHAT(appContext.getString(R.string.ga_event_labels_page_chat)),

        PAGE_DJ(appContext.getString(R.string.ga_event_labels_page_dj)),

        PAGE_WOMBAT(appContext.getString(R.string.ga_event_labels_page_wombat)),

        PAGE_CONTACT(appContext.getString(R.string.ga_event_labels_page_contact)),

        PAGE_NOTIFICATION(appContext.getString(R.string.ga_event_labels_page_notification)),

        REPEAT_OFF(appContext.getString(R.string.ga_event_labels_repeat_off)),

        REPEAT_ONE(appContext.getString(R.string.ga_event_labels_repeat_one)),

        /**
         * The SIZE_ labels read keys under ga_event_labels_player_size_, so the player prefix
         * lives only in the key, not in the constant name.
         */
        SIZE_LARGE(appContext.getString(R.string.ga_event_labels_player_size_large)),

        SIZE_MIDDLE(appContext.getString(R.string.ga_event_labels_player_size_middle)),

        SIZE_SMALL(appContext.getString(R.string.ga_event_labels_player_size_small)),

        SWITCH_PREV(appContext.getString(R.string.ga_event_labels_player_switch_prev)),

        SWITCH_NEXT(appContext.getString(R.string.ga_event_labels_player_switch_next)),

        PLAYER_FROM_YOUTUBE(appContext.getString(R.string.ga_event_labels_player_from_youtube)),

        BUBBLE(appContext.getString(R.string.ga_event_labels_bubble)),

        BUBBLE_OPPO(appContext.getString(R.string.ga_event_labels_bubble_oppo)),

        BUBBLE_NORMAL(appContext.getString(R.string.ga_event_labels_bubble_normal)),

        BUBBLE_LOCK(appContext.getString(R.string.ga_event_labels_bubble_lock)),

        WHITE_LIST(appContext.getString(R.string.ga_event_labels_white_list)),

        CRASH(appContext.getString(R.string.ga_event_labels_crash)),

        PAGE_BUBBLE_SETTINGS(appContext.getString(R.string.ga_event_labels_page_bubble_settings)),

        PAGE_OTHER_SETTINGS(appContext.getString(R.string.ga_event_labels_page_other_settings)),

        ADD(appContext.getString(R.string.ga_event_labels_add)),

        DELETE(appContext.getString(R.string.ga_event_labels_delete)),

        CLOSE(appContext.getString(R.string.ga_event_labels_close)),

        LAUNCH_SETTINGS(appContext.getString(R.string.ga_event_labels_launch_settings)),

        /**
         * The digits in these names are only part of the identifier and the resource key; no
         * number is stored. EMOTION_1_HAPPY.ordinal() is not 1, and inserting a constant above
         * this block shifts every ordinal after it.
         */
        EMOTION_1_HAPPY(appContext.getString(R.string.ga_event_labels_emotion_1_happy)),

        EMOTION_2_SHY(appContext.getString(R.string.ga_event_labels_emotion_2_shy)),

        EMOTION_3_SURPRISE(appContext.getString(R.string.ga_event_labels_emotion_3_surprise)),

        EMOTION_4_SAD(appContext.getString(R.string.ga_event_labels_emotion_4_sad)),

        EMOTION_5_ANGRY(appContext.getString(R.string.ga_event_labels_emotion_5_angry)),

        EMOTION_6_LOVE(appContext.getString(R.string.ga_event_labels_emotion_6_love)),

        EMOTION_7_LIKE(appContext.getString(R.string.ga_event_labels_emotion_7_like)),

        EMOTION_8_TEAR_JOY(appContext.getString(R.string.ga_event_labels_emotion_8_tear_joy)),

        EMOTION_9_HEART_EYES(appContext.getString(R.string.ga_event_labels_emotion_9_heart_eyes)),

        EMOTION_10_KISS_HEART(appContext.getString(R.string.ga_event_labels_emotion_10_kiss_heart)),

        EMOTION_11_OK(appContext.getString(R.string.ga_event_labels_emotion_11_ok)),

        EMOTION_12_SMILE_TEETH(appContext.getString(R.string.ga_event_labels_emotion_12_smile_teeth)),

        EMOTION_13_LOUDLY_CRYING(appContext.getString(R.string.ga_event_labels_emotion_13_loudly_crying)),

        EMOTION_14_UNAMUSED(appContext.getString(R.string.ga_event_labels_emotion_14_unamused)),

        EMOTION_15_DOUBLE_HEART(appContext.getString(R.string.ga_event_labels_emotion_15_double_heart)),

        EMOTION_16_NO_SEE_MONKEY(appContext.getString(R.string.ga_event_labels_emotion_16_no_see_monkey)),

        EMOTION_17_ARROW_HEART(appContext.getString(R.string.ga_event_labels_emotion_17_arrow_heart)),

        EMOTION_18_APPLAUD(appContext.getString(R.string.ga_event_labels_emotion_18_applaud)),

        /**
         * Shared by ofInt and ofCustom, so the last call of either wins. For example, ofInt(3)
         * followed by ofCustom("x") leaves getText() returning "x", not "3". Until either runs,
         * the text is null.
         */
        CUSTOMIZED_LABEL(null);


        /**
         * Non-final so the two factories below can rewrite the shared CUSTOMIZED_LABEL; the fixed
         * constants keep their initialization-time string.
         */
        String text;

        /**
         * Accepts null without a check, which is what gives CUSTOMIZED_LABEL its initial null
         * text.
         */
        EventLabel(String text) {
            this.text = text;
        }

        /**
         * For CUSTOMIZED_LABEL this reflects the latest ofInt or ofCustom call; for the other
         * constants it is the resource string cached at initialization.
         */
        public String getText() {
            return text;
        }

        /**
         * Converts with String.valueOf, so ofInt(42) gives "42", ofInt(0) gives "0" and ofInt(-12)
         * gives "-12". This path never leaves the text null. It returns the same shared constant
         * as ofCustom.
         */
        public static EventLabel ofInt(int val) {
            // This overwrites any earlier custom text, whether it was set by ofInt or by ofCustom.
            EventLabel.CUSTOMIZED_LABEL.text = String.valueOf(val);

            return EventLabel.CUSTOMIZED_LABEL;
        }

        /**
         * Same shared constant as ofInt. Passing null brings back the initial null text, and any
         * other string is stored as given, with no trimming or validation.
         */
        public static EventLabel ofCustom(String text) {
            EventLabel.CUSTOMIZED_LABEL.text = text;

            return EventLabel.CUSTOMIZED_LABEL;
        }
    }

    /**
     * The largest event enum. Most constants read a resource, three carry digit strings built in
     * code, and one spare constant takes custom text through ofInt or ofCustom in the same way as
     * EventLabel.
     */
    public enum EventResult {
        /**
         * The DONE_ variants are distinct constants with distinct keys rather than DONE plus a
         * suffix. The enum does not build combined text, so each variant needs its own resource.
         */
        DONE(appContext.getString(R.string.ga_event_results_done)),

        DONE_IN_APP(appContext.getString(R.string.ga_event_results_done_in_app)),

        DONE_CROSS_APP(appContext.getString(R.string.ga_event_results_done_cross_app)),

        DONE_DJ(appContext.getString(R.string.ga_event_results_done_dj)),

        DONE_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_done_lock_screen)),

        DONE_SELECT_ALL(appContext.getString(R.string.ga_event_results_done_select_all)),

        DONE_DESELECT_ALL(appContext.getString(R.string.ga_event_results_done_deselect_all)),

        DONE_SELECT_CUSTOMIZED(appContext.getString(R.string.ga_event_results_done_select_customized)),

        DONE_OPEN_PAGE_CUSTOMIZE(appContext.getString(R.string.ga_event_results_done_open_page_customize)),

        SHOW(appContext.getString(R.string.ga_event_results_show)),

        CONFIRM(appContext.getString(R.string.ga_event_results_confirm)),

        NOT_FOUND(appContext.getString(R.string.ga_event_results_not_found)),

        NOT_SUPPORT(appContext.getString(R.string.ga_event_results_not_support)),

        AGREE(appContext.getString(R.string.ga_event_results_agree)),

        DISAGREE(appContext.getString(R.string.ga_event_results_disagree)),

        TRIGGER(appContext.getString(R.string.ga_event_results_trigger)),

        /**
         * Each _LOCK_SCREEN result is a separate constant from its plain twin. A caller must pick
         * the matching one itself; nothing here checks the device state.
         */
        TRIGGER_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_trigger_lock_screen)),

        SENT(appContext.getString(R.string.ga_event_results_sent)),

        SENT_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_sent_lock_screen)),

        SENT_ACTIVE(appContext.getString(R.string.ga_event_results_sent_active)),

        SENT_ACTIVE_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_sent_active_lock_screen)),

        SENT_PASSIVE(appContext.getString(R.string.ga_event_results_sent_passive)),

        SENT_PASSIVE_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_sent_passive_lock_screen)),

        RECOGNIZE_DONE_ACTIVE(appContext.getString(R.string.ga_event_results_recognize_done_active)),

        RECOGNIZE_DONE_ACTIVE_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_recognize_done_active_lock_screen)),

        RECOGNIZE_DONE_PASSIVE(appContext.getString(R.string.ga_event_results_recognize_done_passive)),

        RECOGNIZE_DONE_PASSIVE_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_recognize_done_passive_lock_screen)),

        OPEN(appContext.getString(R.string.ga_event_results_open)),

        UNLOCK(appContext.getString(R.string.ga_event_results_unlock)),

        REMOVE(appContext.getString(R.string.ga_event_results_remove)),

        FREEZE(appContext.getString(R.string.ga_event_results_freeze)),

        ENTER_ONETALK(appContext.getString(R.string.ga_event_results_enter_onetalk)),

        CLICK_BUBBLE(appContext.getString(R.string.ga_event_results_click_bubble)),

        CHOOSE(appContext.getString(R.string.ga_event_results_choose)),

        CANCEL(appContext.getString(R.string.ga_event_results_cancel)),

        CANCEL_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_cancel_lock_screen)),

        DISCARD(appContext.getString(R.string.ga_event_results_discard)),

        DISCARD_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_discard_lock_screen)),

        RECOGNIZING_FAILURE_DOUBLE_CLICKED(appContext.getString(R.string.ga_event_results_recognizing_failure_double_clicked)),

        RECOGNIZING_FAILURE_DOUBLE_CLICKED_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_recognizing_failure_double_clicked_lock_screen)),

        RECOGNIZING_FAILURE_AUTO(appContext.getString(R.string.ga_event_results_recognizing_failure_auto)),

        RECOGNIZING_FAILURE_AUTO_LOCK_SCREEN(appContext.getString(R.string.ga_event_results_recognizing_failure_auto_lock_screen)),


        /**
         * SENT_WITH_EMOTION and SENT_WITHOUT_EMOTION are two independent constants. Their texts
         * come from two keys, so neither is derived from the other.
         */
        SENT_WITH_EMOTION(appContext.getString(R.string.ga_event_results_sent_with_emotion)),

        SENT_WITHOUT_EMOTION(appContext.getString(R.string.ga_event_results_sent_without_emotion)),

        SELF(appContext.getString(R.string.ga_event_results_self)),

        OTHER(appContext.getString(R.string.ga_event_results_other)),

        /**
         * ON and OFF are fixed strings. A boolean must be mapped to one of these constants by the
         * caller, since the enum offers no factory that takes a boolean.
         */
        ON(appContext.getString(R.string.ga_event_results_on)),

        OFF(appContext.getString(R.string.ga_event_results_off)),

        /**
         * Each language-style constant reads its own key. The enum does not derive these from the
         * device Locale, so any mapping from locale to constant lives with the caller.
         */
        ZH(appContext.getString(R.string.ga_event_results_zh)),

        CN(appContext.getString(R.string.ga_event_results_cn)),

        HK(appContext.getString(R.string.ga_event_results_hk)),

        EN(appContext.getString(R.string.ga_event_results_en)),

        JP(appContext.getString(R.string.ga_event_results_jp)),

        KR(appContext.getString(R.string.ga_event_results_kr)),

        ES(appContext.getString(R.string.ga_event_results_es)),
        ES_MX(appContext.getString(R.string.ga_event_results_es_mx)),

        FR(appContext.getString(R.string.ga_event_results_fr)),
        FR_CA(appContext.getString(R.string.ga_event_results_fr_ca)),

        PT(appContext.getString(R.string.ga_event_results_pt)),
        PT_BR(appContext.getString(R.string.ga_event_results_pt_br)),

        DE(appContext.getString(R.string.ga_event_results_de)),

        RU(appContext.getString(R.string.ga_event_results_ru)),

        AR(appContext.getString(R.string.ga_event_results_ar)),

        IT(appContext.getString(R.string.ga_event_results_it)),

        VI(appContext.getString(R.string.ga_event_results_vi)),

        BUBBLE_SIZE_SMALL(appContext.getString(R.string.ga_event_results_bubble_size_small)),

        BUBBLE_SIZE_NORMAL(appContext.getString(R.string.ga_event_results_bubble_size_normal)),

        BUBBLE_SIZE_LARGE(appContext.getString(R.string.ga_event_results_bubble_size_large)),

        MAIN_INPUT_TYPE_VOICE(appContext.getString(R.string.ga_event_results_bubble_main_input_type_voice)),

        MAIN_INPUT_TYPE_TEXT(appContext.getString(R.string.ga_event_results_bubble_main_input_type_text)),

        MIDDLE(appContext.getString(R.string.ga_event_results_middle)),

        LARGE(appContext.getString(R.string.ga_event_results_large)),

        XLARGE(appContext.getString(R.string.ga_event_results_xlarge)),

        /**
         * Unlike the resource-backed constants around them, these three build their text in code.
         * String.valueOf(3) gives "3", and the next two give "5" and "7", so their text is the
         * same in every locale. MSG_LIST_SIZE_LESS.getText() equals ofInt(3).getText(), yet the
         * two are different constants, so == between them is false.
         */
        MSG_LIST_SIZE_LESS(String.valueOf(3)),

        MSG_LIST_SIZE_NORMAL(String.valueOf(5)),

        MSG_LIST_SIZE_MORE(String.valueOf(7)),

        UPPER_RIGHT(appContext.getString(R.string.ga_event_results_upper_right)),

        LOWER_RIGHT(appContext.getString(R.string.ga_event_results_lower_right)),

        UPPER_LEFT(appContext.getString(R.string.ga_event_results_upper_left)),

        LOWER_LEFT(appContext.getString(R.string.ga_event_results_lower_left)),

        PLAY(appContext.getString(R.string.ga_event_results_play)),


        RECOMMEND_OTHERS(appContext.getString(R.string.ga_event_results_recommend_others)),
        TURN_ON_BUBBLE(appContext.getString(R.string.ga_event_results_turn_on_bubble)),
        LAUNCH_PAGE_CONTACTS_FRIENDS(appContext.getString(R.string.ga_event_results_launch_page_contact_friends)),

        COPY(appContext.getString(R.string.ga_event_results_copy)),
        PASTE(appContext.getString(R.string.ga_event_results_paste)),
        DELETE(appContext.getString(R.string.ga_event_results_delete)),

        SEND_ACTIVE(appContext.getString(R.string.ga_event_results_send_active)),

        /**
         * Despite the digits in their names, these read resource keys for their text, unlike the
         * MSG_LIST_SIZE_ constants, whose text is the digit itself.
         */
        SEND_COUNTING_3(appContext.getString(R.string.ga_event_results_send_counting_3)),
        SEND_COUNTING_5(appContext.getString(R.string.ga_event_results_send_counting_5)),

        SUBSCRIBED(appContext.getString(R.string.ga_event_results_subscribed)),
        NOT_SUBSCRIBED(appContext.getString(R.string.ga_event_results_not_subscribed)),

        PLAYER_SHOW_RESULT_LIST(appContext.getString(R.string.ga_event_results_player_show_result_list)),
        PLAYER_SHOW_PLAY_LIST(appContext.getString(R.string.ga_event_results_player_show_play_list)),

        /**
         * Only the unlimited case has a fixed constant. Any other bubble limit has no constant in
         * this enum, which leaves ofInt or ofCustom as the way to express it.
         */
        BUBBLE_COUNT_LIMIT_UNLIMITED(appContext.getString(R.string.ga_event_results_bubble_count_limit_unlimited)),

        /**
         * Starts with null text and is rewritten by both factories below; whichever ran last
         * decides what getText returns.
         */
        CUSTOMIZED_RESULT(null);

        /**
         * Non-final so ofInt and ofCustom can rewrite CUSTOMIZED_RESULT; every other constant
         * keeps the string assigned by the constructor.
         */
        String text;

        EventResult(String text) {
            this.text = text;
        }

        /**
         * For fixed constants this is the string cached at initialization, or the digits for
         * MSG_LIST_SIZE_. For CUSTOMIZED_RESULT it is the latest factory value, or null.
         */
        public String getText() {
            return this.text;
        }

        /**
         * String.valueOf turns ofInt(5) into "5". This overwrites any text from an earlier
         * ofCustom and returns the shared CUSTOMIZED_RESULT.
         */
        public static EventResult ofInt(int val) {
            EventResult.CUSTOMIZED_RESULT.text = String.valueOf(val);

            return EventResult.CUSTOMIZED_RESULT;
        }

        /**
         * Stores the string as given, null included, and returns the same shared constant as
         * ofInt. Read getText before the next call of either factory.
         */
        public static EventResult ofCustom(String text) {
            EventResult.CUSTOMIZED_RESULT.text = text;

            return EventResult.CUSTOMIZED_RESULT;
        }
    }

    /**
     * A closed set of screen names with no spare constant or factory. Its keys use the
     * ga_activity_, ga_fragment_ and ga_service_ prefixes rather than ga_event_.
     */
    public enum ScreenName {
        ACTIVITY_START(appContext.getString(R.string.ga_activity_start)),

        ACTIVITY_INTRODUCTION(appContext.getString(R.string.ga_activity_introduction)),

        ACTIVITY_PERMISSION_NL_REGISTER(appContext.getString(R.string.ga_activity_permission_nl_register)),

        ACTIVITY_PERMISSION_OVERLAY_REGISTER(appContext.getString(R.string.ga_activity_permission_overlay_register)),

        ACTIVITY_SIGN_IN_UP(appContext.getString(R.string.ga_activity_sign_in_up)),

        FRAGMENT_CHAT(appContext.getString(R.string.ga_fragment_chat)),

        /**
         * Two constants cover the disabled and enabled states, each with its own key. The enum
         * keeps no state, so the caller decides which one applies.
         */
        FRAGMENT_DJ_WAKEUP_DISABLED(appContext.getString(R.string.ga_fragment_dj_wakeup_disabled)),

        FRAGMENT_DJ_WAKEUP_ENABLED(appContext.getString(R.string.ga_fragment_dj_wakeup_enabled)),

        FRAGMENT_CONTACTS(appContext.getString(R.string.ga_fragment_contacts)),

        ACTIVITY_CREATE_ROOM(appContext.getString(R.string.ga_activity_create_room)),

        ACTIVITY_MEMBERS_LIST(appContext.getString(R.string.ga_activity_members_list)),

        ACTIVITY_ADD_MEMBER(appContext.getString(R.string.ga_activity_add_member)),

        ACTIVITY_SEARCH_USER_ID(appContext.getString(R.string.ga_activity_search_user_id)),

        ACTIVITY_SETTING_VOLUME_KEY(appContext.getString(R.string.ga_activity_setting_volume_key)),

        ACTIVITY_SETTING_WAVE_GESTURE(appContext.getString(R.string.ga_activity_setting_wave_gesture)),

        ACTIVITY_BIND_ACCOUNT(appContext.getString(R.string.ga_activity_bind_account)),

        ACTIVITY_ABOUT(appContext.getString(R.string.ga_activity_about)),

        ACTIVITY_FAVORITE(appContext.getString(R.string.ga_activity_favorite)),

        ACTIVITY_BLOCK(appContext.getString(R.string.ga_activity_block)),

        ACTIVITY_SETTINGS(appContext.getString(R.string.ga_activity_settings)),

        ACTIVITY_PERMISSION_NL(appContext.getString(R.string.ga_activity_permission_nl)),

        ACTIVITY_PERMISSION_OVERLAY(appContext.getString(R.string.ga_activity_permission_overlay)),

        ACTIVITY_FLOATING_MESSENGER_HELP(appContext.getString(R.string.ga_activity_floating_messenger_help)),

        ACTIVITY_QR_CODE(appContext.getString(R.string.ga_activity_qr_code)),

        /**
         * The constant name includes SETTING but its key is ga_activity_bubble_canned_msg, so
         * search by the key when tracing this text.
         */
        ACTIVITY_SETTING_BUBBLE_CANNED_MSG(appContext.getString(R.string.ga_activity_bubble_canned_msg)),

        ACTIVITY_REPO_LOVE_LIST(appContext.getString(R.string.ga_activity_repo_love_list)),

        ACTIVITY_REPO_LOVE_CUSTOMIZED_LIST(appContext.getString(R.string.ga_activity_repo_love_customized_list)),

        ACTIVITY_BUBBLE_SETTING(appContext.getString(R.string.ga_activity_bubble_setting)),

        ACTIVITY_BUBBLE_SETTING_SUPPORT_APP_LIST(appContext.getString(R.string.ga_activity_bubble_setting_support_app_list)),

        ACTIVITY_BUBBLE_SETTING_ADVANCE(appContext.getString(R.string.ga_activity_bubble_setting_advance)),

        /**
         * These three use ga_service_ keys while the neighbouring constants use ga_activity_ keys;
         * the constant names mirror that difference with their SERVICE_ prefix.
         */
        SERVICE_PLAYER_TAB_MORE_RESULT(appContext.getString(R.string.ga_service_player_tab_more_result)),

        SERVICE_PLAYER_TAB_PLAY_LIST(appContext.getString(R.string.ga_service_player_tab_play_list)),

        SERVICE_PLAYER_TAB_LYRICS(appContext.getString(R.string.ga_service_player_tab_lyrics)),

        /**
         * The subscribed and not-subscribed screens are separate constants with separate keys. The
         * enum keeps no subscription state, so the caller has to pick the right one.
         */
        ACTIVITY_SUB_GOLDEN_1_NOT_SUBSCRIBED(appContext.getString(R.string.ga_activity_sub_golden_1_not_subscribed)),

        ACTIVITY_SUB_GOLDEN_1_SUBSCRIBED(appContext.getString(R.string.ga_activity_sub_golden_1_subscribed));


        /**
         * Only the constructor assigns it in this enum, so each screen name stays at its
         * initialization-time string.
         */
        String text;

        /**
         * Runs once per constant during enum initialization. A failing getString there makes the
         * whole enum unusable, just as in the event enums.
         */
        ScreenName(String text) {
            this.text = text;
        }

        /**
         * Returns the cached string without reading resources again.
         */
        public String getText() {
            return this.text;
        }

    }

    /**
     * Package-private, so only code in this package can name it. It holds an int instead of text
     * and never reads appContext. Initializing a nested type does not initialize its outer class,
     * so this enum works even before the application instance exists.
     */
    enum EventType {
        /**
         * The only constant; its stored value is 1.
         */
        EVENT_RESULT(1);

        /**
         * Private and set only by the constructor, so EVENT_RESULT's value cannot change after
         * initialization.
         */
        private int value;

        EventType(int value) {
            this.value = value;
        }

        /**
         * Returns the int given to the constructor, 1 for EVENT_RESULT.
         */
        public int getValue() {
            return value;
        }
    }
}
