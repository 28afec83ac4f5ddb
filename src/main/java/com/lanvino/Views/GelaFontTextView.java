/*
 * Centers its text and draws it in a font loaded from the app assets, applied from every
 * constructor. In the layout editor preview it sets neither the gravity nor the font.
 */
package com.lanvino.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class GelaFontTextView extends TextView {

    /**
     * Static, so all instances share one reference, which each new view replaces with a fresh
     * asset load.
     */
    private static Typeface typeface;

    //==================================================================================//
    // 						[COSNTRUTORES]
    //==================================================================================//

    public GelaFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public GelaFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public GelaFontTextView(Context context){
        super(context);
        applyFont();
    }

    private void applyFont() {
        if(!isInEditMode()) {

            this.setGravity(Gravity.CENTER);
            typeface = Typeface.createFromAsset(getContext().getAssets(), "Damion-Regular.ttf");
            setTypeface(typeface);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        if(isInEditMode()){

        }
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        if(isInEditMode()){

        }
    }

}
