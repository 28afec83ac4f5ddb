/*
 * Turns one notification's extras into the inherited message fields. It reads the title, text,
 * conversation title and last messaging-style message up front, then picks one of three branches
 * by feature flag. The legacy and default branches share the same path for titles that contain the
 * app's display name: the first text line is tried against the localized patterns, then the " in "
 * pattern, then the plain two-space pattern. Titles without the display name use the conversation
 * title or the latest message in the legacy branch, and two-space sender/text pairs in the default
 * branch. Parcel support is passed straight to the superclass.
 */
package com.lanvino.notification.parser;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills groupName, senderName, conversationKey, messageText and bubbleType from this app's
 * notifications. The feature flags choose the extraction, and every early return leaves those
 * fields as they were.
 */
public class AlloNotificationParser extends CrossAppContact {

    /**
     * Matches "sender in group  message", with two spaces before the message. Group 1 is the
     * sender and group 2 is the group. The quantifiers are greedy, so "Ann in A in B  hi" gives
     * sender "Ann in A" and group "B".
     */
    private static final Pattern SENDER_IN_PATTERN = Pattern.compile("(.+) in (.+)  (.+)");

    // Chinese notification text with corner brackets
    private static final Pattern LOCALIZED_PATTERN_A = Pattern.compile("「(.+)」中的(.+)  (.+)");
    // Chinese notification text with curly quotes
    private static final Pattern LOCALIZED_PATTERN_B = Pattern.compile("“(.+)”中的(.+)  (.+)");
    // Pattern for notification in Japanese
    private static final Pattern LOCALIZED_PATTERN_C = Pattern.compile("「(.+)」の (.+) さん  (.+)");
    // Pattern for notification in Korean
    private static final Pattern LOCALIZED_PATTERN_D = Pattern.compile("(.+)에서 (.+)님이 메시지를 보냈습니다\\.  (.+)");

    /**
     * Tried in array order, and the first full match wins. In every one of these patterns group 1
     * is the group, group 2 is the sender and group 3 is the message, which is the reverse of
     * SENDER_IN_PATTERN's first two groups.
     */
    private static final Pattern[] LOCALIZED_PATTERNS = {
            LOCALIZED_PATTERN_A,
            LOCALIZED_PATTERN_B,
            LOCALIZED_PATTERN_C,
            LOCALIZED_PATTERN_D
    };

    /**
     * Sender and message separated by two spaces, with no group part. It is tried last because
     * lines fitted by the other patterns would also fit it. The default branch uses it with
     * find(), and because "." does not match a line break, each match stays within one line.
     */
    private static final Pattern SENDER_TEXT_PATTERN = Pattern.compile("(.+)  (.+)");

    /**
     * Reads the inherited extras and groupTag fields and writes the inherited name, key, text and
     * bubble fields.
     */
    @Override
    protected void parseNotification() {
        ImAppHelper.getAlloVersion();

        Object titleObject = extras.get(Notification.EXTRA_TITLE);
        // toString keeps only the characters of a styled CharSequence and drops its spans.
        String title = titleObject != null ? titleObject.toString() : null;

        Object textObject = extras.get(Notification.EXTRA_TEXT);
        String text = textObject != null ? textObject.toString() : null;

        Object conversationTitleObject = extras.get(Notification.EXTRA_CONVERSATION_TITLE);
        String conversationTitle = conversationTitleObject != null ? conversationTitleObject.toString() : null;

        // Check to see if the notification contains {@link Notification#EXTRA_MESSAGES}.
        // In that case, the latest Bundle of the array will contain the latest message.
        Parcelable[] messagingStyleMessages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // The last array element is taken as the newest message. The result is null when the extra
        // is missing or empty.
        Parcelable latestMessage = messagingStyleMessages != null && messagingStyleMessages.length > 0 ? messagingStyleMessages[messagingStyleMessages.length - 1] : null;
        // An element that is not a Bundle is treated the same as having no message.
        Bundle latestMessageBundle = latestMessage != null && latestMessage instanceof Bundle ? (Bundle) latestMessage : null;

        // Ignore notifications from Google Assistant
        if ("Google Assistant".equals(title)) {
            return;
        }

        // The modern flag is checked first, so when both flags are set the legacy branch never
        // runs.
        if (FeatureFlags.isModernNotificationSupported()) {
            // Group summary notifications are skipped
            if (!TextUtils.isEmpty(groupTag) && groupTag.equals("GroupSummaryTag")) {
                return;
            }

            if (!TextUtils.isEmpty(conversationTitle)) {
                groupName = conversationTitle;
                // Strips a leading token and its ASCII or full-width colon from the title, so
                // "Team: Ann" becomes "Ann" while a title with no colon is left unchanged.
                senderName = title != null ? title.replaceAll("^\\S+\\s*[:：]\\s*", "") : null;
                conversationKey = groupName;
            } else {
                // With no conversation title the chat is one-to-one, so the sender's title also
                // serves as the conversation key.
                groupName = null;
                senderName = title;
                conversationKey = senderName;
            }
            messageText = text;

            // Set on this path even when the title or text is null.
            bubbleType = BubbleType.SHOW_BUBBLE;
        } else if (FeatureFlags.isLegacyNotificationSupported()) {
            if (TextUtils.isEmpty(title)) {
                return;
            }
            // Title contains the app name: the first text line holds the message
            if (title.contains(ImAppHelper.ImApp.ALLO.getDisplayName())) {
                Object textLinesObject = extras.get(Notification.EXTRA_TEXT_LINES);
                // A value of any type other than CharSequence[] makes this cast throw
                // ClassCastException.
                CharSequence[] textLines = textLinesObject != null ? (CharSequence[]) textLinesObject : null;
                if (textLines == null || textLines.length == 0) {
                    return;
                }

                // Only the first line is parsed. Any later lines are ignored.
                String firstLine = textLines[0].toString();
                if (TextUtils.isEmpty(firstLine)) {
                    return;
                }
                // matcher stays null unless one of the localized patterns matches the whole line.
                Matcher matcher = null;
                for (Pattern pattern : LOCALIZED_PATTERNS) {
                    Matcher localizedMatcher = pattern.matcher(firstLine);
                    if (localizedMatcher.matches()) {
                        matcher = localizedMatcher;
                        groupName = matcher.group(1);
                        senderName = matcher.group(2);
                        conversationKey = groupName;
                        messageText = matcher.group(3);
                        break;
                    }
                }
                // The " in " form lists the sender before the group, so groups 1 and 2 are read in
                // the opposite order from the localized patterns.
                if (matcher == null) {
                    matcher = SENDER_IN_PATTERN.matcher(firstLine);
                    if (matcher.matches()) {
                        groupName = matcher.group(2);
                        senderName = matcher.group(1);
                        conversationKey = groupName;
                        messageText = matcher.group(3);
                    } else {
                        matcher = null;
                    }
                }
                // The last fallback has no group part: only the sender, key and text are assigned,
                // and the key is the sender.
                if (matcher == null) {
                    matcher = SENDER_TEXT_PATTERN.matcher(firstLine);
                    if (matcher.matches()) {
                        senderName = matcher.group(1);
                        conversationKey = senderName;
                        messageText = matcher.group(2);
                    } else {
                        matcher = null;
                    }
                }
                // bubbleType is changed only when one of the three patterns matched. With no
                // match, every field keeps its earlier value.
                if (matcher != null) {
                    bubbleType = BubbleType.GET_REFERENCE_AND_SHOW;
                }
            } else {
                if (!TextUtils.isEmpty(conversationTitle)) {
                    // Conversation title present: sender and text come from the latest message
                    if (latestMessageBundle != null) {
                        // "sender" and "text" are the keys that
                        // Notification.MessagingStyle.Message writes into each message bundle.
                        Object latestMessageSenderObject = latestMessageBundle.get("sender");
                        String latestMessageSender = latestMessageSenderObject != null ? latestMessageSenderObject.toString() : null;

                        Object latestMessageTextObject = latestMessageBundle.get("text");
                        String latestMessageText = latestMessageTextObject != null ? latestMessageTextObject.toString() : null;

                        groupName = conversationTitle;
                        senderName = latestMessageSender;
                        conversationKey = groupName;
                        messageText = latestMessageText;
                    }
                } else {
                    groupName = null;
                    senderName = title;
                    conversationKey = senderName;
                    messageText = text;
                }

                bubbleType = BubbleType.SHOW_BUBBLE;
            }
        } else {
            // Neither style flag is set: parse title and text directly

            if (TextUtils.isEmpty(title)) {
                return;
            }
            // Same first-line parsing and bubble choice as the legacy branch.
            if (title.contains(ImAppHelper.ImApp.ALLO.getDisplayName())) {
                Object textLinesObject = extras.get(Notification.EXTRA_TEXT_LINES);
                CharSequence[] textLines = textLinesObject != null ? (CharSequence[]) textLinesObject : null;
                if (textLines == null || textLines.length == 0) {
                    return;
                }

                String firstLine = textLines[0].toString();
                if (TextUtils.isEmpty(firstLine)) {
                    return;
                }
                Matcher matcher = null;
                for (Pattern pattern : LOCALIZED_PATTERNS) {
                    Matcher localizedMatcher = pattern.matcher(firstLine);
                    if (localizedMatcher.matches()) {
                        matcher = localizedMatcher;
                        groupName = matcher.group(1);
                        senderName = matcher.group(2);
                        conversationKey = groupName;
                        messageText = matcher.group(3);
                        break;
                    }
                }
                if (matcher == null) {
                    matcher = SENDER_IN_PATTERN.matcher(firstLine);
                    if (matcher.matches()) {
                        groupName = matcher.group(2);
                        senderName = matcher.group(1);
                        conversationKey = groupName;
                        messageText = matcher.group(3);
                    } else {
                        matcher = null;
                    }
                }
                if (matcher == null) {
                    matcher = SENDER_TEXT_PATTERN.matcher(firstLine);
                    if (matcher.matches()) {
                        senderName = matcher.group(1);
                        conversationKey = senderName;
                        messageText = matcher.group(2);
                    } else {
                        matcher = null;
                    }
                }
                if (matcher != null) {
                    bubbleType = BubbleType.GET_REFERENCE_AND_SHOW;
                }
            } else {
                // Empty text leaves every field, including bubbleType, as it was.
                if (!TextUtils.isEmpty(text)) {
                    Matcher matcher = SENDER_TEXT_PATTERN.matcher(text);
                    if (matcher.find()) {
                        // replace removes every occurrence of the matched substring, not just the
                        // first, and keeps the line breaks around it.
                        String leftText = text.replace(matcher.group(0), "");
                        if (!TextUtils.isEmpty(leftText)) {
                            // Each pass consumes one more matching line, so the fields end up
                            // holding the last matching line. If no later line matches, the fields
                            // hold the first match.
                            groupName = title;
                            senderName = matcher.group(1);
                            conversationKey = groupName;
                            messageText = matcher.group(2);
                            // For text "Ann  hi\nBob  yo": the first match is "Ann  hi", which
                            // leaves "\nBob  yo". The loop then matches "Bob  yo", which sets
                            // sender Bob and text "yo" and leaves "\n". The next find fails on
                            // "\n", so the loop breaks.
                            while (!TextUtils.isEmpty(leftText)) {
                                Matcher secondaryMatcher = SENDER_TEXT_PATTERN.matcher(leftText);
                                if (secondaryMatcher.find()) {
                                    leftText = leftText.replace(secondaryMatcher.group(0), "");
                                    groupName = title;
                                    senderName = secondaryMatcher.group(1);
                                    conversationKey = groupName;
                                    messageText = secondaryMatcher.group(2);
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // The whole text was one match, so the title becomes the group.
                            groupName = title;
                            senderName = matcher.group(1);
                            conversationKey = groupName;
                            messageText = matcher.group(2);
                        }
                    } else {
                        // Text without a double space is treated as a one-to-one message from the
                        // title. groupName is not assigned here.
                        senderName = title;
                        conversationKey = senderName;
                        messageText = text;
                    }
                    
                    bubbleType = BubbleType.SHOW_BUBBLE;
                }
            }
        }
    }

    /**
     * Fixed app identity for this parser.
     */
    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.ALLO;
    }

    /**
     * Adds no fields of its own, so describing and writing the parcel are left to the superclass.
     */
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
    AlloNotificationParser() {

    }

    public AlloNotificationParser(StatusBarNotification statusBarNotification) {
        super(statusBarNotification);
    }

    /**
     * Rebuilds a parsed instance from a parcel. Only CREATOR calls it.
     */
    private AlloNotificationParser(Parcel in) {
        super(in);
    }

    /**
     * The static CREATOR that Android's Parcelable contract needs to rebuild this exact subclass
     * from a Parcel.
     */
    public static final Parcelable.Creator<AlloNotificationParser> CREATOR = new Parcelable.Creator<AlloNotificationParser>() {
        @Override
        public AlloNotificationParser createFromParcel(Parcel source) {
            return new AlloNotificationParser(source);
        }

        @Override
        public AlloNotificationParser[] newArray(int size) {
            return new AlloNotificationParser[size];
        }
    };
}
