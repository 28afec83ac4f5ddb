/*
 * Checks and requests the notification-listener, overlay and usage permissions, opens the matching
 * settings screens, and wraps the floating bubble preferences in typed getters and setters.
 * Setting values are stored as enum names and parsed back, with a default for unknown input. A
 * shared overlay-crashed flag turns off the overlay request paths after any failure and makes
 * canDrawOverlay report true, which in turn changes the results of hasAllPermissions and
 * requestPermissionsOrNavigate.
 */
package com.lanvino.Utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.lanvino.Controllers.Activities.PermissionNLActivity;
import com.lanvino.Controllers.Activities.PermissionOverlayActivity;
import com.lanvino.Controllers.Activities.SettingBubbleActivity;
import com.lanvino.Controllers.Activities.SignInUpActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

  /**
   * Built when the class loads, so the application instance must already exist; it becomes the
   * data URI of the overlay permission screen.
   */
  private static final String PACKAGE_URI = "package:"
      + OneTalkApplication.getInstance().getPackageName();

  public enum BubblePosition {

    UPPER_RIGHT,
    LOWER_RIGHT,
    UPPER_LEFT,
    LOWER_LEFT;

    /**
     * valueOf throws on null or an unknown name, so any such input falls back to UPPER_RIGHT. The
     * other parse methods below follow the same rule with their own defaults.
     */
    public static BubblePosition parse(String position) {
      try {
        return valueOf(position);
      } catch (Exception e) {
        return UPPER_RIGHT;
      }
    }
  }

  public enum ReplyLimit {

    LIMIT_2(2),
    LIMIT_3(3),
    LIMIT_5(5),
    /**
     * getLimit returns -1 for this constant, not a count.
     */
    NO_LIMIT(-1);

    final int value;

    ReplyLimit(int value) {
      this.value = value;
    }

    public static ReplyLimit parse(String replyLimit) {
      try {
        return valueOf(replyLimit);
      } catch (Exception e) {
        return LIMIT_2;
      }
    }

    public int getLimit() {
      return value;
    }
  }

  public enum AutoSendMode {
    MANUAL,
    AUTO_SEND_3,
    AUTO_SEND_5;

    public static AutoSendMode parse(String mode) {
      try {
        return valueOf(mode);
      } catch (Exception e) {
        return MANUAL;
      }
    }
  }

  public enum ReplyType {
    VOICE,
    TEXT;

    public static ReplyType parse(String replyType) {
      try {
        return valueOf(replyType);
      } catch (Exception e) {
        return TEXT;
      }
    }
  }

  /**
   * Each constant stores ten dp values in constructor order; most getters convert them to pixels
   * with dpToPx.
   */
  public enum BubbleSize {

    SMALL(45, 8, 4, 14, -2, 7, 6, 6, 24, 6),
    NORMAL(56, 10, 4, 18, -4, 11, 8, 8, 28, 8),
    LARGE(68, 14, 5, 20, -2, 12, 8, 12, 32, 10);

    private final int textSize;
    private final int padding;
    private final int iconSize;
    private final int marginStart;
    private final int offsetY;
    private final int innerPadding;
    private final int closeSize;
    private final int closeMargin;
    private final int bubbleSize;
    private final int bubbleMargin;

    BubbleSize(int textSize, int padding, int iconSize, int marginStart, int offsetY,
               int innerPadding,
               int closeSize, int closeMargin, int bubbleSize, int bubbleMargin
    ) {
      this.textSize = textSize;
      this.padding = padding;
      this.iconSize = iconSize;
      this.marginStart = marginStart;
      this.offsetY = offsetY;
      this.innerPadding = innerPadding;
      this.closeSize = closeSize;
      this.closeMargin = closeMargin;
      this.bubbleSize = bubbleSize;
      this.bubbleMargin = bubbleMargin;
    }

    public int getTextSize() {
      return OneTalkApplication.dpToPx(textSize);
    }

    public int getPadding() {
      return OneTalkApplication.dpToPx(padding);
    }

    public int getIconSize() {
      return OneTalkApplication.dpToPx(iconSize);
    }

    /**
     * Text size plus padding on both sides; for example, NORMAL gives 56 + 2 × 10 = 76 dp before
     * conversion.
     */
    public int getLineHeight() {
      return OneTalkApplication.dpToPx(textSize + padding * 2);
    }

    public int getMarginStartPx() {
      return OneTalkApplication.dpToPx(marginStart);
    }

    public int getOffsetY() {
      return OneTalkApplication.dpToPx(offsetY);
    }

    /**
     * Unlike getMarginStartPx, returns the raw dp value without conversion.
     */
    public int getMarginStart() {
      return marginStart;
    }

    public int getInnerPadding() {
      return OneTalkApplication.dpToPx(innerPadding);
    }

    public int getCloseSize() {
      return OneTalkApplication.dpToPx(closeSize);
    }

    public int getCloseMargin() {
      return OneTalkApplication.dpToPx(closeMargin);
    }

    public int getBubbleSize() {
      return OneTalkApplication.dpToPx(bubbleSize);
    }

    public int getBubbleMargin() {
      return OneTalkApplication.dpToPx(bubbleMargin);
    }

    /**
     * Falls back to NORMAL for null or unknown names.
     */
    public static BubbleSize parse(String bubbleSize) {
      try {
        return BubbleSize.valueOf(bubbleSize);
      } catch (Exception e) {
        return NORMAL;
      }
    }
  }

  /**
   * Checks the notification listener first, then the overlay permission. It navigates to the
   * screen for the first one missing and returns false, and returns true only when neither check
   * fails. Each check is skipped where FeatureFlags says the platform does not need it.
   */
  public static boolean requestPermissionsOrNavigate(BaseActivity2 activity, boolean finishCurrent) {
    if (FeatureFlags.supportsNotificationListener() && !isNotificationListenerEnabled()) {
      activity.navigateTo(PermissionNLActivity.class, finishCurrent);
    } else if (FeatureFlags.isMarshmallowOrAbove() && !canDrawOverlay()) {
      activity.navigateTo(PermissionOverlayActivity.class, finishCurrent);
    } else {
      return true;
    }
    return false;
  }

  /**
   * Users with a stored user id go to bubble settings; others go to sign-in.
   */
  public static Class<?> getPermissionRedirectClass() {
    return UserProfileStore.hasUserId()
        ? SettingBubbleActivity.class
        : SignInUpActivity.class;
  }

  /**
   * Uses the same two conditions as requestPermissionsOrNavigate but without navigating, so
   * changing a check in one means changing it in the other to keep them agreeing.
   */
  public static boolean hasAllPermissions() {
    return (!FeatureFlags.isMarshmallowOrAbove() || canDrawOverlay())
        && (!FeatureFlags.supportsNotificationListener() || isNotificationListenerEnabled());
  }

  // Overlay window type: TYPE_SYSTEM_ERROR or TYPE_PRIORITY_PHONE.
  public static int getOverlayWindowType() {
    // This is the same preference as isBubbleOnLockScreen, so changing that setting also changes
    // this window type.
    return AppPreferences.getInstance().isBubbleOnLockScreen() ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
  }

  /**
   * Returns false instead of throwing when no activity can open the notification listener
   * settings.
   */
  public static boolean openNotificationListenerSettings(Activity activity) {
    try {
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
      activity.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The secure setting lists enabled listener components, and this checks whether that text
   * contains the app's package name. An empty, missing or unreadable setting gives false.
   */
  public static boolean isNotificationListenerEnabled() {
    try {
      Context context = OneTalkApplication.getInstance();
      String settingValue = Settings.Secure.getString(context.getContentResolver(),
          "enabled_notification_listeners");
      if (!TextUtils.isEmpty(settingValue)) {
        return settingValue.contains(context.getPackageName());
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Opens the maker-specific settings through ManufacturerHelper. A thrown exception sets the
   * overlay-crashed flag, after which this returns false without trying.
   */
  public static boolean requestAccessibilityPermission() {
    if (!isOverlayCrashed()) {
      try {
        ManufacturerHelper.openPermissionSettings();
        return true;
      } catch (Exception e) {
        markOverlayCrashed();
      }
    }
    return false;
  }

  /**
   * Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. Like the
   * method above, this stops trying for good once the crash flag is set.
   */
  public static boolean requestOverlayPermission() {
    if (!isOverlayCrashed()) {
      try {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse(PACKAGE_URI));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OneTalkApplication.getInstance().startActivity(intent);
        return true;
      } catch (Exception e) {
        markOverlayCrashed();
      }
    }
    return false;
  }

  /**
   * Returns true when the flag is set or the check throws, so after one failure the overlay counts
   * as granted wherever it is checked.
   */
  public static boolean canDrawOverlay() {
    if (!isOverlayCrashed()) {
      try {
        return Settings.canDrawOverlays(OneTalkApplication.getInstance());
      } catch (Exception e) {
        markOverlayCrashed();
      }
    }
    return true;
  }

  /**
   * Whether the user allowed this app usage access (needed to see the foreground app).
   */
  public static boolean isUsagePermissionGranted() {
    Context context = OneTalkApplication.getInstance();
    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    // Only MODE_ALLOWED counts; a default or ignored mode returns false.
    return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
        context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
  }

  /**
   * Writes the overlay-dialog-shown preference that isOverlayPromptShown reads.
   */
  public static void markNotificationPrompted() {
    AppPreferences.getInstance().setPermissionOverlayDialogShown(true);
  }

  public static boolean isOverlayPromptShown() {
    return AppPreferences.getInstance().isPermissionOverlayDialogShown();
  }

  /**
   * Shares one preference with isOverlayCrashed. Nothing in this class clears it once
   * set.
   */
  private static void markOverlayCrashed() {
    AppPreferences.getInstance().setPermissionOverlayCrashed(true);
  }

  public static boolean isOverlayCrashed() {
    return AppPreferences.getInstance().isPermissionOverlayCrashed();
  }

  /**
   * Passes the package and its uid as extras; a failure in the uid lookup or in starting the
   * screen returns false.
   */
  public static boolean openAppNotificationSettings(Activity activity, String packageName) {
    try {
      Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra("app_package", packageName);
      intent.putExtra("app_uid", AppInfoUtils.getAppUid(activity, packageName));
      activity.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Builds a new list of the sixteen canned replies on each call, in resource order, resolved with
   * the application context.
   */
  public static List<String> getCannedResponses() {
    List<String> responses = new ArrayList<>();
    int[] resIds = {
        R.string.bubbles_canned_response_1,
        R.string.bubbles_canned_response_2,
        R.string.bubbles_canned_response_3,
        R.string.bubbles_canned_response_4,
        R.string.bubbles_canned_response_5,
        R.string.bubbles_canned_response_6,
        R.string.bubbles_canned_response_7,
        R.string.bubbles_canned_response_8,
        R.string.bubbles_canned_response_9,
        R.string.bubbles_canned_response_10,
        R.string.bubbles_canned_response_11,
        R.string.bubbles_canned_response_12,
        R.string.bubbles_canned_response_13,
        R.string.bubbles_canned_response_14,
        R.string.bubbles_canned_response_15,
        R.string.bubbles_canned_response_16,
    };
    Context context = OneTalkApplication.getInstance();
    for (int resId : resIds) {
      String response = context.getString(resId);
      responses.add(response);
    }
    return responses;
  }

  /**
   * Each getter and setter pair below uses the same preference, so any rename must change both
   * together.
   */
  public static BubbleSize getBubbleSize() {
    return AppPreferences.getInstance().getFloatingMessengerBubbleSize();
  }

  public static void setBubbleSize(BubbleSize fontSize) {
    AppPreferences.getInstance().setFloatingMessengerBubbleSize(fontSize);
  }

  /**
   * Stored as a plain int, with no range check here.
   */
  public static int getMsgListSize() {
    return AppPreferences.getInstance().getFloatingMessengerMsgListSize();
  }

  public static void setMsgListSize(int msgListSize) {
    AppPreferences.getInstance().setFloatingMessengerMsgListSize(msgListSize);
  }

  public static ReplyType getReplyType() {
    return AppPreferences.getInstance().getFloatingMessengerMainInputType();
  }

  public static void setReplyType(ReplyType replyType) {
    AppPreferences.getInstance().setFloatingMessengerMainInputType(replyType);
  }

  /**
   * This shares the lock-screen preference with getOverlayWindowType.
   */
  public static boolean isBubbleOnLockScreen() {
    return AppPreferences.getInstance().isBubbleOnLockScreen();
  }

  public static void setBubbleOnLockScreen(boolean onLockScreen) {
    AppPreferences.getInstance().setBubbleOnLockScreen(onLockScreen);
  }

  /**
   * Reads the default-position preference, while the setter writes through setBubblePosition.
   */
  public static BubblePosition getBubblePosition() {
    return AppPreferences.getInstance().getBubbleDefaultPosition();
  }

  public static void setBubblePosition(BubblePosition bubblePosition) {
    AppPreferences.getInstance().setBubblePosition(bubblePosition);
  }

  public static boolean isAdditionalAudioUrl() {
    return AppPreferences.getInstance().isBubbleAdditionalAudioUrl();
  }

  public static void setAdditionalAudioUrl(boolean enabled) {
    AppPreferences.getInstance().setBubbleAdditionalAudioUrl(enabled);
  }

  public static AutoSendMode getAutoSendMode() {
    return AppPreferences.getInstance().getBubbleSendType();
  }

  public static void setAutoSendMode(AutoSendMode autoSend) {
    AppPreferences.getInstance().setBubbleSendType(autoSend);
  }

  public static boolean isNotiShortcut() {
    return AppPreferences.getInstance().isBubbleNotiShortcut();
  }

  public static void setNotiShortcut(boolean notiShortcut) {
    AppPreferences.getInstance().setBubbleNotiShortcut(notiShortcut);
  }

  public static ReplyLimit getReplyLimit() {
    return AppPreferences.getInstance().getBubbleCountLimit();
  }

  public static void setReplyLimit(ReplyLimit replyLimit) {
    AppPreferences.getInstance().setBubbleCountLimit(replyLimit);
  }
}
