/*
 * Splits a chat notification into sender, group and message after dropping the notifications it
 * does not parse. Those are: no text, text equal to the summary, call invitations, missed-call
 * notices, and the two excluded titles. Any leading unread count is stripped from the title, then
 * "name: message" text marks a group chat named by the title, and any other text is a one-to-one
 * message.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class SlackParser extends CrossAppContact {

    SlackParser() {}

    public SlackParser(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    protected void parseNotification() {
        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = (textObj != null) ? textObj.toString() : null;
        Object summaryObj = extras.get("android.summaryText");
        String summaryText = (summaryObj != null) ? summaryObj.toString() : null;

        // Each skip returns before any field is set, including the conversation key.
        if (text == null ||
                text.equals(summaryText) ||
                text.equals("You are invited to a call") ||
                text.contains(" missed calls")) {
            return;
        }

        if (title != null) {
            if (title.equals("slackbot") || title.equals("Untitled call")) {
                return;
            }

            // The regex strips a parenthesised run of digits or plus signs and the whitespace
            // after it. For example, "(15) #android" becomes "#android", so the group name stays
            // stable as the count changes.
            title = title.replaceAll("^\\([0-9+]+\\)\\s", ""); // remove unread mark, e.g., "(15) #android"
        }

        // Only a colon followed by a space counts. The full-width form is normalised so a single
        // indexOf finds it, and trim then removes the space after the colon.
        if (text.contains("\uFF1A ") || text.contains(": ")) { // group chat
            text = text.replace("\uFF1A ", ": ");

            groupName = title;
            senderName = text.substring(0, text.indexOf(": ")).trim();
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
        return ImAppHelper.ImApp.SLACK;
    }

    public static final Parcelable.Creator<SlackParser> CREATOR =
            new Parcelable.Creator<SlackParser>() {
                @Override
                public SlackParser createFromParcel(Parcel in) {
                    return new SlackParser(in);
                }

                @Override
                public SlackParser[] newArray(int size) {
                    return new SlackParser[size];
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

    private SlackParser(Parcel in) {
        super(in);
    }
}
