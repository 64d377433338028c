/*
 * Runs as an IntentService and saves one cache map per request to the private file of the same
 * name. It answers with a local broadcast whose action ends in the result.
 */
package com.mivorio.dev540689.app537644;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under extra FILENAME to that private file and
 * reports SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private final CancelToken cancelToken = new CancelToken();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O on, startForeground is called before the request reaches the worker.
        // Before O the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling makes a running save stop and leave the file as it was; the notification is
        // removed with it.
        cancelToken.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // When no map is registered under the name, nothing is written and the result stays ERROR.
        if (map != null) {
            try {
                map.save(this, filename, cancelToken);
                // A cancelled save returns normally, so the token decides between CANCELLED and
                // SAVED.
                result = cancelToken.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bIntent = new Intent("com.mivorio.dev540689.app537644.AudioCacheSaver.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, not the request's other extras.
        bIntent.putExtra("com.mivorio.dev540689.app537644.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }
}
