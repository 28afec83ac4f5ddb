/*
 * Keeps a single clock corrected by NTP, plus the difference between the device clock and NTP
 * time. Creating the instance starts a sync right away; each SyncTask asks SntpClient on a
 * background thread, and applyResult then runs on the main thread, updating clockTime,
 * lastSyncTime and offset before calling the listener. Between syncs clockTime moves only through
 * addSecond, and syncIfStale compares it against the time of the last successful sync.
 */
package com.lanvino.Utils.ntp;

import android.os.AsyncTask;
import android.os.SystemClock;

public class NtpSync {

    public interface TimeSyncListener {
        void onSuccess(long offset);
        void onFailure();
    }

    private static NtpSync instance;
    private long clockTime;
    private long lastSyncTime;
    /**
     * Local time minus NTP time in milliseconds; 0 until a sync succeeds.
     */
    private long offset;

    public static synchronized NtpSync getInstance() {
        if (instance == null)
            instance = new NtpSync();

        return instance;
    }

    private NtpSync() {
        clockTime = System.currentTimeMillis();
        offset = 0;
        sync(null);
    }

    // advances the kept time by one second
    public void addSecond() {
        clockTime += 1000;
    }

    // syncs only when the last sync is more than a day old
    public void syncIfStale(TimeSyncListener listener) {
        // 86,400,000 ms, which fits in an int.
        final int DAY = 24 * 60 * 60 * 1000;

        // lastSyncTime starts at 0, so before the first successful sync every call starts a sync.
        if (clockTime - lastSyncTime > DAY)
            new SyncTask(listener).execute();
    }

    public void sync(TimeSyncListener listener) {
        new SyncTask(listener).execute();
    }

    private class SyncTask extends AsyncTask<String, Void, Long> {

        TimeSyncListener listener;
        long localTime;

        public SyncTask(TimeSyncListener listener) {
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(String... strings) {
            SntpClient client = new SntpClient();
            // -1 is the failure sentinel that applyResult checks for.
            Long result = -1L;
            if (client.requestTime(System.getProperty("lanvino.ntp.host", "pool.ntp.org"),
                    Integer.getInteger("lanvino.ntp.port", 123), 60 * 1000)) {
                // local time corrected by the round-trip delay
                localTime = System.currentTimeMillis() - client.getRoundTripDelay();
                // Moves the NTP time forward by the monotonic time that has passed since the
                // response arrived, so the result matches the moment this line runs.
                result = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTicks();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            applyResult(result);
        }

        protected void applyResult(Long result) {
            if (result != -1) {
                clockTime = result;
                lastSyncTime = clockTime;
                // Positive when the device clock is ahead; for example localTime 1,000,500 against
                // clockTime 1,000,000 gives an offset of 500.
                offset = (result > 0) ? (localTime - clockTime) : 0;

                if (listener != null)
                    listener.onSuccess(offset);
            } else {
                if (listener != null)
                    listener.onFailure();
            }
        }
    }
}
