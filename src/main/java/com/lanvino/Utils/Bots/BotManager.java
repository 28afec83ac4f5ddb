/*
 * Drives two in-app chat bots, BOT_WOMBAT for missions and BOT_DJ for videos, turning each prompt
 * into chat messages and side effects. Callers pass a BotPrompt to one of the dispatch methods.
 * dispatchBotEvent stores the prompt's text as that bot's saved state, which loadBot later reads
 * back to resume, and then handleBotEvent picks a branch from the prompt's enum constant. Each
 * branch queues text, page messages, playlists or share cards. Every send is queued on one
 * background writer thread, so messages land in queue order, and messageListener broadcasts each
 * added or changed message. The remaining static helpers classify bot type codes, pick a localized
 * string variant, report analytics, and read or write boolean flags kept in AppPreferences.
 */
package com.lanvino.Utils.Bots;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Bots.Managers.RecommendManager;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;
import com.lanvino.Utils.Bots.messages.DjMessage;
import com.lanvino.Utils.Bots.prompts.base.BotPrompt;
import com.lanvino.Utils.Bots.prompts.dj.DjTip;
import com.lanvino.Utils.Bots.prompts.wombat.DurationText;
import com.lanvino.Utils.Bots.prompts.wombat.MissionList;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMessage;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.Youtube.YouTubeVideoRepository;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;
import com.lanvino.core.model.term.ListTerm;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BotManager {

    /** Bot messages are written one at a time, in the order they are sent, as the chat shows them. */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * Returns the prompt to resume for a bot, or null. With no saved state it dispatches the bot's
     * starting prompt instead and still returns null; that dispatch both persists the prompt as
     * state and queues its messages. A null or inactive bot type also yields null without side
     * effects.
     */
    public static synchronized BotPrompt loadBot(BotType ot) {
        BotPrompt bp = null;
        if (ot != null && ot.getActive()) {
            switch (ot) {
                case BOT_WOMBAT:
                    // The saved state is the text of the last dispatched prompt (see
                    // dispatchBotEvent), which fromName maps back to its enum constant.
                    String state = AppPreferences.getInstance().getBotsStateWombat();
                    if (TextUtils.isEmpty(state)) {
                        dispatchBot(WombatMessage.getFirst().getTemplate());
                    } else {
                        bp = WombatMessage.fromName(state).getTemplate();
                    }
                    break;
                case BOT_DJ:
                    state = AppPreferences.getInstance().getBotsStateDj();
                    if (TextUtils.isEmpty(state)) {
                        // For the DJ bot the starting tip comes from DjTip.pickDefault rather than
                        // from a fixed first constant.
                        dispatchBot(DjTip.pickDefault().getTip());
                    } else {
                        bp = DjTip.fromName(state).getTip();
                    }
                    break;
                default:
                    break;
            }
        }
        return bp;
    }

    /**
     * Entry point with no extras and no text; all three dispatch variants funnel into
     * dispatchBotEvent.
     */
    public static synchronized void dispatchBot(BotPrompt bp) {
        dispatchBotEvent(bp, null, null);
    }

    public static synchronized void dispatchBotWithBundle(BotPrompt bp, Bundle extra) {
        dispatchBotEvent(bp, extra, null);
    }

    public static synchronized void dispatchBotWithText(BotPrompt bp, String text) {
        dispatchBotEvent(bp, null, text);
    }

    /**
     * Null prompts and prompts without a bot type are ignored. State is saved before handling. A
     * prompt dispatched from inside handleBotEvent, as the mission summary does, therefore
     * overwrites its parent's state and becomes what loadBot resumes.
     */
    public static synchronized void dispatchBotEvent(BotPrompt bp, Bundle extra, String text) {
        if (bp != null) {
            BotType ot = bp.getBotType();
            if (ot != null) {
                switch (ot) {
                    case BOT_WOMBAT:
                        // Each bot keeps its own saved state. For other types nothing is saved,
                        // and handleBotEvent sends nothing.
                        AppPreferences.getInstance().setBotsStateWombat(bp.getText());
                        break;
                    case BOT_DJ:
                        AppPreferences.getInstance().setBotsStateDj(bp.getText());
                        break;
                    default:
                        break;
                }

                handleBotEvent(ot, bp, extra, text);
            }
        }
    }

    /**
     * Every method here locks the BotManager class, and that lock is reentrant, so the nested
     * dispatchBot calls below run on the same thread inside this call. Each branch queues zero or
     * more sends. The prompt's getState() is used as a string resource id for the bot's own line.
     */
    private static synchronized void handleBotEvent(final BotType ot, final BotPrompt bp, final Bundle extra, final String text) {
        if (bp == null || ot == null) return;
        final Context context = OneTalkApplication.getInstance();

        switch (ot) {
            case BOT_WOMBAT:
                // An unknown name gives null, and then nothing is sent.
                WombatMessage message = WombatMessage.fromName(bp.getText());
                if (message != null) {
                    switch (message) {
                        case MSG_INTRODUCTION_FIRST:
                            if (bp.isActive()) {
                                // The introduction's resource is formatted with the user's
                                // nickname.
                                sendBotMessage(ot, String.format(context.getString(bp.getState()), UserProfileStore.getNickname()));
                            }
                            break;
                        case MSG_REPEAT_TASK_CONTENT:
                            // Expects the target under "user" and three DurationText options.
                            // Without extras or a target, nothing is sent and no follow-up is
                            // dispatched.
                            if (extra != null) {
                                Parcelable p = extra.getParcelable("user");
                                DurationText times = (DurationText) extra.getParcelable("times");
                                DurationText frequence = (DurationText) extra.getParcelable("frequence");
                                DurationText from = (DurationText) extra.getParcelable("from_time");
                                if (p != null) {
                                    // A missing option falls back to its MissionOption default, so
                                    // the format below always gets four values.
                                    if (times == null) times = WombatMissionManager.MissionOption.TIMES.getDefaultOption();
                                    if (frequence == null)
                                        frequence = WombatMissionManager.MissionOption.FREQUENCE.getDefaultOption();
                                    if (from == null)
                                        from = WombatMissionManager.MissionOption.FROM_TIME.getDefaultOption();

                                    String name;
                                    // A cross-app contact supplies the name only while the
                                    // cross-app flag is on; otherwise the parcelable is read as a
                                    // ChatRoom.
                                    if (FeatureFlags.isCrossAppEnabled() && (p instanceof CrossAppContact)) {
                                        CrossAppContact cac = (CrossAppContact) p;
                                        name = cac.getSenderName();
                                    } else {
                                        ChatRoom rr = (ChatRoom) p;
                                        name = rr.getDisplayName();
                                    }
                                    // Arguments go in order: target name, then the times,
                                    // frequence and from texts.
                                    sendBotText(ot, String.format(context.getString(bp.getState()),
                                            name, times.getText(), frequence.getText(), from.getText()));
                                    // A from value of 0 picks the execute-immediately follow-up;
                                    // any other value picks the waiting one. The follow-up is
                                    // queued behind the summary on the writer, so it appears after
                                    // it in the chat.
                                    if (from.getValue() == 0) {
                                        dispatchBot(WombatMessage.MSG_COMPLETE_SETTING_EXECUTE_IMMEDIATELY.getTemplate());
                                    } else {
                                        dispatchBot(WombatMessage.MSG_COMPLETE_SETTING_WAITING_TO_EXECUTE.getTemplate());
                                    }
                                }
                            }
                            break;
                        case MSG_REPORT_EXECUTING_SUCCEED:
                            if (extra != null) {
                                // The user name and message content from extras fill the report's
                                // format; the line is sent only for an active prompt.
                                String name = extra.getString("user_name");
                                String content = extra.getString("msg_content");
                                if (bp.isActive()) {
                                    sendBotMessage(ot, String.format(context.getString(bp.getState()), name, content));
                                }
                            }

                            break;
                        case MSG_SETTING_TASK:
                            // Only relays the caller's text; no bot reply follows.
                            sendBotText(ot, text);
                            break;
                        case MSG_CANCEL_TASK_BEFORE_EXECUTE:
                        case MSG_CANCEL_TASK_AFTER_EXECUTE:
                            // Both cancel prompts stop alarms with true, then send the caller's
                            // text and the usual reply.
                            WombatMissionManager.cancelAlarms(true);
                            handleBotDefault(ot, text, bp);
                            break;
                        case MSG_COMPLETE_TASK_EXECUTION:
                            // Reporting runs first, so it reads the stored missions before
                            // saveMissions(null) is applied.
                            reportWombatMissionComplete();
                            WombatMissionManager.saveMissions(null);
                            handleBotDefault(ot, text, bp);
                            break;
                        case MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_EXECUTING:
                            // Alarms are cancelled with false even when extras are missing; the
                            // two texts are sent only when extras are present.
                            WombatMissionManager.cancelAlarms(false);
                            if (extra != null) {
                                String name = extra.getString("user_name");
                                sendBotText(ot, text);
                                if (bp.isActive()) {
                                    sendBotMessage(ot, String.format(context.getString(bp.getState()), name));
                                }
                            }
                            break;
                        default:
                            handleBotDefault(ot, text, bp);
                    }
                }
                break;
            case BOT_DJ:
                final DjTip tip = DjTip.fromName(bp.getText());
                if (tip != null) {
                    switch (tip) {
                        case FIRST_TIP:
                            final DjMessage fm = DjMessage.TIPS_FIRST;
                            String text1 = context.getString(fm.getTextRes());
                            // Sent through sendOnce, keyed by the DjMessage code.
                            sendBotMessageById(ot, fm.getCode(), text1);
                            break;
                        case SECOND_TIP_DEMO_VIDEO:
                            final DjMessage dm = DjMessage.TIPS_DEMO_VIDEO;
                            String text2 = context.getString(dm.getTextRes());
                            // getDemoVideos() runs now, on the calling thread, not later when the
                            // writer runs the queued task.
                            sendBotVideos(ot, dm.getCode(), text2, YouTubeVideoRepository.getInstance().getDemoVideos());
                            break;
                        case SECOND_TIP_DEMO_VIDEO_PLAY:
                            sendBotText(ot, text);
                            YouTubeVideoRepository.getInstance().playDemoVideos();
                            break;
                        case FIRST_TIP_ON_DEMAND:
                        case USER_ON_DEMAND:
                            // Keyword and category come from extras. The caller's text is queued
                            // before the search starts, so it precedes the results list in the
                            // chat.
                            if (extra != null) {
                                String keyword = extra.getString("youtube_videos_keyword");
                                String type = extra.getString("youtube_videos_category");
                                sendBotText(ot, text);
                                YouTubeVideoRepository.getInstance().searchVideos(keyword, type, new YouTubeVideoRepository.VideoListCallback() {
                                    @Override
                                    public void onVideosLoaded(ArrayList<YouTubeVideo> videos) {
                                        // Results go both to the chat as an untitled list and to
                                        // the floating player. An empty or null list shows a toast
                                        // instead, posted to the main thread because a Toast needs
                                        // a Looper thread.
                                        if (videos != null && !videos.isEmpty()) {
                                            // send bot playlist as well
                                            sendBotVideoList(ot, null, videos);
                                            FloatingPlayer.startPlayer(context, videos);
                                        } else {
                                            OneTalkApplication.postToMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, context.getString(R.string.youtube_no_result), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            break;
                        case RECOMMEND_SONG:
                            // Without a remote recommendation term, nothing is sent, not even the
                            // text.
                            final ListTerm term = RemoteConfigSync.getDjRecommendation();
                            if (term != null) {
                                if (!TextUtils.isEmpty(text)) sendBotText(ot, text);
                                YouTubeVideoRepository.getInstance().fetchPlaylist(term.getListId(), new YouTubeVideoRepository.VideoListCallback() {
                                    @Override
                                    public void onVideosLoaded(ArrayList<YouTubeVideo> videos) {
                                        // Only a non-empty playlist is reported as SHOW and saved,
                                        // together with its term, so that PLAY_RECOMMEND_LIST can
                                        // replay it later.
                                        if (videos != null && !videos.isEmpty()) {
                                            reportRecommendSong(term, AnalyticsEvents.EventResult.SHOW);
                                            RecommendManager.getInstance().saveList(videos);
                                            RecommendManager.getInstance().saveTerm(term);
                                            String title = term.getWord();
                                            // A %s in the term's word is filled with the first
                                            // video's title; e.g. "More like %s" with a first
                                            // video titled "Intro" becomes "More like Intro".
                                            if (title != null && title.contains("%s")) {
                                                title = String.format(title, videos.get(0).getTitle());
                                            }

                                            sendBotVideoList(ot, title, videos);
                                        }
                                    }
                                });
                            }

                            break;
                        case PLAY_RECOMMEND_LIST:
                            // Replays the list saved by RECOMMEND_SONG; with nothing saved this
                            // branch sends nothing. The saved term may be null, which
                            // reportRecommendSong skips.
                            ArrayList<YouTubeVideo> list = RecommendManager.getInstance().loadList();
                            if (list != null) {
                                reportRecommendSong(RecommendManager.getInstance().loadTerm(), AnalyticsEvents.EventResult.PLAY);
                                sendBotText(ot, text);
                                FloatingPlayer.startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_DJ_RECOMMEND, list);
                            }
                            break;
                        case SHARE_ON_FACEBOOK:
                            final DjMessage sm = DjMessage.MSG_FB_PROMOTE_FIRST;
                            // The card's title, content and button text come from the DjMessage's
                            // string resources. After the card is queued, a SHOW event is reported
                            // and the spread-promoted flag is set.
                            sendBotShareCard(ot, sm.getCode(), sm.getAdType(),
                                    context.getString(sm.getAdTitleRes()), context.getString(sm.getAdContentRes()),
                                    sm.getImageName(), context.getString(sm.getAdBtnRes()), sm.getActionName());
                            ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.SPREAD_PASSIVE, AnalyticsEvents.EventAction.SPREAD_PASSIVE_SHARE_FACEBOOK, AnalyticsEvents.EventResult.SHOW);
                            setSpreadPromoted(true);
                            break;
                        case REMOTE_SERVICE_ON:
                            // Unlike REMOTE_ON_DEMAND, which relays the caller's text, this sends
                            // the prompt's own resource string.
                            sendBotMessage(ot, context.getString(bp.getState()));
                            break;
                        case REMOTE_ON_DEMAND:
                            sendBotMessage(ot, text);
                            break;
                        default:
                            handleBotDefault(ot, text, bp);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fallback for prompts without special handling. The caller's text is queued first, then, for
     * an active prompt only, the prompt's resource string as a page message. bp must be non-null;
     * handleBotEvent has already checked it.
     */
    private static synchronized void handleBotDefault(final BotType ot, String text, BotPrompt bp) {
        final Context context = OneTalkApplication.getInstance();

        sendBotText(ot, text);
        if (bp.isActive()) {
            sendBotMessage(ot, context.getString(bp.getState()));
        }
    }

    /**
     * Each send helper only queues work on the writer. The class lock is held just while queuing,
     * and the message is written later on the writer's one thread, in the order queued. Null or
     * empty text is dropped without notice.
     */
    private static synchronized void sendBotText(final BotType ot, final String text) {
        // The bot type and text are checked inside the task, so a null or empty text still queues
        // a task that does nothing.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (ot != null && !TextUtils.isEmpty(text)) {
                    ot.sendMessage(text, null, null, messageListener);
                }
            }
        });
    }

    /**
     * Like sendBotText, but goes through sendToPage instead of sendMessage.
     */
    private static synchronized void sendBotMessage(final BotType ot, final String text) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (ot != null && !TextUtils.isEmpty(text)) {
                    ot.sendToPage(text, messageListener);
                }
            }
        });
    }

    private static synchronized void sendBotMessageById(final BotType ot, final int id, final String text) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (ot != null && !TextUtils.isEmpty(text)) {
                    ot.sendOnce(id, text, messageListener);
                }
            }
        });
    }

    /**
     * Unlike the text helpers, the video and card helpers check only the bot type, so a null text
     * or list is passed on to BotType as given.
     */
    private static synchronized void sendBotVideos(final BotType ot, final int id, final String text, final ArrayList<YouTubeVideo> videos) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (ot != null) {
                    ot.sendPlaylist(id, text, videos, messageListener);
                }
            }
        });
    }

    private static synchronized void sendBotShareCard(final BotType ot, final int id, final String type,
                                                      final String cardTitle, final String cardContent,
                                                      final String imageName, final String btnTitle,
                                                      final String typeName) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (ot != null) {
                    ot.sendLinkedOnce(id, type, cardTitle, cardContent, imageName, btnTitle, typeName, messageListener);
                }
            }
        });
    }

    /**
     * Called with a null title for search results and with the term's formatted title for
     * recommendations.
     */
    private static synchronized void sendBotVideoList(final BotType ot, final String text, final ArrayList<YouTubeVideo> videos) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (ot != null) {
                    ot.sendPlaylistNow(text, videos, messageListener);
                }
            }
        });
    }

    public static void reportRecommendSong(ListTerm term, AnalyticsEvents.EventResult result) {
        if (term != null) {
            // The action joins index and list id, e.g. index 2 and list id "abc" give "2-abc"; the
            // label is the term's language. A null term reports nothing.
            AnalyticsEvents.EventAction action = AnalyticsEvents.EventAction.ofCustom(term.getIndex() + "-" + term.getListId());
            AnalyticsEvents.EventLabel label = AnalyticsEvents.EventLabel.ofCustom(term.getLang());
            ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.DJ_RECOMMEND_SONG, action, label, result);
        }
    }

    /**
     * Each of these checks is an exact, case-sensitive match against the bot type's code; null or
     * empty input gives false.
     */
    public static boolean isOtterBot(String type) {
        return !TextUtils.isEmpty(type) && type.equals(BotType.BOT_OTTER.getCode());
    }

    public static boolean isDjBot(String type) {
        return !TextUtils.isEmpty(type) && type.equals(BotType.BOT_DJ.getCode());
    }

    public static boolean isWombatBot(String type) {
        return !TextUtils.isEmpty(type) && type.equals(BotType.BOT_WOMBAT.getCode());
    }

    /**
     * True when BotType.fromCode recognizes the code, including null or empty codes if fromCode
     * accepts them.
     */
    public static boolean hasBotType(String type) {
        return BotType.fromCode(type) != null;
    }

    /**
     * True only for a UserInfo whose status is 3 or 4. Any other object gives false, as does null
     * or a null status, whose unboxing throws and is caught.
     */
    public static boolean isTaskFinished(Object o) {
        boolean finished = false;
        try {
            if (o != null && o instanceof UserInfo) {
                UserInfo ui = (UserInfo) o;
                Integer status = ui.getStatus();
                if (status.intValue() == 4 || status.intValue() == 3) {
                    finished = true;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return finished;
    }

    // The template holds five '/'-separated variants: default, traditional Chinese,
    // simplified Chinese, Japanese and Korean; the original is returned if it cannot be split.
    public static String pickLocalizedText(String template) {
        String text = template;
        try {
            // e.g. "A/B/C/D/E" gives "E" under KOREA and "A" for an unlisted locale, and parts
            // beyond the fifth are ignored. With fewer than five parts the index access throws and
            // the template comes back unchanged. That includes a trailing empty variant such as
            // "A/B/C/D/", because split drops it. A null template is likewise returned as is.
            String[] split = template.split("/");
            String defaultText = split[0];
            String traditionalText = split[1];
            String simplifiedText = split[2];
            String japaneseText = split[3];
            String koreanText = split[4];

            switch (FeatureFlags.LocaleKind.getCurrent()) {
                case CHINA:
                    text = simplifiedText;
                    break;
                case TAIWAN:
                case HONG_KONG:
                    text = traditionalText;
                    break;
                case JAPAN:
                    text = japaneseText;
                    break;
                case KOREA:
                    text = koreanText;
                    break;
                default:
                    text = defaultText;
            }
        } catch (Exception e) {
            // ignore
        }

        return text;
    }

    // 1: a message was added, 2: a message was changed
    private static final DatabaseHelper.ResultCallback messageListener = new DatabaseHelper.ResultCallback() {
        // Holds the most recent message passed in; each call overwrites it.
        private Message2 message;

        @Override
        public void onResult(int what, Object result) {
            switch (what) {
                case 1:
                    // The result is cast to Message2 and broadcast under "talk_message"; any other
                    // code is ignored.
                    message = (Message2) result;
                    BroadcastSender.sendIntent(new IntentBuilder("action_notify_new_message")
                            .putParcelable("talk_message", message));
                    break;
                case 2:
                    message = (Message2) result;
                    BroadcastSender.sendIntent(new IntentBuilder("action_notify_message_changed")
                            .putParcelable("talk_message", message));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The same active check that loadBot applies before resuming.
     */
    public static boolean isBotEnabled(BotType type) {
        return type != null && type.getActive();
    }

    /**
     * Reports the mission count as the label and the succeeded count as the result. Nothing is
     * reported when no missions are stored.
     */
    private static void reportWombatMissionComplete() {
        MissionList missions = WombatMissionManager.loadMissions();
        if (missions != null) {
            ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.WOMBAT_OPERATING,
                    AnalyticsEvents.EventAction.WOMBAT_OPERATING_MISSION_COMPLETE,
                    AnalyticsEvents.EventLabel.ofInt(missions.getCount()), AnalyticsEvents.EventResult.ofInt(missions.getSucceededCount()));
        }
    }

    /**
     * Each accessor pair below maps a public name onto one AppPreferences boolean with a different
     * name. For example, setTaskRunning and isTaskRunning share the preference behind
     * setBotsHasGetChatBotFirstTip, so the getter returns what the setter last stored.
     */
    public static void setTaskRunning(boolean value) {
        AppPreferences.getInstance().setBotsHasGetChatBotFirstTip(value);
    }

    public static boolean isTaskRunning() {
        return AppPreferences.getInstance().isBotsHasGetChatBotFirstTip();
    }

    public static void setDemoVideoPlayed(boolean value) {
        AppPreferences.getInstance().setBotsHasGetChatBotSecondTip(value);
    }

    public static boolean isDemoVideoPlayed() {
        return AppPreferences.getInstance().isBotsHasGetChatBotSecondTip();
    }

    public static void setRecommendEnabled(boolean value) {
        AppPreferences.getInstance().setBotsHasGetChatBotThirdTip(value);
    }

    public static boolean isRecommendEnabled() {
        return AppPreferences.getInstance().isBotsHasGetChatBotThirdTip();
    }

    public static void setWombatTipShown(boolean value) {
        AppPreferences.getInstance().setBotsHasSentMsgToChatBot(value);
    }

    public static boolean isWombatTipShown() {
        return AppPreferences.getInstance().isBotsHasSentMsgToChatBot();
    }

    public static void setSharePrompted(boolean value) {
        AppPreferences.getInstance().setBotsHasSentSecondMsgToChatBot(value);
    }

    public static boolean isSharePrompted() {
        return AppPreferences.getInstance().isBotsHasSentSecondMsgToChatBot();
    }

    public static void setShareRewardClaimed(boolean value) {
        AppPreferences.getInstance().setHasSendGooglePlayAd(value);
    }

    public static boolean isShareRewardClaimed() {
        return AppPreferences.getInstance().isHasSendGooglePlayAd();
    }

    /**
     * The SHARE_ON_FACEBOOK branch sets this to true once its share card is queued.
     */
    public static void setSpreadPromoted(boolean value) {
        AppPreferences.getInstance().setHasSendFbShareAd(value);
    }

    public static boolean isSpreadPromoted() {
        return AppPreferences.getInstance().isHasSendFbShareAd();
    }

    public static void setDjIntroShown(boolean value) {
        AppPreferences.getInstance().setBotsWombatAuthorizationShowAgain(value);
    }

    public static boolean isDjIntroShown() {
        return AppPreferences.getInstance().isBotsWombatAuthorizationShowAgain();
    }

    public static void setRemoteServiceOn(boolean value) {
        AppPreferences.getInstance().setBotsRemoteDjShowAgain(value);
    }

    public static boolean isRemoteServiceOn() {
        return AppPreferences.getInstance().isBotsRemoteDjShowAgain();
    }
}
