/*
 * Shows a pickable list of UserInfo entries, each with a photo, a display name and a tap-to-toggle
 * selector. The room ids of toggled rows are kept in selectedIds, which the caller reads back
 * through getSelectedIds. A row hides its selector and shows an explanatory string instead when
 * the friend's status is 1, or when the existing member list holds a match whose role is 1.
 * Selection state lives in the adapter rather than in the views, so it survives row recycling.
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
import com.lanvino.model.Member;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class AddMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Rows to show; this may be null, which getItemCount treats as empty. The constructor replaces
     * all three initial lists with its arguments, so the empty initial lists never reach a bind.
     */
    private List<UserInfo> members = new ArrayList<>();
    /**
     * Room ids of rows the user has toggled on, in tap order, handed out live by getSelectedIds.
     * Each id appears at most once, because a tap either removes an id that is present or adds one
     * that is missing.
     */
    private List<String> selectedIds = new ArrayList<>();
    private List<Member> existing = new ArrayList<>();

    public AddMemberAdapter(Context context, List<UserInfo> friendsWithoutPendingMember, List<Member> existingMembers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.members = friendsWithoutPendingMember;
        this.existing = existingMembers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new AddMemberHolder(inflater.inflate(R.layout.activity_add_member_picker_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AddMemberHolder.
        final AddMemberHolder holder = (AddMemberHolder) viewHolder;
        final UserInfo friend = members.get(position);

        // photo
        Glide.with(this.context)
                .load(friend.getPhoto())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.photo);

        // name
        holder.nameView.setText(friend.getDisplayName());

        // selector
        final boolean selected = selectedIds.contains(friend.getRoomId());
        // The colour is recomputed from selectedIds on every bind, so a reused holder never keeps
        // the previous row's green or gray.
        holder.selector.setTextColor(this.context.getResources().getColor(selected ? R.color.gela_green_btn : R.color.gela_gray_btn));
        holder.selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is re-read at tap time instead of using the bind-time flag, which goes
                // stale after an earlier tap on the same row without a rebind.
                final boolean wasSelected = selectedIds.contains(friend.getRoomId());
                boolean isSelected = !wasSelected;
                holder.selector.setTextColor(context.getResources().getColor(isSelected ? R.color.gela_green_btn : R.color.gela_gray_btn));

                // Only this row's colour changes and no notify call is made, since no other row
                // depends on this toggle.
                if (wasSelected) {
                    selectedIds.remove(friend.getRoomId());
                } else {
                    selectedIds.add(friend.getRoomId());
                }
            }
        });

        // Status is a boxed Integer, so the null check comes first to avoid unboxing null. Status
        // 1 takes priority over the already-added check, and both disabled cases hide the selector
        // while its listener stays attached.
        Integer status = friend.getStatus();
        if (status != null && status == 1) {
            holder.disabledText.setText(this.context.getString(R.string.group_addMember_notInstall));
            holder.disabledText.setVisibility(View.VISIBLE);
            holder.selector.setVisibility(View.GONE);
        } else if (isAlreadyAdded(friend.getRoomId())) {
            holder.disabledText.setText(this.context.getString(R.string.group_addMember_added));
            holder.disabledText.setVisibility(View.VISIBLE);
            holder.selector.setVisibility(View.GONE);
        } else {
            // Both views are reset explicitly, because a reused holder may arrive in the disabled
            // state left by another friend.
            holder.disabledText.setVisibility(View.GONE);
            holder.selector.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.members == null ? 0 : this.members.size();
    }

    /**
     * Linear scan of the existing members. The first member whose user id equals the given id
     * decides the result: true only when that member's role equals 1. A match with any other role
     * returns false at once, and later entries with the same id are never checked.
     */
    private boolean isAlreadyAdded(String userId) {
        for (Member member : existing) {
            if (member.getUserId().equals(userId))
                return member.getRole().equals(1);
        }
        return false;
    }

    private static class AddMemberHolder extends RecyclerView.ViewHolder {
        RoundedImageView photo;
        TextView nameView;
        FontIcon selector;
        TextView disabledText;

        public AddMemberHolder(View itemView) {
            super(itemView);
            photo = (RoundedImageView) itemView.findViewById(R.id.add_member_picker_item_photo);
            nameView = (TextView) itemView.findViewById(R.id.add_member_picker_item_name);
            selector = (FontIcon) itemView.findViewById(R.id.add_member_picker_item_selector);
            disabledText = (TextView) itemView.findViewById(R.id.add_member_picker_item_disable_select_text);
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so later taps keep changing what the caller
     * holds.
     */
    public List<String> getSelectedIds() {
        return this.selectedIds;
    }
}
