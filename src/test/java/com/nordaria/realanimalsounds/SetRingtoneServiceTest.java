/*
 * Runs SetRingtoneService directly on the same intent extras the screens send: the sound item, the
 * asset folder and the ringtone type. Each test then checks the broadcast it sends back and the
 * default sound it leaves behind. run() listens for the service's two broadcast actions, runs the
 * intent and drains the main looper, so every broadcast has been delivered by the time a test
 * reads the list. assertDefaultIs checks the MediaStore row behind a type's default and compares
 * its bytes with the asset's; ScreenJobsTest reuses it.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SetRingtoneService run on the intent the screens send it. The screens' tests, which reach it
 * through the screen, check its work with {@link #assertDefaultIs}.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The Robolectric application, used both to build intents and to read default sounds.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Marks external storage as mounted before every test; the error test sets it to removed and
     * then back.
     */
    @Before
    public void device() {
        ScreenDriver.storageMounted();
    }

    /** Runs the service on a started intent; gives what it broadcast. */
    private static List<Intent> run(Intent intent) {
        // The receiver is registered before the service runs, so a broadcast sent during
        // handleIntent cannot be missed.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.nordaria.realanimalsounds.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent broadcast) {
                        received.add(broadcast);
                    }
                }, filter);
        // handleIntent runs the service's work on this thread, so the work is done when the call
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so idling it moves the broadcasts
        // into received before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    /** The intent the screens build for a sound of their list. */
    private List<Intent> setSound(AudioItem item, int type) {
        // The folder "sounds" and the item's path "cow.wav" together name the asset
        // sounds/cow.wav.
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.AUDIO_FOLDER", "sounds");
        intent.putExtra("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_TYPE", type);
        return run(intent);
    }

    /**
     * Closes the stream it is given whether or not reading fails, and copies it in 4096-byte
     * chunks until read returns -1.
     */
    static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The default of a type is a MediaStore row of that kind, in its public folder, holding the sound. */
    static void assertDefaultIs(int type, String folder, String assetPath) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor row = context.getContentResolver().query(set, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            row.moveToFirst();
            // The relative path is the public folder with a trailing slash, for example
            // Notifications/.
            assertEquals(folder + "/", row.getString(0));
            assertEquals(type, row.getInt(1) * RingtoneManager.TYPE_RINGTONE
                    + row.getInt(2) * RingtoneManager.TYPE_NOTIFICATION + row.getInt(3) * RingtoneManager.TYPE_ALARM);
        }
        // Byte-for-byte equality shows that the stored entry holds the asset itself, not merely a
        // row that points somewhere.
        assertArrayEquals(read(context.getAssets().open(assetPath)),
                read(context.getContentResolver().openInputStream(set)));
    }

    /**
     * Setting the same notification twice must leave the default Uri unchanged, which shows that
     * the second run reuses the first MediaStore entry; the ringtone default must stay unset.
     */
    @Test
    public void anAssetBecomesTheDefaultOfItsTypeAndIsRegisteredOnceWhenSetAgain() throws IOException {
        AudioItem cow = new AudioItem("cow.wav", "Cow", "", AudioItem.TrackType.ASSET);

        assertEquals("com.nordaria.realanimalsounds.SetRingtoneService.RINGTONE_SET",
                setSound(cow, RingtoneManager.TYPE_NOTIFICATION).get(0).getAction());
        assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "sounds/cow.wav");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        Uri first = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        setSound(cow, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Each failure must send ERROR with a message naming the type of sound and the cause; a FILE
     * item whose path cannot be read reports that path; and neither case sets a default.
     */
    @Test
    public void withoutExternalStorageOrWithAMissingSoundNothingIsSetAndTheReasonIsSent() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent error = setSound(new AudioItem("cow.wav", "Cow", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE).get(0);
        assertEquals("com.nordaria.realanimalsounds.SetRingtoneService.ERROR", error.getAction());
        assertEquals("Unable to set the ringtone: no external storage",
                error.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        error = setSound(new AudioItem("/sdcard/gone.wav", "Gone", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_ALARM).get(0);
        assertEquals("Unable to set the alarm sound: cannot read /sdcard/gone.wav",
                error.getStringExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
