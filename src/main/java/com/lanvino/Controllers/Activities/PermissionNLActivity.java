/*
 * Asks the user to enable notification-listener access and, once it is on, moves to the next
 * permission screen. The button logs a trigger event, sets `waitingForPermission`, and opens the
 * system settings when the device supports the listener service. `onResume` checks access on every
 * return. If access is enabled, it logs a done event when the user came back via that button, then
 * routes either to the overlay permission screen or to `PermissionHelper`'s redirect class.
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

public class PermissionNLActivity extends BaseActivity
{
    private Button setPermissionButton;
    /**
     * True only between a button tap and the next `onResume`. As a result the done event is logged
     * for a return from settings, but not when access was already on.
     */
    private boolean waitingForPermission;

    private static class PermissionNLMessageHandler extends ActivityHandler {
        public PermissionNLMessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            key = toStringOrNull(msg.obj);
            // Replies are read but not acted on.
            int what = msg.what;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstances)
    {
        setContentView(R.layout.activity_permission_nl);
        super.onCreate(savedInstances);
    }

    @Override
    protected void initViews()
    {
        setPermissionButton = (Button) findView(R.id.permission_notification_listener_btn_set);
        setPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics category depends on whether a user id is stored, so existing users
                // and new registrations are reported separately.
                if (UserProfileStore.hasUserId()) {
                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.BUBBLE_OPERATING, AnalyticsEvents.EventAction.BUBBLE_OPERATING_PERMISSION_NL, AnalyticsEvents.EventLabel.BUBBLE, AnalyticsEvents.EventResult.TRIGGER);
                } else {
                    ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.NEW_REGISTER, AnalyticsEvents.EventAction.NEW_REGISTER_PERMISSION_NL, AnalyticsEvents.EventResult.TRIGGER);
                }
                // Set even when the settings screen cannot be opened, so the next resume can still
                // count as a return from settings.
                waitingForPermission = true;
                if (FeatureFlags.supportsNotificationListener()) //support notificationLister service
                {
                    PermissionHelper.openNotificationListenerSettings(PermissionNLActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //verify permission, user allow(granted)/deny(tap back)
        if (PermissionHelper.isNotificationListenerEnabled())
        {
            if (waitingForPermission) {
                if (UserProfileStore.hasUserId()) {
                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.BUBBLE_OPERATING, AnalyticsEvents.EventAction.BUBBLE_OPERATING_PERMISSION_NL, AnalyticsEvents.EventLabel.BUBBLE, AnalyticsEvents.EventResult.DONE);
                } else {
                    ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.NEW_REGISTER, AnalyticsEvents.EventAction.NEW_REGISTER_PERMISSION_NL, AnalyticsEvents.EventResult.DONE);
                }
            }
            // When the overlay check is required, the overlay screen is shown only if drawing over
            // apps is not yet allowed. When it is not required, the overlay screen is shown only
            // if the manufacturer check matches, and every other device goes straight to the
            // redirect class.
            if (FeatureFlags.isOverlayPermissionRequired())
            {
                if (!PermissionHelper.canDrawOverlay())
                {
                    navigateTo(PermissionOverlayActivity.class, true);
                }
                else
                {
                    navigateTo(PermissionHelper.getPermissionRedirectClass(), true);
                }
            }
            else
            {
                if (ManufacturerHelper.isOppoDevice()) //go to overlay permission
                {
                    navigateTo(PermissionOverlayActivity.class, true);
                }
                else {
                    navigateTo(PermissionHelper.getPermissionRedirectClass(), true);
                }
            }
        }
        // Reset on every resume, including when access is still off, so a denied request needs
        // another tap before a return counts again.
        waitingForPermission = false;
    }

    @Override
    protected Messenger createReplyMessenger()
    {
        return new Messenger(new PermissionNLMessageHandler(this));
    }

    @Override
    protected String createClientId()
    {
        return "PermissionNLActivity";
    }
}
