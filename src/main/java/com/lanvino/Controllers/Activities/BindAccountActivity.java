/*
 * Shows whether the user has a bound phone number and lets them bind or rebind it through an
 * Account Kit phone login. updateView picks one of two layouts from
 * UserProfileStore.hasUserAvatar() and, in the bound layout, shows the stored account number
 * formatted and partly starred. Either button can start AccountKitActivity with request code 1;
 * its result is checked, then the current account's phone number is fetched and sent with
 * sendIRequest. BindAccountHandler handles the opcode 601 reply by hiding loading and either
 * refreshing the layout or toasting the error. updateView also runs on every onResume, so the
 * screen reflects changes made while it was hidden.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.LoginType;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.PermissionUtils;
import com.lanvino.Utils.UserProfileStore;

import java.util.Locale;

public class BindAccountActivity extends BaseActivity {
    private ImageView imageView;
    private TextView titleView;
    private TextView descView;
    private TextView phoneView;
    private TextView resetButton;
    private Button setButton;
    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bind_account);
        super.onCreate(savedInstanceState);
        // Account Kit is initialized here with the application context, before either button can
        // start a login.
        AccountKit.initialize(OneTalkApplication.getInstance());
    }

    @Override
    protected void initViews() {
        imageView = (ImageView) findView(R.id.bind_account_img);
        titleView = (TextView) findView(R.id.bind_account_title);
        descView = (TextView) findView(R.id.bind_account_des);
        phoneView = (TextView) findView(R.id.bind_account_phone);
        resetButton = (TextView) findView(R.id.bind_account_btn_reset);
        setButton = (Button) findView(R.id.bind_account_btn_set);
        hintView = (TextView) findView(R.id.bind_account_hint);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the bound state this button reads as an OK button and only closes the screen.
                if (!UserProfileStore.hasUserAvatar()) {
                    startAccountKitLogin();
                } else {
                    finish();
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAccountKitLogin();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                // resultCode is not checked here; onAccountKitResult drops null, failed and
                // cancelled results.
                AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
                onAccountKitResult(loginResult);
                break;
        }
    }

    private void startAccountKitLogin() {
        Intent intent = new Intent(BindAccountActivity.this, AccountKitActivity.class);
        com.facebook.accountkit.ui.AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new com.facebook.accountkit.ui.AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        // Without the RECEIVE_SMS permission, Account Kit is told not to receive the SMS code
        // itself.
        if (!PermissionUtils.hasPermission(this, PermissionUtils.AppPermission.RECEIVE_SMS)) {
            configurationBuilder.setReceiveSMS(false);
        }
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        // Request code 1 is the one onActivityResult matches.
        startActivityForResult(intent, 1);
    }

    private void onAccountKitResult(AccountKitLoginResult loginResult) {
        // These cases return silently, before any loading is shown.
        if (loginResult == null || loginResult.getError() != null || loginResult.wasCancelled()) {
            return;
        }
        // The callback's loginResult parameter is the Account, shadowing the method's parameter of
        // the same name.
        AccountKit.getCurrentAccount(new com.facebook.accountkit.AccountKitCallback<com.facebook.accountkit.Account>() {
            @Override
            public void onSuccess(com.facebook.accountkit.Account loginResult) {
                try {
                    PhoneNumber accessToken = loginResult.getPhoneNumber();
                    // A null token gives a null phone number, which is still passed to
                    // sendIRequest. The loading shown here is hidden when the handler gets
                    // opcode 601.
                    final String phoneNumber = accessToken != null ? accessToken.toString() : null;
                    showLoading(getString(R.string.loading));
                    sendIRequest(phoneNumber);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(AccountKitError accountKitError) {
            }
        });

    }

    protected void updateView() {
        if (!UserProfileStore.hasUserAvatar()) {
            imageView.setImageResource(R.drawable.sloth_suprise);
            titleView.setText(getString(R.string.Binding_notYet_title));
            descView.setText(getString(R.string.Binding_notYet_des));
            setButton.setText(getString(R.string.Binding_notYet_btn));
            hintView.setText(getString(R.string.Binding_notYet_btn_des));
            resetButton.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            phoneView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setImageResource(R.drawable.sloth_smile);
            titleView.setText(getString(R.string.Binding_done_title));
            descView.setText(getString(R.string.Binding_done_des));
            setButton.setText(getString(R.string.Binding_ok_btn));
            resetButton.setText(Html.fromHtml(getString(R.string.Binding_done_btn)));
            resetButton.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            phoneView.setVisibility(View.VISIBLE);
            // The country comes from the current locale's configuration, e.g. "US"; FeatureFlags
            // decides whether formatting uses it or the single-argument formatNumber.
            String countryCode = getResources().getConfiguration().locale.getCountry();
            String userPhone = FeatureFlags.useCountryFormatting() ?
                    PhoneNumberUtils.formatNumber(UserProfileStore.getAccount(), countryCode) :
                    PhoneNumberUtils.formatNumber(UserProfileStore.getAccount());
            // formatNumber may return null for input it cannot format; maskPhoneNumber turns null
            // into an empty string.
            phoneView.setText(String.format(Locale.getDefault(), getString(R.string.bind_showNumber), maskPhoneNumber(userPhone)));
        }
    }

    /**
     * Stars out one group of digits: the second-to-last space-separated group when the number has
     * two or more separators, otherwise the digits between 3/5 and 4/5 of its length, widened
     * leftward to at least three characters. E.g. "+1 650-555-1234" becomes "+1 650 *** 1234".
     */
    private String maskPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return "";
        // Dashes become spaces so both separator styles are counted alike.
        phoneNumber = phoneNumber.replaceAll("-", " ");
        //At least 2 separators
        boolean findSep = false;
        int lastIndex = 0;
        int firstIndex = 0;
        if (phoneNumber.split(" ").length - 1 >= 2) {
            try {
                lastIndex = phoneNumber.lastIndexOf(" ");
                // firstIndex is the space before the second-to-last group, moved one on to that
                // group's first character.
                firstIndex = phoneNumber.substring(0, lastIndex).lastIndexOf(" ");
                ++firstIndex;
                findSep = true;
            } catch (Exception e) {
            }
        }
        int threeGap = 3;
        if (!findSep) {
            phoneNumber = phoneNumber.replaceAll(" ", "");
            // Spaces are removed first; e.g. "6505551234" (length 10) gives firstIndex 6 and
            // lastIndex 8, and the loop below widens that to 5..8, masking "512" into
            // "65055***34".
            firstIndex = phoneNumber.length() * 3 / 5;
            lastIndex = phoneNumber.length() * 4 / 5;
        }
        // The widening assumes lastIndex is at least 3; otherwise firstIndex goes below zero and
        // substring throws.
        while ((lastIndex - firstIndex) < threeGap) {
            --firstIndex;
        }
        String hideText = phoneNumber.substring(firstIndex, lastIndex);
        String hideStar = "";
        for (int i = 0; i < hideText.length(); i++) {
            hideStar += "*";
        }
        // replace swaps every occurrence of hideText, so the same digits elsewhere in the number
        // are starred too.
        phoneNumber = phoneNumber.replace(hideText, hideStar);
        return phoneNumber;
    }

    private static class BindAccountHandler extends ActivityHandler {
        public BindAccountHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            key = toStringOrNull(msg.obj);
            int opCode = msg.what;
            boolean isSuccess = TextUtils.isEmpty(key);
            switch (opCode) {
                case 601:
                    activity.hideLoading();
                    if (isSuccess) {
                        ((BindAccountActivity)activity).updateView();
                        return;
                    }
                    switch (key) {
                        case "err_timeout":
                        case "err_failed_bad_request":
                        case "err_failed":
                            activity.showToast(activity.getString(R.string.main_playVoice_failToast));
                            return;
                        case "err_api_invalid":
                            activity.showToast(activity.getString(R.string.update_423_toast));
                            return;
                        // Other error codes end quietly with no toast.
                        default:
                            return;
                    }
                default:
                    break;
            }
        }
    }

    @Override
    protected Messenger createReplyMessenger() {
        return new Messenger(new BindAccountHandler(this));
    }

    @Override
    protected String createClientId() {
        return "BindAccountActivity";
    }
}
