// Stand-in for Firebase Cloud Messaging's service (firebase-messaging; the served 20.x has no zzm entry):
// each intent the service is started with is handed to zzm(Intent) on the service's own background
// thread; the service stops itself once that intent is handled.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    zzm(intent);
                } finally {
                    stopSelfResult(startId);
                }
            }
        });
        return START_REDELIVER_INTENT;
    }

    /** Where a push's intent arrives; by default it is passed on as a RemoteMessage. */
    public void zzm(Intent intent) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
