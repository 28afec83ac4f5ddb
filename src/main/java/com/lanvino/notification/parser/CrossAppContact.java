/*
 * Turns another messenger's posted notification into a conversation that can be shown and
 * answered. The notification constructor copies the extras, tags, ticker, large icon and post
 * time, then calls the subclass's parseNotification, which must fill groupName, senderName,
 * conversationKey and messageText from those fields. Only the parsed and display fields cross a
 * Parcel; extras, tag, groupTag and ticker do not, so a contact rebuilt from a Parcel cannot be
 * parsed again. Replies go through sendText, which fires the reply action of the current
 * reference. Messages build up through appendMessage or setMessages, and getRecentMessages trims
 * them to the bubble's list size.
 */
package com.lanvino.notification.parser;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.db.columns.BubbleColumns;
import com.lanvino.model.Labeled;
import com.lanvino.model.Message2;
import com.lanvino.model.RemoteInputData;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation read from another messenger's notification. Subclasses parse the notification
 * extras into groupName, senderName, conversationKey and messageText; the reply goes back through
 * the notification's reply action (the reference).
 */
public abstract class CrossAppContact implements Parcelable, Labeled {

    /**
     * What NotificationListener does with a parsed notification.
     */
    public enum BubbleType {
        SHOW_BUBBLE,
        GET_REFERENCE_AND_SHOW,
        UPDATE_REFERENCE,
        DIALOG_CONTENT_INVISIBLE
    }

    /**
     * Result of a reply sent through the reference.
     */
    public interface ChatBubbleListener {
        void onSuccess();

        void onError(Exception e);
    }

    /**
     * Set only by the notification constructor and never parceled, so it stays null in a contact
     * read from a Parcel or made by the no-argument constructor.
     */
    protected Bundle extras;
    protected String tag;
    protected String groupTag;
    protected String ticker;
    protected String groupName;
    protected String senderName;
    protected String conversationKey;
    protected String messageText;
    protected String stickerUrl;
    protected BubbleType bubbleType;

    /**
     * Null when the notification had no free-form reply action; sendText and getRemoteInputs read
     * it, and setReference can swap in another notification later.
     */
    private StatusBarNotification reference;
    private StatusBarNotification originalReference;
    private Bitmap avatar;
    private String avatarUrl;
    private String photo;
    /**
     * Starts as NORMAL; writeToParcel also writes NORMAL for a null status, so null never survives
     * a round trip.
     */
    private BubbleColumns.BubbleStatus status = BubbleColumns.BubbleStatus.NORMAL;
    private boolean shared;
    private long timestamp;
    private String previewText;
    private int messageType;
    private int messageStatus;
    private int unreadCount;
    /**
     * Stays null until appendMessage or setMessages sets it; getRecentMessages treats null as an
     * empty history.
     */
    private List<Message2> messages;

    /**
     * Used by subclasses' no-argument constructors; nothing is parsed, and every field except
     * status keeps its Java default.
     */
    CrossAppContact() {
    }

    /**
     * Copies what the parsers read from the notification, then parses it. The notification is the
     * reference only when it carries a reply action.
     */
    CrossAppContact(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        extras = notification.extras;
        tag = sbn.getTag();
        groupTag = notification.getGroup();
        ticker = notification.tickerText != null ? notification.tickerText.toString() : null;
        originalReference = sbn;
        // Without a free-form reply action there is nothing to answer through, so reference stays
        // null while originalReference still keeps the notification.
        reference = findReplyAction(notification) != null ? sbn : null;
        // On newer platforms the large icon can be an Icon rather than a Bitmap; anything that is
        // not a Bitmap, or a missing icon, leaves avatar null.
        Object largeIcon = extras.get(Notification.EXTRA_LARGE_ICON);
        avatar = largeIcon instanceof Bitmap ? (Bitmap) largeIcon : null;
        timestamp = sbn.getPostTime();
        // Runs last, so extras, tag and ticker are already set. It runs inside this super
        // constructor, before the subclass's own field initializers and constructor body, so a
        // parser should only write the protected fields declared here.
        parseNotification();
    }

    /**
     * Read order must match writeToParcel.
     */
    CrossAppContact(Parcel in) {
        groupName = in.readString();
        senderName = in.readString();
        conversationKey = in.readString();
        messageText = in.readString();
        stickerUrl = in.readString();
        // The enum is carried by its name, null for no type. valueOf throws
        // IllegalArgumentException for a name that no constant has.
        String type = in.readString();
        bubbleType = type != null ? BubbleType.valueOf(type) : null;
        reference = in.readParcelable(StatusBarNotification.class.getClassLoader());
        originalReference = in.readParcelable(StatusBarNotification.class.getClassLoader());
        avatar = in.readParcelable(Bitmap.class.getClassLoader());
        avatarUrl = in.readString();
        photo = in.readString();
        status = BubbleColumns.BubbleStatus.fromValue(in.readInt());
        shared = in.readByte() != 0;
        timestamp = in.readLong();
        previewText = in.readString();
        messageType = in.readInt();
        messageStatus = in.readInt();
        unreadCount = in.readInt();
        // The flag byte written before the list keeps null and empty apart: a null history reads
        // back as null, and an empty list reads back as an empty list.
        messages = in.readByte() != 0 ? in.createTypedArrayList(Message2.CREATOR) : null;
    }

    protected abstract void parseNotification();

    public abstract ImAppHelper.ImApp getImApp();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupName);
        dest.writeString(senderName);
        dest.writeString(conversationKey);
        dest.writeString(messageText);
        dest.writeString(stickerUrl);
        dest.writeString(bubbleType != null ? bubbleType.name() : null);
        dest.writeParcelable(reference, flags);
        dest.writeParcelable(originalReference, flags);
        dest.writeParcelable(avatar, flags);
        dest.writeString(avatarUrl);
        dest.writeString(photo);
        // Must be read back with BubbleStatus.fromValue, as the Parcel constructor does.
        dest.writeInt(status != null ? status.getValue() : BubbleColumns.BubbleStatus.NORMAL.getValue());
        dest.writeByte((byte) (shared ? 1 : 0));
        dest.writeLong(timestamp);
        dest.writeString(previewText);
        dest.writeInt(messageType);
        dest.writeInt(messageStatus);
        dest.writeInt(unreadCount);
        // One flag byte first, then the typed list only when the history is non-null; this must
        // match the read at the end of the Parcel constructor.
        dest.writeByte((byte) (messages != null ? 1 : 0));
        if (messages != null) {
            dest.writeTypedList(messages);
        }
    }

    /**
     * Package name and conversation key, joined by a comma like ChatRoom's label.
     */
    @Override
    public String getLabel() {
        // For conversationKey "Ann" the label is the package name, a comma, then "Ann". A null key
        // is concatenated as the text "null".
        return getImApp().getPackageName() + ',' + conversationKey;
    }

    /**
     * A parsed conversation with a message or a sticker.
     */
    public boolean isValid() {
        // For example, a key with an empty text but a sticker URL is valid; an empty key is
        // invalid whatever the message holds.
        return !TextUtils.isEmpty(conversationKey)
                && (!TextUtils.isEmpty(messageText) || !TextUtils.isEmpty(stickerUrl));
    }

    public BubbleType getBubbleType() {
        return bubbleType;
    }

    public boolean shouldShowBubble() {
        // A contact whose getImApp returns null never gets a bubble.
        return getImApp() != null && getImApp().isActive();
    }

    /**
     * The only dialog is LINE's hidden-content explanation, shown until the user turns it off.
     */
    public boolean shouldShowDialog() {
        return getImApp() == ImAppHelper.ImApp.LINE
                && AppPreferences.getInstance().isDialogBubbleContentInvisibleShowAgainLine();
    }

    public String getId() {
        return conversationKey;
    }

    /**
     * Changes the key that getLabel, later addMessage calls and the avatar file name are built
     * from.
     */
    public void setId(String id) {
        conversationKey = id;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isGroup() {
        // Both a null and an empty group name count as a one-to-one chat.
        return !TextUtils.isEmpty(groupName);
    }

    public String getMessage() {
        return messageText;
    }

    public void setMessage(String message) {
        messageText = message;
    }

    public StatusBarNotification getReference() {
        return reference;
    }

    public void setReference(StatusBarNotification reference) {
        this.reference = reference;
    }

    /**
     * The notification this contact was parsed from, with or without a reply action.
     */
    public StatusBarNotification getOriginalReference() {
        return originalReference;
    }

    /**
     * Inputs of the reference's reply action, or null without one.
     */
    public List<RemoteInputData> getRemoteInputs() {
        // The action is looked up again on each call, so after setReference the inputs come from
        // the new notification.
        NotificationCompat.Action action = reference != null ? findReplyAction(reference.getNotification()) : null;
        if (action == null) {
            return null;
        }
        List<RemoteInputData> inputs = new ArrayList<>();
        // findReplyAction only returns an action whose inputs array is non-null, so this loop
        // never gets a null array.
        for (RemoteInput input : action.getRemoteInputs()) {
            inputs.add(new RemoteInputData(input));
        }
        return inputs;
    }

    /**
     * Null after the history was cleared.
     */
    public List<Message2> getMessages() {
        return messages;
    }

    public void setMessages(List<Message2> messages) {
        this.messages = messages;
    }

    /**
     * The last messages, as many as the bubble message-list size; never null.
     */
    public List<Message2> getRecentMessages() {
        List<Message2> recent = new ArrayList<>();
        if (messages != null) {
            // With 10 messages and a list size of 3, start is 7 and messages 7 to 9 are copied;
            // with 2 messages, start is 0 and both are copied. The result is a new list, so adding
            // to it or removing from it leaves messages unchanged.
            int start = Math.max(0, messages.size() - PermissionHelper.getMsgListSize());
            recent.addAll(messages.subList(start, messages.size()));
        }
        return recent;
    }

    /**
     * Builds a message of this conversation without storing it; appendMessage stores it.
     */
    public Message2 addMessage(String sender, String text, String audio) {
        Message2 message = new Message2();
        message.setRoomId(conversationKey);
        message.setSender(sender);
        message.setText(text);
        message.setAudio(audio);
        // Stamped with the device clock in milliseconds at the moment the message is built.
        message.setCtime(System.currentTimeMillis());
        return message;
    }

    public void appendMessage(Message2 message) {
        // Creates the list on the first append, so a cleared (null) history starts again from
        // empty.
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(message);
    }

    /**
     * Answers through the reply action of the reference, filling every input with the text.
     */
    public void sendText(String text, ChatBubbleListener listener) {
        try {
            // A null reference, or one without a reply action, throws here; the catch below passes
            // that failure to onError.
            NotificationCompat.Action action = findReplyAction(reference.getNotification());
            RemoteInput[] inputs = action.getRemoteInputs();
            Bundle results = new Bundle();
            // Every input gets the same text under its own result key, so actions with several
            // inputs are all filled.
            for (RemoteInput input : inputs) {
                results.putCharSequence(input.getResultKey(), text);
            }
            Intent intent = new Intent();
            // addResultsToIntent packs the results into the intent. send then merges that intent
            // into the action's PendingIntent, which throws if the PendingIntent was cancelled.
            RemoteInput.addResultsToIntent(inputs, intent, results);
            action.getActionIntent().send(OneTalkApplication.getInstance(), 0, intent);
            // Success only means the PendingIntent was sent. The code gets no confirmation that
            // the other app delivered the reply.
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public BubbleColumns.BubbleStatus getStatus() {
        return status;
    }

    public void setStatus(BubbleColumns.BubbleStatus status) {
        this.status = status;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * Stored picture path (kept for blocked contacts).
     */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * The notification's large icon.
     */
    public Bitmap getAvatar() {
        return avatar;
    }

    /**
     * Path of the avatar picture; the large icon is saved to a file the first time it is asked for.
     */
    public String getAvatarUrl() {
        // The file is written at most once while its path is kept. If savePng returns null, the
        // save is tried again on the next call.
        if (avatarUrl == null && avatar != null) {
            avatarUrl = FileUtils.savePng(avatar, FileUtils.getPngPath(getImApp(), conversationKey + "_avatar"));
        }
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Placeholder colour picked from the shown name.
     */
    public int getAvatarColor() {
        // Groups are coloured by the group name and one-to-one chats by the sender, so every
        // bubble of a conversation gets the same colour.
        return ImAppHelper.getBubbleColor(isGroup() ? groupName : senderName);
    }

    public String getPreviewText() {
        return previewText;
    }

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Sort key: the post time, then sequence values handed out by the bubble lists.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The first action with a free-form remote input, looking at the wearable actions first.
     */
    private static NotificationCompat.Action findReplyAction(Notification notification) {
        // The wearable actions are copied into a new list, so appending the regular actions does
        // not touch the extender's own list; the wearable ones stay first in the search order.
        List<NotificationCompat.Action> actions = new ArrayList<>(new NotificationCompat.WearableExtender(notification).getActions());
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            actions.add(NotificationCompat.getAction(notification, i));
        }
        for (NotificationCompat.Action action : actions) {
            RemoteInput[] inputs = action.getRemoteInputs();
            if (inputs != null) {
                for (RemoteInput input : inputs) {
                    // Inputs limited to fixed choices are skipped; the first action with any
                    // free-form input wins, even if it also has other inputs.
                    if (input.getAllowFreeFormInput()) {
                        return action;
                    }
                }
            }
        }
        return null;
    }
}
