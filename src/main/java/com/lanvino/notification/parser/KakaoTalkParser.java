/*
 * Maps a chat notification directly: the title is the sender, the text is the message, and the
 * summary text, when present, is the group name. The conversation key is the group name if there
 * is one, and the sender otherwise.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.lanvino.Utils.ImAppHelper;

public class KakaoTalkParser extends CrossAppContact {

    KakaoTalkParser() {}

    public KakaoTalkParser(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    protected void parseNotification() {
        Object titleObj = extras.get("android.title");
        String title = (titleObj != null) ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = (textObj != null) ? textObj.toString() : null;
        Object summaryObj = extras.get("android.summaryText");
        groupName = (summaryObj != null) ? summaryObj.toString() : null;

        senderName = title;
        // A null summary means a one-to-one chat, so the sender keys the conversation. If the
        // title is also null, the key stays null.
        conversationKey = (groupName != null) ? groupName : senderName;
        messageText = text;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.KAKAOTALK;
    }

    public static final Parcelable.Creator<KakaoTalkParser> CREATOR =
            new Parcelable.Creator<KakaoTalkParser>() {
                @Override
                public KakaoTalkParser createFromParcel(Parcel in) {
                    return new KakaoTalkParser(in);
                }

                @Override
                public KakaoTalkParser[] newArray(int size) {
                    return new KakaoTalkParser[size];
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

    private KakaoTalkParser(Parcel in) {
        super(in);
    }
}
