package com.mivorio.dev540689.app537644;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: registers a copy of it in the
 * shared storage folder of that kind with the media store, writes the copy and points the system
 * setting at it. Broadcasts RINGTONE_SET when done and ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix keeps these extra and action names apart from those of other components.
     */
    private static final String PREFIX = "com.mivorio.dev540689.app537644.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes store() throw NullPointerException, which is caught below, so the
        // sender still gets ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error, so any failure before the last step of the try reports ERROR.
        String result = BROADCAST_ERROR;
        try {
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // Writing this setting needs the permission to change system settings. A refusal
            // throws a SecurityException, which the RuntimeException catch turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The broadcast goes to receivers in this app only. It carries CATEGORY_DEFAULT, and since
        // every category of an intent must be in the filter, a receiver's filter has to list that
        // category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Adds the track to the media store as a sound of type, in the shared folder for that type,
     * and writes it there: an asset of folder, or a file on the network.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders. Every other value, including
        // TYPE_RINGTONE, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the extension and is null when the extension is not known.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true for the three known types, and music is always
        // false, so the copy is listed as a sound of the chosen kind only.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        // From Android 10 the media store chooses the file from DISPLAY_NAME and RELATIVE_PATH,
        // and the bytes go through its output stream. On earlier versions, the copy's absolute
        // path is given in DATA and written directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the media store places the file
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the public folder if it does not exist and stops with an IOException if that
            // fails.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // The row is inserted before any bytes are written, because on Android 10 and later the
        // output stream is opened from the returned uri.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("the media store did not take " + name);
        }
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        // The stream opened above becomes the first resource, so it is also closed if opening the
        // output stream fails.
        try (InputStream source = in;
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // The copy is made in 8 KB chunks until read() returns -1.
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
