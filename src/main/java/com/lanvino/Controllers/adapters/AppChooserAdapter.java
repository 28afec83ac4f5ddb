/*
 * Lists share-target intents and reports the tapped one to an AppSelectListener. Each intent's
 * package is looked up as a ShareTargets.SharePlatform. The system chooser entry gets a fixed
 * label, any other matched platform shows the label of the app named by the package, and the icon
 * comes from the platform table keyed by package. The adapter never starts intents itself;
 * launching is left to the listener.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.AppInfoUtils;
import com.lanvino.Utils.ShareTargets;
import com.lanvino.Views.FontIcon;

import java.util.ArrayList;
import java.util.List;

public class AppChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;

    private List<Intent> intents = new ArrayList<>();
    private AppSelectListener listener;

    public interface AppSelectListener {
        void onAppSelected(Intent intent);
    }

    public AppChooserAdapter(Context context, List<Intent> intents, AppSelectListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.intents = intents;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new AppChooserHolder(inflater.inflate(R.layout.dialog_share_chooser_app_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final AppChooserHolder holder = (AppChooserHolder) viewHolder;

        final Intent intent = intents.get(viewHolder.getAdapterPosition());

        // A package with no matching platform yields null, which selects the blank branch below.
        final ShareTargets.SharePlatform platform = ShareTargets.SharePlatform.fromPackage(intent.getPackage());

        // Intents whose package maps to no SharePlatform show an empty row that ignores taps.
        if (platform != null) {

            String lable;
            // SYSTEM_CHOOSER uses a fixed string; every other platform asks AppInfoUtils for the
            // label of the app named by the intent's package.
            switch (platform) {
                case SYSTEM_CHOOSER:
                    lable = context.getString(R.string.addFri_more);
                    break;
                default:
                    lable = AppInfoUtils.getAppLabel(context, intent.getPackage());
                    break;
            }

            holder.label.setText(lable);
            holder.icon.setIcon(ShareTargets.SharePlatform.getLabelByPackage(intent.getPackage()));
            // Visibility is set back to VISIBLE because the blank branch may have hidden the icon
            // on this reused holder.
            holder.icon.setVisibility(View.VISIBLE);

            // The listener is read at tap time, so a null listener makes taps do nothing; the
            // captured intent is passed on unchanged.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onAppSelected(intent);
                }
            });

        } else {
            // Every field set by the other branch is reset here, otherwise a reused holder would
            // keep the label, icon and click target of the intent it last showed.
            holder.label.setText("");
            holder.icon.setVisibility(View.INVISIBLE);
            holder.row.setOnClickListener(null);
        }
    }

    private static class AppChooserHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        FontIcon icon;
        TextView label;

        public AppChooserHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView.findViewById(R.id.app_list_item);
            icon = (FontIcon) itemView.findViewById(R.id.app_list_item_icon);
            label = (TextView) itemView.findViewById(R.id.app_list_item_name);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so constructing with null shows no rows instead of failing.
        return this.intents == null ? 0 : this.intents.size();
    }
}
