/*
 * Runs playlist loading, expanding and saving one at a time on the IntentService worker thread,
 * choosing the task from the intent action in onHandleIntent. Each task records its progress
 * through setStatus, which keeps the status in memory for outgoing broadcasts and also writes it
 * to private shared preferences, so readStatus and the static is* queries can check it from any
 * context. Results go out as local broadcasts and into the static currentPlaylist. EXPAND reads
 * that playlist as its input and SAVE writes it out, so a playlist must be loaded or set before
 * either runs. CANCEL is acted on in onStartCommand rather than waiting in the queue.
 */
package com.torlaVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for managing all interaction
 * with playlists including loading, saving, and expanding, in a background thread.</p>
 * <p>Broadcasts intents to communicate status.</p>
 */
public class Audio487799_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and static callers; a successful load or expand replaces it, and it
	 * is the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept as fields so that onStartCommand and onDestroy can cancel a task that is running on the
	 * worker thread; volatile so each thread sees the latest assignment.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * savePlaylist also reuses this field, so after a save it holds the saving store rather than
	 * the last loader.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send it,
	 * and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND tasks
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()                          { return "com.torlaVio.Audio487799.PlaylistManager."; }

	public Audio487799_PlaylistManager() {
		super("Audio487799_PlaylistManager");
	}

	/**
	 * Creates the intent that starts this service to load the playlist from the given file.
	 * If the service is already performing a task this action will be queued.<br>
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted whatever its timestamp.
		Intent i = new Intent("com.torlaVio.Audio487799.PlaylistManager.action.LOAD", null, context, Audio487799_PlaylistManager.class);
		i.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status together with whichever of filename and playlist id is non-null;
	 * receivers read the status extra to learn which task failed and why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.Audio487799.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)   { intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { intent.putExtra("com.torlaVio.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.torlaVio.Audio487799.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =ctx.getSharedPreferences("com.torlaVio.Audio487799.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A store that is loading or saving is marked cancelled, except while this instance's
		// status is SAVING, so an in-progress save is not flagged cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null && (expander.isLoading() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlaVio.Audio487799.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.FILENAME");
				// Falls back to one day only when the extra is absent;
				// createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {

					// Load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence over any result: a playlist that loaded before
					// CANCEL arrived is dropped and CANCELLED_LOADING is broadcast instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) { 
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.torlaVio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status says why: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.torlaVio.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.torlaVio.Audio487799.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist result = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// The caller must supply all four string-array resource ids; any missing one
					// reads as 0.
					final int filesResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the flag set. A null filename still
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the current id, title, description,
								// source, category and version; only its tracks come from the
								// resource arrays.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = currentPlaylist.description;
									expander.source = currentPlaylist.source;
									expander.category = currentPlaylist.category;
									expander.version = currentPlaylist.version;

									result = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that reached the builder during addTracks or build is reported even
					// when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; currentPlaylist is swapped
						// for the result only below.
						AudioService.onPlaylistExpanded(result);
						if (result != null) { 
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							expandedIntent.putExtra("com.torlaVio.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// the persisted EXPANDED status is overwritten.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.torlaVio.Audio487799.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			} else if ("com.torlaVio.Audio487799.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever currentPlaylist holds; with nothing loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the store loaded without being cancelled or failing and the
	 * data is fresh enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			// FileNotFoundException is caught ahead of its superclass IOException, so a missing
			// file is reported as NOT_FOUND separately from other read errors.
			try {
				// now is taken before loading, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! (loader.isCancelled() || loader.isFailed())) {
					long ageMillisecs = now - loader.timestamp;
					// Example: with maxAge of one day (86,400,000 ms) and a timestamp two days
					// old, the age is 172,800,000, which is over the limit, so the result is
					// STALE. A negative age, meaning a timestamp in the future, is also stale. A
					// maxAge of 0 or less accepts any age.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches a task
		// already running in onHandleIntent. The CANCEL intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null && "com.torlaVio.Audio487799.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels running work, and intents still
			// waiting in the queue are not handled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without
		// touching storage.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The store built around the playlist replaces loader, so a CANCEL that arrives during
			// the write marks this store cancelled.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through below and broadcast the error...
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
