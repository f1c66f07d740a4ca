package com.nordaria.realanimalsounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. Only the two static hooks the playlist managers call are here; the player
 * issue fills in the rest.
 */
public class AudioService extends Service {

    /**
     * Called on a manager's worker thread after a fresh LOAD.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // the player fills this in
    }

    /**
     * Called on a manager's worker thread after an EXPAND, with the list as it was before.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // the player fills this in
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
