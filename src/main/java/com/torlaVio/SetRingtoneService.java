package com.torlaVio;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies its audio (an asset
 * under the playlist's folder, a file, or a remote file fetched over HTTP) into the public
 * directory of that kind on external storage as a sound registered in the MediaStore, makes it
 * the default sound of that kind and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.torlaVio.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.torlaVio.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = "com.torlaVio.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.torlaVio.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.torlaVio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_RINGTONE_SET;
        try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, item, type));
        } catch (IOException | RuntimeException e) {
            // A missing source, a failed copy, a refusing MediaStore, or no right to the settings.
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset items are named relative to the playlist's folder, if it has one.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        return (item.isUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri));
    }

    /**
     * Registers a sound of the type under the item's file name in the public directory of that
     * type, writes the audio into it and returns its MediaStore uri. From Android 10 the MediaStore
     * places the file itself; before, the app names the path.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                            type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                            Environment.DIRECTORY_RINGTONES);
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            folder.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)  throw new IOException("MediaStore refused " + name);
        try (OutputStream to = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                to.write(buffer, 0, count);
            }
        }
        return uri;
    }
}
