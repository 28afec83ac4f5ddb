/*
 * Handler bound weakly to a ServiceBoundActivity, so a queued message does not keep the activity
 * alive; messages arriving after it is collected are dropped.
 */
package com.lanvino.Controllers.handlers;

import android.os.Message;

import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;

import java.lang.ref.WeakReference;

public abstract class ActivityHandler extends BaseHandler {

	private WeakReference<ServiceBoundActivity> activityRef;
    
    public ActivityHandler(ServiceBoundActivity activity) {
		activityRef = new WeakReference<ServiceBoundActivity>(activity);
	}
    
    
	@Override
	public void handleMessage(Message msg) {
		ServiceBoundActivity activity = getActivity();
		if(activity!=null) {
			// what 1 marks the activity bound, what 2 is consumed with no effect, and every other
			// code goes to the subclass.
			switch(msg.what) {
				case 1:
					activity.setBound(true);
				break;
				
				case 2:
				break;
				
				default:
                    handleActivityMessage(activity, msg);
				break;
			}
		}
	}
	
	
	private ServiceBoundActivity getActivity() {
		ServiceBoundActivity activity = null;
		
		if(activityRef!=null) {
			activity = activityRef.get();
		}
		return activity;
	}

    protected abstract void handleActivityMessage( ServiceBoundActivity activity, Message msg);
}
