/*
 * Parses Telegram notifications into a conversation: the title gives the sender and, for groups,
 * the group, and the text gives the message. The conversation key is the group name in a group and
 * the sender otherwise. CREATOR rebuilds a contact from a Parcel through the shared Parcel
 * constructor, without parsing anything again.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class TelegramNotificationItem extends CrossAppContact {

    /**
     * Leaves every parsed field unset.
     */
    TelegramNotificationItem() {}

    public TelegramNotificationItem(StatusBarNotification sbn) {
        super(sbn);
    }

    /**
     * A group message is titled "sender @ group"; any other title is the sender of a 1-1 chat.
     * The text is the message.
     */
    @Override
    protected void parseNotification() {
        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        messageText = (textObj != null) ? textObj.toString() : null;

        // The split is at the last " @ ": "Ann @ Team" gives sender "Ann" and group "Team", while
        // "A @ B @ C" gives sender "A @ B" and group "C".
        if (title != null && title.contains(" @ ")) {
            senderName = title.substring(0, title.lastIndexOf(" @ ")).trim();
            groupName = title.substring(title.lastIndexOf(" @ ") + " @ ".length()).trim();
        } else {
            senderName = title;
            groupName = null;
        }

        // All senders of a group share one conversation keyed by the group name. A null title
        // leaves the key null, which makes isValid false.
        conversationKey = (groupName != null) ? groupName : senderName;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.TELEGRAM;
    }

    public static final Parcelable.Creator<TelegramNotificationItem> CREATOR =
            new Parcelable.Creator<TelegramNotificationItem>() {
                @Override
                public TelegramNotificationItem createFromParcel(Parcel in) {
                    return new TelegramNotificationItem(in);
                }

                @Override
                public TelegramNotificationItem[] newArray(int size) {
                    return new TelegramNotificationItem[size];
                }
            };

    private TelegramNotificationItem(Parcel in) {
        super(in);
    }
}
