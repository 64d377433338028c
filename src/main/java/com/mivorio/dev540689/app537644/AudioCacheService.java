/*
 * Keeps an in-memory AudioCacheMap for the cache file named by currentFilename and hands the slow
 * work to other services by intent: FileDownloader for fetching audio, AudioCacheLoader and
 * AudioCacheSaver whenever a map must be loaded or saved, and AudioCacheUpdater for downloads that
 * belong to a file other than the current one. Their results come back as local broadcasts to four
 * inner receivers, which update the map and re-announce events under the AudioCache.broadcast
 * actions. Maps pass between these steps by filename through the static cacheMaps registry, while
 * loadingFilename and savingFilename stop a second load or save of the same file from starting.
 * pendingUrls and activeDownloads track downloads begun here; when the count reaches zero, the
 * cache is saved if lastChangeTime is newer than lastSaveTime and the foreground notification is
 * removed. onCreate must run before anything broadcasts, because it sets localBroadcastManager and
 * registers the receivers.
 */
package com.mivorio.dev540689.app537644;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mivorio.dev540689.app537644.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements MetadataLoader {
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Outside listener that itemStatusListener forwards every item status change to, after its own
     * broadcast; it is skipped while null.
     */
    private StatusListener statusListener;

    /**
     * Name of the file whose map is cacheMap. It starts empty, and setCurrentFile treats an empty
     * name as "no file chosen yet", so the first switch keeps the working map's entries by merging
     * them.
     */
    private String currentFilename = "";
    /**
     * File an AudioCacheLoader run was started for, so startLoading can refuse a second request
     * for the same name. The loader receiver clears it after LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR for that name. onCreate sets it to "" so that the equals checks compare against a
     * string.
     */
    private String loadingFilename;
    /**
     * File whose save is in flight. startSaving refuses the same name again, and
     * AudioCacheSaverReceiver ignores any outcome whose FILENAME differs from it, so a stale
     * broadcast cannot end the current save.
     */
    private String savingFilename;
    /**
     * Name of a file to load once the running save ends. Each saver outcome starts it and resets
     * it to "", and startLoading also clears it when it starts that name directly.
     */
    private String queuedFilename = "";

    /**
     * lastChangeTime is stamped on item status changes and after loads or merges; lastSaveTime is
     * stamped on a SAVED broadcast. hasPendingChanges compares the two: a change at 1000 and a
     * save at 1500 gives false, and a further change at 2000 makes it true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Static registry shared by all instances, created on the first registerCacheMap call.
     * startSaving registers a map before it starts the saver with just the filename, and the
     * loader receiver reads maps back from it by the loaded filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads shown in the foreground notification. showForegroundNotification adds
     * one per download started; each final DOWNLOADED, CANCELLED or ERROR for a pending URI takes
     * one away. At zero or below it is clamped to 0, the current cache is saved if it changed, and
     * the notification is removed.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are in flight. It is created lazily and set back to null when its last
     * URI is removed, so code reading it must allow for null, as isPendingDownload does.
     */
    private Set<String> pendingUrls;

    /**
     * The 1024 returned here is the first argument passed to every AudioCacheMap created in this
     * class.
     */
    static int getDefaultCacheSize() {
        return 1 * 1024;
    }

    /**
     * Delete listener passed to every map created or adopted here, so delete outcomes reported by
     * the map become DELETED or ERROR broadcasts. onDestroy detaches it from the working map.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The initializer runs before onCreate. onCreate replaces this map only when it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * All downloads share one notification id, so startForeground replaces the notification shown
     * rather than adding another; the counter records how many downloads it covers.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null filename is ignored; a null cache removes the entry, which is how a map is
     * dropped from the registry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * The preference key is NOTFOUND_KEY followed by the filename; for a file named songs the key
     * is notfound_songs.
     */
    private static final String NOTFOUND_PREFS = "AudioCacheService";
    private static final String NOTFOUND_KEY = "notfound_";

    /**
     * Sets the flag that makes loadCacheFile skip this file from then on. Nothing in this class
     * clears the flag.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(NOTFOUND_PREFS, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(NOTFOUND_KEY + filename, true);
        editor.apply();
    }

    /**
     * Registration comes before the saver is started, so the map can be looked up under the name
     * that the intent carries. savingFilename is set before the service starts, which makes a
     * repeat call for the same file return early until the saver reports back.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cache);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILENAME", filename);
        savingFilename = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename's map the active one. If none is registered yet, a fresh empty map (when
     * merging, the working map) is installed and registered at once, and a load is started. The
     * LOADED broadcast later calls this again to pick up the result.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // When merging, the working map is kept and registered under the new name, so entries
            // added before any file was chosen stay in it.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = itemStatusListener;
            // Merging happens only when the registered map is a different object from the working
            // map; merging a map into itself is skipped.
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Starts a save of the working map under currentFilename, but only when an item changed after
     * the last SAVED broadcast.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT; FROM_URI
     * carries the item key and TO_PATH the file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage,
     * which names the item and the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when an item changed after the last successful save; both stamps start at 0, so nothing
     * is pending until a change is recorded.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once on the "audio_cache" channel made in onCreate and then reused.
     * Each caller overwrites only the fields it sets, so anything else, such as the progress bar,
     * keeps the value from the previous build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Another file is saved from the map registered under its own name.
        startSaving(filename, filename != null && filename.equals(currentFilename) ? cacheMap : getCacheMap(filename));
    }

    /**
     * A URI added twice is stored once, so a DOWNLOADING broadcast for a URI already queued here
     * changes nothing.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * False whenever the set is null, which is its state when nothing is in flight.
     */
    final boolean isPendingDownload(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * The MetadataLoader setters act on the working map and do nothing once onDestroy has set
     * cacheMap to null.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int percent, Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, percent, status);
        }
    }

    @Override
    public final void setItemStatus(String key, Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached, or handed to the downloader.
     * Returns false for an empty URI or when ConnectionPolicy disallows downloading. Every call
     * that hands the URI to the downloader raises activeDownloads through
     * showForegroundNotification.
     */
    @Override
    public final boolean download(final String uri, final boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // Without overwrite, a cached entry counts only if its file still exists on disk; a
        // missing file falls through to a new download.
        if (!overwrite && cacheMap.hasFile(uri)) {
            final String toPath = cacheMap.getFilePath(uri);
            final File toFile = new File(toPath);
            if (toFile.exists()) {
                cacheMap.setStatus(uri, Status.READY);
                broadcastAlreadyInCache(uri, toPath);
                return true;
            }
        }
        // The policy is checked after the cache lookup, so items already on disk are still
        // reported as cached while downloading is not allowed.
        if (!ConnectionPolicy.isAllowed()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The notification and the QUEUED status are set before the downloader is started, so the
        // count includes this download before any broadcast about it can arrive.
        showForegroundNotification(notification);
        cacheMap.setStatus(uri, Status.QUEUED);
        final File cacheDir = new File(cacheMap.getCacheDir());
        cacheDir.mkdirs();
        // setPath runs before getFilePath is read for TO_PATH, so the extra carries whatever path
        // the map reports once the temp path is set.
        String tempPath = cacheMap.getTempPath(uri);
        cacheMap.setPath(uri, tempPath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.TO_PATH", cacheMap.getFilePath(uri));
        intent.putExtra("com.mivorio.dev540689.app537644.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", autoplay);
        // Records which cache file was current when the request was made; FileDownloaderReceiver
        // compares it with currentFilename to decide whether the result belongs to the working
        // map.
        intent.putExtra("com.mivorio.dev540689.app537644.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev540689.app537644.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev540689.app537644.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        // The URI is recorded after the downloader is started; a repeat call for the same URI then
        // returns true at the first check without starting anything.
        addPendingUrl(uri);

        return true;
    }

    @Override
    public final String getCachePath() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCacheDir();
        }
        return result;
    }

    @Override
    public final boolean downloadFile(String uri) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast, which sets the status and releases the pending count.
     */
    @Override
    public final void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            Status status = cacheMap.getStatus(uri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev540689.app537644.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev540689.app537644.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev540689.app537644.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String key) {
        // Deletion needs the same ConnectionPolicy permission as downloading; without it, or for
        // an empty key or an item with no file, the call returns false.
        if (cacheMap == null || key == null || key.length() <= 0 || !ConnectionPolicy.isAllowed()) {
            return false;
        }
        if (!cacheMap.hasFile(key)) {
            return false;
        }
        final String path = cacheMap.getFilePath(key);
        // An empty stored path is treated as nothing to delete and reports success without
        // changing the item.
        if (path == null || path.length() <= 0) {
            return true;
        }
        // When the file is already gone, the item is reset right away and no DELETED broadcast is
        // sent.
        if (!(new File(path)).exists()) {
            cacheMap.setFlag(key, false);
            cacheMap.setStatus(key, Status.READY);
            return true;
        }
        // The delete runs in a FileDeleteTask, so the call returns true before the outcome is
        // known; the outcome arrives as a DELETED or ERROR broadcast.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (success) {
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, Status.READY);
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        task.execute(path);
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Asks whether the map holds an entry for the key, while isItemCached below asks hasFile;
     * these are separate questions about the map.
     */
    @Override
    public final boolean isItemDownloaded(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.containsItem(key);
        }
        return result;
    }

    @Override
    public final boolean isItemCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasFile(key);
        }
        return result;
    }

    @Override
    public final String getCachedPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    /**
     * getItemPath and getCachedPath ask the map for different paths, getItemPath and getFilePath
     * respectively; both return "" without a map.
     */
    @Override
    public final String getItemPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getItemPath(key);
        }
        return result;
    }

    /**
     * Cases: the same name does nothing; with no current file, the working map is merged into the
     * new one; otherwise the old map is registered under its name, saved, and the new file
     * replaces it without a merge. For example, going from a to b registers and saves a's map,
     * then loads or adopts b's.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchToFile(filename, true);
                return;
            }
            // Registration comes first so that a's map can still be found in the registry under
            // a's name after cacheMap moves on to b's.
            registerCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        switchToFile(filename, false);
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same name
     * returns early until a loader broadcast clears it.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Asks the loader to load another file with MERGE_AND_DELETE set. Empty names, the current
     * file and files flagged by markNotFound are skipped; a started load ends in the
     * MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
     */
    @Override
    public final void loadCacheFile(String filename) {
        boolean ignore = false;
        if (filename.length() <= 0) {
            ignore = true;
        } else {
            SharedPreferences prefs;
            if (filename.length() > 0) {
                prefs = getSharedPreferences(NOTFOUND_PREFS, MODE_PRIVATE);
                if (prefs != null) {
                    ignore = prefs.getBoolean(NOTFOUND_KEY + filename, false);
                }
            }
            if (filename.equals(currentFilename)) {
                ignore = true;
            }
        }
        if (!ignore) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev540689.app537644.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev540689.app537644.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ConnectionPolicy is initialized here before any download or delete can call
        // ConnectionPolicy.isAllowed.
        ConnectionPolicy.init(this);
        AudioCacheMap.setCacheRoot(getCacheDir());
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id matches the one used in getNotificationBuilder; low importance, no badge,
        // no lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map set up by the field initializer is kept; only null or AudioCacheMap.EMPTY is
        // replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = itemStatusListener;
        // Each receiver is registered once per instance, and onDestroy unregisters it and sets it
        // back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app537644.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight names start as "" so that equals checks against them work before
                // any save or load has begun.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only keep the service started. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFilename when no FILENAME is given. Every branch returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev540689.app537644.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev540689.app537644.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless an item changed after the last
            // SAVED broadcast.
            boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasPendingChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev540689.app537644.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev540689.app537644.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev540689.app537644.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev540689.app537644.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
            deleteCachedFile(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no broadcast handled during teardown can touch the
        // map being released below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs while cacheMap is still set; the listeners are then detached so that
        // a map still held in the static registry stops calling back into this service.
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles outcomes only for the file named in savingFilename. Only SAVED updates lastSaveTime,
     * so a cancelled or failed save leaves hasPendingChanges true. Every handled outcome frees
     * savingFilename and starts the queued load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app537644.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (!filename.equals(savingFilename)) {
                    return;
                }
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoading(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.mivorio.dev540689.app537644.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (!filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoading(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.mivorio.dev540689.app537644.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (!filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoading(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED with MERGE_AND_DELETE merges a different file's map with the working map and adopts
     * it. Without that flag, it completes the load of the current file. CANCELLED, FILE_NOT_FOUND
     * and ERROR clear loadingFilename when they name it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    // The merge needs the loaded map in the registry under the loaded name; for
                    // the current file, or when nothing is registered, nothing is merged and no
                    // LOADED broadcast is sent.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap newCache = getCacheMap(filename);
                        if (newCache != null) {
                            newCache.deleteCallback = deleteCallback;
                            newCache.statusListener = itemStatusListener;
                            if (newCache != cacheMap && cacheMap != null) {
                                newCache.mergeFrom(cacheMap);
                            }
                            cacheMap = newCache;
                            // The merged map takes over as the working map and is registered under
                            // the current file's name, not the loaded one.
                            registerCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // the merged cache file is deleted; the outcome is ignored
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                });
                                task.execute(path);
                            }
                            // Flagging the file and removing its registry entry stops
                            // loadCacheFile from merging the same file a second time.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null && filename.length() > 0) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load counts only for the current file; a load that finishes after
                    // the user moved to another file is ignored and loadingFilename stays set.
                    if (!filename.equals(currentFilename)) {
                        return;
                    }
                    // switchToFile takes the map registered under the name and, if it is a
                    // different object, merges the working map's entries into it before it
                    // replaces the working map.
                    switchToFile(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
                // During a merge, a missing file is flagged so loadCacheFile skips it from then
                // on; a missing current file is reported as an error instead.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev540689.app537644.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.MERGE_AND_DELETE", false);
                // Errors while merging another file are dropped without any broadcast, and the
                // file is not flagged, so a later loadCacheFile can try it again.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, so receivers compare against Status names.
     */
    private void broadcastStatusChange(String key, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every item status change stamps lastChangeTime, which makes the next saveCurrentCache or
     * ONLY_IF_CHANGED request actually save.
     */
    private StatusListener itemStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * current says whether the downloader's result belongs to the file that was current when the
     * download was requested. Results for other files are applied to the working map only when it
     * already has that URI; otherwise only AudioCacheUpdater is told.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.AUDIO_CACHE_FILENAME");
            final boolean current = (filename != null && filename.equals(currentFilename));
            if ("com.mivorio.dev540689.app537644.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.containsItem(uri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.TO_PATH");
                cacheMap.setStatus(uri, Status.DOWNLOADING);
                // A download started outside this service becomes pending here too, so that its
                // later result releases the count and clears the URI.
                addPendingUrl(uri);
                broadcastDownloading(uri, toPath);
            }

            if ("com.mivorio.dev540689.app537644.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // When the result is for another file but the URI is also in the working map, both
                // this block and the updater block below run.
                if (current || cacheMap.containsItem(uri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.TO_PATH");
                    cacheMap.setFlag(uri, true);
                    cacheMap.setStatus(uri, Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }

                    // The pending test is taken before the URI is removed from the set. For
                    // example, with two downloads in flight the first DOWNLOADED lowers the count
                    // to 1 and the notification stays; the second lowers it to 0, saves, and
                    // removes the notification.
                    boolean pending = (current || isPendingDownload(uri));
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(uri, toPath);
                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                if (!current) {
                    // the download belongs to another cache file, so that file is updated separately
                    String toPath = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        final Intent updaterIntent = new Intent("com.mivorio.dev540689.app537644.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // The updater gets every extra of the downloader's broadcast,
                            // including AUTOPLAY and AUTOPLAY_INTENT, plus the key and path under
                            // its own extra names.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev540689.app537644.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.mivorio.dev540689.app537644.extra.KEY", uri);
                        updaterIntent.putExtra("com.mivorio.dev540689.app537644.extra.PATH", toPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                                updaterIntent);
                    }
                }
                // Returning here keeps a DOWNLOADED broadcast from reaching the checks below;
                // DOWNLOADING has no return but matches none of them.
                return;
            }
            if ("com.mivorio.dev540689.app537644.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.containsItem(uri)) {
                    return;
                }
                long progress = intent.getLongExtra("com.mivorio.dev540689.app537644.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev540689.app537644.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.TO_PATH");
                String contentText = "";
                if (toPath != null) {
                    // The notification shows the file name after the last slash or backslash: a
                    // TO_PATH of /data/cache/a.mp3 shows a.mp3, and a path with neither slash is
                    // shown whole.
                    int slash = toPath.lastIndexOf('/');
                    if (slash < 0) {
                        slash = toPath.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        contentText = toPath.substring(slash + 1);
                    } else {
                        contentText = toPath;
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(contentText)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Updates the notification posted by startForeground in place, since both use the
                // same id.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.mivorio.dev540689.app537644.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.containsItem(uri)) {
                    return;
                }
                // A cancelled item keeps its map entry with status CANCELLED; only the pending
                // bookkeeping is released.
                cacheMap.setStatus(uri, Status.CANCELLED);
                final boolean pending = (current || isPendingDownload(uri));
                if (pendingUrls != null) {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                if (pending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivorio.dev540689.app537644.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.containsItem(uri)) {
                    return;
                }
                // The downloader's message is passed on when present; otherwise a generic ERROR
                // with an empty FILE extra is sent.
                cacheMap.setStatus(uri, Status.ERROR);
                String msg = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    broadcastErrorMessage(uri, msg);
                } else {
                    broadcastError();
                }
                final boolean pending = (current || isPendingDownload(uri));
                if (pendingUrls != null) {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                if (pending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540689.app537644.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev540689.app537644.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. SAVED
     * always re-announces DOWNLOADED, while CANCELLED and ERROR act only on URIs still pending
     * here and send no broadcast of their own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.mivorio.dev540689.app537644.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException exc) {
                        }
                    }
                }
                // When the DOWNLOADED handler already removed the URI, pending is false here and
                // the result is only announced again, without changing the count.
                boolean pending = isPendingDownload(uri);
                if (pending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(uri, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, toPath);
                }

                return;
            }
            if ("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // The count is lowered only for URIs still in the pending set, so an outcome
                // already handled by FileDownloaderReceiver cannot lower it a second time.
                final boolean pending = isPendingDownload(uri);
                if (!pending) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }

                return;
            }
            if ("com.mivorio.dev540689.app537644.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev540689.app537644.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                final boolean pending = isPendingDownload(uri);
                if (!pending) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(uri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }
}
