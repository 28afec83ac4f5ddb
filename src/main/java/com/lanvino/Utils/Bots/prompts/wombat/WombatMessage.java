/*
 * Lists the mission bot's messages, each holding one BotPrompt template built from the mission bot
 * code, the constant's name, a text resource and, for most entries, buttons from WombatButton.
 * Each template is created once per constant and shared, so getTemplate returns the same object on
 * every call. fromName maps a stored name back to a constant and falls back to the first
 * introduction message. The broadcast receiver posts MSG_START_EXECUTING's template when it
 * updates the latest mission.
 */
package com.lanvino.Utils.Bots.prompts.wombat;

import com.lanvino.R;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.prompts.base.BotButton;
import com.lanvino.Utils.Bots.prompts.base.BotPrompt;

public enum WombatMessage {

    /**
     * getFirst is tied to this constant by name, not by position, so reordering the list does not
     * change the fallback.
     */
    MSG_INTRODUCTION_FIRST(R.string.bot_wombatIntro,
            new BotButton[] {WombatButton.BTN_CHECK_WOMBAT_DB.getButton()}),

    /**
     * Constants with no arguments, this one and MSG_SETTING_TASK, get state 0 and no buttons, so
     * isActive is false for them.
     */
    MSG_INTRODUCTION_CHECKING_WOMBAT_DB,

    MSG_INTRODUCTION_SECOND(R.string.bot_wombat_setStart_first,
            new BotButton[] {WombatButton.BTN_ASSIGN_MISSION.getButton()}),

    MSG_SETTING_TASK,

    /**
     * From here to MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_EXECUTING, MSG_CANCEL_TASK_BEFORE_EXECUTE
     * and MSG_COMPLETE_TASK_EXECUTION offer the assign button and the rest offer reassign.
     */
    MSG_ADD_TASK_CANCEL(R.string.bot_wombat_setStart_cancelSet,
            new BotButton[] {WombatButton.BTN_REASSIGN_MISSION.getButton()}),

    MSG_CANCEL_TASK_BEFORE_EXECUTE(R.string.bot_wombat_setStart_cancelMissionWait,
            new BotButton[] {WombatButton.BTN_ASSIGN_MISSION.getButton()}),

    MSG_CANCEL_TASK_AFTER_EXECUTE(R.string.bot_wombat_setStart_cancelMission,
            new BotButton[] {WombatButton.BTN_REASSIGN_MISSION.getButton()}),

    MSG_COMPLETE_TASK_EXECUTION(R.string.bot_wombat_setStart_done,
            new BotButton[] {WombatButton.BTN_ASSIGN_MISSION.getButton()}),

    MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_SETTING(R.string.bot_wombat_setStart_noFindLover,
            new BotButton[] {WombatButton.BTN_REASSIGN_MISSION.getButton()}),

    MSG_DISAGREE_AUTHORIZATION(R.string.bot_wombat_setStart_noAgree,
            new BotButton[] {WombatButton.BTN_REASSIGN_MISSION.getButton()}),

    MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_EXECUTING(R.string.bot_wombat_setStart_bubbleError,
            new BotButton[] {WombatButton.BTN_REASSIGN_MISSION.getButton()}),

    /**
     * The only entry with a text resource but no buttons, so its state is non-zero and its button
     * list is null.
     */
    MSG_REPEAT_TASK_CONTENT(R.string.bot_wombat_setDone),

    /**
     * From here to the end, each message offers only the cancel button.
     */
    MSG_COMPLETE_SETTING_WAITING_TO_EXECUTE(R.string.bot_wombat_waitMission,
            new BotButton[] {WombatButton.BTN_CANCEL_MISSION.getButton()}),

    MSG_WAITING_TO_EXECUTE(R.string.bot_wombat_waitMission_interrupt,
            new BotButton[] {WombatButton.BTN_CANCEL_MISSION.getButton()}),

    MSG_COMPLETE_SETTING_EXECUTE_IMMEDIATELY(R.string.bot_wombat_exeMission,
            new BotButton[] {WombatButton.BTN_CANCEL_MISSION.getButton()}),

    MSG_START_EXECUTING(R.string.bot_wombat_exeMission_auto,
            new BotButton[] {WombatButton.BTN_CANCEL_MISSION.getButton()}),

    MSG_DISTURBED(R.string.bot_wombat_exeMission_interrupt,
            new BotButton[] {WombatButton.BTN_CANCEL_MISSION.getButton()}),

    MSG_REPORT_EXECUTING_SUCCEED(R.string.bot_wombat_exeMission_report,
            new BotButton[] {WombatButton.BTN_CANCEL_MISSION.getButton()}),

    MSG_ERROR_NETWORK_WHEN_EXECUTING(R.string.bot_wombat_exeMission_networkError,
            new BotButton[] {WombatButton.BTN_CANCEL_MISSION.getButton()});

    private BotPrompt template;

    WombatMessage() {
        // The state is 0 for this form, so templates made here are inactive.
        this.template = new BotPrompt(BotType.BOT_WOMBAT.getCode(), name(), 0);
    }

    WombatMessage(int textRes) {
        this.template = new BotPrompt(BotType.BOT_WOMBAT.getCode(), name(), textRes);
    }

    WombatMessage(int textRes, BotButton[] buttons) {
        // BotPrompt wraps the button array with Arrays.asList, so the template's list is
        // fixed-size.
        this.template = new BotPrompt(BotType.BOT_WOMBAT.getCode(), name(), textRes, buttons);
    }

    public BotPrompt getTemplate() {
        return template;
    }

    public static WombatMessage getFirst() {
        return MSG_INTRODUCTION_FIRST;
    }

    public static WombatMessage fromName(String name) {
        try {
            for (WombatMessage message : WombatMessage.values()) {
                if (message.name().equals(name)) {
                    return message;
                }
            }
        } catch (Exception ignore) {
        }
        // Unmatched or null names resolve to MSG_INTRODUCTION_FIRST, unlike WombatButton.fromName,
        // which returns null.
        return getFirst();
    }
}
