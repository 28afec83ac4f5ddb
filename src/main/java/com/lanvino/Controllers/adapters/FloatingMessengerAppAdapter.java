/*
 * Lists messaging apps, each with an icon, a name, and either a status text or an enable switch,
 * depending on the app's ImStatus. For apps in the STATUS_PROGRESSED state, a user's switch change
 * first goes through per-app checks: a companion-app install prompt for two apps and a
 * confirmation dialog for one other. Only then does toggleAppEnabled apply the change to the ImApp
 * and show a toast. When a dialog is cancelled or sends the user to the market page, the switch is
 * set back to off and the app state is left unchanged.
 */
package com.lanvino.Controllers.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.ImAppHelper;

import java.util.ArrayList;
import java.util.List;

public class FloatingMessengerAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The constructor replaces this empty list; a null list is accepted, and getItemCount then
     * reports no rows.
     */
    private List<ImAppHelper.ImApp> appItems = new ArrayList<>();

    public FloatingMessengerAppAdapter(Context context, List<ImAppHelper.ImApp> appItems) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.appItems = appItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_setting_floating_messenger_app_list_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        final AppViewHolder holder = (AppViewHolder) rvHolder;

        final ImAppHelper.ImApp app = appItems.get(position);

        //Set app icon
        Glide.with(context).load(Integer.valueOf(app.getIconRes())).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.appIcon);

        //Set app name
        holder.appName.setText(app.getDisplayName());

        //Show/hide switch
        ImAppHelper.ImStatus status = app.getStatus();
        // Not-installed and in-progress apps show their status text in place of the switch.
        // Statuses not named in this switch leave the row's visibility as it was.
        switch (status) {
            case STATUS_NOT_INSTALLED:
            case STATUS_IN_PROGRESS:
                holder.appSwitch.setVisibility(View.GONE);
                holder.appStatusText.setVisibility(View.VISIBLE);
                holder.appStatusText.setText(app.getStatusText());
                break;

            case STATUS_PROGRESSED:
                holder.appSwitch.setVisibility(View.VISIBLE);
                holder.appStatusText.setVisibility(View.GONE);
                holder.appSwitch.setChecked(app.isEnabled());
                // A new listener is attached on every bind, so a recycled switch always acts on
                // the app most recently bound to it.
                holder.appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        // Skips changes not made by touch, such as the setChecked calls in this
                        // method and in the dialog callbacks. Without this, resetting the switch
                        // in code would enable or disable the app again.
                        if (!buttonView.isPressed()) {
                            return;
                        }

                        // ImApp is an enum, so each constant picks its own enabling path here.
                        switch (app) {
                            case HANGOUTS:
                            case KAKAOTALK:
                                // Enabling either of these two apps needs the companion wearable
                                // app. If it is missing, a dialog is shown and the method returns
                                // without applying anything. Confirming opens the market page and
                                // cancelling does not, but both end with the switch turned back
                                // off. Disabling, or enabling when the companion app is present,
                                // goes straight to toggleAppEnabled.
                                if (isChecked && !ImAppHelper.isWearAppInstalled()) {
                                    CommonDialogs.showInstallWearableDialog(context, app.getDisplayName(), new CommonDialogs.DialogCallback() {
                                        @Override
                                        public void onResult(Bundle args) {
                                            ImAppHelper.openWearMarketPage((Activity) context);
                                            holder.appSwitch.setChecked(false);
                                        }

                                        @Override
                                        public void onCancel() {
                                            holder.appSwitch.setChecked(false);
                                        }
                                    });
                                    return;
                                }

                                toggleAppEnabled(app, isChecked);
                                break;

                            case FACEBOOK:
                                // Enabling this app waits for the alert dialog. Confirming applies
                                // the enabled state, and cancelling turns the switch back off
                                // without changing the app. Disabling is applied at once.
                                if (isChecked) {
                                    CommonDialogs.showFbFloatingAlertDialog(context, new CommonDialogs.DialogCallback() {
                                        @Override
                                        public void onResult(Bundle args) {
                                            toggleAppEnabled(app, true);
                                        }

                                        @Override
                                        public void onCancel() {
                                            holder.appSwitch.setChecked(false);
                                        }
                                    });
                                } else {
                                    toggleAppEnabled(app, false);
                                }
                                break;

                            default:
                                toggleAppEnabled(app, isChecked);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Saves the new state through applyEnabled, then shows a short toast. The toast text comes
     * from the on or off format string, with the app's display name filled in as its argument.
     */
    private void toggleAppEnabled(ImAppHelper.ImApp app, boolean isEnabled) {
        app.applyEnabled(isEnabled);

        String msgFormat;
        if (isEnabled) {
            msgFormat = context.getString(R.string.allinOne_im_list_toast_on);
        } else {
            msgFormat = context.getString(R.string.allinOne_im_list_toast_off);
        }

        String toastMsg = String.format(msgFormat, app.getDisplayName());

        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        return appItems == null ? 0 : appItems.size();
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        Switch appSwitch;
        TextView appStatusText;

        public AppViewHolder(View itemView) {
            super(itemView);
            appIcon = (ImageView) itemView.findViewById(R.id.app_list_item_app_icon);
            appName = (TextView) itemView.findViewById(R.id.app_list_item_app_name);
            appSwitch = (Switch) itemView.findViewById(R.id.app_list_item_app_switch);
            appStatusText = (TextView) itemView.findViewById(R.id.app_list_item_app_status_text);
        }
    }
}
