/*
 * Backs a RecyclerView of remote candidates. The constructor copies the given items and puts an
 * edit entry in front of them. getItemViewType sorts each entry into an ItemType by its runtime
 * class, and onCreateViewHolder and onBindViewHolder use that ordinal to pick a layout and a bind
 * path. In-app rooms get their name and a Glide-loaded photo; cross-app contacts first get a name
 * placeholder, then their in-memory avatar bitmap through BitmapUtils.runSafely with a clearing
 * fallback. Every row, the edit entry included, reports taps by adapter position to the single
 * OnItemClickListener.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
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
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Views.FontIcon;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Labeled;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

public class RemoteCandidateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The adapter's own copy, built only in the constructor; index 0 always holds the
     * EditPlaceholder, so the caller's item k sits at position k + 1.
     */
    private List<Labeled> items = new ArrayList();
    /**
     * Null until setOnItemClickListener is called; taps are dropped while it is null.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int i);
    }

    /**
     * Holds the views of both row layouts; an edit row is wrapped in the same class but is never
     * reset or bound, so only its itemView is used.
     */
    private static class RoomViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView loadingView;
        RoundedImageView avatarView;
        FontIcon smallIconView;
        TextView nameView;

        private RoomViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.loadingView = (TextView) view.findViewById(R.id.loading_view);
            this.avatarView = (RoundedImageView) view.findViewById(R.id.room_avatar);
            this.smallIconView = (FontIcon) view.findViewById(R.id.room_avatar_small_icon);
            this.nameView = (TextView) view.findViewById(R.id.room_name);
        }
    }

    /**
     * Declaration order matters: ordinals double as RecyclerView view types, so reordering the
     * constants changes the values getItemViewType returns and onCreateViewHolder decodes.
     */
    public enum ItemType {
        EDIT,
        IN_APP_CONTACT,
        CROSS_APP_CONTACT,
        INVALID;

        /**
         * Maps a view type back to a constant; an out-of-range ordinal such as 7 or -1 makes the
         * array access throw, which is caught and turned into INVALID.
         */
        private static ItemType fromOrdinal(int ordinal) {
            try {
                return values()[ordinal];
            } catch (Exception e) {
                return INVALID;
            }
        }
    }

    // Marker item for the edit entry shown at the top of the list.
    private static class EditPlaceholder implements Labeled {
        private EditPlaceholder() {
        }

        @Override
        public String getLabel() {
            return null;
        }
    }

    /**
     * Example: three linked items give a four-entry list, [edit, item0, item1, item2]; later adds
     * or removals on linkedItems are not seen because the entries were copied.
     */
    public RemoteCandidateAdapter(Context context, List<Labeled> linkedItems) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items.clear();
        this.items.addAll(linkedItems);
        this.items.add(0, new EditPlaceholder());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only EDIT gets its own layout; in-app, cross-app and INVALID rows all inflate the
        // regular item layout.
        switch (ItemType.fromOrdinal(viewType)) {
            case EDIT:
                return new RoomViewHolder(this.inflater.inflate(R.layout.fragment_remote_candidate_item_edit, parent, false));
            default:
                return new RoomViewHolder(this.inflater.inflate(R.layout.fragment_remote_candidate_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder w, final int position) {
        if (w != null) {
            Object item = this.items.get(position);
            RoomViewHolder holder = (RoomViewHolder) w;
            // The type is recomputed from the item; EDIT and INVALID rows fall to default and are
            // neither reset nor bound, getting only the click listener.
            switch (ItemType.fromOrdinal(getItemViewType(position))) {
                case IN_APP_CONTACT:
                    // Reset before binding so a recycled holder does not keep the previous row's
                    // name or bitmap.
                    resetRoomViewHolder(holder);
                    bindInAppContact(holder, (ChatRoom) item);
                    break;
                case CROSS_APP_CONTACT:
                    resetRoomViewHolder(holder);
                    // The flag is read again here; if it is off, the row keeps the blank name and
                    // empty image set by the reset.
                    if (FeatureFlags.isCrossAppEnabled()) {
                        bindCrossAppContact(holder, (CrossAppContact) item);
                        break;
                    }
                    break;
                default:
                    break;
            }
            // The listener captures the position given to this bind, so position 0 reports the
            // edit entry and position k + 1 the caller's item k.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RemoteCandidateAdapter.this.listener != null) {
                        RemoteCandidateAdapter.this.listener.onItemClick(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = this.items.get(position);
        // Check order matters: the edit marker is tested before the contact classes, and a
        // CrossAppContact gets its own type only while the feature flag is on; otherwise it falls
        // through to the ChatRoom test and, failing that, is INVALID.
        if (item == null) {
            return ItemType.INVALID.ordinal();
        }
        if (item instanceof EditPlaceholder) {
            return ItemType.EDIT.ordinal();
        }
        if (FeatureFlags.isCrossAppEnabled() && (item instanceof CrossAppContact)) {
            return ItemType.CROSS_APP_CONTACT.ordinal();
        }
        if (item instanceof ChatRoom) {
            return ItemType.IN_APP_CONTACT.ordinal();
        }
        return ItemType.INVALID.ordinal();
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void resetRoomViewHolder(RoomViewHolder holder) {
        holder.avatarView.setImageBitmap(null);
        holder.nameView.setText("");
    }

    private void bindInAppContact(RoomViewHolder holder, ChatRoom room) {
        // The room must be a GroupRoom when RoomUtils.isRoomId accepts its id and a UserInfo
        // otherwise, or the cast throws ClassCastException.
        holder.nameView.setText(RoomUtils.isRoomId(room.getRoomId()) ? AccountNameUtils.getGroupName((GroupRoom) room) : ((UserInfo) room).getDisplayName());
        holder.smallIconView.setIcon(room.getChannelType().getIconRes());
        // DiskCacheStrategy.SOURCE has Glide keep the original source data on disk rather than
        // resized results.
        Glide.with(this.context).load(room.getPhoto()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.avatarView);
    }

    private void bindCrossAppContact(RoomViewHolder holder, CrossAppContact contact) {
        // Groups are titled by group name and one-to-one contacts by sender name; the placeholder
        // text uses the same choice.
        holder.nameView.setText(contact.isGroup() ? contact.getGroupName() : contact.getSenderName());
        holder.smallIconView.setIcon(contact.getImApp().getIconRes());
        loadCrossAppAvatar(holder, contact);
    }

    private void loadCrossAppAvatar(final RoomViewHolder holder, final CrossAppContact contact) {
        // The placeholder goes in first, so the row shows the name on the contact's color even
        // when no avatar bitmap exists and the avatar is cleared below.
        bindLoadingPlaceholder(holder, contact);
        // Both branches set the bitmap whenever one exists, whether the app is LINE or not, and a
        // missing avatar always ends in clearAvatar; for example, a LINE contact with a null
        // avatar takes this first branch and is cleared.
        if (contact.getImApp() != ImAppHelper.ImApp.LINE || contact.getAvatar() == null) {
            if (contact.getAvatar() != null) {
                BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                    @Override
                    public void run() {
                        holder.avatarView.setImageBitmap(contact.getAvatar());
                        // White behind the bitmap replaces the transparent background set by the
                        // placeholder step.
                        holder.avatarView.setBackgroundColor(RemoteCandidateAdapter.this.context.getResources().getColor(android.R.color.white));
                    }

                    @Override
                    public void onFailure() {
                        // If setting the bitmap fails, the avatar is emptied so the row does not
                        // keep a partial image.
                        RemoteCandidateAdapter.this.clearAvatar(holder);
                    }
                });
            } else {
                clearAvatar(holder);
            }
        } else {
            BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                @Override
                public void run() {
                    holder.avatarView.setImageBitmap(contact.getAvatar());
                    holder.avatarView.setBackgroundColor(RemoteCandidateAdapter.this.context.getResources().getColor(android.R.color.white));
                }

                @Override
                public void onFailure() {
                    RemoteCandidateAdapter.this.clearAvatar(holder);
                }
            });
        }
    }

    // Shows the contact name on a background tinted with the contact's color.
    private void bindLoadingPlaceholder(final RoomViewHolder holder, final CrossAppContact contact) {
        // The name is computed outside the task so the onFailure fallback can show it too.
        final String name = contact.isGroup() ? contact.getGroupName() : contact.getSenderName();
        BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
            @Override
            public void run() {
                Drawable background = RemoteCandidateAdapter.this.context.getResources().getDrawable(R.drawable.loading_background);
                // PorterDuff SRC paints the contact's avatar color in place of the drawable's own
                // pixels.
                background.setColorFilter(contact.getAvatarColor(), PorterDuff.Mode.SRC);
                holder.loadingView.setBackground(background);
                holder.loadingView.setTextColor(-1);
                holder.loadingView.setSingleLine(true);
                holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
                holder.loadingView.setText(name);
                holder.avatarView.setBackgroundColor(RemoteCandidateAdapter.this.context.getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void onFailure() {
                // If the tinted background cannot be applied, the name is still shown, in gray
                // text with no background.
                RemoteCandidateAdapter.this.showPlaceholderName(holder, name);
            }
        });
    }

    private void showPlaceholderName(RoomViewHolder holder, String name) {
        holder.loadingView.setTextColor(this.context.getResources().getColor(R.color.underline_gray));
        holder.loadingView.setSingleLine(true);
        holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
        holder.loadingView.setText(name);
        holder.loadingView.setBackground(null);
    }

    private void clearAvatar(RoomViewHolder holder) {
        holder.avatarView.setImageBitmap(null);
        // Reads the color through the application instance's resources rather than the adapter's
        // context.
        holder.avatarView.setBackgroundColor(OneTalkApplication.getInstance().getResources().getColor(android.R.color.transparent));
    }
}
