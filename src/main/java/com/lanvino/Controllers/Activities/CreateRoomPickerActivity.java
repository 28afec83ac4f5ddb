/*
 * Lets the user pick friends from the local database and create a group room with them. Friends
 * are loaded on a background executor and handed back on the UI thread, where they refill the
 * shared rooms list that the adapter displays. The toolbar action sends the adapter's selected ids
 * to RoomApi.createRoom. Known error codes hide the loading indicator and show a toast, while any
 * other reply calls sendLRequest with the stored sync-all timestamp. Replies from the bound
 * service reach CreateRoomMessageHandler, which closes the picker on a what-801 message with an
 * empty key and otherwise reports the error.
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
import com.lanvino.Controllers.adapters.CreateRoomPickerAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.api.RoomApi;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class CreateRoomPickerActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private View emptyView;
    private LinearLayoutManager layoutManager;
    private CreateRoomPickerAdapter adapter;
    /**
     * The adapter is built around this same list object, so every load clears and refills it in
     * place instead of replacing it.
     */
    private List<UserInfo> rooms = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_create_room_picker);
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
                // The adapter is created only when the first load in showRooms finishes, so a tap
                // before then does nothing.
                if (adapter == null) {
                    return;
                }
                // The event value is the number of members picked, for example 3 for three checked
                // friends.
                ReportTracker.getInstance().sendEventWithValue(
                        AnalyticsEvents.EventCategory.GROUP_GROWING,
                        AnalyticsEvents.EventAction.GROUP_GROWING_CREATE,
                        AnalyticsEvents.EventResult.DONE,
                        adapter.getSelectedIds().size());

                // The failure branches below and the 801 message handler are the places that turn
                // the indicator off again.
                showLoading(true);

                // The room is sent with an empty name and a default image name. The reply object
                // is cast to String, so the callback expects a String result code.
                RoomApi.createRoom("",
                        "default_group.png",
                        adapter.getSelectedIds(),
                        new OneTalkServer.ReplyCallback() {
                            @Override
                            public void onResult(int opId, Object responseObj) {
                                // The reply must be a non-null String, because a switch on a null
                                // String throws.
                                switch ((String) responseObj) {
                                    case "err_timeout":
                                    case "err_failed_bad_request":
                                    case "err_failed":
                                        showLoading(false);
                                        showToast(CreateRoomPickerActivity.this.getString(R.string.main_playVoice_failToast));
                                        break;
                                    case "err_api_invalid":
                                        showLoading(false);
                                        showToast(CreateRoomPickerActivity.this.getString(R.string.update_423_toast));
                                        break;
                                    // Any reply other than the four listed error codes counts as
                                    // success and starts a sync from the last stored sync-all
                                    // timestamp. The loading indicator is left showing on this
                                    // path.
                                    default:
                                        sendLRequest(AppPreferences.getInstance().getApiSyncAllTs());
                                }
                            }
                        });
            }
        });
    }

    @Override
    protected void initViews() {
        emptyView = findView(R.id.create_room_picker_list_empty);
        recyclerView = (RecyclerView) findView(R.id.create_room_picker_list);
        showRooms();
    }

    /**
     * The first completed load creates the layout manager and adapter. Later loads only call
     * notifyDataSetChanged, since the adapter already holds the rooms list. For example, zero
     * friends leaves rooms empty and shows the empty view.
     */
    private void showRooms() {
        loadRooms(new RoomsLoadedCallback() {
            @Override
            public void onLoaded(List<UserInfo> rooms) {
                CreateRoomPickerActivity.this.rooms.clear();
                // A null list leaves rooms empty, which makes the empty view visible below.
                if (rooms != null) {
                    CreateRoomPickerActivity.this.rooms.addAll(rooms);
                }
                if (adapter == null) {
                    layoutManager = new LinearLayoutManager(CreateRoomPickerActivity.this);
                    adapter = new CreateRoomPickerAdapter(CreateRoomPickerActivity.this, CreateRoomPickerActivity.this.rooms);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                emptyView.setVisibility(CreateRoomPickerActivity.this.rooms.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Runs the database query on BackgroundExecutor2 and posts the result to the UI thread with
     * runOnUiThread. A null query result becomes an empty list, so the callback never receives
     * null.
     */
    private void loadRooms(final RoomsLoadedCallback callback) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the activity makes overlapping loads run one after another.
                synchronized (CreateRoomPickerActivity.this) {
                    final List<UserInfo> friends = new ArrayList<>();

                    List<UserInfo> fetchedFriends = DatabaseHelper.getInstance().getUsersExcludingBlocked(false);
                    if (fetchedFriends != null) {
                        friends.addAll(fetchedFriends);
                    }

                    if (callback != null) {
                        CreateRoomPickerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(friends);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected Messenger createReplyMessenger() {
        // Replies from the bound service are routed to CreateRoomMessageHandler, which receives
        // this activity through the ActivityHandler constructor.
        return new Messenger(new CreateRoomMessageHandler(this));
    }

    @Override
    protected String createClientId() {
        return "CreateRoomPickerActivity";
    }

    private static class CreateRoomMessageHandler extends ActivityHandler {
        public CreateRoomMessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity serviceBoundActivity, Message msg) {
            // Stores the message object's string form in the inherited key field before the code
            // is checked.
            key = toStringOrNull(msg.obj);
            switch (msg.what) {
                // TextUtils.isEmpty treats both null and "" as empty, so either value means
                // success and finishes the activity.
                case 801:
                    if (TextUtils.isEmpty(key)) {
                        serviceBoundActivity.finish();
                    } else {
                        ((BaseActivity) serviceBoundActivity).showLoading(false);
                        // The indicator has already been hidden above. Keys other than the four
                        // listed ones get no toast.
                        switch (key) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                                serviceBoundActivity.showToast(serviceBoundActivity.getString(R.string.main_playVoice_failToast));
                                break;
                            case "err_api_invalid":
                                serviceBoundActivity.showToast(serviceBoundActivity.getString(R.string.update_423_toast));
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * loadRooms always calls onLoaded on the UI thread and always passes a non-null list.
     */
    private interface RoomsLoadedCallback {
        void onLoaded(List<UserInfo> rooms);
    }
}
