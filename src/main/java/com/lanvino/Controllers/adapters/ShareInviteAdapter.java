/*
 * Builds the invite rows from ShareTargets.getShareIntents(true) and turns each tap into an
 * action. A row's label and icon come from the SharePlatform matched to the intent's package. On a
 * tap the adapter sets a preference flag and sends an analytics event with the platform's report
 * type. It then does one of three things: starts the stored intent as it is, opens a system
 * chooser with a new text intent, or adds the client info text to the stored intent before
 * starting it. Launch failures show a toast through BaseActivity2, so the context passed in must
 * be that activity.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Utils.ClientInfoUtils;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.ShareTargets;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Views.FontIcon;

import java.util.ArrayList;
import java.util.List;

public class ShareInviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;

    private List<Intent> intents = new ArrayList<>();

    public ShareInviteAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The intent list is fixed at construction; nothing in this adapter refreshes it.
        this.intents = ShareTargets.getShareIntents(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ShareInviteHolder(inflater.inflate(R.layout.fragment_contact_add_friend_invite_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ShareInviteHolder holder = (ShareInviteHolder) viewHolder;

        final Intent intent = intents.get(position);
        final ShareTargets.SharePlatform platform = ShareTargets.SharePlatform.fromPackage(intent.getPackage());

        // An intent whose package maps to no platform gets no label, icon or click listener from
        // this bind.
        if (platform != null) {

            String lable;
            // QR code, system chooser and user id search use fixed strings; any other platform
            // shows the installed app's label through appLabel.
            switch (platform) {
                case QR_CODE:
                    lable = context.getString(R.string.add_friendVia_searchId_qrCode);
                    break;
                case SYSTEM_CHOOSER:
                    lable = context.getString(R.string.addFri_more);
                    break;
                case SEARCH_USER_ID:
                    lable = context.getString(R.string.add_friendVia_searchId_title);
                    break;
                default:
                    lable = appLabel(intent.getPackage());
                    break;
            }

            holder.label.setText(lable);
            holder.icon.setIcon(platform.label);

            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is only written while it is still false, so repeat taps skip the
                    // preference write.
                    if (!AppPreferences.getInstance().isTipsAddFriendIconNew())
                        AppPreferences.getInstance().setTipsAddFriendIconNew(true);
                    // The event is sent before the launch is tried, so it is recorded even when
                    // starting the intent fails.
                    ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.SPREAD_ACTIVE,
                            AnalyticsEvents.EventAction.SPREAD_ACTIVE_IM, platform.getReportType(), AnalyticsEvents.EventResult.DONE);

                    // QR code and user id search start their intent unchanged. The system chooser
                    // ignores the stored intent and builds its own, and every other platform gets
                    // share text added first.
                    switch (platform) {
                        case QR_CODE:
                        case SEARCH_USER_ID:
                            startOrWarn(intent);
                            break;
                        case SYSTEM_CHOOSER:
                            shareViaChooser();
                            break;
                        default:
                            shareText(intent);
                            break;
                    }
                }
            });

        }
    }

    private static class ShareInviteHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        FontIcon icon;
        TextView label;

        public ShareInviteHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView.findViewById(R.id.invite_list_item);
            icon = (FontIcon) itemView.findViewById(R.id.invite_list_item_icon);
            label = (TextView) itemView.findViewById(R.id.invite_list_item_name);
        }
    }

    /**
     * Changes the intent held in the adapter's list, not a copy, so the type and text stay on it.
     * putExtra replaces the same key on each tap, so repeated taps don't stack extras.
     */
    private void shareText(Intent intent) {
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, ClientInfoUtils.getClientInfo());
        // On failure the context is cast to BaseActivity2 for the toast; any other context type
        // throws ClassCastException here.
        if (!IntentHelper.startIntentSafely(intent))
            ((BaseActivity2) context).showToast(context.getString(R.string.main_playVoice_failToast));
    }

    private void startOrWarn(Intent intent) {
        if (!IntentHelper.startIntentSafely(intent))
            ((BaseActivity2) context).showToast(context.getString(R.string.main_playVoice_failToast));
    }

    private void shareViaChooser() {
        // A new ACTION_SEND intent carries the client info text and is wrapped in a chooser with
        // the in-app share title, so the user picks the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, ClientInfoUtils.getClientInfo());

        if (!IntentHelper.startIntentSafely(Intent.createChooser(intent, context.getString(R.string.in_app_share_dialog_title))))
            ((BaseActivity2) context).showToast(context.getString(R.string.main_playVoice_failToast));
    }

    /**
     * Looks up the package in PackageManager. A package that isn't installed leaves ai null and
     * returns the literal (unknown).
     */
    private String appLabel(String appPackageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(appPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            /*
             * don't need to handle the exception here
             */
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    @Override
    public int getItemCount() {
        return this.intents == null ? 0 : this.intents.size();
    }
}
