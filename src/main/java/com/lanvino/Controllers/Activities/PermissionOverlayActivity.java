/*
 * Guides the user through one more permission step after notification-listener access, then moves
 * on to the screen that PermissionHelper.getPermissionRedirectClass returns. The button starts the
 * overlay request when FeatureFlags enables bubbles; with bubbles off, it starts the accessibility
 * request on Oppo devices only. Each press logs a TRIGGER event and sets pendingPermissionCheck.
 * onResume rechecks the state on every return to the front, logs a DONE event only while that flag
 * is set, and clears the flag at the end. Events go to the BUBBLE_OPERATING category when a user
 * id is stored and to NEW_REGISTER otherwise.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ManufacturerHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.UserProfileStore;

/**
 * 权限引导的设置气泡的界面
 */

public class PermissionOverlayActivity extends BaseActivity {

    private Button overlayButton;
    /**
     * True only between a button press and the next onResume, which resets it; onResume uses it to
     * tell a return from the settings screen apart from any other resume, so DONE is logged at
     * most once per press.
     */
    private boolean pendingPermissionCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class's
        // creation steps run.
        setContentView(R.layout.activity_permission_overlay);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        overlayButton = (Button)findView(R.id.permission_overlay_btn_set);
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingPermissionCheck = true;
                if(FeatureFlags.isBubbleFeatureEnabled()){//开启气泡功能
                    if(UserProfileStore.hasUserId()){
                        ReportTracker.getInstance().sendEventWithLabel(
                                AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                                AnalyticsEvents.EventAction.BUBBLE_OPERATING_PERMISSION_OVERLAY,
                                AnalyticsEvents.EventLabel.BUBBLE,AnalyticsEvents.EventResult.TRIGGER);
                    }else{
                        ReportTracker.getInstance().sendEventWithLabel(
                                AnalyticsEvents.EventCategory.NEW_REGISTER,
                                AnalyticsEvents.EventAction.NEW_REGISTER_PERMISSION_OVERLAY,
                                AnalyticsEvents.EventLabel.SYSTEM,AnalyticsEvents.EventResult.TRIGGER);
                    }
                    // A false result is taken to mean no request is needed, so the screen moves on
                    // at once; otherwise it stays, and onResume decides what happens when the user
                    // comes back.
                    boolean needRequest = PermissionHelper.requestOverlayPermission();
                    if(!needRequest){
                        navigateTo(PermissionHelper.getPermissionRedirectClass(),true);
                    }
                }else{
                    // With bubbles off, only Oppo devices get a step here, and it is accessibility
                    // rather than overlay; on other devices the press only sets the flag, because
                    // onResume already leaves for them.
                    if (ManufacturerHelper.isOppoDevice()){
                        if(UserProfileStore.hasUserId()){
                            ReportTracker.getInstance().sendEventWithLabel(
                                    AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                                    AnalyticsEvents.EventAction.BUBBLE_OPERATING_PERMISSION_OVERLAY,
                                    AnalyticsEvents.EventLabel.BUBBLE_OPPO,AnalyticsEvents.EventResult.TRIGGER);
                        }else{
                            ReportTracker.getInstance().sendEventWithLabel(
                                    AnalyticsEvents.EventCategory.NEW_REGISTER,
                                    AnalyticsEvents.EventAction.NEW_REGISTER_PERMISSION_OVERLAY,
                                    AnalyticsEvents.EventLabel.OPPO_UNDER_M,AnalyticsEvents.EventResult.TRIGGER);
                        }


                        boolean needRequest = PermissionHelper.requestAccessibilityPermission();
                        if(!needRequest){
                            navigateTo(PermissionHelper.getPermissionRedirectClass(),true);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Notification-listener access is checked first on every resume, so losing it sends the
        // user back to PermissionNLActivity before any other branch runs.
        if(!PermissionHelper.isNotificationListenerEnabled()){
            //如果没有通知权限，回到通知权限request界面
            navigateTo(PermissionNLActivity.class,true);
        }else if (FeatureFlags.isBubbleFeatureEnabled()){//开启气泡的功能，检查OverLay
            // If the overlay still cannot be drawn, no branch navigates and the screen stays up
            // for another try.
            if(PermissionHelper.canDrawOverlay()){
                if(pendingPermissionCheck){//通过界面上的按钮回来
                    if(UserProfileStore.hasUserId()){
                        ReportTracker.getInstance().sendEventWithLabel(
                                AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                                AnalyticsEvents.EventAction.BUBBLE_OPERATING_PERMISSION_OVERLAY,
                                AnalyticsEvents.EventLabel.BUBBLE,AnalyticsEvents.EventResult.DONE);
                    }else{
                        ReportTracker.getInstance().sendEventWithLabel(
                                AnalyticsEvents.EventCategory.NEW_REGISTER,
                                AnalyticsEvents.EventAction.NEW_REGISTER_PERMISSION_OVERLAY,
                                AnalyticsEvents.EventLabel.SYSTEM,AnalyticsEvents.EventResult.DONE);
                    }
                }

                navigateTo(PermissionHelper.getPermissionRedirectClass(),true);
            }
        }else{//未开启气泡功能
            // On Oppo, leaving depends only on pendingPermissionCheck. The screen moves on after a
            // return from the button without checking the accessibility state here, and it stays
            // on an ordinary resume such as the first launch.
            if (ManufacturerHelper.isOppoDevice()){
                if(pendingPermissionCheck){//通过界面上的按钮回来
                    if(UserProfileStore.hasUserId()){
                        ReportTracker.getInstance().sendEventWithLabel(
                                AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                                AnalyticsEvents.EventAction.BUBBLE_OPERATING_PERMISSION_OVERLAY,
                                AnalyticsEvents.EventLabel.BUBBLE_OPPO,AnalyticsEvents.EventResult.DONE);
                    }else{
                        ReportTracker.getInstance().sendEventWithLabel(
                                AnalyticsEvents.EventCategory.NEW_REGISTER,
                                AnalyticsEvents.EventAction.NEW_REGISTER_PERMISSION_OVERLAY,
                                AnalyticsEvents.EventLabel.OPPO_UNDER_M,AnalyticsEvents.EventResult.DONE);
                    }
                    navigateTo(PermissionHelper.getPermissionRedirectClass(),true);
                }
            }else{//都不需要设置
                navigateTo(PermissionHelper.getPermissionRedirectClass(),true);
            }
        }
        // Cleared on every resume whichever branch ran, so a later resume without a new press logs
        // nothing.
        pendingPermissionCheck = false;
    }

    @Override
    protected Messenger createReplyMessenger() {
        return  new Messenger(new PermissionOverlayHandler(this));
    }

    @Override
    protected String createClientId() {
        return "PermissionOverlayActivity";
    }

    /**
     * Handles service replies for this screen; it stores msg.obj as text in key but acts on no
     * message code.
     */
    private static class PermissionOverlayHandler extends ActivityHandler {
        public PermissionOverlayHandler(ServiceBoundActivity ctx) {
            super(ctx);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity ctx, Message msg) {
            key = toStringOrNull(msg.obj);

            switch (msg.what) {

            }
        }
    }
}
