/*
 * Thread-shared record of cached audio tracks, keyed by track URI and kept in insertion order so
 * that eviction removes the oldest entries first. Each setter changes one entry under the map's
 * lock, then calls afterChange outside the lock to notify statusListener and trim the map to
 * capacity, deleting evicted files. Files on disk are named from the key by fileNameFor and live
 * in a folder found through java.io.tmpdir. write and read share a versioned binary format that
 * AudioCacheLoader and AudioCacheUpdater use to keep the record between runs.
 */
package com.nordaria.realanimalsounds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The record of cached tracks, keyed by the track's URI. Every setter of a record field creates a
 * missing entry and tells statusListener when a record changes. Past capacity entries the oldest
 * entry is dropped, its file deleted and the outcome reported to evictionListener. The methods
 * lock the map, so the screens' worker threads and the main thread may use it together; the
 * listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told after an evicted entry's file was deleted: the key, the path tried and whether
     * File.delete succeeded.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    /** A map that is never written to, standing for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    /**
     * Each listener is read once into a local before use, and either may be null, in which case no
     * call is made.
     */
    public volatile DeleteCallback evictionListener;
    public volatile StatusListener statusListener;

    /**
     * The most entries the map keeps. After every setter and merge, evictOverCapacity trims to it.
     * With 0, as in EMPTY, an entry a setter creates is removed again before the setter returns.
     */
    private final int capacity;
    /** In insertion order, so the first entry is the oldest. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * The cache folder, inside the app's cache folder: Android points java.io.tmpdir at it, so the
     * map finds it without a Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The track's file name in the cache folder: the last segment of its URI, behind a hash of the
     * whole URI so two tracks of the same name do not share a file.
     */
    static String fileNameFor(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name, as for a URI ending in '/', leaves only the hex hash.
        return Integer.toHexString(key.hashCode()) + (name.length() > 0 ? "_" + name : "");
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the record, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // The getters only read, so unlike the setters they never create an entry for an unknown
        // key.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The path in the cache folder of a known track's file. Anything else is taken as a bare file
     * name, which the screens pass from CacheItem.fileName.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key "x.mp3" gives "<cache folder>/x.mp3", while a known key gives its stored
        // fileName in the same folder.
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    /** The file path plus ".tmp", where FileDownloader writes until the download is complete. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /**
     * The service stores what getTempPath gave, which getTempPath gives again from the key, so
     * nothing is kept.
     */
    public void setTempPath(String key, String path) {
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // changed compares the value before the write, so setting the same value again
            // notifies no one but still runs eviction.
            changed = item.state != state;
            item.state = state;
        }
        // Runs outside the lock, so listeners and file deletion never hold the map locked.
        afterChange(key, changed);
    }

    public void setDownloaded(String key, boolean downloaded) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.downloaded != downloaded;
            item.downloaded = downloaded;
        }
        afterChange(key, changed);
    }

    public void setSize(String key, int size) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.size != size;
            item.size = size;
        }
        afterChange(key, changed);
    }

    /** The record keeps no repeat state, so only the status is set. */
    public void setItemState(String key, int repeatState, CacheItem.CacheState state) {
        setStatus(key, state);
    }

    /** Copies the other map's records into this one; on the same key the other map's wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The copies are taken under other's lock and applied under this lock, so the two locks
        // are never held at once.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            // putAll leaves an existing key in its old place in the order. New keys go last, so
            // they are the newest and are evicted last.
            items.putAll(copies);
        }
        // A merge never notifies statusListener, and it may evict entries, including merged ones.
        evictOverCapacity();
    }

    /** The caller holds the lock. A new entry is NONE, not downloaded, and named after its key. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            items.put(key, item);
        }
        return item;
    }

    private void afterChange(String key, boolean changed) {
        // getState takes the lock again, because the setter released it before calling this.
        CacheItem.CacheState state = getState(key);
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
        // Runs after every setter, even when nothing changed.
        evictOverCapacity();
    }

    /** Drops the oldest entries past capacity, deleting the files they have on disk. */
    private void evictOverCapacity() {
        List<String[]> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // With capacity 2 and three entries, the first entry is removed and the loop stops at
            // two.
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> oldest = it.next();
                // The path is taken while the entry is still in the map, so getFilePath uses its
                // stored fileName rather than treating the key as a file name.
                evicted.add(new String[] {oldest.getKey(), getFilePath(oldest.getKey())});
                it.remove();
            }
        }
        for (String[] entry : evicted) {
            File file = new File(entry[1]);
            // Entries whose file is not on disk are dropped without a callback.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteCallback callback = evictionListener;
                if (callback != null) {
                    callback.onDelete(entry[0], entry[1], deleted);
                }
            }
        }
    }

    /** Writes the records for AudioCacheSaver and AudioCacheUpdater. */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Format: version, count, then per entry key, fileName, state name as UTF strings, the
        // downloaded flag and the size.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.size);
        }
        out.flush();
    }

    /** Reads what write wrote into a new map without listeners, for AudioCacheLoader. */
    public static AudioCacheMap read(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A version mismatch raises IOException, which AudioCacheLoader reports as ERROR.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            try {
                // A state name that the enum lacks is also turned into an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.size = in.readInt();
            // Entries go straight into items without eviction or listeners, so a loaded map can
            // hold more than capacity until the next setter or merge trims it.
            map.items.put(key, item);
        }
        return map;
    }
}
