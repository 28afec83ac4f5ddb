/*
 * Shows and hides the soft keyboard for an EditText through one InputMethodManager, held by a
 * lazily created singleton.
 */
package com.lanvino.Utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanvino.Controllers.Application.OneTalkApplication;

public class KeyboardHelper {

    private static InputMethodManager inputMethodManager;

    // static instance pattern
    private static KeyboardHelper instance;

    public static synchronized KeyboardHelper getInstance() {
        if (instance == null) instance = new KeyboardHelper();

        return instance;
    }

    private KeyboardHelper() {
        inputMethodManager = (InputMethodManager) OneTalkApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void showKeyboard(EditText editText) {
        // Focus is taken first so the input method has a focused view to attach to. SHOW_IMPLICIT
        // is only a request the system may decline.
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(EditText editText) {
        // Uses the field's window token, so the view must be attached to a window. Focus is
        // cleared after the keyboard is hidden.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }
}
