package com.torlaVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Reads, writes and expands playlists asynchronously using an IntentService
 */
public class Audio487714_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.torlaVio.Audio487714.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.torlaVio.Audio487714.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.torlaVio.Audio487714.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.torlaVio.Audio487714.PlaylistManager.action.CANCEL";

    /**
     *  INTENTS
     */

    private static final String EXTRA_FILENAME =
            "com.torlaVio.PlaylistManager.extra.FILENAME";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast used if no playlist could be loaded from storage.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * broadcast used to inform the listeners of an error.
     */
    static final String BROADCAST_ERROR =
            "com.torlaVio.Audio487714.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.torlaVio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.torlaVio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.torlaVio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * name of the preferences that store the manager's status,
     * to know whether the manager is loading/saving/expanding
     */
    private static final String PREFS =
            "com.torlaVio.Audio487714.PlaylistManager";
    public static String getActionPrefix()
    {
        return (PREFS + ".");
    }

    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_STATUS =
            "com.torlaVio.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. This is the max age used when a load intent
     * carries no age extra.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * stores the previously loaded/expanded playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the running load, save or expansion
     * from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore playlistStore;
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the persisted status. broadcastError sends its name, so it must be set
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio487714_PlaylistManager() {
        super("Audio487714_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio487714_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. Without this extra, onHandleIntent would fall back to ONE_DAY.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads the playlist from storage unless it is older than maxAgeMillisecs
     * @param filename name of the playlist
     * @param maxAgeMillisecs maximum age of playlist, 0 for no limit
     * @return playlist loaded from the storage
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the load is cancelled, fails, is stale or throws. A cancelled load
        // without an exception leaves the status unchanged.
        Playlist playlist = null;
        // Stored in the field before loading so a cancel request can mark it.
        playlistStore = new Playlist.PlaylistStore();	// no playlist is loaded yet

        if (playlistStore != null) {

            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    // Example with maxAgeMillisecs = ONE_DAY: a file stamped 25 h ago gives age
                    // 90,000,000 > 86,400,000, so it is STALE and null is returned. A timestamp in
                    // the future (age < 0) also counts as stale.
                    long age = now - playlistStore.timestamp;

                    // a maxAgeMillisecs of 0 or less means no limit
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);	// the playlist is old
                    } else {
                        // playlist is not too old
                        playlist = playlistStore.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // we succeeded retrieving the playlist from storage, load it into the service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffne) {
                // FileNotFoundException is an IOException, so this catch has to stay before the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);

                // also catch any other IOException, just in case we can at least report it
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences so other components can query it without the service
     * instance. If the process dies mid-operation, the last committed value stays stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);

        if (prefs != null) {
            // Restore preferences

            if (prefs.contains(PREF_STATUS)) {
                String storedStatus = prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is no longer a
                // PlaylistStatus constant, so renaming a constant breaks reading previously stored
                // values.
                status = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file
     *
     * @param playlist the playlist to save
     * @param filename name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error handling below runs only for rejected input or an
                // IOException.
                return;

            } catch (IOException ioe) {
                // PlaylistManager was unable to write playlist to file
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together so readStatus elsewhere matches what
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus call
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners get the current status as the error type, so callers must call setStatus
        // first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the previously loaded/expanded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param context the context of whoever checks
     * @return whether we are expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context of whoever checks
     * @return whether we are loading/expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context of whoever checks
     * @return whether we are saving/expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load, or a save while the status is not SAVING, is marked cancelled. A store
        // saving under status SAVING is not marked.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String filename;
        int filesResId, titlesResId, descriptionsResId, typesResId;
        boolean saveAfterExpanding;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Intents without this extra get a one-day limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // discards the result before any success broadcast.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // our loading was cancelled, stop here
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // If it was not possible to load the Playlist, tell the listeners
                    if (playlist == null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error type tells listeners why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);

                    } else {
                        // We successfully loaded the playlist from disk

                        // Broadcast completion
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers calling getLoadedPlaylist get this
                            // playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }

                } else {
                    // no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename is null or empty here and is added to the broadcast only when not
                    // null.
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of the last loaded playlist. Without one it ends
                // in ERROR_EXPANDING.
                Playlist current = loadedPlaylist;
                if (current != null) {

                    Playlist playlist = null;
                    String playlistId = current.id;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "". With the flag set, saveAfterExpanding is
                    // then true and savePlaylist reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Expansion errors identify the playlist by id, not by filename.
                        broadcastError(null, current.id);
                        return;

                    } else if (current != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // Assigned to the field before adding tracks so a cancel from
                            // onStartCommand can stop the build.
                            expander = new Playlist.PlaylistBuilder(
                                    current.id, current.title);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Metadata other than id and title is copied from the current
                                // playlist onto the expanded one.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = current.description;
                                builder.author = current.author;
                                builder.category = current.category;
                                builder.artwork = current.artwork;
                                playlist = builder.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A cancel during addTracks or build discards the result even if a playlist
                    // was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // expanding was cancelled, stop here
                        return;
                    }

                    // If it was not possible to expand the Playlist,
                    // notify the listeners, else tell the service
                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast completion
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving after the broadcast moves the status from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // unable to expand the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again. With no loaded playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // current job while the worker is still busy with it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, so intents still queued behind the current one are
                // not handled.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
