/*
 * Registers a new account or signs an existing one in, then waits on service replies before
 * opening MainActivity. Sign-up sends the promo data gathered from SettingsUtils and no token.
 * Sign-in first gets an id token from AccountKitHelper through onActivityResult and
 * accountListener, and sends no promo data. registerMode records which button started the flow so
 * the final analytics event carries the matching label, and reply 1201 fetches orders and then
 * runs finishRegistration.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.AccountKitHelper;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.DefaultAvatarPicker;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.SettingsUtils;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.api.OrderRequests;
import com.lanvino.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry screen with two paths: sign-up, or sign-in through AccountKitHelper. Both reach
 * sendListRequest, and the replies are then chained through SignInUpHandler.
 */
public class SignInUpActivity extends BaseActivity {
    private enum RegisterMode {
        SIGN_IN, SIGN_UP
    }


    private Button signUpButton;
    private View signInArea;
    private TextView signInButton;
    /**
     * Null until either button is tapped. It is read only by reportRegisterDone, which treats null
     * as SIGN_UP.
     */
    private RegisterMode registerMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sign_in_up);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        signUpButton = (Button) findView(R.id.activity_sign_in_up_btn_sign_up);
        signInArea = findView(R.id.activity_sign_in_up_sign_in_area);
        signInButton = (TextView) findView(R.id.activity_sign_in_up_btn_sign_in);

        setupSignInArea();

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.NEW_REGISTER, AnalyticsEvents.EventAction.NEW_REGISTER_SIGN_UP, AnalyticsEvents.EventResult.DONE);
                registerMode = RegisterMode.SIGN_UP;
                startSignUp();
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.NEW_REGISTER, AnalyticsEvents.EventAction.NEW_REGISTER_SIGN_IN, AnalyticsEvents.EventResult.DONE);
                registerMode = RegisterMode.SIGN_IN;
                startSignIn();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is passed to AccountKitHelper with accountListener. The super
        // implementation is not called, so other request codes go nowhere.
        switch (requestCode) {
            case 1:
                AccountKitHelper.getInstance().handleLoginResult(data, accountListener);
                break;
        }
    }

    private void setupSignInArea() {
        // Hides sign-in when either promo flag is set, which leaves sign-up, the only path that
        // sends the promo data.
        if (SettingsUtils.isPromoted() || SettingsUtils.isGoPromo()) {
            signInArea.setVisibility(View.GONE);
        }
        // The label comes from an HTML-formatted string resource, so its markup is rendered rather
        // than shown as text.
        signInButton.setText(Html.fromHtml(getString(R.string.signIn)));
    }

    /**
     * The loader appears when login starts and is hidden only on error, with no message. On
     * success it stays up while the request chain runs, and the request carries the token with a
     * null promo code and a null promo list.
     */
    private AccountKitHelper.LoginCallback accountListener = new AccountKitHelper.LoginCallback() {
        @Override
        public void onStart() {
            showLoading(getString(R.string.launch_old));
        }

        @Override
        public void onSuccess(String idToken) {
            sendListRequest(AccountNameUtils.getAccountNickname(), DefaultAvatarPicker.randomAvatarName(), idToken, null, null);
        }

        @Override
        public void onError(String error) {
            hideLoading();
        }
    };
    /**
     * The promo code is sent only when isPromoted() is true, and the list stays empty unless
     * isGoPromo() adds the formatted code. Example: promoted but not go-promo sends the code and
     * an empty list, and neither flag sends null and an empty list. The token is always null here.
     */
    private void startSignUp() {
        String promoCode = null;
        if (SettingsUtils.isPromoted()) {
            promoCode = SettingsUtils.getCode();
        }
        List<String> promoSms = new ArrayList<>();
        if (SettingsUtils.isGoPromo()) {
            promoSms.add(SettingsUtils.getFormattedCode());
        }
        showLoading(getString(R.string.launch_new));
        sendListRequest(AccountNameUtils.getAccountNickname(), DefaultAvatarPicker.randomAvatarName(), null, promoCode, promoSms);
    }

    private void startSignIn() {
        // When startLogin returns false, only the error toast is shown. The loader is raised later
        // by accountListener.onStart.
        if (!AccountKitHelper.getInstance().startLogin(this)) {
            showToast(getString(R.string.reg_loadingError_toast));
        }
    }

    /**
     * Runs once the chain reaches 1201. It queues the DJ bot flag write, logs completion, puts
     * first_launch on this activity's own intent and only then opens MainActivity.
     */
    private void finishRegistration() {
        sendDjBotGreeting();
        reportRegisterDone();
        getIntent().putExtra("first_launch", true);
        navigateTo(MainActivity.class, true);
    }

    private void sendDjBotGreeting() {
        // The database write runs on BackgroundExecutor2, and finishRegistration does not wait for
        // it before navigating.
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().setAddedByUserFlag(BotType.BOT_DJ.getCode(), 1, null);
            }
        });
    }

    private void reportRegisterDone() {
        // For an enum, equals is identity comparison. The null check keeps the unset case on the
        // SIGN_UP label.
        AnalyticsEvents.EventLabel eventLabel = (registerMode != null && registerMode.equals(RegisterMode.SIGN_IN))
                ? AnalyticsEvents.EventLabel.SIGN_IN
                : AnalyticsEvents.EventLabel.SIGN_UP;
        ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.NEW_REGISTER, AnalyticsEvents.EventAction.NEW_REGISTER_DONE, eventLabel, AnalyticsEvents.EventResult.DONE);
    }

    @Override
    protected Messenger createReplyMessenger() {
        return new Messenger(new SignInUpHandler(this));
    }

    @Override
    protected String createClientId() {
        return "SignInUpActivity";
    }

    private static class SignInUpHandler extends ActivityHandler {
        public SignInUpHandler(ServiceBoundActivity a) {
            super(a);
        }

        @Override
        protected void handleActivityMessage(final ServiceBoundActivity activity, Message msg) {
            // err stays -1 for any key that no switch below lists, so the loader hides but no
            // toast is shown.
            int err = -1;
            key = toStringOrNull(msg.obj);
            // Each reply with an empty key starts the next request: 101 leads to sendLRequest
            // (sync), 801 to sendMRequest (videos) and 901 to sendNRequest (bots). An error key
            // hides the loader and stops the chain there.
            switch (msg.what) {
                case 101:
                    if (TextUtils.isEmpty(key)) {
                        activity.sendLRequest("0");
                    } else {
                        activity.hideLoading();
                        // The keys map to codes as follows: timeout 2, bad request 0, failed 1,
                        // API invalid 3. Codes 0 to 2 share the generic loading-error toast, and 3
                        // shows the update toast.
                        switch (key) {
                            case "err_timeout":
                                err = 2;
                                break;
                            case "err_failed_bad_request":
                                err = 0;
                                break;
                            case "err_failed":
                                err = 1;
                                break;
                            case "err_api_invalid":
                                err = 3;
                                break;
                        }
                        switch (err) {
                            case 0:
                            case 1:
                            case 2:
                                activity.showToast(activity.getString(R.string.reg_loadingError_toast));
                                break;
                            case 3:
                                activity.showToast(activity.getString(R.string.update_423_toast));
                                break;
                        }
                    }
                    break;
                case 801:
                    if (TextUtils.isEmpty(key)) {
                        activity.sendMRequest("default_video_list");
                    } else {
                        activity.hideLoading();
                        // Uses the same key-to-code mapping and toasts as reply 101.
                        switch (key) {
                            case "err_timeout":
                                err = 2;
                                break;
                            case "err_failed_bad_request":
                                err = 0;
                                break;
                            case "err_failed":
                                err = 1;
                                break;
                            case "err_api_invalid":
                                err = 3;
                                break;
                        }
                        switch (err) {
                            case 0:
                            case 1:
                            case 2:
                                activity.showToast(activity.getString(R.string.reg_loadingError_toast));
                                break;
                            case 3:
                                activity.showToast(activity.getString(R.string.update_423_toast));
                                break;
                        }
                    }
                    break;
                case 901:
                    // For this reply, err_failed_bad_request counts as success and the chain
                    // continues with the synced bot list version. That is why the code mapping
                    // below has no 0 case.
                    if (TextUtils.isEmpty(key) || key.equals("err_failed_bad_request")) {
                        activity.sendNRequest(AppPreferences.getInstance().getBotListVersionSynced());
                    } else {
                        activity.hideLoading();
                        switch (key) {
                            case "err_timeout":
                                err = 2;
                                break;
                            case "err_failed":
                                err = 1;
                                break;
                            case "err_api_invalid":
                                err = 3;
                                break;
                        }
                        switch (err) {
                            case 1:
                            case 2:
                                activity.showToast(activity.getString(R.string.reg_loadingError_toast));
                                break;
                            case 3:
                                activity.showToast(activity.getString(R.string.update_423_toast));
                                break;
                        }
                    }
                    break;
                case 1201:
                    // Orders are fetched, and finishRegistration runs in the callback whatever
                    // errCode is. The cast holds because this private handler is created only by
                    // SignInUpActivity.createReplyMessenger.
                    OrderRequests.fetchOrders(new OneTalkServer.ReplyCallback() {
                        @Override
                        public void onResult(int errCode, Object msg) {
                            ((SignInUpActivity) activity).finishRegistration();
                        }
                    });
                    break;
            }
        }
    }
}
