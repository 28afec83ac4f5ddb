/*
 * Lists contacts with a photo, a name and a selector icon so the user can pick several of them;
 * the picks are stored as room ids in selectedIds. The selector color is derived from that list on
 * every bind, so rows scrolled back into view show the right state. A tap toggles the id and
 * recolors the icon at once, and getSelectedIds returns this same list, so callers also see later
 * taps.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.R;
import com.lanvino.Views.FontIcon;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class CreateRoomPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;

    private List<UserInfo> contacts = new ArrayList<>();

    /**
     * Holds the getRoomId() value of each selected contact; a tap adds the id only when it is
     * absent and removes it only when present, so taps alone never add duplicates.
     */
    private List<String> selectedIds = new ArrayList<>();

    private static class PickerViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView photoView;
        TextView nameView;
        FontIcon selectorView;
        TextView disabledTextView;

        public PickerViewHolder(View view) {
            super(view);

            photoView = (RoundedImageView) view.findViewById(R.id.create_room_picker_item_photo);
            nameView = (TextView) view.findViewById(R.id.create_room_picker_item_name);
            selectorView = (FontIcon) view.findViewById(R.id.create_room_picker_item_selector);
            disabledTextView = (TextView) view.findViewById(R.id.create_room_picker_item_disable_select_text);
        }
    }

    public CreateRoomPickerAdapter(Context context, List<UserInfo> contacts) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PickerViewHolder(inflater.inflate(R.layout.activity_create_room_picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PickerViewHolder pickerHolder = (PickerViewHolder) holder;
        final UserInfo contact = contacts.get(position);
        Glide.with(context)
                .load(contact.getPhoto())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(pickerHolder.photoView);

        pickerHolder.nameView.setText(contact.getName());

        // Selection is recomputed from selectedIds on each bind rather than kept in the recycled
        // view.
        boolean checked = selectedIds.contains(contact.getRoomId());
        pickerHolder.selectorView.setTextColor(context.getResources().getColor(checked ? R.color.gela_green_btn : R.color.gela_gray_btn));
        pickerHolder.selectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Membership is read again at tap time instead of reusing the value from bind
                // time, so repeated taps alternate: the first tap finds the id absent, turns the
                // icon green and adds it, and the second finds it present, turns it gray and
                // removes it.
                boolean checked = selectedIds.contains(contact.getRoomId());
                pickerHolder.selectorView.setTextColor(context.getResources().getColor(!checked ? R.color.gela_green_btn : R.color.gela_gray_btn));
                if (checked) {
                    selectedIds.remove(contact.getRoomId());
                }
                else {
                    selectedIds.add(contact.getRoomId());
                }
            }
        });

        Integer status = contact.getStatus();
        // A status of exactly 1 hides the selector and shows the disabled label; a null status or
        // any other value leaves the row selectable. Both branches set both views because rows are
        // recycled.
        if (status != null && status == 1) {
            pickerHolder.disabledTextView.setVisibility(View.VISIBLE);
            pickerHolder.selectorView.setVisibility(View.GONE);
        }
        else {
            pickerHolder.disabledTextView.setVisibility(View.GONE);
            pickerHolder.selectorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made by the caller affect the
     * colors shown on later binds.
     */
    public List<String> getSelectedIds() {
        return selectedIds;
    }
}
