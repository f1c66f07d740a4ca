/*
 * Runs in the background as a MetadataLoadTask. doInBackground turns a stream address into its
 * server's status-page address, fetches that page and parses it into a MediaInfo. When nothing
 * comes of it, doInBackground leaves an error code in a field. onPostExecute then hands either the
 * result or the stored code to a single DownloadListener. The two wrapping constructors adapt a
 * MetadataLoadListener or a MetadataLoadTask.Listener to a DownloadListener, so the fetching code
 * reports through one interface.
 */
package com.nordaria.realanimalsounds;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status page over HTTP and reads its figures. The page is the SHOUTCAST
 * 7.html of the stream's server: one line, "current listeners, online, peak listeners, max
 * listeners, unique listeners, bitrate, song title", inside the page's body.
 *
 * A failure is reported with the stream's address and a code: -1 when the server answered with a
 * page that holds no figures, -3 when it answered with an HTTP error, -2 when it did not answer.
 * The screens keep the address of a -1 or -3 stream so they don't ask it again.
 */
public class RemoteInfoLoader extends MetadataLoadTask<String> {

    /** Told, on the main thread, the figures or the failure. */
    public interface DownloadListener {
        void onInfoLoaded(MediaInfo info);

        void onError(String streamUri, int code);
    }

    static final int ERROR_NO_FIGURES = -1;
    private static final int ERROR_NO_ANSWER = -2;
    static final int ERROR_HTTP_STATUS = -3;

    private final DownloadListener downloadListener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread.
     */
    private String streamUri;
    private int errorCode;

    public RemoteInfoLoader(DownloadListener listener) {
        downloadListener = listener;
    }

    /** Every end reaches onMetadataLoaded, with MediaInfo.empty() for a failure. */
    public RemoteInfoLoader(final MetadataLoadListener listener) {
        this(new DownloadListener() {
            @Override
            public void onInfoLoaded(MediaInfo info) {
                listener.onMetadataLoaded(info);
            }

            @Override
            public void onError(String streamUri, int code) {
                // A server that did not answer is not reported as an HTML error, so the screen
                // does not remember it and may ask it again later.
                if (code != ERROR_NO_ANSWER) {
                    listener.onHtmlError(streamUri);
                }
                listener.onMetadataLoaded(MediaInfo.empty());
            }
        });
    }

    public RemoteInfoLoader(final MetadataLoadTask.Listener listener) {
        this(new DownloadListener() {
            @Override
            public void onInfoLoaded(MediaInfo info) {
                listener.onMetadataLoaded(info);
            }

            @Override
            public void onError(String streamUri, int code) {
                // This listener gets no address or code, so every kind of failure looks the same
                // to it.
                listener.onMetadataFailed();
            }
        });
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first address is used.
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Connecting and each read wait at most 15 seconds; running out throws an IOException,
            // which is reported as no answer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTCAST server answers a client that is not a browser with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; any status other than 200, redirects included,
            // counts as an HTTP error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            MediaInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NO_FIGURES;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            downloadListener.onInfoLoaded((MediaInfo) result);
        } else {
            downloadListener.onError(streamUri, errorCode);
        }
    }

    /** The figures in the page's body, or null when the body is not the seven-field line. */
    private static MediaInfo parse(String html) {
        // The tags are found without regard to case, and the lowered copy is used only for their
        // positions; the fields are cut from the original text so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Also rejects a page whose </body> comes before <body>.
        if (start < 0 || end < start) {
            return null;
        }
        // The song title comes last and may itself hold commas
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        MediaInfo info = new MediaInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // fromHtml turns entities such as &amp; back into characters.
        info.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // ISO-8859-1 maps each byte to one character, so no byte sequence can fail to decode.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
