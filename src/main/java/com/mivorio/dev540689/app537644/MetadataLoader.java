/*
 * Declares the download-cache operations the audio screens rely on. They start, cancel and delete
 * downloads, look up a cache item, its state and its paths, and record an item's progress, status
 * and flag under its key.
 */
package com.mivorio.dev540689.app537644;

import android.app.PendingIntent;

/**
 * The download cache as the audio screens use it (implemented by AudioCacheService).
 */
public interface MetadataLoader {
    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int percent, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCachePath();

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String uri);

    boolean isItemDownloaded(String key);

    boolean isItemCached(String key);

    String getCachedPath(String key);

    String getItemPath(String key);

    void loadCacheFile(String filename);
}
