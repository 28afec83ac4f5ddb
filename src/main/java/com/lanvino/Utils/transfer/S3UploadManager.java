/*
 * Uploads local files to an S3 bucket through a singleton TransferUtility and turns transfer state
 * changes into a success-or-failure callback with a time budget. uploadFile starts the transfer
 * and attaches a per-upload listener. At the first IN_PROGRESS state, the listener starts a
 * 12-second clock and checks it every second on BackgroundHandlerThread, cancelling the transfer
 * once the budget is spent. Active observers stay in a list until their transfer completes, fails
 * or errors. Times are measured against the server clock by subtracting OneTalkServer's offset.
 */
package com.lanvino.Utils.transfer;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.BackgroundHandlerThread;

import java.io.File;
import java.util.ArrayList;

public class S3UploadManager {
    private static S3UploadManager instance;
    private TransferUtility           transferUtility;
    /**
     * Keeps each running transfer's observer until its listener removes it.
     */
    private ArrayList<TransferObserver> observers = new ArrayList<>();

    public synchronized TransferObserver upload(String key, File file) {
        // The object key is the caller's key within a fixed bucket; the observer is registered
        // before being returned.
        TransferObserver observer = transferUtility.upload("YOUR_S3_BUCKET_NAME", key, file);
        addObserver(observer);
        return observer;
    }

    /**
     * A missing file fails through the callback on the calling thread without contacting S3.
     */
    public synchronized void uploadFile(String filePath, String key, UploadCallback callback) {
        File file = new File(filePath);
        if (file.exists()) {
            final TransferObserver observer = upload(key, file);
            observer.setTransferListener(new TransferListener() {
                // -1 marks that no IN_PROGRESS state has been seen yet, so the clock starts at
                // most once.
                private long         startTime = -1;
                // Budget in milliseconds, counted from the first IN_PROGRESS state.
                private final long   timeout   = 12000;
                // Set once onFailure has been delivered, so a later CANCELED does not repeat it.
                private boolean      failureReported = false;
                // Cancels the upload once it has been running longer than the timeout
                Runnable progressRunnable = new Runnable() {
                    // Reposts itself every second until a terminal state removes it. With the
                    // clock started at t, the first check at or after t+12000 cancels the transfer
                    // by id.
                    public void run() {
                        long offset = OneTalkServer.getTimeOffset();
                        long elapsedTime = System.currentTimeMillis() - offset - startTime;
                        if (elapsedTime >= timeout) {
                            cancelTransfer(observer.getId());
                        }
                        BackgroundHandlerThread.getHandler().postDelayed(this, 1000);
                    }
                };

                @Override
                public void onStateChanged(int i, TransferState transferState) {
                    switch (transferState) {
                        case COMPLETED:
                            long offset = OneTalkServer.getTimeOffset();
                            long elapsedTime = System.currentTimeMillis() - offset - startTime;
                            // Remaining budget passed to onSuccess: finishing 5000 ms after the
                            // first IN_PROGRESS gives 12000 - 5000 = 7000.
                            long timeoutValue = timeout - elapsedTime;
                            if (callback != null) {
                                callback.onSuccess(timeoutValue);
                            }
                            BackgroundHandlerThread.getHandler().removeCallbacks(progressRunnable);
                            removeObserver(observer);
                            break;
                        case IN_PROGRESS:
                            // Only the first IN_PROGRESS sets startTime and starts the checks;
                            // later progress states leave both alone.
                            if (startTime == -1) {
                                long offset1 = OneTalkServer.getTimeOffset();
                                startTime = System.currentTimeMillis() - offset1;
                                BackgroundHandlerThread.getHandler().post(progressRunnable);
                            }
                            break;
                        // Losing the network cancels the upload and then falls through to the
                        // failure handling below.
                        case WAITING_FOR_NETWORK:
                            cancelTransfer(observer.getId());
                        case FAILED:
                        case CANCELED:
                            if (failureReported) {
                                break;
                            }
                            failureReported = true;
                            if (callback != null) {
                                callback.onFailure();
                            }
                            // Removing the runnable and the observer ends the timeout checks for
                            // this upload.
                            BackgroundHandlerThread.getHandler().removeCallbacks(progressRunnable);
                            removeObserver(observer);
                            break;
                    }
                }

                @Override
                public void onProgressChanged(int i, long l, long l1) {

                }

                @Override
                public void onError(int i, Exception e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    BackgroundHandlerThread.getHandler().removeCallbacks(progressRunnable);
                    removeObserver(observer);
                }
            });
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }


    }

    public synchronized void cancelTransfer(int id) {
        transferUtility.cancel(id);
    }

    public synchronized void addObserver(TransferObserver observer) {
        observers.add(observer);
    }

    public synchronized void removeObserver(TransferObserver observer) {
        observers.remove(observer);
    }

    public interface UploadCallback {
        void onSuccess(long timeout);

        void onFailure();
    }

    /**
     * Creates the S3 client from basic credentials and binds the TransferUtility to the
     * application instance.
     */
    private S3UploadManager() {
        BasicAWSCredentials credential = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID",
                "YOUR_AWS_SECRET_ACCESS_KEY");
        AmazonS3Client s3 = new AmazonS3Client(credential);
        transferUtility = new TransferUtility(s3, OneTalkApplication.getInstance());
    }


    /**
     * Lazily creates the single manager; synchronized, so concurrent first calls build only one.
     */
    public static synchronized S3UploadManager getInstance() {
        if (S3UploadManager.instance == null) {
            S3UploadManager.instance = new S3UploadManager();
        }
        return S3UploadManager.instance;
    }
}
