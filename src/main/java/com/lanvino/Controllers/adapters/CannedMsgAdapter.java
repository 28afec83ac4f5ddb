/*
 * Shows a list of canned message entries in a RecyclerView, each row with its tag text and edit
 * and delete buttons, plus a footer row when the list is empty. Edits go through a dialog and
 * deletes happen on the click itself. Both write through DatabaseHelper on BackgroundExecutor2.
 * From the database callback they switch to the UI thread of the hosting BaseActivity2, change the
 * shared NotificationList, rebind every row and show a toast. Analytics events are sent through
 * ReportTracker at each user step.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.notification.queue.NotificationEntry;
import com.lanvino.notification.queue.NotificationList;

public class CannedMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Shared with the caller and changed here in place. Edits set an entry's tag and deletes
     * remove the entry, both from a runnable posted to the UI thread.
     */
    private NotificationList cannedMsgList;

    public CannedMsgAdapter(Context context, NotificationList cannedMsgList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.cannedMsgList = cannedMsgList;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list, position 0 equals size() and becomes the footer; any position below
        // size() is a message row.
        if (position == cannedMsgList.size()) {
            return CannedMsgItemType.FOOTER.ordinal();
        }

        return CannedMsgItemType.CANNED_MSG.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        // viewType is the ordinal returned by getItemViewType, so values()[viewType] maps it back.
        // Both methods must keep using the same enum.
        switch (CannedMsgItemType.values()[viewType]) {
            case FOOTER:
                vh = new FooterViewHolder( inflater.inflate(R.layout.activity_setting_bubble_canned_msg_list_item_empty, parent, false));
                break;
            default:
                vh = new CannedMsgViewHolder( inflater.inflate(R.layout.activity_setting_bubble_canned_msg_list_item, parent, false));
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // The footer row has nothing to bind, so only message rows get text and click listeners.
        if (! (holder instanceof FooterViewHolder)) {
            CannedMsgViewHolder vh = (CannedMsgViewHolder) holder;
            // The listeners below capture this entry, so their later callbacks act on the entry
            // this row showed when it was last bound.
            final NotificationEntry entry = cannedMsgList.get(index);
            vh.messageText.setText(entry.getTag());
            vh.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SHOW is sent when the dialog opens and DONE in onResult, so a cancel leaves
                    // only the SHOW event.
                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                            AnalyticsEvents.EventAction.OTHER_SETTING_EDIT_BUBBLE_CANNED_MSG,
                            AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                            AnalyticsEvents.EventResult.SHOW);
                    CommonDialogs.showEditCannedMsgDialog(context, entry.getTag(), new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle args) {
                                ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.OTHER_SETTINGS, AnalyticsEvents.EventAction.OTHER_SETTING_EDIT_BUBBLE_CANNED_MSG, AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS, AnalyticsEvents.EventResult.DONE);

                                // A null bundle, or a missing or empty canned_msg_text, ends the
                                // edit with no database write, even though DONE has already been
                                // sent.
                                if (args != null) {
                                    final String cannedMsg = args.getString("canned_msg_text");
                                    if (!TextUtils.isEmpty(cannedMsg)) {
                                        BackgroundExecutor2.getInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The update runs on BackgroundExecutor2, so the UI
                                                // thread does not wait for the database.
                                                DatabaseHelper.getInstance().updateBotField(entry.getKey(), cannedMsg, new DatabaseHelper.ResultCallback() {
                                                    @Override
                                                    public void onResult(int code, Object o) {
                                                        // Requires the adapter's context to be a
                                                        // BaseActivity2. The list and views are touched only
                                                        // inside its runOnUiThread, whatever thread the
                                                        // callback comes back on.
                                                        final BaseActivity2 activity = (BaseActivity2) context;
                                                        if (activity != null) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    // The in-memory tag changes only after the database
                                                                    // call has answered, and then every row is rebound
                                                                    // to show it.
                                                                    entry.setTag(cannedMsg);
                                                                    notifyDataSetChanged();
                                                                    activity.showToast(context.getString(R.string.common_changed_toast));
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                }
            });
            vh.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete has no confirmation step, so DONE is sent on the click itself.
                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.OTHER_SETTINGS, AnalyticsEvents.EventAction.OTHER_SETTING_DELETE_BUBBLE_CANNED_MSG, AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS, AnalyticsEvents.EventResult.DONE);
                    BackgroundExecutor2.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            DatabaseHelper.getInstance().deleteBotEntry(entry.getKey(),new DatabaseHelper.ResultCallback() {
                                @Override
                                public void onResult(int code, Object o) {
                                    final BaseActivity2 activity = (BaseActivity2) context;
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Removing the entry shifts every later position
                                                // down by one, and notifyDataSetChanged rebinds all
                                                // rows so each captured entry matches its row again.
                                                // Example: deleting position 1 of 3 moves the old
                                                // position 2 to 1.
                                                cannedMsgList.removeEntry(entry);
                                                notifyDataSetChanged();
                                                activity.showToast(context.getString(R.string.common_deleted_toast));
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    // holds the views of one canned message row
    private static class CannedMsgViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        View editButton;
        View deleteButton;

        private CannedMsgViewHolder(View v) {
            super(v);
            messageText = (TextView) v.findViewById(R.id.bubble_canned_msg_list_item_msg_content);
            editButton = v.findViewById(R.id.bubble_canned_msg_list_item_btn_edit);
            deleteButton = v.findViewById(R.id.bubble_canned_msg_list_item_btn_delete);
        }
    }

    /**
     * Keeps only the inflated footer view and is never bound.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        private FooterViewHolder(View v) {
            super(v);
        }

    }

    // an empty list shows a single footer row instead
    @Override
    public int getItemCount() {
        // Example: a list of 3 gives 3 rows, and a list of 0 gives 1 row, the footer.
        return cannedMsgList == null || cannedMsgList.isEmpty() ? 1 : cannedMsgList.size();
    }

    /**
     * The ordinal of each constant serves as the RecyclerView view type.
     */
    private enum CannedMsgItemType {
        CANNED_MSG, FOOTER
    }


}
