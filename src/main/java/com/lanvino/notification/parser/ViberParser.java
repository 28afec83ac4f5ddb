/*
 * Parses a chat notification from the first line of its text. "name: message" text marks a group
 * chat named by the title. Other text is taken as a one-to-one message only when the tag is not
 * "like" and the text does not mention the title. Anything else is skipped with every field left
 * unset.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class ViberParser extends CrossAppContact {

    ViberParser() {}

    public ViberParser(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    protected void parseNotification() {
        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = (textObj != null) ? textObj.toString() : null;

        if (text == null) {
            return;
        }

        // Only the first line is kept, so "Ann: hi\nmore" is parsed as "Ann: hi".
        if (text.contains("\n")) {
            int crIndex = text.indexOf("\n");
            text = text.substring(0, crIndex).trim();
        }

        // Only a colon followed by a space counts, so "Ann：hi" without the space falls through to
        // the one-to-one test.
        if (text.contains("\uFF1A ") || text.contains(": ")) { // group chat
            text = text.replace("\uFF1A ", ": ");

            groupName = title;
            senderName = text.substring(0, text.indexOf(": ")).trim();
            messageText = text.substring(text.indexOf(": ") + 1, text.length()).trim();
        } else if (!"like".equals(tag) &&
                !text.contains(" " + title) &&
                !text.contains(":" + title) &&
                !text.contains(title + " ")) { // 1-1 chat whose text does not mention the title
            senderName = title;
            groupName = null;
            messageText = text;
        } else {
            return;
        }

        // The group name keys group chats and the sender keys one-to-one chats.
        conversationKey = (groupName != null) ? groupName : senderName;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.VIBER;
    }

    public static final Parcelable.Creator<ViberParser> CREATOR =
            new Parcelable.Creator<ViberParser>() {
                @Override
                public ViberParser createFromParcel(Parcel in) {
                    return new ViberParser(in);
                }

                @Override
                public ViberParser[] newArray(int size) {
                    return new ViberParser[size];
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

    private ViberParser(Parcel in) {
        super(in);
    }
}
