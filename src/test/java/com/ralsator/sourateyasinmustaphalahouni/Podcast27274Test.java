/*
 * Tests the podcast list screen and holds the fixtures the episode test reuses. Services, built
 * once per test, sets Wi-Fi, gives every clip fixed media info, resets the cache service's static
 * registry and binds the audio and cache services; openList then opens the list and waits for its
 * three rows. The static menu and offered helpers build a row's context menu as a long press would
 * and report its group ids. One stub server serves the feed for the whole class.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ralsator.sourateyasinmustaphalahouni.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Podcast27274 as a user runs it, through the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27274Test {
    /**
     * Package name with a trailing dot, used to build service action strings and the preferences
     * file name.
     */
    static final String P = "com.ralsator.sourateyasinmustaphalahouni.";

    /** The host as the podcast screens find it: on Wi-Fi, the services bound, a fresh process. */
    static class Services extends AppHost {
        Services() {
            super(20000);
            // On Wi-Fi, and every clip lasts a minute and prepares at once.
            network(ConnectivityManager.TYPE_WIFI);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // A fresh process: the cache service's static registry of loaded caches starts empty.
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
            bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
            bind(AudioCacheService.class, P + "AudioCache.action.START", null);
        }

        /** Opens the list screen and waits for the feed's three episodes. */
        Podcast27274 openList() throws Exception {
            // A null intent opens the list with no extras, so no auto-play is asked for.
            Podcast27274 activity = open(Podcast27274.class, null);
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            // A RecyclerView creates row holders only when laid out, so rows can be looked up only
            // after this 480 by 800 layout.
            layout(list, 480, 800);
            return activity;
        }

        /** Downloads the row's episode into the cache and waits for its file. */
        void download(int row) throws Exception {
            String url = Podcast27274_PlaylistManager.getCurrentPlaylist().getUrl(row);
            cache().download(url, false);
            // The download completes in the background, so this waits until the cache reports the
            // file.
            waitFor(() -> cache().hasFile(url));
        }
    }

    /**
     * Static because the class-level start and stop methods, which the episode test also calls,
     * own it.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.serve(StubServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Services services;
    private Podcast27274 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        services = new Services();
        activity = services.openList();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        services.close();
    }

    private String url(int row) {
        return Podcast27274_PlaylistManager.getCurrentPlaylist().getUrl(row);
    }

    private View row(int row) {
        // Lays the list out again before each lookup, so adapter changes made since the last read
        // are bound into the row.
        AppHost.layout(list, 480, 800);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private String rowText(int row, int id) {
        TextView view = (TextView) row(row).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The row's context menu as a long press on that list screen builds it. */
    static Menu menu(Podcast27274 activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AppHost.layout(list, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** The commands offered (their group ids), in menu order. */
    static String offered(Podcast27274 activity, int row) {
        Menu menu = menu(activity, row);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            groups.append(i > 0 ? "," : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    /**
     * Selects the first item with the group id and requires the screen to report it handled. A
     * group not offered fails with the menu's actual contents.
     */
    private void choose(int row, int group) throws Exception {
        Menu menu = menu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                services.idle();
                return;
            }
        }
        throw new AssertionError("command " + group + " not offered: " + offered(activity, row));
    }

    @Test
    public void opensFromTheFeedThenFromItsSavedFileWhileFresh() throws Exception {
        assertEquals("Podcast", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Episode 3", rowText(0, R.id.row_title));
        // The expanded feed was saved; a second opening reads that file instead of the feed.
        final File saved = activity.getFileStreamPath("Podcast27274_playlist.json");
        // The file is written after the rows appear, so the test waits for it before editing it.
        services.waitFor(saved::exists);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Episode 3", "Saved episode").getBytes(StandardCharsets.UTF_8));
        activity = services.openList();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals("Saved episode", rowText(0, R.id.row_title));
    }

    @Test
    public void rowsShowTheCacheStateAndFollowStatusChange() throws Exception {
        // A row with no cache entry shows no status; setState followed by idle shows the change
        // without a new open.
        assertEquals("", rowText(1, R.id.row_status));
        services.cache().setState(url(1), CacheState.QUEUED);
        services.idle();
        assertEquals("Queued", rowText(1, R.id.row_status));
        services.download(1);
        assertEquals("Downloaded", rowText(1, R.id.row_status));
        // Off Wi-Fi, the check as the list comes back keeps a file that is there.
        services.network(ConnectivityManager.TYPE_MOBILE);
        // After the network turns mobile and the screen leaves and returns, row 1 still offers
        // "15,19", the same menu as with the file present, so the file was kept.
        services.leaveAndReturn(0, "cacheRefreshTask");
        assertEquals("15,19", offered(activity, 1));
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainOnRotation() throws Exception {
        // Opens a second list screen with AutoPlayTrack 1, which must start row 1 playing on its
        // own.
        activity = services.open(Podcast27274.class, new Intent(activity, Podcast27274.class).putExtra("AutoPlayTrack", 1));
        services.waitFor(() -> services.audio().isPlaying());
        assertEquals(url(1), services.audio().getCurrentItem().url);
        // Stopped by the user, the episode stays stopped when the screen turns.
        AppHost.chooseOption(activity, R.id.stop);
        services.started.clear();
        // Screen 0 is the list from setUp, so index 1 is the auto-play screen; recreating it must
        // not send the play action again.
        activity = (Podcast27274) services.screens.get(1).recreate().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        services.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertFalse(services.started.toString(), services.started.contains(P + "audio.action.PLAY"));
    }

    @Test
    public void tappingARowOpensItsEpisode() throws Exception {
        row(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast27274_Episode.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check instead of reading as 0.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() throws Exception {
        choose(0, 14);
        services.waitFor(() -> services.audio().isStreamingPlaying());
        assertEquals(url(0), services.audio().getCurrentItem().url);
        // Lets 1500 ms play so that rewind has a position to reset to 0.
        services.advance(1500);
        choose(0, 16);
        assertTrue(services.audio().isPaused());
        choose(0, 18);
        assertEquals(0, services.audio().getPosition());
        choose(0, 17);
        assertTrue(services.audio().isStopped());
    }

    @Test
    public void rowMenuCancelsADownloadAndDeletesAFile() throws Exception {
        services.cache().setState(url(0), CacheState.DOWNLOADING);
        choose(0, 13);
        // The state changes in the background, so the test waits for CANCELLED before reading the
        // row's status.
        services.waitFor(() -> services.cache().getState(url(0)) == CacheState.CANCELLED);
        assertEquals("Download cancelled", rowText(0, R.id.row_status));
        services.download(1);
        final File file = new File(services.cache().getFilePath(url(1)));
        assertTrue(file.exists());
        choose(1, 19);
        // The file goes on a worker; the cache and the screen hear of it later, on the main thread.
        services.waitFor(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuChoiceFollowsCacheAndPlayerState() throws Exception {
        // Without a file: stream, or cancel while downloading; the switched-off download,
        // ringtone and share commands never show.
        assertEquals("14", offered(activity, 0));
        services.cache().setState(url(0), CacheState.QUEUED);
        // Unlike the episode page, the list row offers no 13 for a queued entry.
        assertEquals("14", offered(activity, 0));
        services.cache().setState(url(0), CacheState.DOWNLOADING);
        assertEquals("13", offered(activity, 0));
        // With a file: play and delete, rewind once a position is saved.
        services.download(1);
        assertEquals("15,19", offered(activity, 1));
        // A saved position of 500 adds 18 to the file's menu, e.g. "15,19" becomes "15,18,19".
        services.cache().setProgress(url(1), 500);
        assertEquals("15,18,19", offered(activity, 1));
        // The current row while playing, then paused (the playlist's player state decides).
        choose(1, 15);
        services.waitFor(() -> services.audio().isPlaying());
        assertFalse(services.audio().isStreaming());
        assertEquals("16,17,18,19", offered(activity, 1));
        choose(1, 16);
        assertEquals("15,17,18,19", offered(activity, 1));
        // Row 2 is untouched by row 1's playback and keeps the menu of a row without a file.
        assertEquals("14", offered(activity, 2));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        AppHost.chooseOption(activity, R.id.refresh);
        // An action view on the refresh item marks the refresh as running; waiting for it to
        // become null waits for the refresh to finish.
        assertNotNull(MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        services.waitFor(() -> MenuItemCompat.getActionView(
                shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)) == null);
        // The list shows the manager's new expansion, not the playlist it had before.
        assertSame(Podcast27274_PlaylistManager.getCurrentPlaylist().getItem(0),
                ((EpisodeAdapter) list.getAdapter()).getItem(0));
        assertEquals("Episode 3", rowText(0, R.id.row_title));
    }

    @Test
    public void gotoCurrentTrackIsShownOnlyForAPlayingEpisodeAndOpensIt() throws Exception {
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        choose(1, 14);
        // The menu follows the player when it is built, as when the screen opens again.
        activity = services.openList();
        AppHost.chooseOption(activity, R.id.goto_current_track);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast27274_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatItemsSetTheServiceModeAndSaveIt() throws Exception {
        AppHost.chooseOption(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio().getRepeatMode());
        AppHost.chooseOption(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio().getRepeatMode());
        // The repeat mode is stored by enum name under REPEAT_MODE in the preferences file named
        // from P.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(P + "SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        AppHost.chooseOption(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, services.audio().getRepeatMode());
    }

    @Test
    public void stopItemStopsPlayback() throws Exception {
        choose(2, 14);
        services.waitFor(() -> services.audio().isPlaying());
        AppHost.chooseOption(activity, R.id.stop);
        services.idle();
        assertTrue(services.audio().isStopped());
    }

    @Test
    public void preferencesItemOpensThePreferencesAndShareStaysOff() throws Exception {
        // Share is absent from the options menu, not merely hidden.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        AppHost.chooseOption(activity, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
