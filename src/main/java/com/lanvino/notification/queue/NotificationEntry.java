/*
 * Mutable holder of one queued notification's key, tag and position. The setters store values
 * without any checks.
 */
package com.lanvino.notification.queue;

public class NotificationEntry {

    private String key;
    private String tag;
    private int position;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
