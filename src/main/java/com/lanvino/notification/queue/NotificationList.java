/*
 * Keeps an ordered in-memory list of NotificationEntry objects, with every method locked on the
 * list instance. Removals and swaps are applied in memory at once and mirrored to the database by
 * jobs on BackgroundExecutor2. Those jobs take the same lock before calling DatabaseHelper, so a
 * database write never interleaves with a list method.
 */
package com.lanvino.notification.queue;

import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationList {

    private List<NotificationEntry> items;

    public NotificationList() {
        this.items = new ArrayList<>();
    }

    public synchronized void add(NotificationEntry item) {
        if (items != null) {
            items.add(item);
        }
    }

    public synchronized void addAll(NotificationList notifications) {
        if (notifications != null && !notifications.isEmpty()) {
            if (items != null) {
                // Copies the other list's entry references, not the entries, so both lists share
                // the same objects.
                items.addAll(notifications.getItems());
            }
        }
    }

    /**
     * An out-of-range position makes get return null, which removeEntry then ignores.
     */
    public synchronized void removeAt(int position) {
        if (items != null) {
            removeEntry(get(position));
        }
    }

    public synchronized void removeEntry(final NotificationEntry entry) {
        if (items != null && entry != null) {
            // NotificationEntry does not override equals, so removal matches by identity and drops
            // only the first occurrence.
            items.remove(entry);
            // The database row is deleted by the entry's key after the in-memory removal has
            // already happened.
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (NotificationList.this) {
                        DatabaseHelper.getInstance().deleteBotEntry(entry.getKey(), (DatabaseHelper.ResultCallback) null);
                    }
                }
            });
        }
    }

    public synchronized void clear() {
        if (items != null) {
            items.clear();
        }
    }

    public synchronized void swap(int from, int to) {
        if (items != null) {
            // Out-of-range indices make Collections.swap throw IndexOutOfBoundsException before
            // any database job is queued.
            Collections.swap(items, from, to);
            notifySwapped(from, to);
        }
    }

    /**
     * Runs inside swap's lock, so the entries read here are the ones already swapped into place.
     */
    private synchronized void notifySwapped(final int from, final int to) {
        final NotificationEntry fromEntry = get(from);
        final NotificationEntry toEntry = get(to);
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (NotificationList.this) {
                    // Uses the entries read when swap was called, not when the job runs. For example,
                    // after swap(0, 2) the entry now at 0 is written with 0 and the entry now at 2
                    // with 2.
                    DatabaseHelper.getInstance().updateBotInt(fromEntry.getKey(), from, null);
                    DatabaseHelper.getInstance().updateBotInt(toEntry.getKey(), to, null);
                }
            }
        });
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    public synchronized NotificationEntry get(int position) {
        if (0 <= position && position < size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public synchronized List<NotificationEntry> getItems() {
        return items;
    }

    public synchronized int size() {
        return items != null ? items.size() : 0;
    }

    public synchronized boolean isEmpty() {
        return items != null && items.isEmpty();
    }
}
