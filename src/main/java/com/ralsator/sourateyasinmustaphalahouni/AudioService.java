package com.ralsator.sourateyasinmustaphalahouni;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. The screens bind it (START), hand it their playlist and drive it with
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it plays the playlist's items with a MediaPlayer
 * and tells the screens through local broadcasts on the package prefix.
 */
public class AudioService extends Service {

    // The names are stored in saved state and sent in the STATE extra.
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ralsator.sourateyasinmustaphalahouni.";

    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // While playing, the position goes out this often, so the saved progress follows playback.
    private static final long POSITION_INTERVAL_MS = 1000;

    // The running instance, so the playlist managers' statics can reach it.
    private static AudioService runningService;

    // The last playlist a manager read from its file: a cold PLAY waits for it.
    private static volatile Playlist loadedPlaylist;

    Playlist playlist;

    /**
     * The player type the screens set: 0 for the track list, 2 for the podcast screens.
     */
    public int playerType;

    /**
     * The playlist index of the track started last.
     */
    public int trackIndex = -1;

    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private int pendingSeek = -1;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";

    private boolean cacheEnabled;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // A cold PLAY waiting for its playlist manager.
    private BroadcastReceiver loadReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
            }
            pendingSeek = -1;
            // A pause asked for while preparing keeps the track paused.
            if (state != PlayerState.Paused) {
                mp.start();
                setState(PlayerState.Playing);
            }
            broadcastPosition(mp.getCurrentPosition());
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The repeat mode decides: ONE_TRACK plays the track again, ALL_TRACKS wraps round
            // after the last one, OFF stops there.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                startTrack(playlist.getCurrentIndex(), -1);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(getString(R.string.playback_error_unable_to_play, nowPlayingText));
            return true;
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        if (playlist != null) {
            playlist.state = PlayerState.Stopped;
        }
        stopWaitingForPlaylist();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    public static String getPlayAction() {
        return ACTION_PLAY;
    }

    public static String getPauseAction() {
        return ACTION_PAUSE;
    }

    public static String getStopAction() {
        return ACTION_STOP;
    }

    public static String getNextAction() {
        return ACTION_NEXT;
    }

    public static String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The screens share their playlist object with the service; a track already playing goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With the cache on, a remote item the cache holds is played from its file.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (enabled && !cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * The current track comes from its web address, not from a file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean isStreamingPlaying() {
        return isStreaming() && isPlaying();
    }

    /**
     * A track is started, paused or preparing; after STOP or an error there is none.
     */
    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The track started last, or AudioItem.empty() when there is none.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the track, -1 while nothing is prepared.
     */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 while nothing is prepared or the source tells none (a live stream).
     */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean hasDuration() {
        return getDuration() > 0;
    }

    /**
     * Before the track is prepared, the position is kept and applied once it is.
     */
    public void seekTo(int milliseconds) {
        if (player != null && prepared) {
            player.seekTo(milliseconds);
            broadcastPosition(milliseconds);
        } else if (player != null) {
            pendingSeek = milliseconds;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY without a track index plays the playlist's current item; with index -1, the first in
     * play order. One from an autoplay or notification intent may name a playlist this service
     * doesn't hold (a cold start): its manager loads it first.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                playlist != null ? playlist.getCurrentIndex() : -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (id != null && managerPrefix != null && loadIntent != null
                && (playlist == null || !id.equals(playlist.id))) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                nowPlayingText = title;
            }
            waitForPlaylist(id, managerPrefix, index, seekTo);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stopWaitingForPlaylist();
                fail(getString(R.string.playback_error_no_track));
            }
            return;
        }
        // No track chosen yet: the first in play order, as next gives it from none.
        if (index == -1 && playlist != null) {
            playlist.setCurrentIndex(-1);
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                index = playlist.getCurrentIndex();
            }
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // The track already in the player resumes or goes on; SEEK_TO still moves it.
        if (item != null && player != null && index == trackIndex && item.matches(currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /**
     * Waits for the manager's PLAYLIST_LOADED of that playlist; its NOT_LOADED or ERROR ends the
     * wait with an error.
     */
    private void waitForPlaylist(final String id, String managerPrefix, final int index,
                                 final int seekTo) {
        stopWaitingForPlaylist();
        final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist fresh = loadedPlaylist;
                if (loaded.equals(intent.getAction())) {
                    if (fresh == null || !id.equals(fresh.id)) {
                        return;
                    }
                    stopWaitingForPlaylist();
                    playlist = fresh;
                    startTrack(index, seekTo);
                } else {
                    stopWaitingForPlaylist();
                    fail(getString(R.string.playback_error_no_track));
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
    }

    private void stopWaitingForPlaylist() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Plays the item at index from the start (or from seekTo): an asset relative to the playlist
     * folder, a local file, the cached file of a remote item, else its web address.
     */
    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.playback_error_no_track));
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        if (currentItem != null && !currentItem.matches(item)) {
            setCacheState(currentItem, CacheItem.CacheState.STOPPED);
        }
        currentItem = item;
        streaming = false;
        nowPlayingText = item.title != null ? item.title : item.url;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        pendingSeek = seekTo;
        setState(PlayerState.Preparing);
        broadcastTrackChanged();
        broadcastNowPlayingText();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    afd.close();
                }
            } else if (item.isLocal()) {
                player.setDataSource(item.url);
            } else {
                String cached = getCachedFile(item.url);
                streaming = cached == null;
                player.setDataSource(cached != null ? cached : item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.playback_error_unable_to_play, nowPlayingText));
        }
    }

    private String getCachedFile(String url) {
        if (!cacheEnabled || cacheService == null || !cacheService.hasFile(url)) {
            return null;
        }
        String path = cacheService.getFilePath(url);
        return path != null && new File(path).exists() ? path : null;
    }

    /**
     * While the cache is in use, a remote item's cache state follows playback: the screens read
     * it from there.
     */
    private void setCacheState(AudioItem item, CacheItem.CacheState cacheState) {
        if (cacheEnabled && cacheService != null && item != null && item.isStreamable()) {
            cacheService.setState(item.url, cacheState);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition(getPosition());
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    /**
     * Ends playback; the service is then kept only by the screens bound to it.
     */
    private void stop() {
        releasePlayer();
        // The Stopped broadcast still names the item that stopped, so its screen can tell.
        setState(PlayerState.Stopped);
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        broadcastNowPlayingText();
        stopSelf();
    }

    /**
     * Stops, then reports the error. The Stopped broadcast comes first, so the screens that clear
     * their title on it still show the message.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pendingSeek = -1;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // Set before the broadcast, so the screens that hear it read the new cache state.
        if (newState == PlayerState.Playing) {
            setCacheState(currentItem, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        } else if (newState == PlayerState.Paused) {
            setCacheState(currentItem, CacheItem.CacheState.PAUSED);
        } else if (newState == PlayerState.Stopped) {
            setCacheState(currentItem, CacheItem.CacheState.STOPPED);
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcast(intent);
    }

    private void broadcastPosition(int milliseconds) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
        if (currentItem != null) {
            intent.putExtra(EXTRA_FILE, currentItem.url);
        }
        broadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A playlist manager has read a playlist from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        handOver(playlist);
    }

    /**
     * A playlist manager has expanded a playlist from its resource arrays.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A running service that holds the same playlist takes the fresh copy, keeping its track and
     * player state. The managers call from their worker thread; the swap is made on the main
     * thread, where the service uses its playlist.
     */
    private static void handOver(final Playlist fresh) {
        final AudioService service = runningService;
        if (service == null || fresh == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Playlist held = service.playlist;
                if (held == null || held == fresh || !held.isSamePlaylist(fresh)) {
                    return;
                }
                int index = fresh.indexOfUrl(held.getUrl(held.getCurrentIndex()));
                if (index != -1) {
                    fresh.setCurrentIndex(index);
                    service.trackIndex = index;
                }
                fresh.state = held.state;
                service.playlist = fresh;
            }
        });
    }
}
