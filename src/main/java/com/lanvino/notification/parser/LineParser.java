/*
 * Parses a chat notification into sender, group, message, sticker URL and conversation key, then
 * picks the bubble type. When the chat-ID feature flag is on, a chat ID is required and serves as
 * the key, and the stored block entry for that ID can mark the chat as a group. Otherwise the
 * group name or the sender keys the conversation. resolveBubbleType runs last because it reads the
 * sender and message set above.
 */
package com.lanvino.notification.parser;

import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.database.DatabaseHelper;

public class LineParser extends CrossAppContact {

    LineParser() {}
    public LineParser(StatusBarNotification sbn) {
        super(sbn);
    }

    /**
     * The message text must match one of these exactly; when it does, resolveBubbleType leaves the
     * bubble type untouched.
     */
    private static final String[] LINE_CALL_PHRASES = new String[]{
            "Incoming LINE call",
            "LINE call in progress",
            "vLINE來電",
            "LINE通話中",
            "LINE来电",
            "正在进行LINE通话",
            "正在拨打LINE电话...",
            "LINE通話を着信中…",
            "LINE通話中…",
            "LINE 통화 수신 중...",
            "LINE 통화 진행 중...",
            "LINE 부재중 전화"
    };
    /**
     * Both keys are read from application resources when the class loads, so the application
     * instance must already be available at that point.
     */
    private static final String MISS_CALL_KEY =
            OneTalkApplication.getInstance().getString(
                    R.string.bubble_block_key_line_miss_call);
    private static final String CONTENT_INVISIBLE_KEY =
            OneTalkApplication.getInstance().getString(
                    R.string.bubble_block_key_line_content_invisible);

    @Override
    protected void parseNotification() {
        int lineVersion = ImAppHelper.getLineVersion();
        Object titleObj = extras.get("android.title");
        String title = titleObj != null ? titleObj.toString() : null;
        Object textObj = extras.get("android.text");
        String text = textObj != null ? textObj.toString() : null;
        Object subTextObj = extras.get("android.subText");
        String subText = (subTextObj != null) ? subTextObj.toString() : null;

        // A sticker URL is read before anything else, so it is kept even when the method returns
        // early below.
        stickerUrl = extras.getString("line.sticker.url", null);
        String chatId = null;
        LineParser blockEntry = null;
        if (FeatureFlags.isChatIdEnabled()) {
            Object chatIdObj = extras.get("line.chat.id");
            chatId = (chatIdObj != null) ? chatIdObj.toString() : null;
            //Without a chat ID the notification is not parsed
            if (TextUtils.isEmpty(chatId)) {
                return;
            }
            conversationKey = chatId;
            blockEntry = (LineParser) DatabaseHelper.getInstance()
                    .getBlockEntry(getImApp(), conversationKey);
        }
        // Any one of four signs makes the chat a group: a stored entry flagged as a group, a
        // usable subText on version 781 or later, a title given as a SpannableString, or a title
        // containing " - ".
        boolean isGroupChat = (blockEntry != null && blockEntry.isGroup()) ||
                (lineVersion >= 781 &&
                        FeatureFlags.isSubTextEnabled() &&
                        !TextUtils.isEmpty(subText)) ||
                (!TextUtils.isEmpty(title) && titleObj instanceof SpannableString) ||
                (title != null && title.contains(" - "));
        if (isGroupChat) {
            // The subText source is checked first, so it takes priority over a " - " split of the
            // title.
            if (lineVersion >= 781 &&
                    FeatureFlags.isSubTextEnabled() &&
                    !TextUtils.isEmpty(subText)) {
                senderName = title;
                groupName = subText;
            } else if (title != null && title.contains(" - ")) {
                // The split uses the last " - ", so "Ann - Bob - Friends" gives the sender "Ann -
                // Bob" and the group "Friends".
                senderName = title.substring(0, title.lastIndexOf(" - ")).trim();
                groupName = title.substring(title.lastIndexOf(" - ") + " - ".length(),
                        title.length()).trim();
            } else {
                // Reached only through the block entry or the SpannableString test, so the title
                // fills both the sender and the group.
                senderName = title;
                groupName = title;
            }
            messageText = text;
            //Without a chat ID, the group name is the conversation key
            if (conversationKey == null) {
                conversationKey = groupName;
            }
        } else {
            senderName = title;
            messageText = text;
            groupName = null;
            //Without a chat ID, the sender name is the conversation key
            if (conversationKey == null) {
                conversationKey = senderName;
            }
        }
        // The message is cleared only when a key exists. A null title without a chat ID leaves the
        // key null, and the sticker message then keeps its text.
        if (conversationKey != null && stickerUrl != null) {
            //A sticker message carries no text
            messageText = null;
        }
        resolveBubbleType();
    }

    /**
     * Chooses the bubble type from the parsed sender and message. A missed-call sender or an exact
     * call phrase returns with bubbleType unchanged. Content-invisible text gives the dialog type,
     * or null when no dialog should show. Every other message gives SHOW_BUBBLE, or null when no
     * bubble should show.
     */
    private void resolveBubbleType() {
        if (MISS_CALL_KEY.equals(senderName)) {
            return;
        }
        for(String phrase : LINE_CALL_PHRASES){
            if(phrase.equals(messageText)){
                return;
            }
        }
        if (CONTENT_INVISIBLE_KEY.equals(messageText)) {
            bubbleType = shouldShowDialog() ? BubbleType.DIALOG_CONTENT_INVISIBLE : null;
            return;
        }

        //Else, line normal message.
        bubbleType = shouldShowBubble() ? BubbleType.SHOW_BUBBLE : null;
    }

    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.LINE;
    }

    public static final Parcelable.Creator<LineParser> CREATOR =
            new Parcelable.Creator<LineParser>() {
                @Override
                public LineParser createFromParcel(Parcel in) {
                    return new LineParser(in);
                }

                @Override
                public LineParser[] newArray(int size) {
                    return new LineParser[size];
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

    private LineParser(Parcel in) {
        super(in);
    }
}
