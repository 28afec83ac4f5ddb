/*
 * Schedules and runs timed message missions. startSetupDialog collects a target, a send count, an
 * interval and a start delay from a dialog. scheduleAlarms then stores one mission in
 * wombat_missions.json and sets one AlarmManager broadcast per send, and dispatch later runs a
 * fired mission either here for OneTalk targets or through BubbleService. The stored file is the
 * shared state: executeMission acts only when its mission matches the stored latest one and writes
 * success or failure back into it. cancelAlarms rebuilds the same PendingIntents from the file to
 * cancel the remaining sends, then clears it, and bot messages report each outcome.
 */
package com.lanvino.Utils.Bots.Managers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.Controllers.WombatMissionReceiver;
import com.lanvino.Utils.Bots.prompts.wombat.DurationText;
import com.lanvino.Utils.Bots.prompts.wombat.MissionList;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMessage;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMission;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.model.ChatRoom;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

public class WombatMissionManager {

    /** 呼叫狸貓，開始發送任務流程 */
    public static void startSetupDialog(final Context context, List<Object> groups) {

        CommonDialogs.showAssignMissionDialog(context, groups, new CommonDialogs.BundleDialogCallback() {
            @Override
            public void onResult(Bundle result) {
                // A null result sends nothing at all; a missing user means the dialog closed
                // without a choice, so only the cancel message goes out.
                if (result != null) {
                    Parcelable user = result.getParcelable("user");
                    DurationText times = result.getParcelable("times");
                    DurationText frequence = result.getParcelable("frequence");
                    DurationText fromTime = result.getParcelable("from_time");

                    // 設定中的已取消
                    if (user == null) {

                        // 取消訊息
                        BotManager.dispatchBotWithText(WombatMessage.MSG_ADD_TASK_CANCEL.getTemplate()
                                , context.getString(R.string.bot_wombat_setDialog_cancel_answer));
                        return;
                    }

                    // Each unchosen setting falls back to the first entry of its option list,
                    // giving 1 send, every 5 minutes, starting now.
                    if (times == null) {
                        times = MissionOption.TIMES.getDefaultOption();
                    }
                    if (frequence == null) {
                        frequence = MissionOption.FREQUENCE.getDefaultOption();
                    }
                    if (fromTime == null) {
                        fromTime = MissionOption.FROM_TIME.getDefaultOption();
                    }

                    // 設定 Alarm
                    boolean succeed = scheduleAlarms(user, times.getValue(), frequence.getValue(), fromTime.getValue());
                    // scheduleAlarms returns false for an unsupported target type or an empty id;
                    // the user then gets the same cancel message as a cancelled dialog.
                    if (succeed) {
                        ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.WOMBAT_OPERATING
                                , AnalyticsEvents.EventAction.WOMBAT_OPERATING_MISSION_SETTING_COMPLETE
                                , AnalyticsEvents.EventResult.DONE);

                        // 概要重述
                        BotManager.dispatchBotWithBundle(WombatMessage.MSG_REPEAT_TASK_CONTENT.getTemplate(), result);
                    } else {

                        // 取消訊息
                        BotManager.dispatchBotWithText(WombatMessage.MSG_ADD_TASK_CANCEL.getTemplate()
                                , context.getString(R.string.bot_wombat_setDialog_cancel_answer));
                    }
                }
            }

            @Override
            public void onCancel(Bundle params) {

                // Any exception while choosing the message, such as a serializable under the key
                // that is not a DialogCancelType, falls back to the plain cancel tip without text.
                try {

                    // 預設使用者已取消，重新開始
                    String logMsg = context.getString(R.string.bot_wombat_setDialog_cancel_answer);
                    WombatMessage botTip = WombatMessage.MSG_ADD_TASK_CANCEL;

                    if (params != null) {

                        // A missing type counts as USER_CLICK, which keeps the default cancel text
                        // and tip.
                        DialogCancelType type = (DialogCancelType) params.getSerializable("dialog_cancel_type");
                        if (type == null) {
                            type = DialogCancelType.USER_CLICK;
                        }
                        switch (type) {
                            case DISAGREE_AUTHORIZATION:
                                // 使用者不同意授權
                                logMsg = context.getString(R.string.bot_wombat_setDialog_cancel_answer_notAgree);
                                break;
                            case USER_CLICK:
                                // 使用者從列表取消
                                break;
                            case RECORD_NOT_FOUND:
                                // 紀錄已刪除/失效/本機無資料
                                logMsg = context.getString(R.string.bot_wombat_setDialog_cancel_answer_nofound);
                                botTip = WombatMessage.MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_SETTING;
                                break;
                        }
                    }

                    // 告知使用者已取消發送設定
                    BotManager.dispatchBotWithText(botTip.getTemplate(), logMsg);
                } catch (Exception e) {

                    // 告知使用者已取消發送設定
                    BotManager.dispatchBot(WombatMessage.MSG_ADD_TASK_CANCEL.getTemplate());
                    return;
                }

            }
        });


    }

    /** 呼叫狸貓，確認發送任務 */
    private static boolean scheduleAlarms(Object object, int times, int freq, int fromTime) {
        // Returns false without touching alarms or storage when no target can be resolved: a null
        // object, an unsupported type (CrossAppContact counts only while cross-app is enabled), or
        // an empty id.
        if (object == null) {
            return false;
        }

        ImAppHelper.ImApp targetApp = null;
        String targetId = null;
        String targetName = null;

        if (FeatureFlags.isCrossAppEnabled() && object instanceof CrossAppContact) {
            CrossAppContact user = (CrossAppContact) object;

            targetApp = user.getImApp();
            targetId = user.getId();
            targetName = user.getSenderName();

        } else if (object instanceof ChatRoom) {
            ChatRoom room = (ChatRoom) object;

            targetApp = room.getChannelType();
            targetId = room.getRoomId();
            targetName = room.getName();

        } else {
            return false;
        }

        if (TextUtils.isEmpty(targetId)) {
            return false;
        }

        // 於app開啟時通過廣播觸發的計時
        AlarmManager manager = (AlarmManager) OneTalkApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The two currentTimeMillis calls cancel out, leaving the start delay minus the server
        // time offset. With fromTime 10, offset 0, freq 15 and times 3, startTime is 600000 ms and
        // the alarms fall at now plus 10, 25 and 40 minutes. The largest options (120 and 60
        // minutes) keep these int products far below overflow.
        long startTime = System.currentTimeMillis() - OneTalkServer.getTimeOffset() + fromTime * 60 * 1000 - System.currentTimeMillis();
        long interval = freq * 60 * 1000;

        // 儲存待發任務
        MissionList missions = new MissionList();
        WombatMission mission = new WombatMission();
        mission.setAppPackage(targetApp.getPackageName());
        mission.setUserId(targetId);
        mission.setUserName(targetName);
        mission.setTotalTimes(times);
        mission.setCurrentTimes(-2);
        mission.setFromTimeInMinute(fromTime);
        missions.add(mission);
        saveMissions(missions);

        // 執行alarm
        for (int i = 0; i < times; i++) {
            String currentTargetPackage = targetApp.getPackageName();
            String currentTargetId = targetId;
            String currentTargetName = targetName;
            PendingIntent operation = buildAlarmIntent(currentTargetPackage, currentTargetId, currentTargetName, times, i, fromTime);
            manager.cancel(operation);
            // Trigger for send i is now + startTime + i * interval; interval is a long, so the
            // product is computed in long.
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTime + (i * interval), operation);
        }

        return true;
    }

    /** 呼叫狸貓，取消發送/使命完成 */
    public static void cancelAlarms(boolean initiative) {

        // 取消alarm
        AlarmManager manager = (AlarmManager) OneTalkApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The remaining sends are found by rebuilding each PendingIntent with the same request
        // code and receiver class. Android matches PendingIntents by request code and intent
        // identity, ignoring extras, so the rebuilt one cancels the scheduled alarm.
        MissionList alarmMissions = loadMissions();
        if (alarmMissions != null) {
            WombatMission latest = alarmMissions.getLatest();
            if (latest != null) {
                String targetPackage = latest.getAppPackage();
                String targetId = latest.getUserId();
                String targetName = latest.getUserName();
                int times = latest.getTotalTimes();
                int currentTimes = latest.getCurrentTimes();
                int fromTime = latest.getFromTimeInMinute();

                // GA
                AnalyticsEvents.EventAction action = initiative ? AnalyticsEvents.EventAction.WOMBAT_OPERATING_MISSION_CANCEL_INITIATIVE : AnalyticsEvents.EventAction.WOMBAT_OPERATING_MISSION_CANCEL_PASSIVE;
                // -2 is reported like -1, so the analytics result currentTimes + 1 is 0 for a
                // mission whose stored count was never advanced; the label carries the total
                // count.
                if (currentTimes == -2) {
                    currentTimes = -1;
                }
                ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.WOMBAT_OPERATING
                        , action
                        , AnalyticsEvents.EventLabel.ofInt(times)
                        , AnalyticsEvents.EventResult.ofInt(currentTimes + 1));
                // Negative counts clamp to 0 so the loop starts from the first send; for example,
                // currentTimes 2 with times 5 cancels sends 2, 3 and 4.
                if (currentTimes <= 0) {
                    currentTimes = 0;
                }

                for (int i = currentTimes; i < times; i++) {
                    String currentTargetPackage = targetPackage;
                    String currentTargetId = targetId;
                    String currentTargetName = targetName;
                    PendingIntent operation = buildAlarmIntent(currentTargetPackage, currentTargetId, currentTargetName, times, i, fromTime);
                    manager.cancel(operation);
                }
            }
        }

        // 清空儲存任務
        saveMissions(null);
    }

    private static PendingIntent buildAlarmIntent(String targetPackage, String targetId, String targetName, int total, int current, int fromTime) {
        Application app = OneTalkApplication.getInstance();
        Intent intent = new Intent(app, WombatMissionReceiver.class);
        intent.putExtra("key_target_app_package", targetPackage);
        intent.putExtra("key_target_user_id", targetId);
        intent.putExtra("key_target_user_name", targetName);
        intent.putExtra("key_times_total", total);
        intent.putExtra("key_times_current", current);
        intent.putExtra("key_from_time_in_minute", fromTime);
        // Request codes 1000, 1001 and so on follow the send index, which is how scheduleAlarms
        // and cancelAlarms address the same alarm. FLAG_UPDATE_CURRENT puts these extras into an
        // existing matching PendingIntent.
        int requestCode = 1000 + current;
        return PendingIntent.getBroadcast(app, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 觸發狸貓任務 */
    public static void dispatch(WombatMission mission) {
        // Non-OneTalk targets go to BubbleService only while cross-app is enabled; otherwise the
        // fired mission is dropped.
        if (isOneTalkTarget(mission)) {
            executeMission(mission);
        } else {
            if (FeatureFlags.isCrossAppEnabled()) {
                BubbleService.notifyWombatMission(mission);
            }
        }
    }

    /** 執行狸貓任務，發送訊息 */
    private static void executeMission(final WombatMission mission) {
        final String userId = mission.getUserId();
        // Picked before the missions are loaded: the pick records its terms on the stored latest
        // mission, and the list saved below must carry them so later picks skip them.
        final String msgContent = RemoteConfigSync.pickRandomDjReply();
        final MissionList missions = loadMissions();
        final String userName = mission.getUserName();
        final WombatMission record = missions != null ? missions.getLatest() : null;
        // A fired alarm whose mission is no longer the stored latest one, because it was replaced
        // or cancelled, is ignored and storage is left untouched.
        if (missions == null || record == null || !record.matches(mission)) {
            // 任務與本機紀錄不同步，返回
            return;
        }

        if (TextUtils.isEmpty(userId) || !OneTalkServer.isNetworkAvailable()) {
            // record is the object held inside missions, so setSucceeded followed by
            // saveMissions(missions) persists the outcome into the file.
            record.setSucceeded(false);
            saveMissions(missions);
            BotManager.dispatchBot(WombatMessage.MSG_ERROR_NETWORK_WHEN_EXECUTING.getTemplate());
            return;
        }

        OneTalkServer.sendMessage(userId, msgContent, null, null, null, new OneTalkServer.ReplyCallback() {
            @Override
            public void onResult(int status, Object data) {
                try {
                    String errorMsg = data instanceof String ? (String) data : null;
                    // 無回應內容也視為失敗
                    boolean onTalkServerError = true;
                    if (!TextUtils.isEmpty(errorMsg)) {
                        switch (errorMsg) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                            case "err_api_invalid":
                                break;
                            default:
                                onTalkServerError = false;
                                break;
                        }
                    }

                    if (onTalkServerError) {
                        record.setSucceeded(false);
                        saveMissions(missions);
                        BotManager.dispatchBot(WombatMessage.MSG_ERROR_NETWORK_WHEN_EXECUTING.getTemplate());
                    } else {
                        record.setSucceeded(true);
                        saveMissions(missions);
                        Bundle dialogResult = new Bundle();
                        dialogResult.putString("user_name", userName);
                        dialogResult.putString("msg_content", msgContent);
                        BotManager.dispatchBotWithBundle(WombatMessage.MSG_REPORT_EXECUTING_SUCCEED.getTemplate(), dialogResult);
                        // 判斷是否達成設定的次數
                        if (mission.getCurrentTimes() == (mission.getTotalTimes() - 1)) {
                            BotManager.dispatchBot(WombatMessage.MSG_COMPLETE_TASK_EXECUTION.getTemplate());
                        }
                    }
                } catch (Exception e) {
                    // An exception while handling the reply is recorded and reported the same way
                    // as a server error.
                    record.setSucceeded(false);
                    saveMissions(missions);
                    BotManager.dispatchBot(WombatMessage.MSG_ERROR_NETWORK_WHEN_EXECUTING.getTemplate());
                }
            }
        }, null);
    }

    private static boolean isOneTalkTarget(WombatMission mission) {
        String targetPackage = mission.getAppPackage();
        // An empty package, or one that maps to no ImApp or to another app, means the target is
        // not OneTalk.
        if (!TextUtils.isEmpty(targetPackage)) {
            ImAppHelper.ImApp app = ImAppHelper.ImApp.fromPackageName(targetPackage);
            return app != null && app.equals(ImAppHelper.ImApp.ONETALK);
        }
        return false;
    }

    public static void notifyTargetNotFound() {
        // 回報紀錄已刪除/失效/本機無資料
        MissionList alarmMissions = loadMissions();
        if (alarmMissions != null) {
            WombatMission latest = alarmMissions.getLatest();
            Bundle dialogResult = new Bundle();
            dialogResult.putString("user_name", latest.getUserName());
            BotManager.dispatchBotWithBundle(WombatMessage.MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_EXECUTING.getTemplate(), dialogResult);
        }
    }

    public static void saveMissions(MissionList missions) {
        FileUtils.writeJsonFile("wombat_missions.json", missions);
    }

    public static MissionList loadMissions() {
        String json = FileUtils.readTextFile("wombat_missions.json");
        return GsonHelper.fromJson(json, MissionList.class);
    }

    /**
     * Read in onCancel from the cancel bundle under dialog_cancel_type to pick the cancel text and
     * bot tip.
     */
    public enum DialogCancelType {
        RECORD_NOT_FOUND, DISAGREE_AUTHORIZATION, USER_CLICK
    }

    /**
     * Option lists for the setup dialog; index 0 of each is the default used when a setting is
     * missing or an index is out of range.
     */
    public enum MissionOption {

        /**
         * Send counts, used by scheduleAlarms as the number of alarms to set.
         */
        TIMES(new DurationText[] {
                createOption(1, R.string.bot_wombat_setDialog_howMany_value), // 發送 1 次
                createOption(3, R.string.bot_wombat_setDialog_howMany_value), // 發送 3 次
                createOption(5, R.string.bot_wombat_setDialog_howMany_value), // 發送 5 次
                createOption(7, R.string.bot_wombat_setDialog_howMany_value), // 發送 7 次
                createOption(9, R.string.bot_wombat_setDialog_howMany_value), // 發送 9 次
        }),
        /**
         * Minutes between sends; scheduleAlarms turns each into milliseconds with freq * 60 *
         * 1000.
         */
        FREQUENCE(new DurationText[] {
                createOption(5, R.string.bot_wombat_setDialog_freq_value), // 每 5 分鐘
                createOption(15, R.string.bot_wombat_setDialog_freq_value), // 每 15 分鐘
                createOption(30, R.string.bot_wombat_setDialog_freq_value), // 每 30 分鐘
                createOption(40, R.string.bot_wombat_setDialog_freq_value), // 每 40 分鐘
                createOption(60, R.string.bot_wombat_setDialog_freq_value), // 每 60 分鐘
        }),
        /**
         * Minutes before the first send; only the 0 entry passes useTemplate false, and every
         * other option across the lists passes true through createOption.
         */
        FROM_TIME(new DurationText[] {
                createFlaggedOption(0, R.string.bot_wombat_setDialog_from_value_now, false),
                createOption(10, R.string.bot_wombat_setDialog_from_value_mins), // 10 分鐘後
                createOption(30, R.string.bot_wombat_setDialog_from_value_mins),  // 30 分鐘後
                createOption(60, R.string.bot_wombat_setDialog_from_value_mins),  // 60 分鐘後
                createOption(120, R.string.bot_wombat_setDialog_from_value_mins),  // 120 分鐘後
        });

        private final DurationText[] options;

        MissionOption(DurationText[] options) {
            this.options = options;
        }

        public DurationText getOption(int index) {
            DurationText option;
            // An index outside the array throws ArrayIndexOutOfBoundsException, caught here to
            // return the first option instead; for example, index 7 of TIMES yields 1 send.
            try {
                option = options[index];
            } catch (Exception e) {
                option = getDefaultOption();
            }
            return option;
        }

        public DurationText getDefaultOption() {
            return options[0];
        }

        public String[] getLabels() {
            // Labels come out in option order, so the position of a chosen label is the index
            // getOption expects.
            List<String> labels = new ArrayList<>();
            for (DurationText option : options) {
                labels.add(option.getText());
            }
            return labels.toArray(new String[0]);
        }

        private static DurationText createOption(int value, int valueTemplateStringId) {
            return createFlaggedOption(value, valueTemplateStringId, true);
        }

        private static DurationText createFlaggedOption(int value, int valueTemplateStringId, boolean useTemplate) {
            return new DurationText(value, valueTemplateStringId, useTemplate);
        }

    }
}
