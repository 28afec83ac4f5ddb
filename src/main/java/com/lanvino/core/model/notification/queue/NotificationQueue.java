/*
 * Keeps the pending delayed notifications in arrival order. enqueue adds one and starts its timer
 * at once. When a new message arrives, replaceDuplicate pulls out every pending entry from the
 * same app that shares its sender or group name, stops its timer, and tells the caller which
 * message to go on with.
 */
package com.lanvino.core.model.notification.queue;

import com.lanvino.Utils.StringUtils;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

public class NotificationQueue {

    private List<DelayedNotification> notifications;

    public NotificationQueue() {
        this.notifications = new ArrayList<>();
    }

    public void enqueue(DelayedNotification notification) {
        this.notifications.add(notification);
        notification.startTimer();
    }

    /**
     * Returns the first valid earlier match, else the first match found, else newMessage itself.
     * Returns null only when a validity check throws.
     */
    public CrossAppContact replaceDuplicate(CrossAppContact newMessage) {

        List<CrossAppContact> oldMessages = new ArrayList<>();

        // Check for duplicate
        for (int i = notifications.size() - 1; i >= 0; i--) {
            try {
                DelayedNotification delayedNotification = notifications.get(i);
                CrossAppContact oldMessage = delayedNotification.getNotification();
                if ((StringUtils.equalsIgnoreEmpty(newMessage.getSenderName(), oldMessage.getSenderName())
                        || StringUtils.equalsIgnoreEmpty(newMessage.getGroupName(), oldMessage.getGroupName()))
                        && newMessage.getImApp().equals(oldMessage.getImApp())) {

                    delayedNotification.stopTimer();
                    notifications.remove(delayedNotification);
                    oldMessages.add(oldMessage);
                }
            } catch (Exception e) {
            }
        }

        try {
            for (CrossAppContact oldMessage : oldMessages) {
                if (oldMessage.isValid()) {
                    return oldMessage;
                }
            }
            if (!oldMessages.isEmpty()) {
                return oldMessages.get(0);
            }
            return newMessage;
        } catch (Exception ex) {
            return null;
        }
    }
}
