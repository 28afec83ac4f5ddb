/*
 * LinearLayout that tells an optional BackKeyListener, set through setOnKeyListener, about a
 * released back key, while still dispatching every key event normally.
 */
package com.lanvino.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class DispatchKeyCodeLinearLayout extends LinearLayout{

	private BackKeyListener keyListener;

	public interface BackKeyListener{
		void onBackKey();
	}
	
	/**
	 * This overloads View.setOnKeyListener rather than overriding it, because the parameter type
	 * differs.
	 */
	public void setOnKeyListener(BackKeyListener listener){
		keyListener = listener;
	}
	
	public DispatchKeyCodeLinearLayout(Context context) {
		super(context);
		init();
	}

	public DispatchKeyCodeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DispatchKeyCodeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_UP fires, so one press and release calls onBackKey once. The result still
		// comes from super, so children and default handling also see the event.
		if(event.getAction() == KeyEvent.ACTION_UP){
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				if(keyListener != null){
					keyListener.onBackKey();
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
