/*
 * Stand-in for Firebase's push service base (com.google.firebase.messaging.FirebaseMessagingService):
 * the app's subclass overrides onMessageReceived. The pushes for this device's token are fetched
 * from the stand-in backend (system property lanvino.backend.url, GET /fcm/<token>) every half
 * second and handed, on the main thread, to the service the manifest registers for MESSAGING_EVENT.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    private static Thread delivery;

    /**
     * Starts the fetching of this device's pushes, once per process; the real SDK starts its push
     * channel with the app.
     */
    public static synchronized void startDelivery() {
        if (delivery == null) {
            delivery = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(500);
                        deliver();
                    } catch (Exception ignored) {
                    }
                }
            }, "push delivery");
            delivery.setDaemon(true);
            delivery.start();
        }
    }

    private static void deliver() throws Exception {
        String backend = System.getProperty("lanvino.backend.url");
        Context context = ActivityThread.currentApplication();
        if (backend == null || context == null) {
            return;
        }
        Map<String, String>[] pushes;
        try (Reader in = new InputStreamReader(new URL(backend + "/fcm/" + FirebaseInstanceId.getInstance().getToken())
                .openStream(), StandardCharsets.UTF_8)) {
            pushes = new Gson().fromJson(in, Map[].class);
        }
        if (pushes.length > 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
                    FirebaseMessagingService service = (FirebaseMessagingService) context.getClassLoader()
                            .loadClass(context.getPackageManager().resolveService(intent, 0).serviceInfo.name).newInstance();
                    service.attachBaseContext(context);
                    service.onCreate();
                    for (Map<String, String> data : pushes) {
                        service.onMessageReceived(new RemoteMessage(data, null));
                    }
                    service.onDestroy();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /**
     * Called with each push delivered to this device.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
