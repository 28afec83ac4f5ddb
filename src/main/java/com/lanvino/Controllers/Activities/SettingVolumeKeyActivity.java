/*
 * A settings screen with one switch that turns the volume-key option in AppPreferences on or off.
 * initViews sets the switch from the stored value before it attaches the listener. The listener
 * acts only while the switch is pressed, so it ignores programmatic changes and handles only user
 * toggles, each of which logs an analytics event, saves the new value and shows a matching toast.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;

public class SettingVolumeKeyActivity extends BaseActivity {
    private Switch volumeSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so it is in place while the base class runs its
        // own onCreate.
        setContentView(R.layout.activity_setting_voleme_key);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // onResume adds nothing: the switch state is read only once, in initViews.
        super.onResume();
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.more_volumeKey_title));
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
        volumeSwitch = (Switch) findView(R.id.setting_volume_key_switch);
        // The stored value is applied before the listener exists, so this initial setChecked
        // cannot save or report anything.
        volumeSwitch.setChecked(AppPreferences.getInstance().isVolumeKey());
        volumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made while the view is not pressed, such as setChecked calls, pass
                // through without effect.
                if (buttonView.isPressed()) {
                    ReportTracker.getInstance().sendEventWithLabel(
                        AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                        AnalyticsEvents.EventAction.OTHER_SETTINGS_VOLUME_KEY,
                        AnalyticsEvents.EventLabel.PAGE_OTHER_SETTINGS,
                        (isChecked) ? AnalyticsEvents.EventResult.ON : AnalyticsEvents.EventResult.OFF);

                    // The preference is written after the analytics event, and the toast text
                    // follows the new state.
                    AppPreferences.getInstance().setVolumeKey(isChecked);
                    showToast(getString((isChecked)
                                ? R.string.more_volumeKey_toast_on
                                : R.string.more_volumeKey_toast_off));
                }
            }
        });
    }

    @Override
    protected Messenger createReplyMessenger() {
        // The Messenger wraps a VolumeKeyHandler bound to this activity.
        return new Messenger(new VolumeKeyHandler(this));
    }

    @Override
    protected String createClientId() {
        return "SettingVolumeKeyActivity";
    }

    private static class VolumeKeyHandler extends ActivityHandler {
        public VolumeKeyHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            // msg.obj, run through toStringOrNull, is stored in the inherited key field; the
            // switch has only a default branch, so no message causes any action.
            key = toStringOrNull(msg.obj);
            switch (msg.what) {
                default:
                    break;
            }
        }
    }
}
