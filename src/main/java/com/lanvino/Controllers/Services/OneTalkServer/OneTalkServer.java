/*
 * Runs as a bound, sticky Android service that brokers requests from client components to the
 * app's API and database helpers over Messenger IPC. Clients bind, register a reply Messenger
 * under an id, and send Messages whose what code IncomingHandler maps to a static helper. Most
 * helpers pass the static replyCallback, which hands each result code and object to every
 * registered client through sendToClients, while database results reported to messageListener
 * become app-wide broadcasts instead. A broadcast receiver follows screen, clock and connectivity
 * changes and keeps the static timeOffset current through NtpSync. sendMessageAndMedia reads that
 * offset to timestamp a new message before storing it locally, uploading any audio or image and
 * posting it.
 */
package com.lanvino.Controllers.Services.OneTalkServer;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.common.io.ByteStreams;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.DefaultAvatarPicker;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.KeyguardUtils;
import com.lanvino.Utils.NotificationHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.SoundPlayer;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Report.UsageReporter;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.Utils.ntp.NtpSync;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.transfer.S3UploadManager;
import com.lanvino.api.AccountRequests;
import com.lanvino.api.BlockRequests;
import com.lanvino.api.BotRequests;
import com.lanvino.api.FavoriteRequests;
import com.lanvino.api.FileRequests;
import com.lanvino.api.FriendRequests;
import com.lanvino.api.MessageApi;
import com.lanvino.api.RoomApi;
import com.lanvino.api.SharedLinkApi;
import com.lanvino.api.SyncApi;
import com.lanvino.api.TermRepoApi;
import com.lanvino.api.UserApi;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The clients map, timeOffset and the two callbacks are static, so within one process they outlive
 * any single service instance and are shared by every binding.
 */
public class OneTalkServer extends Service {

    /**
     * IncomingHandler is built with no Looper argument, so it runs on the thread that constructs
     * the service, which for an Android service is the main thread; client requests are therefore
     * handled one at a time in arrival order.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Maps a client-chosen id to the Messenger that client sent as replyTo when registering with
     * code 1; because keys are unique, registering the same id again replaces the earlier
     * Messenger.
     */
    private static HashMap<String, Messenger> clients = new HashMap<>();

    /**
     * Fans one result out to every registered client. A new Message is built for each client so no
     * single Message object is queued twice, and each send has its own try so a client whose send
     * throws does not stop delivery to the rest; that client stays in the map until it sends code
     * 2.
     */
    private static void sendToClients(int what, Object obj) {
        for (String clientId : clients.keySet()) {
            try {
                Message msg = new Message();
                msg.what = what;
                msg.obj = obj;
                clients.get(clientId).send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles request code 3 by passing the event string and numeric nature straight to
     * NotificationHelper.cancelNotification; nothing is sent back to clients.
     */
    private static void logEvent(String event, int nature) {
        NotificationHelper.cancelNotification(event, nature);
    }

    /**
     * Handles code 101. The country code sent with the account details is the current mobile
     * network's ISO code when the TelephonyManager reports one, otherwise it comes from the app's
     * configured locale or the JVM default. The locale string is split on underscores, so "en_US"
     * yields "US", while a language-only locale such as "fr" yields "fr", the language itself.
     */
    private static void registerAccount(String appId, String appSecret, String appKey, String appVersion, List<String> fuzzyIds) {
        String platform = FeatureFlags.getPlatform();
        TelephonyManager tm = (TelephonyManager) OneTalkApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        // Both null and whitespace-only network codes fall through to the locale.
        if (countryCode == null || countryCode.trim().length() == 0) {
            Configuration configuration = OneTalkApplication.getInstance().getResources().getConfiguration();
            Locale locale;

            if (configuration != null && configuration.locale != null) {
                locale = configuration.locale;
            } else {
                locale = Locale.getDefault();
            }

            if (locale != null) {
                String languageCountry = locale.toString();
                String[] languageComponents = languageCountry.split("_");
                if (languageComponents.length > 1) {
                    countryCode = languageComponents[1];
                } else {
                    if (languageComponents.length > 0) {
                        countryCode = languageComponents[0];
                    } else {
                        // The literal text "NULL" is sent, not a Java null, when no locale part is
                        // available.
                        countryCode = "NULL";
                    }
                }
            } else {
                countryCode = "NULL";
            }
        }
        String fcmToken = UserProfileStore.getFcmToken();
        UserApi.createUser(platform, appId, countryCode, appSecret, appKey, appVersion, fuzzyIds, fcmToken, replyCallback);
    }

    /**
     * Most helpers from here to loadStatus unpack nothing themselves, because IncomingHandler has
     * already split msg.obj. Each forwards its arguments to one API call with replyCallback, so
     * the reply reaches every client; those that also pass messageListener have their database
     * result codes turned into broadcasts.
     */
    private static void refreshUser(String username) {
        UserApi.getUser(username, replyCallback);
    }

    private static void updateAccount(String username, String displayName, String status) {
        UserApi.updateUser(username, displayName, status, replyCallback);
    }

    private static void refreshAllUsers() {
        UserApi.refreshToken(replyCallback);
    }

    private static void sendTextMessage(String messageInfo) {
        FriendRequests.fetchFriends(messageInfo, replyCallback);
    }

    private static void sendFileMessage(String messageInfo) {
        FriendRequests.addFriend(messageInfo, messageListener, replyCallback);
    }

    private static void resendMessage(String messageInfo) {
        FriendRequests.removeFriend(messageInfo, messageListener, replyCallback);
    }

    private static void refreshMessages() {
        BlockRequests.fetchBlockList(replyCallback);
    }

    private static void openRoom(String username) {
        BlockRequests.blockUser(username, messageListener, replyCallback);
    }

    private static void closeRoom(String username) {
        BlockRequests.unblockUser(username, messageListener, replyCallback);
    }

    private static void createGroup(String groupInfo, String memberId, String postInfo) {
        MessageApi.fetchMessageRange(groupInfo, memberId, postInfo, replyCallback);
    }

    private static void addGroupMember(String groupId, String messageInfo) {
        MessageApi.fetchLatestMessages(groupId, messageInfo, replyCallback);
    }

    private static void removeGroupMember(String groupId, String messageInfo) {
        MessageApi.syncMessages(groupId, messageInfo, replyCallback);
    }

    /**
     * Public entry for in-process callers that supply their own reply and database callbacks in
     * place of the shared ones; it runs the same path as request code 404.
     */
    public static void sendMessage(String room, String text, String audio, String emotion, String photo, ReplyCallback callback, DatabaseHelper.ResultCallback listener) {
        sendMessageAndMedia(room, text, audio, emotion, photo, callback, listener);
    }

    /**
     * Handles code 404 with the shared callbacks, so the final post result goes to every bound
     * client and database changes become broadcasts.
     */
    private static void sendMessageWithDefaults(String roomName, String text, String audioPath, String emotion, String photoUrl) {
        sendMessageAndMedia(roomName, text, audioPath, emotion, photoUrl, replyCallback, messageListener);
    }

    /**
     * Stores the outgoing message locally first, then sends it. When an upload is needed, the
     * stored row is flagged 3 once the upload succeeds and just before the post, or 0 if the
     * upload fails. Work on files and bitmaps runs on BackgroundHandlerThread; the post itself is
     * left to MessageApi.
     */
    private static void sendMessageAndMedia(final String room, final String text, String audioPath, final String emotion, final String photoUrl,
                                            final ReplyCallback callback, final DatabaseHelper.ResultCallback listener) {

        // A text-less clip with an emotion and a SoundPlayer duration under 1500 is deleted from
        // disk. The existence check below then clears audioPath, so a clip measuring 900 goes out
        // as an emotion-only message.
        if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(audioPath) && emotion != null && SoundPlayer.getAudioDuration(audioPath) < 1500) {
            FileUtils.deleteFile(audioPath);
        }

        File audioFile = null;
        if (!TextUtils.isEmpty(audioPath)) {
            audioFile = new File(audioPath);
        }
        // A path whose file is missing, because it was never written or was just deleted, is
        // dropped so the audio branch is skipped.
        if (audioFile == null || !audioFile.exists()) {
            audioPath = null;
        }

        // roomId, from RoomUtils, keys the local row, the unread count and the saved file names,
        // while the raw room value is what goes to MessageApi.postMessage.
        final String roomId = RoomUtils.getRoomDisplayName(room);
        final long now = System.currentTimeMillis();
        // The timestamp is network time, from the offset of the last NtpSync success (positive when
        // the device clock is ahead). For example, now = 10000 with an offset of 250 gives 9750.
        final long createdAt = now - timeOffset;
        // For example, roomId "r1", user id "x" and createdAt 9750 give "r1_x_9750". Two sends to
        // the same room within the same millisecond get the same uuid.
        final String uuid = roomId + "_" + UserProfileStore.getUserId() + "_" + createdAt;

        // The new message's msgId is the room's current unread count plus one: with 4 unread it
        // gets 5.
        int seq = DatabaseHelper.getInstance().countUnreadInRoom(roomId);

        final Message2 message = new Message2();
        message.setRoomId(roomId);
        message.setUuid(uuid);
        message.setMsgId(seq + 1);  //sequence number
        message.setSender(UserProfileStore.getUserId());
        message.setText(text);
        message.setAudio(audioPath);
        message.setEmotion(emotion);
        message.setImage(photoUrl);
        message.setCtime(createdAt);
        message.setUtime(createdAt);
        message.setAudioLocal(audioPath);
        message.setStartOffset(1);
        message.setEndOffset(2);
        // The row is inserted before any network work, so the listener hears of the new message at
        // once; later flag changes find the row by uuid, which must therefore match the one set
        // here.
        DatabaseHelper.getInstance().addMessage(message, listener);
        AppPreferences.getInstance().incrementSendMessageCount();

        // Audio takes precedence. When an audio file exists, photoUrl is not uploaded here and is
        // passed to postMessage unchanged.
        if (!TextUtils.isEmpty(audioPath)) {
            // The audio is uploaded under the relative path FileUtils derives from the local one,
            // and the post names that same relative path as the audio location.
            final String audioUrl = FileUtils.toRelativePath(audioPath);
            S3UploadManager.getInstance().uploadFile(audioPath, audioUrl, new S3UploadManager.UploadCallback() {
                @Override
                public void onSuccess(long fileLength) {
                    DatabaseHelper.getInstance().setMessageFlag(uuid, 3, listener);

                    // The text is read again from the stored row, so any change made to the row
                    // during the upload is what gets posted; if the row is gone or the read
                    // throws, the original text is kept.
                    Message2 msg = DatabaseHelper.getInstance().getMessage(uuid);
                    String messageText = text;
                    try {
                        messageText = msg.getText();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The int cast applies before the halving, so a fileLength of 5000 passes 2500
                    // in both size slots; a length past Integer.MAX_VALUE wraps before it is
                    // halved.
                    MessageApi.postMessage(room, uuid, messageText, audioUrl, emotion,
                            photoUrl, (int) fileLength / 2, (int) fileLength / 2, callback, listener);
                }

                @Override
                public void onFailure() {
                    // A failed upload flags the row 0 and posts nothing.
                    DatabaseHelper.getInstance().setMessageFlag(uuid, 0, listener);
                }
            });
        } else {
            // Without audio, a non-empty photoUrl takes one of the three image routes below. An
            // empty one means a text or emotion post made at once, with 6000 in the two slots that
            // uploads fill with half the file size, and no flag change.
            if (!TextUtils.isEmpty(photoUrl)) {
                final Application application = OneTalkApplication.getInstance();
                // A photoUrl naming a local file is uploaded from disk. A content:// value (an
                // image shared from another app) is read through the ContentResolver, and anything
                // else is treated as a remote URL and downloaded first.
                if (FileUtils.isFilePresent(photoUrl)) {
                    // GIFs are not decoded, so every frame is kept. The original file is uploaded
                    // as is, under a relative path taken from a fresh GIF path for this room.
                    if (photoUrl.endsWith(".gif")) {
                        BackgroundHandlerThread.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(photoUrl)) {
                                    String photo = FileUtils.createGifPath(roomId);
                                    String remotePath = FileUtils.toRelativePath(photo);
                                    sendDownloadedMedia(photoUrl, remotePath, uuid, room, emotion, callback, listener);
                                }
                            }
                        });
                    } else {

                        // Glide decodes the image to fit within 400x400, caches the source on disk
                        // and calls onResourceReady on the main thread. JPEG encoding and the
                        // upload are then moved to the background thread.
                        Glide.with(application)
                                .load(photoUrl)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .override(400, 400)
                                .into(new SimpleTarget<Bitmap>() {

                                    @Override
                                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // A null bitmap ends the send here, and the stored row
                                        // keeps the flag it had.
                                        if (bitmap != null) {
                                            BackgroundHandlerThread.getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String photo = FileUtils.saveJpeg(bitmap, FileUtils.createJpgPath(roomId));
                                                    // An empty path from saveJpeg counts as a failed
                                                    // save, so nothing is uploaded and the flag stays
                                                    // unchanged.
                                                    if (!TextUtils.isEmpty(photo)) {
                                                        String photoUrl = FileUtils.toRelativePath(photo);
                                                        sendDownloadedMedia(photo, photoUrl, uuid, room, emotion, callback, listener);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                } else if (photoUrl.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
                    // Read on the background thread and saved as a downloaded image is. A stream
                    // that cannot be read flags the message failed, as a failed upload does.
                    BackgroundHandlerThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // try-with-resources closes the stream whether or not the copy
                            // succeeds. A null stream makes ByteStreams.toByteArray throw, which
                            // lands in the catch as well. The bytes are saved unchanged under a
                            // path from createJpgPath, whatever their format.
                            try (InputStream in = application.getContentResolver().openInputStream(Uri.parse(photoUrl))) {
                                String photo = FileUtils.saveBytes(ByteStreams.toByteArray(in), FileUtils.createJpgPath(roomId));
                                if (!TextUtils.isEmpty(photo)) {
                                    sendDownloadedMedia(photo, FileUtils.toRelativePath(photo), uuid, room, emotion, callback, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                DatabaseHelper.getInstance().setMessageFlag(uuid, 0, listener);
                            }
                        }
                    });
                } else {
                    // The downloaded bytes come back in the bundle under "http_result_binary" and
                    // are saved to a new file for the room before being uploaded.
                    HttpClient.getInstance().get(photoUrl, true, new HttpRequestTask.HttpCallback() {

                        @Override
                        public void onResult(Bundle bundle) {
                            byte[] bytes = bundle.getByteArray("http_result_binary");
                            String photo;
                            // Only URLs with a query after ".gif" get a GIF path: "a.gif?w=1" is
                            // saved as a GIF, while "a.gif" gets a JPEG path like any other image.
                            if (photoUrl.contains(".gif?"))
                                photo = FileUtils.saveBytes(bytes, FileUtils.createGifPath(roomId));
                            else
                                photo = FileUtils.saveBytes(bytes, FileUtils.createJpgPath(roomId));

                            if (!TextUtils.isEmpty(photo)) {
                                String photoUrl = FileUtils.toRelativePath(photo);
                                sendDownloadedMedia(photo, photoUrl, uuid, room, emotion, callback, listener);
                            }
                        }

                        // A failed download leaves the stored row and its flag as they were.
                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            } else
                MessageApi.postMessage(room, uuid, text, null,
                        emotion, null, 6000, 6000, callback, listener);
        }
    }

    /**
     * Uploads one saved image and only after success flags the row 3 and posts it. The post
     * carries no text, only the emotion and the relative photo path, with half the uploaded size
     * in both size slots (80000 gives 40000). A failed upload flags the row 0.
     */
    private static void sendDownloadedMedia(String photo, final String photoUrl, final String uuid, final String room, final String emotion, final ReplyCallback callback, final DatabaseHelper.ResultCallback listener) {

        S3UploadManager.getInstance().uploadFile(photo, photoUrl, new S3UploadManager.UploadCallback() {

            @Override
            public void onSuccess(long size) {
                DatabaseHelper.getInstance().setMessageFlag(uuid, 3, listener);
                MessageApi.postMessage(room, uuid, null, null,
                        emotion, photoUrl, (int) size / 2, (int) size / 2, callback, listener);

            }

            @Override
            public void onFailure() {
                DatabaseHelper.getInstance().setMessageFlag(uuid, 0, listener);
            }
        });
    }

    /**
     * Handles code 405 by passing all five strings to MessageApi with the shared callbacks; unlike
     * code 404, nothing is stored locally or uploaded here.
     */
    private static void sendMediaMessage(String roomName, String messageInfo, String postInfo, String imageUrl, String flag) {
        MessageApi.postMessageWithDefaults(roomName, messageInfo, postInfo, imageUrl, flag, replyCallback, messageListener);
    }

    private static void createRoom(String memberId, String postInfo, List<String> tokens) {
        RoomApi.createRoom(memberId, postInfo, tokens, replyCallback);
    }

    private static void updateRoom(String messageInfo, String postInfo, String imageUrl) {
        RoomApi.updateRoom(messageInfo, postInfo, imageUrl, messageListener, replyCallback);
    }

    private static void getRoomMembers(String roomId) {
        RoomApi.getRoom(roomId, replyCallback);
    }

    private static void updateRoomMembers(String postInfo, List<String> tokens) {
        RoomApi.addRoomMembers(postInfo, tokens, replyCallback);
    }

    private static void fetchRoomMembers(String imageUrl) {
        RoomApi.removeRoomMember(imageUrl, messageListener, replyCallback);
    }

    private static void fetchProfile(String postInfo) {
        AccountRequests.updateAccount(postInfo, replyCallback);
    }

    private static void fetchAllProfiles() {
        AccountRequests.fetchAccount(replyCallback);
    }

    private static void syncProfiles() {
        AccountRequests.deleteAccount(replyCallback);
    }

    /**
     * Uses the device id, the fixed name "IM Name" and a random avatar name from
     * DefaultAvatarPicker.
     */
    private static void registerDefaultUser() {
        SharedLinkApi.createSharedLink(UserProfileStore.getDeviceId(), "IM Name", DefaultAvatarPicker.randomAvatarName(), replyCallback);
    }

    private static void updateUserProfile(String postInfo) {
        SharedLinkApi.getSharedLink(postInfo, replyCallback);
    }

    private static void deleteUser(String postInfo) {
        SharedLinkApi.deleteSharedLink(postInfo, replyCallback);
    }

    private static void changeStatusMessage(String postInfo) {
        SyncApi.sync(postInfo, messageListener, replyCallback);
    }

    private static void loadFriends(String postInfo) {
        FavoriteRequests.fetchFavorites(postInfo, replyCallback);
    }

    private static void loadBlockedUsers(String postInfo) {
        FileRequests.fetchFile(postInfo, replyCallback);
    }

    private static void addFriend(String messageInfo, String memberId, String postInfo) {
        FavoriteRequests.updateFavorite(messageInfo, memberId, postInfo, replyCallback);
    }

    private static void acceptFriend(String postInfo, String imageUrl) {
        FavoriteRequests.deleteFavorite(postInfo, imageUrl, replyCallback);
    }

    private static void rejectFriend(String postInfo, String imageUrl) {
        FavoriteRequests.addFavorite(postInfo, imageUrl, replyCallback);
    }

    private static void loadContacts(String postInfo) {
        TermRepoApi.fetchTermIntro(postInfo, replyCallback);
    }

    private static void addContact(String postInfo) {
        TermRepoApi.fetchTermLove(postInfo, replyCallback);
    }

    private static void removeContact(String postInfo) {
        TermRepoApi.fetchDjRecommend(postInfo, replyCallback);
    }

    private static void loadStatus(String postInfo) {
        BotRequests.fetchBotList(postInfo, replyCallback);
    }

    /**
     * Turns database result codes into app-wide broadcasts. Codes 1 and 2 carry the Message2 as
     * "talk_message", codes 4 and 301 to 303 carry a room id as "room_id", and codes 201 to 205
     * carry a user id as "user_id". Any other code is ignored, and result must match the type its
     * case casts to or a ClassCastException escapes.
     */
    private static final DatabaseHelper.ResultCallback messageListener = new DatabaseHelper.ResultCallback() {

        // Scratch fields reused by every call. Each case writes the one it needs before building
        // its intent, so no earlier value is ever sent.
        Message2 message;
        Intent intent;
        String userId;
        String roomId;

        @Override
        public void onResult(int error, Object result) {
            switch (error) {
                case 1:
                    message = (Message2) result;
                    intent = new Intent("action_notify_new_message");
                    intent.putExtra("talk_message", message);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 2:
                    message = (Message2) result;
                    intent = new Intent("action_notify_message_changed");
                    intent.putExtra("talk_message", message);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 4:
                    roomId = (String) result;
                    intent = new Intent("action_notify_status_message_changed");
                    intent.putExtra("room_id", roomId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 201:
                    userId = (String) result;
                    intent = new Intent("action_notify_new_user");
                    intent.putExtra("user_id", userId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 202:
                    userId = (String) result;
                    intent = new Intent("action_notify_update_user");
                    intent.putExtra("user_id", userId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 203:
                    userId = (String) result;
                    intent = new Intent("action_notify_delete_user");
                    intent.putExtra("user_id", userId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 204:
                    userId = (String) result;
                    intent = new Intent("action_notify_block_user");
                    intent.putExtra("user_id", userId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 205:
                    userId = (String) result;
                    intent = new Intent("action_notify_unblock_user");
                    intent.putExtra("user_id", userId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 301:
                    roomId = (String) result;
                    intent = new Intent("action_notify_new_room");
                    intent.putExtra("room_id", roomId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 302:
                    roomId = (String) result;
                    intent = new Intent("action_notify_update_room");
                    intent.putExtra("room_id", roomId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
                case 303:
                    roomId = (String) result;
                    intent = new Intent("action_notify_delete_room");
                    intent.putExtra("room_id", roomId);
                    OneTalkApplication.getInstance().sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Forwards each API result to all bound clients unchanged, with the result code becoming
     * msg.what and the object becoming msg.obj.
     */
    private static final ReplyCallback replyCallback = new ReplyCallback() {

        @Override
        public void onResult(int result, Object obj) {
            sendToClients(result, obj);
        }
    };

    /**
     * The callback type the API classes report through; it is public so in-process callers of
     * sendMessage can pass their own.
     */
    public interface ReplyCallback {

        void onResult(int result, Object obj);
    }

    // Offset added to the local clock, set by NtpSync
    private static long timeOffset = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same Messenger, so all clients talk to the one static-state
        // IncomingHandler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any start command or binding is handled.
        UsageReporter.getInstance().scheduleDailyAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Unregistering first stops repeated start commands from registering the same receiver
        // twice; on the first start the call throws and the exception is swallowed.
        unregisterReceivers();
        registerReceivers();
        AppUpdateHelper.scheduleUpdateCheck();
        HttpClient.getInstance();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the database is queued on the background thread behind any work already posted
        // there, so that work runs while the database is still open.
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().close();
            }
        });
        // Receivers are removed before the delayed restart broadcast is queued, and that broadcast
        // follows 1000 ms later on the background thread.
        unregisterReceivers();

        //for reboot this service
        BackgroundHandlerThread.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent broadcastIntent = new Intent("restartService");
                OneTalkServer.this.sendBroadcast(broadcastIntent);
            }
        }, 1000);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // onDestroy is called directly when the app's task is removed, so cleanup and the restart
        // broadcast happen then; if the system later destroys the service, onDestroy runs again,
        // queuing a second close and broadcast.
        onDestroy();
    }

    /**
     * Static, so it holds no reference to a service instance and uses only static state. Codes 1
     * and 2 carry a client id, 3 a two-string array, and 101, 501 and 504 a String[][] whose row 0
     * holds fixed fields and row 1 an optional list. Other codes carry a String or String[] in the
     * order their helper takes. Unknown codes are ignored, and an obj of the wrong type throws
     * ClassCastException inside handleMessage.
     */
    static private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The reply Messenger is stored under the client id, replacing any earlier
                    // one, and the id is then announced with code 1 to all clients, the new one
                    // included; a null id is not stored but is still announced.
                    String clientId = (String) msg.obj;
                    if (clientId != null) {
                        if (clients.containsKey(clientId)) {
                            clients.remove(clientId);
                        }
                        clients.put(clientId, msg.replyTo);
                    }
                    sendToClients(1, clientId);
                    break;
                case 2:
                    // Code 2 is announced before the client is removed, so the leaving client
                    // receives it too.
                    clientId = (String) msg.obj;
                    sendToClients(2, clientId);
                    if (clients.containsKey(clientId)) {
                        clients.remove(clientId);
                    }
                    break;
                case 3:
                    String[] motif = (String[]) msg.obj;
                    String event = motif[0];
                    // motif[1] must be a decimal integer, or parseInt throws
                    // NumberFormatException.
                    int nature = Integer.parseInt(motif[1]);
                    logEvent(event, nature);
                    break;

                case 101:
                    // settings[0] holds appId, appSecret, appKey and appVersion in that order;
                    // settings[1] is an optional array that becomes the fuzzyIds list, or null
                    // when absent.
                    String[][] settings = (String[][]) msg.obj;
                    List<String> fuzzyIds;
                    if (settings[1] == null)
                        fuzzyIds = null;
                    else
                        fuzzyIds = Arrays.asList(settings[1]);
                    registerAccount(settings[0][0], settings[0][1], settings[0][2], settings[0][3], fuzzyIds);
                    break;
                case 102:
                    refreshUser((String) msg.obj);
                    break;
                case 103:
                    updateAccount(((String[]) msg.obj)[0], ((String[]) msg.obj)[1], ((String[]) msg.obj)[2]);
                    break;
                case 104:
                    refreshAllUsers();
                    break;
                case 201:
                    sendTextMessage((String) msg.obj);
                    break;
                case 202:
                    sendFileMessage((String) msg.obj);
                    break;
                case 203:
                    resendMessage((String) msg.obj);
                    break;
                case 301:
                    refreshMessages();
                    break;
                case 302:
                    openRoom((String) msg.obj);
                    break;
                case 303:
                    closeRoom((String) msg.obj);
                    break;

                case 401:
                    createGroup(((String[]) msg.obj)[0], ((String[]) msg.obj)[1], ((String[]) msg.obj)[2]);
                    break;
                case 402:
                    addGroupMember(((String[]) msg.obj)[0], ((String[]) msg.obj)[1]);
                    break;
                case 403:
                    removeGroupMember(((String[]) msg.obj)[0], ((String[]) msg.obj)[1]);
                    break;
                case 404:
                    // Five strings: room, text, audio path, emotion and photo, in the order
                    // sendMessageAndMedia takes them.
                    sendMessageWithDefaults(((String[]) msg.obj)[0], ((String[]) msg.obj)[1],
                            ((String[]) msg.obj)[2], ((String[]) msg.obj)[3], ((String[]) msg.obj)[4]);
                    break;
                case 405:
                    sendMediaMessage(((String[]) msg.obj)[0], ((String[]) msg.obj)[1],
                            ((String[]) msg.obj)[2], ((String[]) msg.obj)[3], ((String[]) msg.obj)[4]);
                    break;

                case 501:
                    String[][] settings2 = (String[][]) msg.obj;
                    // Row 0 holds the member id and post info; row 1 is an optional token list,
                    // null when absent.
                    List<String> tokens = settings2[1] != null ? Arrays.asList(settings2[1]) : null;
                    createRoom(settings2[0][0], settings2[0][1], tokens);
                    break;
                case 502:
                    updateRoom(((String[]) msg.obj)[0], ((String[]) msg.obj)[1], ((String[]) msg.obj)[2]);
                    break;
                case 503:
                    getRoomMembers((String) msg.obj);
                    break;
                case 504:
                    // Same shape as code 501, but only the first entry of row 0 is used.
                    settings2 = (String[][]) msg.obj;
                    tokens = settings2[1] != null ? Arrays.asList(settings2[1]) : null;
                    updateRoomMembers(settings2[0][0], tokens);
                    break;
                case 505:
                    fetchRoomMembers((String) msg.obj);
                    break;

                case 601:
                    fetchProfile((String) msg.obj);
                    break;
                case 602:
                    fetchAllProfiles();
                    break;
                case 603:
                    syncProfiles();
                    break;

                case 701:
                    registerDefaultUser();
                    break;
                case 702:
                    updateUserProfile((String) msg.obj);
                    break;
                case 703:
                    deleteUser((String) msg.obj);
                    break;

                case 801:
                    changeStatusMessage((String) msg.obj);
                    break;

                case 901:
                    loadFriends((String) msg.obj);
                    break;
                case 902:
                    addFriend(((String[]) msg.obj)[0], ((String[]) msg.obj)[1], ((String[]) msg.obj)[2]);
                    break;
                case 903:
                    acceptFriend(((String[]) msg.obj)[0], ((String[]) msg.obj)[1]);
                    break;
                case 904:
                    rejectFriend(((String[]) msg.obj)[0], ((String[]) msg.obj)[1]);
                    break;
                case 1001:
                    loadBlockedUsers((String) msg.obj);
                    break;

                case 1101:
                    loadContacts((String) msg.obj);
                    break;
                case 1102:
                    addContact((String) msg.obj);
                    break;
                case 1103:
                    removeContact((String) msg.obj);
                    break;

                case 1201:
                    loadStatus((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Screen on and off and the per-minute time tick are delivered only to receivers registered at
     * run time, not to those declared in the manifest, so the service registers this filter
     * itself.
     */
    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Any exception, such as the IllegalArgumentException from unregistering a receiver that is
     * not registered, is swallowed. That lets this run on the first start and again when
     * onTaskRemoved and onDestroy both call it.
     */
    protected void unregisterReceivers() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the network time offset current and follows screen state for the keyguard check and
     * the floating player.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        private NtpSync.TimeSyncListener timeSyncListener = new NtpSync.TimeSyncListener() {

            @Override
            public void onSuccess(long offset) {
                // This offset is taken off the local clock when message timestamps are made.
                timeOffset = offset;
                AppUpdateHelper.scheduleUpdateCheck();
            }

            @Override
            public void onFailure() {
                // After a failure a new sync starts straight away while a network is available;
                // without one, the next connectivity change or stale check on a time tick starts
                // it.
                if (isNetworkAvailable()) {
                    NtpSync.getInstance().sync(timeSyncListener);
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    // Screen on enables the keyguard check and screen off disables it;
                    // USER_PRESENT is in the filter but takes no action here.
                    KeyguardUtils.setKeyguardCheckEnabled(true);
                    break;
                case Intent.ACTION_USER_PRESENT:
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    KeyguardUtils.setKeyguardCheckEnabled(false);
                    // Playback pauses on screen off only when the user preference allows it and
                    // the floating player is playing.
                    if (AppPreferences.getInstance().isPlayerPauseWhenScreenOff() && FloatingPlayer.isPlaying()) {
                        FloatingPlayer.pausePlayer();
                    }
                    break;
                case Intent.ACTION_TIME_TICK:
                    // TIME_TICK arrives once a minute; NtpSync is advanced, then asked to sync
                    // again if its last sync is stale by its own rule.
                    NtpSync.getInstance().addSecond();
                    NtpSync.getInstance().syncIfStale(timeSyncListener);
                    break;
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                    // A clock or time zone change starts a full sync at once, without checking the
                    // network first.
                    NtpSync.getInstance().sync(timeSyncListener);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // Regaining a network starts a sync; losing one does nothing.
                    if (isNetworkAvailable()) {
                        NtpSync.getInstance().sync(timeSyncListener);
                    }
                    break;
            }
        }
    };

    /**
     * Returns the offset from the last successful sync, or 0 if none has succeeded in this
     * process.
     */
    public static long getTimeOffset() {
        return timeOffset;
    }

    /**
     * Reports whether the active network is connected or connecting; with no active network, as in
     * airplane mode, getActiveNetworkInfo returns null and this returns false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) OneTalkApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
