package com.lanvino.Utils.Report;

import android.content.Context;
import android.net.Uri;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.AnalyticsEvents.ScreenName;

import java.io.OutputStreamWriter;

/**
 * Records analytics hits (events and screen views) in the Google Analytics hit format, one per
 * line, in the private file {@link #LOG_FILE}. Nothing is sent over the network. The result of an
 * event goes into custom dimension {@link AnalyticsEvents.EventType#EVENT_RESULT}.
 */
public class ReportTracker {

    static final String LOG_FILE = "analytics_events.log";

    private static ReportTracker instance;

    private final Context context;

    private ReportTracker() {
        context = OneTalkApplication.getInstance();
    }

    public static synchronized ReportTracker getInstance() {
        if (instance == null) {
            instance = new ReportTracker();
        }
        return instance;
    }

    public void sendEvent(EventCategory category, EventAction action, EventResult result) {
        record(buildEvent(category, action, null, result, null));
    }

    public void sendEventWithLabel(EventCategory category, EventAction action, EventLabel label, EventResult result) {
        record(buildEvent(category, action, label, result, null));
    }

    public void sendEventWithValue(EventCategory category, EventAction action, EventResult result, long value) {
        record(buildEvent(category, action, null, result, value));
    }

    /** The label may be null. */
    public void sendEventWithLabelAndValue(EventCategory category, EventAction action, EventLabel label, EventResult result, long value) {
        record(buildEvent(category, action, label, result, value));
    }

    public void sendScreenView(ScreenName screen) {
        record(new Uri.Builder().appendQueryParameter("t", "screenview")
                .appendQueryParameter("cd", screen.getText()).build().getEncodedQuery());
    }

    /**
     * The texts are read here, on the caller's thread, because EventResult.ofInt/ofCustom reuse
     * one constant whose text a later call replaces.
     */
    private static String buildEvent(EventCategory category, EventAction action, EventLabel label, EventResult result, Long value) {
        Uri.Builder hit = new Uri.Builder().appendQueryParameter("t", "event")
                .appendQueryParameter("ec", category.getText())
                .appendQueryParameter("ea", action.getText());
        if (label != null) {
            hit.appendQueryParameter("el", label.getText());
        }
        if (value != null) {
            hit.appendQueryParameter("ev", String.valueOf(value));
        }
        if (result != null) {
            hit.appendQueryParameter("cd" + AnalyticsEvents.EventType.EVENT_RESULT.getValue(), result.getText());
        }
        return hit.build().getEncodedQuery();
    }

    /** Appends the hit on the background thread, in the order of the calls. */
    private void record(final String hit) {
        BackgroundHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        context.openFileOutput(LOG_FILE, Context.MODE_APPEND))) {
                    writer.write(hit);
                    writer.write('\n');
                } catch (Exception ignored) {
                }
            }
        });
    }
}
