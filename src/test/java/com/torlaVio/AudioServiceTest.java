/*
 * Tests AudioService playback through its own start intents and its bound instance, which onBind
 * hands back inside a ServiceBinder. setUp has ShadowMediaPlayer give every source 1000 ms of
 * media and has bad.wav fail 10 ms into playback, then records each local broadcast as its action
 * name plus its extra. command sends an action with a TRACK_INDEX and idles the main looper, and
 * advance moves the looper clock so the player progresses. assertBroadcasts compares the recorded
 * list and then clears it, so each check covers only the broadcasts since the previous one.
 */
package com.torlaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through the service's own intents and binder; ShadowMediaPlayer stands for the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Parallel to EXTRAS: EXTRAS[i] names the extra recorded for BROADCASTS[i], and null means the
     * broadcast is recorded by name alone.
     */
    private static final String[] BROADCASTS = {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED",
                                                "POSITION_CHANGED", "ERROR"};
    private static final String[] EXTRAS = {"STATE", "NOW_PLAYING_TEXT", null, "SEEK_POSITION", "ERROR_MESSAGE"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;
    private AudioService service;
    /** The shipped asset playlist of Audio487714: Chime, Bell, Drop. */
    private Playlist assets;
    /** A remote file, a live stream and a track that fails once it plays. */
    private Playlist radio;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and then the preparation delay, so every source lasts 1000
        // ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        MediaInfo unplayable = new MediaInfo(1000, 0);
        // Playing bad.wav raises MEDIA_ERROR_UNKNOWN once it reaches 10 ms.
        unplayable.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/bad.wav"), unplayable);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 23 is the length of "com.torlaVio.broadcast.", so the rest is the short name;
                // the filter admits only the five names in BROADCASTS.
                int kind = Arrays.asList(BROADCASTS).indexOf(intent.getAction().substring(23));
                broadcasts.add(BROADCASTS[kind] + (EXTRAS[kind] == null ? ""
                               : " " + intent.getExtras().get("com.torlaVio.extra." + EXTRAS[kind])));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS)  filter.addAction("com.torlaVio.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("com.torlaVio.audio.action.START", null, app, AudioService.class);
        // onBind returns a ServiceBinder whose serviceReference gives the service, the same way a
        // screen obtains it.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio487714/playlist_0";
        assets = builder.fromResources(app, R.array.Audio487714_track_files, R.array.Audio487714_track_titles,
                                       R.array.Audio487714_track_descriptions, R.array.Audio487714_track_types).build();
        // Track types decide how each file is played: the "stream" entry is live, and the "url"
        // entries are remote files.
        radio = new Playlist.PlaylistBuilder("Radio/playlist", null).addTracks(
                new String[] {"http://127.0.0.1/news.wav", "http://127.0.0.1/stream", "http://127.0.0.1/bad.wav"},
                new String[] {"News", "Live", "Bad"}, new String[] {"", "", ""},
                new String[] {"url", "stream", "url"}).build();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the receiver must leave it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void playsAnAssetARemoteFileAndALiveStream() {
        service.setPlaylist(assets);
        command("PLAY", 1);
        assertBroadcasts("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Bell", "STATE_CHANGED Preparing",
                         "STATE_CHANGED Playing");
        // The asset reports the provider's 1000 ms and is not streamed.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, assets.playbackState);

        service.setPlaylist(radio);
        command("PLAY", 0);
        assertBroadcasts("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED News", "STATE_CHANGED Preparing",
                         "STATE_CHANGED Playing");
        assertTrue(service.isStreaming());
        command("PLAY", 1);
        assertBroadcasts("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Live", "STATE_CHANGED Preparing",
                         "STATE_CHANGED Playing");
        assertEquals("Live", service.getNowPlayingText());
        // A live stream reports -1 as its duration.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void pausesResumesWhereItWasSeeksAndStops() {
        service.setPlaylist(radio);
        command("PLAY", 0);
        advance(300);
        command("PAUSE", -1);
        advance(300);
        // The position stays at 300 ms while paused for another 300 ms.
        assertEquals(300, service.getCurrentPosition());
        // PLAY on the paused track resumes it; the expected broadcasts show no second
        // TRACK_CHANGED.
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        advance(100);
        // Playing 100 ms more takes the position from 300 to 400.
        assertEquals(400, service.getCurrentPosition());
        service.seekTo(700);
        idle();
        assertEquals(700, service.getCurrentPosition());
        command("STOP", -1);
        // After STOP the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertBroadcasts("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED News", "STATE_CHANGED Preparing",
                         "STATE_CHANGED Playing", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
                         "POSITION_CHANGED 700", "STATE_CHANGED Stopped");
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheOrderAndRepeatMode() {
        service.setPlaylist(assets);
        // An index of -1 starts at the first track.
        command("PLAY", -1);
        assertEquals(0, assets.getCurrentIndex());
        command("NEXT", -1);
        assertEquals("Bell", service.getNowPlayingText());
        command("PREVIOUS", -1);
        // From Bell, one PREVIOUS goes to Chime and the second wraps round to the last track,
        // Drop.
        command("PREVIOUS", -1);
        assertEquals("Drop", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Drop ends after its 1000 ms, and ALL_TRACKS wraps back to Chime.
        advance(1000);
        assertEquals("Chime", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(1000);
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback.
        command("PLAY", 2);
        advance(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableTrackStopsWithAnErrorUnlessTheTrackBeforeEnded() {
        service.setPlaylist(radio);
        command("PLAY", 2);
        // At 10 ms bad.wav fails, playback stops and an ERROR broadcast names the track.
        advance(10);
        assertBroadcasts("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Bad", "STATE_CHANGED Preparing",
                         "STATE_CHANGED Playing", "STATE_CHANGED Stopped", "ERROR Unable to play Bad");

        radio.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command("PLAY", 1);
        // Live ends at 1000 ms and Bad, the next track, fails 10 ms in; because the track before
        // it ended, playback goes on to News under ALL_TRACKS instead of stopping.
        advance(1100);
        assertEquals("News", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playFromTheCachesAutoplayIntentLoadsTheNamedPlaylist() throws Exception {
        Playlist recordings = new Playlist.PlaylistBuilder("Audio487794/playlist_1", null).addTracks(
                new String[] {"http://127.0.0.1/1.wav", "http://127.0.0.1/2.wav"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"url", "url"}).build();
        // Saved under the file name that the load intent below refers to.
        new Playlist.PlaylistStore(recordings).save(app, "Audio487794_playlist.json");
        Intent load = Audio487794_PlaylistManager.createLoadIntent(app, "Audio487794_playlist.json");
        Intent play = new Intent("com.torlaVio.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.torlaVio.extra.TRACK_INDEX", 1)
                .putExtra("com.torlaVio.extra.PLAYLIST_ID", recordings.id)
                .putExtra("com.torlaVio.extra.PLAYLIST_MANAGER_PREFIX", Audio487794_PlaylistManager.getActionPrefix())
                .putExtra("com.torlaVio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.setPlaylist(assets);
        service.onStartCommand(play, 0, 1);
        // The requested playlist is not the current one, so the service does not play yet and
        // fires the load PendingIntent instead.
        assertTrue(service.isStopped());

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The manager handles the load intent that was sent, which gives the service the playlist;
        // idling then lets playback start at TRACK_INDEX 1.
        Robolectric.buildService(Audio487794_PlaylistManager.class).create().get().onHandleIntent(sent);
        idle();
        assertTrue(service.getPlaylist().isSameAs(recordings));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aBadIndexOrAnEmptyPlaylistIsAnError() {
        command("PLAY", 0);
        service.setPlaylist(new Playlist.PlaylistBuilder("Empty/playlist", null).build());
        command("NEXT", -1);
        service.setPlaylist(assets);
        command("PLAY", 7);
        // PLAY with no playlist and NEXT on an empty one each stop with "No playlist"; index 7
        // lies beyond the three assets and cannot be fetched.
        assertBroadcasts("STATE_CHANGED Stopped", "ERROR No playlist", "STATE_CHANGED Stopped", "ERROR No playlist",
                         "STATE_CHANGED Stopped", "ERROR Could not get the selected item");
    }

    private void command(String action, int index) {
        service.onStartCommand(new Intent("com.torlaVio.audio.action." + action)
                                       .putExtra("com.torlaVio.extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private void advance(long milliseconds) {
        // idleFor advances the clock and runs the tasks due within it; the idle after that runs
        // whatever those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... expected) {
        assertEquals(Arrays.asList(expected), broadcasts);
        // Cleared so the next check sees only new broadcasts.
        broadcasts.clear();
    }
}
