/*
 * Stand-in for Account Kit's login screen (com.facebook.accountkit.ui.AccountKitActivity): asks
 * for a phone number and signs it in, without a verification code. The result Intent always
 * carries a login result (g) under "account_kit_log_in_result": signed in, or cancelled when the
 * screen is left without a number.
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

import com.facebook.accountkit.c_2;
import com.facebook.accountkit.g;

public class AccountKitActivity extends Activity {
    /**
     * ACCOUNT_KIT_ACTIVITY_CONFIGURATION: the extra holding the configuration (a_2).
     */
    public static final String a = "account_kit_activity_configuration";

    private static final String RESULT = "account_kit_log_in_result";

    /**
     * ResponseType.
     */
    public enum a_2 {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(RESULT, new g(true)));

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
                    c_2.signIn(AccountKitActivity.this, number);
                    setResult(RESULT_OK, new Intent().putExtra(RESULT, new g(false)));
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
