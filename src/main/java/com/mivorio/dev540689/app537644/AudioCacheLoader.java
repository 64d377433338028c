/*
 * Runs on an IntentService worker, one request at a time. It reads the named private file into a
 * fresh map, and AudioCacheService can see that map only once the read has finished without a
 * cancel.
 */
package com.mivorio.dev540689.app537644;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) into a new AudioCacheMap, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {
    private final CancelToken cancelToken = new CancelToken();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a load that is still running between entries, and that request then
        // reports CANCELLED.
        cancelToken.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            // A fresh map per request keeps a partly read file from touching any registered map.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.load(this, filename, cancelToken);
                if (cancelToken.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bIntent = new Intent("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers can match the reply to what they
        // asked for.
        bIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }
}
