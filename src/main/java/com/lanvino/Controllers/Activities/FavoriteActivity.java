/*
 * Shows the default favorite video list and lets the user reorder it by long-press drag,
 * unfavorite items by swiping, and shuffle-play every item. loadFavorites reads the list, or
 * creates it, on a background thread and copies it into the favorites Playlist on the UI thread.
 * refreshList then binds the adapter and swipe helper and updates the empty state and the title
 * count. A broadcast receiver reloads the list on add and remove notifications; it is registered
 * in onCreate and onRestart and unregistered in onStop. onStop also uploads a snapshot of a
 * non-empty list in the background and reports upload failures through errorCallback.
 */
package com.lanvino.Controllers.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.adapters.FavoriteListAdapter;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.api.FavoriteRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Playlist;
import com.lanvino.model.PlaylistItem2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class FavoriteActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FavoriteListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private View emptyView;

    /**
     * This is the single Playlist the adapter holds, so loads copy data into it rather than
     * assigning a new object.
     */
    private Playlist favorites = new Playlist();

    /**
     * Passed to unfavoriteItem. The payload shape depends on opId: 102 carries an Object[] of list
     * id and PlaylistItem2, and 103 carries a String[] of list id and object id. Both branches
     * refresh the list and update FloatingPlayer, with true and the item's id for 102 and false
     * and the object id for 103.
     */
    private DatabaseHelper.ResultCallback playbackListener = new DatabaseHelper.ResultCallback() {
        private String listId;
        private String objectId;
        private PlaylistItem2 item;

        @Override
        public void onResult(int opId, Object obj) {
            switch (opId) {
                case 102:
                    listId = (String) ((Object[]) obj)[0];
                    item = (PlaylistItem2) ((Object[]) obj)[1];
                    FavoriteActivity.this.refreshList();
                    FloatingPlayer.updateCurrentVideoState(true, item.getId());
                    break;
                case 103:
                    listId = ((String[]) obj)[0];
                    objectId = ((String[]) obj)[1];
                    FavoriteActivity.this.refreshList();
                    FloatingPlayer.updateCurrentVideoState(false, objectId);
                    break;
            }
        }
    };

    /**
     * Both actions reload the whole list from the database rather than applying the single change.
     * Any exception, including a switch on a null action, is caught and printed.
     */
    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        private String listId;
        private String objectId;
        private PlaylistItem2 item;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "action_notify_add_object_to_favorite_list":
                        listId = intent.getStringExtra("favorite_list_id");
                        item = (PlaylistItem2) intent.getParcelableExtra("favorite_object");
                        FavoriteActivity.this.loadFavorites();
                        break;
                    case "action_notify_remove_object_from_favorite_list":
                        listId = intent.getStringExtra("favorite_list_id");
                        objectId = intent.getStringExtra("favorite_object_id");
                        FavoriteActivity.this.loadFavorites();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Shows the generic failure toast. It is shared by unfavoriteItem and the onStop upload.
     */
    private Playlist.OnFinished errorCallback = new Playlist.OnFinished() {
        @Override
        public void onDone() {
            showToast(FavoriteActivity.this.getString(R.string.main_playVoice_failToast));
        }
    };

    private ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            // makeMovementFlags takes the drag flags as its first argument and the swipe flags as
            // its second.
            return makeMovementFlags(3, 60);
        }


        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder fromViewHolder,
                              RecyclerView.ViewHolder toViewHolder) {
            try {
                // The playlist is swapped before the adapter is notified, so the view matches the
                // data. Exceptions from either call are swallowed, and the method still returns
                // true.
                favorites.swapItems(fromViewHolder.getAdapterPosition(), toViewHolder.getAdapterPosition());
                adapter.notifyItemMoved(fromViewHolder.getAdapterPosition(), toViewHolder.getAdapterPosition());
            } catch (Exception e) {

            }

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            try {
                // The position is read once, before the playlist changes, and reused for both
                // notifications. notifyItemRangeChanged then rebinds every row from that position
                // to the end.
                int position = viewHolder.getAdapterPosition();
                favorites.unfavoriteItem(position, playbackListener, errorCallback);
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position,
                        adapter.getItemCount());
                updateEmptyState();
            } catch (Exception e) {

            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Reordering starts from a long press; swipes use the swipe flags from
            // getMovementFlags.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_favorite);
        super.onCreate(savedInstanceState);

        // onStop unregisters the receiver, so onRestart registers it again to keep one
        // registration per visible period.
        registerFavoriteReceiver();
    }

    @Override
    protected void setupToolbar() {
        // The title shows a count of "0" until the first refreshList replaces it with the real
        // size.
        setToolbarTitle(String.format(getString(R.string.favorite_list_title), "0"));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteActivity.this.finish();
            }
        });

        // The shuffle control uses the right text button instead of the action button.
        setActionVisibility(View.GONE);
        setRightTextButtonText(R.string.shuffle_play);
        setRightTextButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(
                        AnalyticsEvents.EventCategory.FAVORITE_LIST_ON_DEMAND,
                        AnalyticsEvents.EventAction.FAVORITE_LIST_ON_DEMAND_PLAY_RANDOM,
                        AnalyticsEvents.EventResult.DONE);

                {
                    // Items are copied into a new list so shuffling leaves the favorites order
                    // unchanged. Each item is cast to YouTubeVideo, so every entry must be of that
                    // type.
                    ArrayList<YouTubeVideo> shuffledVideos = new ArrayList<>();
                    for (int i = 0; i < FavoriteActivity.this.favorites.getItems().size(); ++i) {
                        shuffledVideos.add((YouTubeVideo) FavoriteActivity.this.favorites.getItem(i));
                    }
                    // Seeding Random with nanoTime gives each tap a different order.
                    long nanotime = System.nanoTime();
                    Collections.shuffle(shuffledVideos, new Random(nanotime));
                    FloatingPlayer.startPlayerWithType(FavoriteActivity.this,
                            YouTubeHelper.VideoType.TYPE_FAVORITE_LIST,
                            shuffledVideos);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.favorite_list);
        emptyView = findView(R.id.favorite_empty_view);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        registerFavoriteReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the activity was not visible.
        loadFavorites();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An empty list is never uploaded. The copy is taken on the UI thread, so the background
        // upload works on fixed data even if favorites changes afterwards.
        if (!favorites.isEmpty()) {
            final Playlist snapshot = new Playlist();
            snapshot.copyFrom(favorites);
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    FavoriteRequests.addFavorite(snapshot.getListId(),
                            snapshot.getJson(),
                            new OneTalkServer.ReplyCallback() {
                                @Override
                                public void onResult(int opId, Object responseObj) {
                                    String errorCode = (String) responseObj;
                                    // A null or empty code means success. The three failure codes
                                    // trigger the toast, while err_api_invalid and any unlisted
                                    // code are ignored.
                                    if (!TextUtils.isEmpty(errorCode)) {
                                        switch (errorCode) {
                                            case "err_timeout":
                                            case "err_failed_bad_request":
                                            case "err_failed":
                                                if (errorCallback != null) {
                                                    errorCallback.onDone();
                                                }
                                                break;
                                            case "err_api_invalid":
                                                break;
                                        }
                                    }
                                }
                            });
                }
            });
        }

        // Unregistering here pairs with the registration in onCreate or onRestart.
        unregisterFavoriteReceiver();
    }

    /**
     * Both filters register the same receiver object. Registration exceptions are ignored.
     */
    private void registerFavoriteReceiver() {
        try {
            registerReceiver(favoriteReceiver,
                    new IntentFilter("action_notify_add_object_to_favorite_list"));
            registerReceiver(favoriteReceiver,
                    new IntentFilter("action_notify_remove_object_from_favorite_list"));
        } catch (Exception e) {

        }
    }

    private void unregisterFavoriteReceiver() {
        try {
            // unregisterReceiver throws if the receiver is not registered, and that exception is
            // swallowed here.
            unregisterReceiver(favoriteReceiver);
        } catch (Exception e) {

        }
    }

    private void loadFavorites() {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Playlist playlist = DatabaseHelper.getInstance()
                        .getFavoriteList("default_video_list");

                // When nothing is stored under the fixed id, an empty video playlist is created
                // and saved, so later loads find it.
                if (playlist == null) {
                    playlist = new Playlist();
                    playlist.setListId("default_video_list");
                    playlist.setType(Playlist.PlaylistType.TYPE_VIDEO);
                    DatabaseHelper.getInstance().saveFavoriteList(playlist);
                }

                // The loaded list is copied into the same favorites object on the UI thread,
                // because the adapter keeps that reference.
                final Playlist loaded = playlist;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FavoriteActivity.this.favorites.copyFrom(loaded);
                        FavoriteActivity.this.refreshList();
                    }
                });
            }
        });
    }

    /**
     * Posts its work to the UI thread, so it can be called from callbacks on any thread. The
     * adapter and ItemTouchHelper are created only on the first call. The title is formatted with
     * the item count, for example "5" for five items.
     */
    private void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FavoriteActivity.this.favorites.writeDebugLog("FavoriteActivity");
                if (adapter == null) {
                    layoutManager = new LinearLayoutManager(FavoriteActivity.this);
                    adapter = new FavoriteListAdapter(FavoriteActivity.this, FavoriteActivity.this.favorites);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);

                    itemTouchHelper = new ItemTouchHelper(swipeCallback);
                    itemTouchHelper.attachToRecyclerView(recyclerView);
                } else {
                    adapter.notifyDataSetChanged();
                }

                updateEmptyState();

                setToolbarTitle(String.format(FavoriteActivity.this.getString(R.string.favorite_list_title),
                        FavoriteActivity.this.favorites.getItems().size()+ ""));

            }
        });
    }

    /**
     * A null or empty playlist shows the empty view and hides the shuffle button; otherwise the
     * reverse.
     */
    private void updateEmptyState() {
        if (favorites != null && !favorites.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            setRightTextButtonVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            setRightTextButtonVisibility(View.GONE);
        }
    }

    @Override
    protected Messenger createReplyMessenger() {
        return new Messenger(new FavoriteMessageHandler(this));
    }

    @Override
    protected String createClientId() {
        return "FavoriteActivity";
    }

    private static class FavoriteMessageHandler extends ActivityHandler {

        public FavoriteMessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            // Sets the inherited key field, but no message code triggers any action.
            key = toStringOrNull(msg.obj);
            int what = msg.what;
        }
    }
}
