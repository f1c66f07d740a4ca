/*
 * Keeps an in-memory AudioCacheMap for each named cache file and one current map, and reports
 * changes to the rest of the app through local broadcasts. Loading, saving, downloading and
 * cross-file updates are done by the AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater services, each started by intent; four inner receivers take their result
 * broadcasts and re-broadcast them as AudioCache events. Maps are handed to and from those
 * services by name through the static registry, so a map must be registered before its file name
 * is sent. Each queued download raises a counter and holds a foreground notification; when the
 * counter falls back to zero the current map is saved if it changed and the notification goes
 * away. Receivers must be registered in onCreate before any result can be handled, and onDestroy
 * unregisters them before a final save.
 */
package com.nordaria.realanimalsounds;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service through the ServiceBinder returned by onBind and call its public
 * methods on the current map; those methods become no-ops once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheStatusReporter {

    /**
     * Static, so registered maps outlive any single service instance. Keys are cache file names
     * and values the map for that file; the table is created on the first putCacheMap with a
     * non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Both the result broadcasts this service listens for and the AudioCache
     * events it sends go through the local broadcast manager, so they stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Takes results of loads started by startLoader and by mergeAndDelete. Plain loads are matched
     * against currentFilename and loadingFilename; merge loads carry MERGE_AND_DELETE and are
     * handled on their own path.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean dataChanged = false;
                        // A merge of the current file into itself is skipped, since this branch
                        // deletes the source file afterwards.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up by name in the static registry; if none
                            // is registered under that name, nothing changes and no LOADED event
                            // goes out.
                            AudioCacheMap otherCache = getCacheMap(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    // Rewiring the listeners makes evictions and status changes of
                                    // the map that is about to become current reach this service's
                                    // broadcasts.
                                    otherCache.evictionListener = evictionListener;
                                    otherCache.statusListener = statusListener;
                                    if (otherCache != cache && cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                    // The loaded map takes in the current one through mergeFrom
                                    // and then replaces it, registered under currentFilename; the
                                    // entry under the source name is removed a few steps below, so
                                    // only the current file keeps the merged data.
                                    cache = otherCache;
                                    putCacheMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File targetFile = getFileStreamPath(filename);
                                final String path = targetFile.getAbsolutePath();
                                if (targetFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // The not-found flag makes later mergeAndDelete calls for this
                                // name return without starting a load.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                dataChanged = true;
                            }
                        }
                        // Raising lastChangeTime makes isModified true, so the next saveIfChanged
                        // writes the merged map under the current file name; LOADED is sent with
                        // the source file name.
                        if (dataChanged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one, so a
                        // load that finishes after setCurrentFile has moved on is dropped.
                        if (filename.equals(currentFilename)) {
                            // With the loaded map already registered, switchToFile lets it take in
                            // the entries the current map gathered while the load ran and makes it
                            // current. If no map is registered under the name, a fresh empty map
                            // is made and another load is started.
                            switchToFile(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
                // Only the load this service started is reported; clearing loadingFilename lets
                // startLoader run again for the same name.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.MERGE_AND_DELETE", false);
                // For a merge request the file is flagged as not found so it is not asked for
                // again; for a plain load the failure is reported as a generic AudioCache ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are not broadcast and set no not-found flag, so a later
                // mergeAndDelete can try the same file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Takes results of saves started by startSaver. Each outcome that matches pendingSaveName
     * clears it and starts a load left waiting in nextFilename, so at most one such load follows
     * each save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.realanimalsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String sourceFilename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
                // Only the save this service started is acknowledged. lastSaveTime moves only on
                // SAVED, to the time that save started, so a change made while it ran still counts
                // as unsaved; after CANCELLED or ERROR isModified stays true and the next
                // saveIfChanged tries again.
                if (sourceFilename != null && sourceFilename.equals(pendingSaveName)) {
                    lastSaveTime = pendingSaveTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.nordaria.realanimalsounds.extra.FILENAME", sourceFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveName = "";
                    // A file name left in nextFilename is loaded only after the pending save has
                    // finished, whatever its outcome, and is cleared at once so it is loaded a
                    // single time.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.nordaria.realanimalsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String sourceFilename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
                if (sourceFilename != null && sourceFilename.equals(pendingSaveName)) {
                    // A cancelled save goes out under the same AudioCache CANCELLED action and
                    // FILENAME extra as a cancelled load.
                    broadcastCancelled(sourceFilename);
                    pendingSaveName = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.nordaria.realanimalsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String sourceFilename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
                if (sourceFilename != null && sourceFilename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Takes results from AudioCacheUpdater, which records downloads for cache files other than the
     * current one (see the DOWNLOADED branch of FileDownloaderReceiver). Only keys this service is
     * tracking in pendingDownloads change the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.nordaria.realanimalsounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is sent before any bookkeeping; a cancelled
                    // PendingIntent is skipped without error.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // The same cleanup appears for every finished, cancelled or failed tracked
                    // key: the key is removed, an empty set is dropped to null so trackDownload
                    // starts a fresh one, and the counter is lowered. At zero the counter is held
                    // at zero, the current map is saved if it changed and stopForeground(true)
                    // removes the notification.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked key is still reported as downloaded, but it never raised
                        // the counter, so the counter is left alone.
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Takes FileDownloader events. Each carries the cache file name that was current when
     * download() queued it; an event is taken when that name matches the current file or the
     * current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.AUDIO_CACHE_FILENAME");
            // Computed once for all actions; a missing file name never matches.
            boolean filenameMatch = (filename != null && filename.equals(currentFilename));
            // DOWNLOADING is tested in an if of its own; its action matches none of the branches
            // that follow, so it is handled once.
            if ("com.nordaria.realanimalsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean accept = filenameMatch || cache.hasItem(key);
                    if (accept) {
                        String filePath = intent.getStringExtra("com.nordaria.realanimalsounds.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // The key is tracked here as well, so its later terminal event lowers the
                        // counter even if download() did not queue it; the counter itself is
                        // raised only in startForegroundNotification.
                        trackDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.nordaria.realanimalsounds.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.nordaria.realanimalsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean accept = filenameMatch || cache.hasItem(key);
                    if (accept) {
                        String filePath = intent.getStringExtra("com.nordaria.realanimalsounds.extra.TO_PATH");
                        // The item is marked downloaded before its status changes to DOWNLOADED.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {}
                            }
                        }
                        // A match on the file name counts as pending even for an untracked key.
                        // Example: download() tracks key k with the counter at 1; DOWNLOADED for k
                        // removes it, the set becomes null, the counter drops to 0, and the map is
                        // saved if changed and the notification removed.
                        boolean pending = filenameMatch || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, filePath);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, filePath);
                        }
                    }
                    // Runs whether or not the event was taken above: any download tagged with
                    // another cache file name is passed on to the updater.
                    if (!filenameMatch) {
                        // The download belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.nordaria.realanimalsounds.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            // All extras of the downloader's intent, AUTOPLAY and AUTOPLAY_INTENT
                            // among them, are copied first; the file name, key and path are then
                            // set explicitly. On Android O and later,
                            // ContextCompat.startForegroundService requires the started service to
                            // call startForeground soon after it starts.
                            Intent updateIntent = new Intent("com.nordaria.realanimalsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.nordaria.realanimalsounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.nordaria.realanimalsounds.extra.KEY", key);
                            updateIntent.putExtra("com.nordaria.realanimalsounds.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.nordaria.realanimalsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean accept = filenameMatch || cache.hasItem(key);
                    if (accept) {
                        long progressBytes = intent.getLongExtra("com.nordaria.realanimalsounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.nordaria.realanimalsounds.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.nordaria.realanimalsounds.extra.TO_PATH");
                        // The name shown is the text after the last '/', or after the last '\\'
                        // when there is none; "/files/audio/lion.mp3" gives "lion.mp3", and a path
                        // with neither separator is shown whole.
                        String displayName = "";
                        if (filePath != null) {
                            int lastSlash = filePath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filePath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                displayName = filePath.substring(lastSlash + 1);
                            } else {
                                displayName = filePath;
                            }
                        }
                        // Uses the same notification id as startForeground, so the foreground
                        // notification is updated in place. The byte counts are cast to int for
                        // setProgress, and the content text stays on the shared builder until
                        // download() resets it.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.nordaria.realanimalsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean accept = filenameMatch || cache.hasItem(key);
                    if (accept) {
                        // A cancelled download sends no AudioCache event of its own here; the
                        // status change and the counter cleanup are the only effects.
                        cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean pending = filenameMatch || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.nordaria.realanimalsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean accept = filenameMatch || cache.hasItem(key);
                    if (accept) {
                        cache.setStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the FILE extra;
                        // broadcastErrorMessage instead puts a message in ERROR_MESSAGE and the
                        // key in FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.nordaria.realanimalsounds.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean pending = filenameMatch || isPending(key);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty name means no file has been chosen yet; setCurrentFile then merges into the first
     * file instead of saving first.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, empty when none. It is null until onCreate sets it, which
     * String.equals in startSaver handles.
     */
    private String pendingSaveName;
    /**
     * Name of the plain load in flight, empty when none; merge loads never set it.
     */
    private String loadingFilename;
    /**
     * Given to every map the service makes current. A successful eviction delete is broadcast as
     * DELETED, a failed one as an error naming the path.
     */
    private AudioCacheMap.DeleteCallback evictionListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, final String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the service object is constructed, before onCreate. statusListener is declared
     * further down, so it is attached to this map only in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
    /**
     * File to load once the pending save has finished; empty means none.
     */
    private String nextFilename = "";
    /**
     * Keys whose terminal events lower activeDownloads; null rather than empty when no keys are
     * tracked.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by every status change, and by each applied load or merge, so a freshly loaded file
     * also counts as changed until it is saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long pendingSaveTime;

    /**
     * Optional extra listener; it gets each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener listener;

    /**
     * Capacity passed to every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            // Every status change of the current map marks the cache as modified and is broadcast
            // before the optional listener runs.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, newState);
            if (listener != null) {
                listener.onStatusChanged(key, newState);
            }
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised only in startForegroundNotification, lowered by terminal events of tracked keys, and
     * never left below zero.
     */
    private int activeDownloads;

    /**
     * Each queued download raises the counter; repeated startForeground calls with the same id
     * refresh the one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Names that are null or empty are ignored; a null map removes the entry for that name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Flags are stored as "notfound_" plus the file name and written with apply, which saves in
     * the background. Nothing in this class clears them.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name whose save is already in flight.
     * The saver intent carries only the file name, so the map is registered under that name first.
     * A different name while a save runs replaces pendingSaveName, so only the newer save's result
     * is acknowledged.
     */
    private void startSaver(String sourceFilename, AudioCacheMap cache) {
        if (sourceFilename != null && sourceFilename.length() > 0) {
            if (cache == null) {
                return;
            }
            if (sourceFilename.equals(pendingSaveName)) {
                return;
            }
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(sourceFilename, cache);
            saveIntent.putExtra("com.nordaria.realanimalsounds.extra.FILENAME", sourceFilename);
            pendingSaveName = sourceFilename;
            pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * With no map registered under the name, an empty map is made, registered and filled by a new
     * load, and LOADED later swaps in the loaded map. With one registered, it takes over the
     * listeners, takes in the old map only when mergeLastCache is set, and becomes current. Either
     * way currentFilename is updated.
     */
    private void switchToFile(String sourceFilename, boolean mergeLastCache) {
        AudioCacheMap otherCache = getCacheMap(sourceFilename);
        if (otherCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cache.statusListener = statusListener;
            putCacheMap(sourceFilename, cache);
            startLoader(sourceFilename);
        } else {
            otherCache.evictionListener = evictionListener;
            otherCache.statusListener = statusListener;
            if (mergeLastCache && cache != null && otherCache != cache) {
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
        }
        currentFilename = sourceFilename;
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * With no current file name, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (isModified()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves unconditionally, whether or not the map changed; setCurrentFile calls this before
     * leaving a file.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cache);
        saveCacheFile(currentFilename);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(mIntent);
    }

    private void broadcastStatusChanged(String key, CacheItem.CacheState newState) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.STATUS_CHANGE");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.STATUS", newState.name());
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.FILE", key);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * lastSaveTime holds the start time of the last acknowledged save. Example: a change at 1000
     * and a save started at 1200 give false once SAVED arrives; a further change at 1300 while
     * that save ran gives true again.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so values set on it carry over to later builds. The "audio_cache"
     * channel it posts to is created in onCreate on Android O and later.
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

    private void saveCacheFile(String sourceFilename) {
        startSaver(sourceFilename, cache);
    }

    /**
     * The set is created lazily; adding a key that is already tracked leaves it unchanged.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A second request for the load already in flight is ignored. The loader is started with plain
     * startService, unlike the saver, and a matching nextFilename is cleared so the load is not
     * started again after the next save.
     */
    final void startLoader(String sourceFilename) {
        if (sourceFilename != null && sourceFilename.length() > 0) {
            if (sourceFilename.equals(loadingFilename)) {
                return;
            }
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.nordaria.realanimalsounds.extra.FILENAME", sourceFilename);
            loadingFilename = sourceFilename;
            startService(loadIntent);
            if (sourceFilename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Like the setters and getters that follow, this forwards to the current map and does nothing,
     * or returns an empty value, once onDestroy has set cache to null.
     */
    public final void setSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemState(String key, int repeatState, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemState(key, repeatState, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DOWNLOADED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(mIntent);
    }

    public final void setDownloaded(String key, boolean state) {
        if (cache != null) {
            cache.setDownloaded(key, state);
        }
    }

    /**
     * Returns true when the key is already pending, is cached with its file present, or gets
     * queued. Returns false for a null or empty key, a null cache or downloads not allowed. The
     * notification and counter are set up only once a download is queued.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A tracked key returns true at once without touching the notification or the counter;
        // isPending is false for a null key, which then fails the checks below.
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // The shortcut applies only when overwrite is false and the file is still on disk; a
            // cached entry whose file is gone falls through and is downloaded again.
            if (!overwrite && cache.isCached(key)) {
                String cachedPath = cache.getFilePath(key);
                File cacheFile = new File(cachedPath);
                boolean cacheFileValid = cacheFile.exists();
                if (cacheFileValid) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, cachedPath);
                    return true;
                }
            }
            boolean downloadAllowed = CachePreferences.isDownloadAllowed();
            if (!downloadAllowed) {
                return false;
            }
            // The notification and the counter are set before the request is sent, so the
            // DOWNLOADED, CANCELLED or ERROR event for this key always finds the counter already
            // raised.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);
            cache.setStatus(key, CacheItem.CacheState.QUEUED);
            File baseDirectory = new File(cache.getDirectory());
            baseDirectory.mkdirs();
            // The temp path is stored on the item while TO_PATH gets the final file path.
            String tempPath = cache.getTempPath(key);
            cache.setTempPath(key, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", key);
            intent.putExtra("com.nordaria.realanimalsounds.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.nordaria.realanimalsounds.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", autoplay);
            // The current file name is sent along and comes back on each downloader event, where
            // FileDownloaderReceiver compares it with currentFilename to route the result.
            intent.putExtra("com.nordaria.realanimalsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.nordaria.realanimalsounds.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always told OVERWRITE false; the overwrite argument only decides
            // whether the cached-file shortcut above is skipped.
            intent.putExtra("com.nordaria.realanimalsounds.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.nordaria.realanimalsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            trackDownload(key);
            return true;
        } else {
            return false;
        }
    }

    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (cache != null) {
            cacheDirectory = cache.getDirectory();
        }
        return cacheDirectory;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.DELETED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Sends ERROR with a FILE extra that names no file, for failures that carry no message or key.
     */
    final void broadcastError() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.FILE", "");
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Runs only for a non-empty name that has no not-found flag and is not the current file. The
     * load is sent with MERGE_AND_DELETE and does not set loadingFilename, so it neither blocks
     * nor is blocked by plain loads.
     */
    public final void mergeAndDelete(String sourceFilename) {
        if (sourceFilename.length() > 0 && !isNotFound(this, sourceFilename) && !sourceFilename.equals(currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.nordaria.realanimalsounds.extra.FILENAME", sourceFilename);
            loadIntent.putExtra("com.nordaria.realanimalsounds.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE", message);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Asking for the current name again does nothing. The first file chosen (empty
     * currentFilename) takes in whatever the current map gathered before any file was set; later
     * switches save the current file first and switch without merging. With no map at all the
     * service only switches.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Null-safe; false whenever nothing is tracked.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadFile(String key) {
        boolean overwrite = false;
        boolean autoplay = false;
        return download(key, overwrite, autoplay, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status and the counter change later,
     * when FileDownloader's CANCELLED event arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            boolean cancelable = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
            if (cancelable) {
                Intent intent = new Intent("com.nordaria.realanimalsounds.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.nordaria.realanimalsounds.extra.FROM_URI", key);
                intent.putExtra("com.nordaria.realanimalsounds.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.nordaria.realanimalsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached and downloads are allowed, even though an existing
     * file is deleted asynchronously and may still fail; the outcome is reported by broadcast. An
     * empty path changes nothing, and a missing file resets the item at once.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0) {
            boolean downloadAllowed = CachePreferences.isDownloadAllowed();
            if (downloadAllowed) {
                if (cache.isCached(key)) {
                    final String path = cache.getFilePath(key);
                    result = true;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        boolean fileExists = file.exists();
                        if (fileExists) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    // cache is read when the callback runs, so it updates
                                    // whichever map is current at that time, and none once
                                    // onDestroy has dropped it.
                                    if (result) {
                                        if (cache != null) {
                                            cache.setDownloaded(key, false);
                                            cache.setStatus(key, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(String key) {
        boolean result;
        if (cache != null) {
            result = cache.hasItem(key);
        } else {
            result = false;
        }
        return result;
    }

    public final boolean isCached(String key) {
        boolean result;
        if (cache != null) {
            result = cache.isCached(key);
        } else {
            result = false;
        }
        return result;
    }

    public final String getFilePath(String key) {
        String result;
        if (cache != null) {
            result = cache.getFilePath(key);
        } else {
            result = "";
        }
        return result;
    }

    public final String getFileName(String key) {
        String result;
        if (cache != null) {
            result = cache.getFileName(key);
        } else {
            result = "";
        }
        return result;
    }

    final void broadcastLoaded(String filename) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.LOADED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.nordaria.realanimalsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(mIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.nordaria.realanimalsounds.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.nordaria.realanimalsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelIntent);

    }

    /**
     * Wraps this service in a ServiceBinder so bound clients can call its public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification channel only exists on Android O and later; it is created at low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map replaced by AudioCacheMap.EMPTY is also recreated, so cache is never that sentinel
        // after onCreate.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered once and its in-flight name is cleared with it, so results
        // that arrive from now on find empty pendingSaveName and loadingFilename.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.nordaria.realanimalsounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.nordaria.realanimalsounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.nordaria.realanimalsounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.nordaria.realanimalsounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.nordaria.realanimalsounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.nordaria.realanimalsounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.nordaria.realanimalsounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.nordaria.realanimalsounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.nordaria.realanimalsounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.nordaria.realanimalsounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result changes state during teardown;
        // pendingSaveName is cleared as well, so the final saveIfChanged starts even if a save was
        // already running, and its result is never acknowledged.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay reachable in the static registry, so its listeners are detached to stop
        // it calling back into this instance; cache is then set to null.
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only start the service. SAVE_CACHE and
     * LOAD_CACHE fall back to the current file name when none is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED saves only when isModified is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.nordaria.realanimalsounds.AudioCache.action.START")) {
        } else if (action.equals("com.nordaria.realanimalsounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                // saveCacheFile writes the current map under whichever name was chosen, even a
                // name other than the current file.
                saveCacheFile(filename);
            }
        } else if (action.equals("com.nordaria.realanimalsounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.nordaria.realanimalsounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.nordaria.realanimalsounds.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordaria.realanimalsounds.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.nordaria.realanimalsounds.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.nordaria.realanimalsounds.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
