/*
 * Shows the contacts page as three tabs (bot, friend, group). Each tab is filled by a database
 * query that runs on a background executor. The result comes back on the UI thread, where it
 * replaces the shared items list and refreshes the adapter, the add button, the invite strip and
 * the tab badges. Tab clicks, resume, host events, the broadcast receiver and the content observer
 * all reload through reloadContacts, which drops any result whose tab is no longer currentTab.
 * Background loads and badge updates lock on the fragment, so they run one at a time. On the
 * friend tab the add button toggles the horizontal invite list; on the group tab it opens a room
 * picker.
 */
package com.lanvino.Controllers.bot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.CreateRoomPickerActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.adapters.ContactsAdapter;
import com.lanvino.Controllers.adapters.ShareInviteAdapter;
import com.lanvino.Controllers.fragments.base.HandlerFragment;
import com.lanvino.Controllers.handlers.FragmentHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Views.FontIcon;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.db.columns.BubbleColumns;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends HandlerFragment {
    private TextView tabBot;
    private TextView tabFriend;
    private TextView tabGroup;
    private View botBadge;
    private View friendBadge;
    private View groupBadge;
    private LinearLayout addButton;
    private FontIcon addIcon;
    private TextView addText;
    /**
     * The tab whose contents are shown. Each reload checks against it, so it must be set before
     * reloadContacts is called for a new tab.
     */
    private ContactTab currentTab;
    private RecyclerView contactList;
    private RecyclerView inviteList;
    private ContactsAdapter contactAdapter;
    private ShareInviteAdapter inviteAdapter;
    /**
     * Filled in place by the load callback rather than reassigned, so the list object handed to
     * ContactsAdapter at setup is the one that changes.
     */
    private List<Object> items = new ArrayList<>();
    private LinearLayoutManager contactLayoutManager;
    private LinearLayoutManager inviteLayoutManager;
    /**
     * Wall-clock time of the last badge refresh that ran; updateBadges compares against it to
     * throttle itself.
     */
    private long lastRefreshTime;

    // reloads the list when contacts, rooms, messages or bubbles change
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action makes the string switch throw; the catch prints it and no reload
            // happens.
            try {
                switch (intent.getAction()) {
                    case "action_notify_new_message":
                    case "action_notify_message_changed":
                    case "action_notify_new_user":
                    case "action_notify_update_user":
                    case "action_notify_delete_user":
                    case "action_notify_block_user":
                    case "action_notify_unblock_user":
                    case "action_notify_new_room":
                    case "action_notify_update_room":
                    case "action_notify_delete_room":
                    case "action_notify_new_room_member":
                    case "action_notify_delete_room_member":
                    case "action_notify_new_item":
                    case "action_notify_new_item_cross_app":
                    case "action_notify_remove_item":
                    case "action_notify_remove_item_cross_app":
                    case "action_notify_floating_messenger_block_bubble":
                    case "action_notify_floating_messenger_unblock_bubble":
                    case "action_notify_floating_messenger_new_msg":
                    case "action_notify_floating_messenger_start":
                    case "action_notify_floating_messenger_close":
                        // Reloads whatever tab is current when the broadcast arrives, not the tab
                        // shown when the receiver was registered.
                        reloadContacts(currentTab);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * onChange is delivered there.
     */
    private ContentObserver contactObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any content change reloads the current tab; selfChange is not checked, so the
            // fragment's own changes reload too.
            reloadContacts(currentTab);
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onTabClick(v);
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAddClick();
        }
    };

    /**
     * Factory method for this fragment class.
     */
    public static ContactsFragment newInstance() {
        // The arguments bundle is empty; no value is read back from it in this class.
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so fields such as currentTab
        // and lastRefreshTime outlive each recreated view hierarchy built in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens before inflation and is silently skipped when activity is still
        // null.
        registerReceivers();

        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

        tabBot = findView(R.id.tab_bot);
        tabFriend = findView(R.id.tab_friend);
        tabGroup = findView(R.id.tab_group);
        botBadge = findView(R.id.tab_bot_icon_n);
        friendBadge = findView(R.id.tab_friend_icon_n);
        groupBadge = findView(R.id.tab_group_icon_n);

        addButton = findView(R.id.contact_btn_add);
        addIcon = findView(R.id.contact_btn_add_icon);
        addText = findView(R.id.contact_btn_add_text);

        contactList = findView(R.id.contact_list);
        inviteList = findView(R.id.contact_invite_list);

        // Runs on every view creation, so a rebuilt view always starts on FRIEND with its invite
        // list toggled on. This must come before the list setup, because later reloads read
        // currentTab.
        selectDefaultTab();

        setupContactList();
        setupInviteList();

        tabBot.setOnClickListener(tabClickListener);
        tabFriend.setOnClickListener(tabClickListener);
        tabGroup.setOnClickListener(tabClickListener);
        addButton.setOnClickListener(addClickListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switches the host to the contacts page and reloads the current tab, but only while the
        // fragment is active.
        refreshContent(false);
    }

    @Override
    public void setUp() {
        super.onResume();
        // Entry point the host calls instead of the normal lifecycle; it refreshes the same way
        // onResume does.
        refreshContent(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        unregisterReceivers();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Return true if this event was consumed.
    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Registers one receiver once per action, each with its own single-action filter. The action
     * list matches the cases handled in updateReceiver, so adding an action means changing both
     * places.
     */
    private void registerReceivers() {
        if (activity != null) {
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_new_message"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_message_changed"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_new_user"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_update_user"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_delete_user"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_block_user"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_unblock_user"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_new_room"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_update_room"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_delete_room"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_new_room_member"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_delete_room_member"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_new_item"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_new_item_cross_app"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_remove_item"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_remove_item_cross_app"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_floating_messenger_block_bubble"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_floating_messenger_unblock_bubble"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_floating_messenger_new_msg"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_floating_messenger_start"));
            activity.registerReceiver(updateReceiver, new IntentFilter("action_notify_floating_messenger_close"));
        }
    }

    private void unregisterReceivers() {
        if (activity != null) {
            // One call removes the receiver from every filter it was registered with above, then
            // detaches the content observer.
            activity.unregisterReceiver(updateReceiver);
            activity.getContentResolver().unregisterContentObserver(contactObserver);
        }
    }

    private void refreshContent(boolean isReloadContact) {
        // isActive guards the MainActivity cast and the page switch. The host must be a
        // MainActivity, or the cast throws.
        if (isActive()) {
            ((MainActivity) activity).showPageByIndex(null, MainActivity.Page.PAGE_CONTACTS.getIndex(), false);
            reloadContacts(currentTab);
        }
    }

    private void selectDefaultTab() {
        // FRIEND is the default tab; it is also what fromValue falls back to for unknown keys.
        currentTab = ContactTab.FRIEND;
        currentTab.toggleState = ToggleState.ON;
        updateTabStyles(currentTab);
    }

    private void setupContactList() {
        contactLayoutManager = new LinearLayoutManager(activity);
        contactAdapter = new ContactsAdapter(activity, items);

        contactList.setLayoutManager(contactLayoutManager);
        contactList.setAdapter(contactAdapter);
    }

    private void setupInviteList() {
        // Horizontal layout so invite targets scroll sideways in a single row.
        inviteLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        inviteAdapter = new ShareInviteAdapter(activity);

        inviteList.setLayoutManager(inviteLayoutManager);
        inviteList.setAdapter(inviteAdapter);
    }

    @Override
    public void handleEvent(String key, Bundle data) {
        // Unknown or null keys map to FRIEND. currentTab is set at once on the caller's thread, so
        // a load already in flight for another tab is dropped when it returns.
        currentTab = ContactTab.fromValue(key);
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Polls until the fragment is active. Once it is, the tab styles and reload run on
                // the UI thread and any queued retries of this runnable are removed.
                if (isActive()) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            updateTabStyles(currentTab);
                            reloadContacts(currentTab);
                        }
                    });

                    // Here this is the polling runnable, not the inner UI runnable, so this call
                    // cancels pending 500 ms retries of itself.
                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                } else {
                    // retry until the fragment is active
                    BackgroundHandlerThread.getHandler().postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * The lock is held only while the load is scheduled; the query itself locks again on the
     * background thread.
     */
    private synchronized void reloadContacts(final ContactTab tab) {
        try {
            loadContacts(tab, new ContactsLoadCallback() {
                @Override
                public void onLoaded(ContactTab tab, List<Object> items) {
                    // Drops stale results. Example: tap BOT, then FRIEND before the BOT query
                    // ends; the BOT result arrives with tab BOT while currentTab is FRIEND, so it
                    // is ignored.
                    if (tab != currentTab) {
                        return;
                    }
                    ContactsFragment.this.items.clear();
                    if (items != null) {
                        ContactsFragment.this.items.addAll(items);
                    }
                    // The adapter refresh follows the in-place refill, so it sees the new
                    // contents.
                    contactAdapter.refreshItems();

                    updateAddButton(currentTab);
                    updateInviteVisibility(currentTab);
                    updateBadges();
                }
            });
        } catch (Exception e) {
            // do nothing
        }
    }

    private void loadContacts(final ContactTab tab, final ContactsLoadCallback callback) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Locks on the same fragment monitor as reloadContacts and updateBadges. Queries
                // therefore run one at a time, and UI-thread calls to those synchronized methods
                // wait while a query here is running.
                synchronized (ContactsFragment.this) {
                    final List<Object> contactList = new ArrayList<>();
                    List<?> itemList;

                    switch (tab) {
                        case BOT:
                            itemList = DatabaseHelper.getInstance().getNonFriendUsers();
                            if (itemList != null) {
                                contactList.addAll(itemList);
                            }

                            // A placeholder is always added last, so the BOT list is never empty,
                            // even when the query returns null or nothing.
                            contactList.add(new ContactsAdapter.Placeholder());

                            break;

                        case FRIEND:
                            List<UserInfo> activeFriends = DatabaseHelper.getInstance().getActiveFriends();
                            // Cross-app bubble messages are included only when the feature flag is
                            // on. The first argument is false here and true for the group tab.
                            List<Object> friendMessages = FeatureFlags.isCrossAppEnabled() ? BubbleService.getFilteredMessages(false, false, false) : null;
                            List<UserInfo> blockedFriends = DatabaseHelper.getInstance().getBlockedFriends();
                            List<CrossAppContact> blockedMessages = FeatureFlags.isCrossAppEnabled() ? DatabaseHelper.getInstance().getFilteredBlockEntries(BubbleColumns.BubbleStatus.BLOCK, false) : null;

                            // Order of the friend list: active friends, cross-app messages,
                            // blocked friends, then blocked cross-app entries. Null sources are
                            // skipped.
                            if (activeFriends != null) {
                                contactList.addAll(activeFriends);
                            }
                            if (friendMessages != null) {
                                contactList.addAll(friendMessages);
                            }

                            if (blockedFriends != null) {
                                contactList.addAll(blockedFriends);
                            }
                            if (blockedMessages != null) {
                                contactList.addAll(blockedMessages);
                            }

                            break;

                        case GROUP:
                            List<GroupRoom> rooms = DatabaseHelper.getInstance().getRooms();
                            List<Object> groupMessages = FeatureFlags.isCrossAppEnabled() ? BubbleService.getFilteredMessages(true, false, false) : null;
                            List<CrossAppContact> blockedGroupMessages = FeatureFlags.isCrossAppEnabled() ? DatabaseHelper.getInstance().getFilteredBlockEntries(BubbleColumns.BubbleStatus.BLOCK, true) : null;

                            // Order of the group list: rooms, cross-app group messages, then
                            // blocked cross-app group entries. Null sources are skipped.
                            if (rooms != null) {
                                contactList.addAll(rooms);
                            }
                            if (groupMessages != null) {
                                contactList.addAll(groupMessages);
                            }

                            if (blockedGroupMessages != null) {
                                contactList.addAll(blockedGroupMessages);
                            }

                            break;

                        default:
                            break;

                    }


                    // Results are handed to the UI thread, because the callback touches views and
                    // the shared items list.
                    if (callback != null) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(tab, contactList);
                            }
                        });
                    }
                }
            }
        });
    }

    private void updateTabStyles(ContactTab tab) {
        // Sets the selected and unselected colour and background for all three tabs together, so
        // one call fully restyles the strip whatever was selected before.
        switch (tab) {
            case BOT:
                tabBot.setTextColor(getResources().getColor(R.color.text_selector_tab_selected));
                tabBot.setBackgroundResource(R.drawable.selector_tab_left_selected);
                tabFriend.setTextColor(getResources().getColor(R.color.text_selector_tab_unselected));
                tabFriend.setBackgroundResource(R.drawable.selector_tab_middle_unselected);
                tabGroup.setTextColor(getResources().getColor(R.color.text_selector_tab_unselected));
                tabGroup.setBackgroundResource(R.drawable.selector_tab_right_unselected);

                break;

            case FRIEND:
                tabBot.setTextColor(getResources().getColor(R.color.text_selector_tab_unselected));
                tabBot.setBackgroundResource(R.drawable.selector_tab_left_unselected);
                tabFriend.setTextColor(getResources().getColor(R.color.text_selector_tab_selected));
                tabFriend.setBackgroundResource(R.drawable.selector_tab_middle_selected);
                tabGroup.setTextColor(getResources().getColor(R.color.text_selector_tab_unselected));
                tabGroup.setBackgroundResource(R.drawable.selector_tab_right_unselected);

                break;

            case GROUP:
                tabBot.setTextColor(getResources().getColor(R.color.text_selector_tab_unselected));
                tabBot.setBackgroundResource(R.drawable.selector_tab_left_unselected);
                tabFriend.setTextColor(getResources().getColor(R.color.text_selector_tab_unselected));
                tabFriend.setBackgroundResource(R.drawable.selector_tab_middle_unselected);
                tabGroup.setTextColor(getResources().getColor(R.color.text_selector_tab_selected));
                tabGroup.setBackgroundResource(R.drawable.selector_tab_right_selected);

                break;

            default:
                break;
        }
    }

    private void updateAddButton(ContactTab tab) {
        switch (tab) {
            // The bot tab has no add action, so the button is hidden. onAddClick likewise ignores
            // BOT.
            case BOT:
                addButton.setVisibility(View.GONE);
                break;

            case FRIEND:
                // The label tracks the invite toggle. ON shows the collapse icon with the
                // select-IM text; OFF shows the add-friend icon and text.
                switch (tab.toggleState) {
                    case ON:
                        addIcon.setIcon(R.string.ic_expand_less_black);
                        addText.setText(R.string.fri_selectIM);

                        break;

                    case OFF:
                        addIcon.setIcon(R.string.ic_add_circle_outline_white);
                        addText.setText(R.string.fri_addFri_btn);

                        break;
                }

                addButton.setVisibility(View.VISIBLE);
                break;

            case GROUP:
                addIcon.setIcon(R.string.ic_add_circle_outline_white);
                addText.setText(getString(R.string.fri_addGroup_btn));

                addButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateInviteVisibility(ContactTab tab) {
        // Only onAddClick on FRIEND and selectDefaultTab change toggleState, so BOT and GROUP stay
        // OFF and hide the invite list.
        switch (tab.toggleState) {
            case ON:
                inviteList.setVisibility(View.VISIBLE);
                break;

            case OFF:
                inviteList.setVisibility(View.GONE);
                break;
        }

    }

    private synchronized void updateBadges() {
        // Does nothing unless the host is showing the contacts page. The MainActivity cast throws
        // if the host is of another type.
        if (((MainActivity) activity).isContactsPage()) {
            // The current tab's badge is hidden at once, even when the full refresh below is
            // deferred by the throttle.
            switch (currentTab) {
                case BOT:
                    botBadge.setVisibility(View.GONE);
                    break;
                case FRIEND:
                    friendBadge.setVisibility(View.GONE);
                    break;
                case GROUP:
                    groupBadge.setVisibility(View.GONE);
                    break;
            }

            long currentTime = System.currentTimeMillis();
            // throttle: retry later when called again within 500 ms
            if (currentTime - lastRefreshTime < 500) {
                // Example: the last refresh ran at 1000 ms and a call comes at 1200 ms. The 200 ms
                // gap is under 500, so the call is retried at 1500 ms, when the gap is exactly 500
                // and the refresh runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateBadges();
                    }
                }, 300);
            } else {
                lastRefreshTime = currentTime;

                try {
                    // All badges are hidden before the counts are read. If a count query throws,
                    // they stay hidden.
                    botBadge.setVisibility(View.GONE);
                    friendBadge.setVisibility(View.GONE);
                    groupBadge.setVisibility(View.GONE);

                    // The bot badge follows countAllMessages, the friend badge
                    // countUnreadMessages, and the group badge countPendingMessages.
                    int botCount = DatabaseHelper.getInstance().countAllMessages();
                    int friendCount = DatabaseHelper.getInstance().countUnreadMessages();
                    int groupCount = DatabaseHelper.getInstance().countPendingMessages();

                    // A badge is shown only when its count is positive and its tab is not the one
                    // being viewed.
                    if (botCount > 0 && currentTab != ContactTab.BOT) {
                        botBadge.setVisibility(View.VISIBLE);
                    }
                    if (friendCount > 0 && currentTab != ContactTab.FRIEND) {
                        friendBadge.setVisibility(View.VISIBLE);
                    }
                    if (groupCount > 0 && currentTab != ContactTab.GROUP) {
                        groupBadge.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    // event handlers
    private void onTabClick(View v) {
        // currentTab is set before the reload, so the stale check in the load callback accepts
        // this tab's result.
        switch (v.getId()) {
            case R.id.tab_bot:
                currentTab = ContactTab.BOT;
                updateTabStyles(currentTab);
                reloadContacts(ContactTab.BOT);
                break;

            case R.id.tab_friend:
                currentTab = ContactTab.FRIEND;
                updateTabStyles(currentTab);
                reloadContacts(ContactTab.FRIEND);
                break;

            case R.id.tab_group:
                currentTab = ContactTab.GROUP;
                updateTabStyles(currentTab);
                reloadContacts(ContactTab.GROUP);
                break;
        }
    }

    private void onAddClick() {
        // BOT has no case, so a click there does nothing.
        switch (currentTab) {
            case FRIEND:
                // Flips the friend tab's toggle and redraws the button and invite list at once,
                // without reloading contacts.
                switch (currentTab.toggleState) {
                    case ON:
                        currentTab.toggleState = ToggleState.OFF;
                        break;

                    case OFF:
                        currentTab.toggleState = ToggleState.ON;
                        break;
                }

                updateAddButton(currentTab);
                updateInviteVisibility(currentTab);
                break;

            // Opening the room picker needs a ServiceBoundActivity host; the cast throws
            // otherwise.
            case GROUP:
                ((ServiceBoundActivity) activity).navigateTo(CreateRoomPickerActivity.class, false);
                break;
        }
    }

    @Override
    protected Handler createHandler() {
        return new ContactsHandler(this);
    }

    /**
     * Routes messages to this fragment through FragmentHandler. Each message only records its
     * object as a string in key.
     */
    private static class ContactsHandler extends FragmentHandler {
        public ContactsHandler(HandlerFragment fragment) {
            super(fragment);
        }

        @Override
        protected void handleFragmentMessage(final HandlerFragment fragment, Message msg) {
            key = toStringOrNull(msg.obj);

            switch (msg.what) {
                default:
                    break;
            }
        }
    }

    private enum ToggleState {
        ON, OFF
    }

    public enum ContactTab {
        BOT("BOT"), FRIEND("FRIEND"), GROUP("GROUP");

        private final String value;
        /**
         * Stored on the enum constant, so the toggle is shared by every fragment instance in the
         * process and persists across view recreation. It starts OFF.
         */
        private ToggleState toggleState = ToggleState.OFF;

        ContactTab(String value) {
            this.value = value;
        }

        /**
         * Matches exactly and case-sensitively against each constant's value; a null or unmatched
         * string returns FRIEND.
         */
        public static ContactTab fromValue(String value) {
            for (ContactTab tab : values()) {
                if (value != null && value.equals(tab.getValue())) {
                    return tab;
                }
            }
            return FRIEND;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * The load result is delivered on the UI thread together with the tab it was loaded for, so
     * the receiver can discard results for a tab no longer shown.
     */
    interface ContactsLoadCallback {
        void onLoaded(ContactTab tab, List<Object> items);
    }
}
