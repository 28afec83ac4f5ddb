/*
 * Queues incoming messages and plays them one at a time: text, emotion and image messages as
 * synthesized speech, voice messages through the sound player, and video-share messages as a
 * spoken announcement. The constructor starts a looper thread whose MessageHandler takes the head
 * of the shared static queue on each PLAY_NEXT_MSG. Playback callbacks remove that head and post
 * PLAY_NEXT_MSG again, so the queue drains in order until it is empty. The busy flag marks a
 * running queue, and playImmediately, playFromUrl and speakThen clear the queue before playing.
 */
package com.lanvino.Utils.autoplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.LinkExtractor;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.SoundPlayer;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.speech.callbacks.VoiceStateListener;
import com.lanvino.Utils.speech.model.VoiceRequest;
import com.lanvino.Utils.speech.model.VoiceRequestBuilder;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class AutoPlayManager {

    /**
     * Created lazily by getInstance; creating it also starts the playback looper thread.
     */
    private static AutoPlayManager instance;
    /**
     * Static and copy-on-write, so clearQueue and isQueued can iterate while callbacks on other
     * threads add or remove entries without a ConcurrentModificationException. Its head is the
     * message being played, and a message stays in the list until its playback ends or fails.
     */
    private static List<Message2> queue = new CopyOnWriteArrayList<>();
    /**
     * Only one listener is kept; setListener replaces it, and every call site checks it for null
     * first.
     */
    private AutoPlayListener listener;
    /**
     * Set true by playAudio and playSpeech, and false by the direct-play methods and when the
     * handler finds the queue empty. play() reads it: when it is false and the sound player is
     * already playing, the new message is queued rather than interrupting that sound. Volatile
     * because the looper thread and callers both write it.
     */
    private volatile boolean busy = false;
    /**
     * Assigned on the looper thread. The constructor blocks until it is set, so it is non-null
     * once getInstance returns, unless the constructor's wait was interrupted.
     */
    private static MessageHandler handler;

    /**
     * Synchronized so that concurrent first calls create one instance and therefore one looper
     * thread.
     */
    public static synchronized AutoPlayManager getInstance() {
        if (instance == null) {
            instance = new AutoPlayManager();
        }
        return instance;
    }

    private AutoPlayManager() {
        // create background thread for auto play
        final CountDownLatch ready = new CountDownLatch(1);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must run on this thread before the Handler is constructed,
                // because a Handler binds to the current thread's looper.
                Looper.prepare();
                handler = new MessageHandler();
                // Released only after handler is assigned, so the waiting constructor sees a ready
                // handler.
                ready.countDown();
                // Blocks this thread and dispatches each posted PLAY_NEXT_MSG to MessageHandler in
                // order, so queue playback decisions are made one at a time here.
                Looper.loop();
            }
        };
        thread.start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. In this case the constructor returns without waiting,
            // and handler may still be null.
            Thread.currentThread().interrupt();
        }
    }

    public void setListener(AutoPlayListener listener) {
        this.listener = listener;
    }

    /**
     * Only posts a message; the queue head is chosen and started later on the looper thread.
     */
    public void playNext() {
        handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
    }

    /**
     * Decides whether a message starts now or waits. Example: with the recognizer idle, the queue
     * empty and nothing playing, a text message is queued and spoken at once. Had a message still
     * been queued, the new one would wait behind it.
     */
    public synchronized void play(Message2 msg) {
        if (msg == null) {
            return;
        }

        Context context = OneTalkApplication.getInstance();

        // check the conditions before autoplay
        if (SpeechManager.getInstance().isRecognizerBusy() || (!busy && SoundPlayer.isPlaying())) {
            // A message deferred here plays only when a PLAY_NEXT_MSG is handled, either from
            // playNext or from the end of a running playback.
            enqueue(msg);
            return;

        }

        // A non-empty queue means its head is playing or waiting, so appending keeps arrival
        // order.
        if (!queue.isEmpty()) {
            // there is still messages in queue, add the new one to queue, and auto play them one by one.
            enqueue(msg);
            return;
        }

        // auto play
        switch (msg.getType2()) {
            case TYPE_YOUTUBE_VIDEO:
                // speakThen clears the queue, including this entry, and calls the listener's
                // onFinished before announcing. Its callback then removes the message and asks for
                // the next one.
                enqueue(msg);
                final Message2 finalMsg = msg;
                // Without a stored record for the sender there is no name to announce, so the
                // message is dropped and the queue moves on.
                UserInfo senderInfo = DatabaseHelper.getInstance().getUser(msg.getSender());
                if (senderInfo != null) {
                    speakThen(String.format(context.getString(R.string.song_share_main_tts), senderInfo.getDisplayName()), new CompletionCallback() {
                        @Override
                        public void onDone() {
                            removeFromQueue(finalMsg);
                            handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
                        }
                    });
                } else {
                    removeFromQueue(msg);
                    handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
                }
                break;
            case TYPE_TEXT:
            case TYPE_EMOTION_ONLY:
            case TYPE_IMAGE_ONLY:
                // add msg to queue
                enqueue(msg);
                // Enqueued first so that this message is the head that playSpeech's callbacks
                // later remove.
                playSpeech(msg);
                break;
            case TYPE_AUDIO:
            case TYPE_AUDIO_ONLY:
                // add msg to queue
                enqueue(msg);
                // As with speech, the audio callbacks remove this head entry when playback stops
                // or fails.
                playAudio(msg);
                break;
            // Other message types are neither queued nor played.
            default:
                break;
        }
    }

    /**
     * Deletes the local audio of hidden queued messages synchronously on the calling thread,
     * unlike deleteAudioFile. It then notifies onFinished before emptying the list, so the
     * listener still sees the old entries. onFinished fires even when the queue was already empty.
     */
    private void clearQueue() {
        for (Message2 msg : queue) {
            // delete the audio file if it is hidden
            if (msg.isHidden()) {
                String uuid = msg.getUuid();
                String path = msg.getAudioLocal();
                if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(path)) {
                    DatabaseHelper.getInstance().updateMessageField(uuid, (String) null);
                    FileUtils.deleteFile(path);
                }
            }
        }

        if (listener != null) {
            listener.onFinished();
        }

        // clear the queue
        queue.clear();
    }

    /**
     * Empties the queue first, then stops whichever of the sound player and speech is active.
     */
    public void stop() {
        clearQueue();

        if (SoundPlayer.isPlaying()) {
            SoundPlayer.stop();
        }

        if (SpeechManager.getInstance().isSpeaking()) {
            SpeechManager.getInstance().stopSpeaking();
        }

    }

    /**
     * Null is ignored, and a message that isQueued matches is not added twice; saved messages are
     * always appended.
     */
    private void enqueue(Message2 msg) {
        if (msg == null) {
            return;
        }

        if (!isQueued(msg)) {
            queue.add(msg);
        }
    }

    /**
     * Saved messages never count as queued. Others match on the same sender plus either the same
     * non-empty uuid or the same msgId. Any exception while comparing counts as not queued.
     */
    private boolean isQueued(Message2 msg) {
        try {
            if (msg.isSaved()) {
                return false;
            }

            String sender = msg.getSender();
            String uuid = msg.getUuid();
            int msgId = msg.getMsgId();

            for (Message2 m : queue) {
                String msgSender = m.getSender();
                String msgUuid = m.getUuid();
                int msgMsgId = m.getMsgId();
                if (TextUtils.equals(msgSender, sender)) {
                    if (!TextUtils.isEmpty(msgUuid) && msgUuid.equals(uuid)) {
                        return true;
                    }

                    // The msgId test runs even when both uuids are set and differ. Example: for
                    // the same sender, a queued msgId 5 with uuid "a" and a new msgId 5 with uuid
                    // "b" count as the same message.
                    if (msgMsgId == msgId) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * List.remove uses equals, so only an entry equal to msg is removed. Hidden messages also lose
     * their local audio.
     */
    private void removeFromQueue(Message2 msg) {
        if (msg != null) {
            queue.remove(msg);
            deleteAudioFile(msg);
        }
    }

    /**
     * Does the same cleanup as clearQueue, but on the background executor, so the caller, usually
     * a playback callback, does not wait for file and database work.
     */
    private void deleteAudioFile(final Message2 msg) {
        if (msg != null && msg.isHidden()) {
            final String uuid = msg.getUuid();
            final String path = msg.getAudioLocal();
            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(path)) {
                BackgroundExecutor2.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper.getInstance().updateMessageField(uuid, (String) null);
                        FileUtils.deleteFile(path);
                    }
                });
            }
        }
    }

    /**
     * Marks the queue busy and stops speech so the two outputs do not overlap. The listener gets 2
     * after the download, 1 on start, and 0 on stop or failure. A stop removes the head and posts
     * the next request.
     */
    private void playAudio(final Message2 msg) {
        busy = true;
        if (SpeechManager.getInstance().isSpeaking()) {
            SpeechManager.getInstance().stopSpeaking();
        }

        SoundPlayer.playVoiceMessage(msg, new SoundPlayer.DownloadPlaybackListener() {

            @Override
            public void onDownloadComplete() {
                // download complete
                if (listener != null) {
                    listener.onStateChanged(msg, 2);
                }
            }

            @Override
            public void onDownloadFailed(String error) {
                // A failure that carries error text drops just this message and continues the
                // queue.
                if (!TextUtils.isEmpty(error)) {
                    if (listener != null) {
                        listener.onStateChanged(msg, 0);
                    }
                    removeFromQueue(msg);
                    handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
                } else if (SpeechManager.getInstance().isRecognizerBusy()) {
                    clearQueue();
                    SoundPlayer.stop();
                }
            }

            @Override
            public void onStarted() {
                if (listener != null) {
                    listener.onStateChanged(msg, 1);
                }
            }

            @Override
            public void onStopped() {
                if (listener != null) {
                    listener.onStateChanged(msg, 0);
                }
                removeFromQueue(msg);
                handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
            }
        });
    }

    /**
     * Plays one voice message outside the queue. It stops speech, clears busy and the queue, and
     * never enqueues msg, so a failure removes nothing. When playback stops, the queue resumes
     * through playNext only if auto play is enabled, picking up any messages queued in the
     * meantime.
     */
    public void playImmediately(final Message2 msg) {
        busy = false;
        if (SpeechManager.getInstance().isSpeaking()) {
            SpeechManager.getInstance().stopSpeaking();
        }
        clearQueue();
        SoundPlayer.playVoiceMessage(msg, new SoundPlayer.DownloadPlaybackListener() {

            @Override
            public void onDownloadComplete() {
                // download complete
                if (listener != null) {
                    listener.onStateChanged(msg, 2);
                }
            }

            @Override
            public void onDownloadFailed(String error) {
                if (!TextUtils.isEmpty(error)) {
                    if (listener != null) {
                        listener.onStateChanged(msg, 0);
                    }
                } else if (SpeechManager.getInstance().isRecognizerBusy()) {
                    // Unlike playAudio, an empty error here only resets the state and stops the
                    // player, because the queue was already cleared at the start.
                    if (listener != null) {
                        listener.onStateChanged(msg, 0);
                    }
                    SoundPlayer.stop();
                }
            }

            @Override
            public void onStarted() {
                if (listener != null) {
                    listener.onStateChanged(msg, 1);
                }
            }

            @Override
            public void onStopped() {
                if (listener != null) {
                    listener.onStateChanged(msg, 0);
                }

                // The setting is read from preferences when playback stops, so a change made
                // during playback takes effect.
                if (isAutoPlayEnabled()) {
                    playNext();
                }
            }
        });
    }

    /**
     * Speaks a text, emotion or image message that is already the queue head. It sets busy, stops
     * the sound player and reports state 2 before building the text.
     */
    private void playSpeech(final Message2 msg) {
        busy = true;
        if (SoundPlayer.isPlaying()) {
            SoundPlayer.stop();
        }

        if (listener != null) {
            listener.onStateChanged(msg, 2);
        }

        String text = buildSpeechText(msg);
        // buildSpeechText returns null for unsupported types, a zero emotion code, a null sender
        // or any exception. Such a message is dropped and the queue moves on.
        if (TextUtils.isEmpty(text)) {
            removeFromQueue(msg);
            handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
            return;
        }

        VoiceRequest request = new VoiceRequestBuilder(text).setLanguage(msg.getSender()).setCallback(new VoiceStateListener() {
            @Override
            public void onReady() {
                SpeechManager.getInstance().stopSpeaking();
            }

            @Override
            public void onEnd() {
                if (listener != null) {
                    listener.onStateChanged(msg, 1);
                }
            }

            // An error reports 0, drops this message and moves on to the next one.
            @Override
            public void onError() {
                if (listener != null) {
                    listener.onStateChanged(msg, 0);
                }
                removeFromQueue(msg);
                handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
            }
        }).build();

        SpeechManager.getInstance().speak(request);
    }

    /**
     * Builds the spoken line from string resources and the sender's display name. It falls back to
     * the raw sender value when the message is saved or no user record exists.
     */
    private String buildSpeechText(Message2 msg) {
        Context context = OneTalkApplication.getInstance();
        try {
            String userName = msg.getSender();
            if (userName == null) {
                return null;
            }

            if (!msg.isSaved()) {
                UserInfo userInfo = DatabaseHelper.getInstance().getUser(msg.getSender());
                if (userInfo != null) {
                    userName = userInfo.getDisplayName();
                }
            }

            String text = null;
            switch (msg.getType2()) {
                case TYPE_TEXT:
                    text = msg.getText();
                    ArrayList<String> links = LinkExtractor.extractLinks(text);
                    // A text containing any link is replaced by a fixed line naming the sender,
                    // and the text itself is not read.
                    if (links != null && !links.isEmpty()) {
                        text = String.format(context.getString(R.string.bubbles_autoPlay_script_url), userName);
                    } else {
                        // Length is counted in bytes of the platform default charset, not in
                        // characters. Example: 100 characters that each encode to three bytes give
                        // 300 bytes, which is over 240, so the too-long line is spoken instead of
                        // the text.
                        if (text.getBytes().length > 240) {
                            text = String.format(context.getString(R.string.msg_auto_play_content_text_too_long), userName);
                        } else {
                            text = String.format(context.getString(R.string.bubbles_autoPlay_script), userName, text);
                        }
                    }
                    return text;
                case TYPE_IMAGE_ONLY:
                    text = String.format(context.getString(R.string.bubbles_autoPlay_script_photo), userName);
                    return text;
                case TYPE_EMOTION_ONLY:
                    // The emotion code is itself a string resource id. A value of 0 means there is
                    // no line, so null is returned.
                    int code = msg.getEmotionCode();
                    if (code != 0) {
                        text = String.format(context.getString(code), userName);
                    }
                    return text;
                default:
                    break;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Speaks msg's text directly after clearing busy and the queue. Nothing is enqueued, and an
     * empty text speaks nothing. An error reports 0 and resumes the floating player.
     */
    public void playFromUrl(final Message2 msg) {
        busy = false;
        clearQueue();

        if (!TextUtils.isEmpty(msg.getText())) {
            if (SoundPlayer.isPlaying()) {
                SoundPlayer.stop();
            }

            if (listener != null) {
                listener.onStateChanged(msg, 2);
            }

            VoiceRequest request = new VoiceRequestBuilder(msg.getText()).setLanguage(msg.getSender()).setCallback(new VoiceStateListener() {
                @Override
                public void onReady() {
                    SpeechManager.getInstance().stopSpeaking();
                }

                @Override
                public void onEnd() {
                    if (listener != null) {
                        listener.onStateChanged(msg, 1);
                    }
                }

                @Override
                public void onError() {
                    if (listener != null) {
                        listener.onStateChanged(msg, 0);
                    }
                    FloatingPlayer.resumePlayer();
                }
            }).build();

            SpeechManager.getInstance().speak(request);
        }

    }

    /**
     * Clears busy and the queue, stops the sound player and speaks the text without a language.
     * The callback runs on the error path, after the floating player resumes. An empty text speaks
     * nothing and never calls the callback.
     */
    private void speakThen(String text, final CompletionCallback callback) {
        busy = false;
        clearQueue();

        if (!TextUtils.isEmpty(text)) {
            if (SoundPlayer.isPlaying()) {
                SoundPlayer.stop();
            }

            VoiceRequest request = new VoiceRequestBuilder(text).setCallback(new VoiceStateListener() {
                @Override
                public void onReady() {
                    SpeechManager.getInstance().stopSpeaking();
                }

                @Override
                public void onEnd() {
                }

                @Override
                public void onError() {
                    FloatingPlayer.resumePlayer();
                    if (callback != null) {
                        callback.onDone();
                    }
                }
            }).build();

            SpeechManager.getInstance().speak(request);
        }
    }

    /**
     * Logs the change with a chat or notification page label and ON or OFF, then stores the
     * setting that isAutoPlayEnabled reads.
     */
    public void setAutoPlay(boolean autoPlay, boolean inChat) {
        ReportTracker.getInstance().sendEventWithLabel(
                AnalyticsEvents.EventCategory.OTHER_SETTINGS,
                AnalyticsEvents.EventAction.OTHER_SETTINGS_MSG_AUTO_PLAY,
                inChat ? AnalyticsEvents.EventLabel.PAGE_CHAT : AnalyticsEvents.EventLabel.PAGE_NOTIFICATION,
                autoPlay ? AnalyticsEvents.EventResult.ON : AnalyticsEvents.EventResult.OFF);

        AppPreferences.getInstance().setMsgAutoPlay(autoPlay);
    }

    public boolean isAutoPlayEnabled() {
        return AppPreferences.getInstance().isMsgAutoPlay();
    }

    /**
     * Writes the notification show-again preference, which isAutoPlayReadEnabled reads back.
     */
    public void setAutoPlayEnabled(boolean autoPlayNotification) {
        AppPreferences.getInstance().setMsgAutoPlayShowAgainInNotification(autoPlayNotification);
    }

    public boolean isAutoPlayReadEnabled() {
        return AppPreferences.getInstance().isMsgAutoPlayShowAgainInNotification();
    }

    /**
     * Writes the in-app show-again preference, which isAutoPlayNotifyEnabled reads back.
     */
    public void setAutoPlayOnNotification(boolean autoPlayNotification) {
        AppPreferences.getInstance().setMsgAutoPlayShowAgainInApp(autoPlayNotification);
    }

    public boolean isAutoPlayNotifyEnabled() {
        return AppPreferences.getInstance().isMsgAutoPlayShowAgainInApp();
    }

    /**
     * onStateChanged receives 2 after a download completes or before speech starts, 1 when audio
     * starts or speech ends, and 0 on a stop, failure or error. onFinished follows every queue
     * clear.
     */
    public interface AutoPlayListener {
        void onStateChanged(Message2 msg, int state);

        void onFinished();
    }

    private interface CompletionCallback {
        void onDone();
    }

    /**
     * Runs on the looper thread and starts playback of the queue head. The head stays in the queue
     * until a playback callback removes it.
     */
    private class MessageHandler extends Handler {
        /**
         * The video callback reads this field when it fires rather than capturing it, so it names
         * whichever head was taken last.
         */
        Message2 currentMessage;
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be an ordinal of PlaybackMessageType, because it is used as an array
            // index.
            switch (PlaybackMessage.PlaybackMessageType.values()[msg.what]) {
                case PLAY_NEXT_MSG:
                    if (!queue.isEmpty()) {
                        currentMessage = queue.get(0);
                        switch (currentMessage.getType2()) {
                            case TYPE_YOUTUBE_VIDEO:
                                UserInfo senderInfo = DatabaseHelper.getInstance().getUser(currentMessage.getSender());
                                if (senderInfo != null) {
                                    String text = String.format(OneTalkApplication.getInstance().getResources().getString(R.string.song_share_main_tts), senderInfo.getDisplayName());
                                    speakThen(text, new CompletionCallback() {
                                        @Override
                                        public void onDone() {
                                            removeFromQueue(currentMessage);
                                            handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
                                        }
                                    });
                                } else {
                                    removeFromQueue(currentMessage);
                                    handler.sendEmptyMessage(PlaybackMessage.PlaybackMessageType.PLAY_NEXT_MSG.ordinal());
                                }
                                break;
                            case TYPE_TEXT:
                            case TYPE_EMOTION_ONLY:
                            case TYPE_IMAGE_ONLY:
                                playSpeech(currentMessage);
                                break;
                            case TYPE_AUDIO:
                            case TYPE_AUDIO_ONLY:
                                playAudio(currentMessage);
                                break;
                        }
                    } else {
                        // An empty queue ends the run. busy is cleared, so play() again defers to
                        // any outside sound, and the floating player resumes.
                        busy = false;
                        FloatingPlayer.resumePlayer();
                    }
                    break;
            }
        }
    }

}
