/*
 * Builds and shows the app's popup menus: a custom PopupWindow for the profile "more" menu, and
 * platform PopupMenus for friend, group, cross-app contact, selection-list and bubble text menus.
 * Each show method inflates its menu and wires a click handler. Most handlers report an analytics
 * event first, then either act directly or forward a MenuAction to the caller.
 * PopupCallback.onShow runs just before the menu appears, and onDismiss runs from the dismiss
 * listener. Clear, block, delete, leave and rename go through a CommonDialogs confirmation and act
 * only in its onResult. Several handlers cast the Context to ServiceBoundActivity, BaseActivity2
 * or MainActivity, so callers must pass an activity of the matching type.
 */
package com.lanvino.Utils.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Activities.AddMemberPickerActivity;
import com.lanvino.Controllers.Activities.BindAccountActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.MembersListActivity;
import com.lanvino.Controllers.Activities.SearchUserIdActivity;
import com.lanvino.Controllers.Activities.SettingBubbleActivity;
import com.lanvino.Controllers.Activities.SettingsActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.adapters.PopupMenuMoreAdapter;
import com.lanvino.R;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.PermissionUtils;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Utils.Images.ImagePicker;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.api.BlockRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.db.columns.BubbleColumns.BubbleStatus;
import com.lanvino.model.UserInfo;
import com.lanvino.model.GroupRoom;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only holder with no fields; the state of each open menu lives in the final locals and
 * parameters captured by its anonymous listeners.
 */
public class PopupMenus {

    /**
     * Shows the profile popup with avatar, nickname, user id and a list of navigation rows. All
     * view work is posted to the main looper, so any thread may call it. The window is shown only
     * if context is a BaseActivity2; for any other context nothing appears and neither callback
     * method runs.
     */
    public static void showMoreMenu(final Context context,
                                    final View anchor,
                                    final PopupCallback callback) {
        // Posting instead of running inline means the popup appears on a later main-loop pass even
        // when called on the main thread. The method therefore returns before the window exists.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // One window instance is captured by every click listener below, and each of them
                // dismisses it after acting.
                final PopupWindow window = new PopupWindow(context);

                // Inflated with a null parent, so the root's layout_ attributes are not applied;
                // the window size is set explicitly further down instead.
                final View contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu_more, null);
                final RoundedImageView avatarView = (RoundedImageView) contentView.findViewById(R.id.popup_menu_more_avatar);
                final LinearLayout infoArea = (LinearLayout) contentView.findViewById(R.id.popup_menu_more_info_area);
                final TextView nicknameView = (TextView) contentView.findViewById(R.id.popup_menu_more_nickname);
                final View editIcon = contentView.findViewById(R.id.popup_menu_more_edit_icon_new);
                final TextView userIdView = (TextView) contentView.findViewById(R.id.popup_menu_more_user_id);
                final RecyclerView menuList = (RecyclerView) contentView.findViewById(R.id.popup_menu_more_list);

                // Glide fills the avatar asynchronously. The SOURCE strategy keeps the original
                // downloaded data in the disk cache rather than resized results.
                Glide.with(context).load(UserProfileStore.getPhoto()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(avatarView);

                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast holds because this listener can only be tapped after the popup
                        // is shown, and showing happens only for a BaseActivity2 context.
                        BaseActivity2 activity = (BaseActivity2) context;
                        // Without camera permission the tap only requests it and leaves the popup
                        // open. After granting, the user must tap again to reach the picker.
                        if (!PermissionUtils.hasPermission(activity, PermissionUtils.AppPermission.CAMERA)) {
                            PermissionUtils.requestMissingPermissions(activity, new PermissionUtils.AppPermission[]{PermissionUtils.AppPermission.CAMERA});
                        } else {
                            String title = context.getString(R.string.changePhoto_pickerTitle_personal);
                            Intent intent = ImagePicker.createPickerIntent(context, title, ImagePicker.PickerTarget.USER, UserProfileStore.getUserId());
                            // Request code 2 is also used by the group photo item in
                            // showGroupMenu, so both pickers return results under the same code.
                            activity.startActivityForResult(intent, 2);
                            window.dismiss();
                        }
                    }
                });

                // Reads the edited nickname under the key "nickname" and sends it as the first of
                // three request arguments, with the other two null; cancelling does nothing.
                final CommonDialogs.DialogCallback messageCallback = new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle result) {
                        String nickname = result.getString("nickname");
                        ((ServiceBoundActivity) context).sendTripleRequest(nickname, null, null);
                    }

                    @Override
                    public void onCancel() {

                    }
                };

                // Tapping the name and id area opens the nickname editor prefilled with the
                // current nickname. The popup closes right away, so the dialog outlives the
                // window.
                infoArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonDialogs.showEditNicknameDialog(context, UserProfileStore.getNickname(), messageCallback);
                        window.dismiss();
                    }
                });

                // The edit icon is visible only while AccountNameUtils reports the name as not
                // set; otherwise GONE removes it from the layout entirely.
                editIcon.setVisibility(AccountNameUtils.isNameNotSet() ? View.VISIBLE : View.GONE);
                nicknameView.setText(UserProfileStore.getNickname());
                // more_menu_id is a format pattern, and the user id fills its placeholder.
                userIdView.setText(String.format(context.getString(R.string.more_menu_id), UserProfileStore.getUserId()));

                // Rows are rebuilt on every call, so permission-dependent titles reflect the state
                // at the moment the menu opens.
                List<Reminder> items = buildMoreMenuItems(context);
                LinearLayoutManager manager = new LinearLayoutManager(context);
                BaseActivity2 baseActivity = null;
                // Row navigation needs a BaseActivity2. Any other context skips the adapter setup,
                // the window setup and showing.
                if (context instanceof BaseActivity2) {
                    baseActivity = (BaseActivity2) context;
                }
                if (baseActivity != null) {
                    final BaseActivity2 navigation = baseActivity;
                    PopupMenuMoreAdapter menuAdapter = new PopupMenuMoreAdapter(context, items, new PopupMenuMoreAdapter.OnMenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(MenuItemType menuItem) {
                            // The switch covers all five MenuItemType values, and every branch
                            // dismisses the popup. ITEM_DEBUG_REPORT does nothing else, and no row
                            // built by buildMoreMenuItems carries that type.
                            switch (menuItem) {
                                case ITEM_SEARCH_ID:
                                    navigation.navigateTo(SearchUserIdActivity.class, false);
                                    window.dismiss();
                                    break;
                                case ITEM_BIND_ACCOUNT:
                                    navigation.navigateTo(BindAccountActivity.class, false);
                                    window.dismiss();
                                    break;
                                case ITEM_SETTINGS_BUBBLE:
                                    // The bubble settings page opens only when
                                    // requestPermissionsOrNavigate returns true. When it returns
                                    // false, the popup still closes without opening the page.
                                    if (PermissionHelper.requestPermissionsOrNavigate(navigation, false)) {
                                        navigation.navigateTo(SettingBubbleActivity.class, false);
                                    }
                                    window.dismiss();
                                    break;
                                case ITEM_SETTINGS:
                                    navigation.navigateTo(SettingsActivity.class, false);
                                    window.dismiss();
                                    break;
                                case ITEM_DEBUG_REPORT:
                                    window.dismiss();
                                    break;
                            }
                        }
                    });
                    menuList.setLayoutManager(manager);
                    menuList.setAdapter(menuAdapter);

                    // Wrap-content sizing, focusable and outside-touchable let a tap outside or
                    // the back key close the window. The empty BitmapDrawable background is set
                    // because PopupWindow on older platform levels honours outside touches only
                    // when a background is present.
                    window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setTouchable(true);
                    window.setFocusable(true);
                    window.setOutsideTouchable(true);
                    window.setBackgroundDrawable(new BitmapDrawable());
                    window.setContentView(contentView);

                    int[] location = new int[2];
                    anchor.getLocationOnScreen(location);

                    // Routing onDismiss through the window listener covers every way the popup
                    // closes: row taps, avatar or info taps, outside touches and back.
                    window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (callback != null) {
                                callback.onDismiss();
                            }
                        }
                    });

                    // onShow fires before showAtLocation, so the caller hears of the menu before
                    // the window is attached. With BOTTOM|RIGHT gravity, the offsets are measured
                    // from the right and bottom edges: 15dp from the right, and 120dp from the
                    // bottom when FeatureFlags reports a navigation bar, otherwise 64dp.
                    if (callback != null) {
                        callback.onShow();
                    }
                    // Anchored to the bottom-right corner; the vertical offset depends on the screen resources
                    window.showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, OneTalkApplication.dpToPx(15), OneTalkApplication.dpToPx(FeatureFlags.hasNavigationBar(context.getResources()) ? 120 : 64));
                }
            }
        });
    }

    /**
     * Builds four rows in display order: search by id, account binding, bubble settings and
     * general settings. Only the binding subtitle and the bubble row depend on state read at call
     * time.
     */
    private static List<Reminder> buildMoreMenuItems(Context context) {
        List<Reminder> items = new ArrayList<>();
        String title = context.getString(R.string.more_menu_searchID);
        String subtitle = context.getString(R.string.more_menu_searchID_des);
        Reminder searchReminder = new Reminder(R.string.ic_search_black, title, subtitle, MenuItemType.ITEM_SEARCH_ID);
        items.add(searchReminder);
        title = context.getString(R.string.more_menu_bindTitle);
        // The subtitle chooses between the yes and no variants from
        // UserProfileStore.hasUserAvatar().
        subtitle = context.getString(UserProfileStore.hasUserAvatar() ? R.string.more_menu_subtitle_yes : R.string.more_menu_subtitle_no);
        Reminder bindReminder = new Reminder(R.string.ic_phone_iphone_black, title, subtitle, MenuItemType.ITEM_BIND_ACCOUNT);
        items.add(bindReminder);
        // Each permission counts as granted when FeatureFlags says it is not required, so only
        // required permissions are queried. For example, if overlay is required but missing and
        // usage is not required, then allGranted is false and the notUpgrade texts are used.
        boolean systemAlertWindowGranted = true;
        if (FeatureFlags.isOverlayPermissionRequired()) {
            systemAlertWindowGranted = PermissionHelper.canDrawOverlay();
        }
        boolean usageGranted = true;
        if (FeatureFlags.isUsagePermissionRequired()) {
            usageGranted = PermissionHelper.isUsagePermissionGranted();
        }
        boolean allGranted = systemAlertWindowGranted && usageGranted;
        if (allGranted) {
            title = context.getString(R.string.more_menu_bubbles_title);
            subtitle = context.getString(R.string.more_menu_bubbles_subtitle);
        } else {
            title = context.getString(R.string.more_menu_bubbles_title_notUpgrade);
            subtitle = context.getString(R.string.more_menu_bubbles_subtitle_notUpgrade);
        }
        Reminder bubbleReminder = new Reminder(R.string.unfreeze, title, subtitle, MenuItemType.ITEM_SETTINGS_BUBBLE);
        // The enabled flag is the inverse of allGranted: it is true only when at least one
        // required permission is missing.
        bubbleReminder.setEnabled(!allGranted);
        items.add(bubbleReminder);
        title = context.getString(R.string.more_menu_setting_title);
        // more_menu_about_des is formatted with a version string fixed in code, not one read at
        // runtime.
        subtitle = context.getString(R.string.more_menu_about_des, "1.7.7");
        Reminder settingReminder = new Reminder(R.string.ic_settings_black, title, subtitle, MenuItemType.ITEM_SETTINGS);
        items.add(settingReminder);
        return items;
    }

    /**
     * Shows the long-press menu for a one-to-one contact or bot. It returns without showing, and
     * without calling callback, when user is null. The room id picks the menu: otter or DJ bots
     * get one menu, other bot types another, and everyone else the full friend menu. The bubble
     * item is removed while bubbles are unavailable.
     */
    public static void showFriendMenu(final Context context,
                                      final View anchor,
                                      final MainActivity.Page pageType,
                                      final UserInfo user,
                                      final DatabaseHelper.ResultCallback resultCallback,
                                      final PopupCallback callback) {
        if (user == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(context, anchor);
        // isChatroom is tested before isBot in the branch below, so a room that matches both gets
        // the otter/DJ menu.
        final boolean isChatroom = BotManager.isOtterBot(user.getRoomId()) || BotManager.isDjBot(user.getRoomId());
        final boolean isBot = BotManager.hasBotType(user.getRoomId());
        if (isChatroom) {
            popupMenu.getMenuInflater().inflate(R.menu.contact_friend_menu_otter_or_dj, popupMenu.getMenu());
        } else if (isBot) {
            popupMenu.getMenuInflater().inflate(R.menu.contact_friend_menu_bot, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.contact_friend_menu, popupMenu.getMenu());
        }

        // Menu.removeItem does nothing when no item has the id, so this line works whichever of
        // the three menus was inflated.
        if (!BubbleService.isBubbleAvailable()) {
            popupMenu.getMenu().removeItem(R.id.contact_friend_menu_turn_on_bubble);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ids not listed in the switch fall through and still return true, marking the
                // click as handled.
                switch (item.getItemId()) {
                    case R.id.contact_friend_menu_turn_on_bubble:
                        // The result label is DONE_DJ for DJ bot rooms and DONE_IN_APP for every
                        // other room.
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_FRIEND_OPERATING,
                                EventAction.MENU_FRIEND_OPERATING_TURN_ON_BUBBLE, toReportPage(pageType),
                                BotManager.isDjBot(user.getRoomId()) ?
                                        EventResult.DONE_DJ : EventResult.DONE_IN_APP);
                        // Turning on the bubble takes effect immediately, with no confirmation
                        // dialog.
                        BubbleService.notifyReferenceOneTalk(user);
                        break;
                    case R.id.contact_friend_menu_clear:
                        CommonDialogs.showClearMessageDialog(context, user.getName(), new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                ReportTracker.getInstance().sendEventWithLabel(
                                        isBot ? EventCategory.MENU_BOT_OPERATING : EventCategory.MENU_FRIEND_OPERATING,
                                        EventAction.MENU_FRIEND_OPERATING_CLEAR, toReportPage(pageType), EventResult.DONE_IN_APP);

                                // Messages and files are keyed by the display name from RoomUtils,
                                // not the raw room id; showGroupMenu uses the raw id instead.
                                String uuid = RoomUtils.getRoomDisplayName(user.getRoomId());
                                // deleteMessageByUuid reports completion through the caller's
                                // resultCallback. The directory clear and the toast run
                                // immediately without waiting for it.
                                DatabaseHelper.getInstance().deleteMessageByUuid(uuid, resultCallback);
                                FileUtils.clearSubDirectory(uuid);
                                ((ServiceBoundActivity) context).showToast(context.getString(R.string.fri_clearHistory_toast));
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case R.id.contact_friend_menu_shortcut:
                        ReportTracker.getInstance().sendEventWithLabel(
                                isBot ? EventCategory.MENU_BOT_OPERATING : EventCategory.MENU_FRIEND_OPERATING,
                                EventAction.MENU_FRIEND_OPERATING_SHORTCUT, toReportPage(pageType), EventResult.DONE);
                        // isBot decides whether the shortcut opens the bot page or the chat page;
                        // the room id becomes the focus target.
                        createShortcut(context, isBot, user.getRoomId(), user.getName(), user.getPhoto());
                        break;
                    case R.id.contact_friend_menu_block:
                        CommonDialogs.showBlockContactDialog(context, user.getName(), new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                ReportTracker.getInstance().sendEventWithLabel(
                                        EventCategory.MENU_FRIEND_OPERATING,
                                        EventAction.MENU_FRIEND_OPERATING_BLOCK, toReportPage(pageType), EventResult.DONE_IN_APP);
                                // The listener hears of the block before blockUser is called and
                                // independently of its outcome. Only a MenuActionListener receives
                                // it; a plain PopupCallback does not.
                                if (callback != null && callback instanceof MenuActionListener) {
                                    ((MenuActionListener) callback).onAction(MenuAction.CONTACT_ACTION_BLOCK);
                                }

                                // In the blockUser result, the code is not checked. Stored
                                // messages are marked with status 1, the bubble service is
                                // notified and a toast is shown. The contacts refresh waits for
                                // the status update and casts context to MainActivity.
                                BlockRequests.blockUser(user.getRoomId(), new DatabaseHelper.ResultCallback() {
                                    @Override
                                    public void onResult(int code, Object object) {
                                        DatabaseHelper.getInstance().updateMessageStatus(RoomUtils.getRoomDisplayName(user.getRoomId()), 1, new DatabaseHelper.ResultCallback() {
                                            @Override
                                            public void onResult(int code, Object object) {
                                                ((MainActivity) context).refreshContacts();
                                            }
                                        });
                                        BubbleService.notifyBlockOneTalk(user);
                                        Toast.makeText(context, context.getString(R.string.fri_block_toast), Toast.LENGTH_SHORT).show();
                                    }
                                }, null);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case R.id.contact_friend_menu_delete:
                        // After confirmation, deletion is a single request sent through the
                        // activity with the room id; no local message or file cleanup happens
                        // here.
                        CommonDialogs.showDeleteFriendDialog(context, user.getName(), new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                ReportTracker.getInstance().sendEventWithLabel(
                                        isBot ? EventCategory.MENU_BOT_OPERATING : EventCategory.MENU_FRIEND_OPERATING,
                                        EventAction.MENU_FRIEND_OPERATING_DELETE, toReportPage(pageType), EventResult.DONE);
                                ((ServiceBoundActivity) context).sendGRequest(user.getRoomId());
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                }
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        if (callback != null) {
            callback.onShow();
        }
        popupMenu.show();
    }

    /**
     * Shows the long-press menu for a group room. It returns silently, without callback calls,
     * when room is null. The bubble item is dropped while bubbles are unavailable. Member list,
     * add member, shortcut, photo and rename act on the raw room id; clear, leave and rename first
     * confirm through a dialog.
     */
    public static void showGroupMenu(final Context context,
                                     final View anchor,
                                     final MainActivity.Page pageType,
                                     final GroupRoom room,
                                     final DatabaseHelper.ResultCallback resultCallback,
                                     final PopupCallback callback) {
        if (room == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.contact_group_menu, popupMenu.getMenu());

        if (!BubbleService.isBubbleAvailable()) {
            popupMenu.getMenu().removeItem(R.id.contact_group_menu_turn_on_bubble);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.contact_group_menu_turn_on_bubble:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                EventAction.MENU_GROUP_OPERATING_TURN_ON_BUBBLE, toReportPage(pageType), EventResult.DONE_IN_APP);
                        // As in the friend menu, the bubble turns on immediately without
                        // confirmation.
                        BubbleService.notifyReferenceOneTalk(room);
                        break;
                    case R.id.contact_group_menu_list:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                EventAction.MENU_GROUP_OPERATING_MEMBER_LIST, toReportPage(pageType), EventResult.DONE);
                        // Both member screens receive the room id under the extra key "room_id".
                        Intent listIntent = new Intent(context, MembersListActivity.class);
                        listIntent.putExtra("room_id", room.getRoomId());
                        context.startActivity(listIntent);
                        break;
                    case R.id.contact_group_menu_add:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                EventAction.MENU_GROUP_OPERATING_ADD_MEMBER, toReportPage(pageType), EventResult.DONE);
                        Intent addIntent = new Intent(context, AddMemberPickerActivity.class);
                        addIntent.putExtra("room_id", room.getRoomId());
                        context.startActivity(addIntent);
                        break;
                    case R.id.contact_group_menu_clear:
                        // The dialog title uses AccountNameUtils.getGroupName(room), while the
                        // leave and rename dialogs show room.getName().
                        CommonDialogs.showClearMessageDialog(context, AccountNameUtils.getGroupName(room), new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                        EventAction.MENU_GROUP_OPERATING_CLEAR, toReportPage(pageType), EventResult.DONE_IN_APP);
                                // Unlike the friend menu, the raw room id is the key for both the
                                // message delete and the file directory.
                                String uuid = room.getRoomId();
                                DatabaseHelper.getInstance().deleteMessageByUuid(uuid, resultCallback);
                                FileUtils.clearSubDirectory(uuid);
                                ((ServiceBoundActivity) context).showToast(context.getString(R.string.fri_clearHistory_toast));
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case R.id.contact_group_menu_shortcut:
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                EventAction.MENU_GROUP_OPERATING_SHORTCUT, toReportPage(pageType), EventResult.DONE);
                        // isBot is passed as false, so a group shortcut always opens the chat
                        // page, labelled with the group name.
                        createShortcut(context, false, room.getRoomId(), AccountNameUtils.getGroupName(room), room.getPhoto());
                        break;
                    case R.id.contact_group_menu_leave:
                        // Leaving is sent as a request through the activity only after the user
                        // confirms; cancelling does nothing.
                        CommonDialogs.showLeaveRoomDialog(context, room.getName(), new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                        EventAction.MENU_GROUP_OPERATING_LEAVE, toReportPage(pageType), EventResult.DONE);
                                ((ServiceBoundActivity) context).sendHRequest(room.getRoomId());
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case R.id.contact_group_menu_edit_photo:
                        BaseActivity2 activity = (BaseActivity2) context;
                        // As in the more menu, a missing camera permission only triggers a
                        // request. The analytics event and the picker launch happen only when
                        // permission is already held.
                        if (!PermissionUtils.hasPermission(activity, PermissionUtils.AppPermission.CAMERA)) {
                            PermissionUtils.requestMissingPermissions(activity, new PermissionUtils.AppPermission[]{PermissionUtils.AppPermission.CAMERA});
                        } else {
                            ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                    EventAction.MENU_GROUP_OPERATING_CHANGE_AVATAR, toReportPage(pageType), EventResult.DONE);
                            String title = context.getString(R.string.changePhoto_pickerTitle_group);
                            Intent intent = ImagePicker.createPickerIntent(context, title, ImagePicker.PickerTarget.GROUP, room.getRoomId());
                            // Request code 2 is shared with the personal avatar picker in
                            // showMoreMenu; the GROUP target and room id are what distinguish this
                            // one.
                            activity.startActivityForResult(intent, 2);
                        }
                        break;
                    case R.id.contact_group_menu_edit_name:
                        CommonDialogs.showEditRoomNameDialog(context, room.getName(), new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                        EventAction.MENU_GROUP_OPERATING_CHANGE_NAME, toReportPage(pageType), EventResult.DONE);
                                // The new name arrives under the key "name" and is sent with the
                                // room id, with the third argument null.
                                String name = result.getString("name");
                                ((ServiceBoundActivity) context).sendTripleRequestB(room.getRoomId(), name, null);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                }
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        if (callback != null) {
            callback.onShow();
        }
        popupMenu.show();
    }

    /**
     * Shows the menu for a contact mirrored from another messaging app. isGroup picks group or
     * friend analytics categories and the dialog name. Clearing and blocking change the contact
     * object, bubble state and local database only; no block request is sent to a server here.
     * Null contact returns silently, and the bubble item is never removed in this menu.
     */
    public static void showCrossAppMenu(final Context context, final View anchor,
                                        final MainActivity.Page pageType,
                                        final CrossAppContact contact, final PopupCallback callback) {
        if (contact == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.contact_cross_app_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // isGroup is read at click time, not when the menu is built.
                final boolean isGroupChat = contact.isGroup();
                switch (item.getItemId()) {
                    case R.id.contact_cross_app_menu_turn_on_bubble:
                        if (isGroupChat) {
                            ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                    EventAction.MENU_GROUP_OPERATING_TURN_ON_BUBBLE, toReportPage(pageType), EventResult.DONE_CROSS_APP);
                        } else {
                            ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_FRIEND_OPERATING,
                                    EventAction.MENU_FRIEND_OPERATING_TURN_ON_BUBBLE, toReportPage(pageType), EventResult.DONE_CROSS_APP);
                        }
                        BubbleService.notifyReferenceCrossApp(contact);
                        break;
                    case R.id.contact_cross_app_menu_clear:
                        // name is declared in this case but scoped to the whole switch block,
                        // which is why the block case can assign it without declaring it again.
                        String name = isGroupChat ? contact.getGroupName() : contact.getSenderName();
                        CommonDialogs.showClearMessageDialog(context, name, new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                if (isGroupChat) {
                                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_GROUP_OPERATING,
                                            EventAction.MENU_GROUP_OPERATING_CLEAR, toReportPage(pageType), EventResult.DONE_CROSS_APP);
                                } else {
                                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.MENU_FRIEND_OPERATING,
                                            EventAction.MENU_FRIEND_OPERATING_CLEAR, toReportPage(pageType), EventResult.DONE_CROSS_APP);
                                }
                                // Clearing drops the contact's in-memory messages and notifies the
                                // bubble service. Nothing is removed from the database in this
                                // branch, and the listener learns of it last, after the toast.
                                contact.setMessages(null);
                                BubbleService.notifyClearCrossApp(contact);
                                ((ServiceBoundActivity) context).showToast(context.getString(R.string.fri_clearHistory_toast));

                                if (callback != null && callback instanceof MenuActionListener) {
                                    ((MenuActionListener) callback).onAction(MenuAction.CONTACT_ACTION_CLEAR);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case R.id.contact_cross_app_menu_block:
                        name = isGroupChat ? contact.getGroupName() : contact.getSenderName();
                        CommonDialogs.showBlockContactDialog(context, name, new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle result) {
                                // Block events use sendEvent without a page label, unlike the
                                // clear branch just above.
                                if (isGroupChat) {
                                    ReportTracker.getInstance().sendEvent(EventCategory.MENU_GROUP_OPERATING,
                                            EventAction.MENU_GROUP_OPERATING_BLOCK, EventResult.DONE_CROSS_APP);
                                } else {
                                    ReportTracker.getInstance().sendEvent(EventCategory.MENU_FRIEND_OPERATING,
                                            EventAction.MENU_FRIEND_OPERATING_BLOCK, EventResult.DONE_CROSS_APP);
                                }

                                if (callback != null && callback instanceof MenuActionListener) {
                                    ((MenuActionListener) callback).onAction(MenuAction.CONTACT_ACTION_BLOCK);
                                }

                                // The avatar file is copied from getAvatarUrl. If no source
                                // path exists, origPhotoPath stays null, and null is stored as the
                                // local photo path.
                                String origPhotoPath = null;
                                // With no ImApp on the contact, the block changes nothing locally:
                                // status, photo and database stay as they were, although the
                                // listener has already received CONTACT_ACTION_BLOCK. For any app
                                // type, the avatar copy goes to FileUtils.getPngPath(imApp,
                                // contact id).
                                ImAppHelper.ImApp imApp = contact.getImApp();
                                if (imApp != null) {
                                    switch (imApp) {
                                        case LINE:
                                            if (contact.getAvatarUrl() != null) {
                                                origPhotoPath = FileUtils.copyImage(contact.getAvatarUrl(), FileUtils.getPngPath(imApp, contact.getId()));
                                            } else if (contact.getAvatarUrl() != null) {
                                                origPhotoPath = FileUtils.copyImage(contact.getAvatarUrl(), FileUtils.getPngPath(imApp, contact.getId()));
                                            }
                                            break;
                                        default:
                                            if (contact.getAvatarUrl() != null) {
                                                origPhotoPath = FileUtils.copyImage(contact.getAvatarUrl(), FileUtils.getPngPath(imApp, contact.getId()));
                                            }
                                            break;
                                    }

                                    // The in-memory contact is set to BLOCK with the copied photo
                                    // before the database write. The bubble notification and toast
                                    // wait for updateBlockEntry's callback.
                                    contact.setStatus(BubbleStatus.BLOCK);
                                    contact.setPhoto(origPhotoPath);
                                    DatabaseHelper.getInstance().updateBlockEntry(contact.getId(), contact.getImApp(), origPhotoPath, BubbleStatus.BLOCK,
                                            new DatabaseHelper.ResultCallback() {
                                                @Override
                                                public void onResult(int code, Object object) {
                                                    BubbleService.notifyBlockCrossApp(contact);
                                                    Toast.makeText(context, context.getString(R.string.fri_block_toast), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                }
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });

        if (callback != null) {
            callback.onShow();
        }
        popupMenu.show();
    }

    /**
     * Shows the selection menu for the repo love list. Each item sends a WOMBAT_OPERATING event
     * whose result names the choice, then forwards the matching REPO_LOVE_LIST_ MenuAction. With a
     * null callback, items still report analytics but nothing else happens.
     */
    public static void showRepoLoveMenu(final Context context, final View anchor, final MenuActionListener callback) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.repo_love_list_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.repo_love_list_menu_select_all:
                        ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING,
                                EventAction.WOMBAT_OPERATING_REPO_LOVE_MENU_OPERATING, EventResult.DONE_SELECT_ALL);
                        if (callback != null) {
                            callback.onAction(MenuAction.REPO_LOVE_LIST_ACTION_SELECT_ALL);
                        }
                        break;
                    case R.id.repo_love_list_menu_deselect_all:
                        ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING,
                                EventAction.WOMBAT_OPERATING_REPO_LOVE_MENU_OPERATING, EventResult.DONE_DESELECT_ALL);
                        if (callback != null) {
                            callback.onAction(MenuAction.REPO_LOVE_LIST_ACTION_DESELECT_ALL);
                        }
                        break;
                    case R.id.repo_love_list_menu_select_customized_only:
                        ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING,
                                EventAction.WOMBAT_OPERATING_REPO_LOVE_MENU_OPERATING, EventResult.DONE_SELECT_CUSTOMIZED);
                        if (callback != null) {
                            callback.onAction(MenuAction.REPO_LOVE_LIST_ACTION_SELECT_CUSTOMIZED_ONLY);
                        }
                        break;
                    case R.id.repo_love_list_menu_customize:
                        ReportTracker.getInstance().sendEvent(EventCategory.WOMBAT_OPERATING,
                                EventAction.WOMBAT_OPERATING_REPO_LOVE_MENU_OPERATING, EventResult.DONE_OPEN_PAGE_CUSTOMIZE);
                        if (callback != null) {
                            callback.onAction(MenuAction.REPO_LOVE_LIST_ACTION_CUSTOMIZE);
                        }
                        break;
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        if (callback != null) {
            callback.onShow();
        }
        popupMenu.show();
    }

    /**
     * Shows copy and paste for the bubble text input. This method does no clipboard work itself;
     * the listener does it on receiving the COPY or PASTE action.
     */
    public static void showTextInputMenu(final Context context, final View anchor, final MenuActionListener callback) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.bubble_item_msg_text_input_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bubble_item_msg_text_input_menu_copy:
                        ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_LONG_PRESS_TEXT_INPUT, EventResult.COPY);
                        if (callback != null) {
                            callback.onAction(MenuAction.BUBBLE_ITEM_TEXT_INPUT_ACTION_COPY);
                        }
                        break;
                    case R.id.bubble_item_msg_text_input_menu_paste:
                        ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_LONG_PRESS_TEXT_INPUT, EventResult.PASTE);
                        if (callback != null) {
                            callback.onAction(MenuAction.BUBBLE_ITEM_TEXT_INPUT_ACTION_PASTE);
                        }
                        break;
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        if (callback != null) {
            callback.onShow();
        }
        popupMenu.show();
    }

    /**
     * Shows the long-press menu for a sent message in the bubble input history. With
     * showCopyAction false, the copy item is removed, leaving only delete.
     */
    public static void showMsgLongPressMenu(final Context context, final View anchor,
                                            final boolean showCopyAction, final MenuActionListener callback) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.bubble_item_msg_text_input_msg_long_press_menu, popupMenu.getMenu());

        if (!showCopyAction) {
            popupMenu.getMenu().removeItem(R.id.bubble_item_msg_text_input_msg_long_press_menu_copy);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bubble_item_msg_text_input_msg_long_press_menu_copy:
                        ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_LONG_PRESS_TEXT_INPUT_HISTORY, EventResult.COPY);
                        if (callback != null) {
                            callback.onAction(MenuAction.BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_COPY);
                        }
                        break;
                    case R.id.bubble_item_msg_text_input_msg_long_press_menu_delete:
                        ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_LONG_PRESS_TEXT_INPUT_HISTORY, EventResult.DELETE);
                        if (callback != null) {
                            callback.onAction(MenuAction.BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_DELETE);
                        }
                        break;
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        if (callback != null) {
            callback.onShow();
        }
        popupMenu.show();
    }

    /**
     * Actions forwarded through MenuActionListener.onAction. CONTACT_ values come from the friend
     * and cross-app menus, REPO_LOVE_LIST_ values from the list menu, and BUBBLE_ITEM_ values from
     * the two bubble text menus.
     */
    public enum MenuAction {
        CONTACT_ACTION_BLOCK,
        CONTACT_ACTION_CLEAR,
        REPO_LOVE_LIST_ACTION_CUSTOMIZE,
        REPO_LOVE_LIST_ACTION_SELECT_ALL,
        REPO_LOVE_LIST_ACTION_DESELECT_ALL,
        REPO_LOVE_LIST_ACTION_SELECT_CUSTOMIZED_ONLY,
        BUBBLE_ITEM_TEXT_INPUT_ACTION_COPY,
        BUBBLE_ITEM_TEXT_INPUT_ACTION_PASTE,
        BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_COPY,
        BUBBLE_ITEM_TEXT_INPUT_MSG_ACTION_DELETE
    }

    // Loads the photo as a bitmap and asks the launcher to install a home screen shortcut to the chat
    private static void createShortcut(final Context context, boolean isBot, String focusId, final String name, String photoUrl) {
        // The application context builds the launch intent and sends the broadcast, so neither
        // holds the calling activity; the Glide request and the toast still use context.
        final Context app = OneTalkApplication.getInstance();
        final Intent launchIntent = new Intent(app, MainActivity.class);
        // NEW_TASK lets the launcher start MainActivity from outside any task. CLEAR_TOP brings an
        // existing MainActivity forward and finishes activities above it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setAction("action_launch_page_shortcut");
        // "page" carries the enum constant name, PAGE_BOT or PAGE_CHAT, and "focus_id" carries the
        // room id.
        launchIntent.putExtra("page", isBot ? MainActivity.Page.PAGE_BOT.name() : MainActivity.Page.PAGE_CHAT.name());
        launchIntent.putExtra("focus_id", focusId);

        // Only onResourceReady is overridden. If the photo fails to load, nothing happens: no
        // shortcut is requested and no toast appears.
        Glide.with(context)
                .load(photoUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Intent shortcut = new Intent();
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                        // getDimension returns pixels, and the int cast truncates any fraction.
                        // The bitmap is squared to that size before the circular crop; filter
                        // false gives unfiltered scaling.
                        final int iconSize = (int) app.getResources().getDimension(android.R.dimen.app_icon_size);
                        Bitmap scaled = Bitmap.createScaledBitmap(resource, iconSize, iconSize, false);
                        Bitmap bitmap = BitmapUtils.toCircularBitmap(context, scaled);
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                        // Sends the launcher install-shortcut broadcast. The toast shows right
                        // after sending, whether or not a launcher acts on it.
                        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        app.sendBroadcast(shortcut);
                        Toast.makeText(context, context.getString(R.string.fri_shortcut_toast), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Maps the page to an analytics label: PAGE_CONTACTS gives PAGE_CONTACT, PAGE_BOT gives
     * PAGE_DJ, and every other page, PAGE_CHAT included, gives PAGE_CHAT. A null pageType throws
     * NullPointerException at the switch.
     */
    private static EventLabel toReportPage(MainActivity.Page pageType) {
        switch (pageType) {
            case PAGE_CONTACTS:
                return EventLabel.PAGE_CONTACT;
            case PAGE_BOT:
                return EventLabel.PAGE_DJ;
            default:
                return EventLabel.PAGE_CHAT;
        }
    }

    /**
     * Row types the more-menu adapter passes back on click; buildMoreMenuItems assigns the first
     * four, and showMoreMenu handles all five.
     */
    public enum MenuItemType {
        ITEM_SEARCH_ID,
        ITEM_BIND_ACCOUNT,
        ITEM_SETTINGS_BUBBLE,
        ITEM_SETTINGS,
        ITEM_DEBUG_REPORT,
    }

    /**
     * onShow runs just before a menu is shown, and onDismiss runs when it closes by any route.
     * Neither runs when a show method returns early on null input.
     */
    public interface PopupCallback {
        void onShow();

        void onDismiss();
    }

    /**
     * The contact menus check for this type with instanceof before sending actions. A plain
     * PopupCallback still gets show and dismiss but never onAction.
     */
    public interface MenuActionListener extends PopupCallback {
        void onAction(final MenuAction action);
    }
}
