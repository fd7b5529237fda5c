/*
 * Checks that the ringtone service copies an audio item into the public directory for its sound
 * type and makes it that type's system default, and that a missing source ends in an error
 * broadcast. The item is either an app asset or a file downloaded over HTTP. setUp starts a local
 * HTTP server that serves AUDIO at one path, registers a local receiver that records each
 * broadcast action, and adds a zip holding "assets/music/tone.mp3" to the app's assets. setAs runs
 * the service's handler and then idles the main looper so the broadcasts arrive. assertDefault
 * reads the default's media-store row to check the file's place, name, bytes and type flag.
 */
package com.torlaVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The server sends these bytes and the asset holds them, and assertDefault compares every
     * copied file byte for byte against this same array.
     */
    private static final byte[] AUDIO = "ID3 stand-in audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; each test compares the whole list, which starts empty because
     * JUnit builds a new instance for every test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort() to build their URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/remote.mp3", exchange -> {
            // Any path without a context, such as "/gone.mp3", gets HttpServer's own 404 answer;
            // only this path returns AUDIO.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        // The screens' receivers listen with the DEFAULT category.
        IntentFilter filter = new IntentFilter("com.torlaVio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.torlaVio.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers its broadcasts on the main looper, which is why setAs
        // idles that looper before anything reads the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // An asset "music/tone.mp3", as an asset playlist's folder holds its tracks.
        File apk = File.createTempFile("assets", ".apk");
        // The asset manager strips the "assets/" prefix, so this entry opens as "music/tone.mp3";
        // closing the zip writes its directory before addAssetPath reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/music/tone.mp3"));
            zip.write(AUDIO);
        }
        app.getAssets().addAssetPath(apk.getPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The three extras are the item, the folder that an asset's name is relative to, and a
     * RingtoneManager type.
     */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.torlaVio.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the whole job on the test thread, so it has
        // finished when this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default sound of the type is a sound of that kind in its directory, holding AUDIO. */
    private void assertDefault(int type, String kind, String directory, String name) throws Exception {
        // This reads back the default that the service stored for the type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The projection fixes the column indexes: 0 is the file path and 1 is the flag for the
        // given kind.
        try (Cursor sound = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, kind},
                                                          null, null, null)) {
            sound.moveToFirst();
            File file = new File(sound.getString(0));
            // For example, TYPE_NOTIFICATION expects the file in the Notifications directory of
            // external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
            // A prefix match lets the name carry anything after it, such as ".mp3" after "tone".
            assertTrue(file.getName().startsWith(name));
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertEquals(1, sound.getInt(1));
        }
    }

    @Test
    public void setsAssetAndRemoteFileAsEachKindOfSound() throws Exception {
        // "tone.mp3" reaches the zip entry only when it is joined with the folder "music"; the
        // remote item names a full URL instead.
        AudioItem asset = new AudioItem("Tone", "", "tone.mp3", AudioItem.Type.ASSET);
        AudioItem remote = new AudioItem("Remote", "", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/files/remote.mp3", AudioItem.Type.REMOTE_FILE);

        setAs(asset, "music", RingtoneManager.TYPE_RINGTONE);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                      Environment.DIRECTORY_RINGTONES, "tone");
        setAs(remote, "music", RingtoneManager.TYPE_NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                      Environment.DIRECTORY_NOTIFICATIONS, "remote");
        setAs(asset, "music", RingtoneManager.TYPE_ALARM);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                      Environment.DIRECTORY_ALARMS, "tone");
        // This second ringtone must replace the asset one as the default, even though the folder
        // is empty.
        setAs(remote, "", RingtoneManager.TYPE_RINGTONE);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                      Environment.DIRECTORY_RINGTONES, "remote");
        assertEquals(Collections.nCopies(4, "com.torlaVio.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    @Test
    public void missingSourceEndsInError() {
        // The asset is named relative to the folder: "tone.mp3" alone is not there.
        setAs(new AudioItem("Tone", "", "tone.mp3", AudioItem.Type.ASSET), "", RingtoneManager.TYPE_ALARM);
        // The server has no "/gone.mp3" context, so the download gets a 404.
        setAs(new AudioItem("Gone", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3",
                            AudioItem.Type.REMOTE_FILE), "", RingtoneManager.TYPE_RINGTONE);
        assertEquals(Collections.nCopies(2, "com.torlaVio.SetRingtoneService.ERROR"), broadcasts);
        // Neither failure may leave a ringtone default behind; each test starts from fresh
        // settings, where none is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
