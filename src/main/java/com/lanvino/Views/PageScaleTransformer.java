/*
 * Fades and shrinks pages by distance from the current slot: full opacity and size at position 0,
 * and 30% alpha with 80% scale one page away or farther.
 */
package com.lanvino.Views;

import android.view.View;

public class PageScaleTransformer implements EdgeEffectViewPager.PageTransformer{

    @Override
    public void transformPage(View view, float position){

        int pageWidth = view.getWidth();
        // Offsets by the parent's right padding as a fraction of page width: 100 px on a 400 px
        // page subtracts 0.25. The parent must be an EdgeEffectViewPager.
        position -= (float) ((EdgeEffectViewPager) view.getParent()).getPaddingRight() / (float) pageWidth;

        if(position < -1){ // [-Infinity, -1)
            // This page is way off-screen to the left.
            view.setAlpha(0.3f);
            view.setScaleX(0.8f);
            view.setScaleY(0.8f);
        } else if(position <= 1){ // [-1, 1]

            if(position <= 0){
                applyScale(view, computeScale(0.3f, position), computeScale(0.8f, position));
            }else{
                applyScale(view, computeScale(0.3f, position), computeScale(0.8f, position));
            }
        } else{ // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0.3f);
            view.setScaleX(0.8f);
            view.setScaleY(0.8f);
        }
    }

    private void applyScale(View view, float alpha, float scale){
        view.setAlpha(alpha);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private float computeScale(float divisor, float position){
        // Linear from 1 at position 0 to divisor at |position| 1: divisor 0.3 at 0.5 gives 0.3 +
        // 0.7 * 0.5 = 0.65.
        return divisor - ((1 - divisor) * (Math.abs(position) - 1));
    }
}
