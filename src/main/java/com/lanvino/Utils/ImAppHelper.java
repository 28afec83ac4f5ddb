/*
 * Describes each supported messaging app, and this app itself, as an ImApp constant that carries
 * its package name, display strings, icons and analytics label. It also decides whether bubbles
 * for an app are active, based on whether the app is installed, a fixed status and stored
 * preferences. Switching an app off through applyEnabled removes its bubbles, reports the change
 * and stores the choice. If no constant is then active, it stops the bubble service or the
 * notification shortcut. The name, label and status strings and the color table are read from
 * application resources when the class loads. Static helpers pick a bubble color, merge avatars
 * into one bitmap, parse installed app versions and build the list of apps that are offered.
 */
package com.lanvino.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleNotiShortcutService;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.R;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ImAppHelper {
    /**
     * Resolved during class initialisation, so the application instance must already exist before
     * any member of this class or its enums is first touched.
     */
    private static final Context appContext = OneTalkApplication.getInstance();
    /**
     * getBubbleColor indexes this array with a modulo of its length, so the resource array must
     * hold at least one color; an empty array would make that modulo divide by zero.
     */
    private static final int[] bubbleColors = OneTalkApplication.getInstance().getResources().getIntArray(R.array.bubble_loading_colors);

    /**
     * Display names handed to the ImApp constants below; they are plain static fields, so they are
     * filled in before the enum constants that read them are built.
     */
    private static final String lineName = appContext.getString(R.string.allinOne_im_name_line);
    private static final String messengerName = appContext.getString(R.string.allinOne_im_name_messenger);
    private static final String whatsAppName = appContext.getString(R.string.allinOne_im_name_whatsapp);
    private static final String skypeName = appContext.getString(R.string.allinOne_im_name_skype);
    private static final String kikName = appContext.getString(R.string.allinOne_im_name_kik);
    private static final String kakaoTalkName = appContext.getString(R.string.allinOne_im_name_kakaotalk);
    private static final String viberName = appContext.getString(R.string.allinOne_im_name_viber);
    private static final String slackName = appContext.getString(R.string.allinOne_im_name_slack);
    private static final String telegramName = appContext.getString(R.string.allinOne_im_name_telegram);
    private static final String hangoutsName = appContext.getString(R.string.allinOne_im_name_hangouts);
    private static final String alloName = appContext.getString(R.string.allinOne_im_name_allo);
    private static final String betweenName = appContext.getString(R.string.allinOne_im_name_between);
    private static final String plusName = appContext.getString(R.string.allinOne_im_name_plus);
    private static final String appName = appContext.getString(R.string.app_name);

    /**
     * Kept by each constant as its notification label and returned unchanged by getNotiLabel.
     */
    private static final String lineLabel = appContext.getString(R.string.LINE);
    private static final String messengerLabel = appContext.getString(R.string.facebookmessenger);
    private static final String whatsAppLabel = appContext.getString(R.string.whatsapp);
    private static final String skypeLabel = appContext.getString(R.string.ic_skype_small);
    private static final String kikLabel = appContext.getString(R.string.ic_kik_small);
    private static final String kakaoTalkLabel = appContext.getString(R.string.kakaotalk);
    private static final String viberLabel = appContext.getString(R.string.ic_viber_small);
    private static final String slackLabel = appContext.getString(R.string.ic_slack_small);
    private static final String telegramLabel = appContext.getString(R.string.telegram);
    private static final String hangoutsLabel = appContext.getString(R.string.hangout);
    private static final String alloLabel = appContext.getString(R.string.ic_allo_corner);
    private static final String betweenLabel = appContext.getString(R.string.between);
    private static final String plusLabel = appContext.getString(R.string.ic_plus_corner);
    private static final String oneTalkLabel = appContext.getString(R.string.ic_onetalk_small);

    /**
     * Texts carried by ImStatus: one for an app that is not installed, one for an app whose
     * support is still in progress.
     */
    private static final String notInstalledText = appContext.getString(R.string.allinOne_im_list_notInstall);
    private static final String inProgressText = appContext.getString(R.string.allinOne_im_list_inProgress);


    /**
     * One constant per supported app. The declaration order is the order getAvailableImApps
     * returns and the order refreshBubbleService scans.
     */
    public enum ImApp {
        FACEBOOK("com.facebook.orca", messengerName, R.drawable.im_messenger, messengerLabel, R.drawable.noti_ic_facebookmessenger,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_MESSENGER),
        LINE("jp.naver.line.android", lineName, R.drawable.im_line, lineLabel, R.drawable.noti_ic_line,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_LINE),
        WHATSAPP("com.whatsapp", whatsAppName, R.drawable.im_whatsapp, whatsAppLabel, R.drawable.noti_ic_whatsapp,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_WHATSAPP),
        SKYPE("com.skype.raider", skypeName, R.drawable.im_skype, skypeLabel, R.drawable.noti_ic_skype,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_SKYPE),
        KIK("kik.android", kikName, R.drawable.im_kik, kikLabel, R.drawable.noti_ic_kik,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_KIK),
        KAKAOTALK("com.kakao.talk", kakaoTalkName, R.drawable.im_kakaotalk, kakaoTalkLabel, R.drawable.noti_ic_kakaotalk,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_KAKAOTALK),
        VIBER("com.viber.voip", viberName, R.drawable.im_viber, viberLabel, R.drawable.noti_ic_viber,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_VIBER),
        SLACK("com.Slack", slackName, R.drawable.im_slack, slackLabel, R.drawable.noti_ic_slack,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_SLACK),
        TELEGRAM("org.telegram.messenger", telegramName, R.drawable.im_telegram, telegramLabel, R.drawable.noti_ic_telegram,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_TELEGRAM),
        HANGOUTS("com.google.android.talk", hangoutsName, R.drawable.im_hangout, hangoutsLabel, R.drawable.noti_ic_hangout,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_HANGOUTS),
        ALLO("com.google.android.apps.fireball", alloName, R.drawable.im_google_allo, alloLabel, R.drawable.noti_ic_allo,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_ALLO),
        BETWEEN("kr.co.vcnc.android.couple", betweenName, R.drawable.im_between, betweenLabel, R.drawable.noti_ic_between,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_BETWEEN),
        /**
         * The only constant declared STATUS_IN_PROGRESS, so isActive is false for it even when it
         * is installed and enabled.
         */
        PLUS("org.telegram.plus", plusName, R.drawable.im_plus_messenger, plusLabel, R.drawable.noti_ic_plus,
            ImAppHelper.ImStatus.STATUS_IN_PROGRESS, EventLabel.IM_PLUS),
        /**
         * Stands for this app itself. Its enabled state comes from the bubble service rather than
         * from a per-app preference, and fromPackageName also maps the debug package to it.
         */
        ONETALK("com.lanvino", appName, R.mipmap.app_icon, oneTalkLabel, R.drawable.noti_ic_onetalk,
            ImAppHelper.ImStatus.STATUS_PROGRESSED, EventLabel.IM_ONETALK);

        private final String packageName;
        private final String displayName;
        private final int iconRes;
        private final String notiLabel;
        private final int notiIconRes;
        /**
         * Declared status; getStatus returns it only while the package is installed.
         */
        private ImStatus status;
        /**
         * Analytics label for the app; applyEnabled still names each label directly in its switch
         * rather than reading this field.
         */
        private EventLabel reportId;


        ImApp(String packageName, String displayName, int iconRes, String notiLabel, int notiIconRes, ImStatus status, EventLabel reportId) {
            this.packageName = packageName;
            this.displayName = displayName;
            this.iconRes = iconRes;
            this.notiLabel = notiLabel;
            this.notiIconRes = notiIconRes;

            this.status = status;
            this.reportId = reportId;
        }

        public final String getPackageName() {
            return packageName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getNotiLabel() {
            return notiLabel;
        }

        public int getNotiIconRes() {
            return notiIconRes;
        }

        /**
         * Reads the stored per-app switch, except for ONETALK, which asks BubbleService instead.
         * The default branch is reached only by a constant that has no case here.
         */
        public boolean isEnabled() {
            switch (this) {
                case FACEBOOK:
                    return AppPreferences.getInstance().isMessagingAppMessenger();
                case LINE:
                    return AppPreferences.getInstance().isMessagingAppLine();
                case WHATSAPP:
                    return AppPreferences.getInstance().isMessagingAppWhatsapp();
                case SKYPE:
                    return AppPreferences.getInstance().isMessagingAppSkype();
                case KIK:
                    return AppPreferences.getInstance().isMessagingAppKik();
                case KAKAOTALK:
                    return AppPreferences.getInstance().isMessagingAppKakaotalk();
                case VIBER:
                    return AppPreferences.getInstance().isMessagingAppViber();
                case SLACK:
                    return AppPreferences.getInstance().isMessagingAppSlack();
                case TELEGRAM:
                    return AppPreferences.getInstance().isMessagingAppTelegram();
                case HANGOUTS:
                    return AppPreferences.getInstance().isMessagingAppHangouts();
                case ALLO:
                    return AppPreferences.getInstance().isMessagingAppAllo();
                case BETWEEN:
                    return AppPreferences.getInstance().isMessagingAppBetween();
                case PLUS:
                    return AppPreferences.getInstance().isMessagingAppPlus();
                case ONETALK:
                    return BubbleService.isBubbleAvailable();
                default:
                    return false;
            }
        }

        /**
         * Turning an app off first removes existing bubbles: its own bubbles for ONETALK, or, for
         * other apps, cross-app bubbles when that feature is on. Turning an app on only reports
         * and stores the choice; no bubble is created here.
         */
        public void applyEnabled(boolean enabled) {
            if (!enabled) {
                if (this == ONETALK) {
                    BubbleService.removeOneTalkBubbles();
                } else if (FeatureFlags.isCrossAppEnabled()) {
                    BubbleService.removeCrossAppBubbles(this);
                }
            }
            // Each case reports ON or OFF under the app's label and then stores the choice.
            // ONETALK stores it as the bubble auto-start setting instead of a messaging
            // preference.
            switch (this) {
                case FACEBOOK:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_MESSENGER,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppMessenger(enabled);
                    break;
                case LINE:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_LINE,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppLine(enabled);
                    break;
                case WHATSAPP:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_WHATSAPP,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppWhatsapp(enabled);
                    break;
                case SKYPE:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_SKYPE,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppSkype(enabled);
                    break;
                case KIK:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_KIK,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppKik(enabled);
                    break;
                case KAKAOTALK:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_KAKAOTALK,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppKakaotalk(enabled);
                    break;
                case VIBER:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_VIBER,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppViber(enabled);
                    break;
                case SLACK:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_SLACK,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppSlack(enabled);
                    break;
                case TELEGRAM:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_TELEGRAM,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppTelegram(enabled);
                    break;
                case HANGOUTS:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_HANGOUTS,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppHangouts(enabled);
                    break;
                case ALLO:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_ALLO,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppAllo(enabled);
                    break;
                case BETWEEN:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_BETWEEN,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppBetween(enabled);
                    break;
                case PLUS:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_PLUS,
                            enabled ? EventResult.ON : EventResult.OFF);
                    AppPreferences.getInstance().setMessagingAppPlus(enabled);
                    break;
                case ONETALK:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_APP_STATUS, EventLabel.IM_ONETALK,
                            enabled ? EventResult.ON : EventResult.OFF);
                    BubbleService.setBubbleAutoStart(enabled);
                    break;
            }
            // Runs after the setting is written, so the isEnabled calls made during the scan see
            // the new value for preference-backed apps.
            if (!enabled) {
                refreshBubbleService();
            }
        }

        // Stops the bubble (or its shortcut) once no messaging app is active any more
        private void refreshBubbleService() {
            // Stops at the first active constant. If none is found, which service is stopped
            // depends on whether the notification shortcut mode is in use.
            boolean isAnyImAppActive = false;
            for (ImApp imApp : ImAppHelper.ImApp.values()) {
                if (imApp.isActive()) {
                    isAnyImAppActive = true;
                    break;
                }
            }
            if (!isAnyImAppActive) {
                if (PermissionHelper.isNotiShortcut()) {
                    BubbleNotiShortcutService.stopShortcut(true);
                } else {
                    BubbleService.stopBubbleService();
                }
            }
        }

        /**
         * True only when the app is installed, declared STATUS_PROGRESSED and enabled. getStatus
         * turns an absent package into STATUS_NOT_INSTALLED, so the equality fails for it before
         * isEnabled is even read.
         */
        public boolean isActive() {
            return getStatus().equals(ImStatus.STATUS_PROGRESSED) && isEnabled();
        }

        /**
         * Queries the package manager on every call; nothing is cached.
         */
        public boolean isInstalled() {
            return isPackageInstalled(packageName);
        }

        /**
         * An uninstalled package always reports STATUS_NOT_INSTALLED, overriding the declared
         * status. For example, PLUS reads STATUS_IN_PROGRESS only while it is installed.
         */
        public ImAppHelper.ImStatus getStatus() {
            ImAppHelper.ImStatus retVal;
            if (isPackageInstalled(packageName)) {
                retVal = status;
            } else {
                retVal = ImAppHelper.ImStatus.STATUS_NOT_INSTALLED;
            }
            return retVal;
        }

        /**
         * Empty for STATUS_PROGRESSED, so a ready app gets no extra status text.
         */
        public String getStatusText() {
            return getStatus().text;
        }

        public EventLabel getReportId() {
            return reportId;
        }

        /**
         * Reverse of getPackageName, written out as string cases that must match the constants'
         * package names. An unknown package returns null. A null argument throws
         * NullPointerException, because a switch on a String dereferences it.
         */
        public static ImApp fromPackageName(String packageName) {
            ImApp foundIm = null;
            switch (packageName) {
                case "com.facebook.orca":
                    foundIm = FACEBOOK;
                    break;
                case "jp.naver.line.android":
                    foundIm = LINE;
                    break;
                case "com.whatsapp":
                    foundIm = WHATSAPP;
                    break;
                case "com.skype.raider":
                    foundIm = SKYPE;
                    break;
                case "kik.android":
                    foundIm = KIK;
                    break;
                case "com.kakao.talk":
                    foundIm = KAKAOTALK;
                    break;
                case "com.viber.voip":
                    foundIm = VIBER;
                    break;
                case "com.Slack":
                    foundIm = SLACK;
                    break;
                case "org.telegram.messenger":
                    foundIm = TELEGRAM;
                    break;
                case "com.google.android.talk":
                    foundIm = HANGOUTS;
                    break;
                case "com.google.android.apps.fireball":
                    foundIm = ALLO;
                    break;
                case "kr.co.vcnc.android.couple":
                    foundIm = BETWEEN;
                    break;
                case "org.telegram.plus":
                    foundIm = PLUS;
                    break;
                case "com.lanvino.debug":
                case "com.lanvino":
                    foundIm = ONETALK;
                    break;
            }
            return foundIm;
        }
    }

    public enum ImStatus {
        /**
         * STATUS_PROGRESSED carries an empty text; the other two use the resource strings read at
         * class load.
         */
        STATUS_PROGRESSED(""), STATUS_IN_PROGRESS(inProgressText), STATUS_NOT_INSTALLED(notInstalledText);
        String text;

        ImStatus(String text) {
            this.text = text;
        }
    }


    /**
     * Splits the stored group string on the three-comma separator, so "a,,,b" gives [a, b].
     * Arrays.asList makes a fixed-size list, so callers cannot add to it or remove from it. If
     * reading or splitting throws, the empty, modifiable list created above is returned instead.
     */
    public static List<String> getSavedImList() {
        List<String> savedList = new ArrayList<>();
        try {
            savedList = Arrays.asList(AppPreferences.getInstance().getCrossAppMessagingKeyMessengerGroup().split(",,,"));
        } catch (Exception ignored) {
        }
        return savedList;
    }

    /**
     * Maps a name to a stable color using its first character code modulo the table size. For
     * example, "Anna" gives 65, and with six colors that is index 65 % 6 = 5. An empty or null
     * source throws inside the try and falls back to a time-seeded random index, so the same such
     * input can get a different color on each call.
     */
    public static int getBubbleColor(String source) {
        int color;
        try {
            color = bubbleColors[source.toCharArray()[0] % bubbleColors.length];
        } catch (Exception e) {
            color = bubbleColors[new Random(System.currentTimeMillis()).nextInt(100) % bubbleColors.length];
        }
        return color;
    }

    // Combines up to three avatars into one bitmap: left half plus one or two right-side tiles
    public static Bitmap composeAvatar(List<Bitmap> bitmaps) {
        // Anti-aliasing smooths the scaling done by each drawBitmap call below.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap tempBitmap = null;
        // A single bitmap is returned as given, not copied. An empty list matches no branch and
        // leaves the result null.
        if (bitmaps.size() == 1) {
            tempBitmap = bitmaps.get(0);
        } else if (bitmaps.size() == 2) {
            // List order is reversed: the last bitmap fills the left half and also fixes the
            // output size.
            Bitmap bitmap1 = bitmaps.get(1);
            Bitmap bitmap2 = bitmaps.get(0);
            Rect source = new Rect(0, 0, bitmap1.getWidth() / 2, bitmap1.getHeight());
            Rect destination = new Rect(bitmap1.getWidth() / 2, 0, bitmap1.getWidth(), bitmap1.getHeight());
            // Half the side of a square inscribed in a circle of radius width / 2. For a width of
            // 100: 50 squared is 2500, halved is 1250, and its square root of about 35.36 is cast
            // to 35.
            int center = (int) Math.sqrt((Math.pow(bitmap1.getWidth() / 2, 2)) / 2);
            // For a 100 by 100 bitmap this crops x from 33 to 66 and y from 15 to 85, a 33 by 70
            // band that is stretched into the 50 by 100 left half.
            Rect sourceCenter = new Rect(bitmap1.getWidth() / 3, bitmap1.getHeight() / 2 - center, bitmap1.getWidth() * 2 / 3, bitmap1.getHeight() / 2 + center);
            // The second bitmap's band is placed by its own size but uses the first bitmap's
            // center, so both bands have the same height even when the bitmaps differ in size.
            Rect destCenter = new Rect(bitmap2.getWidth() / 3, bitmap2.getHeight() / 2 - center, bitmap2.getWidth() * 2 / 3, bitmap2.getHeight() / 2 + center);

            // The output is ARGB_8888 and takes its size from the left-hand bitmap.
            tempBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawBitmap(bitmap1, sourceCenter, source, paint);
            tempCanvas.drawBitmap(bitmap2, destCenter, destination, paint);
        } else if (bitmaps.size() >= 3) {
            Bitmap bitmap1 = bitmaps.get(2);
            Bitmap bitmap2 = bitmaps.get(1);
            Bitmap bitmap3 = bitmaps.get(0);

            Rect source = new Rect(0, 0, bitmap1.getWidth() / 2, bitmap1.getHeight());
            Rect destination = new Rect(bitmap1.getWidth() / 2, 0, bitmap1.getWidth(), bitmap1.getHeight() / 2);
            Rect destination2 = new Rect(bitmap1.getWidth() / 2, bitmap1.getHeight() / 2, bitmap1.getWidth(), bitmap1.getHeight());
            int center = (int) Math.sqrt((Math.pow(bitmap1.getWidth() / 2, 2)) / 2);
            Rect sourceCenter = new Rect(bitmap1.getWidth() / 3, bitmap1.getHeight() / 2 - center, bitmap1.getWidth() * 2 / 3, bitmap1.getHeight() / 2 + center);
            // The right-hand tiles use square crops with a side of 2 * center around each bitmap's
            // middle. For 100 by 100 that is 15 to 85 on both axes, scaled into a 50 by 50
            // quadrant.
            Rect destCenter = new Rect(bitmap2.getWidth() / 2 - center, bitmap2.getHeight() / 2 - center, bitmap2.getWidth() / 2 + center, bitmap2.getHeight() / 2 + center);
            Rect destCenter2 = new Rect(bitmap3.getWidth() / 2 - center, bitmap3.getHeight() / 2 - center, bitmap3.getWidth() / 2 + center, bitmap3.getHeight() / 2 + center);

            tempBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawBitmap(bitmap1, sourceCenter, source, paint);
            tempCanvas.drawBitmap(bitmap2, destCenter, destination, paint);
            tempCanvas.drawBitmap(bitmap3, destCenter2, destination2, paint);
        }
        return tempBitmap;
    }

    /**
     * getApplicationInfo with no flags is used only as an existence test; NameNotFoundException is
     * the sole signal that the package is absent.
     */
    private static boolean isPackageInstalled(String packagename) {
        PackageManager pm = OneTalkApplication.getInstance().getPackageManager();
        boolean installed;
        try {
            pm.getApplicationInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isWearAppInstalled() {
        return isPackageInstalled("com.google.android.wearable.app");
    }

    /**
     * Opens the store listing of the package checked by isWearAppInstalled, using an ACTION_VIEW
     * intent started from the given activity.
     */
    public static void openWearMarketPage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.wearable.app")));
    }

    /**
     * Without the cross-app feature only ONETALK is offered. With it, all constants are listed in
     * declaration order, and then SKYPE and WHATSAPP may be dropped. Other uninstalled apps stay
     * in the list and show their status text instead.
     */
    public static ArrayList<ImApp> getAvailableImApps() {
        ArrayList<ImApp> list = new ArrayList<ImApp>();
        if (FeatureFlags.isCrossAppEnabled()) {
            list.addAll(Arrays.asList(ImApp.values()));
            // Short-circuits, so the Skype version is read only when the package is installed. An
            // installed major version of 8 or higher also drops SKYPE.
            if (!ImAppHelper.ImApp.SKYPE.isInstalled() || ImAppHelper.getSkypeVersion() >= 8) {
                list.remove(ImAppHelper.ImApp.SKYPE);
            }
            if (!FeatureFlags.isWhatsAppSupported()) {
                list.remove(ImApp.WHATSAPP);
            }
        } else {
            list.add(ImApp.ONETALK);
        }
        return list;
    }

    // Major version of the installed Skype, taken from the first character of its version name
    public static int getSkypeVersion() {
        // A version name of "8.45" gives 8. A null or empty name, or one that does not start with
        // a digit, throws and leaves 0, which getAvailableImApps treats as below 8.
        int version = 0;
        String versionName = AppInfoUtils.getVersionName(OneTalkApplication.getInstance(), ImApp.SKYPE.getPackageName());
        try {
            version = Integer.parseInt(versionName.substring(0, 1));
        } catch (Exception ignored) {
        }
        return version;
    }

    /**
     * Strips every non-digit and parses what remains, so "7.12.0" becomes 7120. A missing name, a
     * name with no digits, or a digit run too long for an int throws and leaves 0.
     */
    public static int getLineVersion() {
        String versionName = AppInfoUtils.getVersionName(OneTalkApplication.getInstance(), ImApp.LINE.getPackageName());
        int version = 0;
        try {
            version = Integer.parseInt(versionName.replaceAll("[^\\d]", ""));
        } catch (Exception ignored) {
        }
        return version;
    }

    /**
     * Same scheme as getLineVersion: "2.19.123" becomes 219123, and any parse failure leaves 0.
     */
    public static int getWhatsAppVersion() {
        String versionName = AppInfoUtils.getVersionName(OneTalkApplication.getInstance(), ImApp.WHATSAPP.getPackageName());
        int version = 0;
        try {
            version = Integer.parseInt(versionName.replaceAll("[^\\d]", ""));
        } catch (Exception ignored) {
        }
        return version;
    }

    public static int getAlloVersion() {
        String versionName = AppInfoUtils.getVersionName(OneTalkApplication.getInstance(), ImApp.ALLO.getPackageName());
        int version = 0;
        try {
            // Text from the first "(" onward is dropped before the digits are kept. For example,
            // "23.0.1 (b7)" becomes "23.0.1 " and then 2301, without the 7 from inside the
            // parentheses.
            if (versionName.contains("(")) {
                versionName = versionName.substring(0, versionName.indexOf("("));
            }
            version = Integer.parseInt(versionName.replaceAll("[^\\d]", ""));
        } catch (Exception ignored) {
        }
        return version;
    }


    /**
     * Hyphens are removed from the user id, e.g. "a-b-c" becomes "abc"; the name and url are
     * encoded as query values.
     */
    public static String buildTrackingUrl(String url) {
        // Uri.encode percent-escapes characters such as & and =, so a nickname or url that
        // contains them cannot add extra query parameters. The user id is not encoded beyond the
        // hyphen removal.
        return "https://go2.chatbubble.example/?user_id=" + UserProfileStore.getUserId().replace("-", "") + "&user_name=" + Uri.encode(UserProfileStore.getNickname()) + "&url=" + Uri.encode(url);
    }
}
