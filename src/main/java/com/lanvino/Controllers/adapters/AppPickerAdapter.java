/*
 * Shows a list of ImAppHelper.ImApp entries by display name and hands a tapped entry to an
 * AppPickListener. Each bind first blanks the row and then fills it when the entry is non-null.
 * The underline is hidden on the final row so the list ends without a separator.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper;

import java.util.List;

public class AppPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;

    private List<ImAppHelper.ImApp> items;

    private AppPickListener listener;

    public interface AppPickListener {
        void onItemPicked(ImAppHelper.ImApp app);
    }

    public AppPickerAdapter(Context context, List<ImAppHelper.ImApp> items, AppPickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new AppPickerHolder(inflater.inflate(R.layout.dialog_system_noti_settings_app_picker_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Any exception during binding is swallowed. If it happens after bindBlank, the row stays
        // blank and unclickable instead of crashing the list.
        try {
            final AppPickerHolder holder = (AppPickerHolder) viewHolder;

            // Blanking first means that a null entry, or a holder reused from another row, never
            // shows old text.
            bindBlank(holder);
            final ImAppHelper.ImApp view = items.get(position);
            if (view != null) {
                // isLast compares against the list size: with 3 entries, only position 2 counts as
                // last.
                bindItem(holder, view, (position == items.size() - 1));
            }
        } catch (Exception e) {

        }
    }

    private void bindBlank(AppPickerHolder holder) {
        holder.title.setText("");
        holder.underline.setVisibility(View.VISIBLE);
        // Only clickability is turned off here. bindItem's setOnClickListener turns it back on for
        // real entries.
        holder.itemView.setClickable(false);
    }

    private void bindItem(AppPickerHolder holder, final ImAppHelper.ImApp item, boolean isLast) {
        holder.title.setText(item.getDisplayName());
        // INVISIBLE rather than GONE keeps the underline's space in the layout.
        holder.underline.setVisibility((isLast ? View.INVISIBLE : View.VISIBLE));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is checked at tap time; with none set, a tap does nothing.
                if (listener != null) listener.onItemPicked(item);
            }
        });
    }

    private static class AppPickerHolder extends RecyclerView.ViewHolder {
        TextView title;
        View underline;

        AppPickerHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.dialog_system_noti_settings_app_picker_list_item_app_name);
            underline = itemView.findViewById(R.id.dialog_system_noti_settings_app_picker_list_item_underline);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of causing a failure.
        return this.items == null ? 0 : this.items.size();
    }
}
