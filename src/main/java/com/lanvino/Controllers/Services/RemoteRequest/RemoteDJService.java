/*
 * Runs a foreground Android service that turns messages from chosen chat rooms and cross-app
 * contacts into remote player commands. Intents with start, restart and stop actions drive it:
 * start and restart move into the foreground, create a CommandExecutor and register playerListener
 * with FloatingPlayer, while stop tears these down and reports usage counts. The static queue
 * holds the active contacts, and candidateIds holds their labels as persisted in AppPreferences;
 * updateQueue, loadCandidates and saveCandidates keep the two in step. handleBubbleItem and
 * handleChatMessage match an incoming message against the queue, build a RemoteCommand and hand it
 * to the executor. The executor runs each command after a delay and feeds it the player responses
 * collected through playerListener.
 */
package com.lanvino.Controllers.Services.RemoteRequest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleItemList;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.Services.RemoteRequest.command.CommandListener;
import com.lanvino.Controllers.Services.RemoteRequest.command.RemoteCommand;
import com.lanvino.Controllers.Services.RemoteRequest.command.SongRequestCommand;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.NotificationHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.prompts.dj.DjTip;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Labeled;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 點歌機功能相關的進入點。
 */

public class RemoteDJService extends Service {
    /**
     * Wall-clock time in milliseconds when the service last switched to running; the stop path
     * turns the gap into whole seconds for the usage report.
     */
    private static long startTime = 0;
    /**
     * Per-session counters bumped in CommandExecutor.submit and zeroed whenever running flips, so
     * each report covers one start-to-stop span.
     */
    private static int commandCount = 0;
    private static int insertCount = 0;
    private static int requestCount = 0;

    /**
     * Process-wide running flag; it is assigned only in setRunning, which also persists it and
     * broadcasts the change.
     */
    private static boolean running = false;
    /**
     * Shared by the static entry points. It is recreated on start or restart when absent or
     * terminated, and set to null on stop, after which sendCommand drops commands.
     */
    private static CommandExecutor executor;

    /**
     * 待命清單中對象的標籤。
     */
    private static Set<String> candidateIds;

    /**
     * 目前啟用點歌機的對象。
     */
    private static List<Labeled> queue;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Both switches read the same action: the first enters the foreground, the second manages the
     * executor and the player callback. A null intent is ignored, and a null action makes the
     * string switch throw, which the catch swallows so nothing changes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                final String action = intent.getAction();
                switch (action) {
                    case "action_remote_dj_service_start":
                        // Start announces the service to the queued contacts, while restart, which
                        // restart(Context) sends after reloading saved candidates, starts without
                        // those messages.
                        startForegroundMode(true);
                        break;
                    case "action_remote_dj_service_restart":
                        startForegroundMode(false);
                        break;
                    default:
                        break;
                }

                switch (action) {
                case "action_remote_dj_service_start":
                case "action_remote_dj_service_restart":
                    // A live executor is kept, so repeated start intents do not lose pending
                    // commands.
                    if (executor == null || executor.isTerminated()) {
                        executor = new CommandExecutor();
                    }
                    FloatingPlayer.setRemoteCallback(playerListener);
                    break;

                case "action_remote_dj_service_stop":
                    // Detaching the callback first stops further player responses from reaching
                    // the executor while it shuts down.
                    FloatingPlayer.setRemoteCallback(null);
                    if (executor != null) {
                        // Calling the terminated hook directly finishes and discards pending
                        // commands at once; shutdown then lets the pool wind down, and the pool
                        // runs the same hook again on the already empty lists when it terminates.
                        executor.terminated();
                        executor.shutdown();
                    }
                    executor = null;
                    stopRemoteDj();
                    break;
                }
            }
            catch (Exception ignored) {
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The notification is built from the floating player's current video id, or an empty id when
     * the player window is not showing; setRunning runs before startForeground.
     */
    private void startForegroundMode(boolean showNotification) {
        final String videoId = FloatingPlayer.isShowing() ? FloatingPlayer.getCurrentVideoId(): "";
        setRunning(true, showNotification);
        startForeground(100, NotificationHelper.buildRemoteDjNotification(videoId));
    }

    /**
     * setRunning(false, true) runs while queue is still set, so the close message reaches the
     * contacts; it then clears the queue and saved candidates before the service leaves the
     * foreground and stops itself.
     */
    private void stopRemoteDj() {
        setRunning(false, true);
        stopForeground(true);
        stopSelf();
        FloatingPlayer.revokeNotification();
    }

    /**
     * Acts only on a real change of state, so a second start while already running neither resends
     * the start message nor resets startTime or the counters.
     */
    private synchronized void setRunning(boolean v, boolean showNotification) {
        if (running != v) {
            running = v;
            AppPreferences.getInstance().setBotsRemoteDjServiceStart(v);
            BroadcastSender.sendAction("action_remote_dj_service_status_changed");

            if (running) {
                // The start message goes to whatever queue updateQueue or loadCandidates already
                // set; with no queue, sendStatusMessage does nothing.
                if (showNotification) {
                    sendStatusMessage(getApplicationContext().getString(R.string.remoteDj_response_start));
                    BotManager.dispatchBot(DjTip.REMOTE_SERVICE_ON.getTip());
                }

                startTime = System.currentTimeMillis();
                requestCount = 0;
                insertCount = 0;
                commandCount = 0;
            } else {
                // Elapsed whole seconds: a start at 1,000,000 ms and a stop at 1,095,400 ms give
                // 95.
                final long spendTime = (System.currentTimeMillis() - startTime) / 1000;
                ReportTracker.getInstance().sendEventWithLabelAndValue(
                        AnalyticsEvents.EventCategory.REMOTE_DJ,
                        AnalyticsEvents.EventAction.REMOTE_DJ_USING_TIME,
                        null,
                        AnalyticsEvents.EventResult.DONE,
                        spendTime
                );

                ReportTracker.getInstance().sendEventWithLabelAndValue(
                        AnalyticsEvents.EventCategory.REMOTE_DJ,
                        AnalyticsEvents.EventAction.REMOTE_DJ_REQUEST_SONG_COUNT,
                        null,
                        AnalyticsEvents.EventResult.DONE,
                        requestCount
                );

                ReportTracker.getInstance().sendEventWithLabelAndValue(
                        AnalyticsEvents.EventCategory.REMOTE_DJ,
                        AnalyticsEvents.EventAction.REMOTE_DJ_REQUEST_INSERT_COUNT,
                        null,
                        AnalyticsEvents.EventResult.DONE,
                        insertCount
                );

                ReportTracker.getInstance().sendEventWithLabelAndValue(
                        AnalyticsEvents.EventCategory.REMOTE_DJ,
                        AnalyticsEvents.EventAction.REMOTE_DJ_COMMAND_COUNT,
                        null,
                        AnalyticsEvents.EventResult.DONE,
                        commandCount
                );

                requestCount = 0;
                insertCount = 0;
                commandCount = 0;


                // The close message is sent before the queue is cleared, because sendStatusMessage
                // reads the queue.
                sendStatusMessage(getApplicationContext().getString(R.string.remoteDj_response_close));
                if (queue != null) {
                    queue.clear();
                }
                queue = null;
                SongRequestCommand.clearAnnounced();

                // Persists an empty candidate set, so a later restart(Context) in a new process
                // restores no contacts.
                saveCandidates(new ArrayList<Labeled>());
            }
        }
    }

    private void sendStatusMessage(String message) {
        if (queue != null) {
            notifyBubbles(message, queue);
        }
    }

    /**
     * start and stop only send intents; the state change itself happens later in onStartCommand on
     * the main thread.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, RemoteDJService.class);
        intent.setAction("action_remote_dj_service_start");
        context.startService(intent);
    }

    public static void stop(Context context) {
        final Intent intent = new Intent(context, RemoteDJService.class);
        intent.setAction("action_remote_dj_service_stop");
        context.startService(intent);
    }

    /**
     * Acts only while candidateIds is null, which is before any load or save in this process; once
     * loadCandidates has set candidateIds, later calls do nothing.
     */
    public static void restart(Context context) {
        if (candidateIds == null) {
            loadCandidates();

            final Intent intent = new Intent(context, RemoteDJService.class);
            intent.setAction("action_remote_dj_service_restart");
            context.startService(intent);
        }
    }

    /**
     * Re-sends the start intent when the flag says running. Because setRunning ignores unchanged
     * state, this only re-enters the foreground and re-registers the callback, without new
     * announcements.
     */
    public static boolean startIfRunning() {
        if (isRunning()) {
            final OneTalkApplication app = OneTalkApplication.getInstance();
            start(app);
            return true;
        }

        return false;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * While running, the new list is diffed against the current queue by label. Contacts only in
     * the new list get the start message and go to the front; contacts only in the old queue get
     * the close message and are removed. Example: queue [A, B] and list [B, C] give toAdd [C],
     * toRemove [A] and a new queue [C, B]. While stopped, the queue is simply replaced. The labels
     * are saved as candidates in both cases.
     */
    public static void updateQueue(List<Labeled> list) {
        if (isRunning()) {
            final List<Labeled> toAdd = new ArrayList<>();

            // 複本代表可被移除
            final List<Labeled> toRemove = new ArrayList<>(getQueue());

            for (Labeled item : list) {
                boolean process = true;

                // Each match removes just one entry. The break is needed because the removal goes
                // through the list, not the iterator, and a further iterator step would then
                // throw.
                Iterator<Labeled> iterator = toRemove.iterator();
                while (iterator.hasNext()) {
                    Labeled target = iterator.next();

                    if (target.getLabel().equals(item.getLabel())) {
                        // 表示此對象仍在清單中，不需移除
                        toRemove.remove(target);
                        process = false;
                        break;
                    }
                }

                if (process) {
                    // 表示是新的
                    toAdd.add(item);
                }
            }

            final OneTalkApplication app = OneTalkApplication.getInstance();
            notifyBubbles(app.getString(R.string.remoteDj_response_start), toAdd);
            notifyBubbles(app.getString(R.string.remoteDj_response_close), toRemove);

            if (queue == null) {
                queue = new ArrayList<>();
            }
            queue.addAll(0, toAdd);
            queue.removeAll(toRemove);
        } else {
            queue = new ArrayList<>();
            queue.addAll(list);
        }

        saveCandidates(list);
    }

    /**
     * Returns a copy, so callers can iterate or edit it without touching the shared queue; gives
     * an empty list when no queue exists.
     */
    public static List<Labeled> getQueue() {
        return queue != null ? new ArrayList<>(queue) : new ArrayList<Labeled>();
    }

    /**
     * Bridge from FloatingPlayer: responses are merged into the live executor's bundle, and
     * execute() wipes that bundle. Both calls are ignored when no live executor exists.
     */
    private static CommandListener playerListener = new CommandListener() {
        @Override
        public void handleResponse(Bundle bundle) {
            if (executor != null && !executor.isTerminated()) {
                executor.updateBundle(bundle);
            }
        }

        @Override
        public void execute() {
            if (executor != null && !executor.isTerminated()) {
                executor.clearBundle();
            }
        }
    };

    /**
     * 遠端命令的執行環境。
     */
    private class CommandExecutor extends ScheduledThreadPoolExecutor {
        /**
         * Submitted commands that are not yet finished and still receive each new response bundle;
         * guarded by the executor's own monitor.
         */
        private List<RemoteCommand> pending = new ArrayList<>();
        /**
         * Response data accumulated from the player across callbacks until it is cleared.
         */
        private Bundle bundle = new Bundle();

        CommandExecutor() {
            // Five core threads serve the delayed tasks; tasks the pool rejects are handled by
            // DiscardOldestPolicy.
            super(5, new DiscardOldestPolicy());
        }

        /**
         * Does nothing once the pool is terminated. Commands that change the current track first
         * wipe the bundle, so they never read responses about the previous track. These are an
         * insert, next, previous, or a plain request while nothing plays.
         */
        void submit(final RemoteCommand command) {
            if (!isTerminated()) {
                final boolean clear =
                        (RemoteCommand.CommandType.REQUEST_SONG_INSERT == command.getType()) ||
                        (RemoteCommand.CommandType.NEXT == command.getType()) ||
                        (RemoteCommand.CommandType.PREVIOUS == command.getType()) ||
                        (RemoteCommand.CommandType.REQUEST_SONG == command.getType() && !FloatingPlayer.isPlaying());

                synchronized (CommandExecutor.this) {
                    if (clear) {
                        clearBundle();
                    }
                }

                // A plain request adds one to requestCount, an insert adds one to both
                // requestCount and insertCount, and any other type adds one to commandCount. For
                // example, one insert plus two next commands give 1, 1 and 2.
                switch (command.getType()) {
                    case REQUEST_SONG:
                        requestCount++;
                        break;

                    case REQUEST_SONG_INSERT:
                        requestCount++;
                        insertCount++;
                        break;

                    default:
                        commandCount++;
                        break;
                }

                // Registered before scheduling, so responses that arrive during the delay already
                // reach the command through updateBundle.
                synchronized (CommandExecutor.this) {
                    pending.add(command);
                }

                // 延遲 500 毫秒後執行
                schedule(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            command.execute();

                            // Title and lyrics commands may ask for data the player has already
                            // reported. Feeding them the accumulated bundle right after execute,
                            // under the monitor, keeps updateBundle from changing it mid-read.
                            synchronized (CommandExecutor.this) {
                                switch (command.getType()) {
                                case REQUEST_TITLE:
                                case REQUEST_LYRICS:
                                    if (!command.isFinished()) {
                                        command.handleResponse(bundle);
                                    }
                                    break;
                                }
                            }

                            // Blocks this pool thread until the command completes; while it waits,
                            // the thread serves no other scheduled command.
                            command.waitForCompletion();

                            final boolean updateFlag;
                            // Track-changing commands and resume refresh the floating player's
                            // window flags even when playback is not reported as playing.
                            switch (command.getType()) {
                                case REQUEST_SONG_INSERT:
                                case NEXT:
                                case PREVIOUS:
                                case RESUME:
                                    updateFlag = true;
                                    break;

                                default:
                                    updateFlag = false;
                                    break;
                            }

                            if (FloatingPlayer.isPlaying() || updateFlag) {
                                FloatingPlayer.updateWindowFlags();
                            }

                            // A timed wake lock with these flags turns the screen on and keeps it
                            // dimly lit for up to 30 seconds after each command.
                            final PowerManager pm = (PowerManager) OneTalkApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "RemoteDJService");
                            wakeLock.acquire(30000);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * New values overwrite old ones with the same key, and then the whole accumulated bundle
         * is offered to every unfinished pending command. Commands finished now or earlier are
         * dropped after the loop, so the list is not changed while it is iterated.
         */
        synchronized void updateBundle(Bundle bundle) {
            if (!isTerminated()) {
                this.bundle.putAll(bundle);

                List<RemoteCommand> toRemove = new ArrayList<>();
                for (RemoteCommand command : pending) {
                    if (!command.isFinished()) {
                        command.handleResponse(this.bundle);
                    }

                    if (command.isFinished()) {
                        toRemove.add(command);
                    }
                }
                pending.removeAll(toRemove);
            }
        }

        synchronized void clearBundle() {
            this.bundle.clear();
        }

        /**
         * Runs when called from the stop path and again when the pool itself terminates. It marks
         * every pending command finished and drops all stored responses.
         */
        @Override
        protected synchronized void terminated() {
            for (RemoteCommand command : pending) {
                command.finish();
            }
            pending.clear();
            bundle.clear();
            super.terminated();
        }
    }

    /**
     * 處理即將被送出的對象。
     *
     * @param object 準備要被送出的對象。
     * @return 若已排入指令則返回 true。
     */
    public static boolean handleBubbleItem(CrossAppContact object) {
        // Works only while running with a queue; the contact is located through a BubbleItemList
        // built on a snapshot of the queue.
        try {
            if (queue != null && isRunning()) {
                final List<Object> currentQueue = new ArrayList<Object>(queue);
                final BubbleItemList itemList = new BubbleItemList();
                itemList.setItems(currentQueue);

                // 表示待命清單中的對象
                if (candidateIds != null && candidateIds.contains(object.getLabel())) {
                    // A saved candidate that is not yet in the queue joins it on its first message
                    // here, and listeners are told the candidate set changed.
                    if (null == itemList.findMessage(object)) {
                        // 表示此對象不在點歌機單內
                        queue.add(object);

                        currentQueue.add(object);
                        itemList.setItems(currentQueue);

                        BroadcastSender.sendAction("action_remote_dj_candidates_changed");
                    }
                }

                // Checked again after the possible join, so a just-added candidate's message is
                // handled in the same call.
                if (null != itemList.findMessage(object)) {
                    final BubbleItemList cached = BubbleService.getMessageCache();

                    if (cached != null) {
                        // 優先使用快取中的對象，找不到則使用原對象
                        CrossAppContact newObj = cached.findMessage(object);
                        if (newObj == null) {
                            newObj = object;
                        }

                        // The command text comes from the incoming contact's message, while the
                        // target is the cached contact when one exists. True is returned only when
                        // the cache exists and the text forms a command.
                        final RemoteCommand command = RemoteCommand.create(object.getMessage(), null, newObj);
                        if (command != null) {
                            sendCommand(command);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Returns true when the message comes from a queued room and is taken as remote input. Returns
     * false with no queue, when not running, when no room matches, when the text forms no command,
     * or after an exception.
     */
    public static boolean handleChatMessage(Message2 message2) {
        if (queue == null) {
            return false;
        }
        // Messages whose sender equals UserProfileStore.getUserId() never become commands.
        if (message2.getSender().equals(UserProfileStore.getUserId())) {
            return false;
        }

        try {
            if (isRunning()) {
                for (Object obj : queue) {
                    if (!(obj instanceof ChatRoom)) {
                        continue;
                    }
                    final ChatRoom estab = (ChatRoom) obj;
                    // Queue entries that are ChatRoom objects are compared by their room id's
                    // display name against the message's room id. Only the first matching room is
                    // processed, since every case returns.
                    if (!message2.getRoomId().equals(RoomUtils.getRoomDisplayName(estab.getRoomId()))) {
                        continue;
                    }

                    switch (message2.getType2()) {
                        // Media-only and empty messages in a queued room are swallowed without
                        // creating a command.
                        case TYPE_AUDIO_ONLY:
                        case TYPE_IMAGE_ONLY:
                        case TYPE_EMOTION_ONLY:
                        case TYPE_TEXT_EMPTY:
                            return true;
                        // A shared video is handled as if its title were typed: the first video's
                        // title goes into a new message with the same sender and room, which runs
                        // through this method again. True is returned even when the title forms no
                        // command.
                        case TYPE_YOUTUBE_VIDEO:
                            try {
                                ArrayList<YouTubeVideo> yv2 = message2.getYoutubeVideos();
                                if (yv2 != null) {
                                    final YouTubeVideo youTubeVideo = yv2.get(0);
                                    Message2 msg = new Message2();
                                    msg.setSender(message2.getSender());
                                    msg.setRoomId(message2.getRoomId());
                                    msg.setText(youTubeVideo.getTitle());
                                    handleChatMessage(msg);
                                }
                            } catch (Exception ignored) {

                            }
                            return true;
                        default:
                            // Plain text becomes a command with the chat message as its context
                            // and no bubble contact.
                            final RemoteCommand command = RemoteCommand.create(message2.getText(), message2, null);
                            if (command == null) {
                                return false;
                            }

                            sendCommand(command);
                            return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Commands are dropped when no executor exists, for example after stop.
     */
    private static void sendCommand(RemoteCommand command) {
        if (command != null && executor != null) {
            executor.submit(command);
        }
    }

    /**
     * 將訊息發送給清單中的每個對象。
     */
    private static void notifyBubbles(String prefix, List<Labeled> list) {
        if (list != null) {
            // 以零寬空白作為前綴
            prefix = "\u200b" + prefix;

            // Cross-app contacts, when the feature flag is on, are sent through their live
            // conversation found by BubbleService. The message is first added locally under the
            // "you" title and appended again only after a successful send with the flag still on;
            // a failed send is ignored. ChatRoom entries go through OneTalkServer, and other
            // entries are skipped.
            for (Object obj : list) {
                if (obj instanceof CrossAppContact && FeatureFlags.isCrossAppEnabled()) {
                    final CrossAppContact crossApp = BubbleService.findCrossAppMessage((CrossAppContact) obj);

                    if (crossApp != null && FeatureFlags.isCrossAppEnabled()) {
                        final OneTalkApplication app = OneTalkApplication.getInstance();
                        final Message2 message = crossApp.addMessage(
                                app.getString(R.string.bubbles_title_you),
                                prefix,
                                null);

                        crossApp.sendText(message.getText(), new CrossAppContact.ChatBubbleListener() {

                            @Override
                            public void onSuccess() {
                                if (FeatureFlags.isCrossAppEnabled()) {
                                    crossApp.appendMessage(message);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
                    }
                } else if (obj instanceof ChatRoom) {
                    OneTalkServer.sendMessage(
                            ((ChatRoom) obj).getRoomId(),
                            prefix,
                            null, null, null,
                            null,
                            null);
                }
            }
        }
    }

    /**
     * 從設定中重新載入待命清單。
     */
    private static void loadCandidates() {
        // Saved ids have the form package,value. ONETALK entries are matched against local users
        // and rooms by room display name, other known apps are looked up in the bubble cache when
        // cross-app is enabled, and unknown packages are skipped. The queue is replaced only when
        // at least one id is saved; any exception, such as an id without a comma, abandons the
        // load and leaves queue as it was.
        try {
            candidateIds = AppPreferences.getInstance().getBotsRemoteDjCandidates();
            if (candidateIds.size() != 0) {
                int size1 = 0, size2 = 0;
                final List<Object> groups = new ArrayList<>();
                final List<UserInfo> users = DatabaseHelper.getInstance().getUsersExcludingBlocked(false);
                if (users != null) {
                    groups.addAll(users);
                }

                final List<GroupRoom> groupRooms = DatabaseHelper.getInstance().getRooms();
                if (groupRooms != null) {
                    groups.addAll(groupRooms);
                }

                final BubbleItemList bubbleItemList = BubbleService.getMessageCache();

                List<Object> itemList = new ArrayList<>();

                for (String id : candidateIds) {
                    // For example, an id "x,y" gives package "x" and value "y"; any text after a
                    // second comma is ignored.
                    final String[] data = id.split(",");
                    final String value = data[1];
                    final String pkg = data[0];
                    final ImAppHelper.ImApp app = ImAppHelper.ImApp.fromPackageName(pkg);

                    if (app != null) {
                        switch (app) {
                            case ONETALK:
                                for (ChatRoom room : (List<ChatRoom>) (List<?>) groups) {
                                    if (RoomUtils.getRoomDisplayName(room.getRoomId()).equals(value)) {
                                        itemList.add(room);
                                        size1++;
                                    }
                                }
                                break;

                            default:
                                if (FeatureFlags.isCrossAppEnabled() && bubbleItemList != null) {
                                    final CrossAppContact bubble = bubbleItemList.findMessageByKey(app, value);
                                    if (bubble != null) {
                                        itemList.add(bubble);
                                        size2++;
                                    }
                                }
                                break;
                        }
                    }
                }

                queue = new ArrayList<>();
                queue.addAll((List) itemList);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 將新的清單寫入設定中。
     */
    private static void saveCandidates(List<Labeled> list) {
        // The set removes duplicate labels and null labels are skipped; these labels are the
        // strings loadCandidates later splits at the comma. Both the in-memory set and the
        // preference are replaced, so an empty list clears both.
        final Set<String> ids = new HashSet<>();
        for (Labeled item : list) {
            final String label = item.getLabel();
            if (label != null) {
                ids.add(label);
            }
        }

        candidateIds = ids;
        AppPreferences.getInstance().setBotsRemoteDjCandidates(ids);
    }
}
