package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED, the one action it is started with: marks KEY downloaded in the cache record
 * AUDIO_CACHE_FILENAME (the registered map, else the private file, else a new record) and saves
 * that file. Broadcasts SAVED or ERROR, echoing the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.nordaria.realanimalsounds.extra.";
    private static final String BROADCAST = "com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setDownloaded(key, true);
            AudioCacheSaver.writeMap(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
