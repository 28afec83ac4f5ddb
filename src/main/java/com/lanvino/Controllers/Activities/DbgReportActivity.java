/*
 * Registers with the base class under the fixed client id "DbgReportActivity" and returns null as
 * its reply messenger, so it installs no handler for service replies; initViews sets up no views.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Messenger;
import android.widget.ListView;

import com.lanvino.Controllers.Activities.base.BaseActivity;

public class DbgReportActivity extends BaseActivity {

    ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected Messenger createReplyMessenger() {
        return null;
    }

    @Override
    protected String createClientId() {
        return "DbgReportActivity";
    }

}
