/*
 * Keeps one in-memory audio cache map, chosen by a cache filename, and drives separate loader,
 * saver, updater and downloader services through intents. It tracks which filename is loading,
 * saving or queued so that late or foreign results can be ignored. Four local broadcast receivers
 * registered in onCreate take those services' results, update item states in the current map and
 * send them on as AudioCache broadcasts; status changes in the map go out as STATUS_CHANGE. A
 * static registry maps filenames to maps so a map can be handed to the saver and picked up again
 * after a load. Downloads hold a counted foreground notification, and the last release saves any
 * unsaved changes.
 */
package com.torlaVio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.torlaVio.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, starts the loader, saver, updater and
 * downloader services that work on it, and reports their results as local broadcasts.
 */
public class AudioCacheService extends Service implements CacheStatusNotifier {
	/**
	 * Static, so it is shared by every instance and by any code calling registerCache or getCache;
	 * it is created lazily as a ConcurrentHashMap, and keys are non-empty cache filenames.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;
	/**
	 * Capacity given to every AudioCacheMap this class creates; its unit is whatever AudioCacheMap
	 * takes.
	 */
	static int getDefaultCacheSize() { return 1024; }

	/**
	 * Filename whose map is held in cache; empty until selectFile or a LOADED result switches
	 * maps. It is the default for SAVE_CACHE and LOAD_CACHE and is sent with downloads so their
	 * results can be matched back.
	 */
	private String currentFilename = "";
	/**
	 * Filename a normal loader run was last started for; onCreate sets it to empty, each matching
	 * loader result clears it, and startLoader refuses to start the same name twice while it is
	 * set.
	 */
	private String loadingFilename;
	/**
	 * Load waiting for the running save; whichever way the save ends, the saver receiver starts a
	 * loader for it and clears it.
	 */
	private String queuedFilename = "";
	/**
	 * Filename being saved; startSaver refuses a second save of the same name until a saver result
	 * clears it.
	 */
	private String savingFilename;
	/**
	 * Set from saveStartTime only when a save reports SAVED, so a cancelled or failed save leaves
	 * changes counted as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change and by loads and merges; compared with lastSaveTime in
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long saveStartTime;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Keys of downloads started or reported as downloading; null whenever empty. A result for a
	 * key found here releases one foreground level.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of showForeground calls not yet matched by releaseForeground; never left below zero.
	 */
	private int foregroundCount;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Null until onCreate, and every broadcast method below depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Optional second listener called after the local STATUS_CHANGE broadcast; null means none.
	 */
	private CacheStatusNotifier.StatusListener externalListener;

	/**
	 * Given to every map the service creates or adopts, so deletions done inside a map come out as
	 * DELETED or as an ERROR carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override public final void onFileDeleted(String key, String filePath, boolean success) {
			if(success) broadcastDeleted(key, filePath);
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Built during field initialization, before onCreate; at this point it has no status listener,
	 * which onCreate attaches.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Stamping lastChangeTime first is what makes hasUnsavedChanges true after any item status
	 * change.
	 */
	private CacheStatusNotifier.StatusListener statusListener = new CacheStatusNotifier.StatusListener() {
		@Override public final void onStatusChanged(String id, CacheState newStatus) {
			lastChangeTime = System.currentTimeMillis();
			broadcastReportStatus(id, newStatus);
			if(externalListener != null) externalListener.onStatusChanged(id, newStatus);
		}
	};

	/**
	 * Handles the four loader results. Normal loads are only acted on when they match
	 * currentFilename or loadingFilename; loads started by mergeAndDelete carry MERGE_AND_DELETE
	 * and never touch loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.torlaVio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.torlaVio.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						// Only a merge that actually found a registered map for this file counts
						// as a change and is reported as LOADED.
						if(AudioCacheService.this.mergeCache(filename)) {
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(AudioCacheService.this.currentFilename)) {
						// The loaded file is already current, as switchCache sets currentFilename
						// before its loader ends. Switching again with saveOld true adopts the
						// registered map; if it differs from the map in use, it first takes in the
						// items gathered meanwhile, and if it is the same map nothing is merged.
						switchCache(filename, true);
						if(filename.equals(AudioCacheService.this.queuedFilename)) {
							AudioCacheService.this.queuedFilename = "";
						}
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if(filename.equals(AudioCacheService.this.loadingFilename)) {
						// A load for a file that is no longer current is only reported; the map in
						// use stays as it is.
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if("com.torlaVio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
				if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					// Cancellations for any other name are dropped, so an old loader run cannot
					// clear the state of a newer one.
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.torlaVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.torlaVio.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					// Records the missing file in preferences so later mergeAndDelete calls skip
					// it without starting a loader.
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else {
					if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if("com.torlaVio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.torlaVio.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast.
				if(!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * All three saver outcomes clear savingFilename and start the queued load, but only SAVED
	 * moves lastSaveTime, so after a cancel or error the next saveCache tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.torlaVio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
				if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// Example: a save starts at 5000, a change arrives at 5200 and SAVED at 5400;
					// lastSaveTime becomes 5000, so the change at 5200 still counts as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						startLoader(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			else if("com.torlaVio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
				if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						startLoader(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
			else if("com.torlaVio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
				if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
						startLoader(AudioCacheService.this.queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * current is true when the result belongs to the selected cache file; such results are applied
	 * even when the map lacks the key. Results for other cache files are applied only when this
	 * map also holds the key, and DOWNLOADED results for them are forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.torlaVio.extra.AUDIO_CACHE_FILENAME");
			boolean current = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

			if("com.torlaVio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.FROM_URI");
				if(key != null && key.length() > 0 && (current || AudioCacheService.this.cache.hasItem(key))) {
					String filePath = intent.getStringExtra("com.torlaVio.extra.TO_PATH");
					AudioCacheService.this.cache.setItemStatus(key, CacheState.DOWNLOADING);
					// If download already added this key, adding it again leaves the set
					// unchanged.
					AudioCacheService.this.addPendingDownload(key);
					broadcastDownloading(key, filePath);
				}
			}

			if("com.torlaVio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					boolean isPending = false;
					if(current || AudioCacheService.this.cache.hasItem(key)) {
						String filePath = intent.getStringExtra("com.torlaVio.extra.TO_PATH");
						// This is the flag that deleteCachedFile clears again after removing the
						// file.
						AudioCacheService.this.cache.setItemFlag(key, true);
						AudioCacheService.this.cache.setItemStatus(key, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.torlaVio.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlaVio.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								// The requester's PendingIntent is fired once the file is present;
								// a cancelled one is ignored.
								try { autoplayIntent.send(); }
								catch(PendingIntent.CanceledException e) {}
							}
						}

						// Must be read before removePendingDownload, which would make
						// isDownloadPending false; downloads for the current file always release
						// one level, others only when tracked.
						isPending = current || isDownloadPending(key);
						AudioCacheService.this.removePendingDownload(key);
						broadcastDownloaded(key, filePath);
						if(isPending) {
							releaseForeground();
						}
					}
					// Runs whether or not the branch above ran: another cache file's record is
					// updated by AudioCacheUpdater, whose SAVED result comes back to
					// AudioCacheUpdaterReceiver.
					if(!current) {
						String filePath = intent.getStringExtra("com.torlaVio.extra.TO_PATH");
						requestSetDownloaded(filename, key, filePath, intent);
					}
				}
			}

			else if("com.torlaVio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(current || AudioCacheService.this.cache.hasItem(key)) {
						// Missing byte extras default to 0; the values are cast to int for the
						// progress bar.
						long downloadProgress = intent.getLongExtra("com.torlaVio.extra.PROGRESS_BYTES", 0L);
						long maxProgress = intent.getLongExtra("com.torlaVio.extra.TOTAL_BYTES", 0L);
						String downloadedName = "";
						String downloadPath = intent.getStringExtra("com.torlaVio.extra.TO_PATH");
						// Only the last path segment is shown, as getFileName cuts everything
						// before the last separator.
						if(downloadPath != null) downloadedName = AudioCacheService.getFileName(downloadPath);
						Notification notification =
								AudioCacheService.this.getNotificationBuilder()
										.setContentText(downloadedName)
										.setProgress((int)maxProgress, (int)downloadProgress, false)
										.build();
						// Same id as startForeground, so this updates the foreground notification
						// in place rather than adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			else if("com.torlaVio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(current || AudioCacheService.this.cache.hasItem(key)) {
						// Unlike DOWNLOADED, nothing is broadcast here; only the item status and
						// the foreground level change.
						AudioCacheService.this.cache.setItemStatus(key, CacheState.CANCELLED);
						boolean isPending = current || AudioCacheService.this.isDownloadPending(key);
						AudioCacheService.this.removePendingDownload(key);
						if(isPending) releaseForeground();
					}
				}
			}

			else if("com.torlaVio.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(current || AudioCacheService.this.cache.hasItem(key)) {
						AudioCacheService.this.cache.setItemStatus(key, CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.torlaVio.extra.ERROR_MESSAGE");
						// The downloader's own message is preferred; without one a generic error
						// with an empty FILE extra is sent.
						if(errorMessage != null && errorMessage.length() > 0) {
							AudioCacheService.this.broadcastErrorMessage(errorMessage);
						}
						else AudioCacheService.this.broadcastError();

						boolean isPending = current || AudioCacheService.this.isDownloadPending(key);
						AudioCacheService.this.removePendingDownload(key);
						if(isPending) releaseForeground();
					}
				}
			}
		}
	}

	/**
	 * Receives results of the SET_DOWNLOADED requests sent by requestSetDownloaded for other cache
	 * files; matching is by KEY alone.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.torlaVio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.KEY");
				if(key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.torlaVio.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.torlaVio.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlaVio.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try { autoplayIntent.send(); }
							catch(PendingIntent.CanceledException e) {}
						}
					}
					// A tracked key also gives back its foreground level; either way DOWNLOADED is
					// broadcast with the updater's path.
					if(isDownloadPending(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, filePath);
						releaseForeground();
					}
					else {
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else if("com.torlaVio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.KEY");
				// Cancel and error only balance a pending download; nothing is broadcast.
				if(key != null && key.length() > 0 && isDownloadPending(key)) {
					removePendingDownload(key);
					releaseForeground();
				}
			}
			else if("com.torlaVio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.torlaVio.extra.KEY");
				if(key != null && key.length() > 0 && isDownloadPending(key)) {
					removePendingDownload(key);
					releaseForeground();
				}
			}
		}
	}

	/**
	 * onUnbind below returns true, which by the Android service contract makes later binds go
	 * through onRebind.
	 */
	@Override public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel id must match the one used in getNotificationBuilder; low importance, no
		// badge, lights or vibration, and hidden on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer already built a map, so a new one is made only when it is missing
		// or is the shared EMPTY map; the status listener is attached either way.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
		cache.statusListener = this.statusListener;

		// Each receiver is registered only once per instance, and only with LocalBroadcastManager,
		// so only in-process broadcasts reach it.
		if(downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.torlaVio.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.torlaVio.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.torlaVio.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.torlaVio.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.torlaVio.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlaVio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torlaVio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torlaVio.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlaVio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torlaVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torlaVio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torlaVio.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlaVio.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torlaVio.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torlaVio.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	/**
	 * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
	 * service by itself after killing it.
	 */
	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if(action.equals("com.torlaVio.AudioCache.action.START")) {
			// nothing to do besides keeping the service started
		}
		else if(action.equals("com.torlaVio.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
			// A missing filename falls back to currentFilename; if both are empty, startSaver
			// ignores the request.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.torlaVio.extra.ONLY_IF_CHANGED", false);

			// Without ONLY_IF_CHANGED a save is forced even when nothing changed; startSaver still
			// refuses a name already being saved.
			if(!onlyIfChanged || hasUnsavedChanges()) saveTo(filename);
		}
		else if(action.equals("com.torlaVio.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.torlaVio.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// startLoader ignores empty names and a name already loading.
			startLoader(filename);
		}
		else if(action.equals("com.torlaVio.AudioCache.action.SET_ITEM")) {
			// not handled here
		}
		else if(action.equals("com.torlaVio.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.torlaVio.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.torlaVio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.torlaVio.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlaVio.extra.AUTOPLAY_INTENT");
			this.download(fromURI, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.torlaVio.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.torlaVio.extra.FROM_URI");
			// The key comes in FROM_URI, as for downloads; deleteCachedFile applies its own
			// checks.
			deleteCachedFile(key);
		}
		return START_NOT_STICKY;
	}

	@Override public boolean onUnbind(Intent intent) { return true; }
	/**
	 * Receivers are unregistered first, so results arriving later are not handled here. saveCache
	 * must run before cache is nulled, because startSaver registers the map for the saver; the
	 * listeners are detached afterwards so the map no longer calls back into this service.
	 */
	@Override public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			savingFilename = "";
			saverReceiver = null;
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loadingFilename = "";
			loaderReceiver = null;
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCache();

		if(cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override public void onLowMemory() {
		super.onLowMemory();
	}
	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * A null map removes the entry; null or empty names are ignored in both cases.
	 */
	public static void registerCache(String filename, AudioCacheMap theCache) {
		if(filename != null && filename.length() > 0) {
			if(cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
			if(cacheRegistry != null) {
				if(theCache != null) cacheRegistry.put(filename, theCache);
				else cacheRegistry.remove(filename);
			}
		}
	}
	/**
	 * Returns null for null or empty names, for unknown names and before anything was registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap result = null;
		if(filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
			result = AudioCacheService.cacheRegistry.get(filename);
		}
		return result;
	}

	/**
	 * Example: "a/b/c.mp3" gives "c.mp3"; "C:\x\y.mp3" has no slash, so the backslash split gives
	 * "y.mp3"; "a/b\c" gives "b\c", since a slash wins over backslashes; null gives "".
	 */
	static String getFileName(String path) {
		if(path == null) return "";
		int lastSlash = path.lastIndexOf('/');
		if(lastSlash < 0) lastSlash = path.lastIndexOf('\\');
		if(lastSlash >= 0) path = path.substring(lastSlash + 1);
		return path;
	}
	/**
	 * Stored as "notfound_" plus the filename in the private "AudioCacheService" preferences;
	 * apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String cacheFilename) {
		if(cacheFilename != null && cacheFilename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + cacheFilename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Reads the flag that markNotFound sets; false for null or empty names or when it was never
	 * set.
	 */
	private static boolean isMarkedNotFound(Context context, String cacheFilename) {
		boolean result = false;
		if(cacheFilename != null && cacheFilename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				result = prefs.getBoolean("notfound_" + cacheFilename, false);
			}
		}
		return result;
	}

	/**
	 * Every call uses the same notification id, so repeated calls replace one notification while
	 * the counter records how many users hold it.
	 */
	private void showForeground(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Example: two downloads raise the count to 2; the first result brings it to 1 and the
	 * notification stays; the second brings it to 0, which saves unsaved changes and removes the
	 * notification. Extra releases are clamped back to 0.
	 */
	private void releaseForeground() {
		foregroundCount--;
		if(foregroundCount <= 0) {
			foregroundCount = 0;
			saveCache();
			stopForeground(true);
		}
	}

	/**
	 * loadingFilename is set before the service starts so a repeat request for the same name is
	 * refused; results arrive through AudioCacheLoaderReceiver.
	 */
	final void startLoader(final String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.torlaVio.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadIntent);
			if(filename.equals(queuedFilename)) queuedFilename = "";
		}
	}

	/**
	 * The map is registered under the filename before the saver starts so it can be found with
	 * getCache; saveStartTime is what SAVED later copies into lastSaveTime.
	 */
	private void startSaver(final String filename, AudioCacheMap theCache) {
		if(filename != null && filename.length() > 0 && theCache != null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, theCache);
			saveIntent.putExtra("com.torlaVio.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * With no registered map, a fresh empty map is registered and a loader started, and saveOld
	 * has no effect, so items in the old map are not carried over. With a registered map, it is
	 * adopted and, when saveOld is true, first takes in the current map's items. currentFilename
	 * is set last in both cases.
	 */
	private void switchCache(final String filename, boolean saveOld) {
		AudioCacheMap theCache = AudioCacheService.getCache(filename);

		if(theCache == null) {
			cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
			cache.statusListener = this.statusListener;
			registerCache(filename, cache);
			startLoader(filename);
		}
		else {
			theCache.deleteListener = deleteListener;
			theCache.statusListener = this.statusListener;
			if(saveOld && cache != null && theCache != cache) theCache.mergeFrom(cache);
			cache = theCache;
		}
		currentFilename = filename;
	}

	/**
	 * Example: current file "a", merging "b": b's registered map takes in a's items, becomes
	 * current and is registered under "a", the file "b" is deleted, marked not found and removed
	 * from the registry. Returns true only when b's map was registered.
	 */
	private boolean mergeCache(final String filename) {
		boolean result = false;
		if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			final AudioCacheMap otherCache = AudioCacheService.getCache(filename);

			if(otherCache != null) {
				if(otherCache != null) {
					otherCache.deleteListener = deleteListener;
					otherCache.statusListener = this.statusListener;
					if(otherCache != cache && cache != null) otherCache.mergeFrom(cache);
					cache = otherCache;
					// With an empty currentFilename this registration is skipped by registerCache.
					registerCache(currentFilename, cache);
				}

				// getFileStreamPath resolves the name inside the app's private files directory;
				// deletion runs in the background and its result is not reported.
				final File cacheFile = getFileStreamPath(filename);
				final String path = cacheFile.getAbsolutePath();
				if(cacheFile.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override public final void onDeleted(boolean success) {
							// the merged cache file is dropped without reporting
						}
					});
					task.execute(path);
				}
				// Marking the merged file keeps mergeAndDelete from loading it again.
				markNotFound(this, filename);

				if(filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
					AudioCacheService.cacheRegistry.remove(filename);
				}
				result = true;
			}
		}
		return result;
	}

	private void saveTo(String filename) {
		// Saves the current map under any given name, not only currentFilename.
		startSaver(filename, cache);
	}

	/**
	 * Used when the last foreground level is released and in onDestroy.
	 */
	private void saveCache() {
		if(hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Both times are wall-clock milliseconds. lastSaveTime is when the save that SAVED reports
	 * started, so a change made while it ran stays unsaved. A change in the same millisecond as the
	 * save start counts as saved, for example a change at 1000 and a save at 1000.
	 */
	private boolean hasUnsavedChanges() { return this.lastChangeTime > this.lastSaveTime; }
	/**
	 * The set is created lazily, and since it is a set a key is held at most once.
	 */
	private void addPendingDownload(String key) {
		if(pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}
	final boolean isDownloadPending(String key) {
		// False for a null key or when nothing is pending.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	private void removePendingDownload(String key) {
		if(pendingDownloads != null) {
			pendingDownloads.remove(key);
			// Dropping the empty set keeps isDownloadPending cheap and matches the null-when-empty
			// rule.
			if(pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}

	/**
	 * Needs a non-empty cache filename, key and path, otherwise nothing is sent.
	 */
	private void requestSetDownloaded(String cacheFilename, String key, String filePath, Intent intent) {
		if(cacheFilename != null && !cacheFilename.isEmpty()
				&& key != null && !key.isEmpty()
				&& filePath != null && !filePath.isEmpty()) {
			Intent updateCacheIntent = new Intent("com.torlaVio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

			if(intent != null) {
				// All downloader extras are copied first; the three puts below then overwrite the
				// filename, key and path.
				updateCacheIntent.putExtras(intent.getExtras());
			}
			updateCacheIntent.putExtra("com.torlaVio.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			updateCacheIntent.putExtra("com.torlaVio.extra.KEY", key);
			updateCacheIntent.putExtra("com.torlaVio.extra.PATH", filePath);
			ContextCompat.startForegroundService(this, updateCacheIntent);
		}
	}

	/**
	 * One builder is kept, so text and progress set by one caller stay on it: download resets the
	 * text to empty but not the progress that the PROGRESS handler set.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * filename must not be null. Cases: same as current does nothing; no current file switches and
	 * keeps items gathered so far; otherwise the current map is saved under its name, then the
	 * switch drops its items from the new map. With a null cache it switches without saving.
	 */
	public final void selectFile(final String filename) {
		if(filename.length() > 0) {
			if(cache != null) {
				if(filename.equals(this.currentFilename)) return;
				if(this.currentFilename == null || this.currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}

				this.saveCurrent();
			}
			this.switchCache(filename, false);
		}
	}
	/**
	 * The loader runs with MERGE_AND_DELETE and without touching loadingFilename, so it can run
	 * next to a normal load; files marked not found and the current file are skipped.
	 */
	public final void mergeAndDelete(final String filename) {
		if(filename.length() > 0) {
			if(!AudioCacheService.isMarkedNotFound(this, filename) && !filename.equals(this.currentFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.torlaVio.extra.FILENAME", filename);
				loadIntent.putExtra("com.torlaVio.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}
	private void saveCurrent() {
		// With an empty currentFilename both calls do nothing.
		registerCache(this.currentFilename, cache);
		this.saveTo(this.currentFilename);
	}

	public final void setItemSizeAndStatus(String key, int size, CacheState status) {
		// These delegates return "", false or do nothing while cache is null, as after onDestroy.
		if(cache != null) cache.setItemSizeAndStatus(key, size, status);
	}
	public final String getItemName(String key) { return (cache != null) ? cache.getItemName(key) : ""; }
	public final void setItemSize(String key, int size) { if(cache != null) cache.setItemSize(key, size); }
	public final void setItemStatus(String key, CacheState status) { if(cache != null) cache.setItemStatus(key, status); }
	public final void setItemFlag(String key, boolean flag) { if(cache != null) cache.setItemFlag(key, flag); }
	public final String getItemPath(String key) { return (cache != null) ? cache.getItemPath(key) : ""; }
	public final boolean hasItem(String key) { return (cache != null) && cache.hasItem(key); }
	public final boolean isDownloaded(String key) { return (cache != null) && cache.isDownloaded(key); }
	/**
	 * Returns true whenever the item is marked downloaded and policy allows, even if the path is
	 * empty or the later delete fails. A missing file resets the item at once with no broadcast;
	 * an existing file is deleted in the background and the callback resets the item and reports
	 * DELETED, or reports an error.
	 */
	public final boolean deleteCachedFile(String key) {
		if(cache != null && key != null && key.length() > 0 && CachePolicy.canDownload()) {
			if(cache.isDownloaded(key)) {
				final String filePath = cache.getItemPath(key);
				if(filePath != null && filePath.length() > 0) {
					final File file = new File(filePath);
					if(file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override public final void onDeleted(boolean success) {
								if(success) {
									AudioCacheService.this.cache.setItemFlag(key, false);
									AudioCacheService.this.cache.setItemStatus(key, CacheState.READY);
									AudioCacheService.this.broadcastDeleted(key, filePath);
								}
								else {
									AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						});
						task.execute(filePath);
					}
					else {
						cache.setItemFlag(key, false);
						cache.setItemStatus(key, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	public final CacheItem getCacheItem(String key) {
		// Falls back to CacheItem.empty() when no map is held.
		return (cache != null) ? cache.getCacheItem(key) : CacheItem.empty();
	}

	public final String getCacheDirectory() { return (cache != null) ? cache.getCacheDirectory() : ""; }
	/**
	 * A key already pending returns true at once, before a foreground level is taken. From then on
	 * every path must call releaseForeground once, except a started download, whose result
	 * releases it later.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isDownloadPending(key)) return true;

		Notification notification =
				getNotificationBuilder()
						.setContentText("")
						.build();
		showForeground(notification);

		if(this.cache != null && key != null && key.length() > 0) {
			// overwrite skips this check; an item marked downloaded whose file is gone is
			// downloaded again.
			if(!overwrite && this.cache.isDownloaded(key)) {
				String path = this.cache.getItemPath(key);
				File file = new File(path);
				if(file.exists()) {
					this.cache.setItemStatus(key, CacheState.READY);
					broadcastAlreadyInCache(key, path);
					releaseForeground();
					return true;
				}
			}

			if(CachePolicy.canDownload()) {
				this.cache.setItemStatus(key, CacheState.QUEUED);
				File cacheDir = new File(this.cache.getCacheDirectory());
				cacheDir.mkdirs();
				// The path created here is stored on the item and passed to the downloader, so
				// both refer to the same file.
				String path = this.cache.createItemPath(key);
				this.cache.setItemPath(key, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.torlaVio.extra.FROM_URI", key);
				downloadIntent.putExtra("com.torlaVio.extra.TO_PATH", this.cache.getItemPath(key));
				downloadIntent.putExtra("com.torlaVio.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.torlaVio.extra.AUTOPLAY", autoplay);
				// The downloader receiver compares this name with currentFilename to decide
				// whether the result is for the current file.
				downloadIntent.putExtra("com.torlaVio.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.torlaVio.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) downloadIntent.putExtra("com.torlaVio.extra.AUTOPLAY_INTENT", autoplayIntent);

				downloadIntent.putExtra("com.torlaVio.extra.OVERWRITE", overwrite);
				ArrayList<String> unwantedTypes = new ArrayList<>();
				unwantedTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.torlaVio.extra.UNACCEPTABLE_MIME_TYPES", unwantedTypes);

				startService(downloadIntent);
				addPendingDownload(key);
				return true;
			}
		}

		// Reached for a null map, an empty key or when CachePolicy forbids downloading; false
		// tells the caller nothing started.
		releaseForeground();
		return false;
	}
	public final boolean downloadFile(String key) { return download(key, false, false, null); }
	public final void cancelDownload(String key) {
		if(cache != null && key != null && key.length() > 0) {
			CacheState status = cache.getItemStatus(key);
			// Only queued or running downloads get a cancel request; the key and currentFilename
			// identify which download to stop.
			if(status == CacheState.QUEUED
					|| status == CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.torlaVio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.torlaVio.extra.FROM_URI", key);
				cancelIntent.putExtra("com.torlaVio.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.torlaVio.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	final void broadcastDownloaded(String key, String filePath) {
		// Every outgoing broadcast is local and carries CATEGORY_DEFAULT, matching receivers that
		// filter with that category; FROM_URI carries the item key.
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.FROM_URI", key);
		intent.putExtra("com.torlaVio.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.FROM_URI", key);
		intent.putExtra("com.torlaVio.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastDownloading(String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.FROM_URI", key);
		intent.putExtra("com.torlaVio.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.FROM_URI", key);
		intent.putExtra("com.torlaVio.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error not tied to any item.
		intent.putExtra("com.torlaVio.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastErrorMessage(String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This form puts the message in FILE, while the two-argument form below puts the key in
		// FILE and the message in ERROR_MESSAGE, so receivers of ERROR must handle both.
		intent.putExtra("com.torlaVio.extra.FILE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String itemKey, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlaVio.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.torlaVio.extra.FILE", itemKey);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastReportStatus(String key, CacheState newStatus) {
		Intent intent = new Intent();
		intent.setAction("com.torlaVio.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver can rebuild it with
		// CacheState.valueOf.
		intent.putExtra("com.torlaVio.extra.STATUS", newStatus.name());
		intent.putExtra("com.torlaVio.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
}
