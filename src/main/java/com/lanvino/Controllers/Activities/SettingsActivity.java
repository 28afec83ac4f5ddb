/*
 * Settings screen that shows each option's current value as a row subtitle and lets the user
 * change it in a dialog or on another screen. initViews looks up every row, then each bind method
 * fills the subtitle from the singleton that owns the value (SpeechManager, FontSizeManager,
 * AppPreferences, ProximitySensor, SubscriptionStore) and attaches a click handler. Rows edited in
 * a dialog refresh in the dialog callback. Rows edited on another screen refresh in onResume when
 * the user comes back. The sound-effect row is shown only for some recognition engines, and the
 * subscription row only once SubscriptionStore reports it is synced.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.FontSizeManager;
import com.lanvino.Utils.proximity.ProximitySensor;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.Utils.guard.RecognitionEngine;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.preferences.AppPreferences;

public class SettingsActivity extends BaseActivity {

    /**
     * Each option is a pair of views: the clickable row, and the TextView or Switch inside it that
     * shows the current value. All are set in initViews and then used by the bind and update
     * methods.
     */
    private View fontSizeItem;
    private TextView fontSizeText;

    private View speakSoundEffectItem;
    private Switch speakSoundEffectSwitch;

    private View subscriptionItem;
    private TextView subscriptionText;

    private View volumeKeyItem;
    private TextView volumeKeyText;

    private View gestureSendItem;
    private TextView gestureSendText;

    private View aboutItem;
    private TextView aboutText;

    private View languageItem;
    private TextView languageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The volume key, gesture and subscription values are changed on other screens, so their
        // subtitles are re-read on every return. bindSubscriptionRow is rerun in full because the
        // row's visibility can change as well.
        super.onResume();
        updateVolumeKeyText();
        updateGestureSendText();
        bindSubscriptionRow();
    }

    @Override
    protected void setupToolbar() {
        // Sets the title, a back arrow that just finishes this screen, and a hidden action button.
        setToolbarTitle(getString(R.string.more_menu_setting_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setActionVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        languageItem = findView(R.id.settings_recognize_language);
        languageText = (TextView) findView(R.id.settings_recognize_language_content);
        fontSizeItem = findView(R.id.settings_msg_font_size);
        fontSizeText = (TextView) findView(R.id.settings_msg_font_size_content);
        volumeKeyItem = findView(R.id.settings_volume_key);
        volumeKeyText = (TextView) findView(R.id.settings_volume_key_content);
        gestureSendItem = findView(R.id.settings_gesture_send);
        gestureSendText = (TextView) findView(R.id.settings_gesture_send_content);
        speakSoundEffectItem = findView(R.id.settings_speak_sound_effect);
        speakSoundEffectSwitch = (Switch) findView(R.id.settings_speak_sound_effect_switch);
        subscriptionItem = findView(R.id.settings_subscription);
        subscriptionText = (TextView) findView(R.id.settings_subscription_content);
        aboutItem = findView(R.id.settings_about);
        aboutText = (TextView) findView(R.id.settings_about_content);

        // The binds run only after every view is looked up, because bindLanguageRow's dialog
        // callback also touches the sound-effect switch. bindSubscriptionRow runs here and again
        // in onResume, and repeating it only resets the same listener and visibility.
        bindLanguageRow();
        bindFontSizeRow();
        bindVolumeKeyRow();
        bindGestureSendRow();
        bindSoundEffectSwitch();
        bindSubscriptionRow();
        bindAboutRow();
    }

    /**
     * Shows the current language, then on tap logs the analytics event and opens the language
     * dialog. isSoundEffectSupported reads the recognition engine from SpeechManager, so after a
     * change the callback reruns bindSoundEffectSwitch to update that row before showing the
     * changed toast. A cancel does nothing.
     */
    private void bindLanguageRow() {
        updateLanguageText();
        languageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.OTHER_SETTINGS, AnalyticsEvents.EventAction.OTHER_SETTINGS_LANGUAGE, AnalyticsEvents.EventLabel.PAGE_OTHER_SETTINGS, AnalyticsEvents.EventResult.SHOW);
                CommonDialogs.showRecognizeLanguageDialog(SettingsActivity.this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        updateLanguageText();
                        bindSoundEffectSwitch();
                        SettingsActivity.this.showToast(SettingsActivity.this.getString(R.string.common_changed_toast));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    /**
     * Maps SpeechManager's language constant to a display string. ENGLISH_BRITISH and
     * ENGLISH_AUSTRALIA share the ENGLISH label, and SPANISH_LATIN_AMERICA shares the SPANISH
     * label, while FRENCH_CANADA, PORTUGUESE_BRAZIL and SPANISH_MEXICO each have their own. Any
     * constant not listed falls to default and shows its raw enum name.
     */
    private void updateLanguageText() {
        String text;
        switch (SpeechManager.getInstance().getLanguage()) {
            case ENGLISH:
            case ENGLISH_BRITISH:
            case ENGLISH_AUSTRALIA:
                text = getString(R.string.voiceRecog_dialog_eng);
                break;
            case SIMPLIFIED_CHINESE:
                text = getString(R.string.voiceRecog_dialog_simpleC);
                break;
            case TRADITIONAL_CHINESE:
                text = getString(R.string.voiceRecog_dialog_tradisionC);
                break;
            case CANTONESE:
                text = getString(R.string.voiceRecog_dialog_cantonese);
                break;
            case JAPANESE:
                text = getString(R.string.voiceRecog_dialog_jp);
                break;
            case KOREAN:
                text = getString(R.string.voiceRecog_dialog_kr);
                break;
            case FRENCH:
                text = getString(R.string.voiceRecog_dialog_fr);
                break;
            case GERMAN:
                text = getString(R.string.voiceRecog_dialog_ge);
                break;
            case PORTUGUESE:
                text = getString(R.string.voiceRecog_dialog_po);
                break;
            case ITALIAN:
                text = getString(R.string.voiceRecog_dialog_it);
                break;
            case RUSSIAN:
                text = getString(R.string.voiceRecog_dialog_ru);
                break;
            case SPANISH:
            case SPANISH_LATIN_AMERICA:
                text = getString(R.string.voiceRecog_dialog_es);
                break;
            case VIETNAMESE:
                text = getString(R.string.voiceRecog_dialog_vi);
                break;
            case ARABIC:
                text = getString(R.string.voiceRecog_dialog_ar);
                break;
            case FRENCH_CANADA:
                text = getString(R.string.voiceRecog_dialog_fr_cana);
                break;
            case PORTUGUESE_BRAZIL:
                text = getString(R.string.voiceRecog_dialog_po_bra);
                break;
            case SPANISH_MEXICO:
                text = getString(R.string.voiceRecog_dialog_es_mex);
                break;
            default:
                text = SpeechManager.getInstance().getLanguage().name();
        }
        languageText.setText(text);
    }

    /**
     * Uses the same dialog pattern as the language row, but after a change only this subtitle is
     * refreshed.
     */
    private void bindFontSizeRow() {
        updateFontSizeText();
        fontSizeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.OTHER_SETTINGS, AnalyticsEvents.EventAction.OTHER_SETTINGS_TEXT_SIZE, AnalyticsEvents.EventLabel.PAGE_OTHER_SETTINGS, AnalyticsEvents.EventResult.SHOW);
                CommonDialogs.showMessageFontSizeDialog(SettingsActivity.this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        updateFontSizeText();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    private void updateFontSizeText() {
        String s = null;
        // Only SIZE_LARGE and SIZE_EXTRA_LARGE have their own labels. Every other scale shows the
        // medium label.
        switch (FontSizeManager.getInstance().getScale()) {
            case SIZE_LARGE:
                s = getString(R.string.more_menu_font_size_large);
                break;
            case SIZE_EXTRA_LARGE:
                s = getString(R.string.more_menu_font_size_extralarge);
                break;
            default:
                s = getString(R.string.more_menu_font_size_medium);
        }
        fontSizeText.setText(s);
    }

    /**
     * The value is edited in SettingVolumeKeyActivity, and onResume refreshes the subtitle when
     * the user returns; no callback is involved.
     */
    private void bindVolumeKeyRow() {
        updateVolumeKeyText();
        volumeKeyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(SettingVolumeKeyActivity.class, false);
            }
        });
    }

    private void updateVolumeKeyText() {
        boolean enablesd = AppPreferences.getInstance().isVolumeKey();
        volumeKeyText.setText(getString(enablesd ? R.string.more_volumeKey_subtitle_on : R.string.more_volumeKey_subtitle_off));
    }

    /**
     * The hands-free subtitle follows ProximitySensor's enabled state, which
     * SettingWaveGestureActivity is opened to change. onResume re-reads it on return.
     */
    private void bindGestureSendRow() {
        updateGestureSendText();
        gestureSendItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(SettingWaveGestureActivity.class, false);
            }
        });
    }

    private void updateGestureSendText() {
        boolean enabled = ProximitySensor.getInstance().isSensorEnabled();
        gestureSendText.setText(getString(enabled ? R.string.more_handsFree_subtitle_on : R.string.more_handsFree_subtitle_off));
    }

    /**
     * Called from initViews and again after a language change. The checked state is set before the
     * listener is attached, but a listener from an earlier call is still attached at that moment.
     * The isPressed check therefore makes a programmatic setChecked skip saving, logging and the
     * toast. When the engine is unsupported the row is only hidden and the switch keeps its last
     * state.
     */
    private void bindSoundEffectSwitch() {
        if (isSoundEffectSupported()) {
            speakSoundEffectSwitch.setChecked(AppPreferences.getInstance().isSpeakSoundEffect());
            speakSoundEffectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Acts only on a real touch; changes made in code pass through without effect.
                    if (buttonView.isPressed()) {
                        ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.OTHER_SETTINGS, AnalyticsEvents.EventAction.OTHER_SETTINGS_SOUND_SEND, AnalyticsEvents.EventLabel.PAGE_OTHER_SETTINGS, isChecked ? AnalyticsEvents.EventResult.ON : AnalyticsEvents.EventResult.OFF);
                        SettingsActivity.this.showToast(SettingsActivity.this.getString(isChecked ? R.string.more_menu_speak_sound_toast_on : R.string.more_menu_speak_sound_toast_off));
                        AppPreferences.getInstance().setSpeakSoundEffect(isChecked);
                    }
                }
            });
            speakSoundEffectItem.setVisibility(View.VISIBLE);
        } else {
            speakSoundEffectItem.setVisibility(View.GONE);
        }
    }

    /**
     * Only TYPE_MICROSOFT and TYPE_MSC count as supporting the effect. Every other engine matches
     * no case and returns false.
     */
    private boolean isSoundEffectSupported() {
        RecognitionEngine e = SpeechManager.getInstance().getRecognitionEngine(false);
        switch (e) {
            case TYPE_MICROSOFT:
            case TYPE_MSC:
                return true;
        }
        return false;
    }

    /**
     * The row is shown only once SubscriptionStore.isSynced() is true, and a tap then opens
     * SubGolden1Activity. Otherwise the row is hidden and the listener is left untouched.
     */
    private void bindSubscriptionRow() {
        if (SubscriptionStore.isSynced()) {
            updateSubscriptionText();
            subscriptionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateTo(SubGolden1Activity.class, false);
                }
            });
            subscriptionItem.setVisibility(View.VISIBLE);
        } else {
            subscriptionItem.setVisibility(View.GONE);
        }
    }

    private void updateSubscriptionText() {
        // isPendingFlag() picks the subtitle: true selects the payed string and false selects the
        // free string.
        boolean payed = SubscriptionStore.isPendingFlag();
        subscriptionText.setText(getString(payed ? R.string.settings_golden_subtitle_payed : R.string.settings_golden_subtitle_free));
    }

    private void bindAboutRow() {
        // Fills the format argument of more_menu_about_des with the fixed literal, and a tap opens
        // AboutActivity.
        aboutText.setText(getString(R.string.more_menu_about_des, "1.7.7"));
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(AboutActivity.class, false);
            }
        });
    }

    @Override
    protected Messenger createReplyMessenger() {
        // Service replies for this screen arrive through this Messenger and are dispatched to
        // SettingsHandler. createClientId below returns this screen's fixed client id.
        return new Messenger(new SettingsHandler(this));
    }

    @Override
    protected String createClientId() {
        return "SettingsActivity";
    }

    /**
     * A static nested class, so the handler holds no implicit reference to the activity. The
     * activity is passed to ActivityHandler's constructor, and each message arrives together with
     * an activity argument.
     */
    private static class SettingsHandler extends ActivityHandler {
        public SettingsHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            key = toStringOrNull(msg.obj);
            int what = msg.what;
        }
    }
}
