/*
 * Starts the Audio219012 and Podcast27274 playlist managers with the LOAD, SAVE, EXPAND and CANCEL
 * intents the screens build, and checks the STATUS each reports. A LocalBroadcastManager receiver
 * collects both managers' broadcasts into received. The managers work on their own thread, so
 * await alternates idling the main looper with short sleeps until the broadcast arrives. A
 * StubServer on StubServer.PORT serves the feeds that expansion fetches, and onPort waits for that
 * port while another process holds it; tearDown stops whichever server the field holds at the end
 * of the test.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The two playlist managers, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.ralsator.sourateyasinmustaphalahouni.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final String A = "Audio219012", POD = "Podcast27274";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Only collects; all matching happens in await on the test thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = onPort(() -> StubServer.start(StubServer.PORT));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five broadcasts for each of the two managers, ten actions in one filter.
        for (String screen : new String[]{A, POD}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    // Other checkouts on this machine may hold the port for a while: wait for it.
    private static <T> T onPort(Callable<T> bind) throws Exception {
        // Up to 601 attempts 100 ms apart, about a minute of waiting. Any other exception, or the
        // BindException of the last attempt, propagates.
        for (int n = 0; ; n++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (n == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private Intent intent(String screen, String action, String filename) {
        // Any screen other than A goes to the Podcast27274 manager.
        Class<?> manager = screen.equals(A) ? Audio219012_PlaylistManager.class : Podcast27274_PlaylistManager.class;
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
        // Null leaves FILENAME out, while an empty string is still put, which the empty-filename
        // test needs.
        return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    // As the screens' expandPlaylist/refreshPlaylist: an empty playlist in the slot, then EXPAND.
    private Intent expand(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/playlist";
        if (screen.equals(A)) {
            // The manager expands the current playlist, so an empty one with the screen's id is
            // put in its slot first.
            Audio219012_PlaylistManager.setCurrentPlaylist(builder.build());
        } else {
            Podcast27274_PlaylistManager.setCurrentPlaylist(builder.build());
        }
        String[] kinds = {"files", "titles", "descriptions", "types"};
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        Intent intent = intent(screen, "EXPAND", screen + "_playlist.json");
        for (int i = 0; i < 4; i++) {
            // Resource ids are looked up by name, e.g. "Audio219012_track_files" for FILES_RES_ID;
            // a missing array gives 0.
            int id = app.getResources().getIdentifier(screen + "_track_" + kinds[i], "array", app.getPackageName());
            intent.putExtra(X + extras[i] + "_RES_ID", id);
        }
        // Asks for a save after expanding, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<IntentService> start(Intent intent) throws Exception {
        // The class is read back from the intent's component, so intents from createLoadIntent
        // work as well.
        Class<IntentService> manager = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        // Start id 1 for the first command; CANCEL is later sent to the same controller with id 2.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    // The managers work on their own thread and broadcast through the main looper.
    private Intent await(String broadcast) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about 10 seconds.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : received) {
                if (b.getAction().endsWith(".broadcast." + broadcast)) {
                    // The method returns right after the remove, so the iterator never advances
                    // past it. Removing the match means a second await for the same broadcast
                    // needs a new one.
                    received.remove(b);
                    return b;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " broadcast, got " + received);
    }

    private String awaitStatus(String broadcast) throws InterruptedException {
        return await(broadcast).getStringExtra(X + "STATUS");
    }

    private void write(String filename, String text) throws Exception {
        Files.write(new File(app.getFilesDir(), filename).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expandSavesFeedEpisodesAndLoadGivesThemBackFresh() throws Exception {
        // A running service holding the playlist is handed the expansion, then the loaded copy.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        Intent expand = expand(A);
        // The running service gets the manager's playlist, so the manager can hand it the expanded
        // and loaded copies, as the assertSame checks confirm.
        service.get().playlist = Audio219012_PlaylistManager.getCurrentPlaylist();
        start(expand);
        await("PLAYLIST_EXPANDED");
        await("PLAYLIST_SAVED");
        assertEquals(ExpandStatus.SAVED, Audio219012_PlaylistManager.readStatus(app));
        Playlist expanded = Audio219012_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.get().getPlaylist());
        // The asset, remote file and live stream as they are, then the feed's three episodes.
        assertEquals(6, expanded.size());
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(2).type);
        AudioItem episode = expanded.getItem(3);
        assertEquals("Episode 3|The third episode.|Wed, 03 Jan 2024 08:00:00 +0000|1|Placeholder author",
                episode.title + "|" + episode.description + "|" + episode.date + "|" + episode.duration
                        + "|" + episode.artist);
        // Episode urls point at the stub server.
        assertEquals(server.url("/audio/episode3.wav"), episode.url);

        // The loaded copy keeps the service on the same track.
        expanded.setCurrentIndex(4);
        start(intent(A, "LOAD", "Audio219012_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        await("PLAYLIST_LOADED");
        assertEquals(ExpandStatus.FRESH, Audio219012_PlaylistManager.readStatus(app));
        Playlist loaded = Audio219012_PlaylistManager.getCurrentPlaylist();
        // LOAD replaces the playlist with a new object whose items match field by field.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            AudioItem a = expanded.getItem(i), b = loaded.getItem(i);
            assertEquals(a.type + a.url + a.title + a.description + a.date + a.duration + a.artist + a.album,
                    b.type + b.url + b.title + b.description + b.date + b.duration + b.artist + b.album);
        }
        assertSame(loaded, service.get().getPlaylist());
        assertEquals(4, loaded.getCurrentIndex());
        service.destroy();
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        Intent expand = expand(POD);
        service.get().playlist = Podcast27274_PlaylistManager.getCurrentPlaylist();
        start(expand);
        await("PLAYLIST_EXPANDED");
        await("PLAYLIST_SAVED");
        // The Podcast27274 arrays give three items after expansion.
        assertEquals(3, Podcast27274_PlaylistManager.getCurrentPlaylist().size());
        assertSame(Podcast27274_PlaylistManager.getCurrentPlaylist(), service.get().getPlaylist());
        service.destroy();
        File file = new File(app.getFilesDir(), "Podcast27274_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is set one day and one minute back, past the one-day MAX_AGE, so the load
        // must report STALE instead of loading.
        write(file.getName(), json.put("timestamp", System.currentTimeMillis() - DAY - 60000).toString());

        start(intent(POD, "LOAD", file.getName()).putExtra(X + "MAX_AGE_MILLISECS", DAY));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(ExpandStatus.STALE, Podcast27274_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        start(Podcast27274_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void corruptFileIsErrorLoading() throws Exception {
        // JSON cut off inside the items array fails to parse, giving ERROR_LOADING.
        write("Audio219012_playlist.json", "{\"timestamp\": 1, \"items\": [");
        start(Audio219012_PlaylistManager.createLoadIntent(app, "Audio219012_playlist.json"));
        assertEquals("ERROR_LOADING", awaitStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void emptyFilenameIsAnErrorToLoadAndToSave() throws Exception {
        // An empty FILENAME is reported on the ERROR broadcast, not on PLAYLIST_NOT_LOADED.
        start(intent(A, "LOAD", ""));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
        start(intent(POD, "SAVE", ""));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
    }

    @Test
    public void cancelDuringExpansionStopsTheFeedFetch() throws Exception {
        // A server that takes the feed request and never answers, so the expansion is running.
        server.stop();
        try (ServerSocket silent = onPort(() -> new ServerSocket(StubServer.PORT, 1,
                InetAddress.getByName("127.0.0.1")))) {
            silent.setSoTimeout(10000);
            ServiceController<IntentService> manager = start(expand(POD));
            try (Socket fetch = silent.accept()) {
                // Cancel once the request is in and the fetch waits for the answer: sooner, the JDK's
                // disconnect may find no socket yet, or close a stale kept-alive one it then retries.
                fetch.setSoTimeout(10000);
                BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
                // Reads header lines up to the blank line that ends the HTTP request, leaving the
                // fetch waiting for a response.
                while (!request.readLine().isEmpty()) {
                }
                // CANCEL goes to the same manager instance as the running EXPAND, with start id 2.
                manager.withIntent(intent(POD, "CANCEL", null)).startCommand(0, 2);
                assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));
            }
        }
        // The silent socket is closed by now; a new stub takes the port so tearDown has a server
        // to stop.
        server = onPort(() -> StubServer.start(StubServer.PORT));
    }
}
