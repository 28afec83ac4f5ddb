/*
 * Shows chat rooms as a single-choice list for a share dialog. selectedPosition is the only
 * selection state, with -1 meaning nothing is chosen. Tapping an unselected row stores its
 * position and refreshes the whole list so the old row turns grey; tapping the selected row clears
 * the selection and recolours only that row. Each change is reported to the optional
 * ShareChooserListener, and getSelectedItem reads the current choice.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Views.FontIcon;
import com.lanvino.model.ChatRoom;

import java.util.List;

public class ShareChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private List<ChatRoom> items;
    private ShareChooserListener listener;
    /**
     * -1 means no row is selected; any other value is an index into items.
     */
    private int selectedPosition = -1;

    public ShareChooserAdapter(Context context, List<ChatRoom> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShareViewHolder(inflater.inflate(R.layout.dialog_share_chooser_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ChatRoom room = items.get(position);
        final ShareViewHolder viewHolder = (ShareViewHolder) holder;
        // Glide is given the application instance, so the load follows the application's lifecycle
        // rather than the dialog's; DiskCacheStrategy.NONE keeps photos off the disk cache, so
        // each bind loads the photo again.
        Glide.with(OneTalkApplication.getInstance()).load(room.getPhoto()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(viewHolder.photo);
        // Room ids get a group name built by AccountNameUtils; other rooms show their own display
        // name.
        if (RoomUtils.isRoomId(room.getRoomId())) {
            viewHolder.name.setText(AccountNameUtils.getGroupName(room));
        } else {
            viewHolder.name.setText(room.getDisplayName());
        }

        boolean selected = selectedPosition != -1 && selectedPosition == position;
        viewHolder.select.setTextColor(context.getResources().getColor(selected ? R.color.gela_green_btn : R.color.gela_gray_btn));
        // The click handler keeps the position from this bind and compares it with
        // selectedPosition at click time.
        viewHolder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting only needs this row recoloured, so no full refresh is done.
                if (selectedPosition != -1 && selectedPosition == position) {
                    selectedPosition = -1;
                    viewHolder.select.setTextColor(context.getResources().getColor(R.color.gela_gray_btn));
                    if (listener != null) {
                        listener.onDeselected();
                    }
                } else {
                    selectedPosition = position;
                    // A full refresh is needed to grey the row selected before; for example with
                    // row 2 selected, tapping row 5 sets selectedPosition to 5 and the rebind
                    // turns row 2 grey and row 5 green.
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onSelected();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public ChatRoom getSelectedItem() {
        // The size check returns null when the list has shrunk below a stored selection instead of
        // throwing.
        return selectedPosition != -1 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
    }

    public void setListener(ShareChooserListener listener) {
        this.listener = listener;
    }

    private static class ShareViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView photo;
        TextView name;
        FontIcon select;

        public ShareViewHolder(View view) {
            super(view);

            photo = (RoundedImageView) view.findViewById(R.id.dialog_share_chooser_item_photo);
            name = (TextView) view.findViewById(R.id.dialog_share_chooser_item_name);
            select = (FontIcon) view.findViewById(R.id.dialog_share_chooser_item_select);
        }
    }

    /**
     * Callbacks carry no arguments; call getSelectedItem to learn which room is chosen.
     */
    public interface ShareChooserListener {
        void onSelected();

        void onDeselected();
    }
}
