package com.torlaVio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs one screen under Robolectric, the Android host, as its launcher entry starts it, and prints what
 * it shows. README.md gives the command:
 *
 *     mvn -B test -Dtest=StartScreen -Dscreen=Audio487799
 *
 * The static helpers do the host's part, which the screens' tests share: the media info that ShadowMediaPlayer
 * plays in place of a decoder, mounted external storage, the services that the app starts or binds run as real
 * instances (Robolectric only records those calls), and the main looper run until the app is quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    /** Every track plays for 10 s under ShadowMediaPlayer. */
    static final int TRACK_MILLIS = 10000;

    private static Map<String, ServiceController<? extends Service>> services;
    private static Map<String, Integer> lastStartIds;
    private static Set<Intent> delivered;
    private static ActivityController<? extends Activity> screen;
    private static int startId;

    @Test
    public void start() {
        Activity activity = launch(System.getProperty("screen", "Audio487714"));
        System.out.println(show(activity));
    }

    @After
    public void stop() {
        shutDown();
    }

    /** Starts the named screen from its launcher intent and runs the app until it is quiet. */
    static Activity launch(String screenName) {
        Application app = host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.torlaVio." + screenName);
        try {
            screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No screen " + screenName, e);
        }
        runUntilQuiet();
        return screen.get();
    }

    /** Sets up the host's part; a screen's launch does it first. */
    static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new HashMap<>();
        lastStartIds = new HashMap<>();
        delivered = Collections.newSetFromMap(new IdentityHashMap<>());
        // A screen binds the playback service with its START or PLAY intent; the binder is the service's own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        return app;
    }

    /** The screen's controller, to pause, stop, recreate or destroy it. */
    static ActivityController<? extends Activity> screen() {
        return screen;
    }

    /** The running instance of a service, created as the host would on its first start or bind. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (S) controller.get();
    }

    /**
     * Hands each service start to its running instance and runs the main looper and the services' worker loopers,
     * until none has had anything to do and no AsyncTask has run for a while, or 20 s have passed. A started
     * service that has stopped itself after its last start is destroyed, as the host does with a service that no
     * screen binds; the next start creates it anew.
     */
    static void runUntilQuiet() {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        while (quietRounds < 10 && System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    // Robolectric records each bind among the starts. The host starts nothing on a bind: the bound
                    // services' bind-only intents (no action, or the playback service's START) and the record of
                    // an intent that was started and then bound with are passed over.
                    boolean bound = serviceClass == AudioService.class || serviceClass == AudioCacheService.class;
                    if (!delivered.add(started) || bound && (started.getAction() == null
                            || started.getAction().equals("com.torlaVio.audio.action.START")))  continue;
                    service(serviceClass);
                    lastStartIds.put(serviceClass.getName(), ++startId);
                    services.get(serviceClass.getName()).withIntent(started).startCommand(0, startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (String name : new ArrayList<>(lastStartIds.keySet())) {
                Service service = services.get(name).get();
                if (!(service instanceof AudioService || service instanceof AudioCacheService)
                        && shadowOf(service).isStoppedBySelf()
                        && shadowOf(service).getStopSelfId() == lastStartIds.get(name)) {
                    services.remove(name).destroy();
                    lastStartIds.remove(name);
                    busy = true;
                }
            }
            // Waits for the services' worker loopers to finish what they hold, and sees whether AsyncTasks run.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())  shadowOf(looper).idle();
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            quietRounds = busy ? 0 : quietRounds + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** What the screen shows: its title, the rows (the current one marked), and the controls. */
    static String show(Activity activity) {
        StringBuilder shown = new StringBuilder();
        shown.append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            shown.append(row.findViewById(R.id.row_state_icon).getVisibility() == View.VISIBLE ? " > " : "   ")
                 .append(text(row, R.id.row_title)).append(" - ").append(text(row, R.id.row_description))
                 .append('\n');
        }
        shown.append('[').append(text(activity.getWindow().getDecorView(), R.id.track_title)).append("] ")
             .append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
             .append(text(activity.getWindow().getDecorView(), R.id.time_total))
             .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " (pause)" : " (play)");
        return shown.toString();
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    /** Ends the screen and every service, so that nothing of this run receives the next one's broadcasts. */
    static void shutDown() {
        if (screen != null)  screen.pause().stop().destroy();
        screen = null;
        if (services != null) {
            for (ServiceController<? extends Service> controller : services.values())  controller.destroy();
        }
        services = null;
    }

    /**
     * For tests: serves stubs/www on 127.0.0.1:8765, the remote host of the shipped playlists, as the README's
     * static file server does. If that server already runs there, it serves the same files.
     */
    static void serveStubs() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            server.createContext("/", exchange -> {
                File file = new File("stubs/www", exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml")
                            ? "application/rss+xml" : file.getName().endsWith(".html") ? "text/html" : "audio/wav");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), body);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            server.start();
        } catch (BindException alreadyServed) {
            // The README's server, or an earlier test's, serves stubs/www there.
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's managed dialogs as a device has them: Robolectric's own showDialog prepares a dialog only once,
     * its removeDialog leaves the dialog showing, and nothing keeps them across a recreation. These run the
     * framework's code instead; src/test/resources/robolectric.properties applies this shadow.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Framework.class, activity).removeDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(Framework.class, activity).dismissDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);

            @Direct void dismissDialog(int id);
        }
    }
}
