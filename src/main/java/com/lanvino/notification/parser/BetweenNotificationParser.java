/*
 * Reduces each notification to one message credited to the app itself. The sender is the app's
 * display name, the group is cleared and the conversation key equals the sender, so every
 * notification from this app maps to the same single conversation. The message is the first line
 * of EXTRA_TEXT_LINES when that array is non-empty, and EXTRA_TEXT otherwise. Parcel handling is
 * passed to the superclass.
 */
package com.lanvino.notification.parser;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class BetweenNotificationParser extends CrossAppContact {

    @Override
    protected void parseNotification() {
        Object textObject = extras.get(Notification.EXTRA_TEXT);
        String text = textObject != null ? textObject.toString() : null;

        Object textLinesObject = extras.get(Notification.EXTRA_TEXT_LINES);
        CharSequence[] textLines = textLinesObject != null ? (CharSequence[]) textLinesObject : null;

        groupName = null;
        senderName = ImAppHelper.ImApp.BETWEEN.getDisplayName();
        // For example, text lines {"hi", "yo"} give "hi" and the rest are ignored. An empty or
        // absent array falls back to the plain text, which may be null.
        if (textLines != null && textLines.length > 0) {
            messageText = textLines[0].toString();
        } else {
            messageText = text;
        }
        conversationKey = senderName;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.BETWEEN;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Package-private no-argument constructor, which NotificationParserFactory.create calls.
     */
    BetweenNotificationParser() {

    }

    public BetweenNotificationParser(StatusBarNotification statusBarNotification) {
        super(statusBarNotification);
    }

    private BetweenNotificationParser(Parcel in) {
        super(in);
    }

    /**
     * Required by Android's Parcelable contract so a Parcel can rebuild this subclass.
     */
    public static final Parcelable.Creator<BetweenNotificationParser> CREATOR = new Parcelable.Creator<BetweenNotificationParser>() {
        @Override
        public BetweenNotificationParser createFromParcel(Parcel source) {
            return new BetweenNotificationParser(source);
        }

        @Override
        public BetweenNotificationParser[] newArray(int size) {
            return new BetweenNotificationParser[size];
        }
    };
}
