package com.lanvino.Views.span;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * ClickableSpan that also answers a long press. LinkTextView's movement method calls
 * onLongClick when a long press lands on the span.
 */
public abstract class ClickableSpanCompat extends ClickableSpan {

    public abstract void onLongClick(View view);
}
