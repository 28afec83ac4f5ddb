/*
 * Shows one chat room or user as a floating speech bubble and carries its traffic. Speech input
 * starts through `setTriggerType`, and `sendMessage` sends typed or spoken text one of two ways.
 * For the DJ bot it runs a YouTube search plus a background send through `BotType.BOT_DJ`. For any
 * other room it sends through `OneTalkServer`. Previews come from the room's stored messages
 * through `loadRecentMessages`, `getSubtitle` and `createMessageItem`. The `item` field is the
 * state these methods share. `refreshItem` replaces it from `DatabaseHelper`, and `isBot` decides
 * the route in `sendMessage`, `openChatPage` and `getReportTarget`.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.Youtube.YouTubeVideoRepository;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.guard.RecognitionEngine;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.guard.Triggers;
import com.lanvino.Utils.speech.model.RecognitionRequestBuilder;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.api.MessageApi;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Message2;
import com.lanvino.model.PendingAction;

import java.util.ArrayList;
import java.util.List;

public class BotChatBubble extends SpeechBubbleWindow {
    /**
     * The room this bubble stands for. Its room id is also the bubble's id, and `refreshItem`
     * swaps in a freshly loaded object for it.
     */
    private ChatRoom item;

    public BotChatBubble(ChatRoom item, TextSink textSink, EmotionsView emotionsView, WindowParams wp) {
        super(textSink, emotionsView, wp);
        this.item = item;

        // The avatar is loaded with the source disk cache strategy. `refreshItem` repeats this
        // same load after reloading `item`.
        Glide.with(OneTalkApplication.getInstance()).load(this.item.getPhoto()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(avatarImage);

        smallIconArea.setVisibility(View.VISIBLE);
        smallIcon.setIcon(ImAppHelper.ImApp.ONETALK.getNotiLabel());
    }

    @Override
    protected void setTriggerType(Triggers.Trigger trigger) {
        // The flag from `BotManager.isTaskFinished` is the only input that picks the recognition
        // engine.
        boolean isTraining = BotManager.isTaskFinished(item);
        RecognitionEngine engine = SpeechManager.getInstance().getRecognitionEngine(isTraining);

        RecognitionRequestBuilder builder = new RecognitionRequestBuilder()
            .setSession(trigger)
            .setView(emotionsView)
            .setMale(true)
            .setCallback(speechListener);

        // Only the MSC engine gets a text, and that text is a WAV path built from a room key.
        // Group rooms use their raw room id as the key, and every other room uses
        // `RoomUtils.getRoomDisplayName` of the id.
        if (engine.equals(RecognitionEngine.TYPE_MSC)) {
            String roomId = item instanceof GroupRoom ? item.getRoomId() : RoomUtils.getRoomDisplayName(item.getRoomId());
            builder.setText(FileUtils.createWavPath(roomId));
        }

        SpeechManager.getInstance().startRecognition(engine, builder.build());
    }

    @Override
    protected void sendMessage(final String source, final String text, final String extra, final EmotionsView.Emotion emotion, final SendCallback callback) {
        // `onSend` fires before either send path starts, so it marks the attempt and not a
        // successful delivery.
        if (callback != null) {
            callback.onSend();
        }

        // The sequence is taken before branching, so the DJ path and the server path both stamp
        // the bubble the same way.
        setTimestamp(BubbleService.nextSequence());

        if (isBot()) {
            // The DJ bot treats the text as a search query. Only a non-null, non-empty result is
            // pushed as a playlist and starts the floating player, so a search with no hits does
            // nothing visible.
            YouTubeVideoRepository.getInstance().searchVideos(text, null, new YouTubeVideoRepository.VideoListCallback() {
                @Override
                public void onVideosLoaded(ArrayList<YouTubeVideo> videos) {
                    if (videos != null && !videos.isEmpty()) {
                        BotType.BOT_DJ.sendPlaylistNow(null, videos, null);
                        FloatingPlayer.startPlayer(OneTalkApplication.getInstance(), videos);
                    }
                }
            });

            // uplink
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String messageId = BotType.BOT_DJ.sendMessage(text, null, extra, null);
                    if (service != null) {
                        service.onDelete(messageId, extra);
                    }
                }
            });
        } else {
            // `Character.toChars` turns the emotion's code point into one char, or a surrogate
            // pair for code points above 0xFFFF, and that is appended to the text. With no emotion
            // the text is sent unchanged.
            final String finalText = emotion != null
                ? text + new String(Character.toChars(emotion.getCodePoint()))
                : text;

            OneTalkServer.sendMessage(item.getRoomId(), finalText, extra, null, null, new OneTalkServer.ReplyCallback() {
                @Override
                public void onResult(int code, Object response) {
                    try {
                        // A non-String or null response leaves `messageId` null, and the 404
                        // branch below then does nothing.
                        String messageId = (response != null && response instanceof String) ? (String) response : null;
                        // Only code 404 leads to any action, and every other code falls through to
                        // `default` and is ignored.
                        switch (code) {
                            case 404:
                                // `arg` is a final copy of `messageId` so the anonymous Runnable
                                // below can capture it.
                                final String arg;
                                if (!TextUtils.isEmpty(messageId)) {
                                    // The four `err_` strings count as failures and are ignored.
                                    // Any other non-empty value is taken as a stored message id:
                                    // `service.onRemove` is called with `extra`, and the stored
                                    // message's audio is reported with the source, the text and
                                    // the emotion name.
                                    switch (messageId) {
                                        case "err_timeout":
                                        case "err_failed_bad_request":
                                        case "err_failed":
                                        case "err_api_invalid":
                                            break;
                                        default:
                                            arg = messageId;
                                            BackgroundExecutor2.getInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (service != null) {
                                                        service.onRemove(extra);
                                                    }

                                                    // report ext message
                                                    Message2 message = DatabaseHelper.getInstance().getMessage(arg);
                                                    if (message != null) {
                                                        MessageApi.reportExtMessageLog(message.getAudio(), source, text,
                                                            emotion != null ? emotion.name() : null);
                                                    }
                                                }
                                            });
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception igore) {

                    }
                }
            }, null);
        }

        // This runs right after dispatch and does not wait for the search, the send or the server
        // reply.
        if (service != null) {
            service.onMessage(item);
        }
    }

    @Override
    public void openChatPage() {
        Intent action;
        // Both branches build the same launch intent with the room id as `focus_id`, and only the
        // target page differs.
        if (isBot()) {
            action = new Intent("action_launch_page");
            action.putExtra("page", MainActivity.Page.PAGE_BOT);
            action.putExtra("focus_id", getId());
        } else {
            action = new Intent("action_launch_page");
            action.putExtra("page", MainActivity.Page.PAGE_CHAT);
            action.putExtra("focus_id", getId());
        }
        action.setClass(OneTalkApplication.getInstance(), MainActivity.class);
        // `NEW_TASK` is needed because the activity is started from the application context rather
        // than from an activity.
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentHelper.startIntentSafely(action);
    }

    @Override
    public void refreshItem(Object... params) {
        try {
            // Room ids are reloaded with `getRoom` and all other ids with `getUser`. Any exception
            // along the way is caught and printed, so a failed refresh leaves the shown avatar as
            // it was.
            if (RoomUtils.isRoomId(item.getRoomId())) {
                this.item = DatabaseHelper.getInstance().getRoom(item.getRoomId());
            } else {
                this.item = DatabaseHelper.getInstance().getUser(item.getRoomId());
            }
            Glide.with(OneTalkApplication.getInstance()).load(this.item.getPhoto()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(avatarImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ImAppHelper.ImApp getSource() {
        return item.getChannelType();
    }

    @Override
    public String getSourceName() {
        ImAppHelper.ImApp source = getSource();
        // A room with no channel type yields a null source name.
        return source != null ? source.getDisplayName() : null;
    }

    @Override
    public String getId() {
        return item.getRoomId();
    }

    @Override
    public boolean isHighlighted(Object item) {
        // This bubble never reports an item as highlighted.
        return false;
    }

    @Override
    public Object getItem() {
        return this.item;
    }

    @Override
    protected String getTitle2() {
        return AccountNameUtils.getGroupName(this.item);
    }

    @Override
    protected String getSubtitle() {
        String subtitle = "";
        try {
            // For room ids, the subtitle is the display name of the sender of the newest message,
            // which is the last in the list. Any failure, such as an empty list giving index -1,
            // falls back to the group title. Other rooms use their own display name, and an
            // exception in either branch returns "".
            if (isBot2()) {
                try {
                    List<Message2> messages = getRecentMessages();
                    int last = messages.size() - 1;
                    Message2 item = messages.get(last);
                    subtitle = DatabaseHelper.getInstance().getUser(item.getSender()).getDisplayName();
                } catch (Exception e) {
                    subtitle = getTitle2();
                }
            } else {
                subtitle = item.getDisplayName();
            }
        } catch (Exception ignore) {

        }
        return subtitle;
    }

    @Override
    protected boolean isBot2() {
        return RoomUtils.isRoomId(item.getRoomId());
    }

    @Override
    protected List<Message2> getRecentMessages() {
        // The preview window size comes from `PermissionHelper.getMsgListSize`.
        return loadRecentMessages(PermissionHelper.getMsgListSize());
    }

    @Override
    protected List<Message2> loadRecentMessages(int offset) {
        // The same key mapping is used as for the WAV path, except that here it is chosen by
        // `RoomUtils.isRoomId` on the id rather than by room class.
        String roomId = RoomUtils.isRoomId(item.getRoomId())
            ? item.getRoomId()
            : RoomUtils.getRoomDisplayName(item.getRoomId());

        List<Message2> messages = DatabaseHelper.getInstance().getMessagesForRoom(roomId);

        List<Message2> items = new ArrayList<>();
        if (messages != null) {
            if (!messages.isEmpty()) {
                int size = messages.size();
                // Keeps the newest `offset` messages in stored order. For example, with size 10
                // and offset 3, `end` is 3 and `start` is 7, so indices 7 to 9 are copied. An
                // offset of the list size or more copies everything. An offset of 0 or less gives
                // an empty list, because `start` is then at or past `size`.
                int end = size < offset ? size : offset;
                int start = size - end;
                for (int i = start; i < size; i++) {
                    items.add(messages.get(i));
                }
            }
        }
        return items;
    }

    @Override
    protected void markMessageRead(final Message2 item, final DatabaseHelper.ResultCallback callback) {
        if (item != null) {
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // A null message is ignored. Otherwise the message's uuid goes to
                    // `clearRoomMessages` on the background executor, and the callback is handed
                    // through unchanged.
                    DatabaseHelper.getInstance().clearRoomMessages(item.getUuid(), callback);
                }
            });
        }
    }

    @Override
    protected PendingAction createMessageItem(Message2 item, PendingAction.ExpiryListener expiryListener) {
        String text = "";
        // The default of 2 retries survives only for audio-only and image-only messages, and every
        // other type resets it to 0.
        int retries = 2;
        Context context = OneTalkApplication.getInstance();
        PendingAction action = new PendingAction(expiryListener);
        switch (item.getType2()) {
            case TYPE_TEXT:
                text = item.getText();
                retries = 0;
                break;
            case TYPE_AUDIO:
                // Audio messages prefer their transcription, and the plain text is used only when
                // no transcription exists.
                text = !TextUtils.isEmpty(item.getAudioText()) ? item.getAudioText() : item.getText();
                retries = 0;
                break;
            case TYPE_AUDIO_ONLY:
                text = context.getString(R.string.onlyVoice_main);
                break;
            case TYPE_IMAGE_ONLY:
                text = context.getString(R.string.onlyImg_main);
                break;
            case TYPE_YOUTUBE_VIDEO:
                text = context.getString(R.string.song_share_main_content_fri);
                ArrayList<YouTubeVideo> videos = item.getYoutubeVideos();
                if (videos != null && !videos.isEmpty()) {
                    // The first video's title is appended directly after the share string, and an
                    // empty or null video list leaves only the string.
                    text += videos.get(0).getTitle();
                }
                retries = 0;
                break;
            default:
                retries = 0;
                text = "";
                break;
        }
        // Every preview gets the emotion glyph appended. The key is the subtitle, which may hit
        // the database for room ids.
        String value = text + item.getEmotionGlyph();
        action.setKey(getSubtitle());
        action.setValue(value);
        action.setRetries(retries);
        return action;
    }

    @Override
    public AnalyticsEvents.EventLabel getReportTarget() {
        // The DJ bot always reports as `TARGET_DJ`, and other rooms report the id of their channel
        // type.
        return isBot() ? AnalyticsEvents.EventLabel.TARGET_DJ : getSource().getReportId();
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // ignore
    }

    public boolean isBot() {
        boolean isBot = false;
        try {
            // Any exception from `isDjBot` is treated as "not the DJ bot", which sends messages
            // through the server path.
            isBot = BotManager.isDjBot(item.getRoomId());
        } catch (Exception igonre) {

        }
        return isBot;
    }
}
