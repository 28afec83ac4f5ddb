/*
 * Stand-in for the observer of an S3 transfer
 * (com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver): tells its listener each
 * state of the transfer on the main thread, including the states reached before the listener was
 * set.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TransferObserver {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int id;
    /**
     * States not yet told, kept until a listener is set; read and written on the main thread.
     */
    private final List<TransferState> untold = new ArrayList<>();
    private TransferListener listener;
    private boolean finished;

    TransferObserver(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(final TransferListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferObserver.this.listener = listener;
                for (TransferState state : untold) {
                    listener.onStateChanged(id, state);
                }
                untold.clear();
            }
        });
    }

    /**
     * Moves the transfer on; once it has reached an end state, later changes are dropped.
     */
    synchronized void changeState(final TransferState state) {
        if (finished) {
            return;
        }
        finished = state != TransferState.IN_PROGRESS;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(id, state);
                } else {
                    untold.add(state);
                }
            }
        });
    }
}
