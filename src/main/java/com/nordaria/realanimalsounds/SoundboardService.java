/*
 * Sets the inherited player type from each bind intent before handing out the base service's
 * binder; a bind without the extra keeps the current type.
 */
package com.nordaria.realanimalsounds;

import android.content.Intent;
import android.os.IBinder;

/**
 * The player the sound screens bind, with the START action and the player type they use.
 */
public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return super.onBind(intent);
    }
}
