/*
 * Represents an outgoing action that expires: construction starts a CountdownTimer and records the
 * creation time, and when the timer calls tick the ExpiryListener is told. Key, value, payload and
 * retry count are set afterwards, and matches compares all of them plus the creation time, which
 * is how ActionHistory finds entries. ActionHistory.clearAll calls cancelTimer before dropping
 * each entry.
 */
package com.lanvino.model;

import com.lanvino.Utils.CountdownTimer;
import com.lanvino.Utils.StringUtils;

public class PendingAction {

    private String key;
    private String value;
    private String payload;
    private int retries = 0;
    private CountdownTimer timer;
    private long createdAt;

    public interface ExpiryListener {
        void onExpired(PendingAction action);
    }

    /**
     * Use for pending action, sending, storing data for timeout.
     * A null ExpiryListener only skips the expiry callback.
     * @param l - callback for expiry
     */
    public PendingAction(final ExpiryListener l) {
        // The timer is built with 4200L and started at once; of its callbacks only tick acts, the
        // others are empty.
        timer = new CountdownTimer(4200L, new CountdownTimer.TimerCallback() {
            @Override
            public void reset() {
            }

            @Override
            public void onCancel(long timeLeft) {

            }

            @Override
            public void tick() {
                if (l != null) {
                    // Passes this action itself, so the listener can tell which pending action
                    // expired.
                    l.onExpired(PendingAction.this);
                }
            }

            @Override
            public void onTick(long timeLeft) {

            }
        });
        timer.start();
        // Recorded after the timer starts; because matches compares it, two actions with equal
        // fields created in different milliseconds never match.
        createdAt = System.currentTimeMillis();
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean matches(PendingAction other) {
        // Stays false when other is null, because the NullPointerException from other.getKey() is
        // caught.
        boolean v = false;
        try {
            // The three strings go through StringUtils.equalsIgnoreEmpty, while retries and
            // createdAt need exact equality, so a copy with a different retry count does not
            // match.
            v = StringUtils.equalsIgnoreEmpty(key, other.getKey()) &&
                StringUtils.equalsIgnoreEmpty(value, other.getValue()) &&
                StringUtils.equalsIgnoreEmpty(payload, other.getPayload()) &&
                retries == other.getRetries() &&
                createdAt == other.getCreatedAt();
        } catch(Exception e) {
            // stays false
        }

        return v;
    }

    public void cancelTimer() {
        timer.cancel();
    }
}
