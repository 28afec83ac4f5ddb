/*
 * Builds Android notifications and the PendingIntents behind their taps. The show* methods post
 * directly through NotificationManager, while the build* methods return Notification objects for a
 * caller to post. Every tap target routes to MainActivity, StartActivity or an action sent to
 * BubbleService, each with a fixed or slot-based request code. For the recent-friends
 * notification, buildRecentFriendsViews fills the RemoteViews and records photo URLs by slot, the
 * Notification is built from those views, and only then does loadRecentFriendAvatars start Glide
 * loads that update the same views. All members are static and share the application context held
 * in appContext.
 */
package com.lanvino.Utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.StartActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.List;

public class NotificationHelper {

    /**
     * Application context taken once when the class loads; every builder and PendingIntent here
     * uses it.
     */
    private static final Context appContext = OneTalkApplication.getInstance();

    /**
     * These four arrays are parallel and indexed by recent-friend slot 0 to 3; their length
     * matches the fixed loop of four in buildRecentFriendsViews.
     */
    private static final int[] recentFriendAreaIds = new int[]{R.id.recent_friend_area_1, R.id.recent_friend_area_2, R.id.recent_friend_area_3, R.id.recent_friend_area_4};
    private static final int[] recentFriendAvatarIds = new int[]{R.id.recent_friend_avatar_1, R.id.recent_friend_avatar_2, R.id.recent_friend_avatar_3, R.id.recent_friend_avatar_4};
    private static final int[] recentFriendSmallIconIds = new int[]{R.id.recent_friend_small_icon_1, R.id.recent_friend_small_icon_2, R.id.recent_friend_small_icon_3, R.id.recent_friend_small_icon_4};
    private static final int[] recentFriendNameIds = new int[]{R.id.recent_friend_name_1, R.id.recent_friend_name_2, R.id.recent_friend_name_3, R.id.recent_friend_name_4};

    /**
     * Posts nothing while the app is in the foreground.
     */
    public static void showStartNotification(RemoteMessage.Notification notification) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(OneTalkApplication.isInForeground()) {
            return;
        }

        // Fixed id 300, so a newer start notification replaces one still shown.
        int notification_id = 300;

        Intent intent = new Intent(appContext, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 with an intent that has no action and targets StartActivity;
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent's extras instead of
        // creating a second one.
        PendingIntent pi = PendingIntent.getActivity(appContext, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification startNotification = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setTicker(notification.getBody())
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setColor(appContext.getResources().getColor(R.color.gela_green))
                .setSound(Uri.parse("android.resource://"
                        + appContext.getPackageName() + "/2131230720"))
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();

        notificationManager.notify(notification_id, startNotification);
    }

    public static void showChatNotification(String roomId, String text, String photoUrl, String focusId, int position) {
        showMessageNotification(MainActivity.Page.PAGE_CHAT, roomId, text, photoUrl, focusId, position);
    }

    /**
     * Posts a message notification whose tap opens pageName focused on focusId. The position is
     * used both as the notification id and as the PendingIntent request code, so a new message at
     * the same position replaces the earlier notification.
     */
    public static void showMessageNotification(final MainActivity.Page pageName, final String roomId, final String text, final String photoUrl, final String focusId, final int position) {
        // The received-message counter is incremented before any check, so it also counts messages
        // whose notification is suppressed.
        AppPreferences.getInstance().incrementReceiveMsgCount();
        Activity topActivity = OneTalkApplication.getCurrentActivity();
        boolean isInForeground = OneTalkApplication.isInForeground();
        // Suppressed only when the app is in the foreground and MainActivity is already showing
        // this page with this focus id.
        if(isInForeground && (topActivity instanceof MainActivity) && ((MainActivity) topActivity).isShowingFocus(pageName, focusId)) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final PendingIntent pendingIntent = createPageIntent(appContext, pageName, focusId, position);

        boolean canDrawOverlay = BubbleService.isBubbleAvailable();
        boolean sticky = false;
        // sticky ends up false in one case only: app in the foreground, bubble available and not
        // frozen. Every other combination sets it true, and sticky selects PRIORITY_HIGH over
        // PRIORITY_DEFAULT.
        if(!isInForeground) {
            sticky = true;
        } else if(canDrawOverlay) {
            if(BubbleService.isBubbleFrozen()) {
                sticky = true;
            } else {
                sticky = false;
            }
        } else {
            sticky = true;
        }

        if(!TextUtils.isEmpty(photoUrl)) {
            final boolean finalSticky = sticky;
            // Glide's into() must be called on the main thread, so the load is posted to the main
            // looper; this method returns before the photo notification is posted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(appContext)
                            .load(photoUrl)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap originBitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> c_2) {
                                    // Crop the photo into a circle for the large icon
                                    Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint p = new Paint();
                                    Rect rect = new Rect(0, 0, originBitmap.getWidth(), originBitmap.getHeight());

                                    p.setAntiAlias(true);
                                    canvas.drawARGB(0, 0, 0, 0);
                                    p.setColor(0xFF424242);
                                    canvas.drawCircle(originBitmap.getWidth() / 2, originBitmap.getHeight() / 2, originBitmap.getWidth() / 2, p);
                                    // SRC_IN keeps only the photo pixels that fall inside the
                                    // filled circle drawn first, leaving the corners transparent;
                                    // a 96x96 photo gives centre (48, 48) and radius 48. The
                                    // radius is half the width whatever the height.
                                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                    canvas.drawBitmap(originBitmap, rect, rect, p);

                                    Notification notification = new NotificationCompat.Builder(appContext)
                                            .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                                            .setLargeIcon(bitmap)
                                            .setContentTitle(roomId)
                                            .setContentText(text)
                                            .setTicker(text)
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true)
                                            .setColor(appContext.getResources().getColor(R.color.gela_green))
                                            .setSound(Uri.parse("android.resource://"
                                                    + appContext.getPackageName() + "/2131230720"))
                                            .setDefaults(Notification.DEFAULT_VIBRATE)
                                            .setPriority(!finalSticky ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH)
                                            .build();

                                    notificationManager.notify(position, notification);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // When the photo cannot be loaded, the app icon is used and
                                    // the priority is PRIORITY_HIGH regardless of sticky.
                                    Notification notification = new NotificationCompat.Builder(appContext)
                                            .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                                            .setLargeIcon(BitmapUtils.decodeResourceSafely(appContext.getResources(), R.mipmap.app_icon))
                                            .setContentTitle(roomId)
                                            .setContentText(text)
                                            .setTicker(text)
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true)
                                            .setColor(appContext.getResources().getColor(R.color.gela_green))
                                            .setSound(Uri.parse("android.resource://"
                                                    + appContext.getPackageName() + "/2131230720"))
                                            .setDefaults(Notification.DEFAULT_VIBRATE)
                                            .setPriority(Notification.PRIORITY_HIGH)
                                            .build();

                                    notificationManager.notify(position, notification);
                                }
                            });
                }
            });
        } else {
            // Without a photo URL, the notification is built and posted at once on the calling
            // thread, with the app icon as the large icon.
            Notification notification = new NotificationCompat.Builder(appContext)
                    .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                    .setLargeIcon(BitmapUtils.decodeResourceSafely(appContext.getResources(), R.mipmap.app_icon))
                    .setContentTitle(roomId)
                    .setContentText(text)
                    .setTicker(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setColor(appContext.getResources().getColor(R.color.gela_green))
                    .setSound(Uri.parse("android.resource://"
                            + appContext.getPackageName() + "/2131230720"))
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setPriority(sticky ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                    .build();

            notificationManager.notify(position, notification);
        }
    }

    public static void cancelNotification(String roomId, int position) {
        // Group rooms and single chats use separate notification id ranges
        position = RoomUtils.isRoomId(roomId) ? position + 20000 : position + 10000;
        NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // With position 5, a room id starting with "ROOM" cancels id 20005 and any other id
        // cancels 10005.
        notificationManager.cancel(position);
    }

    public static void showLogoutNotification() {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses id 0 and the start PendingIntent with request code 0; unlike message notifications,
        // no sound, vibration or priority is set.
        int notification_id = 0;
        PendingIntent pendingIntent = createStartPendingIntent(appContext);
        Notification logoutNotification = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                .setLargeIcon(BitmapUtils.decodeResourceSafely(appContext.getResources(), R.mipmap.app_icon))
                .setContentTitle(appContext.getString(R.string.noti_logout_title))
                .setContentText(appContext.getString(R.string.noti_logout_content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(appContext.getResources().getColor(R.color.gela_green))
                .build();

        notificationManager.notify(notification_id, logoutNotification);
    }

    @SuppressWarnings("deprecation")
    public static Notification buildFloatingPlayerNotification(String videoTitle) {
        RemoteViews notificationView = new RemoteViews(appContext.getPackageName(), R.layout.notification_floating_player);
        // The plain title without a tap action is used when the overlay permission is required but
        // not granted, when cross-app mode is on but the notification listener is off, or when the
        // bubble is unavailable. Only otherwise does the bubble title appear, with a tap opening
        // the DJ bot page.
        if ((FeatureFlags.isOverlayPermissionRequired() && !PermissionHelper.canDrawOverlay()) ||
                (FeatureFlags.isCrossAppEnabled() && !PermissionHelper.isNotificationListenerEnabled()) ||
                !BubbleService.isBubbleAvailable()) {
            notificationView.setTextViewText(R.id.notification_title, appContext.getText(R.string.notification_magicdj_title));
        } else {
            notificationView.setTextViewText(R.id.notification_title, appContext.getText(R.string.notification_magicdj_title_with_bubble));
            notificationView.setOnClickPendingIntent(R.id.notification_view, createDjPendingIntent(appContext));
        }
        notificationView.setTextViewText(R.id.video_title, videoTitle);

        return new NotificationCompat.Builder(appContext)
                .setContent(notificationView)
                .setCustomBigContentView(notificationView)
                .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                .setLargeIcon(BitmapUtils.decodeResourceSafely(appContext.getResources(), R.mipmap.app_icon))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }

    @SuppressWarnings("deprecation")
    public static Notification buildRemoteDjNotification(String videoTitle) {
        RemoteViews notificationView = new RemoteViews(appContext.getPackageName(), R.layout.notification_remote_dj_service);

        notificationView.setTextViewText(R.id.notification_title, appContext.getString(R.string.remoteDj_noti_title));
        // An empty or null title shows the "not playing" text instead.
        if(!TextUtils.isEmpty(videoTitle)) {
            notificationView.setTextViewText(R.id.video_title, videoTitle);
        } else {
            notificationView.setTextViewText(R.id.video_title, appContext.getString(R.string.remoteDj_noti_body_notPlaying));
        }
        notificationView.setOnClickPendingIntent(R.id.notification_view, createDjPendingIntent(appContext));
        // The stop button opens MainActivity on the DJ bot page with the extra "action" set to
        // "action_remote_dj_service_stop". Its request code 100 differs from the DJ page intent's
        // 2, so these two PendingIntents, which share action and target class, stay separate and
        // neither overwrites the other's extras.
        notificationView.setOnClickPendingIntent(R.id.btn_stop_remote_dj_icon, createRemoteDjStopIntent(appContext));

        return new NotificationCompat.Builder(appContext)
                .setContent(notificationView)
                .setCustomBigContentView(notificationView)
                .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                .setLargeIcon(BitmapUtils.decodeResourceSafely(appContext.getResources(), R.mipmap.app_icon))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }

    public static Notification buildBubbleNotification() {
        RemoteViews notificationView = new RemoteViews(appContext.getPackageName(), R.layout.notification_bubble_service);
        // The auto-play setting is read once here, so a later change shows only when this
        // notification is built again.
        notificationView.setInt(R.id.btn_auto_play, "setBackgroundResource", AutoPlayManager.getInstance().isAutoPlayEnabled() ? R.drawable.btn_msg_auto_play_green : R.drawable.btn_msg_auto_play_gray);
        // The button and the content tap both use request code 200, but their actions differ, and
        // PendingIntent matching compares actions, so they remain two distinct intents.
        notificationView.setOnClickPendingIntent(R.id.btn_auto_play, createActionIntent(appContext, "action_bubble_change_auto_play_setting"));

        return new NotificationCompat.Builder(appContext)
                .setContent(notificationView)
                .setCustomBigContentView(notificationView)
                .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                .setLargeIcon(BitmapUtils.decodeResourceSafely(appContext.getResources(), R.mipmap.app_icon))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(createActionIntent(appContext, "action_bubble_clean_all"))
                .build();
    }

    public static Notification buildRecentFriendsNotification() {
        // The slots are filled from this list in order; entries may be ChatRoom or CrossAppContact
        // objects.
        List<Object> smartFriends = BubbleService.getPendingMessages(false);

        SparseArray<String> urls = new SparseArray<>();
        RemoteViews notificationView = buildRecentFriendsViews(smartFriends, urls);
        Notification notification = new NotificationCompat.Builder(appContext)
                .setContent(notificationView)
                .setCustomBigContentView(notificationView)
                .setSmallIcon(R.drawable.gt_ic_notification_ap_96)
                .setLargeIcon(BitmapUtils.decodeResourceSafely(appContext.getResources(), R.mipmap.app_icon))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
        // Avatar loads start only after the Notification exists, because each NotificationTarget
        // needs it to post the updated views.
        loadRecentFriendAvatars(notification, notificationView, urls);
        return notification;
    }

    private static RemoteViews buildRecentFriendsViews(List<Object> smartFriends, SparseArray<String> urls) {
        // Fast-reply shortcuts are on when the pending flag or the saved preference is set.
        // Otherwise they switch on once the user has at least getLimitNotiShortcutFriends()
        // friends, and the preference is saved so later builds skip the count. With a limit of 10,
        // 12 friends enable it, while a null friend list counts as 0.
        boolean showFastReplyMessages = SubscriptionStore.isPendingFlag() || AppPreferences.getInstance().isBubbleNotiShortcutEnabled();
        if(!showFastReplyMessages) {
            List<UserInfo> friends = DatabaseHelper.getInstance().getUsers(false);
            long limit = AppPreferences.getInstance().getLimitNotiShortcutFriends();
            if((friends != null ? friends.size() : 0) >= limit) {
                showFastReplyMessages = true;
                AppPreferences.getInstance().enableBubbleNotiShortcut();
            }
        }

        int layoutRes = showFastReplyMessages ? R.layout.notification_bubble_recent_friends_enabled : R.layout.notification_bubble_recent_friends_disabled;
        RemoteViews notificationView = new RemoteViews(appContext.getPackageName(), layoutRes);
        // Every slot starts hidden with no avatar, so slots beyond the number of entries stay
        // invisible.
        for(int i = 0; i < 4; i++) {
            notificationView.setViewVisibility(recentFriendAreaIds[i], View.INVISIBLE);
            notificationView.setImageViewResource(recentFriendAvatarIds[i], 0);
        }

        if(smartFriends != null && !smartFriends.isEmpty()) {
            // At most four entries are shown: 7 entries give 4 and 2 entries give 2.
            int size = smartFriends.size() > 3 ? 4 : smartFriends.size();
            for(int i = 0; i < size; i++) {
                Object obj = smartFriends.get(i);
                String nickname = "";
                int smallIconRes = 0;

                if(obj instanceof ChatRoom) {
                    ChatRoom chatRoom = (ChatRoom) obj;
                    // Group rooms get the getGroupName title, which includes the member count. The
                    // photo URL is stored under this slot index for loadRecentFriendAvatars, and
                    // the avatar stays blank until that load finishes.
                    nickname = RoomUtils.isRoomId(chatRoom.getRoomId()) ? AccountNameUtils.getGroupName(chatRoom) : chatRoom.getDisplayName();
                    urls.put(i, chatRoom.getPhoto());
                    smallIconRes = chatRoom.getChannelType().getNotiIconRes();
                } else if(FeatureFlags.isCrossAppEnabled() && obj instanceof CrossAppContact) {
                    CrossAppContact crossAppContact = (CrossAppContact) obj;
                    nickname = crossAppContact.isGroup() ? crossAppContact.getGroupName() : crossAppContact.getSenderName();
                    if(crossAppContact.getImApp() == ImAppHelper.ImApp.LINE && crossAppContact.getAvatar() != null) {
                        Bitmap mergedBitmap = BitmapUtils.toCircularBitmap(appContext, crossAppContact.getAvatar());
                        notificationView.setImageViewBitmap(recentFriendAvatarIds[i], mergedBitmap);
                    } else if(crossAppContact.getAvatar() != null) {
                        Bitmap circularBitmap = BitmapUtils.toCircularBitmap(appContext, crossAppContact.getAvatar());
                        notificationView.setImageViewBitmap(recentFriendAvatarIds[i], circularBitmap);
                    } else {
                        notificationView.setImageViewResource(recentFriendAvatarIds[i], 0);
                    }
                    smallIconRes = crossAppContact.getImApp().getNotiIconRes();

                } else {
                    // Any other entry gets a blank avatar, an empty name and no small icon, but
                    // its slot is still shown.
                    notificationView.setImageViewResource(recentFriendAvatarIds[i], 0);
                }

                notificationView.setTextViewText(recentFriendNameIds[i], nickname);
                notificationView.setImageViewResource(recentFriendSmallIconIds[i], smallIconRes);
                notificationView.setViewVisibility(recentFriendAreaIds[i], View.VISIBLE);
                // Slot 0 always opens its shortcut. Later slots open theirs only when fast-reply
                // is on; otherwise they ask BubbleService to show the dialog for enabling
                // shortcuts.
                if(i == 0) {
                    notificationView.setOnClickPendingIntent(recentFriendAreaIds[i], createShortcutIntent(appContext, obj, i));
                } else if(i > 0) {
                    if(!showFastReplyMessages) {
                        notificationView.setOnClickPendingIntent(recentFriendAreaIds[i], createActionIntent(appContext, "action_bubble_show_dialog_enable_shortcut"));
                    } else {
                        notificationView.setOnClickPendingIntent(recentFriendAreaIds[i], createShortcutIntent(appContext, obj, i));
                    }
                }
            }
            notificationView.setOnClickPendingIntent(R.id.recent_friend_btn_more, createActionIntent(appContext, "action_bubble_launch_page_contact"));
        } else {
            // With no entries the whole slot area is removed and the "more" button gets no tap
            // action.
            notificationView.setViewVisibility(R.id.recent_friends_areas, View.GONE);
        }
        return notificationView;
    }

    private static void loadRecentFriendAvatars(Notification notification, RemoteViews notificationView, SparseArray<String> urls) {
        // Nothing to load when no slot recorded a URL, for example when every entry is a cross-app
        // contact.
        if(urls == null || urls.size() < 1) {
            return;
        }
        for(int i = 0; i < urls.size(); i++) {
            // keyAt gives the slot index stored by buildRecentFriendsViews, which picks the avatar
            // view; slots without a URL are skipped.
            int index = urls.keyAt(i);
            // Glide's NotificationTarget sets the loaded bitmap on that view and re-posts the
            // notification under id 205 each time an avatar arrives.
            NotificationTarget notiTarget = new NotificationTarget(appContext, notificationView, recentFriendAvatarIds[index], notification, 205);
            // Center-crops, then crops to a circle; RESULT caching stores the transformed bitmap
            // rather than the source.
            Glide.with(appContext)
                    .load(urls.get(index))
                    .asBitmap()
                    .transform(new com.bumptech.glide.load.Transformation[]{new CenterCrop(appContext), new jp.wasabeef.glide.transformations.CropCircleTransformation(appContext)})
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(notiTarget);
        }
    }

    private static PendingIntent createPageIntent(Context context, MainActivity.Page pageName, String extra, int pendingId) {
        Intent intent = new Intent("action_launch_page");
        intent.setClass(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", pageName);
        intent.putExtra("focus_id", extra);
        // The request code is the caller's position, so each position keeps its own PendingIntent;
        // reusing a position replaces the stored page and focus extras through
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(context, pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createStartPendingIntent(Context context) {
        Intent intent = new Intent("action_launch_start_page");
        intent.setClass(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    private static PendingIntent createShortcutIntent(Context context, Object extra, int index) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.putExtra("key_is_from_noti_shortcut", true);
        if(extra instanceof ChatRoom) {
            ChatRoom chat = (ChatRoom) extra;
            intent.setAction(BotManager.isDjBot(chat.getRoomId()) ?
                    "action_bubble_reference_dj" :
                    "action_bubble_reference_onetalk");
            intent.putExtra("key_object_onetalk", chat);
        } else if(extra instanceof CrossAppContact) {
            intent.setAction("action_bubble_reference_cross_app");
            intent.putExtra("key_object_cross_app", (CrossAppContact) extra);

        }
        // Request codes 201 to 204 give each slot its own PendingIntent even when two slots carry
        // the same action. An entry of neither type gets no action.
        PendingIntent pi = PendingIntent.getService(context, 201 + index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    private static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction(action);
        intent.putExtra("key_is_from_noti_shortcut", true);
        // Every action intent shares request code 200, so they are told apart only by their action
        // string.
        PendingIntent pi = PendingIntent.getService(context, 200, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    private static PendingIntent createRemoteDjStopIntent(Context context) {
        Intent intent = new Intent("action_launch_page");
        intent.setClass(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", MainActivity.Page.PAGE_BOT);
        intent.putExtra("focus_id", BotType.BOT_DJ.getCode());
        intent.putExtra("action", "action_remote_dj_service_stop");
        return PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createDjPendingIntent(Context context) {
        Intent intent = new Intent("action_launch_page");
        intent.setClass(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", MainActivity.Page.PAGE_BOT);
        intent.putExtra("focus_id", BotType.BOT_DJ.getCode());
        // Request code 2 is also used by showStartNotification, but that intent targets
        // StartActivity with no action, so the two do not match.
        return PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
