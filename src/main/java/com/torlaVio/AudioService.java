package com.torlaVio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer on the music stream. The screens bind to it for its state
 * and playlist, command it with start intents (PLAY with a track index, PAUSE, STOP, PREVIOUS,
 * NEXT) and follow it through local broadcasts. The audio cache sends PLAY with the id of a
 * playlist and an intent that loads it, when a downloaded track is to be played.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.torlaVio.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.torlaVio.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.torlaVio.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.torlaVio.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.torlaVio.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.torlaVio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.torlaVio.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.torlaVio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.torlaVio.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torlaVio.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.torlaVio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_STATE_CHANGED = "com.torlaVio.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.torlaVio.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.torlaVio.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.torlaVio.broadcast.ERROR";

    /** The playlist a manager loaded last, handed over from its worker thread. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Unplayable tracks skipped since a track last played to its end: a track that fails after the
     * one before it ended is skipped, until as many have failed as the list holds. The screens
     * reset it with each command.
     */
    public int skipCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    /** Whether the current track was started by the end of the one before. */
    private boolean advancedByItself;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    /** The downloaded copy in the audio cache that the current track plays from, or null. */
    private String cachedFile;
    private String nowPlayingText = "";
    private int playerType;
    /** Whether a track waiting for its playlist to load may start by itself once it has. */
    private boolean autoStart;
    private BroadcastReceiver playlistReceiver;

    /** Called by a playlist manager's worker thread with the playlist it has just loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it has just expanded: it replaces a loaded copy. */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(playlist))  loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(intent, playlistId, index);
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing)  player.pause();
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing)  setState(PlaybackState.Paused);
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist == null || playlist.size() == 0) {
                fail(getString(R.string.error_no_playlist));
            } else {
                if (ACTION_PREVIOUS.equals(action))  playlist.previous();
                else  playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(false);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopAwaitingPlaylist();
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track is ready, so that its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track comes over the network, not from its copy in the audio cache. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isUrl() && cachedFile == null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play from now on; a track that plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        return (prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1);
    }

    /** In ms; -1 when no track is ready. */
    public int getCurrentPosition() {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    public void seekTo(int milliseconds) {
        if (!prepared)  return;
        player.seekTo(milliseconds);
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.torlaVio.extra.SEEK_POSITION", milliseconds));
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : repeatMode);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)  playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return (playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        skipCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED))  startTrack(true);
        else  stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        trackFailed();
        return true;
    }

    /**
     * Plays the track at the index, or the list's current track for -1, or else its first. PLAY
     * for the current track resumes it when paused, and is ignored while it plays.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1)  index = playlist.getCurrentIndex();
        if (index == -1 && playlist.next(Playlist.AdvanceReason.MANUAL))  index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && playlist.getItem(index).isSameAs(currentItem)) {
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Paused) {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        startTrack(false);
    }

    /**
     * Prepares the playlist's current track, which starts once it is ready. A remote file that
     * the audio cache holds downloaded plays from its file there.
     */
    private void startTrack(boolean byItself) {
        releasePlayer();
        advancedByItself = byItself;
        currentItem = playlist.getCurrentItem();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cachedFile = (cache != null && cache.isDownloaded(currentItem.uri) ? cache.getItemPath(currentItem.uri) : null);
        if (cachedFile != null && !new File(cachedFile).exists())  cachedFile = null;
        nowPlayingText = currentItem.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(folder.isEmpty() ? currentItem.uri
                                                                                     : folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                         descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            trackFailed();
            return;
        }
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.torlaVio.extra.NOW_PLAYING_TEXT",
                                                                      nowPlayingText));
        setState(PlaybackState.Preparing);
    }

    /** Skips a failed track that the one before started, else stops and reports it. */
    private void trackFailed() {
        if (advancedByItself && ++skipCount < playlist.size()
                && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack(true);
        } else {
            fail(getString(R.string.error_unable_to_play, currentItem.title));
        }
    }

    /**
     * Asks the playlist's manager to load it, and plays the track once the manager has, unless a
     * screen has turned auto-start off meanwhile.
     */
    private void awaitPlaylist(Intent intent, final String playlistId, final int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || prefix == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        stopAwaitingPlaylist();
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                boolean loaded = loadedAction.equals(broadcast.getAction());
                if (loaded && !playlistId.equals(broadcast.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID)))  return;
                stopAwaitingPlaylist();
                Playlist awaited = loadedPlaylist;
                if (!autoStart)  return;
                autoStart = false;
                if (loaded && awaited != null && playlistId.equals(awaited.id)) {
                    playlist = awaited;
                    playTrack(index);
                } else {
                    fail(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(playlistReceiver, filter);
        autoStart = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopAwaitingPlaylist();
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void stopAwaitingPlaylist() {
        if (playlistReceiver != null)  broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops, then reports the message: after Stopped, so that the screens go on showing it. */
    private void fail(String message) {
        stopPlayback();
        send(new Intent(BROADCAST_ERROR).putExtra("com.torlaVio.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null)  player.release();
        player = null;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null)  playlist.playbackState = state;
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.torlaVio.extra.STATE", state.name())
                     .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
