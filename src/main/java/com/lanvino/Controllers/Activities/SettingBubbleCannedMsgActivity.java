/*
 * Lets the user manage canned messages held by DatabaseHelper: add one through a dialog, reorder
 * rows by long-press drag and remove rows by swiping. Every load goes through loadCannedMsgs,
 * which reads the database on BackgroundExecutor2 and hands a fresh list to the UI thread. There
 * reloadCannedMsgs copies the fresh list into cannedMsgs, the one list the adapter was built over.
 * An add writes a new entry on the background executor, then triggers the same reload. Drag and
 * swipe edit cannedMsgs in place and notify the adapter.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.adapters.CannedMsgAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Views.NoPredictiveAnimationManager;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.notification.queue.NotificationEntry;
import com.lanvino.notification.queue.NotificationList;

public class SettingBubbleCannedMsgActivity extends BaseActivity {
    private ImageView introImage;
    private View addButton;
    private RecyclerView listView;

    /**
     * The same instance is passed to CannedMsgAdapter, so reloads clear and refill it rather than
     * replacing it; a new list would leave the adapter showing stale rows.
     */
    private NotificationList cannedMsgs = new NotificationList();
    private CannedMsgAdapter adapter;
    private NoPredictiveAnimationManager layoutManager;
    private android.support.v7.widget.helper.ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so it is already in place for whatever the base
        // class does during its own onCreate.
        setContentView(R.layout.activity_setting_bubble_canned_msg);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes the list pick up database changes made while the screen
        // was hidden.
        reloadCannedMsgs();
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.bubbles_canned_response_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setActionVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        introImage = (ImageView) findView(R.id.setting_bubble_canned_msg_intro_image);
        addButton = findView(R.id.setting_bubble_canned_msg_icon_add);
        listView = (RecyclerView) findView(R.id.setting_bubble_canned_msg_list);

        // Plays the intro animation from a drawable resource as a GIF; SOURCE disk caching keeps
        // the original data rather than resized results.
        Glide.with(getApplicationContext())
            .load(Integer.valueOf(R.drawable.chatbubble_quick_reply_2))
            .asGif()
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
            .into(introImage);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogs.showAddCannedMsgDialog(SettingBubbleCannedMsgActivity.this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        // The event is sent for every dialog result, before the text is checked,
                        // so it is logged even when nothing ends up being added.
                        ReportTracker.getInstance().sendEventWithLabel(
                            AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                            AnalyticsEvents.EventAction.OTHER_SETTING_ADD_BUBBLE_CANNED_MSG,
                            AnalyticsEvents.EventLabel.PAGE_BUBBLE_SETTINGS,
                            AnalyticsEvents.EventResult.DONE);

                        // A null bundle or an empty or null text adds nothing and skips the
                        // reload.
                        if (data != null) {
                            final String text = data.getString("canned_msg_text");
                            if (!TextUtils.isEmpty(text)) {
                                BackgroundExecutor2.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationEntry entry = new NotificationEntry();
                                        // The key comes from nextStringId and the position from
                                        // getNextBotId, both read on the background thread
                                        // alongside the insert.
                                        entry.setKey(DatabaseHelper.getInstance().nextStringId());
                                        entry.setTag(text);
                                        entry.setPosition(DatabaseHelper.getInstance().getNextBotId());
                                        DatabaseHelper.getInstance().addBotEntry(entry, new DatabaseHelper.ResultCallback() {
                                            @Override
                                            public void onResult(int resultCode, Object data) {
                                                // The database callback's thread is not fixed here,
                                                // so the toast and reload are posted to the UI
                                                // thread, where views may be touched.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToast(getString(R.string.common_added_toast));
                                                        reloadCannedMsgs();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // IGNORE
                    }
                });
            }
        });
    }

    private void reloadCannedMsgs() {
        loadCannedMsgs(new CannedMsgCallback() {
            @Override
            public void onLoaded(NotificationList msgs) {
                cannedMsgs.clear();
                cannedMsgs.addAll(msgs);

                // Only the first load creates the adapter, layout manager and touch helper. Later
                // loads reuse them and just call adapter.notifyDataSetChanged().
                if (adapter == null) {
                    adapter = new CannedMsgAdapter(SettingBubbleCannedMsgActivity.this, cannedMsgs);
                    // Vertical scrolling is turned off, so the RecyclerView lays out its rows
                    // without scrolling them itself.
                    layoutManager = new NoPredictiveAnimationManager(SettingBubbleCannedMsgActivity.this) {
                        @Override
                        public boolean canScrollVertically() {
                            return false;
                        }
                    };
                    listView.setLayoutManager(layoutManager);
                    listView.setAdapter(adapter);

                    // The touch helper is attached once, on the first load, together with the
                    // adapter; attaching it on every reload would stack several helpers on one
                    // list.
                    touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeCallback);
                    touchHelper.attachToRecyclerView(listView);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Drag directions 3 are UP (1) plus DOWN (2); swipe directions 60 are LEFT (4), RIGHT (8),
     * START (16) and END (32), so a swipe either way removes a row.
     */
    private android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback swipeCallback = new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(3, 60) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            try {
                int oldPos = from.getAdapterPosition();
                int newPos = to.getAdapterPosition();
                // The backing list is swapped first so that, when notifyItemMoved rebinds rows,
                // they read the new order.
                cannedMsgs.swap(oldPos, newPos);
                adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            } catch (Exception ex) {
                // IGNORE
            }
            // Any exception from the swap or the notify is swallowed, and true is still returned,
            // so the drag carries on either way.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            try {
                int pos = viewHolder.getAdapterPosition();
                // Example: with 5 rows, a swipe at position 1 removes that entry, animates its
                // removal, then rebinds from position 1 with count 4 so later rows get their new
                // positions.
                cannedMsgs.removeAt(pos);
                adapter.notifyItemRemoved(pos);
                adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
            } catch (Exception ex) {
                // IGNORE
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press starts a drag, which is what makes the UP/DOWN drag directions
            // reachable.
            return true;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // With no messages, swipe directions drop to 0, so ItemTouchHelper starts no swipe.
            return cannedMsgs.isEmpty() ? 0 : super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Dragging is turned off the same way when the list is empty.
            return cannedMsgs.isEmpty() ? 0 : super.getDragDirs(recyclerView, viewHolder);
        }
    };

    /**
     * Carries a loaded list back to reloadCannedMsgs; onLoaded is always called on the UI thread.
     */
    private interface CannedMsgCallback {
        void onLoaded(NotificationList msgs);
    }

    /**
     * Builds a new list from getBotState, so the caller never shares the database's list, then
     * posts it to the UI thread; with a null callback the read still happens but nothing is
     * delivered.
     */
    private void loadCannedMsgs(final CannedMsgCallback callback) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the activity runs overlapping loads, such as quick repeated resumes,
                // one at a time, and each posts its result in the order it took the lock.
                synchronized (SettingBubbleCannedMsgActivity.this) {
                    final NotificationList msgs = new NotificationList();
                    msgs.addAll(DatabaseHelper.getInstance().getBotState());

                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(msgs);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected Messenger createReplyMessenger() {
        // The Messenger wraps a CannedMsgHandler bound to this activity.
        return new Messenger(new CannedMsgHandler(this));
    }

    @Override
    protected String createClientId() {
        // The client id is the class's simple name as a fixed string.
        return "SettingBubbleCannedMsgActivity";
    }

    private static class CannedMsgHandler extends ActivityHandler {
        public CannedMsgHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            // msg.obj, run through toStringOrNull, is kept in the inherited key field before the
            // switch.
            key = toStringOrNull(msg.obj);
            // The switch has only a default branch, so no msg.what value triggers any action here.
            switch (msg.what) {
                default:
                    break;
            }
        }
    }
}
