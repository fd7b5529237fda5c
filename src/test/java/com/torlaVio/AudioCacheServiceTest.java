/*
 * Drives the cache jobs of AudioCacheService through onStartCommand and its public methods, on
 * services built with Robolectric. When the code under test starts a worker (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater), runNext takes that intent and runs the
 * worker as the system would. await then idles the main looper until the expected local broadcast
 * has been recorded by receiver and counted with count. A local HttpServer on a free port serves
 * the AUDIO bytes on four paths: a good response, a wrong content type, a 404, and a slow one held
 * mid-body by slowRest so that a download can be watched while it is still in flight.
 */
package com.torlaVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlaVio.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache jobs, run through AudioCacheService's intents and bound calls as a screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's intent actions, local broadcast actions and extras; each name
     * used in the tests is appended to one of them.
     */
    private static final String ACTION = "com.torlaVio.AudioCache.action.";
    private static final String BROADCAST = "com.torlaVio.AudioCache.broadcast.";
    private static final String EXTRA = "com.torlaVio.extra.";
    /**
     * Three thousand bytes; /slow.mp3 sends the first 1000 of them and holds back the other 2000
     * until released.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Lets /slow.mp3 send the rest of its body after the first 1000 bytes. */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Each service built is kept here so that tearDown can destroy all of them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    /**
     * LocalBroadcastManager delivers through the main looper, so broadcasts only reach this list
     * while await or a test idles that looper.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // A download needs mounted storage; the failure test later removes it and expects no
        // worker to start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=UTF-8", AUDIO));
        server.createContext("/gone.mp3", exchange -> respond(exchange, 404, "audio/mpeg", AUDIO));
        // Declares the full length, sends 1000 bytes and flushes them so the client can report
        // progress, then waits up to 10 seconds for slowRest before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                slowRest.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A cached pool lets another request be served while the slow handler is blocked on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    /** The broadcast manager outlives a test, so each test's services and receiver leave it. */
    @After
    public void tearDown() {
        // Releasing the latch first lets a blocked slow handler return before the server stops.
        slowRest.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> controller : services)  controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private AudioCacheService newService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        // Returns the started service itself, while its controller stays in services for teardown.
        return services.get(services.size() - 1).get();
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body is sent with every code, the 404 included, so a failure can only be caused by
        // the status or the content type.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent intent(String action, String key) {
        // The cache key is the URL, carried in the FROM_URI extra.
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", key);
    }

    /** Starts the next service that the code under test started, as the system would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Pops the next start request; the assertion makes sure it was meant for the expected
        // worker class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The worker is built with that intent and receives it through a real onStartCommand call.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, while the services' workers run. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
        // that results posted from worker threads get through.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())  return;
            Thread.sleep(10);
        }
        // On timeout the condition is checked one last time, and the assertion reports a failure.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction()))  count++;
        }
        return count;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with the download id is posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** DOWNLOADs the key through the service and runs the download to its end. */
    private void download(String key) throws InterruptedException {
        service.onStartCommand(intent("DOWNLOAD", key), 0, 1);
        runNext(FileDownloader.class);
        // Ends on DOWNLOADED or ERROR, so the failing paths return as well.
        await(() -> count("DOWNLOADED") + count("ERROR") > 0);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndPlaysIt() throws Exception {
        String key = url("/slow.mp3");
        // The broadcast sent through this PendingIntent is checked once the download ends, to show
        // that autoplay fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        service.onStartCommand(intent("DOWNLOAD", key).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        runNext(FileDownloader.class);

        // in flight: the notification shows the file's name and the bytes so far
        await(() -> downloadNotification() != null && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        String path = service.getItemPath(key);
        assertEquals(AudioCacheService.getFileName(path), downloadNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress maximum is the Content-Length that /slow.mp3 declared.
        assertEquals(AUDIO.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The request asked for any audio type.
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheState.DOWNLOADING, service.getCacheItem(key).state);
        assertEquals(1, count("DOWNLOADING"));

        slowRest.countDown();
        await(() -> count("DOWNLOADED") == 1);
        assertTrue(path.startsWith(service.getCacheDirectory() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);
        // This is the first broadcast the app sent, and it is the autoplay intent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(downloadNotification());

        // a second DOWNLOAD answers from the cache, fetches nothing and leaves no notification
        service.onStartCommand(intent("DOWNLOAD", key), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.READY, service.getCacheItem(key).state);
        assertNull(downloadNotification());
    }

    @Test
    public void failedDownloadsEndInErrorAndLeaveNoNotification() throws Exception {
        // A text/html content type and a 404 status both end in ERROR, with no file on disk.
        for (String file : new String[] {"/page.mp3", "/gone.mp3"}) {
            String key = url(file);
            download(key);
            assertEquals(file, 0, count("DOWNLOADED"));
            assertEquals(CacheState.ERROR, service.getCacheItem(key).state);
            assertFalse(new File(service.getItemPath(key)).exists());
            assertNull(downloadNotification());
            // Cleared so that the next path's counts start from zero.
            broadcasts.clear();
        }

        // With storage removed, DOWNLOAD starts no worker and posts no notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        service.onStartCommand(intent("DOWNLOAD", url("/song.mp3")), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsADownloadInFlight() throws Exception {
        String key = url("/slow.mp3");
        service.onStartCommand(intent("DOWNLOAD", key), 0, 1);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(() -> service.getCacheItem(key).state == CacheState.DOWNLOADING);

        // The cancel goes out as another start request for FileDownloader; the test hands it to
        // the running downloader as start id 2, so it reaches the instance that holds the
        // transfer.
        service.cancelDownload(key);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releases the server so that the handler thread does not stay blocked while the cancelled
        // transfer winds down.
        slowRest.countDown();
        await(() -> service.getCacheItem(key).state == CacheState.CANCELLED);
        String path = service.getItemPath(key);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertEquals(0, count("DOWNLOADED"));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String key = url("/song.mp3");
        download(key);
        String path = service.getItemPath(key);
        assertTrue(new File(path).exists());

        service.onStartCommand(intent("DELETE", key), 0, 2);
        await(() -> count("DELETED") == 1);
        assertFalse(new File(path).exists());
        CacheItem item = service.getCacheItem(key);
        // A delete returns the item to READY, not to a state with no entry.
        assertEquals(CacheState.READY, item.state);
        assertFalse(item.downloaded);
    }

    @Test
    public void savedItemsLoadInANewServiceAndAScreensFileMergesIn() throws Exception {
        String key = url("/song.mp3");
        download(key);
        String path = service.getItemPath(key);
        // A queued item that was never downloaded is saved too, and must come back as QUEUED.
        service.setItemStatus("http://example.invalid/queued.mp3", CacheState.QUEUED);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 2);
        // The saver runs with a foreground notification.
        assertNotNull(shadowOf(runNext(AudioCacheSaver.class).get()).getLastForegroundNotification());
        await(() -> count("SAVED") == 1);

        // a new process: nothing registered, a new service selects the saved file
        services.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService second = newService();
        // Selecting the file starts a loader, which runNext then runs.
        second.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        await(() -> count("LOADED") == 1);
        CacheItem item = second.getCacheItem(key);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);
        assertEquals(CacheState.QUEUED, second.getCacheItem("http://example.invalid/queued.mp3").state);

        // A separate map, written under the file name that Audio487714 uses, is merged into the
        // running cache.
        AudioCacheMap screens = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        screens.setItemStatus("http://example.invalid/old.mp3", CacheState.CANCELLED);
        screens.save(app, "Audio487714_cache.dat");
        second.mergeAndDelete("Audio487714_cache.dat");
        runNext(AudioCacheLoader.class);
        // The merge loads the file and then deletes it, so the wait covers both the second LOADED
        // and the file being gone.
        await(() -> count("LOADED") == 2 && !app.getFileStreamPath("Audio487714_cache.dat").exists());
        assertEquals(CacheState.CANCELLED, second.getCacheItem("http://example.invalid/old.mp3").state);
        assertTrue(second.isDownloaded(key));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextOne() throws Exception {
        // ONLY_IF_CHANGED makes a save write only when the map changed since the last one.
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setItemStatus("http://example.invalid/first.mp3", CacheState.QUEUED);
        // The first change is handled before the save starts, so the first save includes it.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(save, 0, 1);
        runNext(AudioCacheSaver.class);
        // The file is written; its SAVED waits on the main thread while the change comes.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)  Thread.sleep(10);
        Thread.sleep(2);
        service.setItemStatus("http://example.invalid/second.mp3", CacheState.QUEUED);
        await(() -> count("SAVED") == 1);

        // The change came after the first file was written, so this save still counts as changed
        // and writes the second item, which loading the file then confirms.
        service.onStartCommand(save, 0, 2);
        runNext(AudioCacheSaver.class);
        await(() -> count("SAVED") == 2);
        assertEquals(CacheState.QUEUED,
                AudioCacheMap.load(app, "audio_cache.dat").getCacheItem("http://example.invalid/second.mp3").state);
    }

    @Test
    public void anotherCacheFileLoadsOnRequestAsOftenAsAsked() throws Exception {
        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null).save(app, "other.dat");
        for (int loads = 1; loads <= 2; loads++) {
            service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.dat"), 0, loads);
            runNext(AudioCacheLoader.class);
            // The lambda needs an effectively final copy of the loop counter.
            int loaded = loads;
            await(() -> count("LOADED") == loaded);
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // first.dat does not exist yet, so its load ends in one ERROR; the tests go on with an
        // empty map for that file.
        service.selectFile("first.dat");
        runNext(AudioCacheLoader.class);
        await(() -> count("ERROR") == 1);
        String key = url("/song.mp3");
        service.onStartCommand(intent("DOWNLOAD", key), 0, 1);
        // The downloader's intent is taken but not run yet, so the file can be switched while the
        // download is pending.
        Intent request = shadowOf(app).getNextStartedService();
        service.selectFile("second.dat");
        // Switching files saves first.dat, then loads second.dat, in that order.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 2);
        // The download ends by starting another service, which runNext expects to be
        // AudioCacheUpdater.
        await(() -> shadowOf(app).peekNextStartedService() != null);

        runNext(AudioCacheUpdater.class);
        await(() -> count("DOWNLOADED") == 1);
        assertNull(downloadNotification());
        // The download is recorded in the file that was selected when it began, not in the current
        // one.
        assertTrue(AudioCacheMap.load(app, "first.dat").isDownloaded(key));
    }
}
