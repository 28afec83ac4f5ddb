/*
 * EditText that gives up focus when back is pressed and again once it leaves the window, so in
 * both cases the field stops being the focused view.
 */
package com.lanvino.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class FocusControlEditText extends EditText {

	Context context;

	public FocusControlEditText(Context context) {
		this(context, null);
	}

	public FocusControlEditText(Context context, AttributeSet attrs) {
		// Passing android.R.attr.editTextStyle as the default style keeps the platform EditText
		// look when the view is built in code.
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public FocusControlEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// onKeyPreIme sees back before the keyboard handles it, and the event is still passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Focus is cleared after super has run, so a detached field does not keep focus.
        this.clearFocus();
    }

}
