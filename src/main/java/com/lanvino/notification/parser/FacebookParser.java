/*
 * Splits a chat notification's extras into sender, group and message text, but only when the tag
 * starts with GROUP or ONE_TO_ONE. Group notifications take the group name from the title and cut
 * the sender off the front of the text at a colon, either full-width or ASCII. One-to-one
 * notifications take the sender from the title. The tag itself becomes the conversation key, and a
 * bubble is offered only when no dialog is shown.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.lanvino.Utils.ImAppHelper;

import java.util.List;

public class FacebookParser extends CrossAppContact {

    FacebookParser() {}

    public FacebookParser(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    protected void parseNotification() {
        // Any other tag returns before any field is set, including the conversation key.
        if (TextUtils.isEmpty(tag) ||
                (!tag.startsWith("GROUP") && !tag.startsWith("ONE_TO_ONE"))) {
            return;
        }

        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = (textObj != null) ? textObj.toString() : null;
        Object textLinesObj = extras.get("android.textLines");
        CharSequence [] textLines = (textLinesObj != null)?(CharSequence[])textLinesObj:null;
        
        //Without android.text, fall back to the last line of android.textLines
        if(TextUtils.isEmpty(text) && textLines != null && textLines.length > 0){
            text = textLines[textLines.length - 1].toString();
        }

        if(tag.startsWith("GROUP")) {
            groupName = title;

            if (!TextUtils.isEmpty(text)) {
                // A saved IM name that appears before the colon marks where the sender ends. For
                // example, with a saved entry "X", the text "Ann X：hi" gives the sender "Ann".
                // indexOf matches first occurrences only.
                List<String> savedImList = ImAppHelper.getSavedImList();
                // The full-width colon is tested first, so it wins over an ASCII colon in the same
                // text.
                if (text.contains("\uFF1A")) {
                    for (String im : savedImList) {
                        if (text.contains(im) && text.indexOf(im) < text.indexOf("\uFF1A")) {
                            senderName = text.substring(0, text.indexOf(im)).trim();
                            break;
                        }
                    }

                    // A sender that is still null means no saved entry matched, so the sender
                    // becomes everything before the first colon, untrimmed.
                    if (senderName == null) {
                        senderName = text.substring(0, text.indexOf("\uFF1A"));
                    }

                    messageText = text.substring(text.indexOf("\uFF1A") + 1, text.length()).trim();
                } else if (text.contains(":")) {
                    for (String im : savedImList) {
                        if (text.contains(im) && text.indexOf(im) < text.indexOf(":")) {
                            senderName = text.substring(0, text.indexOf(im)).trim();
                            break;
                        }
                    }

                    if (senderName == null) {
                        senderName = text.substring(0, text.indexOf(":"));
                    }

                    messageText = text.substring(text.indexOf(":") + 1, text.length()).trim();
                } else {
                    senderName = "";
                    messageText = text;
                }

                // Text with no colon, or text starting with one, leaves the sender empty, so the
                // group name stands in for it.
                if(TextUtils.isEmpty(senderName)){
                    senderName = groupName;
                }
            }
        } else if(tag.startsWith("ONE_TO_ONE")){//Sender name is the same as the title.
            senderName = title;
            groupName = null;
            if(!TextUtils.isEmpty(text)) {
                // The message is whatever follows the first colon, left untrimmed unlike in the
                // group branch. Text that does not contain the title is kept whole.
                if (text.contains(senderName) && text.contains("\uFF1A")) {
                    messageText = text.substring(text.indexOf("\uFF1A") + 1, text.length());
                } else if (text.contains(senderName) && text.contains(":")) {
                    messageText = text.substring(text.indexOf(":") + 1, text.length());
                } else {
                    messageText = text;
                }
            }
        }
        // Both branches key the conversation by the full tag, so two tags that differ only after
        // the prefix count as separate conversations.
        conversationKey = tag;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.FACEBOOK;
    }

    @Override
    public boolean shouldShowBubble() {
        // Returns false whenever a dialog is shown, whatever the superclass decides.
        return !shouldShowDialog() && super.shouldShowBubble();
    }

    public static final Parcelable.Creator<FacebookParser> CREATOR =
            new Parcelable.Creator<FacebookParser>() {
                @Override
                public FacebookParser createFromParcel(Parcel in) {
                    return new FacebookParser(in);
                }

                @Override
                public FacebookParser[] newArray(int size) {
                    return new FacebookParser[size];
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

    /**
     * No state of its own is read here; the superclass restores everything, matching
     * writeToParcel, which also only delegates.
     */
    private FacebookParser(Parcel in) {
        super(in);
    }
}
