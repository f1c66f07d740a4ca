/*
 * Serializes one in-memory cache map to the app's private storage on a background worker, as a
 * foreground service. A start intent names the file; the map is looked up through
 * AudioCacheService.getCacheMap, written by writeMap, and the outcome goes out as a local
 * broadcast whose action ends in the result. onDestroy sets a flag that the worker thread reads
 * before writing. The static savingNotification and writeMap are shared with AudioCacheUpdater, so
 * both services show the same notification and save files the same way.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that private file
 * and broadcasts SAVED, CANCELLED (stopped before it wrote) or ERROR, each with FILENAME. It is
 * started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Prefix of the extra keys; the file name travels as EXTRA + "FILENAME", both in the request
     * and in the reply.
     */
    private static final String EXTRA = "com.nordaria.realanimalsounds.extra.";
    /**
     * The reply's action is this prefix plus SAVED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.nordaria.realanimalsounds.AudioCacheSaver.broadcast.";

    /**
     * Written on the main thread in onDestroy and read on the worker thread in onHandleIntent;
     * volatile makes the write visible across them.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map to the private file; AudioCacheUpdater saves the same way. */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
        try {
            map.write(out);
        } finally {
            // Closing in finally flushes the buffer on success and releases the file when write
            // throws.
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request before the intent is queued, so the service is in the
        // foreground before any work begins.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Checked only before the write starts; a write already under way runs to its end.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // No map registered under the name (a null name included) reports ERROR without touching
        // the file.
        if (map == null) {
            result = "ERROR";
        } else if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
