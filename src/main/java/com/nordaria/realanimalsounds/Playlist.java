/*
 * Holds an ordered list of AudioItems, a current index that is in range or -1, repeat and shuffle
 * modes, and descriptive metadata. moveToNext and previous move that index according to the repeat
 * mode, while indexOf, indexOfUri, matches and sameAs find tracks and compare lists.
 * PlaylistExpander fills the tracks from four parallel string arrays and splits "playlist" entries
 * into their tracks. PlaylistLoader saves a list as JSON through toJson and rebuilds it through
 * fromJson. Both helpers keep volatile state, so a cancel set on one thread is seen by the thread
 * doing the work.
 */
package com.nordaria.realanimalsounds;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a cursor (the current track) and the play modes. A screen builds it from
 * its four resource arrays with a {@link PlaylistExpander}; a playlist manager keeps an expandable
 * list in a JSON file with a {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * Stepping only asks whether the mode is OFF, so ONE_TRACK and ALL_TRACKS wrap the same way
     * there.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved and restored, but moveToNext and previous do not consult it.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { MANUAL }

    /** Why the cursor moves; a user's step is the only reason there is. */
    public enum AdvanceReason { MANUAL }

    /**
     * Type of an array entry that stands for several tracks: its file, title and description
     * entries list them, separated by '|'. A list holding one is expandable.
     */
    static final String PLAYLIST_TYPE = "playlist";

    /** Identity of the list, e.g. "Audio55857/playlist_0". */
    public String id;
    public String name;
    public String title;
    /** Asset folder of the sounds: an asset track is opened as audioFolder + "/" + uri. */
    public String audioFolder = "sounds";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's play order, copied when this list replaces the one it plays. */
    public int[] playOrder;
    /**
     * expand replaces this list object rather than clearing it, so a reference taken earlier keeps
     * the old tracks.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /** Metadata; each playlist manager carries its own four of these over to an expanded list. */
    public String album, composer, artist, genre, author, description, location, image, credits,
            category, artwork, notes, version;
    /**
     * Saved and restored as numbers; nothing in this class sets them.
     */
    public long createdAt, updatedAt;
    /** The four arrays the tracks were last built from; not saved, the tracks are. */
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Replacing tracks does not reset this index. getItem and isCurrentIndex check the range, so a
     * stale index reads as no track.
     */
    private int currentIndex = -1;

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * @return the track at index, or null for a bad index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * @return the current track's index, -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Selects a track; a bad index selects none.
     */
    public void setCurrentIndex(int index) {
        // For example, 5 on a three-track list gives -1, not the last track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Steps to the next track; with no current track, to the first. At the last track it wraps to
     * the first unless repeat is OFF, where it stays. A manual step leaves a repeated track too.
     */
    public void moveToNext(AdvanceReason reason) {
        // An empty list leaves the index as it was, even -1.
        if (tracks.isEmpty())
            return;
        // From -1 this goes to 0. With three tracks at index 2, OFF stays at 2 and any other mode
        // goes to 0.
        if (currentIndex < tracks.size() - 1)
            currentIndex++;
        else if (repeatMode != RepeatMode.OFF)
            currentIndex = 0;
    }

    /**
     * Steps to the previous track. At the first track (or with none) it wraps to the last unless
     * repeat is OFF, where it goes to the first.
     */
    public void previous() {
        if (tracks.isEmpty())
            return;
        // With three tracks, from 0 or -1: OFF gives 0 and any other mode gives 2.
        if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = (repeatMode != RepeatMode.OFF) ? tracks.size() - 1 : 0;
    }

    /**
     * @return the index of the first track that matches item, -1 if none
     */
    public int indexOf(AudioItem item) {
        // A linear scan, so when a track appears twice the lower index wins.
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i).matches(item))
                return i;
        return -1;
    }

    /**
     * @return the index of the first track with this uri, -1 if none
     */
    public int indexOfUri(String uri) {
        // Tracks with a null uri are skipped, so indexOfUri(null) is -1.
        for (int i = 0; i < tracks.size(); i++)
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /**
     * @return the uri (cache key) of the track at index, or null for a bad index
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Same list, that is same id, though perhaps another copy or other tracks. False for null.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even the same list compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list with the same tracks in the same order, so an index into one fits the other.
     */
    public boolean sameAs(Object other) {
        // The identity check comes first, so a list with a null id is still the same as itself
        // here, even though matches is false.
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !matches((Playlist) other))
            return false;
        List<AudioItem> otherTracks = ((Playlist) other).tracks;
        // Compared position by position, so the same tracks in another order do not count as the
        // same.
        if (otherTracks.size() != tracks.size())
            return false;
        for (int i = 0; i < tracks.size(); i++)
            if (!AudioItem.areSame(tracks.get(i), otherTracks.get(i)))
                return false;
        return true;
    }

    /**
     * Called by the screens before they compare lists. A Playlist needs no set-up, so it does
     * nothing.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when a screen's arrays hold an entry of type "playlist", so that its list is built by
     * its playlist manager, kept in a file and can be refreshed.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type with no matching file entry is not counted.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (PLAYLIST_TYPE.equals(types[i]))
                return true;
        return false;
    }

    /**
     * JSONObject.put with a null value leaves the key out, and text() reads a missing key back as
     * null. playOrder and the four source arrays are not written.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("title", title).put("audioFolder", audioFolder)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("album", album).put("composer", composer).put("artist", artist)
                .put("genre", genre).put("author", author).put("description", description)
                .put("location", location).put("image", image).put("credits", credits)
                .put("category", category).put("artwork", artwork).put("notes", notes)
                .put("version", version).put("createdAt", createdAt).put("updatedAt", updatedAt);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks)
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        return json.put("tracks", items);
    }

    /**
     * getString, getLong and getJSONArray throw JSONException for a missing key, and a name
     * outside the enum makes valueOf throw IllegalArgumentException.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = text(json, "id");
        p.name = text(json, "name");
        p.title = text(json, "title");
        // A file without this key gives null here, not the default "sounds".
        p.audioFolder = text(json, "audioFolder");
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.album = text(json, "album");
        p.composer = text(json, "composer");
        p.artist = text(json, "artist");
        p.genre = text(json, "genre");
        p.author = text(json, "author");
        p.description = text(json, "description");
        p.location = text(json, "location");
        p.image = text(json, "image");
        p.credits = text(json, "credits");
        p.category = text(json, "category");
        p.artwork = text(json, "artwork");
        p.notes = text(json, "notes");
        p.version = text(json, "version");
        p.createdAt = json.getLong("createdAt");
        p.updatedAt = json.getLong("updatedAt");
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                    AudioItem.TrackType.valueOf(o.getString("type")));
            item.artist = text(o, "artist");
            item.album = text(o, "album");
            item.year = text(o, "year");
            p.tracks.add(item);
        }
        return p;
    }

    private static String text(JSONObject json, String key) {
        // isNull is true for both a missing key and a JSON null, so both give null; otherwise
        // optString turns numbers into text.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from a screen's four parallel string arrays (files, titles, descriptions,
     * types; a type is an {@link AudioItem.TrackType} in lower case, or "playlist"). A screen
     * builds at once with addTracks; a playlist manager calls expand on its worker thread, and
     * cancel() from the main thread stops it. The expander is the list it builds.
     */
    public static class PlaylistExpander extends Playlist {

        public ExpandMode expandMode;
        /** Class name of the screen that owns the list. */
        public String ownerClassName;

        /**
         * volatile because cancel is called on the main thread while expand runs on a worker.
         */
        private volatile boolean cancelled;
        /**
         * PENDING until expand first runs, RUNNING while it runs, and DONE afterwards, even after
         * a cancel.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * A screen's builder; the caller sets id and the modes.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * A manager's expander, seeded with the old list's id and name.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Fills the tracks from the four array resources.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            // The arrays are passed in expand's order (files, titles, descriptions, types), which
            // differs from isExpandable's order, where types comes first.
            return expand(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        /**
         * Replaces the tracks with one per entry of the arrays, and one per listed track for an
         * entry of type "playlist" (its tracks are assets).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // A new list rather than a cleared one, so a caller still holding the old tracks does
            // not see them change.
            tracks = new ArrayList<>();
            // Checked once per array entry; a cancelled expand keeps the tracks built so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // The arrays are index-aligned, so titles, descriptions and trackTypes must be at
                // least as long as files.
                if (PLAYLIST_TYPE.equals(trackTypes[i])) {
                    // Files "a.mp3|b.mp3", titles "A|B" and descriptions "x|y" give two ASSET
                    // tracks. split drops trailing empty parts, so "x|" yields one part, and each
                    // entry must split into at least as many parts as the file entry.
                    String[] f = files[i].split("\\|");
                    String[] t = titles[i].split("\\|");
                    String[] d = descriptions[i].split("\\|");
                    for (int j = 0; j < f.length; j++)
                        tracks.add(new AudioItem(f[j], t[j], d[j], AudioItem.TrackType.ASSET));
                } else {
                    // The type is upper-cased with Locale.US, so "asset" becomes ASSET; a name
                    // that is not a TrackType constant makes valueOf throw.
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.US))));
                }
            }
            // Set after a cancel as well, so only isCancelled tells a partial list from a full
            // one.
            state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        public Playlist build() {
            // Returns this same object, not a copy, so a later expand changes the list already
            // handed out.
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder; the file also holds
     * "timestamp", its write time. Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED set on another thread is seen inside the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Write time of the file read or written, epoch ms. */
        public long timestamp;

        /**
         * null for a reader; write calls toJson on it, so only a loader built with a playlist can
         * write.
         */
        private final Playlist playlist;
        /**
         * getPlaylist parses this, so it needs a read that reached DONE first.
         */
        private JSONObject json;

        /**
         * A reader.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * A writer of playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; a cancel leaves nothing read.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String fileName) throws IOException {
            // A loader cancelled before reading does nothing and throws nothing, so the caller has
            // to check isCancelled.
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            // openFileInput throws FileNotFoundException for a missing file, and
            // try-with-resources closes the stream on every exit, including a cancel.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // Checked once per line. A cancelled read leaves json and timestamp unset, and
                    // the state stays CANCELLED because the finally block changes only RUNNING.
                    if (state == LoaderState.CANCELLED)
                        return;
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A file without "timestamp" throws here; the exception is wrapped as IOException
                // and leaves the state FAILED.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception, including an IOException from opening or reading, leaves RUNNING
                // here, which becomes FAILED; DONE and CANCELLED are kept.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FAILED;
            }
        }

        /**
         * @return the playlist read by {@link #read(Context, String)}
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Each call builds a new Playlist from the same parsed JSON, so two calls give two
                // independent lists.
                return fromJson(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, stamped with the time now.
         */
        public void write(Context context, String fileName) throws IOException {
            // Sets RUNNING whatever the state was before, CANCELLED included, so a cancel does not
            // stop a write.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp is a top-level key next to the playlist's fields, which is where
                // read looks for it; toString(2) indents the output by two spaces.
                out.write(playlist.toJson().put("timestamp", timestamp).toString(2).getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FAILED;
            }
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
