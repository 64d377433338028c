/*
 * Tracks one CacheItem per audio URI, with its download status, progress, keep flag and file path,
 * in an access-ordered map bounded by a size. The setters create entries on demand through obtain,
 * so writing to an unknown key can evict the least recently used entry; reads that hit an entry
 * also move it to the newest end. load and save read and write the same field sequence, and
 * AudioCacheLoader and AudioCacheSaver call them on their worker threads.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries keyed by audio URI, least recently used first. Past its size the
 * oldest entry is dropped and its file deleted. The methods are synchronized because the saver
 * and loader services read and fill maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With a limit of 0, removeEldestEntry removes each put at once, so this map never keeps an
     * entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloaded files go; set once by AudioCacheService. */
    private static File cacheRoot;

    /**
     * Called by setStatus under the map's lock, and only when the status really changes.
     */
    StatusListener statusListener;
    DeleteListener deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxEntries, DeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument turns on access order: get and put move an entry to the end, so the
        // eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxEntries 3, a fourth entry makes the size 4, so the
                // least recently used entry goes; at most one entry goes per put.
                if (size() <= maxEntries) {
                    return false;
                }
                String path = eldest.getValue().path;
                // The file is deleted only for an entry marked keep whose path exists on disk. The
                // entry itself is dropped either way, and deleteCallback hears whether the delete
                // succeeded.
                if (eldest.getValue().keep && path.length() > 0 && new File(path).exists()) {
                    boolean ok = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), path, ok);
                    }
                }
                return true;
            }
        };
    }

    static void setCacheRoot(File dir) {
        cacheRoot = dir;
    }

    /**
     * Returns the stored item itself, so callers change the map's entry in place; putting a new
     * key may evict another entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileKey = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        obtain(key).progress = progress;
        // Progress is set first, so a status listener already sees the new value.
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).keep = flag;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /** True when the entry's file is recorded as there. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep && item.path.length() > 0;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** The recorded path of the entry's file, or "". */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    /** The recorded path, or where the entry's file would be downloaded to. */
    public synchronized String getItemPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path : getTempPath(key);
    }

    public String getCacheDir() {
        // cacheRoot must be set first; with a null root, File treats "audio" as a path relative to
        // the working directory.
        return new File(cacheRoot, "audio").getAbsolutePath();
    }

    /** The download target for a URI: unique per URI, keeping the URI's file name. */
    public String getTempPath(String key) {
        // The hex hash tells apart URIs that end in the same file name: a key with hashCode 255
        // and file name ep1.mp3 maps to ff_ep1.mp3.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    /** Adds other's entries, replacing entries of the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Each put counts as an access and can evict, so merged entries beyond this map's limit
        // push out older ones.
        for (CacheItem item : other.snapshot()) {
            items.put(item.fileKey, item);
        }
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Reads the private file into this map. A missing file throws FileNotFoundException; a cancel
     * stops early, leaving the entries read so far.
     */
    public void load(Context context, String filename, Cancelable cancel) throws IOException {
        // The field order must match save: a count, then for each entry its key, path, keep flag,
        // status name and progress.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            for (int i = 0; i < count && !cancel.isCancelled(); i++) {
                CacheItem item = new CacheItem();
                item.fileKey = in.readUTF();
                item.path = in.readUTF();
                item.keep = in.readBoolean();
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // catch below reports as an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Reading happens outside the lock, and each entry is added under it, so other
                // threads can use the map in the meantime.
                synchronized (this) {
                    items.put(item.fileKey, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("bad cache file " + filename, e);
        }
    }

    /**
     * Writes the entries to the private file. The file is replaced only by a complete write; a
     * cancel leaves it as it was.
     */
    public void save(Context context, String filename, Cancelable cancel) throws IOException {
        // The snapshot fixes the entries to write, so the file I/O runs without holding the map's
        // lock.
        List<CacheItem> list = snapshot();
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(list.size());
            for (CacheItem item : list) {
                if (cancel.isCancelled()) {
                    break;
                }
                out.writeUTF(item.fileKey);
                out.writeUTF(item.path);
                out.writeBoolean(item.keep);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // After a cancel, the count already written no longer matches the entries, so the
        // temporary file is deleted rather than renamed over the real one.
        if (cancel.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(file)) {
            throw new IOException("unable to write " + file);
        }
    }
}
