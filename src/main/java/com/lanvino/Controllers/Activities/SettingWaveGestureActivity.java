/*
 * A settings screen with a switch for the wave-gesture feature and a link that plays a demo video.
 * The switch reads and writes the enabled flag on the ProximitySensor singleton. Its listener
 * reacts only to pressed toggles, and each such toggle logs analytics and shows a toast. The link
 * text comes from an HTML string resource, and tapping it asks YouTubeVideoRepository to play the
 * hands-free demo.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.proximity.ProximitySensor;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeVideoRepository;

public class SettingWaveGestureActivity extends BaseActivity {
    private Switch gestureSwitch;
    private TextView demoLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting_wave_gesture);
        // The layout is set before super.onCreate so it exists while the base class runs its own
        // onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Nothing is refreshed on resume; the switch reflects the sensor state read once in
        // initViews.
        super.onResume();
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.more_handsFree_title));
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
        gestureSwitch = (Switch) findView(R.id.setting_wave_gesture_switch_send);
        demoLink = (TextView) findView(R.id.setting_wave_gesture_video_link);

        // The switch is set from the sensor's current state before the listener is attached, so
        // this setChecked triggers nothing.
        gestureSwitch.setChecked(ProximitySensor.getInstance().isSensorEnabled());
        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only toggles made while the switch is pressed go through; programmatic changes
                // are ignored.
                if (buttonView.isPressed()) {
                    ReportTracker.getInstance().sendEventWithLabel(
                        AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                        AnalyticsEvents.EventAction.OTHER_SETTINGS_WAVE_GESTURE,
                        AnalyticsEvents.EventLabel.PAGE_OTHER_SETTINGS,
                        (isChecked) ? AnalyticsEvents.EventResult.ON : AnalyticsEvents.EventResult.OFF);

                    // The new state goes straight to the ProximitySensor singleton rather than to
                    // AppPreferences, unlike the volume-key screen.
                    ProximitySensor.getInstance().setSensorEnabled(isChecked);
                    showToast(getString((isChecked)
                                ? R.string.handsFree_toast_on
                                : R.string.handsFree_toast_off));
                }
            }
        });

        // Html.fromHtml turns the resource's markup into styled text, so the string can carry
        // formatting such as a link look.
        demoLink.setText(Html.fromHtml(getString(R.string.handsFree_demo)));
        // The listener is on the whole TextView, so a tap anywhere on the text plays the demo, not
        // only on a styled span.
        demoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YouTubeVideoRepository.getInstance().playHandsFreeDemo();
            }
        });
    }

    @Override
    protected Messenger createReplyMessenger() {
        // The Messenger wraps a WaveGestureHandler bound to this activity.
        return new Messenger(new WaveGestureHandler(this));
    }

    @Override
    protected String createClientId() {
        return "SettingWaveGestureActivity";
    }

    private static class WaveGestureHandler extends ActivityHandler {
        public WaveGestureHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            // msg.obj, run through toStringOrNull, is stored in the inherited key field before the
            // switch.
            key = toStringOrNull(msg.obj);
            // Only a default branch exists, so no msg.what value causes any action here.
            switch (msg.what) {
                default:
                    break;
            }
        }
    }
}
