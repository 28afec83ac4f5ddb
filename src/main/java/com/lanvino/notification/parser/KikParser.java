/*
 * Splits a chat notification into sender, group and message. Text of the form "name: message"
 * marks a group chat named by the title; any other text is a one-to-one message from the title.
 * Notifications with no text, or with the one excluded title, are skipped.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class KikParser extends CrossAppContact {

    KikParser() {}

    public KikParser(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    protected void parseNotification() {
        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = (textObj != null) ? textObj.toString() : null;
        // Returning here leaves every field unset, including the conversation key.
        if (text == null || "Kik Team".equals(title)) {
            return;
        }

        // Only a colon followed by a space counts, so "Ann：hi" without the space is treated as a
        // one-to-one message.
        if (text.contains("\uFF1A ") || text.contains(": ")) { // group chat
            // Normalising the full-width separator lets the single indexOf(": ") below find it.
            text = text.replace("\uFF1A ", ": ");

            groupName = title;
            senderName = text.substring(0, text.indexOf(": ")).trim();
            // The cut after the colon keeps the space, and trim removes it, so "Ann: hi there"
            // gives the sender "Ann" and the message "hi there".
            messageText = text.substring(text.indexOf(": ") + 1, text.length()).trim();
        } else { // 1-1 chat
            senderName = title;
            groupName = null;
            messageText = text;
        }

        conversationKey = (groupName != null) ? groupName : senderName;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.KIK;
    }

    public static final Parcelable.Creator<KikParser> CREATOR =
            new Parcelable.Creator<KikParser>() {
                @Override
                public KikParser createFromParcel(Parcel in) {
                    return new KikParser(in);
                }

                @Override
                public KikParser[] newArray(int size) {
                    return new KikParser[size];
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

    private KikParser(Parcel in) {
        super(in);
    }
}
