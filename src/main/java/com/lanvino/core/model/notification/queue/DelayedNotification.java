/*
 * Wraps a parsed notification with a countdown timer that, once started, hands the notification to
 * an expiry listener from its tick callback. The timer is built in the constructor but nothing
 * runs until startTimer, and stopTimer cancels it, which lets a queue hold a notification and drop
 * it before it is reported.
 */
package com.lanvino.core.model.notification.queue;

import com.lanvino.Utils.CountdownTimer;
import com.lanvino.notification.parser.CrossAppContact;

public class DelayedNotification {

    public interface ExpiryListener {
        void onExpired(CrossAppContact notification);
    }

    private CrossAppContact notification;
    private CountdownTimer timer;

    public DelayedNotification(final CrossAppContact notification, final ExpiryListener listener) {
        this.notification = notification;
        // Only the tick callback does anything; reset, onTick and onCancel are left empty.
        this.timer = new CountdownTimer(500L, 500L, new CountdownTimer.TimerCallback() {
            @Override
            public void reset() {

            }

            @Override
            public void onTick(long elapsed) {

            }

            @Override
            public void tick() {
                // A null listener is accepted, and the tick then has no effect.
                if (listener != null) {
                    listener.onExpired(notification);
                }
            }

            @Override
            public void onCancel(long elapsed) {

            }
        });
    }

    public CrossAppContact getNotification() {
        return notification;
    }

    public void startTimer() {
        this.timer.start();
    }

    public void stopTimer() {
        this.timer.cancel();
    }
}
