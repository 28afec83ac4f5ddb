/*
 * Handler that holds its HandlerFragment weakly and passes messages to the subclass only while
 * that fragment is still reachable and active.
 */
package com.lanvino.Controllers.handlers;

import android.os.Message;

import com.lanvino.Controllers.fragments.base.HandlerFragment;

import java.lang.ref.WeakReference;

public abstract class FragmentHandler extends BaseHandler {

	private WeakReference<HandlerFragment> fragmentRef;
    
    public FragmentHandler(HandlerFragment fragment) {
		super();
		fragmentRef = new WeakReference<>(fragment);
	}
    
    
	@Override
	public void handleMessage( Message msg) {
		HandlerFragment fragment = getFragment();
		// isActive also needs the fragment added, so messages reaching a detached fragment are
		// silently discarded.
		if (fragment != null && fragment.isActive()) {
			handleFragmentMessage(fragment, msg);
		}
	}

	private HandlerFragment getFragment() {
		HandlerFragment fragment = null;
		
		if(fragmentRef!=null) {
			fragment = fragmentRef.get();
		}
		return fragment;
	}

	protected abstract void handleFragmentMessage( HandlerFragment fragment,  Message msg);
}
