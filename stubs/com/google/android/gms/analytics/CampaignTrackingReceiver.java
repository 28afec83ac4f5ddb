/*
 * Stand-in for Google Analytics' install-referrer receiver
 * (com.google.android.gms.analytics.CampaignTrackingReceiver): campaign analytics are not sent
 * anywhere, so it does nothing; the app reads the referrer itself.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
