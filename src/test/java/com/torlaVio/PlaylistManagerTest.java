/*
 * Drives four playlist manager services through their EXPAND, SAVE, LOAD and CANCEL jobs by
 * calling their intent handler directly on the test thread. It then checks the broadcasts each
 * manager sends and the playlist and status its static helpers report. A local HTTP server serves
 * stubs/www/feed.xml as the feed. Each manager is created on a context whose string arrays 1 to 4
 * come from the test, so the EXPAND intents can name those ids. One receiver, registered for every
 * manager's broadcast actions, records each broadcast; assertBroadcasts compares that list after
 * each step and then clears it.
 */
package com.torlaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four playlist managers' jobs: EXPAND, SAVE, LOAD and CANCEL, and their status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, shared by all four managers; only the actions differ per manager.
     */
    private static final String EXTRA = "com.torlaVio.PlaylistManager.extra.";

    /** One manager: its class, its broadcasts' prefix, and its static playlist and status helpers. */
    private static final class Manager {
        /**
         * Concrete service class, instantiated afresh by create for each scenario.
         */
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            // Derives the action prefix from the class name, e.g. Audio487714_PlaylistManager
            // gives "com.torlaVio.Audio487714.PlaylistManager.", to which intent and setUp append
            // "action." or "broadcast." names.
            this.prefix = "com.torlaVio." + type.getSimpleName().replace("_", ".") + ".";
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
        }
    }

    /**
     * The managers name their static accessors differently (loaded, last or current playlist;
     * readStatus or getStatus), so method references put them behind one shape that the tests loop
     * over.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio487714_PlaylistManager.class, Audio487714_PlaylistManager::setLoadedPlaylist,
                    Audio487714_PlaylistManager::getLoadedPlaylist, Audio487714_PlaylistManager::readStatus),
        new Manager(Audio487794_PlaylistManager.class, Audio487794_PlaylistManager::setLastPlaylist,
                    Audio487794_PlaylistManager::getLastPlaylist, Audio487794_PlaylistManager::getStatus),
        new Manager(Audio487799_PlaylistManager.class, Audio487799_PlaylistManager::setCurrentPlaylist,
                    Audio487799_PlaylistManager::getCurrentPlaylist, Audio487799_PlaylistManager::readStatus),
        new Manager(Audio487803_PlaylistManager.class, Audio487803_PlaylistManager::setCurrentPlaylist,
                    Audio487803_PlaylistManager::getCurrentPlaylist, Audio487803_PlaylistManager::readStatus),
    };

    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;
    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /feed.xml gets the stub feed's bytes; every other path gets a body that is not
            // a feed.
            byte[] body = ("/feed.xml".equals(exchange.getRequestURI().getPath())
                           ? Files.readAllBytes(Paths.get("stubs/www/feed.xml")) : "not a feed".getBytes());
            // Status depends on the suffix alone: "/none.xml" gets 200 with the non-feed body,
            // while "/feed.rss" gets 404, giving the two failure cases tested below.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".xml") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot plus any STATUS extra, so
                // ".broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        };
        // The same receiver gets one filter per manager, listing all five broadcast names under
        // that manager's prefix; tearDown's single unregister removes every one of these
        // registrations.
        for (Manager manager : MANAGERS) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                                             "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void eachManagerExpandsSavesLoadsAndCancels() throws Exception {
        for (Manager manager : MANAGERS) {
            // A distinct id per manager, so the id check after expansion shows this manager's own
            // playlist was kept.
            String id = manager.type.getSimpleName() + "/playlist";
            // Track rows are a feed URL and an asset; the same files array also serves as titles
            // and descriptions.
            IntentService service = create(manager, new String[] {host + "/feed.xml", "a.wav"},
                                           new String[] {"feed", "asset"});
            // Seeds an empty playlist that EXPAND fills; expansion must keep its id.
            manager.setPlaylist.accept(new Playlist.PlaylistBuilder(id, "Title").build());

            // Resource ids 1 to 4 match the order of the arrays that create serves.
            handle(service, intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
                    .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // SAVE_AFTER_EXPANDING makes one job send both broadcasts, in this order.
            assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            Playlist expanded = manager.playlist.get();
            assertEquals(id, expanded.id);
            // The feed row becomes two remote episodes and the asset row stays as the third item.
            assertEquals(3, expanded.size());
            assertEquals("Episode 1", expanded.getItem(0).title);
            assertEquals("http://127.0.0.1:8765/episode2.wav", expanded.getUri(1));
            assertTrue(expanded.getItem(1).isRemote());
            assertTrue(expanded.getItem(2).isAsset());
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

            // Clearing the in-memory playlist makes LOAD prove it restored the playlist from the
            // file written during EXPAND.
            manager.setPlaylist.accept(null);
            // One day in milliseconds, so the file saved moments ago counts as fresh.
            handle(service, intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertBroadcasts("PLAYLIST_LOADED");
            assertTrue(manager.playlist.get().isIdenticalTo(expanded));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

            // The sleep makes the file older than the 1 ms max age of the next LOAD, so it is
            // reported STALE rather than loaded.
            Thread.sleep(5);
            handle(service, intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertBroadcasts("PLAYLIST_NOT_LOADED STALE");
            // This FILENAME replaces the default "test.json" that intent already put under the
            // same key.
            handle(service, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            assertBroadcasts("PLAYLIST_NOT_LOADED NOT_FOUND");

            // CANCEL goes through onStartCommand rather than the handler, and the test expects the
            // next handled LOAD to report CANCELLED_LOADING.
            service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
            handle(service, intent(manager, "LOAD"));
            assertBroadcasts("ERROR CANCELLED_LOADING");
        }
    }

    @Test
    public void saveWritesTheSharedPlaylistAndStatusHelpersReadTheStatus() throws Exception {
        // Uses the first manager, whose status helpers are checked by name at the end.
        Manager manager = MANAGERS[0];
        IntentService service = create(manager, new String[0], new String[0]);
        Playlist playlist = new Playlist.PlaylistBuilder("Audio487714/playlist_0", null)
                .addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        manager.setPlaylist.accept(playlist);
        handle(service, intent(manager, "SAVE"));
        assertBroadcasts("PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("test.json").length() > 0);
        // After a finished save the status no longer counts as saving or expanding.
        assertFalse(Audio487714_PlaylistManager.isSavingOrExpanding(app));

        // With no playlist in memory, SAVE has nothing to write and reports an error instead.
        manager.setPlaylist.accept(null);
        handle(service, intent(manager, "SAVE"));
        assertBroadcasts("ERROR ERROR_SAVING");

        // Writes the STATUS preference under the manager's prefix name directly, showing that all
        // three status helpers read it and count EXPANDING.
        app.getSharedPreferences("com.torlaVio.Audio487714.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio487714_PlaylistManager.isExpanding(app));
        assertTrue(Audio487714_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio487714_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void anUnreadableFeedOrACorruptFileIsAnError() throws Exception {
        Manager manager = MANAGERS[2];
        // Two bad feeds: "/none.xml" answers 200 with a non-feed body, "/feed.rss" answers 404;
        // both must end in ERROR_EXPANDING.
        for (String feed : new String[] {"/none.xml", "/feed.rss"}) {
            IntentService service = create(manager, new String[] {host + feed}, new String[] {"feed"});
            manager.setPlaylist.accept(new Playlist.PlaylistBuilder("Audio487799/playlist_2", null).build());
            handle(service, intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
                    .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4));
            assertBroadcasts("ERROR ERROR_EXPANDING");
        }

        // JSON cut off inside the items array, so parsing the saved file fails.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("test.json"))) {
            out.write("{\"id\": \"Audio487799/playlist_2\", \"items\": [".getBytes());
        }
        // No MAX_AGE extra here, so the failure comes from parsing rather than age, and it is
        // reported as not loaded instead of as an error broadcast.
        handle(create(manager, new String[0], new String[0]), intent(manager, "LOAD"));
        assertBroadcasts("PLAYLIST_NOT_LOADED ERROR_LOADING");
    }

    private Intent intent(Manager manager, String action) {
        // Every job names the same file, so a SAVE or EXPAND and the LOADs after it share
        // "test.json".
        return new Intent(manager.prefix + "action." + action).putExtra(EXTRA + "FILENAME", "test.json");
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected; reflection runs it synchronously on the test thread instead
        // of on the service's worker.
        Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Runs the main looper so broadcasts queued by LocalBroadcastManager reach the receiver
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... expected) {
        // Checks exact order and count, so an extra or missing broadcast fails the step.
        assertEquals(java.util.Arrays.asList(expected), broadcasts);
        // Clearing the list lets each step see only the broadcasts its own job sent.
        broadcasts.clear();
    }

    /** The manager, created on a context whose track arrays 1 to 4 are these files and types. */
    private IntentService create(Manager manager, String[] files, String[] types) throws Exception {
        Resources base = app.getResources();
        // Ids 1, 2 and 3 (files, titles, descriptions) share the files array and id 4 is the
        // types; any other id is out of the array's range.
        final String[][] arrays = {files, files, files, types};
        // Reuses the application's assets, metrics and configuration; only string arrays are
        // replaced.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        // Needs the manager's public no-argument constructor.
        IntentService service = manager.type.newInstance();
        // attachBaseContext is protected, so reflection attaches a wrapper whose getResources
        // returns the fake resources.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(service, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        // onCreate runs only after the context is attached, so the service starts on the fake
        // resources.
        service.onCreate();
        return service;
    }
}
