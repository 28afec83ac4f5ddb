/*
 * Runs a floating speech bubble for one contact of another messenger. The constructor draws the
 * contact's avatar and app icon, speech input starts recognition through SpeechManager, and
 * replies go out through the contact's sendText. The contact's own message list is the only store:
 * refreshItem appends incoming notifications, addCrossAppMessage tells whether a notification is
 * already held, loadRecentMessages reads the tail of the list, and markMessageRead removes
 * entries. The item field is set only in the constructor and is shared by every method.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.guard.RecognitionEngine;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.guard.Triggers;
import com.lanvino.Utils.speech.model.RecognitionRequestBuilder;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.PendingAction;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

/**
 * A speech bubble for a conversation of another messenger. Replies go back through the reply
 * action of that app's notification, and its messages live only on the contact.
 */
public class ConversationBubble extends SpeechBubbleWindow {
    private CrossAppContact item;

    public ConversationBubble(CrossAppContact item, TextSink textSink, EmotionsView emotionsView, WindowParams wp) {
        super(textSink, emotionsView, wp);
        this.item = item;

        // Without the notification's picture the placeholder colour of the contact is shown.
        if (item.getAvatar() != null) {
            avatarImage.setImageBitmap(item.getAvatar());
        } else {
            avatarImage.setImageDrawable(new ColorDrawable(item.getAvatarColor()));
        }
        smallIconArea.setVisibility(android.view.View.VISIBLE);
        smallIcon.setIcon(item.getImApp().getNotiLabel());
    }

    @Override
    protected void setTriggerType(Triggers.Trigger trigger) {
        // The engine picked here also decides below whether the builder gets a WAV path.
        RecognitionEngine engine = SpeechManager.getInstance().getRecognitionEngine(false);

        RecognitionRequestBuilder builder = new RecognitionRequestBuilder()
            .setSession(trigger)
            .setView(emotionsView)
            .setMale(true)
            .setCallback(speechListener);

        // Only the MSC engine gets a WAV path.
        if (engine.equals(RecognitionEngine.TYPE_MSC)) {
            builder.setText(FileUtils.createWavPath(item.getId()));
        }

        SpeechManager.getInstance().startRecognition(engine, builder.build());
    }

    /**
     * The reply is kept on the contact once the other app took it. Voice cannot be sent there, so
     * the voice file is dropped either way.
     */
    @Override
    protected void sendMessage(String source, String text, final String extra, EmotionsView.Emotion emotion, SendCallback callback) {
        if (callback != null) {
            // onSend is called before anything is sent, so the caller hears of the send at once,
            // not when it succeeds.
            callback.onSend();
        }

        setTimestamp(BubbleService.nextSequence());

        // Character.toChars handles code points above U+FFFF; text "hi" with an emotion at U+1F600
        // becomes "hi" followed by a two-char surrogate pair.
        final String finalText = emotion != null
            ? text + new String(Character.toChars(emotion.getCodePoint()))
            : text;
        // The message carries the localised "you" label as its sender, and it reaches
        // appendMessage only in onSuccess.
        final Message2 message = item.addMessage(
            OneTalkApplication.getInstance().getString(R.string.bubbles_title_you), finalText, null);

        item.sendText(finalText, new CrossAppContact.ChatBubbleListener() {
            @Override
            public void onSuccess() {
                item.appendMessage(message);
                if (service != null) {
                    // service may be null, so every use of it is guarded.
                    service.onMessage(item);
                }
            }

            @Override
            public void onError(Exception e) {
                // The error toast fills the localised pattern with the source app's name.
                showToast(String.format(OneTalkApplication.getInstance().getString(R.string.bubble_error_onlyOnce),
                    getSourceName()));
            }
        });

        if (service != null) {
            // onRemove runs as soon as sendText has been called, not when it finishes, which is
            // why the voice file goes whatever the outcome.
            service.onRemove(extra);
        }
    }

    /**
     * Opens the conversation through the notification, or else the app itself.
     */
    @Override
    public void openChatPage() {
        try {
            // Any exception lands in the catch, including a null reference, notification or
            // contentIntent and a cancelled PendingIntent.
            PendingIntent contentIntent = item.getOriginalReference().getNotification().contentIntent;
            contentIntent.send();
        } catch (Exception e) {
            Context context = OneTalkApplication.getInstance();
            // getLaunchIntentForPackage gives null when the app has no launcher entry, and then
            // nothing opens; NEW_TASK is needed because the context is the application, not an
            // activity.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(getSource().getPackageName());
            if (launch != null) {
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentHelper.startIntentSafely(launch);
            }
        }
    }

    /**
     * Takes in a newer notification of this conversation: its reply action and its message.
     */
    @Override
    public void refreshItem(Object... params) {
        for (Object param : params) {
            // Every param is cast to CrossAppContact, so any other type throws ClassCastException.
            CrossAppContact contact = (CrossAppContact) param;
            // A null reference keeps the older reply action instead of clearing it.
            if (contact.getReference() != null) {
                item.setReference(contact.getReference());
            }
            item.appendMessage(item.addMessage(contact.getSenderName(), contact.getMessage(), null));
        }
    }

    /**
     * True when the contact's message is the one this bubble received last; its newer reply action
     * is kept.
     */
    @Override
    public boolean addCrossAppMessage(CrossAppContact contact) {
        List<Message2> messages = item.getMessages();
        // With no messages nothing can be held, so the answer is false.
        if (messages == null || messages.isEmpty()) {
            return false;
        }
        Message2 last = messages.get(messages.size() - 1);
        // Only the last message is compared, by sender and text; TextUtils.equals counts two nulls
        // as equal, so the same text sent again right after is seen as already held.
        boolean held = TextUtils.equals(last.getSender(), contact.getSenderName())
            && TextUtils.equals(last.getText(), contact.getMessage());
        if (held && contact.getReference() != null) {
            item.setReference(contact.getReference());
        }
        return held;
    }

    public void clearMessages() {
        // The list becomes null; every reader in this class checks for null before using it.
        item.setMessages(null);
        markSent();
    }

    @Override
    public ImAppHelper.ImApp getSource() {
        return item.getImApp();
    }

    @Override
    public String getId() {
        return item.getId();
    }

    @Override
    public Object getItem() {
        return item;
    }

    @Override
    protected String getTitle2() {
        // For a group the title is the group name and the subtitle the sender, while for a single
        // contact both show the sender name.
        return item.isGroup() ? item.getGroupName() : item.getSenderName();
    }

    @Override
    protected String getSubtitle() {
        return item.getSenderName();
    }

    @Override
    protected boolean isBot2() {
        return item.isGroup();
    }

    @Override
    protected List<Message2> getRecentMessages() {
        return loadRecentMessages(PermissionHelper.getMsgListSize());
    }

    /**
     * The last offset messages of the contact, in stored order.
     */
    @Override
    protected List<Message2> loadRecentMessages(int offset) {
        List<Message2> items = new ArrayList<>();
        List<Message2> messages = item.getMessages();
        if (messages != null && offset > 0) {
            // With 10 messages and offset 3 this copies subList(7, 10), the last three; with
            // offset 20, max(0, -10) is 0, so all ten. The copy lets the contact's list change
            // without touching the returned one.
            items.addAll(messages.subList(Math.max(0, messages.size() - offset), messages.size()));
        }
        return items;
    }

    /**
     * Removes the message from the contact; it is stored nowhere else.
     */
    @Override
    protected void markMessageRead(Message2 message, DatabaseHelper.ResultCallback callback) {
        if (item.getMessages() != null) {
            // List.remove(Object) takes out the first entry equal to the message.
            item.getMessages().remove(message);
        }
        if (callback != null) {
            // The callback gets this status and the message's uuid even when the message was not
            // in the list.
            callback.onResult(DatabaseHelper.STATUS_MESSAGE_AUDIO_FLAG_UPDATED, message.getUuid());
        }
    }

    @Override
    protected PendingAction createMessageItem(Message2 message, PendingAction.ExpiryListener expiryListener) {
        PendingAction action = new PendingAction(expiryListener);
        action.setKey(message.getSender());
        // The key is the sender, and the value is the text with the emotion glyph appended.
        action.setValue(message.getText() + message.getEmotionGlyph());
        return action;
    }

    @Override
    public AnalyticsEvents.EventLabel getReportTarget() {
        return getSource().getReportId();
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // ignore
    }
}
