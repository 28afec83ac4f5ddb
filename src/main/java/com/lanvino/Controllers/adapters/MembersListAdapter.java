/*
 * Lists the members of a room with a photo, a name, and one status view: blocked, friend, or an
 * add button. The add button only reports the member's room id to the OnMemberAddListener. After
 * the caller adds the friend, markFriendAdded updates the matching UserInfo, saves it through
 * DatabaseHelper and rebinds the list. The database result then reaches resultCallback, which
 * broadcasts an intent with the user id.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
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
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MembersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private List<UserInfo> members = new ArrayList<>();
    private OnMemberAddListener addListener;
    /**
     * Turns database results into broadcasts carrying the id string passed in args. Action type
     * 201 sends action_notify_new_user and 202 sends action_notify_update_user; any other type is
     * ignored.
     */
    private final DatabaseHelper.ResultCallback resultCallback = new DatabaseHelper.ResultCallback() {
        @Override
        public void onResult(int actionType, Object args) {
            String id;
            IntentBuilder intentBuilder = null;

            switch (actionType) {
                case 201:
                    id = (String) args;
                    intentBuilder = new IntentBuilder("action_notify_new_user").putString("user_id", id);
                    BroadcastSender.sendIntent(context, intentBuilder);
                    break;

                case 202:
                    id = (String) args;
                    intentBuilder = new IntentBuilder("action_notify_update_user").putString("user_id", id);
                    BroadcastSender.sendIntent(context, intentBuilder);
                    break;
            }
        }
    };

    public MembersListAdapter(Context context, List<UserInfo> members) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.members = members;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_members_list_item, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        MemberViewHolder holder = (MemberViewHolder) rvHolder;

        final UserInfo member = members.get(position);

        //Photo
        Glide.with(context).load(member.getPhoto()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.photo);

        //Name
        holder.nameView.setText(member.getName());

        // A privacy level of 1 marks the member as blocked and a notify level of 1 marks them as a
        // friend. Blocked is checked first, so a member with both shows only the blocked label.
        boolean isBlocked = member.getPrivacyLevel().intValue() == 1;
        boolean isFriend = member.getNotifyLevel().intValue() == 1;

        if (isBlocked) {
            holder.blockedText.setVisibility(View.VISIBLE);
            holder.friendText.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.GONE);
        } else if (isFriend) {
            holder.blockedText.setVisibility(View.GONE);
            holder.friendText.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
        } else {
            holder.blockedText.setVisibility(View.GONE);
            holder.friendText.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            // Only members who are neither blocked nor friends get a click handler. It reports the
            // member's room id, which markFriendAdded later matches on.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (addListener != null) {
                        addListener.onMemberAdd(member.getRoomId());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    /**
     * An empty or null id does nothing. Each member whose room id matches gets notifications
     * turned on and is saved through addUser with resultCallback, and the list is rebound. If two
     * members share a room id, both are saved and the list is rebound once per match.
     */
    public void markFriendAdded(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            for (UserInfo user : members) {
                if (userId.equals(user.getRoomId())) {
                    user.setNotifyOn(true);
                    DatabaseHelper.getInstance().addUser(user, resultCallback);

                    notifyDataSetChanged();
                }
            }
        }
    }

    public void setOnMemberAddListener(OnMemberAddListener listener) {
        this.addListener = listener;
    }

    /**
     * Receives the room id of the member whose add button was tapped.
     */
    public static interface OnMemberAddListener {
        public void onMemberAdd(String userId);
    }

    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView photo;
        TextView nameView;
        View blockedText;
        View friendText;
        View addButton;

        MemberViewHolder(View itemView) {
            super(itemView);
            photo = (RoundedImageView) itemView.findViewById(R.id.members_list_item_photo);
            nameView = (TextView) itemView.findViewById(R.id.members_list_item_name);
            blockedText = itemView.findViewById(R.id.members_list_text_blocked);
            friendText = itemView.findViewById(R.id.members_list_text_friend);
            addButton = itemView.findViewById(R.id.members_list_btn_add);
        }
    }
}
