/*
 * Runs HTTP downloads as a started service. Each start intent is queued on one worker thread,
 * which checks for a cancel, checks the status code and content type, streams the body to a
 * temporary file and reports through local broadcasts. Cancel intents skip the queue: they record
 * a time per URI, and the worker checks it before connecting and between reads. A counter changed
 * only on the main thread tracks unfinished requests, and the service stops itself when that
 * counter reaches zero.
 */
package com.nordaria.realanimalsounds;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread. The file is
 * written beside TO_PATH with ".tmp" added and moved into place when complete, so a cancelled or
 * failed download leaves no file behind. Every broadcast echoes the request's extras (FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and the rest).
 */
public class FileDownloader extends Service {

    /**
     * Prefix of every extra key; it is read from requests and written unchanged to broadcasts.
     */
    private static final String EXTRA = "com.nordaria.realanimalsounds.extra.";
    /**
     * An intent with this action records a cancel instead of queuing a download.
     */
    static final String ACTION_CANCEL = "com.nordaria.realanimalsounds.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or
     * ERROR.
     */
    private static final String BROADCAST = "com.nordaria.realanimalsounds.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * A single thread, so requests run one after another in arrival order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The time of the last cancel per URI: a request made at or before it is cancelled, a later
     * request for the same URI is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Created in onCreate; it brings the end of each download back to the main thread, where
     * running is changed.
     */
    private Handler handler;
    /** Requests not yet finished and the latest start id; touched on the main thread only. */
    private int running;
    /**
     * stopSelf(lastStartId) does nothing if a newer start has arrived since, so a request queued
     * in the meantime keeps the service alive.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Recorded for cancels too, so the id passed to stopSelf is always the latest one.
        lastStartId = startId;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the time now. The check is >=, so with a cancel
                // stamped 1000, a request stamped 1000 is cancelled and one stamped 1001 runs.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
            // A cancel starts no work, so the service stops at once when no download is queued or
            // running.
            if (running == 0) {
                stopSelf(startId);
            }
        } else {
            // Counted before queuing, so a cancel arriving in the meantime sees the request as
            // unfinished and does not stop the service.
            running++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // running is only touched on the main thread, so the decrement is posted there
                    // instead of being done on the worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            running--;
                            if (running == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        // If the process is killed, queued requests are dropped rather than delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow discards queued requests, which then send no broadcast at all.
        executor.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel for its URI cancels it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void download(Intent request) {
        // Checked before connecting, so a request cancelled while still queued makes no network
        // call.
        if (isCancelled(request)) {
            send(result("CANCELLED", request));
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx continues; a 404, for example, ends as an ERROR whose message starts "HTTP
            // 404 " followed by the server's reason phrase.
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Parameters after ';' and letter case are dropped before comparing: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the refused list must hold bare lower-case
                // types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    sendError(request, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            send(result("DOWNLOADING", request));
            // The result of mkdirs is not checked; a folder that still does not exist makes
            // FileOutputStream throw, which is reported as ERROR.
            tempFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[16384];
                long progressBytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per read of up to 16 KB; the partly written file is closed and
                    // then deleted below.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends PROGRESS;
                    // after that, at most one is sent every 500 ms, and the last bytes may be
                    // reported only through DOWNLOADED.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                // Both streams are closed before the rename, so the temporary file is complete
                // when it is moved.
                out.close();
                in.close();
            }
            if (cancelled) {
                tempFile.delete();
                send(result("CANCELLED", request));
            } else if (tempFile.renameTo(new File(toPath))) {
                send(result("DOWNLOADED", request));
            } else {
                tempFile.delete();
                sendError(request, "Unable to move the download to " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            tempFile.delete();
            sendError(request, e.toString());
        } finally {
            // Runs on every path, including the early returns after an error status or a refused
            // type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * putExtras copies all of the request's extras, so a receiver can match a broadcast to its
     * request by FROM_URI or TO_PATH.
     */
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = result("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
