/*
 * Keeps a background session alive by calling keepAlive on the application's data store every five
 * minutes until the service is torn down. On Android 8 and above, onCreate first takes a 10-second
 * partial wake lock and puts the service in the foreground with a notification. The first start
 * command reads the data store from the application object and starts the looping task, which
 * therefore never runs without a data store. onDestroy and onTaskRemoved both cancel the task; on
 * Android 8 and above they also release the wake lock, leave the foreground and stop the service.
 */
package com.melvivik.android.etext.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.util.Log;

public class KeepAliveService extends Service {

    private final IBinder binder = new KeepAliveBinder();

    /**
     * Guards onStartCommand so repeated start requests reuse the one task; it is never reset.
     */
    private boolean started = false;

    private DataStore dataStore;

    private AsyncTask<Void, Void, Void> keepAliveTask;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();

        showNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        closeNotifications();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        closeNotifications();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start reads the data store and launches the task, so dataStore is set
        // before the task's first keepAlive call.
        if (!started) {
            started = true;

            dataStore = ((PearsonApplication) this.getApplication()).getDataStore();

            keepAliveTask = new KeepAliveTask();
            // The thread pool executor lets the endless loop run without holding the serial
            // executor that a plain execute() would use.
            keepAliveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with started false and launches a fresh task.
        return START_STICKY;
    }

    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // show that we're doing an important background task as required by Android 8

            acquireWakeLock();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_KEEP_ALIVE_SERVICE");
            builder.setContentTitle(getString(R.string.keep_alive_service_title));
            builder.setContentText(getString(R.string.keep_alive_service_description));
            builder.setSmallIcon(R.drawable.pearson);

            // Notification id 1 differs from the media player service's id 2, so both can be shown
            // at once.
            startForeground(1, builder.build());
        }
    }

    private void closeNotifications() {
        // cancel(true) interrupts the sleep, so the loop ends at once without sending another
        // keep-alive.
        if (keepAliveTask != null)
            keepAliveTask.cancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The isHeld check matters because the 10-second timeout may already have released the
            // lock by the time the service closes.
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();

            wakeLock = null;
            Log.d("KeepAliveService", "Wake lock released");

            stopForeground(true);
            Log.d("KeepAliveService", "Keep alive Service Destroyed");
            stopSelf();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void acquireWakeLock() {
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (mgr != null) {
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FreeFall:WakeLock");
            // The timeout releases the lock automatically after 10000 ms even if
            // closeNotifications never runs.
            wakeLock.acquire(10000);

            Log.d("KeepAliveService", "Wake lock acquired");
        }

    }

    public class KeepAliveBinder extends Binder {

    }

    private class KeepAliveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            while (!isCancelled()) {
                try {
                    // 1000 * 60 * 5 = 300000 ms between keep-alive calls.
                    Thread.sleep(1000 * 60 * 5); // 5 min
                    Log.d("KeepAliveService", "sending keep alive");
                    dataStore.keepAlive();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
