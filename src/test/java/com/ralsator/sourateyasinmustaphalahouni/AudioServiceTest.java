/*
 * Drives AudioService as the screens do: setUp builds it with a START intent and takes the
 * instance from its ServiceBinder. The tests then send PLAY, PAUSE, STOP, NEXT and PREVIOUS as
 * start commands through the same ServiceController and advance the main looper clock with idle.
 * No network is used: ShadowMediaPlayer is given each data source's duration and preparation
 * delay, or an exception, so playback timing follows those numbers. The host records the service's
 * broadcasts into received, which states() reads and clears and last() scans for the newest
 * broadcast of an action.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** AudioService driven as the screens drive it: bound with START, then PLAY/PAUSE/STOP/NEXT/PREVIOUS. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ralsator.sourateyasinmustaphalahouni.";
    /**
     * Never fetched: these addresses only key the media info or exception registered in setUp.
     */
    private static final String URL1 = "http://127.0.0.1:8089/audio/episode1.wav";
    private static final String URL2 = "http://127.0.0.1:8089/audio/episode2.wav";
    private static final String BAD = "http://127.0.0.1:8089/audio/none.wav";

    private final AppHost host = new AppHost(10000);
    private final Application app = host.app;
    private final List<Intent> received = host.received;
    /**
     * Keeps the created service so every command reaches the same instance through withIntent and
     * startCommand.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // The clip is 1 s and prepares in 10 ms; the remote files take 2 s and prepare in 100 ms.
        try (AssetFileDescriptor clip = app.getAssets().openFd("audio/clip.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new ShadowMediaPlayer.MediaInfo(2000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(2000, 100));
        // Setting BAD as a data source throws this IOException, which the failing-data-source test
        // relies on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("not found"));
        host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        // As Podcast27274.onStart and its connection: bind with START, take the service from the binder.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 2);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Registered with the host under its class, in the same map the cache test later removes
        // its service from.
        host.services.put(AudioService.class, controller);
        // The cast and serviceReference.get() mirror how a screen's connection reaches the running
        // instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static Playlist playlist(String... urls) {
        // Each track is titled "Track i", a title used for both the second and third arrays, and
        // typed by scheme: http urls become REMOTE_FILE, anything else ASSET. For example,
        // playlist("clip.wav", URL1) gives ASSET Track 0 and REMOTE_FILE Track 1.
        String[] titles = new String[urls.length], types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            types[i] = urls[i].startsWith("http") ? "REMOTE_FILE" : "ASSET";
        }
        return new Playlist.PlaylistBuilder("Podcast27274/test", "Test")
                .addTracks(urls, titles, titles, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends the bare action, as for PAUSE, STOP, NEXT and PREVIOUS; otherwise
        // the track and player type 2 are attached, as a screen's PLAY does.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        // Runs onStartCommand synchronously, so state the command sets is visible on return, while
        // posted work waits for idle.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void idle(long ms) {
        // Advances the paused main looper clock by ms and runs whatever falls due; idle(0) runs
        // only work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The STATE extras of the STATE_CHANGED broadcasts so far, which are then forgotten.
    private String states() {
        StringBuilder s = new StringBuilder();
        for (Intent b : received) {
            if (b.getAction().endsWith("STATE_CHANGED")) {
                // Joins the states in arrival order, e.g. "Preparing,Playing"; received is then
                // cleared so the next call sees only newer states.
                s.append(s.length() > 0 ? "," : "").append(b.getStringExtra(P + "extra.STATE"));
            }
        }
        received.clear();
        return s.toString();
    }

    private Intent last(String broadcast) {
        // Runs due work first so that broadcasts posted by the last command are delivered. The
        // loop keeps overwriting, so the newest match wins and null means none.
        idle(0);
        Intent found = null;
        for (Intent b : received) {
            if (b.getAction().endsWith("." + broadcast)) {
                found = b;
            }
        }
        return found;
    }

    @Test
    public void playAssetThenUrlGoesPreparingToPlayingWithTheExtrasTheScreensRead() {
        Playlist playlist = playlist("clip.wav", URL1);
        service.setPlaylist(playlist);
        service.setCacheEnabled(true);
        send(AudioService.getPlayAction(), 0);
        // The command sets Preparing synchronously, before any idle.
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        idle(0);
        // The first broadcast recorded must carry the player type and an item matching the
        // playlist's first track.
        Intent preparing = received.get(0);
        assertEquals(2, preparing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        AudioItem item = preparing.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertTrue(item.matches(playlist.getItem(0)));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Track 0", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        idle(10);
        // states() still includes Preparing because received has not been cleared; the 10 ms of
        // idle let the clip finish preparing.
        assertEquals("Preparing,Playing", states());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertSame(AudioService.PlayerState.Playing, playlist.state);

        send(AudioService.getPlayAction(), 1);
        // While the remote track prepares there is no position (-1) and no duration.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasDuration());
        idle(100);
        assertEquals("Preparing,Playing", states());
        assertTrue(service.isStreamingPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, service.getDuration());
        // While playing, the position goes out once a second for the file being played.
        idle(1000);
        Intent position = last("POSITION_CHANGED");
        assertEquals(URL1, position.getStringExtra(P + "extra.FILE"));
        // After 1000 ms of playing, the newest POSITION_CHANGED names URL1 at 1000.
        assertEquals(1000, position.getIntExtra(P + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void pauseResumesWhereItWasSeekMovesAndStopEndsTheTrack() {
        service.setPlaylist(playlist(URL1));
        send(AudioService.getPlayAction(), 0);
        idle(100);
        // Seeking broadcasts the new position at once, which last() picks up after running due
        // work.
        service.seekTo(1500);
        assertEquals(1500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(1500, service.getPosition());
        send(AudioService.getPauseAction(), -1);
        idle(300);
        assertTrue(service.isPaused());
        // 300 ms of idle while paused leave the position at 1500.
        assertEquals(1500, service.getPosition());
        // PLAY of the paused track resumes it, without preparing it again.
        received.clear();
        send(AudioService.getPlayAction(), 0);
        idle(0);
        // Only Playing appears: resuming skips Preparing.
        assertEquals("Playing", states());
        idle(200);
        // 200 ms after resuming from 1500 gives 1700.
        assertEquals(1700, service.getPosition());

        send(AudioService.getStopAction(), -1);
        idle(0);
        assertEquals("Stopped", states());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // Stopping resets to the shared empty item, with no position and empty now-playing text.
        assertSame(AudioItem.empty(), service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextPreviousAndCompletionMoveOnAndTheLastStops() {
        Playlist playlist = playlist(URL1, "clip.wav", URL2);
        service.setPlaylist(playlist);
        send(AudioService.getPlayAction(), 0);
        send(AudioService.getNextAction(), -1);
        // NEXT with no index moves from 0 to 1, and PREVIOUS goes back to 0.
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        send(AudioService.getPreviousAction(), -1);
        assertEquals(0, service.trackIndex);
        // A completed track is followed by the next one; after the last one playback stops.
        send(AudioService.getPlayAction(), 1);
        // Track 1 is the clip, whose 10 ms of preparing plus 1000 ms of play are over by 1050, so
        // completion has moved on to track 2.
        idle(1050);
        assertEquals(2, service.trackIndex);
        // Track 2 needs 100 ms to prepare plus 2000 ms to play, ending within 2100 ms; as the last
        // track it stops playback, and the playlist index stays 2.
        idle(2100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void withTheCacheOnARemoteItemTheCacheHoldsPlaysFromItsFile() throws IOException {
        // Bound through the host with no file name; setCurrentFile then makes audio_cache.dat the
        // map the player consults.
        AudioCacheService cache = host.bind(AudioCacheService.class, (String) null);
        cache.setCurrentFile("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(map.createFileName(URL1));
        file.getParentFile().mkdirs();
        // Sixteen zero bytes at the path the map would choose, marked cached. Its own media info
        // of 500 ms tells cached playback apart from the 2000 ms stream.
        Files.write(file.toPath(), new byte[16]);
        map.setFileName(URL1, file.getPath());
        map.setCached(URL1, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 10));
        service.setPlaylist(playlist(URL1));
        service.setCacheEnabled(true);
        idle(0);
        send(AudioService.getPlayAction(), 0);
        idle(10);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // A duration of 500 shows that the player opened the cached file rather than URL1.
        assertEquals(500, service.getDuration());
        // With the cache off, the same item streams from its address.
        send(AudioService.getStopAction(), -1);
        service.setCacheEnabled(false);
        send(AudioService.getPlayAction(), 0);
        idle(100);
        assertTrue(service.isStreamingPlaying());
        assertEquals(2000, service.getDuration());
        // Destroys the cache service and clears the audio_cache.dat registration, so later tests
        // start without this map.
        host.services.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void aDataSourceThatFailsGivesStoppedThenError() {
        service.setPlaylist(playlist(BAD));
        send(AudioService.getPlayAction(), 0);
        idle(0);
        // The failure is reported with the track's title; the states go Preparing then Stopped,
        // and no current track is left.
        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Preparing,Stopped", states());
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void coldPlayWithALoadIntentPlaysOnceTheManagerHasLoadedThePlaylist() throws Exception {
        Playlist saved = playlist(URL1, URL2);
        // Saved under the file name the load intent below reads.
        new Playlist.PlaylistFile(saved).save(app, "Audio219012_playlist.json");
        // As Audio219012's "download, then play" autoplay intent, reaching a service with no playlist.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio219012_PlaylistManager.getPreferencesPrefix())
                .putExtra(P + "extra.TITLE", "Track 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audio219012_PlaylistManager.createLoadIntent(app, "Audio219012_playlist.json"), 0));
        controller.withIntent(play).startCommand(0, 1);
        // With no playlist yet, the service shows the TITLE extra and defers playing.
        assertNull(service.getPlaylist());
        assertEquals("Track 1", service.getNowPlayingText());

        // The host delivers the load intent the service sent to its playlist manager.
        host.waitFor(() -> service.getPlaylist() != null);
        assertEquals(saved.id, service.getPlaylist().id);
        // The track index and player type 0 come from the PLAY intent and are applied once the
        // playlist arrives.
        assertEquals(1, service.trackIndex);
        assertEquals(0, service.getPlayerType());
        // 100 ms for URL2 to prepare.
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(URL2, service.getCurrentItem().url);
    }
}
