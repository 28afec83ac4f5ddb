/*
 * Splits a chat notification into sender, group and message. Text of the form "name: message"
 * marks a group chat named by the title; any other text is a one-to-one message from the title.
 * Notifications without text are skipped.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class SkypeParser extends CrossAppContact {

    SkypeParser() {}

    public SkypeParser(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    protected void parseNotification() {
        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = (textObj != null) ? textObj.toString() : null;

        // Returning here leaves every field unset, including the conversation key.
        if (text == null) {
            return;
        }

        // Only a colon followed by a space counts, so "Ann：hi" without the space is read as
        // one-to-one.
        if (text.contains("\uFF1A ") || text.contains(": ")) { // group chat
            // The full-width separator is normalised so the single indexOf(": ") below finds it.
            // trim then removes the space left after the colon, so "Ann: hi" gives "Ann" and "hi".
            text = text.replace("\uFF1A ", ": ");

            groupName = title;
            senderName = text.substring(0, text.indexOf(": ")).trim();
            messageText = text.substring(text.indexOf(": ") + 1, text.length()).trim();
        } else { // 1-1 chat
            senderName = title;
            groupName = null;
            messageText = text;
        }

        // The group name keys group chats and the sender keys one-to-one chats.
        conversationKey = (groupName != null) ? groupName : senderName;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.SKYPE;
    }

    public static final Parcelable.Creator<SkypeParser> CREATOR =
            new Parcelable.Creator<SkypeParser>() {
                @Override
                public SkypeParser createFromParcel(Parcel in) {
                    return new SkypeParser(in);
                }

                @Override
                public SkypeParser[] newArray(int size) {
                    return new SkypeParser[size];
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

    private SkypeParser(Parcel in) {
        super(in);
    }
}
