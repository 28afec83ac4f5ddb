/*
 * Launch screen that fades in the slogan and, on each resume, gates startup on Google Play
 * services and an update check before routing the user. With a stored user id it verifies the
 * subscription purchase, then either requests a bot list refresh or starts a sync. StartHandler
 * then reacts to 1201 by syncing and to 801 by opening MainActivity. Without a user id it polls
 * for the verification state, then either sends the invite request or opens the introduction, and
 * the 702 reply also ends at the introduction.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.AppUpdateHelper;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.SettingsUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.billing.BillingManager;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.Report.UsageReporter;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.UserInfo;
import com.lanvino.model.UserProfile;

import java.util.List;

public class StartActivity extends BaseActivity {

    /**
     * Time spent polling for verification, in ms. It grows by 300 per poll and is never reset, so
     * a later pass continues from the stored value.
     */
    private long waitedMillis = 0;
    private TextView sloganView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_start);
        super.onCreate(savedInstanceState);
        // Only the singleton lookup runs here, so whatever creating UsageReporter does happens on
        // the background handler thread.
        BackgroundHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                UsageReporter.getInstance();
            }
        });

    }

    @Override
    protected void initViews() {
        sloganView = (TextView) findView(R.id.start_slogan);
        // The slogan fades from fully transparent to opaque over 1000 ms.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        sloganView.startAnimation(anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a user coming back from the Play services dialog is checked
        // again.
        checkPlayServices();
    }

    @Override
    protected void onActivityResult(int req, int resp, Intent data) {
        // Request 102 is consumed without calling super. Every other request goes to the base
        // class.
        switch (req) {
            case 102:
                break;
            default:
                super.onActivityResult(req, resp, data);
                break;
        }
    }

    /**
     * Returns true only for SUCCESS, the one status that starts the update check. Any other status
     * shows the dialog built from that code, and startup stops until the next resume.
     */
    private boolean checkPlayServices() {
        boolean flag = false;
        CommonDialogs.dismiss();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(this);
        switch (code) {
            case ConnectionResult.SUCCESS:
                flag = true;
                runStartupChecks();
                break;
            default:
                CommonDialogs.showGooglePlayServiceDialog(this, api, code);
                break;
        }
        return flag;
    }

    private void runStartupChecks() {
        // onLatest and onUpdateAvailable both continue to routing. onBlocked shows the block
        // screen and ends the chain.
        AppUpdateHelper.checkForUpdate(new AppUpdateHelper.UpdateCallback() {
            @Override
            public void onLatest() {
                proceedToNextScreen();
            }

            @Override
            public void onBlocked() {
                AppUpdateHelper.showBlockScreen(StartActivity.this);
            }

            @Override
            public void onUpdateAvailable() {
                proceedToNextScreen();
            }
        });
    }

    private void proceedToNextScreen() {
        if (UserProfileStore.hasUserId()) {
            DatabaseHelper.getInstance().getOrder("golden_subscription_1");
            // The verification result does not change the route, because success and failure both
            // go to fetchRemoteConfig.
            BillingManager.verifyPurchase("golden_subscription_1", new BillingManager.PurchaseCallback() {
                @Override
                public void onSuccess() {
                    fetchRemoteConfig();
                }

                @Override
                public void onFailure() {
                    fetchRemoteConfig();
                }
            });
        } else {
            Intent i = getIntent();
            // The data URI is removed from the launch intent, so later reads of this intent see no
            // data.
            if (i != null && i.getData() != null) {
                i.setData(null);
            }
            // Poll every 300 ms, for up to about 3.6 s, until the verification state is known
            BackgroundHandlerThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Runs at waitedMillis 0, 300, and so on up to 3600 each repost the runnable.
                    // The thirteenth repost lifts the counter to 3900, past the limit, so the next
                    // run takes the else branch whether or not verification finished.
                    if (!SettingsUtils.isVerified() && waitedMillis <= 3600L) {
                        waitedMillis += 300L;
                        BackgroundHandlerThread.getHandler().postDelayed(this, 300L);
                    } else {
                        if (SettingsUtils.isInvited()) {
                            sendJRequest(SettingsUtils.getCode());
                        } else {
                            openIntroduction();
                        }
                        BackgroundHandlerThread.getHandler().removeCallbacks(this);
                    }
                }
            });
        }
    }

    private void fetchRemoteConfig() {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // isConfigOutdated sends the bot list request itself when it returns true. The
                // sync in openAfterSync therefore starts only when the list is already current.
                if (!isConfigOutdated()) {
                    openAfterSync();
                }
            }
        });
    }

    /**
     * The config counts as outdated when the saved version is "0" or differs from the synced one.
     * Example: saved "0" and synced "0" still counts as outdated, and the request is then sent
     * with the synced version.
     */
    private boolean isConfigOutdated() {
        boolean flag = false;
        String saved = AppPreferences.getInstance().getBotListVersionSaved();
        String synced = AppPreferences.getInstance().getBotListVersionSynced();
        if (saved.equals("0") || !saved.equals(synced)) {
            sendNRequest(synced);
            flag = true;
        }
        return flag;
    }

    /**
     * With no stored chats the sync starts from "0"; otherwise it starts from the stored
     * ApiSyncAllTs value. StartHandler also calls this on reply 1201.
     */
    protected void openAfterSync() {
        List<ChatRoom> chats = DatabaseHelper.getInstance().getAllChats();
        if (chats == null || chats.isEmpty()) {
            sendLRequest("0");
        } else {
            sendLRequest(AppPreferences.getInstance().getApiSyncAllTs());
        }
    }

    protected void openIntroduction() {
        navigateTo(IntroductionActivity.class, true);
    }

    @Override
    public Messenger createReplyMessenger() {
        return new Messenger(new StartHandler(this));
    }

    @Override
    public String createClientId() {
        return "StartActivity";
    }

    private static class StartHandler extends ActivityHandler {
        public StartHandler(ServiceBoundActivity a) {
            super(a);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            key = toStringOrNull(msg.obj);
            // Codes other than 702, 1201 and 801 are ignored.
            switch (msg.what) {
                case 702:
                    // Success means an empty key, and on success msg.obj is cast to UserProfile,
                    // so a successful 702 reply must carry a UserProfile. Its inviter's room id
                    // becomes the stored code. Whether or not the reply succeeded, the result is
                    // recorded and the introduction opens.
                    boolean ok = TextUtils.isEmpty(key);
                    SettingsUtils.setEnabledState(ok);
                    if (ok) {
                        UserProfile p = (UserProfile) msg.obj;
                        if (p != null) {
                            UserInfo inviter = p.getInviter();
                            if (inviter != null) {
                                SettingsUtils.setCode(inviter.getRoomId());
                            }
                        }
                    }
                    ((StartActivity) activity).openIntroduction();
                    break;
                case 1201:
                    ((StartActivity) activity).openAfterSync();
                    break;
                case 801:
                    activity.navigateTo(MainActivity.class, true);
                    break;
            }
        }
    }
}
