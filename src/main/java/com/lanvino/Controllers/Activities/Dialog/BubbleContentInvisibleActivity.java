/*
 * Shows a dialog-styled screen and reports a show event when it is created. Tapping apply reports
 * a done event, stores a preference that turns this dialog off if the checkbox is ticked, and then
 * closes the screen. The checkbox is read only at tap time, so nothing is saved until apply is
 * pressed.
 */
package com.lanvino.Controllers.Activities.Dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;

public class BubbleContentInvisibleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_bubble_content_invisible);

        // Report
        ReportTracker.getInstance().sendEvent(
            AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
            AnalyticsEvents.EventAction.BUBBLE_OPERATING_DIALOG_CONTENT_INVISIBLE,
            AnalyticsEvents.EventResult.SHOW
        );

        Window window = getWindow();
        // Makes the window full width with its height wrapping the content, instead of the
        // activity window's default size.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Declared final so the anonymous click listener can read the checkbox when apply is
        // tapped.
        final CheckBox doNotShowAgain = (CheckBox)findViewById(R.id.activity_dialog_bubble_content_invisible_do_not_show_again);
        View applyButton = findViewById(R.id.activity_dialog_bubble_content_invisible_btn_apply);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report
                ReportTracker.getInstance().sendEvent(
                    AnalyticsEvents.EventCategory.BUBBLE_OPERATING,
                    AnalyticsEvents.EventAction.BUBBLE_OPERATING_DIALOG_CONTENT_INVISIBLE,
                    AnalyticsEvents.EventResult.DONE
                );

                // An unticked box leaves the stored preference untouched, and nothing here sets it
                // back to true.
                if (doNotShowAgain.isChecked()) {
                    AppPreferences appPreferences = AppPreferences.getInstance();
                    appPreferences.setDialogBubbleContentInvisibleShowAgainLine(false);
                }
                // The screen closes on apply whether or not the box was ticked.
                finish();
            }
        });
    }

}
