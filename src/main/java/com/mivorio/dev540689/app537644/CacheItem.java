/*
 * Holds one cache entry's key, file path, keep flag, status and progress, with a factory for a
 * blank item and a method that duplicates every field.
 */
package com.mivorio.dev540689.app537644;

/**
 * One entry of an AudioCacheMap: the cached file of an audio URI and its state.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The key of the entry (the audio URI). */
    public String fileKey = "";
    /** Where the file is (or will be) stored; "" when none is recorded. */
    public String path = "";
    /** True while the cached file is there to be used. */
    public boolean keep;
    public Status status = Status.NONE;
    public int progress;

    /** A placeholder for "no such item". */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field duplicate, so a caller can change the returned item without touching this
     * one; every field is a string, primitive or enum value.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileKey = fileKey;
        item.path = path;
        item.keep = keep;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
