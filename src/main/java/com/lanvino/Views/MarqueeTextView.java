/*
 * Keeps its marquee running by always claiming focus: isFocused returns true, and only focus or
 * window-focus gains are passed to TextView, never losses. After each size change it pins its
 * LinearLayout parameters to the new pixel size with zero weight.
 */
package com.lanvino.Views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MarqueeTextView extends TextView{

    //==================================================================================//
    // 						[CONSTRUTORES]
    //==================================================================================//

    public MarqueeTextView(Context context){
        super(context);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }


    //==================================================================================//
    // 						[MÉTODOS SOBRESCRITOS]
    //==================================================================================//

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
        // Losing focus is dropped, so TextView never reacts to it.
        if(focused) {
            super.onFocusChanged(true, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus){
        if(hasWindowFocus) {
            super.onWindowFocusChanged(true);
        }
    }

    @Override
    public boolean isFocused(){
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        // Requires a LinearLayout parent, or the cast fails. Fixed pixel width and height with
        // weight 0 stop weight distribution from resizing it later; setLayoutParams requests
        // another layout pass.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
        lp.width = w;
        lp.height = h;
        lp.weight = 0.0f;
        this.setLayoutParams(lp);
    }

    private void init(){
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.setEnabled(true);
    }
}
