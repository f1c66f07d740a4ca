/*
 * Marks one cache entry as downloaded and saves the record on a background worker, as a foreground
 * service. It edits the map that AudioCacheService has registered under the file name when there
 * is one, so the in-memory copy changes too; otherwise it reads the private file through
 * AudioCacheLoader, or starts an empty record when the file is missing. Saving and the
 * notification reuse AudioCacheSaver's static helpers. The reply broadcast carries every extra of
 * the request, so whoever sent it can tell which download it concerns.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache record AUDIO_CACHE_FILENAME (the registered
 * map, else the private file, else a new record) and saves that file. Broadcasts SAVED, CANCELLED
 * (stopped before it wrote) or ERROR, echoing the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.nordaria.realanimalsounds.extra.";
    static final String ACTION_SET_DOWNLOADED = "com.nordaria.realanimalsounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.";

    /**
     * Set on the main thread in onDestroy and read on the worker thread; volatile makes the change
     * visible there.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = readMap(filename);
            }
            // Both the status and the downloaded flag are set, so code reading either one sees the
            // entry as downloaded.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setDownloaded(key, true);
            // When the service has been destroyed, the map has already been changed and only the
            // save is skipped, so a registered map keeps the new status in memory.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.writeMap(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Covers a failing read of an existing file as well as a failing write.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, the file name and any extras the sender added
        // included.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Only a missing file leads to a fresh record with AudioCacheService's default size; any other
     * read error propagates and becomes ERROR.
     */
    private AudioCacheMap readMap(String filename) throws IOException {
        try {
            return AudioCacheLoader.readMap(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }
}
