/*
 * Keeps subscription state in AppPreferences: the stored price, a pending flag, a synced flag, and
 * a two-part record of a server-adjusted timestamp and a daily count. syncSubscription rewrites
 * that record, raising the count when the stored date is today and restarting it at 1 otherwise.
 * isSubscriptionValid reads the record back and compares the count with a limit from preferences.
 * needsServerCheck combines the pending flag, the synced flag and that validity into one answer,
 * while BillingManager writes the price and the pending flag here.
 */
package com.lanvino.Utils.billing;

import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.StringUtils;
import com.lanvino.Utils.datetime.DateFormatter;
import com.lanvino.Utils.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionStore {

    /**
     * Does nothing while OneTalkServer.getTimeOffset() returns 0.
     */
    public static void syncSubscription() {
        long currentServerTimestamp = OneTalkServer.getTimeOffset();
        if (currentServerTimestamp != 0) {
            long currentLocalTimestamp = System.currentTimeMillis();
            // Local time minus the offset, stored as text in the first slot; e.g. local 1000000
            // and offset 400 give "999600".
            long timestampForServer = currentLocalTimestamp - currentServerTimestamp;
            String individualSubscriptionServer = "" + timestampForServer;
            String recognitionWarpIndex = null;
            long storedRecognitionIndex = 0;
            boolean dateEqualsToday = false;
            String[] individualSubscription = readStoredSubscription();
            if (individualSubscription != null) {
                // if the individual subscription is already written to the local record
                String groupedStoredRecognitionStart = individualSubscription[0];
                String groupedStoredRecognitionIndex = individualSubscription[1];
                // If the count does not parse or the date check throws, dateEqualsToday stays
                // false and the count below restarts at 1.
                try {
                    storedRecognitionIndex = Long.valueOf(groupedStoredRecognitionIndex);
                    // only increment the count when the stored date is today
                    DateFormatter.DateLabel dateLabel = DateFormatter.getDateLabel(groupedStoredRecognitionStart);
                    if (dateLabel != null && dateLabel.equals(DateFormatter.DateLabel.TODAY)) {
                        dateEqualsToday = true;
                    }
                } catch (Exception ex) {
                }
            }

            // Example: a stored count "3" dated today becomes "4"; a count from another day, or no
            // readable record, becomes "1".
            storedRecognitionIndex = dateEqualsToday ? storedRecognitionIndex + 1 : 1;
            recognitionWarpIndex = storedRecognitionIndex + "";

            List<String> subscriptionAndWarpIndex = new ArrayList<>();
            subscriptionAndWarpIndex.add(individualSubscriptionServer);
            subscriptionAndWarpIndex.add(recognitionWarpIndex);

            // readStoredSubscription expects this list to read back from AppPreferences as two
            // parts separated by ", ".
            saveStoredSubscription(subscriptionAndWarpIndex);
        }
    }

    /**
     * True only when the record is dated today and its count exceeds the limit from
     * AppPreferences; e.g. with a limit of 5, count 6 today is valid and count 5 is not. A missing
     * or unparsable record is invalid.
     */
    private static boolean isSubscriptionValid() {
        boolean subscriptionValid = false;
        boolean dateEqualsToday = false;
        long storedRecognitionCount = 0;
        String[] individualSubscription = readStoredSubscription();
        if (individualSubscription != null) {
            String subscribeDateString = individualSubscription[0];
            String subscribeCountString = individualSubscription[1];
            try {
                storedRecognitionCount = Long.valueOf(subscribeCountString);
                DateFormatter.DateLabel dateLabel = DateFormatter.getDateLabel(subscribeDateString);
                if (dateLabel != null && dateLabel.equals(DateFormatter.DateLabel.TODAY)) {
                    dateEqualsToday = true;
                }
                if (dateEqualsToday && storedRecognitionCount > AppPreferences.getInstance().getLimitRecognizeCount()) {
                    subscriptionValid = true;
                }
            } catch (Exception ex) {
            }
        }
        return subscriptionValid;
    }

    private static String[] readStoredSubscription() {
        String[] individualSubscription = null;
        String groupedSubscription = readStoredSubscriptionRaw();
        if (!TextUtils.isEmpty(groupedSubscription)) {
            // An empty raw value, or anything other than exactly two parts, yields null, which
            // both callers treat as no record.
            List<String> splitedSubscription = StringUtils.split(groupedSubscription, ", ");
            if (splitedSubscription != null && splitedSubscription.size() == 2) {
                String subscribeDateString = splitedSubscription.get(0);
                String subscribeCountString = splitedSubscription.get(1);
                individualSubscription = new String[]{subscribeDateString, subscribeCountString};
            }
        }
        return individualSubscription;
    }

    //////////////////////////////////////////////////////////////////////////
    /// API
    //////////////////////////////////////////////////////////////////////////

    public static boolean needsServerCheck() {
        boolean isPendingFlag = isPendingFlag();
        boolean isSynced = isSynced();
        boolean isSubscriptionValid = isSubscriptionValid();
        // Any one of three conditions asks for a server check: the pending flag is set, the synced
        // flag is not, or the record is not valid.
        return isPendingFlag || !isSynced || !isSubscriptionValid;
    }

    public static boolean isSynced() {
        return AppPreferences.getInstance().isSubGolden1Entrance();
    }

    public static String getStoredOrderId() {
        return AppPreferences.getInstance().getSubGolden1PromotionDes();
    }

    /**
     * Stores the given text as the price preference; querySubscriptionPrice passes the store's
     * price here.
     */
    public static void saveStoredSku(String sku) {
        AppPreferences.getInstance().setSubGolden1Price(sku);
    }

    public static String getStoredPrice() {
        return AppPreferences.getInstance().getSubGolden1Price();
    }

    /**
     * BillingManager writes true when a store purchase matches an order, and false when nothing
     * matches or the purchase is in state 1 or 2.
     */
    public static void setPendingFlag(boolean pending) {
        AppPreferences.getInstance().setSubGolden1Subscribed(pending);
    }

    public static boolean isPendingFlag() {
        return AppPreferences.getInstance().isSubGolden1Subscribed();
    }

    private static void saveStoredSubscription(List<String> subscription) {
        AppPreferences.getInstance().setSubGolden1RecognizeRecord(subscription);
    }

    private static String readStoredSubscriptionRaw() {
        return AppPreferences.getInstance().getSubGolden1RecognizeRecord();
    }
}
