/*
 * Copies server-side settings from Firebase Remote Config into AppPreferences, where the rest of
 * the app reads them. One lazily created instance sets up the Firebase client and registers a
 * default for every key. Those defaults come from string resources and current preference values.
 * fetchRemoteConfig fetches on a background thread, activates the result on success, and then runs
 * applyFetchedValues. That method calls one private apply method per group of keys, and each reads
 * typed values and passes them to the matching preference setter. The optional listener is told
 * once copying ends, whether or not the fetch succeeded.
 */
package com.lanvino.Utils.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.guard.RecognitionEngine;

import java.util.HashMap;

public class RemoteConfigManager {
    /**
     * Created on the first getInstance call and kept for the life of the process, so the
     * constructor, and with it the defaults snapshot, runs only once.
     */
    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Synchronized so that two threads calling at the same moment cannot both see null and each
     * construct an instance.
     */
    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    /**
     * Callback for fetchRemoteConfig. onFetchComplete fires after preferences have been rewritten,
     * including when the fetch failed, so it signals that copying ended, not that fresh values
     * arrived.
     */
    public interface RemoteConfigListener {
        void onFetchComplete();
    }

    /**
     * Needs OneTalkApplication and AppPreferences to be ready, because createDefaults reads from
     * both. setDefaults runs last, so every key has a local fallback before any fetch can happen.
     */
    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // With developer mode off, Firebase applies its normal fetch throttling rather than
        // allowing frequent fetches.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        remoteConfig.setDefaults(createDefaults());
    }

    /**
     * Builds the fallback for every key the apply methods read, so a key missing on the server
     * still yields a value. Many defaults are the values already stored in AppPreferences, so a
     * key absent remotely writes the stored value back. For example, if the stored recognize limit
     * is 20, applyUsageLimits stores 20 again. The map is built once, at construction, so
     * preference changes made afterwards are not reflected in these defaults.
     */
    private HashMap<String, Object> createDefaults() {
        Context c = OneTalkApplication.getInstance();
        HashMap<String, Object> defaults = new HashMap<>();

        defaults.put("config_version", 0);
        defaults.put("app_version_min", 0);
        defaults.put("app_version_latest", 0);
        defaults.put("app_version_details", c.getString(R.string.remote_config_default_app_version_details));
        defaults.put("youtube_data_v3_api_keys", c.getString(R.string.remote_config_default_youtube_data_v3_api_keys));
        defaults.put("cross_app_messaging_key_messenger_group", c.getString(R.string.remote_config_default_cross_app_messaging_key_messenger_group));
        defaults.put("promote_via_bubble_records_content", c.getString(R.string.bubble_record_share_content));
        defaults.put("promote_via_bubble_records_content_redirect_url", c.getString(R.string.bubble_record_share_content_redirect_url));
        defaults.put("bot_list_version", AppPreferences.getInstance().getBotListVersionSaved());

        // Each recognizer default is the name string of a RecognitionEngine constant, the same
        // form the apply step stores. Plain and _bot keys are separate, so one language can map to
        // different engines, as tw does here: MSC for the plain key and Microsoft for the _bot
        // key.
        defaults.put("recognizer_language_cn", RecognitionEngine.TYPE_MSC.getName());
        defaults.put("recognizer_language_tw", RecognitionEngine.TYPE_MSC.getName());
        defaults.put("recognizer_language_hk", RecognitionEngine.TYPE_GOOGLE.getName());
        defaults.put("recognizer_language_jp", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_kr", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_en", RecognitionEngine.TYPE_MSC.getName());

        defaults.put("recognizer_language_cn_bot", RecognitionEngine.TYPE_MSC.getName());
        defaults.put("recognizer_language_tw_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_hk_bot", RecognitionEngine.TYPE_GOOGLE.getName());
        defaults.put("recognizer_language_jp_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_kr_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_en_bot", RecognitionEngine.TYPE_MICROSOFT.getName());

        defaults.put("recognizer_language_es", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_es_mx", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_fr", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_fr_ca", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_pt", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_pt_br", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_de", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_ru", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_ar", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_it", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_vi", RecognitionEngine.TYPE_GOOGLE.getName());

        defaults.put("recognizer_language_es_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_es_mx_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_fr_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_fr_ca_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_pt_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_pt_br_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_de_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_ru_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_ar_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_it_bot", RecognitionEngine.TYPE_MICROSOFT.getName());
        defaults.put("recognizer_language_vi_bot", RecognitionEngine.TYPE_GOOGLE.getName());

        defaults.put("microsoft_recognize_api_keys", c.getString(R.string.microsoft_recognize_api_keys));

        defaults.put("sub_golden_1_entrance", SubscriptionStore.isSynced());
        defaults.put("sub_golden_1_promotion_des", SubscriptionStore.getStoredOrderId());

        defaults.put("limit_recognize_count", AppPreferences.getInstance().getLimitRecognizeCount());
        defaults.put("limit_noti_shortcut_friends", AppPreferences.getInstance().getLimitNotiShortcutFriends());
        defaults.put("limit_lyrics_friends", AppPreferences.getInstance().getLimitLyricsFriends());

        defaults.put("is_permission_at_beginning", AppPreferences.getInstance().isPermissionAtBeginning());
        defaults.put("is_permission_with_dialog", AppPreferences.getInstance().isPermissionWithDialog());

        defaults.put("player_pause_when_screen_off", AppPreferences.getInstance().isPlayerPauseWhenScreenOff());
        defaults.put("enable_remote_lyrics_for_cross_app", AppPreferences.getInstance().isRemoteLyricsForCrossApp());
        defaults.put("enable_tts_aws_polly", AppPreferences.getInstance().isTtsAwsPollyEnabled());

        return defaults;
    }

    /**
     * Returns at once: the work is posted to BackgroundHandlerThread, and completion is reported
     * through listener, which may be null.
     */
    public void fetchRemoteConfig(final RemoteConfigListener listener) {
        BackgroundHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                // Cache expiration in seconds
                long cacheExpiration = 600;

                // With a 600-second expiration, a call within ten minutes of the last successful
                // fetch is served from Firebase's cache instead of the network. Repeated calls are
                // cheap, but a server change can take up to ten minutes to reach the device.
                remoteConfig.fetch(cacheExpiration)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            // The listener is added without an executor, so under the Tasks API it
                            // runs on the main thread. The preference writes and the listener call
                            // therefore happen there, not on the background thread.
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Only a successful fetch is activated. On failure, the previously
                                // active values stay in effect, or the defaults if nothing was
                                // ever activated.
                                if (task.isSuccessful()) {
                                    remoteConfig.activateFetched();
                                }
                                // Runs on success and failure alike, so preferences are rewritten
                                // from whatever values are active. On a first run without network,
                                // this fills the resource-backed keys from their defaults.
                                applyFetchedValues();
                                if (listener != null) {
                                    listener.onFetchComplete();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Each step reads only its own keys and writes only its own preferences, so no step depends on
     * another step's writes.
     */
    private void applyFetchedValues() {
        applyConfigVersion();
        applyVersionInfo();
        applyYoutubeKeys();
        applyMessengerGroupKey();
        applyBubbleRecordShare();
        applyBotListVersion();
        applyRecognizerLanguages();
        applyMicrosoftKeys();
        applySubscriptionConfig();
        applyUsageLimits();
        applyPermissionSettings();
        applyPlayerSettings();
    }

    /**
     * Stored as a long; it is 0 whenever only the default applies.
     */
    private void applyConfigVersion() {
        long version = remoteConfig.getLong("config_version");
        AppPreferences.getInstance().setRemoteConfigVersion(version);
    }

    private void applyVersionInfo() {
        // Adjusts the device clock by OneTalkServer's offset. With currentTimeMillis at 1,000,000
        // and an offset of 5,000, the stored fetch time is 995,000. A negative offset moves it
        // later instead.
        long fetchedTime = System.currentTimeMillis() - OneTalkServer.getTimeOffset();
        long appVersionMin = remoteConfig.getLong("app_version_min");
        long appVersionLatest = remoteConfig.getLong("app_version_latest");
        String appVersionDetails = remoteConfig.getString("app_version_details");

        // Must run before setAppVersionLatest below, because it compares the previously stored
        // latest version with the fetched one. If the stored value is 40 and the fetched value is
        // 41, the details-checked flag is cleared. If the fetched value is 41 again, or lower, the
        // flag keeps its current value.
        if (AppPreferences.getInstance().getAppVersionLatest() < appVersionLatest) {
            AppPreferences.getInstance().setAppVersionDetailChecked(false);
        }

        AppPreferences.getInstance().setAppVersionFetchedTime(fetchedTime);
        AppPreferences.getInstance().setAppVersionMin(appVersionMin);
        AppPreferences.getInstance().setAppVersionLatest(appVersionLatest);
        AppPreferences.getInstance().setAppVersionDetails(appVersionDetails);
    }

    private void applyYoutubeKeys() {
        String youtubeKeys = remoteConfig.getString("youtube_data_v3_api_keys");
        AppPreferences.getInstance().setYoutubeDataV3ApiKeys(youtubeKeys);
    }

    private void applyMessengerGroupKey() {
        String messengerGroupKey = remoteConfig.getString("cross_app_messaging_key_messenger_group");
        AppPreferences.getInstance().setCrossAppMessagingKeyMessengerGroup(messengerGroupKey);
    }

    private void applyBubbleRecordShare() {
        String content = remoteConfig.getString("promote_via_bubble_records_content");
        String redirectUrl = remoteConfig.getString("promote_via_bubble_records_content_redirect_url");
        AppPreferences.getInstance().setPromoteViaBubbleRecordsContent(content);
        AppPreferences.getInstance().setPromoteViaBubbleRecordsContentRedirectUrl(redirectUrl);
    }

    private void applyBotListVersion() {
        // The default for this key is the saved bot list version, so without a remote value the
        // synced version is set equal to the saved one.
        String botListVersion = remoteConfig.getString("bot_list_version");
        AppPreferences.getInstance().setBotListVersionSynced(botListVersion);
    }

    /**
     * Reads all 34 recognizer keys before writing any of them, storing each RecognitionEngine name
     * string as received, without checking that it names a known engine. Adding a language takes
     * three changes: a default in createDefaults, a read here and a matching AppPreferences
     * setter.
     */
    private void applyRecognizerLanguages() {
        String cn = remoteConfig.getString("recognizer_language_cn");
        String tw = remoteConfig.getString("recognizer_language_tw");
        String hk = remoteConfig.getString("recognizer_language_hk");
        String jp = remoteConfig.getString("recognizer_language_jp");
        String kr = remoteConfig.getString("recognizer_language_kr");
        String en = remoteConfig.getString("recognizer_language_en");

        String cnBot = remoteConfig.getString("recognizer_language_cn_bot");
        String twBot = remoteConfig.getString("recognizer_language_tw_bot");
        String hkBot = remoteConfig.getString("recognizer_language_hk_bot");
        String jpBot = remoteConfig.getString("recognizer_language_jp_bot");
        String krBot = remoteConfig.getString("recognizer_language_kr_bot");
        String enBot = remoteConfig.getString("recognizer_language_en_bot");

        String es = remoteConfig.getString("recognizer_language_es");
        String esMx = remoteConfig.getString("recognizer_language_es_mx");
        String fr = remoteConfig.getString("recognizer_language_fr");
        String frCa = remoteConfig.getString("recognizer_language_fr_ca");
        String pt = remoteConfig.getString("recognizer_language_pt");
        String ptBr = remoteConfig.getString("recognizer_language_pt_br");
        String de = remoteConfig.getString("recognizer_language_de");
        String ru = remoteConfig.getString("recognizer_language_ru");
        String ar = remoteConfig.getString("recognizer_language_ar");
        String it = remoteConfig.getString("recognizer_language_it");
        String vi = remoteConfig.getString("recognizer_language_vi");

        String esBot = remoteConfig.getString("recognizer_language_es_bot");
        String esMxBot = remoteConfig.getString("recognizer_language_es_mx_bot");
        String frBot = remoteConfig.getString("recognizer_language_fr_bot");
        String frCaBot = remoteConfig.getString("recognizer_language_fr_ca_bot");
        String ptBot = remoteConfig.getString("recognizer_language_pt_bot");
        String ptBrBot = remoteConfig.getString("recognizer_language_pt_br_bot");
        String deBot = remoteConfig.getString("recognizer_language_de_bot");
        String ruBot = remoteConfig.getString("recognizer_language_ru_bot");
        String arBot = remoteConfig.getString("recognizer_language_ar_bot");
        String itBot = remoteConfig.getString("recognizer_language_it_bot");
        String viBot = remoteConfig.getString("recognizer_language_vi_bot");

        AppPreferences.getInstance().setRecognizerLanguageCn(cn);
        AppPreferences.getInstance().setRecognizerLanguageTw(tw);
        AppPreferences.getInstance().setRecognizerLanguageHk(hk);
        AppPreferences.getInstance().setRecognizerLanguageJp(jp);
        AppPreferences.getInstance().setRecognizerLanguageKr(kr);
        AppPreferences.getInstance().setRecognizerLanguageEn(en);

        AppPreferences.getInstance().setRecognizerLanguageCnBot(cnBot);
        AppPreferences.getInstance().setRecognizerLanguageTwBot(twBot);
        AppPreferences.getInstance().setRecognizerLanguageHkBot(hkBot);
        AppPreferences.getInstance().setRecognizerLanguageJpBot(jpBot);
        AppPreferences.getInstance().setRecognizerLanguageKrBot(krBot);
        AppPreferences.getInstance().setRecognizerLanguageEnBot(enBot);

        AppPreferences.getInstance().setRecognizerLanguageEs(es);
        AppPreferences.getInstance().setRecognizerLanguageEsMx(esMx);
        AppPreferences.getInstance().setRecognizerLanguageFr(fr);
        AppPreferences.getInstance().setRecognizerLanguageFrCa(frCa);
        AppPreferences.getInstance().setRecognizerLanguagePt(pt);
        AppPreferences.getInstance().setRecognizerLanguagePtBr(ptBr);
        AppPreferences.getInstance().setRecognizerLanguageDe(de);
        AppPreferences.getInstance().setRecognizerLanguageRu(ru);
        AppPreferences.getInstance().setRecognizerLanguageAr(ar);
        AppPreferences.getInstance().setRecognizerLanguageIt(it);
        AppPreferences.getInstance().setRecognizerLanguageVi(vi);

        AppPreferences.getInstance().setRecognizerLanguageEsBot(esBot);
        AppPreferences.getInstance().setRecognizerLanguageEsMxBot(esMxBot);
        AppPreferences.getInstance().setRecognizerLanguageFrBot(frBot);
        AppPreferences.getInstance().setRecognizerLanguageFrCaBot(frCaBot);
        AppPreferences.getInstance().setRecognizerLanguagePtBot(ptBot);
        AppPreferences.getInstance().setRecognizerLanguagePtBrBot(ptBrBot);
        AppPreferences.getInstance().setRecognizerLanguageDeBot(deBot);
        AppPreferences.getInstance().setRecognizerLanguageRuBot(ruBot);
        AppPreferences.getInstance().setRecognizerLanguageArBot(arBot);
        AppPreferences.getInstance().setRecognizerLanguageItBot(itBot);
        AppPreferences.getInstance().setRecognizerLanguageViBot(viBot);
    }

    private void applyMicrosoftKeys() {
        String keys = remoteConfig.getString("microsoft_recognize_api_keys");
        AppPreferences.getInstance().setMicrosoftRecognizeApiKeys(keys);
    }

    private void applySubscriptionConfig() {
        // getBoolean parses the string value. Firebase treats strings such as true, 1 or yes as
        // true and strings such as false, 0 or no as false.
        boolean entrance = remoteConfig.getBoolean("sub_golden_1_entrance");
        String promotionDes = remoteConfig.getString("sub_golden_1_promotion_des");
        AppPreferences.getInstance().setSubGolden1Entrance(entrance);
        AppPreferences.getInstance().setSubGolden1PromotionDes(promotionDes);
    }

    private void applyUsageLimits() {
        // The three limits are copied as longs with no range check, so zero or negative server
        // values reach preferences unchanged.
        long limitRecognizeCount = remoteConfig.getLong("limit_recognize_count");
        long limitNotiShortcutFriends = remoteConfig.getLong("limit_noti_shortcut_friends");
        long limitLyricsFriends = remoteConfig.getLong("limit_lyrics_friends");
        AppPreferences.getInstance().setLimitRecognizeCount(limitRecognizeCount);
        AppPreferences.getInstance().setLimitNotiShortcutFriends(limitNotiShortcutFriends);
        AppPreferences.getInstance().setLimitLyricsFriends(limitLyricsFriends);
    }

    private void applyPermissionSettings() {
        boolean isPermissionAtBeginning = remoteConfig.getBoolean("is_permission_at_beginning");
        boolean isPermissionWithDialog = remoteConfig.getBoolean("is_permission_with_dialog");
        AppPreferences.getInstance().setPermissionAtBeginning(isPermissionAtBeginning);
        AppPreferences.getInstance().setPermissionWithDialog(isPermissionWithDialog);
    }

    /**
     * Each flag's default is its current preference value, so a key left unset on the server keeps
     * that setting as it is.
     */
    private void applyPlayerSettings() {
        boolean playerPauseWhenScreenOff = remoteConfig.getBoolean("player_pause_when_screen_off");
        boolean remoteLyricsForCrossApp = remoteConfig.getBoolean("enable_remote_lyrics_for_cross_app");
        boolean ttsAwsPolly = remoteConfig.getBoolean("enable_tts_aws_polly");
        AppPreferences.getInstance().setPlayerPauseWhenScreenOff(playerPauseWhenScreenOff);
        AppPreferences.getInstance().setRemoteLyricsForCrossApp(remoteLyricsForCrossApp);
        AppPreferences.getInstance().setTtsAwsPollyEnabled(ttsAwsPolly);
    }
}
