/*
 * Handles each start request on IntentService's single worker thread, one request at a time.
 * onHandleIntent picks the name and public folder for the requested type, opens the sound and
 * fills the values for a MediaStore row. It then writes the copy and registers it. On API 29 and
 * later, MediaStore places the file and returns a stream to fill; on earlier versions, the file is
 * written directly and its path is registered. The row becomes the default only after it exists,
 * and the result is broadcast locally, so only receivers inside this app hear it.
 */
package com.nordaria.realanimalsounds;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a sound as the ringtone, notification sound or alarm sound. The screens start it with the
 * sound (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and a RingtoneManager type
 * (RINGTONE_TYPE). It copies the sound, an asset under the folder or a file, into the public
 * Ringtones, Notifications or Alarms folder, registers the copy in MediaStore as that kind of
 * sound, and makes it the default of that type. It then broadcasts RINGTONE_SET, or ERROR with
 * the reason in extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the action names and of the extra keys the service reads; the error message extra
     * uses its own key.
     */
    private static final String PREFIX = "com.nordaria.realanimalsounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String typeName;
        String directory;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // Any type other than notification or alarm gets the ringtone name and folder.
            default:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        // Only the last path segment names the copy: "farm/cow.mp3" gives "cow.mp3".
        String name = new File(audioItem.uri).getName();
        InputStream in;
        try {
            // An asset is opened under the folder when one is given, so folder "sea" and
            // "whale.ogg" open "sea/whale.ogg"; a null or empty folder opens the uri as it stands.
            if (audioItem.isAsset()) {
                in = getAssets().open(audioFolder != null && audioFolder.length() > 0
                        ? audioFolder + "/" + audioItem.uri : audioItem.uri);
            } else {
                in = new FileInputStream(audioItem.uri);
            }
        } catch (IOException e) {
            sendError(getString(R.string.unable_to_set_missing_sound, typeName, audioItem.uri));
            return;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // At most one of the three kind flags is true, the one that matches the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri ringtoneUri;
        // The sound is closed however this ends, also when the copy cannot be opened
        try (InputStream sound = in) {
            if (Build.VERSION.SDK_INT >= 29) {
                // MediaStore puts the sound in the folder and gives the stream to write it to
                String folder = directory + "/";
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                // Looks for a row left by an earlier copy with the same name in the same folder
                // before inserting a new one.
                ringtoneUri = register(values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, folder);
                if (ringtoneUri != null) {
                    // "wt" truncates, so a longer sound set earlier leaves no tail behind the new
                    // one.
                    copy(sound, getContentResolver().openOutputStream(ringtoneUri, "wt"));
                }
            } else {
                // Before API 29, the file is written straight into the public folder and the row
                // points to it by path.
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(folder, name);
                folder.mkdirs();
                // The copy is written before the row is registered, so a copy that fails leaves no
                // new row.
                copy(sound, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                ringtoneUri = register(values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
            }
            if (ringtoneUri == null) {
                sendError(getString(R.string.unable_to_set_sound, typeName, audioItem.title));
                return;
            }
            // Needs the permission to change system settings; without it this call throws
            // SecurityException, which is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
        } catch (IOException | SecurityException e) {
            // The copy could not be written, or the permission to change system settings was
            // taken back
            sendError(getString(R.string.unable_to_set_sound, typeName, audioItem.title));
            return;
        }

        // Reached only once the default has been set.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
    }

    /**
     * Updates the MediaStore row that the selection finds, or inserts one: a sound set before
     * keeps its one row, so the pickers list it once.
     *
     * @return the row, or null when MediaStore refused it
     */
    private Uri register(ContentValues values, String selection, String... selectionArgs) {
        // Rows are looked up in, and added to, the external audio table.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
                selection, selectionArgs, null);
        // query may return null; in that case a new row is inserted.
        if (cursor != null) {
            try {
                // When several rows match, only the first is used.
                if (cursor.moveToFirst()) {
                    Uri row = ContentUris.withAppendedId(table, cursor.getLong(0));
                    // Refreshes the title, type and flags of the row that was found.
                    getContentResolver().update(row, values, null, null);
                    return row;
                }
            } finally {
                cursor.close();
            }
        }
        return getContentResolver().insert(table, values);
    }

    private void sendError(String message) {
        Intent error = new Intent(PREFIX + "ERROR");
        error.putExtra("com.nordaria.realanimalsounds.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    /** Copies in to out and closes out; the caller closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB blocks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
