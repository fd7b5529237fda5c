/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the service's worker thread, and reports each outcome through local broadcasts carrying a
 * filename, a playlist id or a status. A load reads a stored playlist, rejects it when older than
 * the requested age, and hands it to AudioService. An expand rebuilds the last playlist with
 * tracks from four string-array resources and may go on to a save. Progress is kept both in a
 * volatile field and in private SharedPreferences, so the static query methods can read it from
 * any context. The static lastPlaylist links the steps: load, expand and setLastPlaylist set it,
 * and expand and save read it, so an expand or save needs a playlist already in place.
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

public class Audio487794_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; an IntentService stops itself once its queue
	 * is empty, and the next request gets a new instance.
	 */
	private static Playlist lastPlaylist;
	
	public Audio487794_PlaylistManager() {
		super("Audio487794_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487794_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	private static final String ACTION_PREFIX = "com.torlaVio.Audio487794.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.torlaVio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.torlaVio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.torlaVio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = "com.torlaVio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.torlaVio.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions share ACTION_PREFIX, which getActionPrefix exposes to receivers.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Drops the trailing dot of ACTION_PREFIX, giving the prefs file name
	 * com.torlaVio.Audio487794.PlaylistManager.
	 */
	static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and replaces these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true in this class, so later intents handled by the same instance also see
	 * it as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reads the persisted copy rather than the instance field, so callers outside the service get
	 * the last state written, or UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// In this class the stored string is written only by putStatus from name(), so
				// valueOf gets a matching constant.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts here and in isSavingOrExpanding; an expand with the save flag moves on to
	 * SAVING in the same run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getLastPlaylist() { return lastPlaylist; }
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Keeps the field, which broadcasts read, and the shared-preference copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(Audio487794_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone so an in-flight save is not cut off;
		// otherwise a running load or save is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		// A builder that is still loading or expanding is cancelled whatever the status.
		if ((expander != null) && (expander.isLoading() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status goes to LOADING before the filename is checked, so a rejected request
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation from any source wins over the result: the flag from
					// onStartCommand, a store marked cancelled, or a builder left cancelled by an
					// earlier expand.
					if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							handleLoadedPlaylist(playlist, filename);
						} else {
							// A null playlist without cancellation means not found, stale or
							// failed; the status extra tells receivers which.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expand works on one playlist even if the
				// static is replaced meanwhile.
				final Playlist oldPlaylist = lastPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					final String oldPlaylistId = oldPlaylist.id;
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename; an empty name turns it off here,
					// while a null name reaches savePlaylist and ends as ERROR_SAVING.
					final boolean save = ((!"".equals(newPlaylistFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel received before the build starts ends the request here, before any
					// builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so onStartCommand and onDestroy can cancel
								// it while addTracks or build runs.
								expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									// The four ids default to 0 when absent; callers are expected
									// to pass ids of string-array resources.
									final String[] files = resources.getStringArray(fileResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = expander;
									builder.description = oldPlaylist.description;
									builder.source = oldPlaylist.source;
									builder.author = oldPlaylist.author;
									builder.artwork = oldPlaylist.artwork;
									newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after the build, so a cancel during the build is reported as
					// CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (newPlaylist != null) {
							handleExpandedPlaylist(oldPlaylist, newPlaylist, newPlaylistFile, save);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds at this moment; with none set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels any builder still working.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the store loaded it, was not cancelled and the data is fresh
	 * enough; null returns leave NOT_FOUND, STALE or ERROR_LOADING in status, or a cancelled store
	 * for the caller to check.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistStore();
		if (loader == null) return null;
		try {
			// Taken before the load, so the age is measured from when the request started.
			final long now = System.currentTimeMillis();
			loader.load(this, playlistFile);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return null;
			final long ageMillisecs = now - loader.timestamp;
			// With maxAgeMillisecs of 86,400,000 and a timestamp two days back, age is 172,800,000
			// and the playlist is STALE; a timestamp in the future gives a negative age and is
			// STALE too.
			if ((maxAgeMillisecs > 0) &&  ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void handleLoadedPlaylist(final Playlist playlist, final String playlistFile) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that then asks for an expand or save finds this
			// playlist.
			lastPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, playlistFile);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcast);
		}
	}

	private void handleExpandedPlaylist(final Playlist oldPlaylist, final Playlist newPlaylist, final String newPlaylistFile, final boolean save) {
		if (newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist.
			AudioService.onPlaylistExpanded(newPlaylist);
			if (newPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				lastPlaylist = newPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				localBroadcastManager.sendBroadcast(broadcast);
			}
			// The save runs in the same worker call, after the expanded broadcast, and moves
			// status from EXPANDED to SAVING.
			if (save) {
				savePlaylist(newPlaylist, newPlaylistFile);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, oldPlaylist.id);
		}
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast and
	 * no write.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces loader with a store wrapping the playlist, so a cancel from onStartCommand
		// reaches this store.
		loader = new Playlist.PlaylistStore(playlist);
		if (loader == null) {
			return;
		}
		try {
			// Any return without IOException counts as success; an IOException falls through to
			// ERROR_SAVING and an error broadcast.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra comes from the field, so callers set the status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

}
