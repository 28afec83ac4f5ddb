/*
 * Backs a multi-select RecyclerView of candidate contacts. The constructor merges the candidate
 * list with the already-selected list by label, so selected rows hold the selected instances and
 * start out in selectedItems. Each bind resets the row, colors the select icon from selectedItems,
 * then binds an in-app room through Glide or a cross-app contact through a name placeholder and
 * its avatar bitmap. Tapping a row toggles its item in selectedItems, then passes that item to the
 * OnItemSelectListener, and getSelectedItems exposes the same live list.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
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

public class RemoteCandidateChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Filled by mergeSelected and afterwards changed only by row taps; membership is tested with
     * contains, so matching goes through equals of the stored objects.
     */
    private final List<Object> selectedItems = new ArrayList();
    /**
     * Built by mergeSelected in the order of the candidates list.
     */
    private List<Labeled> items = new ArrayList();
    /**
     * Null until setOnItemSelectListener is called; taps still toggle selection while it is null.
     */
    private OnItemSelectListener listener;

    public interface OnItemSelectListener {
        void onItemSelected(Object obj);
    }

    private static class ContactViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView loadingView;
        RoundedImageView avatarView;
        FontIcon smallIconView;
        TextView nameView;
        FontIcon selectIconView;

        private ContactViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.loadingView = (TextView) view.findViewById(R.id.loading_view);
            this.avatarView = (RoundedImageView) view.findViewById(R.id.dialog_remote_candidate_chooser_item_photo);
            this.smallIconView = (FontIcon) view.findViewById(R.id.dialog_remote_candidate_chooser_item_small_small_icon);
            this.nameView = (TextView) view.findViewById(R.id.dialog_remote_candidate_chooser_item_name);
            this.selectIconView = (FontIcon) view.findViewById(R.id.dialog_remote_candidate_chooser_item_select);
        }
    }

    /**
     * Ordinals serve as view types; every type shares one layout, so the type matters only in
     * onBindViewHolder.
     */
    private enum ItemType {
        IN_APP_CONTACT,
        CROSS_APP_CONTACT,
        INVALID;

        /**
         * Any ordinal outside 0 to 2 throws on the array access and is mapped to INVALID.
         */
        private static ItemType fromOrdinal(int ordinal) {
            try {
                return values()[ordinal];
            } catch (Exception e) {
                return INVALID;
            }
        }
    }

    public RemoteCandidateChooserAdapter(Context context, List<Labeled> candidates, List<Labeled> selectedCandidates) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        mergeSelected(candidates, selectedCandidates);
    }

    // A candidate whose label is already selected is replaced by the selected instance and marked as selected.
    private void mergeSelected(List<Labeled> candidates, List<Labeled> selectedCandidates) {
        // Each candidate is matched by a linear scan of selectedCandidates on getLabel().equals,
        // so the cost is candidates times selected, and every candidate label must be non-null or
        // the call throws. Only the first match is used, and selected entries matching no
        // candidate are dropped. Example: candidates [A, B, C] and selected [B2] labeled like B
        // give items [A, B2, C] and selectedItems [B2].
        for (Labeled candidate : candidates) {
            Labeled selected = null;
            for (Labeled item : selectedCandidates) {
                if (candidate.getLabel().equals(item.getLabel())) {
                    selected = item;
                    break;
                }
            }
            // Two candidates with the same label both take the same selected instance, putting it
            // twice into items and into selectedItems.
            if (selected != null) {
                this.items.add(selected);
                this.selectedItems.add(selected);
            } else {
                this.items.add(candidate);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every type, INVALID included.
        return new ContactViewHolder(this.inflater.inflate(R.layout.dialog_remote_candidate_chooser_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            final Object item = this.items.get(position);
            final ContactViewHolder viewHolder = (ContactViewHolder) holder;
            // Reset comes first so the previous row's pending Glide load, image and texts are gone
            // before binding; the select state and click handler are set for every row, even
            // INVALID ones that get no contact binding.
            resetViewHolder(viewHolder);
            bindSelectState(viewHolder, item);
            switch (ItemType.fromOrdinal(getItemViewType(position))) {
                case IN_APP_CONTACT:
                    bindInAppContact(viewHolder, (ChatRoom) item);
                    return;
                case CROSS_APP_CONTACT:
                    // The flag is read again before the cast; if it is off, the row keeps the
                    // blank state from the reset.
                    if (FeatureFlags.isCrossAppEnabled()) {
                        bindCrossAppContact(viewHolder, (CrossAppContact) item);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = this.items.get(position);
        if (item == null) {
            return ItemType.INVALID.ordinal();
        }
        // The flag is checked before the ChatRoom test, so while it is on a CrossAppContact is
        // always typed as cross-app.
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

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the internal list itself, so it reflects later taps, and changes the caller makes to
     * it reach the adapter.
     */
    public List<Object> getSelectedItems() {
        return this.selectedItems;
    }

    private void resetViewHolder(ContactViewHolder holder) {
        // Glide.clear cancels any load still pending for this view, so a recycled row cannot later
        // receive the previous contact's photo.
        Glide.clear(holder.avatarView);
        holder.avatarView.setImageBitmap(null);
        holder.loadingView.setText("");
        holder.loadingView.setBackground(null);
        holder.nameView.setText("");
    }

    private void bindSelectState(final ContactViewHolder holder, final Object item) {
        // Green marks selected and gray unselected; the click handler below keeps this color in
        // step by setting it directly instead of rebinding the row.
        boolean selected = this.selectedItems.contains(item);
        holder.selectIconView.setTextColor(ContextCompat.getColor(this.context, selected ? R.color.gela_green_btn : R.color.gela_gray_btn));
        // The handler captures the item, not the position, so a toggle acts on the same object
        // even if the row has moved.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!RemoteCandidateChooserAdapter.this.selectedItems.contains(item)) {
                    RemoteCandidateChooserAdapter.this.selectedItems.add(item);
                    holder.selectIconView.setTextColor(ContextCompat.getColor(RemoteCandidateChooserAdapter.this.context, R.color.gela_green_btn));
                } else {
                    RemoteCandidateChooserAdapter.this.selectedItems.remove(item);
                    holder.selectIconView.setTextColor(ContextCompat.getColor(RemoteCandidateChooserAdapter.this.context, R.color.gela_gray_btn));
                }
                if (RemoteCandidateChooserAdapter.this.listener != null) {
                    // Called after selectedItems is updated, so the listener sees the new
                    // selection through getSelectedItems.
                    RemoteCandidateChooserAdapter.this.listener.onItemSelected(item);
                }
            }
        });
    }

    private void bindInAppContact(ContactViewHolder holder, ChatRoom room) {
        // The room must be a GroupRoom when RoomUtils.isRoomId accepts its id and a UserInfo
        // otherwise, or the cast throws ClassCastException.
        holder.nameView.setText(RoomUtils.isRoomId(room.getRoomId()) ? AccountNameUtils.getGroupName((GroupRoom) room) : ((UserInfo) room).getDisplayName());
        holder.smallIconView.setIcon(room.getChannelType().getIconRes());
        // DiskCacheStrategy.SOURCE has Glide keep the original source data on disk rather than
        // resized results.
        Glide.with(this.context).load(room.getPhoto()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.avatarView);
    }

    private void bindCrossAppContact(final ContactViewHolder holder, final CrossAppContact contact) {
        // Groups are titled by group name and one-to-one contacts by sender name, matching the
        // placeholder text.
        holder.nameView.setText(contact.isGroup() ? contact.getGroupName() : contact.getSenderName());
        holder.smallIconView.setIcon(contact.getImApp().getIconRes());
        loadCrossAppAvatar(holder, contact);
    }

    private void loadCrossAppAvatar(final ContactViewHolder holder, final CrossAppContact contact) {
        // The placeholder goes in first, so the row shows the name on the contact's color even
        // when the avatar is cleared below.
        bindLoadingPlaceholder(holder, contact);
        // Both branches set the bitmap whenever one exists, LINE or not, and a missing avatar
        // always ends in clearAvatar; a LINE contact with a null avatar takes this first branch
        // and is cleared.
        if (contact.getImApp() != ImAppHelper.ImApp.LINE || contact.getAvatar() == null) {
            if (contact.getAvatar() != null) {
                BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                    @Override
                    public void run() {
                        holder.avatarView.setImageBitmap(contact.getAvatar());
                        // White behind the bitmap replaces the transparent background set by the
                        // placeholder step.
                        holder.avatarView.setBackgroundColor(ContextCompat.getColor(RemoteCandidateChooserAdapter.this.context, android.R.color.white));
                    }

                    @Override
                    public void onFailure() {
                        RemoteCandidateChooserAdapter.this.clearAvatar(holder);
                    }
                });
            } else {
                // No bitmap: the avatar is emptied and made transparent, leaving the name
                // placeholder set above.
                clearAvatar(holder);
            }
        } else {
            BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
                @Override
                public void run() {
                    holder.avatarView.setImageBitmap(contact.getAvatar());
                    holder.avatarView.setBackgroundColor(ContextCompat.getColor(RemoteCandidateChooserAdapter.this.context, android.R.color.white));
                }

                @Override
                public void onFailure() {
                    RemoteCandidateChooserAdapter.this.clearAvatar(holder);
                }
            });
        }
    }

    // Shows the contact name on a background tinted with the contact's color.
    private void bindLoadingPlaceholder(final ContactViewHolder holder, final CrossAppContact contact) {
        // The name is computed outside the task so the onFailure fallback can show it too.
        final String name = contact.isGroup() ? contact.getGroupName() : contact.getSenderName();
        BitmapUtils.runSafely(new BitmapUtils.BitmapTask() {
            @Override
            public void run() {
                Drawable background = ContextCompat.getDrawable(RemoteCandidateChooserAdapter.this.context, R.drawable.loading_background);
                // PorterDuff SRC paints the contact's avatar color in place of the drawable's own
                // pixels.
                background.setColorFilter(contact.getAvatarColor(), PorterDuff.Mode.SRC);
                holder.loadingView.setBackground(background);
                holder.loadingView.setTextColor(-1);
                holder.loadingView.setSingleLine(true);
                holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
                holder.loadingView.setText(name);
                holder.avatarView.setBackgroundColor(ContextCompat.getColor(RemoteCandidateChooserAdapter.this.context, android.R.color.transparent));
            }

            @Override
            public void onFailure() {
                // If the tinted background cannot be applied, the name is still shown, in gray
                // text with no background.
                RemoteCandidateChooserAdapter.this.showPlaceholderName(holder, name);
            }
        });
    }

    private void showPlaceholderName(ContactViewHolder holder, String name) {
        holder.loadingView.setTextColor(ContextCompat.getColor(this.context, R.color.underline_gray));
        holder.loadingView.setSingleLine(true);
        holder.loadingView.setEllipsize(TextUtils.TruncateAt.END);
        holder.loadingView.setText(name);
        holder.loadingView.setBackground(null);
    }

    private void clearAvatar(ContactViewHolder holder) {
        holder.avatarView.setImageBitmap(null);
        // Transparent undoes the white background set when a bitmap was shown in this holder
        // earlier.
        holder.avatarView.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
    }
}
