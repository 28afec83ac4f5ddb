/*
 * Runs the app's main screen: a pager of three pages (chat, bot, contacts) driven by a bottom
 * navigation bar, plus toolbar controls for auto-play and update notices. Launch intents are
 * dispatched in onResume, where the action decides whether a page is opened, a deep link is
 * resolved, or shared content is routed into a chat through a chooser dialog. The intent is
 * cleared afterwards, so each one acts only once. The page being shown is tracked in currentPage,
 * and showPageWithArgs is the single path that keeps the pager, tab, toolbar, active fragment and
 * forwarded handler in step. Service replies arrive through MessageHandler, which copies each one
 * to the current page's handler and then shows a toast or starts an invite flow.
 */
package com.lanvino.Controllers.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanvino.Controllers.Activities.base.BaseActivity3;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.adapters.MainPagerAdapter;
import com.lanvino.Controllers.fragments.base.BaseFragment;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.PermissionUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.datetime.DateFormatter;
import com.lanvino.Utils.file.CacheCleaner;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.popup.PopupMenus;
import com.lanvino.Utils.preferences.NotifyUris;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Views.EdgeEffectViewPager;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.api.FriendRequests;
import com.lanvino.api.UserApi;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;
import com.lanvino.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity3 {
    private EdgeEffectViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private EmotionsView emotionsView;
    private EmotionsView emotionsViewDj;
    /**
     * Handler of the fragment on the current page. It is reassigned by initPager and
     * showPageWithArgs, and MessageHandler forwards every service reply to it when it is not null.
     */
    protected Handler handler;
    /**
     * Static, so it is shared by every instance. resolveStartPage writes it before the pager
     * exists, and initPager reads it.
     */
    private static Page startPage;

    @Override
    protected void onCreate(Bundle bundle) {
        setContentView(R.layout.activity_main);

        // initPager dereferences the static startPage, so it is resolved before super.onCreate and
        // before the pager is built. setContentView also runs first, so the views exist when
        // initViews runs.
        resolveStartPage(getIntent());
        super.onCreate(bundle);
        // The chat controls are shown at first whatever the start page is. onPostCreate then calls
        // showPage, which sets them again for the real page.
        setChatActionVisibility(View.VISIBLE);
        setChatMenuVisibility(View.VISIBLE);
        setAutoPlayButtonVisibility(View.VISIBLE);

        refreshAutoPlay();
        setAutoPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any current playback is stopped before the setting flips.
                AutoPlayManager.getInstance().stop();

                // enabled is the new value, the inverse of the stored one.
                boolean enabled = !AutoPlayManager.getInstance().isAutoPlayEnabled();

                // Turning auto-play on while its notice is enabled goes through a confirmation
                // dialog, and cancelling leaves the setting unchanged. For example, stored false
                // with the notice enabled gives enabled true and opens the dialog. Turning it off,
                // or on with the notice disabled, applies at once.
                if (enabled && AutoPlayManager.getInstance().isAutoPlayNotifyEnabled()) {
                    CommonDialogs.showAutoPlayDialog(MainActivity.this, new CommonDialogs.DialogCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            AutoPlayManager.getInstance().setAutoPlay(true, true);
                            refreshAutoPlay();
                            showToast(getString(R.string.main_autoPlay_toast_on));
                            // The bubble service is told so the floating bubble follows the new
                            // setting.
                            BubbleService.notifyAutoPlaySettingChanged();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                else {
                    AutoPlayManager.getInstance().setAutoPlay(enabled, true);
                    refreshAutoPlay();
                    showToast(enabled ? getString(R.string.main_autoPlay_toast_on) : getString(R.string.main_autoPlay_toast_off));
                    BubbleService.notifyAutoPlaySettingChanged();
                }
            }
        });

        // Paired with unregisterObservers in onDestroy.
        registerObservers();

        // Runs only if one of the three permissions is missing. When isWriteSettingsPermitted is
        // true, a rationale dialog comes first, but both of its buttons make the same request, so
        // the dialog only delays it.
        if (!PermissionUtils.hasAllPermissions(this,
                PermissionUtils.AppPermission.RECORD_AUDIO,
                PermissionUtils.AppPermission.READ_EXTERNAL_STORAGE,
                PermissionUtils.AppPermission.WRITE_EXTERNAL_STORAGE)) {
            if (PermissionUtils.isWriteSettingsPermitted()) {
                CommonDialogs.showPermissionRationaleDialog(this, new CommonDialogs.DialogCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        PermissionUtils.requestMissingPermissions(MainActivity.this,
                                PermissionUtils.AppPermission.RECORD_AUDIO,
                                PermissionUtils.AppPermission.READ_EXTERNAL_STORAGE,
                                PermissionUtils.AppPermission.WRITE_EXTERNAL_STORAGE);
                    }

                    @Override
                    public void onCancel() {
                        PermissionUtils.requestMissingPermissions(MainActivity.this,
                                PermissionUtils.AppPermission.RECORD_AUDIO,
                                PermissionUtils.AppPermission.READ_EXTERNAL_STORAGE,
                                PermissionUtils.AppPermission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
            else {
                PermissionUtils.requestMissingPermissions(MainActivity.this,
                        PermissionUtils.AppPermission.RECORD_AUDIO,
                        PermissionUtils.AppPermission.READ_EXTERNAL_STORAGE,
                        PermissionUtils.AppPermission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // Scheduled again on every create of this activity.
        CacheCleaner.scheduleCleanup();
    }

    /**
     * Mirrors the stored setting into the toolbar button. It is called after each toggle and by
     * autoPlayObserver when the setting changes elsewhere.
     */
    private void refreshAutoPlay() {
        setAutoPlayState(AutoPlayManager.getInstance().isAutoPlayEnabled());
    }

    private void resolveStartPage(Intent intent) {
        // Only the presence of the extra counts, not its value. An intent carrying "first_launch"
        // starts on PAGE_BOT; a null intent, or one without the extra, starts on PAGE_CONTACTS.
        startPage = intent == null || !intent.hasExtra("first_launch") ? Page.PAGE_CONTACTS : Page.PAGE_BOT;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // Re-applies the current page through showPage so the toolbar, tab and handler match
            // it. fromIndex falls back to PAGE_CHAT, and any exception is swallowed.
            showPage(Page.fromIndex(currentPage));
        } catch (Exception e) {
        }
    }

    @Override
    protected void initViews() {
        // pager must be found before initPager, which dereferences it.
        pager = findView(R.id.main_pager);
        emotionsView = findView(R.id.main_page_emotions_view);
        emotionsViewDj = findView(R.id.main_page_emotions_view_dj);

        initPager();
        initBottomNavigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update status is checked on every resume, and again by notificationObserver whenever
        // it changes.
        refreshNotificationRing();

        // The action chooses one handler. Unknown actions do nothing, and the intent is dropped at
        // the end either way.
        final Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "action_launch_page_subscription":
                    navigateTo(SubGolden1Activity.class, false);
                    break;
                case "action_launch_page_bubble_setting":
                    navigateTo(SettingBubbleActivity.class, false);
                    break;
                case "action_launch_page_bubble_canned_msg_edit":
                    navigateTo(SettingBubbleCannedMsgActivity.class, false);
                    break;
                case "action_launch_start_page":
                    CommonDialogs.showLogoutDialog(this, new CommonDialogs.DialogCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            navigateTo(StartActivity.class, true);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
                case "android.intent.action.VIEW":
                    if (intent.getData() != null) {
                        String uriPath = intent.getData().toString();
                        // The link is removed from the intent object before it is parsed, so
                        // seeing the same object again does not act on it twice.
                        intent.setData(null);

                        if (TextUtils.isEmpty(uriPath))
                            break;

                        // For these links, everything after the first '=' is the id, sent
                        // unchanged. For example "...?u=abc" gives "abc". With no '=' at all,
                        // indexOf returns -1 and the whole URI is used.
                        if (uriPath.startsWith("https://get")) {
                            String userId = uriPath.substring(uriPath.indexOf("=") + 1, uriPath.length());
                            if (!TextUtils.isEmpty(userId)) {
                                showLoading(getString(R.string.loading));
                                sendJRequest(userId);
                            }
                            break;
                        }

                        // These links need at least 8 characters after the first '='. The first
                        // eight are regrouped 2-2-4 with dashes, and any characters beyond them
                        // are dropped: "12345678" gives "12-34-5678".
                        if (uriPath.startsWith("https://go")) {
                            String tmpId = uriPath.substring(uriPath.indexOf("=") + 1, uriPath.length());
                            if (tmpId.length() < 8)
                                break;
                            String userId = tmpId.substring(0, 2) + "-" + tmpId.substring(2, 4) + "-" + tmpId.substring(4, 8);

                            // Ids equal to UserProfileStore.getUserId() are skipped entirely.
                            if (!TextUtils.isEmpty(userId) && !userId.equals(UserProfileStore.getUserId())) {
                                UserInfo user = DatabaseHelper.getInstance().getUser(userId);
                                // A stored user with notify level 1 opens the chat directly.
                                // Otherwise the user is fetched from the server and the user
                                // decides through a dialog.
                                if (user != null && user.getNotifyLevel() == 1) {
                                    openChatPage(userId);
                                    break;
                                }

                                showLoading(getString(R.string.loading));
                                UserApi.getUser(userId, new OneTalkServer.ReplyCallback() {
                                    @Override
                                    public void onResult(int what, Object result) {
                                        hideLoading();
                                        // The result is either an error String or a UserInfo. Only
                                        // a UserInfo with no error shows the dialog; an error just
                                        // hides the loading state without a message.
                                        String error = result != null && result instanceof String ? (String) result : null;

                                        if (TextUtils.isEmpty(error) && result != null && result instanceof UserInfo) {
                                            final UserInfo user = (UserInfo) result;
                                            CommonDialogs.showUserInfoDialog(MainActivity.this, user.getDisplayName(), user.getPhoto(), new CommonDialogs.DialogCallback() {
                                                @Override
                                                public void onResult(Bundle data) {
                                                    // A null message means no text follows the friend
                                                    // request.
                                                    sendVoiceRequest(null, user.getRoomId(), user);
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }
                    break;
                case "action_launch_page":
                    // The page comes as a Serializable extra. Focus arguments, including the
                    // "action" extra, are passed only when focus_id is non-empty.
                    final Page page = (Page) intent.getSerializableExtra("page");
                    final String focusId = intent.getStringExtra("focus_id");
                    if (page != null) {
                        if (!TextUtils.isEmpty(focusId)) {
                            Bundle args = new Bundle();
                            args.putString("focus_id", focusId);
                            args.putString("action", intent.getStringExtra("action"));
                            showPageWithArgs(page, args);
                        }
                        else
                            showPage(page);
                    }
                    break;
                case "action_launch_page_shortcut":
                    // The page is matched by enum constant name, and unknown or missing names map
                    // to PAGE_CHAT. Only focus_id is forwarded here, not "action".
                    final Page page2 = Page.fromName(intent.getStringExtra("page"));
                    final String focusId2 = intent.getStringExtra("focus_id");
                    if (page2 != null) {
                        if (!TextUtils.isEmpty(focusId2)) {
                            Bundle args = new Bundle();
                            args.putString("focus_id", focusId2);
                            showPageWithArgs(page2, args);
                        }
                        else
                            showPage(page2);
                    }
                    break;
                case Intent.ACTION_SEND:
                    // Chats are loaded off the UI thread, and the chooser dialog is then shown
                    // back on it.
                    BackgroundExecutor2.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            final List allUserChats = DatabaseHelper.getInstance().getAllChats();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonDialogs.showShareChooserDialog(MainActivity.this, getString(R.string.in_app_share_dialog_title), false, allUserChats, new CommonDialogs.DialogCallback() {
                                        @Override
                                        public void onResult(Bundle data) {
                                            if (data != null) {
                                                String userId = data.getString("focus_id");

                                                if (!TextUtils.isEmpty(userId)) {

                                                    String type = intent.getType();

                                                    if (type != null) {
                                                        // The MIME category decides the payload.
                                                        // "text/plain" sends EXTRA_TEXT as the message text;
                                                        // "image/" sends the EXTRA_STREAM URI, or EXTRA_TEXT
                                                        // if there is no stream, in the image slot. Any
                                                        // other category sends nothing.
                                                        String mime = IntentHelper.getMimeCategory(intent.getType());
                                                        String text, imageUrl;

                                                        if (mime != null) {
                                                            switch (mime) {
                                                                case "text/plain":
                                                                    text = intent.getStringExtra(Intent.EXTRA_TEXT);
                                                                    if (!TextUtils.isEmpty(text)) {
                                                                        sendFiveRequest(userId, text, null, null, null);
                                                                        openChatPage(userId);
                                                                    }
                                                                    break;
                                                                case "image/":
                                                                    imageUrl = intent.hasExtra(Intent.EXTRA_STREAM) ? intent.getParcelableExtra(Intent.EXTRA_STREAM).toString() :
                                                                            intent.hasExtra(Intent.EXTRA_TEXT) ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;

                                                                    if (!TextUtils.isEmpty(imageUrl)) {
                                                                        sendFiveRequest(userId, null, null, null, imageUrl);
                                                                        openChatPage(userId);
                                                                    }
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            });
                        }
                    });
                    break;
                case "action_launch_chat_page_share_song":
                    // The serialized video list is the payload sent as message text to the chosen
                    // chat.
                    final String videosJson = intent.getStringExtra("youtube_videos_list");

                    BackgroundExecutor2.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            final List allUserChats = DatabaseHelper.getInstance().getAllChats();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonDialogs.showShareChooserDialog(MainActivity.this, getString(R.string.in_app_share_dialog_title), true, allUserChats, new CommonDialogs.DialogCallback() {
                                        @Override
                                        public void onResult(Bundle data) {
                                            // Logged for any result, before checking which target
                                            // was picked.
                                            ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.YOUTUBE_PLAYER_OPERATING, AnalyticsEvents.EventAction.YOUTUBE_PLAYER_OPERATING_ON_DEMAND, AnalyticsEvents.EventResult.DONE);

                                            if (data != null) {
                                                // The result carries either focus_id, to send inside
                                                // the app, or share_to_app, an Intent for another
                                                // app.
                                                if (data.containsKey("focus_id")) {
                                                    String userId = data.getString("focus_id");

                                                    if (!TextUtils.isEmpty(userId)) {
                                                        sendFiveRequest(userId, videosJson, null, null, null);
                                                        openChatPage(userId);

                                                        showToast(getString(R.string.main_operate_reqeustsong_toast));
                                                    }
                                                }
                                                else if (data.containsKey("share_to_app")) {
                                                    // share youtube url to other apps
                                                    Intent sendToApp = data.getParcelable("share_to_app");
                                                    if (sendToApp != null) {
                                                        // The JSON is set as a Message2's text and read back
                                                        // through getYoutubeVideos. Only the first video's
                                                        // web URL is shared.
                                                        Message2 msg = new Message2();
                                                        msg.setText(videosJson);

                                                        ArrayList<YouTubeVideo> videos = msg.getYoutubeVideos();
                                                        if (videos != null && !videos.isEmpty()) {
                                                            String url = YouTubeHelper.getWebVideoUrl(videos.get(0).getId());

                                                            sendToApp.setType("text/plain");
                                                            sendToApp.putExtra(Intent.EXTRA_TEXT, url);
                                                            // If no app can take the intent, or it fails in any
                                                            // other way, the failure toast is shown instead.
                                                            try {
                                                                startActivity(sendToApp);
                                                            } catch (Exception e) {
                                                                showToast(getString(R.string.main_playVoice_failToast));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            });
                        }
                    });
                    break;
            }
        }

        // Dropping the intent keeps the next resume from repeating this action; onNewIntent
        // supplies the next one.
        setIntent(null);
    }

    @Override
    protected void onPostResume() {
        // Any exception from the base onPostResume is swallowed.
        try {
            super.onPostResume();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Android calls onResume after onNewIntent, so storing the intent here lets the dispatch
        // above handle it.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The observers are removed before the base teardown.
        unregisterObservers();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // After a configuration change, the current page's toolbar and tab state are applied
            // again.
            showPage(Page.fromIndex(currentPage));
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // The current fragment sees the key first and consumes it by returning true. If this
            // throws, for example before the adapter exists, false is returned and the event is
            // not dispatched at all.
            return (pagerAdapter.getFragment(currentPage).handleKeyEvent(event) || super.dispatchKeyEvent(event));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // The fragment may take the touch first. Any exception falls through to normal
            // dispatch.
            if (pagerAdapter.getFragment(currentPage).handleTouch(event))
                return true;
        } catch (Exception e) {
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // While the recognizer is busy, back only stops recording and closes a visible emotions
        // menu; it does not navigate.
        if (SpeechManager.getInstance().isRecognizerBusy()) {
            SpeechManager.getInstance().stopRecording();

            if (emotionsView != null && emotionsView.getVisibility() == View.VISIBLE)
                emotionsView.animateMenu(false);
        }
        else {
            // The fragment may consume back itself, for example to close its own state; only if it
            // returns false does the activity handle it.
            if (!pagerAdapter.getFragment(currentPage).handleBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 2 with RESULT_OK opens ImageCropActivity with the returned URI. With null
            // data, the crop screen still starts, without a URI.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(this, ImageCropActivity.class);
                    if (data != null)
                        intent.setData(data.getData());
                    startActivity(intent);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // region ---- Notification Ring ----

    private ContentObserver notificationObserver = new ContentObserver(new android.os.Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            refreshNotificationRing();
        }
    };
    /**
     * Refreshes the auto-play button when the setting changes outside this screen.
     */
    private ContentObserver autoPlayObserver = new ContentObserver(new android.os.Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            refreshAutoPlay();
        }
    };

    private void registerObservers() {
        // true means changes to descendant URIs are reported too.
        getContentResolver().registerContentObserver(NotifyUris.appVersionChangedUri, true, notificationObserver);
        getContentResolver().registerContentObserver(NotifyUris.msgAutoPlaySettingChangedUri, true, autoPlayObserver);
    }

    private void unregisterObservers() {
        getContentResolver().unregisterContentObserver(notificationObserver);
        getContentResolver().unregisterContentObserver(autoPlayObserver);
    }

    private void refreshNotificationRing() {
        // BLOCK opens the store page each time this runs, on every resume and every version
        // change. UPDATE shows the bell, and LATEST hides it.
        switch (AppUpdateHelper.getUpdateStatus()) {
            case BLOCK:
                AppUpdateHelper.openStorePage(this);
                break;
            case UPDATE:
                setNotificationButtonVisibility(View.VISIBLE);
                notificationIcon.setIcon(R.string.ic_notifications_black);
                // The badge is hidden when shouldShowUpdate returns true and shown when it returns
                // false.
                notificationBadge.setVisibility(AppUpdateHelper.shouldShowUpdate() ? View.GONE : View.VISIBLE);
                // The listener is replaced on each refresh. A click logs SHOW, enables the
                // reminder and clears the badge; confirming the dialog logs DONE and opens the
                // store.
                notificationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.OTHER_SETTINGS, AnalyticsEvents.EventAction.OTHER_SETTINGS_UPDATE_RING, AnalyticsEvents.EventResult.SHOW);
                        AppUpdateHelper.setUpdateReminderEnabled(true);
                        notificationBadge.setVisibility(View.GONE);

                        CommonDialogs.showUpdateAppDialog(MainActivity.this, new CommonDialogs.DialogCallback() {
                            @Override
                            public void onResult(Bundle data) {
                                ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.OTHER_SETTINGS, AnalyticsEvents.EventAction.OTHER_SETTINGS_UPDATE_RING, AnalyticsEvents.EventResult.DONE);
                                AppUpdateHelper.openStorePage(MainActivity.this);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });
                break;
            case LATEST:
                setNotificationButtonVisibility(View.GONE);
                break;
        }
    }

    // endregion

    // region ---- Pager and Tabs ----

    private void initPager() {
        // Builds the pager from startPage. Called from initViews, so startPage must already be
        // set.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);
        // With a limit of 4 and three pages, no page fragment is dropped when off screen.
        pager.setOffscreenPageLimit(4);
        pager.setLockScroll(true);

        // currentPage is synced with the pager before the start page's handler is taken.
        currentPage = startPage.getIndex();
        pager.setCurrentItem(startPage.getIndex());
        handler = pagerAdapter.getFragment(startPage.getIndex()).getHandler();
    }

    public EmotionsView getEmotionsView() {
        return emotionsView;
    }

    public EmotionsView getEmotionsViewDj() {
        return emotionsViewDj;
    }

    @Override
    protected int getBottomNavigationBarId() {
        return R.id.bottom_navigation_bar;
    }

    /**
     * Each index is both the pager position and the tab index passed to selectTab. Both lookups
     * fall back to PAGE_CHAT, so fromIndex(5) or fromName("x") give PAGE_CHAT and never null.
     */
    public enum Page {
        PAGE_CHAT(0),
        PAGE_BOT(1),
        PAGE_CONTACTS(2);

        final int pageIndex;

        Page(int i) {
            pageIndex = i;
        }

        public int getIndex() {
            return pageIndex;
        }

        public static Page fromIndex(int i) {
            try {
                for (Page page : values()) {
                    if (page.getIndex() == i)
                        return page;
                }
            } catch (Exception e) {
            }
            return PAGE_CHAT;
        }

        public static Page fromName(String name) {
            try {
                for (Page page : values()) {
                    if (page.name().equals(name))
                        return page;
                }
            } catch (Exception e) {
            }
            return PAGE_CHAT;
        }
    }

    @Override
    protected void onTabSelected(int item) {
        // This is the page before the switch, because currentPage has not changed yet.
        Page page = Page.fromIndex(currentPage);

        AutoPlayManager.getInstance().stop();

        final BaseFragment fragment = pagerAdapter.getFragment(currentPage);
        BaseFragment.Listener listener = new BaseFragment.Listener() {
        };
        // Leaving the bot page for any tab but its own needs registerListener to return true with
        // the empty listener; otherwise the tap is ignored. On PAGE_BOT, tapping bar_1 depends on
        // that call, while tapping bar_2, or any tap on another page, proceeds.
        boolean shouldHandlerQuickReplies = page.equals(Page.PAGE_BOT) && item != R.id.bottom_navigation_bar_2;

        if (!shouldHandlerQuickReplies || fragment.registerListener(listener)) {
            switch (item) {
                case R.id.bottom_navigation_bar_1:
                    // Tapping the tab of the page already shown does nothing.
                    if (!page.equals(Page.PAGE_CHAT)) {
                        showPage(Page.PAGE_CHAT);
                    }
                    break;
                case R.id.bottom_navigation_bar_2:
                    if (!page.equals(Page.PAGE_BOT)) {
                        showPage(Page.PAGE_BOT);
                    }
                    break;
                case R.id.bottom_navigation_bar_3:
                    if (!page.equals(Page.PAGE_CONTACTS))
                        showPage(Page.PAGE_CONTACTS);
                    break;
                case R.id.bottom_navigation_bar_4:
                    // The More tab pauses the current fragment and opens a menu; the dim and tab 3
                    // are shown while it is up. On dismiss, the tab returns to currentPage and the
                    // fragment captured at tap time is checked and set up again.
                    fragment.onPause();
                    PopupMenus.showMoreMenu(this, findView(R.id.bottom_navigation_bar_4), new PopupMenus.PopupCallback() {
                        @Override
                        public void onShow() {
                            findView(R.id.main_page_dim).setVisibility(View.VISIBLE);
                            selectTab(3);
                        }

                        @Override
                        public void onDismiss() {
                            findView(R.id.main_page_dim).setVisibility(View.GONE);
                            selectTab(currentPage);
                            fragment.setChecked(true);
                            fragment.setUp();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the chat page focused on userId.
     */
    public void openChatPage(String userId) {
        Bundle args = new Bundle();
        args.putString("focus_id", userId);

        showPageWithArgs(Page.PAGE_CHAT, args);
    }

    public void showPage(Page page) {
        showPageWithArgs(page, null);
    }

    public void showPageWithArgs(Page page, Bundle args) {
        // The outgoing fragment is paused only when the page actually changes, but the incoming
        // one is always resumed at the end. Showing the same page again therefore resumes it
        // without a pause.
        if (currentPage != page.getIndex())
            pagerAdapter.getFragment(currentPage).onPause();

        // Auto-play and chat controls are shown only on PAGE_CHAT; back and generic actions are
        // always hidden.
        setAutoPlayButtonVisibility(page.equals(Page.PAGE_CHAT) ? View.VISIBLE : View.GONE);
        setBackVisibility(View.GONE);
        setActionVisibility(View.GONE);

        setChatActionVisibility(page.equals(Page.PAGE_CHAT) ? View.VISIBLE : View.GONE);
        setChatMenuVisibility(page.equals(Page.PAGE_CHAT) ? View.VISIBLE : View.GONE);
        updateToolbar(null, page.getIndex(), false);
        titleView.setOnClickListener(null);
        // currentPage is updated before the pager moves and the handler is swapped, so replies
        // forwarded after this reach the new page.
        currentPage = page.getIndex();

        pager.setCurrentItem(page.getIndex(), false);
        pagerAdapter.focusFragment(page.getIndex(), args);

        selectTab(page.getIndex());
        handler = pagerAdapter.getFragment(page.getIndex()).getHandler();

        pagerAdapter.getFragment(page.getIndex()).onResume();
    }

    public String getPageFocusId(Page page) {
        try {
            // Any exception gives null.
            return pagerAdapter.getPageId(page);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isShowingFocus(Page page, String id) {
        try {
            // True only if page is current and its focus id equals id. A null focus id throws
            // inside the check and yields false, as does any other failure.
            return Page.fromIndex(currentPage).equals(page) && getPageFocusId(page).equals(id);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isChatPage() {
        try {
            return currentPage == Page.PAGE_CHAT.getIndex();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isBotPage() {
        try {
            return currentPage == Page.PAGE_BOT.getIndex();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isContactsPage() {
        try {
            return currentPage == Page.PAGE_CONTACTS.getIndex();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Brings the page at index back to the front (pager position, focus args, tab) when it is the
     * page being shown; a page resumed off screen changes nothing.
     */
    public void showPageByIndex(Bundle args, int index, boolean smooth) {
        if (currentPage == index) {
            pager.setCurrentItem(index, smooth);
            pagerAdapter.focusFragment(index, args);
            selectTab(index);
        }
    }

    /**
     * Reloads the contacts page, e.g. after a contact was blocked.
     */
    public void refreshContacts() {
        pagerAdapter.getFragment(Page.PAGE_CONTACTS.getIndex()).setUp();
    }

    /**
     * Tells the user of a new bot by its localized name, as the contacts page names it.
     */
    public void showNewBotTip(String botCode) {
        // The name is taken from the stored user record whose id is botCode.
        showToast(getString(R.string.main_newBot_toast, DatabaseHelper.getInstance().getUser(botCode).getDisplayName()));
    }

    /**
     * Tells the user when the last sync was; syncTs is the stored sync time in milliseconds.
     */
    public void showSyncTip(String syncTs) {
        // syncTs must be a decimal number; anything else makes Long.parseLong throw.
        showToast(getString(R.string.main_sync_toast, DateFormatter.formatTimestamp(Long.parseLong(syncTs), true, true)));
    }

    /**
     * Shows the number of unread messages on the chat tab.
     */
    public void refreshUnreadCount() {
        // The count is read on the caller's thread, and only the badge update is posted to the UI
        // thread, so this may be called from a background thread.
        final int count = DatabaseHelper.getInstance().countUnreadMessages();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTabBadge(Page.PAGE_CHAT.getIndex(), count);
            }
        });
    }

    /**
     * Dims the pages while a page's popup menu is open.
     */
    public void setPopupShowing(boolean showing) {
        findView(R.id.main_page_dim).setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    // endregion

    // region ---- Base Service Bound Activity Handling ----

    @Override
    public Messenger createReplyMessenger() {
        // Service replies for this client are delivered to a MessageHandler bound to this
        // activity.
        return new Messenger(new MessageHandler(this));
    }

    @Override
    public String createClientId() {
        // Fixed id for this client.
        return "MainActivity";
    }

    // endregion

    // region ---- Deep link ----

    private final DatabaseHelper.ResultCallback voiceListener = new DatabaseHelper.ResultCallback() {

        // Holds the id from the last 201 or 202 result. This listener is shared by addUser and
        // addFriendPaged.
        String userId;

        @Override
        public void onResult(int what, Object result) {
            // 201 broadcasts the id as a new user, and 202 broadcasts it as an updated user; other
            // codes are ignored.
            switch (what) {
                case 201: {
                    userId = (String) result;

                    BroadcastSender.sendIntent(MainActivity.this, new IntentBuilder("action_notify_new_user")
                            .putString("user_id", userId));
                    break;
                }
                case 202: {
                    userId = (String) result;

                    BroadcastSender.sendIntent(MainActivity.this, new IntentBuilder("action_notify_update_user")
                            .putString("user_id", userId));
                    break;
                }
            }
        }
    };

    private void sendVoiceRequest(final String message, final String requestTo, final UserInfo user) {
        // The user is marked with visibility 1 and saved before the request, so the listener's
        // broadcast comes from the local store.
        user.setVisibility(1);
        DatabaseHelper.getInstance().addUser(user, voiceListener);

        FriendRequests.addFriendPaged(requestTo, 1500, 1500, voiceListener, new OneTalkServer.ReplyCallback() {
            @Override
            public void onResult(int what, Object result) {
                // The three failure codes give the failure toast, and "err_api_invalid" gives the
                // update toast. Any other reply counts as success, and only then is a non-empty
                // message sent to requestTo.
                switch ((String) result) {
                    case "err_timeout":
                    case "err_failed_bad_request":
                    case "err_failed":
                        showToast(getString(R.string.main_playVoice_failToast));
                        break;
                    case "err_api_invalid":
                        showToast(getString(R.string.update_423_toast));
                        break;
                    default:
                        showToast(getString(R.string.deepLink_success_toast));

                        if (!TextUtils.isEmpty(message))
                            sendFiveRequest(requestTo, message, null, null, null);
                        break;
                }
            }
        });
    }

    // endregion

    private static class MessageHandler extends ActivityHandler {

        /**
         * Passes the activity to ActivityHandler.
         */
        public MessageHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(final ServiceBoundActivity serviceActivity, final Message msg) {
            // key holds msg.obj as text, or null.
            key = toStringOrNull(msg.obj);

            // A copy is forwarded because the message being delivered is still in use and cannot
            // be queued again.
            if (((MainActivity) serviceActivity).handler != null) {
                Message receiveMsg = new Message();
                receiveMsg.copyFrom(msg);
                ((MainActivity) serviceActivity).handler.sendMessage(receiveMsg);
            }

            key = toStringOrNull(msg.obj);

            // Forwarding happens for every code; the switch only adds user feedback.
            switch (msg.what) {
                case 502: {
                    // For 502, an empty key does nothing, and any key that is not an error shows
                    // the changed toast.
                    if (TextUtils.isEmpty(key))
                        break;

                    switch (key) {
                        case "err_timeout":
                        case "err_failed_bad_request":
                        case "err_failed":
                            serviceActivity.showToast(serviceActivity.getString(R.string.main_playVoice_failToast));
                            break;
                        case "err_api_invalid":
                            serviceActivity.showToast(serviceActivity.getString(R.string.update_423_toast));
                            break;
                        default:
                            serviceActivity.showToast(serviceActivity.getString(R.string.common_changed_toast));
                            break;
                    }
                    break;
                }
                case 103: {
                    // For 103, the reverse holds: an empty key shows the changed toast, and
                    // unknown keys show nothing.
                    if (TextUtils.isEmpty(key)) {
                        serviceActivity.showToast(serviceActivity.getString(R.string.common_changed_toast));
                        break;
                    }

                    switch (key) {
                        case "err_timeout":
                        case "err_failed_bad_request":
                        case "err_failed":
                            serviceActivity.showToast(serviceActivity.getString(R.string.main_playVoice_failToast));
                            break;
                        case "err_api_invalid":
                            serviceActivity.showToast(serviceActivity.getString(R.string.update_423_toast));
                            break;
                    }
                    break;
                }
                case 505: {
                    // For 505, any key that is not an error shows the group leave toast.
                    switch (key) {
                        case "err_timeout":
                        case "err_failed_bad_request":
                        case "err_failed":
                            serviceActivity.showToast(serviceActivity.getString(R.string.main_playVoice_failToast));
                            break;
                        case "err_api_invalid":
                            serviceActivity.showToast(serviceActivity.getString(R.string.update_423_toast));
                            break;
                        default:
                            serviceActivity.showToast(serviceActivity.getString(R.string.group_leave_toast));
                            break;
                    }
                    break;
                }
                case 203: {
                    // For 203, an empty key shows the deleted toast, and unknown keys show
                    // nothing.
                    if (TextUtils.isEmpty(key)) {
                        serviceActivity.showToast(serviceActivity.getString(R.string.common_deleted_toast));
                        break;
                    }

                    switch (key) {
                        case "err_timeout":
                        case "err_failed_bad_request":
                        case "err_failed":
                            serviceActivity.showToast(serviceActivity.getString(R.string.main_playVoice_failToast));
                            break;
                        case "err_api_invalid":
                            serviceActivity.showToast(serviceActivity.getString(R.string.update_423_toast));
                            break;
                    }
                    break;
                }
                case 702: {
                    // Loading is hidden first, whatever the reply.
                    serviceActivity.hideLoading();

                    if (TextUtils.isEmpty(key)) {
                        UserProfile profile = (UserProfile) msg.obj;
                        if (profile != null) {
                            final UserInfo user = profile.getInviter();
                            final String message = profile.getExtra();

                            if (user != null) {
                                final String userId = user.getRoomId();

                                if (!TextUtils.isEmpty(userId) && !userId.equals(UserProfileStore.getUserId())) {
                                    UserInfo u = DatabaseHelper.getInstance().getUser(user.getRoomId());

                                    if (u != null && u.getNotifyLevel() == 1) {
                                        ((MainActivity) serviceActivity).openChatPage(userId);
                                    }
                                    else {
                                        CommonDialogs.showUserInfoDialog(serviceActivity, user.getDisplayName(), user.getPhoto(), new CommonDialogs.DialogCallback() {
                                            @Override
                                            public void onResult(Bundle data) {
                                                ((MainActivity) serviceActivity).sendVoiceRequest(message, userId, user);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // With an error key, only "err_api_invalid" gives a toast, and other errors
                    // are silent.
                    switch (key) {
                        case "err_api_invalid":
                            serviceActivity.showToast(serviceActivity.getString(R.string.update_423_toast));
                            break;
                    }

                    break;
                }
            }
        }
    }
}
