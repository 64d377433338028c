/*
 * Processes queued requests, one at a time on a worker thread, that mark a key in an audio cache
 * file as downloaded. Each request loads the map, sets the key's path, flag and DOWNLOADED status,
 * and saves the map. The outcome goes out as a local SAVED, CANCELLED or ERROR broadcast that
 * carries the request's extras. On the main thread, onStartCommand moves the service to the
 * foreground and handles CANCEL by signalling the shared cancelToken that the running load or save
 * was given.
 */
package com.mivorio.dev540689.app537644;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by the channel created in onCreate and the notification built in onStartCommand, so
     * the two must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True while startForeground is in effect, so stopForeground runs only when needed. The main
     * thread sets it, and both threads clear it.
     */
    private boolean isForeground;
    /**
     * Token of the load or save now running, or null. The worker writes it; onStartCommand and
     * onDestroy read it to cancel.
     */
    private Cancelable cancelToken;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The copied extras let receivers tell which filename, key and path the outcome belongs to.
     */
    private void sendCancelledBroadcast(Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Low importance, a hidden lock screen entry and no
        // badge, lights or vibration keep the saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running on the worker when the service is torn down, for
        // example after a CANCEL has called stopSelf.
        if (cancelToken != null)
        {
            cancelToken.cancel();
            cancelToken = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540689.app537644.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Filename, key and path must all be non-empty, checked in that order. For
                // example, an empty key sets success to false, so path is never read and one ERROR
                // is sent.
                boolean success = true;
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.AUDIO_CACHE_FILENAME");
                if (filename == null || filename.length() == 0)
                    success = false;

                String key = null;
                if (success) {
                    key = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.KEY");
                    if (key == null || key.length() == 0)
                        success = false;
                }

                String path = null;
                if (success) {
                    path = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.PATH");
                    if (path == null || path.length() == 0)
                        success = false;
                }

                if (success) {
                    AudioCacheMap map = new AudioCacheMap();
                    // Set once the outcome has been broadcast
                    boolean handled = false;

                    // The worker keeps its own reference: onDestroy may null the field meanwhile.
                    Cancelable task = cancelToken = new CancelToken();
                    try {
                        map.load(this, filename, task);
                        // A load that returns after being cancelled sends CANCELLED and skips the
                        // save.
                        if (task.isCancelled())
                        {
                            sendCancelledBroadcast(intent);
                            handled = true;
                        }
                        cancelToken = null;
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendErrorBroadcast(intent);
                        cancelToken = null;
                        handled = true;
                    }

                    // After a load that threw FileNotFoundException, handled stays false. The
                    // update is then applied to the map as it stands and saved to that filename.
                    if (!handled) {
                        map.setPath(key, path);
                        map.setFlag(key, true);
                        map.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (filename != null && filename.length() > 0) {
                            // A fresh token for the save, so a CANCEL arriving during the save
                            // reaches it rather than the finished load's token.
                            task = cancelToken = new CancelToken();
                            try {
                                map.save(this, filename, task);
                                if (task.isCancelled())
                                    sendCancelledBroadcast(intent);
                                else {
                                    cancelToken = null;
                                    Intent savedIntent = new Intent();
                                    savedIntent.setAction("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.SAVED");
                                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        savedIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(savedIntent);
                                }
                                // Whether the save finished or was cancelled, its broadcast has
                                // been sent.
                                handled = true;
                            } catch (IOException e) {
                                // A failed save leaves handled false, which leads to the ERROR
                                // broadcast below.
                                e.printStackTrace();
                            }
                        }

                        if (!handled)
                            sendErrorBroadcast(intent);
                    }
                } else {
                    sendErrorBroadcast(intent);
                }
            } else if ("com.mivorio.dev540689.app537644.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
        // Drops the saving notification once each request finishes. The next request's
        // onStartCommand shows it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can act while the worker is
        // busy with an earlier request.
        if (intent != null) {
            // From O on, every non-null request, CANCEL included, puts the service in the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification;
                notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Cancels whatever load or save the worker is running, then stops the service.
            // onHandleIntent ignores the CANCEL intent when it reaches it.
            if (action != null && action.equals("com.mivorio.dev540689.app537644.AudioCacheUpdater.action.CANCEL")) {
                if (cancelToken != null)
                    cancelToken.cancel();
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent and returns the start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
