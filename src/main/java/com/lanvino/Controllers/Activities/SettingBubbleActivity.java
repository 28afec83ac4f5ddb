/*
 * Builds the floating-bubble settings screen: initViews finds each row and wires it to a dialog, a
 * sub-screen or a switch. Each row's summary text is read back from PermissionHelper after every
 * change rather than taken from the dialog or switch. onResume gates the page on permissions,
 * sending the user to the notification-listener screen first and then the overlay screen. Only
 * when both gates pass does it refresh the app-list summary, the system-notification row and the
 * one-time overlay prompt. Rows whose feature is off per FeatureFlags or the current speech engine
 * are hidden, and opening the screen switches bubble auto-start on.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.Utils.ManufacturerHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.StringUtils;
import com.lanvino.Utils.guard.RecognitionEngine;
import com.lanvino.Utils.guard.SpeechManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置 - 语音浮窗页面
 */
public class SettingBubbleActivity extends BaseActivity {


    private View inputTypeRow;
    private TextView inputTypeContent;

    private View cannedMsgRow;
    /**
     * This row is shown only with an MSC recognition engine and notification-listener support;
     * otherwise it is gone and its switch never gets a listener.
     */
    private View audioUrlRow;
    private Switch audioUrlSwitch;
    private TextView audioUrlContent;
    private View supportAppListRow;
    private TextView supportAppListContent;
    private View systemNotificationRow;
    private View helpRow;
    private View advanceRow;

    private View sendTypeRow;
    private TextView sendTypeContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before super.onCreate so the views that initViews looks up with
        // findView already exist if the base class runs setup during onCreate.
        setContentView(R.layout.activity_setting_bubble);
        super.onCreate(savedInstanceState);

        // Opening this screen turns bubble auto-start on; the check skips rewriting the flag when
        // it is already set.
        if (!BubbleService.isBubbleAutoStart()) {
            BubbleService.setBubbleAutoStart(true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();


        // Permissions are checked in a fixed order: a missing notification-listener grant wins
        // over a missing overlay grant, so at most one permission screen is opened per resume.
        if (FeatureFlags.supportsNotificationListener() && !PermissionHelper.isNotificationListenerEnabled()) {
            navigateTo(PermissionNLActivity.class, true);
        } else if (FeatureFlags.isOverlayPermissionRequired() && !PermissionHelper.canDrawOverlay()) {
            navigateTo(PermissionOverlayActivity.class, true);
        } else {
            // These refresh only when both gates pass; returning from the supported-app screen
            // resumes this activity, so the app-list summary picks up the new state here.
            showOverlayPermissionPrompt();
            updateSupportAppListText();
            // Run on every passing resume as well as in initViews, so the row's visibility and its
            // listener are rebuilt from the current installed-app list each time.
            setupSystemNotificationItem();
        }
        setIntent(null);
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.more_menu_bubbles_title));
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

        inputTypeRow = findView(R.id.setting_bubble_main_input_type);
        inputTypeContent = (TextView) findView(R.id.setting_bubble_main_input_type_content);

        cannedMsgRow = findView(R.id.setting_bubble_canned_msg);
        audioUrlRow = findView(R.id.setting_bubble_additional_audio_url);
        audioUrlSwitch = (Switch) findView(R.id.setting_bubble_additional_audio_url_switch);
        audioUrlContent = (TextView) findView(R.id.setting_bubble_additional_audio_url_content);

        supportAppListRow = findView(R.id.setting_bubble_support_app_list);
        supportAppListContent = (TextView) findView(R.id.setting_bubble_support_app_list_content);

        systemNotificationRow = findView(R.id.setting_system_notification_setting);

        helpRow = findView(R.id.setting_bubble_help);
        advanceRow = findView(R.id.setting_bubble_advance);

        sendTypeRow = findView(R.id.setting_bubble_send_type);
        sendTypeContent = (TextView) findView(R.id.setting_bubble_send_type_content);

        // Each setup method reads the stored value to fill its summary before attaching listeners,
        // so every view above must be assigned before these calls.
        setupInputTypeItem();

        setupCannedMsgItem();
        setupAudioUrlItem();
        setupSendTypeItem();

        setupSupportAppListItem();
        setupSystemNotificationItem();
        setupHelpItem();
        setupAdvanceItem();

    }

    // 主输入方式
    private void setupInputTypeItem() {
        // The summary is filled before the listener is set, so it is correct even if the dialog is
        // never opened.
        updateInputTypeText();

        inputTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ReportTracker.getInstance()
                        .sendEventWithLabel(
                                AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                AnalyticsEvents.EventAction.OTHER_SETTINGS_BUBBLE_MAIN_INPUT_TYPE,
                                AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                                AnalyticsEvents.EventResult.SHOW);

                // The dialog stores the choice itself; onResult only re-reads getReplyType, and
                // cancel leaves the summary unchanged.
                CommonDialogs.showBubbleMainInputTypeDialog(SettingBubbleActivity.this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        updateInputTypeText();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    private void updateInputTypeText() {

        // VOICE and any unlisted reply type both show the voice label, so only TEXT gives the
        // typing label.
        switch (PermissionHelper.getReplyType()) {
            case VOICE:
                inputTypeContent.setText(getString(R.string.more_menu_tapBubble_voice));
                break;
            case TEXT:
                inputTypeContent.setText(getString(R.string.more_menu_tapBubble_type));
                break;
            default:
                inputTypeContent.setText(getString(R.string.more_menu_tapBubble_voice));
                break;
        }
    }

    // 定制留言
    private void setupCannedMsgItem() {
        cannedMsgRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(SettingBubbleCannedMsgActivity.class, false);
            }
        });
    }

    // 是否播放额外的语音链接
    private void setupAudioUrlItem() {
        // Needs both an MSC recognition engine and notification-listener support; if either is
        // missing the row is hidden and the switch is left without a listener.
        if (!isMscChannel() || !FeatureFlags.supportsNotificationListener()) {
            audioUrlRow.setVisibility(View.GONE);
        } else {
            boolean on = PermissionHelper.isAdditionalAudioUrl();
            // The stored value is applied before the listener is registered, so this setChecked
            // cannot trigger a write or a report.
            audioUrlSwitch.setChecked(on);

            updateAudioUrlText();

            audioUrlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a touch counts: a programmatic setChecked leaves isPressed false, so
                    // nothing is stored or reported.
                    if (buttonView.isPressed()) {

                        ReportTracker.getInstance()
                                .sendEventWithLabel(
                                        AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                        AnalyticsEvents.EventAction.OTHER_SETTINGS_BUBBLE_ADDITIONAL_AUDIO_URL,
                                        AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                                        isChecked ? AnalyticsEvents.EventResult.ON : AnalyticsEvents.EventResult.OFF);

                        // Stored before the label refresh because updateAudioUrlText reads the
                        // flag back rather than using isChecked.
                        PermissionHelper.setAdditionalAudioUrl(isChecked);
                        updateAudioUrlText();
                    }

                }
            });

            audioUrlRow.setVisibility(View.VISIBLE);
        }
    }

    private void updateAudioUrlText() {
        if (PermissionHelper.isAdditionalAudioUrl()) {
            audioUrlContent.setText(getString(R.string.bubble_voice_url_subtitle_on));
        } else {
            audioUrlContent.setText(getString(R.string.bubble_voice_url_subtitle_off));
        }
    }


    private boolean isMscChannel() {
        // Only TYPE_MSC yields true; every other engine falls through the switch with msc still
        // false.
        RecognitionEngine engine = SpeechManager.getInstance().getRecognitionEngine(false);
        boolean msc = false;
        switch (engine) {
            case TYPE_MSC:
                msc = true;
                break;
        }
        return msc;
    }

    // 自动发送设置
    private void setupSendTypeItem() {
        updateSendTypeText();
        sendTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the input type, the dialog persists the auto-send mode and onResult only
                // redraws the summary.
                CommonDialogs.showBubbleSendTypeDialog(SettingBubbleActivity.this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {

                        updateSendTypeText();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    private void updateSendTypeText() {

        PermissionHelper.AutoSendMode autoSendMode = PermissionHelper.getAutoSendMode();
        // AUTO_SEND_3 and AUTO_SEND_5 get their own labels; any other mode shows the off label.
        switch (autoSendMode) {
            case AUTO_SEND_3:
                sendTypeContent.setText(getString(R.string.bubble_settings_autoSend_subtitle_on3));
                break;
            case AUTO_SEND_5:
                sendTypeContent.setText(getString(R.string.bubble_settings_autoSend_subtitle_on5));
                break;
            default:
                sendTypeContent.setText(getString(R.string.bubble_settings_autoSend_subtitle_off));
                break;
        }

    }

    private void setupSupportAppListItem() {
        updateSupportAppListText();
        supportAppListRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(SettingBubbleSupportAppListActivity.class, false);
            }
        });
    }

    private void updateSupportAppListText() {
        // getAppNames(false) gathers installed apps whose isActive() is false. Example: A active
        // and B inactive gives the wait-on text with "B"; with A and C both active this list is
        // empty and the all-on text lists "A, C".
        String activeAppNameList = getAppNames(false);
        String text;
        if (TextUtils.isEmpty(activeAppNameList)) {
            String allNameList = getAppNames(true);
            text = String.format(getString(R.string.bubble_setting_im_subtitle_allOn), allNameList);
        } else {
            text = String.format(getString(R.string.bubble_setting_im_subtitle_waitOn), activeAppNameList);
        }
        supportAppListContent.setText(text);
    }


    /**
     * Two sources: with notification-listener support, every available app that is installed and
     * whose isActive() equals the argument; without it, only ONETALK, matched on isEnabled(). The
     * caller tests the result with TextUtils.isEmpty, which covers the null returned when nothing
     * matches.
     */
    private String getAppNames(boolean active) {

        List<String> names = new ArrayList<>();
        if (FeatureFlags.supportsNotificationListener()) {
            List<ImAppHelper.ImApp> availableImAppList = ImAppHelper.getAvailableImApps();
            for (ImAppHelper.ImApp app : availableImAppList) {
                if (app.isInstalled() && app.isActive() == active) {
                    names.add(app.getDisplayName());
                }
            }
        } else {
            if (ImApp.ONETALK.isEnabled() == active) {
                names.add(ImApp.ONETALK.getDisplayName());
            }
        }

        // Names are joined with a comma and a space, in list order.
        return names.isEmpty() ? null : StringUtils.join(names, ", ");
    }


    private void setupSystemNotificationItem() {
        // The list is captured once per call and shared with the click listener, so the picker
        // shows the apps as they were when the row was last set up.
        final List<ImApp> apps = getNotificationApps();

        // Hidden when overlay permission is not required, or when no installed app other than
        // ONETALK remains.
        if (!FeatureFlags.isOverlayPermissionRequired() || apps.isEmpty()) {
            systemNotificationRow.setVisibility(View.GONE);
        } else {
            systemNotificationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CommonDialogs.showSystemNotiAppPickerDialog(SettingBubbleActivity.this,
                            apps,
                            new CommonDialogs.DialogCallback() {
                                @Override
                                public void onResult(Bundle data) {

                                    // The picker hands back the chosen app under the "app_info"
                                    // key; a null bundle or a missing app ends the callback
                                    // without reporting anything.
                                    if (data != null) {
                                        ImApp app = (ImApp) data.getSerializable("app_info");
                                        if (app != null) {

                                            ReportTracker.getInstance()
                                                    .sendEventWithLabel(
                                                            AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                                            AnalyticsEvents.EventAction.OTHER_SETTINGS_BUBBLE_SYSTEM_NOTI_SETTING,
                                                            app.getReportId(),
                                                            AnalyticsEvents.EventResult.DONE);


                                            String pg = app.getPackageName();
                                            // The overlay requirement is checked again at tap
                                            // time, and an empty package name skips opening the
                                            // system settings.
                                            if (!TextUtils.isEmpty(pg) && FeatureFlags.isOverlayPermissionRequired()) {
                                                PermissionHelper.openAppNotificationSettings(SettingBubbleActivity.this, pg);
                                            }

                                        }
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
            });
            systemNotificationRow.setVisibility(View.VISIBLE);
        }

    }

    private List<ImApp> getNotificationApps() {
        // The loop walks from the end so that remove(i) shifts only elements already visited; a
        // forward loop would skip the element after each removal. Example: [A installed, ONETALK,
        // B not installed] leaves [A].
        List<ImAppHelper.ImApp> imApps = ImAppHelper.getAvailableImApps();
        //Keep only installed ImApps other than OneTalk
        for (int i = imApps.size() - 1; i >= 0; i--) {
            ImAppHelper.ImApp app = imApps.get(i);
            if (!app.isInstalled() || app.equals(ImAppHelper.ImApp.ONETALK)) {
                imApps.remove(i);
            }
        }

        return imApps;
    }


    private void setupHelpItem() {
        // The help row exists only with notification-listener support.
        if (!FeatureFlags.supportsNotificationListener()) {
            helpRow.setVisibility(View.GONE);
        } else {
            helpRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateTo(FloatingMessengerHelpActivity.class, false);
                }
            });
            helpRow.setVisibility(View.VISIBLE);
        }
    }


    private void setupAdvanceItem() {

        advanceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                navigateTo(SettingBubbleAdvanceActivity.class, false);
            }
        });
    }


    private void showOverlayPermissionPrompt() {
        // && binds tighter than ||, so the prompt needs "not yet shown" and either a recorded
        // overlay crash, or no overlay requirement plus a passing ManufacturerHelper device check.
        // Example: not shown, no crash, not required, check true gives a prompt labelled
        // WHITE_LIST.
        boolean alreadyShown = PermissionHelper.isOverlayPromptShown();
        boolean eligibleToShow = !alreadyShown && (PermissionHelper.isOverlayCrashed()
                || !FeatureFlags.isOverlayPermissionRequired() && ManufacturerHelper.isXiaomiDevice());

        if (eligibleToShow) {
            // A recorded crash takes the CRASH label even when the device check would also
            // qualify.
            AnalyticsEvents.EventLabel eventLabel = PermissionHelper.isOverlayCrashed() ? AnalyticsEvents.EventLabel.CRASH : AnalyticsEvents.EventLabel.WHITE_LIST;
            ReportTracker.getInstance()
                    .sendEventWithLabel(
                            AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                            AnalyticsEvents.EventAction.BUBBLE_OPERATING_PERMISSION_OVERLAY_MANUAL,
                            eventLabel,
                            AnalyticsEvents.EventResult.SHOW);

            CommonDialogs.showOverlayPermissionAlertDialog(SettingBubbleActivity.this
                    , new CommonDialogs.DialogCallback() {

                        @Override
                        public void onResult(Bundle data) {

                            // Confirming records the prompt through markNotificationPrompted;
                            // cancelling calls nothing.
                            PermissionHelper.markNotificationPrompted();
                        }

                        @Override
                        public void onCancel() {

                        }

                    });
        }
    }

    @Override
    protected Messenger createReplyMessenger() {

        // Messages sent to this Messenger are run by the handler; being static, the handler
        // reaches the activity only through ActivityHandler and holds no implicit reference to it.
        return new Messenger(new BubbleSettingsMessageHandler(this));
    }

    @Override
    protected String createClientId() {
        // Fixed client id string returned to the base class.
        return "SettingFloatingMessengerActivity";
    }

    /**
     * Handles replies addressed to this screen; it defines no msg.what cases, so each message only
     * has its obj converted into key.
     */
    private static class BubbleSettingsMessageHandler extends ActivityHandler {


        public BubbleSettingsMessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {

            // key is set from msg.obj for every message before dispatching on msg.what.
            key = toStringOrNull(msg.obj);
            switch (msg.what) {


            }

        }
    }
}
