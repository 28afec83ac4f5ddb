/*
 * Shows a dialog whose text includes the friend-limit value from AppPreferences, and reports a
 * show event when it opens. Apply reports a done event and opens the app on its contacts page with
 * the friend tab in focus. The target is MainActivity when AppProcessChecker says the app is
 * running, and StartActivity otherwise. Close only finishes the dialog and sends no report event.
 */
package com.lanvino.Controllers.Activities.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.StartActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.bot.ContactsFragment;
import com.lanvino.R;
import com.lanvino.Utils.AppProcessChecker;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;

public class EnableBubbleShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_enable_bubble_shortcut);

        // Report
        ReportTracker.getInstance().sendEvent(
                AnalyticsEvents.EventCategory.SPREAD_PASSIVE,
                AnalyticsEvents.EventAction.SPREAD_BUBBLE_NOTI_SHORTCUT,
                AnalyticsEvents.EventResult.SHOW
        );

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView label = (TextView)findViewById(R.id.activity_dialog_enable_bubble_shortcut_content);
        View applyButton = findViewById(R.id.activity_dialog_enable_bubble_shortcut_btn_apply);
        View closeButton = findViewById(R.id.activity_dialog_enable_bubble_shortcut_btn_close);

        // String.format fills the placeholder in the localized template with the stored limit. The
        // placeholder's conversion must match the type that getLimitNotiShortcutFriends returns,
        // or format throws at runtime.
        label.setText(String.format(
                getString(R.string.bubble_noitQuick_dialog_des),
                AppPreferences.getInstance().getLimitNotiShortcutFriends()));
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report
                ReportTracker.getInstance().sendEvent(
                        AnalyticsEvents.EventCategory.SPREAD_PASSIVE,
                        AnalyticsEvents.EventAction.SPREAD_BUBBLE_NOTI_SHORTCUT,
                        AnalyticsEvents.EventResult.DONE
                );

                // The class is set explicitly below, so this action string does not pick the
                // target. It travels with the intent, together with the page and focus_id extras,
                // for the target to read.
                Intent intent = new Intent("action_launch_page");
                // Launches go to MainActivity only while the app process is running. Every other
                // case is routed through StartActivity.
                if (AppProcessChecker.getInstance().isAppRunning()) {
                    intent.setClass(OneTalkApplication.getInstance(), MainActivity.class);
                } else {
                    intent.setClass(OneTalkApplication.getInstance(), StartActivity.class);
                }
                // setFlags replaces all earlier flags, so it must come before addFlags. Reversing
                // the order would drop NEW_TASK. CLEAR_TOP clears activities above an existing
                // target instance instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("page", MainActivity.Page.PAGE_CONTACTS);
                // Sends the int from getValue(), not the enum itself, so the receiver must compare
                // against FRIEND's value.
                intent.putExtra("focus_id", ContactsFragment.ContactTab.FRIEND.getValue());
                IntentHelper.startIntentSafely(intent);
                // The dialog finishes right after dispatch, whatever the outcome of
                // startIntentSafely.
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
