/*
 * Fragment that builds its Handler once, through the subclass's createHandler, while being
 * constructed, and receives events as a key plus Bundle.
 */
package com.lanvino.Controllers.fragments.base;

import android.os.Bundle;
import android.os.Handler;

public abstract class HandlerFragment extends BaseFragment {

	protected final Handler handler;

	public HandlerFragment() {
		super();
		handler = createHandler();
	}

	protected abstract Handler createHandler();
	
	public Handler getHandler() {
		return handler;
	}
	
	public abstract void handleEvent( String key,  Bundle data);

}
