/*
 * Background service that loads a saved cache record from a private file and hands it to
 * AudioCacheService. IntentService runs each request in turn on one worker thread. The result is
 * sent as a local broadcast whose action ends in the result word, so receivers choose which
 * outcomes they hear.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache record in the private file FILENAME and registers it with
 * AudioCacheService.putCacheMap before broadcasting LOADED; otherwise FILE_NOT_FOUND, CANCELLED
 * (stopped before it was done) or ERROR. Each broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Prefix for extra names. The request's FILENAME and MERGE_AND_DELETE extras use it, and the
     * broadcast repeats both under the same names.
     */
    private static final String EXTRA = "com.nordaria.realanimalsounds.extra.";
    private static final String BROADCAST = "com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.";

    /**
     * Set on the main thread in onDestroy and read on the worker thread in onHandleIntent, so it
     * is volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the map in the private file; AudioCacheUpdater reads it the same way. */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        // The stream is closed even when AudioCacheMap.read throws, for example on a bad version.
        try {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = readMap(this, filename);
            // Checked only after the read, so a map read while the service was being destroyed is
            // dropped instead of registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the action suffix, so a successful load sends BROADCAST + "LOADED".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // When the request lacks the flag, false is echoed.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
