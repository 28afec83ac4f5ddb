/*
 * Handles Firebase push messages. A message with a notification payload only shows a start
 * notification. Otherwise the string form of the data map is matched against three control
 * commands: full sync, forced logout and clearing the stored account. Anything else is parsed as a
 * chat Message2, stored, shown in a chat notification once its sender and room are in the
 * database, and possibly auto-played. The shared listener turns database result codes into local
 * broadcasts and is passed to every sync and insert, so the rest of the app hears about the
 * changes.
 */
package com.lanvino.Controllers.Services.Firebase;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.NotificationHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.api.SyncApi;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reassigned by every data message that reaches the chat branch.
     */
    private Message2 talkMessage;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);


        // getData returns a Map, and its toString gives the brace form that handleMessage matches:
        // data with the single pair sync=all becomes "{sync=all}". Any extra key changes the
        // string and sends the message down the chat path.
        String messageBody = remoteMessage.getData().toString();
        handleMessage(remoteMessage, messageBody);
    }

    /**
     * Maps each database result code to one broadcast action and the payload that action carries.
     * Codes 1 and 2 carry a Message2, codes 4, 2xx and 3xx carry a String id, and 401 and 402
     * carry a two-element array. Any other code sends nothing.
     */
    private final DatabaseHelper.ResultCallback listener = new DatabaseHelper.ResultCallback() {
        @Override
        public void onResult(int code, Object results) {
            Message2 message = null;
            String id = null;
            String[] ids = null;
            IntentBuilder builder = null;

            switch (code) {
                case 1:
                    message = (Message2) results;
                    builder = new IntentBuilder("action_notify_new_message")
                            .putParcelable("talk_message", message);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 2:
                    message = (Message2) results;
                    builder = new IntentBuilder("action_notify_message_changed")
                            .putParcelable("talk_message", message);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 4:
                    id = (String) results;
                    builder = new IntentBuilder("action_notify_status_message_changed")
                            .putString("room_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 201:
                    id = (String) results;
                    builder = new IntentBuilder("action_notify_new_user")
                            .putString("user_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 202:
                    id = (String) results;
                    builder = new IntentBuilder("action_notify_update_user")
                            .putString("user_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 203:
                    id = (String) results;
                    builder = new IntentBuilder("action_notify_delete_user")
                            .putString("user_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 301:
                    id = (String) results;
                    builder = new IntentBuilder("action_notify_new_room")
                            .putString("room_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 302:
                    id = (String) results;
                    builder = new IntentBuilder("action_notify_update_room")
                            .putString("room_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 303:
                    id = (String) results;
                    builder = new IntentBuilder("action_notify_delete_room")
                            .putString("room_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 401:
                    ids = (String[]) results;
                    // Element 0 is the room id and element 1 the user id.
                    String room = ids[0];
                    id = ids[1];
                    builder = new IntentBuilder("action_notify_new_room_member")
                            .putString("room_id", room)
                            .putString("user_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
                case 402:
                    ids = (String[]) results;
                    String room1 = ids[0];
                    id = ids[1];
                    builder = new IntentBuilder("action_notify_delete_room_member")
                            .putString("room_id", room1)
                            .putString("user_id", id);
                    BroadcastSender.sendIntent(MyFirebaseMessagingService.this, builder);
                    break;
            }
        }
    };

    /**
     * Internal action ids for the three control strings; anything else goes to the default chat
     * branch.
     */
    private static final int ACTION_SYNC_ALL = 0;
    private static final int ACTION_LOGOUT = 1;
    private static final int ACTION_ACCOUNT_EXPIRED = 2;

    private void handleMessage(RemoteMessage remoteMessage, String control) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification payload takes precedence, and the data map is then ignored entirely.
        if (notification != null) {
            NotificationHelper.showStartNotification(notification);
        } else if (!TextUtils.isEmpty(control)) {
            // -1 matches none of the action cases, which routes the message to the default chat
            // branch.
            int action = -1;
            switch (control) {
                case "{sync=all}":
                    action = ACTION_SYNC_ALL;
                    break;
                case "{logout=force}":
                    action = ACTION_LOGOUT;
                    break;
                case "{account=rebind}":
                    action = ACTION_ACCOUNT_EXPIRED;
            }
            switch (action) {
                case ACTION_SYNC_ALL: {
                    // Syncs from the last stored sync timestamp, reports each change through
                    // listener and passes no completion callback.
                    String since = AppPreferences.getInstance().getApiSyncAllTs();
                    SyncApi.sync(since, listener, null);
                    break;
                }
                case ACTION_LOGOUT: {
                    // Runs only for a logged-in user, so a repeated logout push does nothing. It
                    // wipes the message, user, room and member tables and all preferences. It
                    // reopens MainActivity with the start-page action only in the foreground, then
                    // shows a logout notification and clears the root directory.
                    if (UserProfileStore.hasUserId()) {
                        DatabaseHelper.getInstance().deleteAllMessages();
                        DatabaseHelper.getInstance().deleteAllUsers();
                        DatabaseHelper.getInstance().deleteAllRooms();
                        DatabaseHelper.getInstance().deleteAllRoomMembers();
                        DatabaseHelper.getInstance().purgeRoomMembers();

                        AppPreferences.getInstance().clearAll();

                        boolean isForeground = OneTalkApplication.isInForeground();
                        if (isForeground) {
                            Intent intent = new Intent("action_launch_start_page");
                            intent.setClass(this, MainActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required because a Service, not an
                            // Activity, starts this intent.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        NotificationHelper.showLogoutNotification();

                        FileUtils.clearRootDirectory();
                    }
                    break;
                }
                // Only clears the stored account; no local data is deleted.
                case ACTION_ACCOUNT_EXPIRED: {
                    UserProfileStore.setAccount(null);
                    break;
                }
                default: {
                    try {
                        // Round-trips the data map through JSON so Gson can fill Message2 from its
                        // string fields. Any exception in this branch lands in the catch below and
                        // is only printed.
                        String message = GsonHelper.toJson(remoteMessage.getData());
                        talkMessage = GsonHelper.fromJson(message, Message2.class);
                        // A null parse result skips storage, notification and auto-play.
                        if (talkMessage != null) {
                            talkMessage.setEndOffset(1);
                            talkMessage.setStartOffset(0);

                            // A negative result skips the notification; the auto-play check
                            // further down does not look at this result.
                            long result = DatabaseHelper.getInstance().addMessage(talkMessage, listener);

                            // Messages flagged as sent by this user are stored but never notified.
                            if (!talkMessage.isSentByMe() && result >= 0) {
                                String messsageText = "";
                                String override = "";

                                // Builds the text body for each message type, and a type without a
                                // case leaves it empty. override is set only for shared videos,
                                // where one of two strings is picked by whether the room id is a
                                // group room id. A null type makes the switch throw, and the outer
                                // catch absorbs it.
                                switch (talkMessage.getType2()) {
                                    case TYPE_YOUTUBE_VIDEO:
                                        override = getString(RoomUtils.isRoomId(talkMessage.getRoomId()) ?
                                                                     R.string.song_share_main_noti_group :
                                                                     R.string.song_share_main_noti_fri);
                                        ArrayList<YouTubeVideo> youtubeVideos = talkMessage.getYoutubeVideos();
                                        messsageText = (youtubeVideos != null && !youtubeVideos.isEmpty()) ?
                                                youtubeVideos.get(0).getTitle() : "";
                                        break;
                                    case TYPE_TEXT:
                                        messsageText = talkMessage.getText();
                                        break;
                                    case TYPE_AUDIO:
                                        messsageText = !TextUtils.isEmpty(talkMessage.getAudioText()) ?
                                                talkMessage.getAudioText() : talkMessage.getText();
                                        break;
                                    case TYPE_AUDIO_ONLY:
                                        messsageText = getString(R.string.onlyVoice_main);
                                        break;
                                    case TYPE_IMAGE_ONLY:
                                        messsageText = getString(R.string.onlyImg_main);
                                        break;
                                }

                                // The emotion glyph is appended to every type's text, including
                                // the empty default.
                                messsageText = messsageText + talkMessage.getEmotionGlyph();

                                final String message1 = messsageText;
                                final String override1 = override;

                                // Waits up to 3 s for sender and room to be stored, then syncs and notifies.
                                BackgroundHandlerThread.getHandler().post(new Runnable() {
                                    // times counts assumed elapsed time rather than reading a
                                    // clock: each lookup adds 200 and reposts 200 ms later.
                                    // Attempts run while times is 0 through 2800, so a sender or
                                    // room still missing after 15 tries falls through to the sync
                                    // path after about 3 s.
                                    long times = 0;
                                    // Copied at creation so a later message reassigning the
                                    // talkMessage field does not change what this runnable
                                    // reports.
                                    Message2 message = talkMessage;

                                    @Override
                                    public void run() {
                                        if (times < 3000) {
                                            times += 200;
                                            // Group rooms need both the room and the sender
                                            // stored, while direct chats need only the sender. The
                                            // notification id is the room's count plus 20000 for
                                            // groups and the user's count plus 10000 for direct
                                            // chats, e.g. a room count of 3 gives 20003.
                                            if (RoomUtils.isRoomId(message.getRoomId())) {
                                                GroupRoom room = DatabaseHelper.getInstance().getRoom(message.getRoomId());
                                                UserInfo user = DatabaseHelper.getInstance().getUser(message.getSender());

                                                if (room != null && user != null) {
                                                    String title = AccountNameUtils.getGroupName(room);
                                                    String content = String.format(getString(R.string.noti_message_group), user.getName(), override1, message1);
                                                    NotificationHelper.showChatNotification(title, content, user.getRoomId(), room.getRoomId(),
                                                            room.getCount() + 20000);

                                                    BubbleService.notifyNewOneTalkMessage(room, message, content);
                                                    // Stops the retry; any other queued copy of this
                                                    // runnable is removed as well.
                                                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                                                } else {
                                                    BackgroundHandlerThread.getHandler().postDelayed(this, 200);
                                                }
                                            } else {
                                                // In a direct chat the sender's record supplies both
                                                // the title, which is its display name, and the
                                                // counter for the notification id.
                                                UserInfo user = DatabaseHelper.getInstance().getUser(message.getSender());
                                                if (user != null) {
                                                    String title = user.getDisplayName();
                                                    String content = String.format(getString(R.string.noti_message_fri), override1, message1);
                                                    NotificationHelper.showChatNotification(title, content, user.getRoomId(), user.getRoomId(),
                                                            user.getCount() + 10000);

                                                    BubbleService.notifyNewOneTalkMessage(user, message, content);

                                                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                                                } else {
                                                    BackgroundHandlerThread.getHandler().postDelayed(this, 200);
                                                }
                                            }
                                        } else {
                                            // After the wait, one page sync is requested and the
                                            // runnable no longer reposts itself. The notification
                                            // is then built in the sync callback.
                                            SyncApi.syncPage(AppPreferences.getInstance().getApiSyncAllTs(), -1, 3000, listener, new OneTalkServer.ReplyCallback() {
                                                @Override
                                                public void onResult(int code, Object results) {
                                                    // An empty or null error string means the sync
                                                    // succeeded; on any error no notification is shown.
                                                    String error = (String) results;
                                                    if (TextUtils.isEmpty(error)) {
                                                        if (RoomUtils.isRoomId(message.getRoomId())) {
                                                            GroupRoom room = DatabaseHelper.getInstance().getRoom(message.getRoomId());
                                                            UserInfo user = DatabaseHelper.getInstance().getUser(message.getSender());

                                                            if (room != null && user != null) {
                                                                String title = AccountNameUtils.getGroupName(room);
                                                                String content = String.format(getString(R.string.noti_message_group), user.getName(), override1, message1);
                                                                NotificationHelper.showChatNotification(title, content, user.getRoomId(), room.getRoomId(),
                                                                        room.getCount() + 20000);

                                                                BubbleService.notifyNewOneTalkMessage(room, message, content);
                                                            } else {
                                                                // If the records are still missing after syncing,
                                                                // placeholders are built from the message's room id,
                                                                // sender and creation time. They are saved so later
                                                                // lookups find them.
                                                                if (room == null) {
                                                                    room = new GroupRoom(message.getRoomId(), null, message.getRoomId(), null, message.getCtime(), message.getCtime(), -1L, -1);
                                                                }
                                                                // Whichever of room and user was found is added
                                                                // again as well; each add reports through listener,
                                                                // so room and user broadcasts can go out.
                                                                DatabaseHelper.getInstance().addRoom(room, listener);

                                                                if (user == null) {
                                                                    user = new UserInfo();
                                                                    user.setRoomId(message.getSender());
                                                                    user.setAccount(message.getSender());
                                                                    user.setStatus(0);
                                                                    user.setCreatedTime(message.getCtime());
                                                                    user.setUpdatedTime(message.getCtime());
                                                                    user.setNotifyLevel(0);
                                                                    user.setPrivacyLevel(0);
                                                                    user.setVisibility(0);
                                                                    user.setAttributesTime(Long.valueOf(-1));
                                                                    user.setRelationTime(message.getCtime());
                                                                    user.setLinkId(-1);
                                                                }
                                                                DatabaseHelper.getInstance().addUser(user, listener);

                                                                // Title and sender fall back to the raw ids. The
                                                                // notification id is read again from storage, with 0
                                                                // used if the room still cannot be found, and 20000
                                                                // is added.
                                                                String title = message.getRoomId();
                                                                String content = String.format(getString(R.string.noti_message_group), message.getSender(), override1, message1);
                                                                GroupRoom savedRoom = DatabaseHelper.getInstance().getRoom(message.getRoomId());
                                                                int notificationId;
                                                                if (savedRoom != null) {
                                                                    notificationId = savedRoom.getCount();
                                                                } else {
                                                                    notificationId = 0;
                                                                }
                                                                notificationId += 20000;
                                                                NotificationHelper.showChatNotification(title, content, null, message.getRoomId(), notificationId);

                                                                BubbleService.notifyNewOneTalkMessage(room, message, content);
                                                            }
                                                        } else {
                                                            UserInfo user = DatabaseHelper.getInstance().getUser(message.getSender());
                                                            if (user != null) {
                                                                String title = user.getDisplayName();
                                                                String content = String.format(getString(R.string.noti_message_fri), override1, message1);
                                                                NotificationHelper.showChatNotification(title, content, user.getRoomId(), user.getRoomId(),
                                                                        user.getCount() + 10000);

                                                                BubbleService.notifyNewOneTalkMessage(user, message, content);
                                                            } else {
                                                                // Same placeholder user as in the group branch
                                                                // except that visibility is 1. The title is the raw
                                                                // sender id, and the notification id is the saved
                                                                // user's count plus 10000, or 10000 if the user
                                                                // still isn't stored.
                                                                user = new UserInfo();
                                                                user.setRoomId(message.getSender());
                                                                user.setAccount(message.getSender());
                                                                user.setStatus(0);
                                                                user.setCreatedTime(message.getCtime());
                                                                user.setUpdatedTime(message.getCtime());
                                                                user.setNotifyLevel(0);
                                                                user.setPrivacyLevel(0);
                                                                user.setVisibility(1);
                                                                user.setAttributesTime(Long.valueOf(-1));
                                                                user.setRelationTime(message.getCtime());
                                                                user.setLinkId(-1);
                                                                DatabaseHelper.getInstance().addUser(user, listener);

                                                                String title = message.getSender();
                                                                String content = String.format(getString(R.string.noti_message_fri), override1, message1);
                                                                UserInfo savedUser = DatabaseHelper.getInstance().getUser(message.getSender());
                                                                int notificationId;
                                                                if (savedUser != null) {
                                                                    notificationId = savedUser.getCount();
                                                                } else {
                                                                    notificationId = 0;
                                                                }
                                                                notificationId += 10000;
                                                                NotificationHelper.showChatNotification(title, content, null, message.getSender(), notificationId);

                                                                BubbleService.notifyNewOneTalkMessage(user, message, content);
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                            // Removes any queued copy, so no further lookup
                                            // attempt runs once the sync is requested.
                                            BackgroundHandlerThread.getHandler().removeCallbacks(this);
                                        }
                                    }
                                });
                            }

                            // Auto-play runs for any parsed message from someone else while the
                            // app is in the foreground, whether or not it was stored or notified.
                            if (AutoPlayManager.getInstance().isAutoPlayEnabled() &&
                                    OneTalkApplication.isInForeground() &&
                                    !talkMessage.isSentByMe()) {
                                AutoPlayManager.getInstance().play(talkMessage);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
