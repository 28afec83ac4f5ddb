/*
 * Shows an activity in a translucent window that wraps its content and closes with no exit
 * animation.
 */
package com.lanvino.Controllers.Activities.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

public class TranslucentDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies when the window is created.
        setTheme(android.R.style.Theme_Translucent);
        super.onCreate(savedInstanceState);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
