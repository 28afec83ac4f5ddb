/*
 * Stand-in for AWS's S3 TransferUtility
 * (com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility): an upload of (bucket, key,
 * file) copies the file to <dir>/<bucket>/<key>, dir being the system property lanvino.s3.dir
 * (default <java.io.tmpdir>/lanvino-s3), from where the stand-in backend serves it. The copy runs
 * on its own thread and reports IN_PROGRESS, then COMPLETED (or FAILED).
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, TransferObserver> transfers = new ConcurrentHashMap<>();

    public TransferUtility(AmazonS3Client s3, Context context) {
    }

    public TransferObserver upload(String bucket, String key, final File file) {
        final int id = nextId.getAndIncrement();
        final TransferObserver observer = new TransferObserver(id);
        final File target = new File(new File(System.getProperty("lanvino.s3.dir",
                new File(System.getProperty("java.io.tmpdir"), "lanvino-s3").getPath()), bucket), key);
        transfers.put(id, observer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                observer.changeState(TransferState.IN_PROGRESS);
                TransferState end = TransferState.COMPLETED;
                try {
                    target.getParentFile().mkdirs();
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    end = TransferState.FAILED;
                }
                observer.changeState(end);
                transfers.remove(id);
            }
        }, "s3-upload-" + id).start();
        return observer;
    }

    /**
     * Cancels the transfer unless it has already ended.
     */
    public void cancel(int id) {
        TransferObserver observer = transfers.remove(id);
        if (observer != null) {
            observer.changeState(TransferState.CANCELED);
        }
    }
}
