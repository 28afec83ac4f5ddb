package com.lanvino.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lanvino.Controllers.Activities.QRCodeActivity;
import com.lanvino.Controllers.Activities.SearchUserIdActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility class to manage share targets and their metadata
 */
public class ShareTargets {
    /**
     * Must stay the first field. The label fields below read strings through it while the class
     * initializes, so the application instance must already exist by then.
     */
    private static final Context context = OneTalkApplication.getInstance();

    // Label strings of the share targets
    private static final String messengerLabel = context.getString(R.string.ic_fb_messenger);
    private static final String whatsappLabel = context.getString(R.string.ic_whatsapp);
    private static final String lineLabel = context.getString(R.string.ic_line);
    private static final String wechatLabel = context.getString(R.string.ic_wechat);
    private static final String kikLabel = context.getString(R.string.ic_kik);
    private static final String snapchatLabel = context.getString(R.string.ic_snapchat);
    private static final String skypeLabel = context.getString(R.string.ic_skype);
    private static final String messengerLiteLabel = context.getString(R.string.ic_fb_messenger_lite);
    private static final String viberLabel = context.getString(R.string.ic_viber);
    private static final String bbmLabel = context.getString(R.string.ic_bbm);
    private static final String smsLabel = context.getString(R.string.ic_textsms_black);
    private static final String qrCodeLabel = context.getString(R.string.qrcode);
    private static final String searchLabel = context.getString(R.string.ic_search_black);
    private static final String moreLabel = context.getString(R.string.more);

    /**
     * Represents a supported share target with its package details
     */
    public enum SharePlatform {
        /**
         * The order of these constants is the display order, because getShareIntents sorts
         * installed targets by ordinal. QR_CODE, SEARCH_USER_ID and SYSTEM_CHOOSER are appended
         * after that sort.
         */
        FACEBOOK("com.facebook.orca", messengerLabel, AnalyticsEvents.EventLabel.IM_MESSENGER),
        WHATSAPP("com.whatsapp", whatsappLabel, AnalyticsEvents.EventLabel.IM_WHATSAPP),
        LINE("jp.naver.line.android", lineLabel, AnalyticsEvents.EventLabel.IM_LINE),
        WECHAT("com.tencent.mm", wechatLabel, AnalyticsEvents.EventLabel.IM_WECHAT),
        KIK("kik.android", kikLabel, AnalyticsEvents.EventLabel.IM_KIK),
        SNAPCHAT("com.snapchat.android", snapchatLabel, AnalyticsEvents.EventLabel.IM_SNAPCHAT),
        SKYPE("com.skype.raider", skypeLabel, AnalyticsEvents.EventLabel.IM_SKYPE),
        MESSENGER_LITE("com.facebook.mlite", messengerLiteLabel, AnalyticsEvents.EventLabel.IM_LITE),
        VIBER("com.viber.voip", viberLabel, AnalyticsEvents.EventLabel.IM_VIBER),
        BBM("com.bbm", bbmLabel, AnalyticsEvents.EventLabel.IM_BBM),
        MMS("com.android.mms", smsLabel, AnalyticsEvents.EventLabel.IM_MMS),
        QR_CODE("com.lanvino.share.qr_code", qrCodeLabel, AnalyticsEvents.EventLabel.SEARCH_ID_BY_QR_CODE),
        SEARCH_USER_ID("com.lanvino.share.search_id", searchLabel, AnalyticsEvents.EventLabel.SEARCH_ID_BY_TYPE),
        SYSTEM_CHOOSER("com.lanvino.share.system.chooser", moreLabel, AnalyticsEvents.EventLabel.MORE);

        /**
         * The Android package name for this share target
         */
        public final String packageName;
        /**
         * The display label of this share target
         */
        public final String label;
        /**
         * the report type when this share target is selected
         */
        public final AnalyticsEvents.EventLabel reportType;

        SharePlatform(String packageName, String label, AnalyticsEvents.EventLabel reportType) {
            this.packageName = packageName;
            this.label = label;
            this.reportType = reportType;
        }

        /**
         * Check if a package name matches any known share target
         *
         * @param packageName Package name to check
         * @return true if package matches a known share target
         */
        public static boolean isKnownPackage(String packageName) {
            for (SharePlatform platform : values()) {
                if (platform.packageName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Get ordinal position of a package in the ordered list
         *
         * @param packageName Package name to lookup
         * @return Ordinal position or 0 if not found
         */
        public static Integer getOrdinalByPackage(String packageName) {
            for (SharePlatform platform : values()) {
                if (platform.packageName.equals(packageName)) {
                    return platform.ordinal();
                }
            }
            // Unknown packages get 0, the same as FACEBOOK. getShareIntents only sorts packages
            // that passed isKnownPackage, so the two never clash there.
            return 0;
        }

        /**
         * Get the label string for a package
         *
         * @param packageName Package name to lookup
         * @return Label string or empty string if not found
         */
        public static String getLabelByPackage(String packageName) {
            for (SharePlatform platform : values()) {
                if (platform.packageName.equals(packageName)) {
                    return platform.label;
                }
            }
            return "";
        }

        /**
         * Get enum value from package name
         *
         * @param packageName Package name to lookup
         * @return Matching SharePlatform enum or null if not found
         */
        public static SharePlatform fromPackage(String packageName) {
            for (SharePlatform platform : values()) {
                if (platform.packageName.equals(packageName)) {
                    return platform;
                }
            }
            // Callers must handle null for any package not listed above.
            return null;
        }

        /*
         * Get reporting event label for this platform
         *
         * @return Event label for reporting 
         */
        public AnalyticsEvents.EventLabel getReportType() {
            return reportType;
        }
    }

    /**
     * Gets list of available share intents for the device
     *
     * @return List of share intents for available share targets
     */
    public static List<Intent> getShareIntents() {
        return getShareIntents(false);
    }

    /**
     * Gets list of share intents for the device with an option to include OneTalk's internal targets (QR code, search by ID)
     *
     * @param includeOneTalkInternalSharing Whether to add the QR code and search by ID targets
     * @return List of share intents for available share targets
     */
    public static List<Intent> getShareIntents(boolean includeOneTalkInternalSharing) {
        final List<Intent> sortedIntents = new ArrayList<>();

        // One entry per activity, so one package can appear several times.
        List<ResolveInfo> resolvedInfoList = queryShareActivities();
        for (ResolveInfo info : resolvedInfoList) {
            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.applicationInfo.packageName;
            ComponentName component = new ComponentName(packageName, activityInfo.name);

            // Drops packages missing from SharePlatform. When a package exposes several
            // ACTION_SEND activities, only the first one resolved is kept.
            if (SharePlatform.isKnownPackage(packageName) && !containsPackage(packageName, sortedIntents)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(packageName);
                // The explicit component pins the exact activity returned by the query.
                intent.setComponent(component);
                sortedIntents.add(intent);
            }
        }

        // Sort intents based on SharePlatform enum ordinal
        Collections.sort(sortedIntents, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareIntents((Intent) o1, (Intent) o2);
            }

            public int compareIntents(Intent intent1, Intent intent2) {
                // The list holds no duplicate packages, so every compared pair has distinct
                // ordinals.
                return SharePlatform.getOrdinalByPackage(intent1.getPackage())
                        .compareTo(SharePlatform.getOrdinalByPackage(intent2.getPackage()));
            }
        });

        // Added after sorting so they always follow the installed apps, QR code before search by
        // ID.
        if (includeOneTalkInternalSharing) {
            Intent searchQR = new Intent();
            searchQR.setPackage(SharePlatform.QR_CODE.packageName);
            searchQR.setClass(context, QRCodeActivity.class);

            Intent searchId = new Intent();
            searchId.setPackage(SharePlatform.SEARCH_USER_ID.packageName);
            searchId.setClass(context, SearchUserIdActivity.class);

            sortedIntents.add(searchQR);
            sortedIntents.add(searchId);
        }

        // Always the last entry. It carries only a package name and no component, unlike the
        // installed targets.
        Intent more = new Intent(Intent.ACTION_SEND);
        more.setPackage(SharePlatform.SYSTEM_CHOOSER.packageName);
        sortedIntents.add(more);

        return sortedIntents;
    }

    /**
     * Check if a package is already present in a list of share intents
     *
     * @param packageName   Package name to check
     * @param intent        Input list of share intents
     * @return true if package is present in the list
     */
    private static boolean containsPackage(String packageName, List<Intent> intent) {
        for (Intent i : intent) {
            // Every intent in the list has had setPackage called, so getPackage() is non-null
            // here.
            if (i.getPackage().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get list of available share activities
     *
     * @return List of ResolveInfo for available share targets
     */
    private static List<ResolveInfo> queryShareActivities() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = OneTalkApplication.getInstance().getPackageManager();
        // Returns only activities that accept ACTION_SEND with text/plain. Flags of 0 add no extra
        // filtering.
        return pm.queryIntentActivities(intent, 0);
    }
}
