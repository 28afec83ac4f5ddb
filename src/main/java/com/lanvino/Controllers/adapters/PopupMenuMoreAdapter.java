/*
 * Fills a popup "more" menu from a list of Reminder items. Each row shows an optional icon, a
 * title, a content line and a badge. Tapping a row hands the item's menu type to the listener
 * given in the constructor.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.popup.PopupMenus;
import com.lanvino.Utils.popup.Reminder;
import com.lanvino.Views.FontIcon;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Replaced by the constructor argument; null is accepted, and getItemCount then reports no
     * rows.
     */
    private List<Reminder> menuItems = new ArrayList<>();
    private OnMenuItemClickListener listener;

    public PopupMenuMoreAdapter(Context context, List<Reminder> menuItems, OnMenuItemClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.menuItems = menuItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.popup_menu_more_item, parent, false);
        return new MenuItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        MenuItemViewHolder holder = (MenuItemViewHolder) rvHolder;

        final Reminder item = menuItems.get(position);

        //Show/hide fontIcon
        int resId = item.getId();
        // A resource id of zero means the item has no icon, so the icon view is hidden and takes
        // no space.
        if (resId != 0) {
            holder.icon.setIcon(resId);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        //Set title
        holder.titleView.setText(item.getTitle());

        //Set content
        holder.contentView.setText(item.getText());

        //Set new badge
        holder.newBadge.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);

        //Menu click listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the tap do nothing.
                if (listener != null) {
                    listener.onMenuItemClick(item.getType());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuItems == null ? 0 : menuItems.size();
    }

    private static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        FontIcon icon;
        TextView titleView;
        TextView contentView;
        View newBadge;

        MenuItemViewHolder(View itemView) {
            super(itemView);
            icon = (FontIcon) itemView.findViewById(R.id.popup_menu_more_item_icon);
            titleView = (TextView) itemView.findViewById(R.id.popup_menu_more_item_title);
            contentView = (TextView) itemView.findViewById(R.id.popup_menu_more_item_content);
            newBadge = itemView.findViewById(R.id.popup_menu_more_item_icon_new);
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(PopupMenus.MenuItemType type);
    }
}
