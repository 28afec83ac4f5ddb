/*
 * Shows a single-choice list of ChatRoom entries and, when the cross-app feature flag is on,
 * CrossAppContact entries from other messaging apps. Each row shows an avatar or a tinted caption,
 * a small app icon and a name. Tapping a row toggles it as the one selected position, and the
 * change is reported through the optional SelectionListener. The caller reads the choice back with
 * getSelectedItem. When a bind fails, the error is logged and the row's name, caption and avatar
 * are left empty.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Views.FontIcon;
import com.lanvino.model.ChatRoom;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.List;

public class UserChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Holds ChatRoom and CrossAppContact objects; onBindViewHolder decides each item's type with
     * instanceof.
     */
    private List<Object> items;

    private SelectionListener callback;

    /**
     * -1 means nothing is selected; otherwise this is the list index of the one selected row.
     */
    private int selectedPosition = -1;

    public interface SelectionListener {
        void onSelected();

        void onDeselected();
    }

    public UserChooserAdapter(Context context, List<Object> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new UserChooserHolder(inflater.inflate(R.layout.dialog_wombat_assign_mission_user_chooser_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        try {
            final UserChooserHolder holder = (UserChooserHolder) viewHolder;
            // Cancels any image load still running into this reused avatar, and clears the caption
            // and its background before the new item is bound.
            Glide.clear(holder.avatar);
            holder.loadingView.setText("");
            holder.loadingView.setBackground(null);
            final Object item = items.get(position);

            // With the flag off, every item is cast to ChatRoom, so a CrossAppContact then throws
            // and lands in the catch block.
            if (FeatureFlags.isCrossAppEnabled() && item instanceof CrossAppContact) {
                CrossAppContact contact = (CrossAppContact) item;

                // Two overloads: the first draws the avatar or caption from the contact, and the
                // second sets the small icon for the contact's app.
                bindAppIcon(holder, contact);
                bindAppIcon(holder, contact.getImApp());
                bindContentName(holder, contact);
            } else {

                ChatRoom room = (ChatRoom) item;

                bindUserAvatar(holder, room);
                // ChatRoom rows always show the ONETALK app icon.
                bindAppIcon(holder, ImAppHelper.ImApp.ONETALK);
                bindUserName(holder, room);
            }

            bindSelector(holder, position);
        } catch (Exception e) {
            // The row is cleared instead of being left as a half-bound mix of this item and the
            // previous one.
            Log.e("UserChooserAdapter", "Failed to bind item at position " + position, e);
            final UserChooserHolder holder = (UserChooserHolder) viewHolder;
            holder.nameView.setText(null);
            holder.loadingView.setText(null);
            clearAvatar(holder);
        }
    }

    private static class UserChooserHolder extends RecyclerView.ViewHolder {
        TextView loadingView;
        RoundedImageView avatar;
        FontIcon smallIcon;
        TextView nameView;
        FontIcon selector;

        UserChooserHolder(View itemView) {
            super(itemView);
            loadingView = (TextView) itemView.findViewById(R.id.loading_view);
            avatar = (RoundedImageView) itemView.findViewById(R.id.user_chooser_item_avatar);
            smallIcon = (FontIcon) itemView.findViewById(R.id.user_chooser_item_avatar_small_icon);
            nameView = (TextView) itemView.findViewById(R.id.user_chooser_item_name);
            selector = (FontIcon) itemView.findViewById(R.id.user_chooser_item_selector);
        }
    }

    private void bindUserAvatar(UserChooserHolder holder, ChatRoom room) {
        Glide.with(OneTalkApplication.getInstance())
                .load(room.getPhoto())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.avatar);
    }

    private void bindAppIcon(final UserChooserHolder holder, final CrossAppContact contact) {
        // Groups are captioned with the group name, and single senders with the sender name.
        final String caption = contact.isGroup() ? contact.getGroupName() : contact.getSenderName();

        BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
            @Override
            public void run() {
                // Shows the caption over the loading_background drawable tinted with the contact's
                // avatar colour, as white single-line text cut with an ellipsis, and makes the
                // avatar background transparent.
                Drawable drawable = OneTalkApplication.getInstance().getResources().getDrawable(R.drawable.loading_background);
                drawable.setColorFilter(contact.getAvatarColor(), PorterDuff.Mode.SRC);
                holder.loadingView.setBackground(drawable);
                holder.loadingView.setTextColor(Color.WHITE);
                holder.loadingView.setSingleLine(true);
                holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
                holder.loadingView.setText(caption);
                holder.avatar.setBackgroundColor(OneTalkApplication.getInstance().getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void onFailure() {
                // Fallback when the task fails: the same caption in gray, without the tinted
                // background.
                bindCaption(holder, caption);
            }
        });

        // bind avatar
        if (contact.getImApp() == ImAppHelper.ImApp.LINE && contact.getAvatar() != null) {
            // line icon
            BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                @Override
                public void run() {
                    // A contact bitmap is shown on a white background; if setting it fails, the
                    // avatar is cleared.
                    holder.avatar.setImageBitmap(contact.getAvatar());
                    holder.avatar.setBackgroundColor(OneTalkApplication.getInstance().getResources().getColor(android.R.color.white));
                }

                @Override
                public void onFailure() {
                    clearAvatar(holder);
                }
            });
        } else if (contact.getAvatar() != null) {
            // Contacts from other apps take the same steps as LINE contacts when they carry a
            // bitmap.
            BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                @Override
                public void run() {
                    holder.avatar.setImageBitmap(contact.getAvatar());
                    holder.avatar.setBackgroundColor(OneTalkApplication.getInstance().getResources().getColor(android.R.color.white));
                }

                @Override
                public void onFailure() {
                    clearAvatar(holder);
                }
            });
        } else
            clearAvatar(holder);
    }

    /**
     * Used only as the failure fallback: a gray single-line caption with no background drawable.
     */
    private void bindCaption(UserChooserHolder holder, String caption) {
        holder.loadingView.setTextColor(context.getResources().getColor(R.color.underline_gray));
        holder.loadingView.setSingleLine(true);
        holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
        holder.loadingView.setText(caption);
        holder.loadingView.setBackground(null);
    }

    /**
     * Removes the bitmap and makes the background transparent, so no earlier contact's picture
     * remains on a reused row.
     */
    private void clearAvatar(UserChooserHolder holder) {
        holder.avatar.setImageBitmap(null);
        holder.avatar.setBackgroundColor(OneTalkApplication.getInstance().getResources().getColor(android.R.color.transparent));
    }

    private void bindAppIcon(UserChooserHolder holder, ImAppHelper.ImApp app) {
        // Shows the app's notification label in the small FontIcon.
        holder.smallIcon.setIcon(app.getNotiLabel());
    }

    private void bindUserName(UserChooserHolder holder, ChatRoom room) {
        // A room id accepted by RoomUtils.isRoomId marks a group, whose name comes from
        // AccountNameUtils; other rooms use their display name.
        final boolean isGroup = RoomUtils.isRoomId(room.getRoomId());
        holder.nameView.setText(isGroup ? AccountNameUtils.getGroupName(room) : room.getDisplayName());
    }

    private void bindContentName(UserChooserHolder holder, CrossAppContact contact) {
        holder.nameView.setText(contact.isGroup() ? contact.getGroupName() : contact.getSenderName());
    }

    private void bindSelector(final UserChooserHolder holder, final int position) {
        // Selection goes by list position, captured when the row was bound. Every full refresh
        // rebinds all rows, so the captured value stays in step with the row.
        final boolean selected = selectedPosition != -1 && selectedPosition == position;
        holder.selector.setTextColor(this.context.getResources().getColor(selected ? R.color.gela_green_btn : R.color.gela_gray_btn));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean selected = selectedPosition != -1 && selectedPosition == position;

                // Deselecting only recolours this row, since no other row can be green at the same
                // time.
                if (selected) {
                    selectedPosition = -1;
                    holder.selector.setTextColor(context.getResources().getColor(R.color.gela_gray_btn));

                    if (callback != null) callback.onDeselected();
                } else {
                    // Selecting refreshes the whole list so the previously selected row is rebound
                    // gray. For example, with row 2 selected, tapping row 5 stores 5, and the
                    // refresh repaints row 2 gray and row 5 green.
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (callback != null) callback.onSelected();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public void setCallback(SelectionListener callback) {
        this.callback = callback;
    }

    public Object getSelectedItem() {
        // Also checks the index against the current list size, so a selection left beyond a
        // shrunken list returns null. For example, position 4 with 3 items gives null.
        return selectedPosition != -1 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
    }
}
