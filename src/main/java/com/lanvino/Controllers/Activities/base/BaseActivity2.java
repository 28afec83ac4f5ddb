package com.lanvino.Controllers.Activities.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * Root of the app's activities: view lookup, screen navigation, toasts and the loading dialog.
 */
public abstract class BaseActivity2 extends AppCompatActivity {

    private ProgressDialog loadingDialog;

    /**
     * Unchecked cast, like BaseFragment.findView: a wrong T fails at the caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    /**
     * Starts the target screen with this screen's intent (action, data and extras travel on, as
     * the start screen's page extras do; a screen that cleared its intent starts a plain one);
     * with isBack the current one is finished.
     */
    public void navigateTo(Class<?> clz, boolean isBack) {
        startActivity((getIntent() == null ? new Intent() : new Intent(getIntent())).setClass(this, clz));
        if (isBack) {
            finish();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the modal loading dialog with the given text, or updates the text if it is showing.
     */
    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void showLoading(boolean show) {
        if (show) {
            showLoading((String) null);
        } else {
            hideLoading();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
