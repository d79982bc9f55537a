package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service. So far only the playlist it holds and the playlist managers' hand-off.
 */
public class AudioService extends Service {

    // The names are stored in saved state and sent in the STATE extra.
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    // The running instance, so the playlist managers' statics can reach it.
    private static AudioService runningService;

    Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist manager has read a playlist from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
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
                }
                fresh.state = held.state;
                service.playlist = fresh;
            }
        });
    }
}
