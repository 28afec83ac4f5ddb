/*
 * Shows a mixed list of contacts, where each entry is either an in-app chat room or a contact from
 * another messaging app, as a row with a name, a small app icon and an avatar. getItemViewType
 * sorts each entry into a ContactType by its class, and onBindViewHolder clears the recycled row
 * before handing it to the matching bind method. Cross-app entries are recognised only while the
 * cross-app feature flag is on; otherwise they are typed INVALID, like null or unknown entries,
 * and their row stays cleared. A tap on a bound row passes the entry itself to the
 * OnItemClickListener.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

public class BubbleContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;

    private List<Object> items = new ArrayList<>();

    private OnItemClickListener listener;

    private enum ContactType {
        IN_APP_CONTACT,
        CROSS_APP_CONTACT,
        INVALID;

        /**
         * Maps a view-type int back to its constant; an ordinal outside 0..2, such as 5 or -1,
         * throws inside values()[...] and becomes INVALID instead of crashing the bind.
         */
        private static ContactType fromOrdinal(int ordinal) {
            ContactType type;
            try {
                type = ContactType.values()[ordinal];
            } catch (Exception e) {
                type = INVALID;
            }
            return type;
        }
    }

    private static class ContactViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView avatarView;
        TextView nameView;
        com.lanvino.Views.FontIcon smallIconView;

        /**
         * Text label that bindCrossAppText fills with the contact's name on a background tinted
         * with the contact's avatar color.
         */
        TextView loadingView;

        private ContactViewHolder(View view) {
            super(view);

            loadingView = (TextView) view.findViewById(R.id.loading_view);
            avatarView = (RoundedImageView) view.findViewById(R.id.bubble_item_more_reference_list_item_avatar);
            smallIconView = (com.lanvino.Views.FontIcon) view.findViewById(R.id.bubble_item_more_reference_list_item_small_icon);
            nameView = (TextView) view.findViewById(R.id.bubble_item_more_reference_list_item_name);
        }
    }

    public BubbleContactListAdapter(Context context, List<Object> contacts) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The caller's list is stored as given; a null list gives zero rows through getItemCount.
        items = contacts;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(inflater.inflate(R.layout.bubble_item_more_reference_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        Object item = items.get(position);
        ContactViewHolder contactVH = (ContactViewHolder) holder;
        // Rows are recycled, so the reset must run before any bind; otherwise an INVALID row, or a
        // cross-app row that sets no click listener on failure, would keep the previous contact's
        // name, avatar and tap action.
        resetViewHolder(contactVH);

        // The type is recomputed from the position; INVALID matches no case, so such rows keep
        // their reset state.
        ContactType type = ContactType.fromOrdinal(getItemViewType(position));
        switch(type) {
            case IN_APP_CONTACT:
                bindInAppContact(contactVH, (ChatRoom) item);
                break;
            case CROSS_APP_CONTACT:
                // The flag is checked again here, so a cross-app row is bound only while the
                // feature is on at bind time.
                if (FeatureFlags.isCrossAppEnabled()) {
                    bindCrossAppContact(contactVH, (CrossAppContact) item);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item == null) {
            return ContactType.INVALID.ordinal();
        }
        // With the flag off, a CrossAppContact is not matched here; it falls through to the
        // ChatRoom test and is typed INVALID unless it is also a ChatRoom.
        if (FeatureFlags.isCrossAppEnabled() && item instanceof CrossAppContact) {
            return ContactType.CROSS_APP_CONTACT.ordinal();
        }
        else if (item instanceof ChatRoom) {
            return ContactType.IN_APP_CONTACT.ordinal();
        }
        else {
            return ContactType.INVALID.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Clears the avatar bitmap, the name, the placeholder label and the click listener. The icon
     * is set again by the bind methods.
     */
    private void resetViewHolder(ContactViewHolder holder) {
        holder.avatarView.setImageBitmap(null);
        holder.nameView.setText("");
        holder.loadingView.setText("");
        holder.loadingView.setBackground(null);
        holder.itemView.setOnClickListener(null);
    }

    private void bindInAppContact(ContactViewHolder holder, final ChatRoom item) {
        // Ids that RoomUtils.isRoomId accepts are treated as groups and cast to GroupRoom, and all
        // other ids are cast to UserInfo, so the item must be the matching subclass or the cast
        // throws.
        String name = RoomUtils.isRoomId(item.getRoomId())
                ? AccountNameUtils.getGroupName((GroupRoom) item)
                : ((UserInfo) item).getName();
        holder.nameView.setText(name);

        // The small icon shows the label of the room's channel type; cross-app rows use their
        // app's label instead.
        holder.smallIconView.setIcon(item.getChannelType().getNotiLabel());

        // Glide loads the avatar asynchronously into the view; DiskCacheStrategy.SOURCE keeps the
        // downloaded source data in the disk cache.
        Glide.with(context)
                .load(item.getPhoto())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.avatarView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    private void bindCrossAppContact(ContactViewHolder holder, final CrossAppContact item) {
        // Groups show the group name and single contacts the sender name; bindCrossAppText makes
        // the same choice for the text label.
        holder.nameView.setText(item.isGroup() ? item.getGroupName() : item.getSenderName());
        holder.smallIconView.setIcon(item.getImApp().getNotiLabel());

        bindCrossAppAvatar(holder, item);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    private void bindCrossAppAvatar(final ContactViewHolder holder, final CrossAppContact item) {
        // The text label is filled before the avatar is handled, so it is set whether or not a
        // bitmap exists.
        bindCrossAppText(holder, item);
        // Both branches put the bitmap in place on a white background inside BitmapUtils.runSafely
        // and fall back to resetAvatar when the task fails; the first test only selects which
        // branch runs for one app type.
        if (item.getImApp() == ImAppHelper.ImApp.LINE && item.getAvatar() != null) {
            BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                @Override
                public void run() {
                    holder.avatarView.setImageBitmap(item.getAvatar());
                    holder.avatarView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                }

                @Override
                public void onFailure() {
                    resetAvatar(holder);
                }
            });
        }
        else if (item.getAvatar() != null) {
            BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                @Override
                public void run() {
                    holder.avatarView.setImageBitmap(item.getAvatar());
                    holder.avatarView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                }

                @Override
                public void onFailure() {
                    resetAvatar(holder);
                }
            });
        }
        else {
            // With no avatar bitmap, the avatar view is emptied and given a transparent
            // background.
            resetAvatar(holder);
        }
    }

    private void bindCrossAppText(final ContactViewHolder holder, final CrossAppContact item) {
        final String text = item.isGroup() ? item.getGroupName() : item.getSenderName();
        BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
            @Override
            public void run() {
                Drawable layerDrawable =
                        context.getResources().getDrawable(R.drawable.loading_background);
                // The loading_background drawable is recolored with the contact's avatar color in
                // PorterDuff SRC mode before it becomes the label background.
                layerDrawable.setColorFilter(item.getAvatarColor(), PorterDuff.Mode.SRC);
                holder.loadingView.setBackground(layerDrawable);
                holder.loadingView.setTextColor(Color.WHITE);
                holder.loadingView.setSingleLine(true);
                holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
                holder.loadingView.setText(text);
                // The avatar background is made transparent here; the avatar branches that follow
                // set it to white when a bitmap is shown.
                holder.avatarView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void onFailure() {
                // If styling the label fails, the name is still shown, in gray and with no
                // background.
                bindPlaceholderName(holder, text);
            }
        });
    }

    private void bindPlaceholderName(ContactViewHolder holder, String name) {
        holder.loadingView.setTextColor(context.getResources().getColor(R.color.underline_gray));
        holder.loadingView.setSingleLine(true);
        holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
        holder.loadingView.setText(name);
        holder.loadingView.setBackground(null);
    }

    private void resetAvatar(ContactViewHolder holder) {
        holder.avatarView.setImageBitmap(null);
        // Uses the application instance's resources rather than the adapter's context.
        holder.avatarView.setBackgroundColor(OneTalkApplication.getInstance().getResources().getColor(android.R.color.transparent));
    }

    public interface OnItemClickListener {
        void onItemClick(Object contact);
    }
}
