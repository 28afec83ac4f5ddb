/*
 * Stand-in for Account Kit's login screen (com.facebook.accountkit.ui.AccountKitActivity): asks
 * for a phone number and signs it in, without a verification code. The result Intent always
 * carries a login result (AccountKitLoginResult) under "account_kit_log_in_result": signed in, or
 * cancelled when the screen is left without a number.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    /**
     * The extra holding the configuration (AccountKitConfiguration).
     */
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "account_kit_activity_configuration";

    private static final String RESULT = "account_kit_log_in_result";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(RESULT, new AccountKitLoginResult(true)));

        final EditText phoneView = new EditText(this);
        phoneView.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneView.setHint("Phone number");
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = phoneView.getText().toString().trim();
                if (!number.isEmpty()) {
                    AccountKit.signIn(AccountKitActivity.this, number);
                    setResult(RESULT_OK, new Intent().putExtra(RESULT, new AccountKitLoginResult(false)));
                    finish();
                }
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phoneView);
        layout.addView(okButton);
        setContentView(layout);
    }
}
