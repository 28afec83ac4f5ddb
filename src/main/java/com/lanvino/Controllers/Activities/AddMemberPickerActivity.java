/*
 * Lets the user pick contacts to add to the room whose id comes in the "room_id" extra. Contacts
 * and the room's current members are read from DatabaseHelper on a background executor and handed
 * on the UI thread to an AddMemberAdapter built over the activity's own lists. The toolbar action
 * sends the adapter's selected ids with RoomApi.addRoomMembers while showing a loading state; an
 * error code in that reply hides it with a toast, and any other reply calls sendLRequest with the
 * stored sync-all timestamp. Replies reaching AddMemberHandler with opcode 801 finish the screen
 * when their key is empty, or hide loading and toast on a known error.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.adapters.AddMemberAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.api.RoomApi;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Member;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class AddMemberPickerActivity extends BaseActivity {
    /**
     * Static, so it holds no implicit reference to the activity; the activity is passed into
     * handleActivityMessage instead.
     */
    private static class AddMemberHandler extends ActivityHandler {
        public AddMemberHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            // key is a field of ActivityHandler, so it keeps the last reply's code.
            key = toStringOrNull(msg.obj);
            int opCode = msg.what;
            // A null or empty key means the request succeeded.
            boolean isSuccess = TextUtils.isEmpty(key);
            switch (opCode) {
                case 801:
                    if (isSuccess) {
                        activity.finish();
                    } else {
                        ((BaseActivity) activity).showLoading(false);
                        // Error codes other than these four leave the loading hidden without a
                        // toast.
                        switch (key) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                                activity.showToast(activity.getString(R.string.main_playVoice_failToast));
                                break;
                            case "err_api_invalid":
                                activity.showToast(activity.getString(R.string.update_423_toast));
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * These two lists are shared with the adapter by reference, so reloads clear and refill them
     * in place instead of replacing them.
     */
    private List<UserInfo> contacts = new ArrayList<>();
    private List<Member> groups = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private RecyclerView recyclerView;
    private AddMemberAdapter adapter;
    private String roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getExtras() is null for an intent without extras, so this screen must be started with a
        // "room_id" extra.
        roomId = getIntent().getExtras().getString("room_id");
        setContentView(R.layout.activity_add_member_picker);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.group_addMember_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter exists only after the first load completes, so a tap before then
                // does nothing.
                if (adapter == null) {
                    return;
                }
                // The event value is the number of selected ids, e.g. 3 when three contacts were
                // ticked.
                ReportTracker.getInstance().sendEventWithValue(AnalyticsEvents.EventCategory.GROUP_GROWING,
                        AnalyticsEvents.EventAction.GROUP_GROWING_ADD_MEMBER,
                        AnalyticsEvents.EventResult.DONE,
                        adapter.getSelectedIds().size());
                showLoading(true);
                RoomApi.addRoomMembers(roomId, adapter.getSelectedIds(), new OneTalkServer.ReplyCallback() {
                    @Override
                    public void onResult(int resultCode, Object obj) {
                        String errCode = (String) obj;
                        switch (errCode) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                                showLoading(false);
                                showToast(getString(R.string.main_playVoice_failToast));
                                break;
                            case "err_api_invalid":
                                showLoading(false);
                                showToast(getString(R.string.update_423_toast));
                                break;
                            default:
                                // Success keeps the loading state visible; the screen closes only
                                // when AddMemberHandler receives opcode 801 with an empty key.
                                sendLRequest(AppPreferences.getInstance().getApiSyncAllTs());
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initViews() {
        emptyView = findView(R.id.add_member_picker_list_empty);
        recyclerView = (RecyclerView) findView(R.id.add_member_picker_list);
        loadMembers();
    }

    private void loadMembers() {
        loadMembersAsync(new MembersLoadedCallback() {
            @Override
            public void onMembersLoaded(List<UserInfo> contactList, List<Member> groupMemberList) {
                contacts.clear();
                groups.clear();
                if (contactList != null) {
                    contacts.addAll(contactList);
                }
                if (groupMemberList != null) {
                    groups.addAll(groupMemberList);
                }
                // The adapter and layout manager are created on the first load only; later loads
                // just notify the existing adapter.
                if (adapter == null) {
                    layoutManager = new LinearLayoutManager(AddMemberPickerActivity.this);
                    adapter = new AddMemberAdapter(AddMemberPickerActivity.this, contacts, groups);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // The empty view and the action depend only on contacts; room members alone do not
                // count.
                if (contacts.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    setActionVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    setActionVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadMembersAsync(final MembersLoadedCallback callback) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the activity keeps two background loads from reading at the same
                // time; the posted UI callback runs on the UI thread and does not hold this lock.
                synchronized (AddMemberPickerActivity.this) {
                    final List<UserInfo> contactList = DatabaseHelper.getInstance().getUsersExcludingBlocked(false);
                    final List<Member> groupMemberList = DatabaseHelper.getInstance().getRoomMembers(roomId);
                    if (callback != null) {
                        // Delivered through runOnUiThread because the callback touches views and
                        // the adapter.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMembersLoaded(contactList, groupMemberList);
                            }
                        });
                    }
                }
            }
        });
    }

    private interface MembersLoadedCallback {
        void onMembersLoaded(List<UserInfo> contactList, List<Member> groupMemberList);
    }

    @Override
    protected Messenger createReplyMessenger() {
        // Each call wraps a new AddMemberHandler bound to this activity.
        return new Messenger(new AddMemberHandler(this));
    }

    @Override
    protected String createClientId() {
        return "AddMemberPickerActivity";
    }
}
