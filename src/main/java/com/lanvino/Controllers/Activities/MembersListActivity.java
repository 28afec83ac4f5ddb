/*
 * Shows the members of one room and lets the user send a request to add any of them. At setup the
 * list is built from local database rows by matching each room member against every known user,
 * and the adapter shares that list. Tapping add shows loading and calls `sendFRequest`. The
 * service reply reaches `MembersListMessageHandler`, which hides loading and either shows an error
 * toast or marks that user as added in the adapter.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.adapters.MembersListAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Member;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MembersListActivity extends BaseActivity
{
    /**
     * Owned by this activity and handed to the adapter by reference, so `loadMembers` refills it
     * in place and then notifies the adapter.
     */
    private List<UserInfo> members = new ArrayList<>();
    private RecyclerView membersList;
    private MembersListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private String roomId;

    private static class MembersListMessageHandler extends ActivityHandler
    {
        public MembersListMessageHandler(ServiceBoundActivity activity)
        {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg)
        {
            key = toStringOrNull(msg.obj);
            switch (msg.what)
            {
                // For reply 202, any key other than the four error keys is taken as the id of the
                // user who was added.
                case 202: {
                    ((MembersListActivity) activity).showLoading(false);
                    switch (key)
                    {
                        case "err_timeout":
                        case "err_failed_bad_request":
                        case "err_failed":
                            activity.showToast(activity.getString(R.string.main_playVoice_failToast)); //Common fail
                            break;
                        case "err_api_invalid"://Client error: 423
                            activity.showToast(activity.getString(R.string.update_423_toast));
                            break;
                        default: //server success, key == userId
                            ((MembersListActivity) activity).filterMembers(key);
                            activity.showToast(activity.getString(R.string.deepLink_success_toast));
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstances)
    {
        roomId = getIntent().getExtras().getString("room_id");
        setContentView(R.layout.activity_members_list);
        super.onCreate(savedInstances);
    }

    @Override
    protected void setupToolbar()
    {
        setToolbarTitle(getString(R.string.group_memberList_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setActionVisibility(View.GONE);
    }

    @Override
    protected void initViews()
    {
        membersList = (RecyclerView) findView(R.id.members_list);
        setupList();
    }

    @Override
    protected Messenger createReplyMessenger()
    {
        return new Messenger(new MembersListMessageHandler(this));
    }

    @Override
    protected String createClientId()
    {
        return "MembersListActivity";
    }

    private void setupList()
    {
        layoutManager = new LinearLayoutManager(this);
        adapter = new MembersListAdapter(this, members);
        membersList.setLayoutManager(layoutManager); membersList.setAdapter(adapter);
        adapter.setOnMemberAddListener(new MembersListAdapter.OnMemberAddListener() {
            @Override
            public void onMemberAdd(String userId)
            {
                ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.SPREAD_ACTIVE, AnalyticsEvents.EventAction.SPREAD_ACTIVE_MEMBER_LIST, AnalyticsEvents.EventResult.DONE);
                showLoading(true);
                sendFRequest(userId);
            }
        });
        loadMembers();
    }

    private void loadMembers()
    {
        // Clearing first keeps repeated loads from duplicating rows.
        members.clear();
        // keep only the known users that belong to this room
        List<Member> roomMembers = DatabaseHelper.getInstance().getRoomMembersByUser(roomId);
        List<UserInfo> userInfoList =  DatabaseHelper.getInstance().getAllUsers();
        // If either query returns null the list stays empty. Each match adds the `UserInfo`, so a
        // user who matches several room members is added once per match.
        if (userInfoList != null && roomMembers != null) {
            for (Member member : roomMembers) {
                for (UserInfo info : userInfoList) {
                    // The member's user id is compared with the `UserInfo`'s room id field.
                    if (member.getUserId().equals(info.getRoomId())) {
                        members.add(info);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void filterMembers(String userId)
    {
        // Only the adapter's state changes; the `members` list itself is not filtered.
        adapter.markFriendAdded(userId);
    }
}
