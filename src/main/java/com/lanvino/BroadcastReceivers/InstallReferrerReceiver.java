/*
 * Handles the install-referrer broadcast: the intent is first handed to the Analytics
 * CampaignTrackingReceiver, then parsed on a background thread. The "referrer" extra is split into
 * &-separated key=value pairs, both sides are URL-decoded, and each of the five utm_* values is
 * saved to AppPreferences. Once a non-empty referrer has been walked, it is marked as received
 * even if no utm key matched.
 */
package com.lanvino.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.preferences.AppPreferences;

import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        /**
         * Forward the install intent to {@link CampaignTrackingReceiver}
         * for install-referrer tracking.
         */
        CampaignTrackingReceiver trackingReceiver = new CampaignTrackingReceiver();
        trackingReceiver.onReceive(context, intent);

        // Parsing and preference writes are posted off the receiver's thread; the intent is
        // captured as final for the Runnable.
        BackgroundHandlerThread.post(new Runnable() {
            @Override
            public void run() {
                handleReferrer(intent);
            }
        });
    }

    private void handleReferrer(final Intent intent) {
        if (intent == null || !intent.hasExtra("referrer")) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (!TextUtils.isEmpty(referrer)) {
            for (String params : referrer.split("&")) {
                // Each pair has its own try, so a malformed one, such as "utm_source" with no '='
                // making key_value[1] throw, is logged and skipped while the rest still parse.
                try {
                    String[] key_value = params.split("=");

                    // Keys other than the five listed fall through without effect.
                    switch (URLDecoder.decode(key_value[0])) {
                        case "utm_source":
                            referrer = URLDecoder.decode(key_value[1]);
                            AppPreferences.getInstance().setInstallReferrer(referrer);
                            break;

                        case "utm_medium":
                            referrer = URLDecoder.decode(key_value[1]);
                            AppPreferences.getInstance().setInstallReferrerUtmMedium(referrer);
                            break;

                        case "utm_campaign":
                            referrer = URLDecoder.decode(key_value[1]);
                            AppPreferences.getInstance().setInstallReferrerUtmCampaign(referrer);
                            break;

                        case "utm_content":
                            referrer = URLDecoder.decode(key_value[1]);
                            /**
                             * Store original utm_content param.
                             */
                            AppPreferences.getInstance().setInstallReferrerUtmContent(referrer);
                            // Reformats as 2-2-4 characters, e.g. "12345678" becomes "12-34-5678"
                            // and anything past index 8 is dropped; a value under 8 characters
                            // throws here, leaving the value saved just above in place.
                            referrer = referrer.substring(0, 2) + "-" + referrer.substring(2, 4) +
                                    "-" + referrer.substring(4, 8);
                            AppPreferences.getInstance().setInstallReferrerUtmContent(referrer);
                            break;

                        case "utm_term":
                            referrer = URLDecoder.decode(key_value[1]);
                            AppPreferences.getInstance().setInstallReferrerUtmTerm(referrer);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            /**
             * Mark the referrer as received.
             */
            AppPreferences.getInstance().setInstallReferrerReceived(true);
        }
    }
}
