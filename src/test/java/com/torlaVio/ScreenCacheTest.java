/*
 * Runs the cache jobs from the context menus of two screens' rows: download, download and play,
 * cancel, delete, and playing from the menu. Each test launches a screen, picks a menu entry and
 * checks the cache item's state, the cached file and the audio service. Restarting the screen
 * binds the cache again so its sync task runs; shutting down and clearing the registered map acts
 * as a new process that must read the cache from audio_cache.dat.
 */
package com.torlaVio;

import static com.torlaVio.ScreenActions.contextAction;
import static com.torlaVio.ScreenActions.pick;
import static com.torlaVio.ScreenActions.proxyAllTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torlaVio.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio cache's jobs from the context menus of the remote rows of Audio487794 and Audio487803,
 * each screen from its launcher start with stubs/www served as the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * Remote URIs of the rows the tests press; assertions compare cache keys and the player's item
     * against them.
     */
    private static final String RECORDING_1 = "http://127.0.0.1:8765/recording1.wav";
    private static final String RECORDING_2 = "http://127.0.0.1:8765/recording2.wav";
    private static final String NEWS = "http://127.0.0.1:8765/news.wav";

    /**
     * Saved because proxyAllTo replaces the process-wide selector; tearDown restores it for later
     * tests.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    /** Each test starts as a new process would: no cache map registered. */
    @Before
    public void setUp() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        StartScreen.serveStubs();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        StartScreen.shutDown();
        // Cleared again so no cache map carries over into the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static AudioCacheService cache() {
        return StartScreen.service(AudioCacheService.class);
    }

    private static AudioService player() {
        return StartScreen.service(AudioService.class);
    }

    /** Stops and starts the screen again: it binds the cache anew, whose sync task runs. */
    private static void restart() {
        // Full lifecycle from pause to resume, so the screen binds the cache service again.
        StartScreen.screen().pause().stop().restart().start().resume();
        StartScreen.runUntilQuiet();
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws IOException {
        Activity screen = StartScreen.launch("Audio487794");
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player opens and gives each a TRACK_MILLIS duration with
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(StartScreen.TRACK_MILLIS, 0);
        });

        contextAction(screen, 1, R.string.audio_context_menu_download_and_play);
        String path = cache().getItemPath(RECORDING_2);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/recording2.wav").toPath()),
                          Files.readAllBytes(new File(path).toPath()));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        // Exactly one source was opened, the cached file, so nothing was streamed.
        assertEquals(Collections.singletonList(DataSource.toDataSource(path)), played);
        // The sync task marks the track as playing from the cache.
        restart();
        assertEquals(CacheState.PLAYING, cache().getCacheItem(RECORDING_2).state);
    }

    @Test
    public void downloadCachesTheFileAndTheSyncTaskChecksIt() {
        Activity screen = StartScreen.launch("Audio487803");
        contextAction(screen, 1, R.string.audio_context_menu_download);
        File file = new File(cache().getItemPath(NEWS));
        assertTrue(file.isFile());
        // A plain download does not start playback.
        assertFalse(player().isPlaying());

        restart();
        CacheItem item = cache().getCacheItem(NEWS);
        // After the sync task runs, a finished download stays DOWNLOADED.
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // A file lost behind the cache's back is no longer counted as downloaded.
        assertTrue(file.delete());
        restart();
        assertFalse(cache().getCacheItem(NEWS).downloaded);
    }

    @Test
    public void cancelStopsTheDownloadWhileItRuns() throws IOException, InterruptedException {
        // The host answers slowly, 100 bytes each 50 ms: a proxy stands in for it.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Declares 4000 bytes and sends 40 chunks of 100 bytes with 50 ms pauses, about two
        // seconds in all, long enough to cancel midway.
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4000);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 40; i++) {
                    body.write(new byte[100]);
                    body.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException cancelled) {
                // the downloader went away
            }
        });
        slow.start();
        // Sends the NEWS request to the slow server instead of the stub host.
        proxyAllTo(slow.getAddress());
        try {
            Activity screen = StartScreen.launch("Audio487803");
            // The download runs on the downloader's worker, which the host would wait for.
            assertTrue(pick(screen, 1, R.string.audio_context_menu_download));
            // Hands the start intent that the pick queued to the downloader by hand, so the
            // download starts on its worker while the test keeps control.
            StartScreen.service(FileDownloader.class)
                       .onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
            // Polls up to 500 times at 10 ms, about five seconds, running the main looper so state
            // changes arrive, until the item is DOWNLOADING.
            for (int i = 0; i < 500 && cache().getCacheItem(NEWS).state != CacheState.DOWNLOADING; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(CacheState.DOWNLOADING, cache().getCacheItem(NEWS).state);

            contextAction(screen, 1, R.string.audio_context_menu_cancel_download);
            assertEquals(CacheState.CANCELLED, cache().getCacheItem(NEWS).state);
            // Cancelling also removes the partly written file.
            assertFalse(new File(cache().getItemPath(NEWS)).exists());
        } finally {
            // Stops the slow server even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void playReplayPauseRewindAndStopFromTheMenu() {
        Activity screen = StartScreen.launch("Audio487794");
        AudioService player = player();
        contextAction(screen, 1, R.string.audio_context_menu_play);
        assertTrue(player.isPlaying());
        assertEquals(RECORDING_2, player.getCurrentItem().uri);
        // Play without a download streams the remote file.
        assertTrue(player.isStreaming());

        contextAction(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        contextAction(screen, 1, R.string.audio_context_menu_replay);
        assertTrue(player.isPlaying());
        // Advancing the main looper by three seconds moves playback to at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.getCurrentPosition() >= 3000);
        contextAction(screen, 1, R.string.audio_context_menu_rewind);
        // Rewind returns to near the start, below one second.
        assertTrue(player.getCurrentPosition() < 1000);
        contextAction(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        Activity screen = StartScreen.launch("Audio487803");
        contextAction(screen, 1, R.string.audio_context_menu_download);
        File file = new File(cache().getItemPath(NEWS));
        assertTrue(file.isFile());

        contextAction(screen, 1, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(NEWS));
        // A live stream cannot be downloaded: its row has no cache entries.
        assertFalse(pick(screen, 0, R.string.audio_context_menu_delete_download));
    }

    @Test
    public void theCacheSurvivesARestart() {
        Activity screen = StartScreen.launch("Audio487794");
        contextAction(screen, 0, R.string.audio_context_menu_download);
        String path = cache().getItemPath(RECORDING_1);

        // The screen is closed, and the process ends: no cache map stays in memory.
        StartScreen.shutDown();
        AudioCacheService.registerCache("audio_cache.dat", null);
        StartScreen.launch("Audio487794");
        CacheItem item = cache().getCacheItem(RECORDING_1);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The reloaded item points at the same file path as before the restart.
        assertEquals(path, item.fileName);
        assertTrue(new File(path).isFile());
    }
}
