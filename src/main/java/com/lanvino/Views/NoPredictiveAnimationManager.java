/*
 * A LinearLayoutManager that turns off predictive item animations and logs exceptions thrown while
 * laying out children instead of letting them propagate.
 */
package com.lanvino.Views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.lanvino.Utils.debug.Logger;

public class NoPredictiveAnimationManager extends LinearLayoutManager {

    public NoPredictiveAnimationManager(Context context){
        super(context);
    }

    public NoPredictiveAnimationManager(Context context, int orientation, boolean reverseLayout){
        super(context, orientation,reverseLayout);
    }

    public NoPredictiveAnimationManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations(){
        // False makes RecyclerView skip the pre-layout pass used for predictive animations.
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
        try{
            super.onLayoutChildren(recycler, state);
        }catch(Exception e){
            // After logging, that layout pass simply ends, so children may stay partly laid out
            // until the next one.
            Logger.logException(e);
        }
    }
}
