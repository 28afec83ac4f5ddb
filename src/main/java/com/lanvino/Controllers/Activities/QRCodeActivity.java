/*
 * Shows a scanner for user QR codes together with the user's own QR code, and turns a scanned code
 * into a user lookup and a follow-up action. A decoded text that passes the checks pauses the
 * scanner and starts a server request. QRCodeHandler, on message 102, passes a UserInfo or null to
 * showSearchResult. That method works out the relation from the local database and shows a dialog
 * whose confirm leads to addFriend, addUserWithConfirm or openChatPage, and openChatPage ends the
 * activity. The scanner stays paused through this chain; the failure, empty-result and cancel
 * paths resume it, so one code does not start two lookups.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.CommonDialogs.DialogCallback;
import com.lanvino.Utils.CommonDialogs.UserRelationType;
import com.lanvino.Utils.PermissionUtils;
import com.lanvino.Utils.QrCodeUtils;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Images.BitmapUtils;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.api.BlockRequests;
import com.lanvino.api.FriendRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

import java.util.List;

/**
 * 扫一扫界面
 */

public class QRCodeActivity extends BaseActivity {

    private ImageView qrCodeImageView;
    private CompoundBarcodeView scannerView;
    /**
     * Receives the result of the local database write in addFriend and is also handed to the
     * add-friend and unblock requests. Code 201 broadcasts action_notify_new_user and code 202
     * broadcasts action_notify_update_user, each carrying the user id from obj; other codes are
     * ignored.
     */
    private final DatabaseHelper.ResultCallback resultListener = new DatabaseHelper.ResultCallback() {

        // Holds the id from the latest 201 or 202 result; it is read only right after being set.
        String lastUserId;

        @Override
        public void onResult(int what, Object obj) {
            switch (what) {
                case 201:
                    lastUserId = (String) obj;
                    IntentBuilder intent = new IntentBuilder(
                            "action_notify_new_user").putString("user_id", lastUserId);
                    BroadcastSender.sendIntent(QRCodeActivity.this, intent);
                    break;
                case 202:
                    lastUserId = (String) obj;
                    IntentBuilder intent2 = new IntentBuilder(
                            "action_notify_update_user").putString("user_id", lastUserId);
                    BroadcastSender.sendIntent(QRCodeActivity.this, intent2);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_qr_code);
        super.onCreate(savedInstanceState);

        // Camera permission is asked for right after setup, because the scanner view needs the
        // camera.
        PermissionUtils.requestMissingPermissions(this,
                new PermissionUtils.AppPermission[]{PermissionUtils.AppPermission.CAMERA});
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.searchID_qrCode_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setBackVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        scannerView = (CompoundBarcodeView) findView(R.id.qr_code_scanner);
        qrCodeImageView = (ImageView) findView(R.id.qr_code_my_qr_code);

        scannerView.getBarcodeView().setUseTextureView(true);
        // decodeContinuous keeps delivering results until the scanner is paused, which is why a
        // lookup pauses it first.
        scannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String imgFileName = result.getText();
                // Empty text, and text that fails RoomUtils.isDateFormat, is ignored, and scanning
                // simply continues.
                if (!TextUtils.isEmpty(imgFileName) && RoomUtils.isDateFormat(imgFileName)) {
                    // Paused so the same code cannot start a second lookup. It resumes after the
                    // no-network delay, after an empty result, when the dialog is cancelled, or when
                    // the add-friend or unblock request fails.
                    scannerView.pause();

                    if (OneTalkServer.isNetworkAvailable()) {
                        // 有网络的情况下，向服务器查询UserInfo
                        showLoading(true);
                        // The scanned text is upper-cased before the request, so a lower-case code
                        // and its upper-case form look up the same user.
                        sendSingleRequest(imgFileName.toUpperCase());
                    } else {
                        // 无网络的情况下，网络不可用，提示用户，并继续扫描
                        showToast(getString(R.string.main_playVoice_failToast));
                        // Resumes after 1000 ms rather than at once, so a code still in view does
                        // not repeat the toast many times a second.
                        scannerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scannerView.resume();
                            }
                        }, 1000);
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        showQrCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the pause in onPause, so the camera runs only while this screen is in front.
        scannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.pause();
    }

    // 在扫一扫界面显示我的二维码
    private void showQrCode() {

        String qrCodeFilePath = FileUtils.getQrCodePath();
        Bitmap myQrCode;
        // The user's own code is built once and cached as a JPEG at FileUtils.getQrCodePath; later
        // visits decode that file instead of building the code again.
        if (!FileUtils.fileExists(qrCodeFilePath)) {
            myQrCode = QrCodeUtils.createQrCodeBitmap();
            FileUtils.saveJpeg(myQrCode, qrCodeFilePath);
        } else {
            myQrCode = BitmapUtils.decodeFileSafely(qrCodeFilePath);
        }

        try {
            qrCodeImageView.setImageBitmap(myQrCode);
        } catch (Exception e) {

        }
    }

    /**
     * 展示查询结果
     */
    private void showSearchResult(final UserInfo user) {
        showLoading(false);

        if (user != null) {
            UserRelationType relation;

            // A scan of the user's own code is recognised by comparing the room id with the stored
            // user id, before any database lookup.
            if (user.getRoomId().equals(UserProfileStore.getUserId())) {
                // 自己
                relation = UserRelationType.TYPE_SELF;
            } else {
                boolean friend = false;
                boolean blocked = false;

                // The relation comes from the locally stored copy of the user, not from the server
                // reply; a user missing from the database counts as neither friend nor blocked.
                UserInfo existUser = DatabaseHelper.getInstance().getUser(user.getRoomId());
                if (existUser != null) {
                    // A null level counts as unset, and only the value 1 sets a flag. For example,
                    // privacy 1 with notify 1 gives TYPE_FRIEND_BLOCKED, privacy 1 with notify
                    // null gives TYPE_NOT_FRIEND_BLOCKED, and both null give TYPE_NOT_FRIEND.
                    if (existUser.getPrivacyLevel() != null && existUser.getPrivacyLevel() == 1) {
                        blocked = true;
                    }
                    if (existUser.getNotifyLevel() != null && existUser.getNotifyLevel() == 1) {
                        friend = true;
                    }
                }

                if (blocked) {
                    if (friend) {
                        // 好友关系，已拉黑
                        relation = UserRelationType.TYPE_FRIEND_BLOCKED;
                    } else {
                        // 非好友关系,已拉黑
                        relation = UserRelationType.TYPE_NOT_FRIEND_BLOCKED;
                    }
                } else {
                    if (friend) {
                        // 好友关系
                        relation = UserRelationType.TYPE_FRIEND;
                    } else {
                        // 非好友关系
                        relation = UserRelationType.TYPE_NOT_FRIEND;

                        // The SHOW event is sent only for TYPE_NOT_FRIEND, matching the DONE event
                        // that the same case sends when the dialog is confirmed.
                        ReportTracker.getInstance().sendEventWithLabel(
                                AnalyticsEvents.EventCategory.SPREAD_ACTIVE,
                                AnalyticsEvents.EventAction.SPREAD_ACTIVE_SEARCH_ID,
                                AnalyticsEvents.EventLabel.SEARCH_ID_BY_QR_CODE,
                                AnalyticsEvents.EventResult.SHOW);
                    }
                }
            }

            // A final copy of relation is made so the anonymous dialog callback can read it.
            final UserRelationType relation2 = relation;
            CommonDialogs.showSearchIdUserInfoDialog(QRCodeActivity.this, user.getName(), user.getPhoto(), relation,
                    new DialogCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            // TYPE_SELF 默认关闭
                            switch (relation2) {
                                case TYPE_NOT_FRIEND:
                                    ReportTracker.getInstance().sendEventWithLabel(
                                            AnalyticsEvents.EventCategory.SPREAD_ACTIVE,
                                            AnalyticsEvents.EventAction.SPREAD_ACTIVE_SEARCH_ID,
                                            AnalyticsEvents.EventLabel.SEARCH_ID_BY_QR_CODE,
                                            AnalyticsEvents.EventResult.DONE);

                                    // 未拉黑、未添加好友，添加好友
                                    addFriend(user);
                                    break;
                                case TYPE_FRIEND_BLOCKED:
                                    // 好友关系，已拉黑，移除黑名单
                                    addUserWithConfirm(user, true);
                                    break;
                                case TYPE_NOT_FRIEND_BLOCKED:
                                    // 非好友关系,已拉黑，移除黑名单
                                    addUserWithConfirm(user, false);
                                    break;
                                case TYPE_FRIEND:
                                    // 非被拉黑、已经是好友， 聊天界面
                                    openChatPage(user.getRoomId());
                                    break;
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the dialog resumes scanning so that another code can be
                            // read.
                            scannerView.resume();
                        }
                    });
        } else {
            showToast(getString(R.string.search_noResult));
            scannerView.resume();
        }
    }

    // 点击添加好友
    private void addFriend(final UserInfo user) {
        // The user is stored locally first, with notifications off, and then the add-friend
        // request is sent; the local write does not wait for the server reply.
        user.setNotifyOn(false);
        DatabaseHelper.getInstance().addUser(user, resultListener);

        showLoading(true);
        // The reply object is compared as a string. The listed error codes resume the scanner so
        // another code can be tried; any other value counts as success and opens the chat, which
        // ends this activity.
        FriendRequests.addFriendPaged(user.getRoomId(), 1500, 1500, resultListener,
                new OneTalkServer.ReplyCallback() {
                    @Override
                    public void onResult(int what, Object obj) {
                        showLoading(false);

                        switch ((String) obj) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                                showToast(getString(R.string.main_playVoice_failToast));
                                scannerView.resume();
                                break;
                            // err_api_invalid shows its own toast, update_423_toast, but otherwise
                            // is handled like the other failures.
                            case "err_api_invalid":
                                showToast(getString(R.string.update_423_toast));
                                scannerView.resume();
                                break;
                            default:
                                // 用户信息操作成功
                                showToast(getString(R.string.deepLink_success_toast));
                                openChatPage(user.getRoomId());
                                break;
                        }
                    }
                });
    }

    // 移除黑名单再添加好友
    private void addUserWithConfirm(final UserInfo user, final boolean chat) {
        // 移除拉黑人员
        showLoading(true);
        // Unblocks first and goes on only after a successful reply: to the chat when the users are
        // already friends (chat true), or through addFriend otherwise. For example,
        // TYPE_NOT_FRIEND_BLOCKED runs the unblock, then addFriend's local write and request, and
        // then opens the chat.
        BlockRequests.unblockUser(user.getRoomId(), resultListener,
                new OneTalkServer.ReplyCallback() {
                    @Override
                    public void onResult(int what, Object obj) {
                        showLoading(false);

                        switch ((String) obj) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                                showToast(getString(R.string.main_playVoice_failToast));
                                scannerView.resume();
                                break;
                            case "err_api_invalid":
                                showToast(getString(R.string.update_423_toast));
                                scannerView.resume();
                                break;
                            default:
                                // BubbleService is told about the unblock before the next step
                                // starts.
                                BubbleService.notifyUnblockOneTalk(user);
                                showToast(getString(R.string.deepLink_success_toast));
                                if (chat) {
                                    // 直接打开聊天界面
                                    openChatPage(user.getRoomId());
                                } else {
                                    // 非好友关系,添加好友
                                    addFriend(user);
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Starts MainActivity on its chat page, focused on the given room id, then reports RESULT_OK
     * and finishes. Each successful add, unblock or friend confirm therefore leaves the scanner
     * screen.
     */
    private void openChatPage(String focusId) {
        // 切换到聊天界面
        Intent intent = new Intent("action_launch_page");
        intent.setClass(QRCodeActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", MainActivity.Page.PAGE_CHAT);
        intent.putExtra("focus_id", focusId);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected Messenger createReplyMessenger() {
        return  new Messenger(new QRCodeHandler(this));
    }

    @Override
    protected String createClientId() {
        return "QRCodeActivity";
    }

    /**
     * Routes service replies for this screen: lookup replies under message 102 go to
     * showSearchResult on the QRCodeActivity it is given.
     */
    private static class QRCodeHandler extends ActivityHandler {
        public QRCodeHandler(ServiceBoundActivity ctx) {
            super(ctx);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity ctx, Message msg) {
            key = toStringOrNull(msg.obj);

            switch (msg.what) {
                case 102:
                    // An empty key is taken to mean that msg.obj is the found UserInfo rather than
                    // an error code. The listed error codes are shown as no result, and any other
                    // text is ignored, which leaves the scanner paused.
                    if (TextUtils.isEmpty(key)) {
                        // 成功查询到用户信息
                        UserInfo user = (UserInfo) msg.obj;
                        ((QRCodeActivity) ctx).showSearchResult(user);
                    } else {
                        // 查询用户信息失败
                        switch (key) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                            case "err_api_invalid":
                                ((QRCodeActivity) ctx).showSearchResult((UserInfo) null);
                                break;
                        }
                    }
                    break;
            }
        }
    }
}
