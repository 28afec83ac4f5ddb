/*
 * Turns a chat notification's title, text and conversation title into sender, message, group and
 * conversation key. A conversation title marks a group: it becomes both the group name and the
 * key, and the sender is taken from the title or, failing that, from the first word of the text.
 * Without a conversation title the notification is one-to-one and is keyed by the title as sender.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class HangoutsParser extends CrossAppContact {

    HangoutsParser() {}

    public HangoutsParser(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    protected void parseNotification() {
        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = (textObj != null) ? textObj.toString() : null;
        Object conversationTitleObj = extras.get("android.conversationTitle");
        String conversationTitle =
                (conversationTitleObj != null) ? conversationTitleObj.toString() : null;

        // A missing title leaves every field unset, including the conversation key.
        if (title != null) {
            if (conversationTitle != null) {
                groupName = conversationTitle;
                conversationKey = groupName;

                // The sender is whatever follows the last colon in the title, so "Team：Bob" gives
                // "Bob". The full-width colon is tried before the ASCII one.
                if (title.contains("\uFF1A")) {
                    senderName = title.substring(title.lastIndexOf("\uFF1A") + 1, title.length()).trim();
                    messageText = text;
                } else if (title.contains(":")) {
                    senderName = title.substring(title.lastIndexOf(":") + 1, title.length()).trim();
                    messageText = text;
                } else if (text != null && text.indexOf(" ") >= 0) {
                    senderName = text.substring(0, text.indexOf(" ")).trim();
                    messageText = text.substring(text.indexOf(" ") + 1, text.length()).trim();
                }
            } else {
                senderName = title;
                messageText = text;
                groupName = null;
                conversationKey = senderName;
            }
        }
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.HANGOUTS;
    }

    public static final Parcelable.Creator<HangoutsParser> CREATOR =
            new Parcelable.Creator<HangoutsParser>() {
                @Override
                public HangoutsParser createFromParcel(Parcel in) {
                    return new HangoutsParser(in);
                }

                @Override
                public HangoutsParser[] newArray(int size) {
                    return new HangoutsParser[size];
                }
            };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private HangoutsParser(Parcel in) {
        super(in);
    }
}
