/*
 * Shown when the recognition limit is reached. It reports a show event and puts the stored limit
 * count into the body text. Apply reports a done event, launches MainActivity or StartActivity
 * with the subscription-page action, and finishes. There is no close button, so apart from the
 * system back key, apply is the only way to leave.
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
import com.lanvino.R;
import com.lanvino.Utils.AppProcessChecker;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;

public class SubGolden1RecognizeUnavailableActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_sub_golden_1_recognize_unavailable);

        // Report
        ReportTracker.getInstance().sendEvent(
                AnalyticsEvents.EventCategory.SUBSCRIPTIONS,
                AnalyticsEvents.EventAction.SUBSCRIPTIONS_REACH_LIMITS,
                AnalyticsEvents.EventResult.SHOW
        );

        Window window = getWindow();
        // Full-width window with the height wrapping the content, as in the other dialog screens.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView label = (TextView)findViewById(R.id.activity_dialog_sub_golden_1_recognize_unavailable_content);
        View applyButton = findViewById(R.id.activity_dialog_sub_golden_1_recognize_unavailable_btn_apply);


        // The limit count is passed to String.format as returned, so the template's placeholder
        // must accept that type.
        label.setText(String.format(getString(R.string.golden_limiteVoice_dialog_body), AppPreferences.getInstance().getLimitRecognizeCount()));
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report
                ReportTracker.getInstance().sendEvent(
                        AnalyticsEvents.EventCategory.SUBSCRIPTIONS,
                        AnalyticsEvents.EventAction.SUBSCRIPTIONS_REACH_LIMITS,
                        AnalyticsEvents.EventResult.DONE
                );

                // Unlike the shortcut dialog, no extras are attached here. The action string alone
                // tells this launch apart.
                Intent intent = new Intent("action_launch_page_subscription");
                // Targets MainActivity while the process is running, and StartActivity otherwise.
                if (AppProcessChecker.getInstance().isAppRunning()) {
                    intent.setClass(OneTalkApplication.getInstance(), MainActivity.class);
                } else {
                    intent.setClass(OneTalkApplication.getInstance(), StartActivity.class);
                }
                // setFlags must come before addFlags, since setFlags would wipe NEW_TASK if it ran
                // second.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentHelper.startIntentSafely(intent);
                // Finishes right after dispatch, whether or not the launch succeeded.
                finish();
            }
        });
    }
}
