/*
 * Builds the advanced bubble settings screen with two switches, for the lock screen and the
 * notification shortcut, and four rows that open dialogs. The rows cover the count limit, bubble
 * size, message-list size and default position. Every summary is drawn from a PermissionHelper
 * getter, both at setup and after each change, so the labels follow the stored value. The switches
 * write through PermissionHelper and then notify other components, by broadcast for the lock
 * screen and through BubbleService for the shortcut. The dialogs persist their own choice and only
 * trigger a redraw; initViews must assign every view before the setup calls run.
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
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.broadcast.BroadcastSender;

/**
 * 语音浮窗 - 更多
 */
public class SettingBubbleAdvanceActivity extends BaseActivity  {


    private Switch lockScreenSwitch;
    private TextView lockScreenContent;

    private Switch notiShortcutSwitch;
    private TextView notiShortcutContent;

    /**
     * Rows that open dialogs; the content views beside them show the stored value.
     */
    private View countLimitRow;
    private TextView countLimitContent;

    private View sizeRow;
    private TextView sizeContent;
    private View msgListSizeRow;
    private TextView msgListSizeContent;
    private View defaultPositionRow;
    private TextView defaultPositionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so findView in initViews has views to find if
        // the base class runs setup during onCreate.
        setContentView(R.layout.activity_setting_bubble_advance);

        super.onCreate(savedInstanceState);

    }


    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.bubble_more_setting));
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
        lockScreenSwitch = (Switch) findView(R.id.setting_bubble_advance_show_on_lock_screen_switch);
        lockScreenContent = (TextView) findView(R.id.setting_bubble_advance_show_on_lock_screen_content);

        notiShortcutSwitch = (Switch) findView(R.id.setting_bubble_advance_noti_shortcut_switch);
        notiShortcutContent = (TextView) findView(R.id.setting_bubble_advance_noti_shortcut_content);

        countLimitRow = findView(R.id.setting_bubble_advance_count_limit);
        countLimitContent = (TextView) findView(R.id.setting_bubble_advance_count_limit_content);

        sizeRow = findView(R.id.setting_bubble_advance_size);
        sizeContent = (TextView) findView(R.id.setting_bubble_advance_size_content);
        msgListSizeRow = findView(R.id.setting_bubble_advance_msg_list_size);
        msgListSizeContent = (TextView) findView(R.id.setting_bubble_advance_msg_list_size_content);
        defaultPositionRow = findView(R.id.setting_bubble_advance_default_position);
        defaultPositionContent = (TextView) findView(R.id.setting_bubble_advance_default_position_content);

        // Each setup method touches only its own views, but needs them already assigned above.
        setupLockScreenItem();
        setupNotiShortcutItem();
        setupCountLimitItem();
        setupSizeItem();
        setupMsgListSizeItem();
        setupDefaultPositionItem();

    }



    @Override
    protected void onResume() {
        // Nothing is re-read on resume; summaries change only through the listeners and dialog
        // callbacks on this screen.
        super.onResume();

    }

    private void setupLockScreenItem() {
        updateLockScreenText();
        // The lock-screen switch and its label both read isBubbleOnLockScreen, and the toggle writes
        // through setBubbleOnLockScreen.
        final boolean on = PermissionHelper.isBubbleOnLockScreen();
        // Checked state is applied before the listener is attached, so this call cannot fire it.
        lockScreenSwitch.setChecked(on);
        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //Don't report when just reload the value.
                if (buttonView.isPressed()) {
                    ReportTracker.getInstance()
                            .sendEventWithLabel(
                                    AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                    AnalyticsEvents.EventAction.OTHER_SETTINGS_BUBBLE_ON_LOCK_SCREEN,
                                    AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                                    isChecked ? AnalyticsEvents.EventResult.ON : AnalyticsEvents.EventResult.OFF);

                    // The toast appears before the value is stored; the order has no effect on
                    // what is saved.
                    showToast(getString(R.string.common_changed_toast));

                    PermissionHelper.setBubbleOnLockScreen(isChecked);

                    // The broadcast is sent after the write, so any receiver reading
                    // isBubbleOnLockScreen sees the new value.
                    BroadcastSender.sendAction(SettingBubbleAdvanceActivity.this, "action_notify_bubble_on_lock_screen_changed");

                    updateLockScreenText();
                }
            }
        });
    }

    private void updateLockScreenText() {
        if (PermissionHelper.isBubbleOnLockScreen()) {
            lockScreenContent.setText(getString(R.string.bubbles_lockscreen_enable));
        } else {
            lockScreenContent.setText(getString(R.string.bubbles_lockscreen_disable));
        }
    }

    private void setupNotiShortcutItem() {
        updateNotiShortcutText();
        // The switch and its label both read isNotiShortcut.
        final boolean on = PermissionHelper.isNotiShortcut();
        // Set before the listener is attached, so loading the stored value neither reports nor
        // writes.
        notiShortcutSwitch.setChecked(on);
        notiShortcutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (buttonView.isPressed()) {

                    ReportTracker.getInstance()
                            .sendEventWithLabel(
                                    AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                    AnalyticsEvents.EventAction.OTHER_SETTINGS_BUBBLE_NOTI_SHORTCUT,
                                    AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                                    isChecked ? AnalyticsEvents.EventResult.ON : AnalyticsEvents.EventResult.OFF);

                    showToast(getString(R.string.common_changed_toast));

                    // Persisted before BubbleService is notified, so the stored flag already holds
                    // isChecked when the service is told of the change.
                    PermissionHelper.setNotiShortcut(isChecked);

                    //通知服务重新显示通知按钮
                    BubbleService.notifyNotiShortcutChanged();

                    // This runs after setNotiShortcut because the label re-reads the stored flag.
                    updateNotiShortcutText();
                }


            }
        });
    }


    private void updateNotiShortcutText() {
        if (PermissionHelper.isNotiShortcut()) {
            notiShortcutContent.setText(getString(R.string.bubbleSettings_notiQuick_subtitle_on));
        } else {
            notiShortcutContent.setText(getString(R.string.bubbleSettings_notiQuick_subtitle_off));
        }
    }

    private void setupCountLimitItem() {

        updateCountLimitText();

        countLimitRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel leaves the summary as it is; onResult re-reads getReplyLimit.
                CommonDialogs.showBubbleCountLimitDialog(SettingBubbleAdvanceActivity.this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        updateCountLimitText();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });


    }

    private void updateCountLimitText() {

        PermissionHelper.ReplyLimit rl = PermissionHelper.getReplyLimit();
        // NO_LIMIT shows the unlimited label; every other ReplyLimit is formatted with its
        // getLimit value, e.g. a limit of 3 fills the item string with 3.
        switch (rl) {
            case NO_LIMIT:
                countLimitContent.setText(R.string.bubbleSettings_limitOnScreen_item_unlimited);
                break;
            default:

                String str = String.format(getString(R.string.bubbleSettings_limitOnScreen_item),
                        rl.getLimit()
                );
                countLimitContent.setText(str);
                break;
        }
    }

    private void setupSizeItem() {

        updateSizeText();

        sizeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Reported as SHOW on each tap, before the dialog opens, whether or not a size is
                // then chosen.
                ReportTracker.getInstance()
                        .sendEventWithLabel(
                                AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                AnalyticsEvents.EventAction.OTHER_SETTINGS_BUBBLE_SIZE,
                                AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                                AnalyticsEvents.EventResult.SHOW);

                CommonDialogs.showBubbleSizeDialog(SettingBubbleAdvanceActivity.this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        updateSizeText();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

    }

    private void updateSizeText() {

        // SMALL and LARGE have their own labels; MEDIUM and any other size fall to the medium
        // label.
        switch (PermissionHelper.getBubbleSize()) {

            case SMALL:
                sizeContent.setText(getString(R.string.more_menu_bubbleSize_small));
                break;
            case LARGE:
                sizeContent.setText(getString(R.string.more_menu_bubbleSize_large));
                break;
            default:
                sizeContent.setText(getString(R.string.more_menu_bubbleSize_medium));
                break;
        }
    }

    private void setupMsgListSizeItem() {
        updateMsgListSizeText();

        msgListSizeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ReportTracker.getInstance()
                        .sendEventWithLabel(
                                AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                AnalyticsEvents.EventAction.OTHER_SETTING_MSG_LIST_SIZE,
                                AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                                AnalyticsEvents.EventResult.SHOW);

                CommonDialogs.showMsgListSizeDialog(SettingBubbleAdvanceActivity.this, new CommonDialogs.DialogCallback() {

                    @Override
                    public void onResult(Bundle data) {

                        // Unlike the size and count-limit dialogs, a result here also shows the
                        // changed toast.
                        updateMsgListSizeText();
                        showToast(getString(R.string.common_changed_toast));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    private void updateMsgListSizeText() {
        // Shown as the plain number from getMsgListSize, with no unit or label.
        msgListSizeContent.setText(String.valueOf(PermissionHelper.getMsgListSize()));
    }

    private void setupDefaultPositionItem() {
        updateDefaultPositionText();

        defaultPositionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ReportTracker.getInstance()
                        .sendEventWithLabel(
                                AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                                AnalyticsEvents.EventAction.OTHER_SETTINGS_BUBBLE_DEFAULT_POSITION,
                                AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                                AnalyticsEvents.EventResult.SHOW);


                CommonDialogs.showBubbleDefaultPositionDialog(
                        SettingBubbleAdvanceActivity.this,
                        new CommonDialogs.DialogCallback() {

                            @Override
                            public void onResult(Bundle data) {
                                updateDefaultPositionText();
                                showToast(getString(R.string.common_changed_toast));
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        });
    }

    private void updateDefaultPositionText() {

        PermissionHelper.BubblePosition position = PermissionHelper.getBubblePosition();
        // There is no default branch: a position outside these four leaves whatever text the view
        // already had.
        switch (position) {
            case UPPER_RIGHT:
                defaultPositionContent.setText(getString(R.string.dialog_bubble_default_position_item_upper_right));
                break;
            case LOWER_RIGHT:
                defaultPositionContent.setText(getString(R.string.dialog_bubble_default_position_item_lower_right));
                break;
            case UPPER_LEFT:
                defaultPositionContent.setText(getString(R.string.dialog_bubble_default_position_item_upper_left));
                break;
            case LOWER_LEFT:
                defaultPositionContent.setText(getString(R.string.dialog_bubble_default_position_item_lower_left));
                break;
        }
    }


    @Override
    protected Messenger createReplyMessenger() {
        // Replies to this screen go through a Messenger wrapped around the static handler below.
        return new Messenger(new BubbleAdvanceMessageHandler(this));
    }

    @Override
    protected String createClientId() {
        // Fixed client id string returned to the base class.
        return "SettingBubbleSupportAppListActivity";
    }

    /**
     * Defines no msg.what cases, so each message only sets key from msg.obj; being static, it
     * reaches the activity only through ActivityHandler.
     */
    private static class BubbleAdvanceMessageHandler extends ActivityHandler {

        public BubbleAdvanceMessageHandler(ServiceBoundActivity activity) {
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
