/*
 * parseNotification reads the title, text, text lines, the inherited ticker and the newest entry
 * of the messages array from the inherited extras. It then picks a layout from what is present and
 * from whether FeatureFlags reports the modern or the legacy format. Each branch that matches sets
 * bubbleType, telling callers to show a bubble, to fetch a reference and show, or only to update a
 * reference. The Parcel constructor, writeToParcel and CREATOR let an instance be rebuilt from a
 * Parcel by delegating to CrossAppContact.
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

/**
 * Turns a WhatsApp status-bar notification into the senderName, groupName, conversationKey,
 * messageText and bubbleType fields inherited from CrossAppContact.
 */
public class WhatsAppNotification extends CrossAppContact {

    /**
     * Package-private, so only code in this package can create an instance without a
     * StatusBarNotification.
     */
    WhatsAppNotification() {
    }

    public WhatsAppNotification(StatusBarNotification statusBarNotification) {
        super(statusBarNotification);
    }

    @Override
    protected void parseNotification() {

        ImAppHelper.getWhatsAppVersion();
        String title = null;
        String text = null;
        CharSequence[] lines = null;
        Bundle lastSubMsg = null;

        // Each extra is read as an Object and turned into a String with toString, so styled text
        // comes out plain. Absent keys leave the locals null.
        Object oTitle = extras.get(Notification.EXTRA_TITLE);
        if (oTitle != null) {
            title = oTitle.toString();
        }
        Object oText = extras.get(Notification.EXTRA_TEXT);
        if (oText != null) {
            text = oText.toString();
        }
        Object oTextLines = extras.get(Notification.EXTRA_TEXT_LINES);
        if (oTextLines != null) {
            lines = (CharSequence[]) oTextLines;
        }
        Parcelable[] subMsgArray = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // Only the newest message bundle is kept. A missing or empty array, or a non-Bundle last
        // entry, leaves lastSubMsg null.
        Parcelable lastMsgObj = (subMsgArray != null && subMsgArray.length > 0) ? subMsgArray[subMsgArray.length - 1] : null;
        if (lastMsgObj != null && lastMsgObj instanceof  Bundle) {
            lastSubMsg = (Bundle) lastMsgObj;
        }

        // The modern and legacy paths exclude each other. When neither flag is set, no field
        // changes.
        if (FeatureFlags.isModernNotificationSupported()) {

            // Inbox-style lines come first, and the last line holds the newest message.
            if (lines != null && lines.length > 0) {

                String last = lines[lines.length - 1].toString();
                if (!TextUtils.isEmpty(last)) {
                    if (!TextUtils.isEmpty(title)) {
                        // A title equal to the app's display name means the line itself names the
                        // sender and group. For example, "Ann @ Team: hi" gives senderName "Ann",
                        // groupName "Team" and message "hi".
                        if (title.equals(ImAppHelper.ImApp.WHATSAPP.getDisplayName())) {
                            // head is the text before the first colon, or the whole line when
                            // there is none. The last @ splits sender from group, so "Ann @ Team @
                            // Work" gives sender "Ann @ Team" and group "Work".
                            String head = last.contains(":") ? last.substring(0, last.indexOf(":")) : last;
                            if (head.contains("@")) {
                                this.groupName = head.substring(head.lastIndexOf("@") + 1).trim();
                                this.senderName = head.substring(0, head.lastIndexOf("@")).trim();
                                this.conversationKey = this.groupName;
                            } else {
                                this.senderName = head.trim();
                                this.conversationKey = this.senderName;
                            }
                        } else {
                            // Any other title is taken as the sender of a one-to-one chat, and the
                            // line is not searched for a sender.
                            this.senderName = title;
                            this.conversationKey = this.senderName;
                        }
                    }
                    // This runs even with an empty title, which leaves sender and key unset. With
                    // no colon, indexOf returns -1 and the whole line becomes the message.
                    // Otherwise everything after the first colon is kept, so "Ann: a:b" gives
                    // "a:b".
                    this.messageText = last.substring(last.indexOf(":") + 1, last.length()).trim();
                    this.bubbleType = BubbleType.GET_REFERENCE_AND_SHOW;
                }
            } else if (lastSubMsg != null) {
                Object oSender = lastSubMsg.get("sender");
                String sender = (oSender != null && oSender instanceof String) ? (String) oSender : null;
                Object oMsg = lastSubMsg.get("text");
                String msg = (oMsg != null && oMsg instanceof String) ? (String) oMsg : null;
                // Invisible format characters alone do not count as a sender
                if (!TextUtils.isEmpty(!TextUtils.isEmpty(sender) ? sender.replaceAll("[\\p{Cf}]", "") : null)) {
                    // An empty title leaves group, sender and key unchanged, while the message
                    // text is still set below.
                    if (!TextUtils.isEmpty(title)) {
                        // The title is cut before any "(", then the sender's name, @ and both
                        // ASCII and full-width colons are removed. For example, "Team: Ann (3
                        // messages)" with sender "Ann" becomes "Team".
                        this.groupName = title.contains("(") ? title.substring(0, title.indexOf("(")).trim() : title;
                        this.groupName = this.groupName.replace(sender, "");
                        this.groupName = this.groupName.replace("@", "");
                        this.groupName = this.groupName.replace(":", "");
                        this.groupName = this.groupName.replace("：", "");
                        this.groupName = this.groupName.trim();
                        this.senderName = sender;
                        this.conversationKey = this.groupName;
                    }
                } else {
                    // With no usable sender the chat is one-to-one: the title, cut before any "("
                    // and stripped of both colon kinds, becomes the sender.
                    this.groupName = null;
                    if (!TextUtils.isEmpty(title)) {
                        if (title.contains("(")) {
                            title = title.substring(0, title.indexOf("(")).trim();
                        }
                    } else {
                        title = null;
                    }
                    this.senderName = title;
                    if (this.senderName != null) {
                        this.senderName = this.senderName.replace(":", "");
                        this.senderName = this.senderName.replace("：", "");
                    }
                    this.conversationKey = this.senderName;
                }
                this.messageText = msg;
                this.bubbleType = BubbleType.SHOW_BUBBLE;
            } else if (TextUtils.isEmpty(ticker)) {
                this.groupName = null;
                this.senderName = title;
                this.conversationKey = this.senderName;
                this.messageText = text;
                this.bubbleType = BubbleType.SHOW_BUBBLE;
            }
        } else if (FeatureFlags.isLegacyNotificationSupported()) {

            // Legacy lines need both a non-empty last line and a title; otherwise nothing is set.
            if (lines != null && lines.length > 0) {
                String last = lines[lines.length - 1].toString();
                if (!TextUtils.isEmpty(last) && !TextUtils.isEmpty(title)) {
                    String head = last.contains(":") ? last.substring(0, last.indexOf(":")) : last;
                    if (title.equals(ImAppHelper.ImApp.WHATSAPP.getDisplayName())) {
                        if (head.contains("@")) {
                            this.groupName = head.substring(head.lastIndexOf("@") + 1).trim();
                            this.senderName = head.substring(0, head.lastIndexOf("@")).trim();
                            this.conversationKey = this.groupName;
                        } else {
                            // head is not trimmed on this path, so a space before the colon stays
                            // in the sender.
                            this.senderName = head;
                            this.conversationKey = this.senderName;
                        }
                    } else if (title.contains("@")) {
                        this.groupName = title.substring(0, title.indexOf("@")).trim();
                        this.senderName = head.substring(head.indexOf("@") + 1).trim();
                        this.conversationKey = this.groupName;
                    } else if (last.contains(": ")) {
                        this.groupName = title;
                        this.senderName = last.substring(0, last.indexOf(": ")).trim();
                        this.conversationKey = this.groupName;
                    } else {
                        this.senderName = title;
                        this.conversationKey = this.senderName;
                    }
                    // The message keeps any leading space, so "Ann: hi" gives " hi".
                    this.messageText = last.substring(last.indexOf(":") + 1, last.length());
                    this.bubbleType = BubbleType.GET_REFERENCE_AND_SHOW;
                }
            } else if (!TextUtils.isEmpty(ticker)) {
                if (!TextUtils.isEmpty(title)) {
                    if (title.contains("@")) {
                        this.groupName = title.substring(title.indexOf("@") + 1, title.length()).trim();
                        this.senderName = title.substring(0, title.lastIndexOf("@")).trim();
                        this.conversationKey = this.groupName;
                    } else {
                        this.senderName = title;
                        this.conversationKey = this.senderName;
                    }
                    this.messageText = "";
                    this.bubbleType = BubbleType.UPDATE_REFERENCE;
                }
            } else if (text != null && text.contains(": ")) {
                this.groupName = title;
                this.senderName = text.substring(0, text.indexOf(": ")).trim();
                this.messageText = text.substring(text.indexOf(": ") + 2, text.length());
                this.conversationKey = this.groupName;
                this.bubbleType = BubbleType.SHOW_BUBBLE;
            } else {
                this.groupName = null;
                this.senderName = title;
                this.conversationKey = this.senderName;
                this.messageText = text;
                this.bubbleType = BubbleType.SHOW_BUBBLE;
            }
        }
    }

    /**
     * NotificationQueue.replaceDuplicate compares this value, so WhatsApp notifications only
     * replace one another.
     */
    @Override
    public ImAppHelper.ImApp getImApp() {
        return ImAppHelper.ImApp.WHATSAPP;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * No fields are added, so the parent's parcel layout is written unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Used by CREATOR to rebuild an instance from a Parcel written by writeToParcel.
     */
    private WhatsAppNotification(Parcel parcel) {
        super(parcel);
    }

    /**
     * Rebuilding through this creator gives back the subtype rather than the parent, so getImApp
     * still returns WhatsApp afterwards.
     */
    public static final Parcelable.Creator<WhatsAppNotification> CREATOR = new Parcelable.Creator<WhatsAppNotification>() {
        @Override
        public WhatsAppNotification createFromParcel(Parcel parcel) {
            return new WhatsAppNotification(parcel);
        }

        @Override
        public WhatsAppNotification[] newArray(int size) {
            return new WhatsAppNotification[size];
        }
    };

}
