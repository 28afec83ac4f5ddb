/*
 * Keeps a short, synchronized history of PendingAction entries, where lookup and removal compare
 * entries with PendingAction.matches rather than by identity. push drops the oldest entry once
 * five are held, and clearAll cancels each entry's timer as it empties the list.
 */
package com.lanvino.model;

import java.util.ArrayList;
import java.util.List;

public class ActionHistory {

    private List<PendingAction> items = new ArrayList<>();

    /**
     * Keep the history of the 5 items at max.
     * @param item - the pending action
     */
    public synchronized void push(PendingAction item) {
        // At five or more entries the head, the oldest push, is dropped first, so after a sixth
        // push the list holds pushes two to six.
        if (items.size() >= 5) {
            items.remove(0);
        }
        items.add(item);
    }

    public synchronized void remove(PendingAction other) {
        // Scans from the newest end and removes only the first match, so if two entries match, the
        // older one stays.
        for (int i = items.size() - 1; i >= 0; i--) {
            PendingAction item = items.get(i);
            if (item.matches(other)) {
                items.remove(i);
                break;
            }
        }
    }

    public synchronized void clearAll() {
        // Each entry's timer is cancelled before the entry leaves the list, so no expiry callback
        // follows a clear.
        for (int i = items.size() - 1; i >= 0; i--) {
            PendingAction item = items.get(i);
            item.cancelTimer();
            items.remove(i);
        }
    }

    /**
     * Returns the internal list itself, so iterating or changing it through this reference
     * bypasses the synchronized methods.
     */
    public synchronized List<PendingAction> getItems() {
        return items;
    }

    public synchronized boolean contains(PendingAction other) {
        for (PendingAction item : items) {
            if (item.matches(other)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

}
