/*
 * Exercises the audio download cache through the two routes the screens use: a bound
 * AudioCacheService taken from its ServiceBinder, and DOWNLOAD or DELETE start intents. Every
 * download is fetched from one StubServer shared by the whole class. Each test's AppHost records
 * the downloader's PROGRESS and the cache's broadcasts into received. await and awaitState poll
 * through host.waitFor until a matching broadcast or state appears. setUp records before it binds,
 * and several tests clear received between phases so a later await cannot match an intent left
 * from an earlier phase.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralsator.sourateyasinmustaphalahouni.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The download cache as the screens use it: bound, and by start intents, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name is the package prefix plus a suffix; actions() strips exactly
     * this prefix, so P must equal the prefix of every recorded action.
     */
    private static final String P = "com.ralsator.sourateyasinmustaphalahouni.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    private static final String ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    /**
     * Static and started once for the class, so every test's urls point at the same server;
     * stopServer is the only place it is stopped.
     */
    private static StubServer server;

    /**
     * JUnit builds a new instance for each test, so each test gets its own AppHost, app and
     * received list, and tearDown closes it.
     */
    private final AppHost host = new AppHost(15000);
    private final Application app = host.app;
    private final List<Intent> received = host.received;
    private AudioCacheService cache;

    @BeforeClass
    public static void startServer() throws Exception {
        // A free port: no track array is read here, and other runs may hold PORT.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Only these eight actions land in received, so actions() and await never see any other
        // broadcast.
        host.record(P + "FileDownloader.broadcast.PROGRESS", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "LOADED", CACHE + "SAVED", CACHE + "ERROR");
        cache = bindCache();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Binds as the screens do: the service comes out of the ServiceBinder. */
    private AudioCacheService bindCache() {
        // Calls onBind on the host's cache service directly, then dereferences the binder's
        // serviceReference; the cast assumes onBind returns a ServiceBinder.
        ServiceBinder binder = (ServiceBinder) host.cache().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    /** The first broadcast of the action with the extra (any value when value is null). */
    private Intent await(final String action, final String extra, final String value) throws Exception {
        // A one-slot array because the anonymous Callable can only capture effectively final
        // locals; the poll writes the match here and the method returns it once waitFor ends.
        final Intent[] found = new Intent[1];
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : received) {
                    // && binds tighter than ||, so a null extra accepts any intent with this
                    // action. Otherwise the extra must be present and, unless value is null, equal
                    // as a string. The first match in arrival order wins, so an earlier match
                    // hides later ones until received is cleared.
                    if (intent.getAction().equals(action) && (extra == null || intent.hasExtra(extra)
                            && (value == null || value.equals(intent.getStringExtra(extra))))) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private void awaitState(final String url, final CacheState state) throws Exception {
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the field cache on every poll, so after a rebind it follows the new
                // instance.
                return cache.getState(url) == state;
            }
        });
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received) {
            // Drops the package prefix, so an action reads like "AudioCache.broadcast.DOWNLOADED",
            // the form the order checks compare against.
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    /** A screen's download: a DOWNLOAD start intent to the cache service. */
    private String download(String path) throws Exception {
        String url = server.url(path);
        // Sent as a start intent rather than a call on the bound cache; completion is a DOWNLOADED
        // broadcast whose FROM_URI is this exact url.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, url));
        await(CACHE + "DOWNLOADED", FROM_URI, url);
        return url;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDisk() throws Exception {
        // Names the cache file so the SAVED broadcast at the end can be matched by FILENAME.
        cache.setCurrentFile("download.dat");
        String url = download("/audio/episode1.wav");

        String path = cache.getFilePath(url);
        assertTrue(new File(path).length() > 0);
        assertEquals(CacheState.DOWNLOADED, cache.getState(url));
        assertTrue(cache.hasFile(url));
        // The downloader's PROGRESS reaches listeners directly, the cache's DOWNLOADING a hop
        // later, so only their order against DOWNLOADED is fixed.
        List<String> order = actions();
        int downloaded = order.indexOf("AudioCache.broadcast.DOWNLOADED");
        // indexOf equal to lastIndexOf means exactly one DOWNLOADED was recorded.
        assertEquals(downloaded, order.lastIndexOf("AudioCache.broadcast.DOWNLOADED"));
        int downloading = order.indexOf("AudioCache.broadcast.DOWNLOADING");
        assertTrue(order.toString(), downloading >= 0 && downloading < downloaded);
        assertTrue(order.lastIndexOf("FileDownloader.broadcast.PROGRESS") < downloaded);
        assertTrue(order.indexOf("FileDownloader.broadcast.PROGRESS") >= 0);
        // With a null extra, await returns the first DOWNLOADED, here the only one; its TO_PATH
        // must equal the path the cache reports.
        assertEquals(path, await(CACHE + "DOWNLOADED", null, null).getStringExtra(TO_PATH));
        // The foreground notification ends with the last download, which also saves the cache.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        await(CACHE + "SAVED", FILENAME, "download.dat");
    }

    @Test
    public void aSecondRequestAnswersAlreadyInCache() throws Exception {
        String url = download("/audio/episode1.wav");
        // What the first download left to start (its save) is delivered first.
        host.run();
        // Cleared so the ALREADY_IN_CACHE awaited below can only come from the second request.
        received.clear();

        // The request is accepted and answered from the cache, so the state stays READY rather
        // than QUEUED.
        assertTrue(cache.download(url, false));
        // Before any idle: nothing was sent to fetch the file again.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheState.READY, cache.getState(url));

        assertEquals(cache.getFilePath(url), await(CACHE + "ALREADY_IN_CACHE", FROM_URI, url)
                .getStringExtra(TO_PATH));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The live stream never ends, so the download is still running when the cancel comes.
        String url = server.url("/live");
        assertTrue(cache.download(url, false));
        // QUEUED holds right after the call; the DOWNLOADING await then shows the fetch has
        // started.
        assertEquals(CacheState.QUEUED, cache.getState(url));
        await(CACHE + "DOWNLOADING", FROM_URI, url);

        cache.cancelDownload(url);

        awaitState(url, CacheState.CANCELLED);
        // The partial file, the path plus ".part", must be gone after the cancel.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void httpErrorAndRefusedMimeTypeGiveError() throws Exception {
        String missing = server.url("/audio/missing.wav");
        assertTrue(cache.download(missing, false));
        // Errors name the url in extra.FILE, not FROM_URI, so the wait keys on that extra.
        String message = await(CACHE + "ERROR", P + "extra.FILE", missing)
                .getStringExtra(ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
        assertEquals(CacheState.ERROR, cache.getState(missing));

        // The page is refused by its mime type, and no file may remain at the path it would have
        // had.
        String page = server.url("/page.html");
        assertTrue(cache.download(page, false));
        message = await(CACHE + "ERROR", P + "extra.FILE", page).getStringExtra(ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheState.ERROR, cache.getState(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void withoutNetworkDownloadReturnsFalse() {
        ConnectivityManager manager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, download returns false before anything starts: no service
        // intent is queued and no foreground notification is posted.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(cache.download(server.url("/audio/episode1.wav"), false));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("/audio/episode2.wav");
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, url));

        // The DELETED broadcast carries the removed file's path as TO_PATH.
        assertEquals(file.getPath(), await(CACHE + "DELETED", FROM_URI, url).getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(url));
        // Deleting resets the url's state to READY rather than leaving DOWNLOADED.
        assertEquals(CacheState.READY, cache.getState(url));
    }

    @Test
    public void stateAndPositionSurviveASaveAndALoad() throws Exception {
        String url = server.url("/audio/episode3.wav");
        cache.setCurrentFile("state.dat");
        cache.setProgressAndState(url, 4321, CacheState.PAUSED);
        // Saves through the static request rather than the bound instance; the SAVED wait keys on
        // the file name set above.
        AudioCacheService.requestSave(app, null);
        await(CACHE + "SAVED", FILENAME, "state.dat");

        // A new process: no registered caches, a fresh service that loads the file.
        host.stopServices();
        // After the stop, whose save may register the cache again.
        AudioCacheService.registerCache("state.dat", null);
        // Cleared so the LOADED awaited next can only come from the fresh service.
        received.clear();
        // Rebinding replaces the field, so the assertions below query the new instance.
        cache = bindCache();
        cache.setCurrentFile("state.dat");
        await(CACHE + "LOADED", FILENAME, "state.dat");

        assertEquals(CacheState.PAUSED, cache.getState(url));
        assertEquals(4321, cache.getProgress(url));
    }

    @Test
    public void mergeAndDeleteFoldsTheOtherFileIn() throws Exception {
        String url = server.url("/audio/episode3.wav");
        cache.setCurrentFile("other.dat");
        // 777 goes into other.dat's map; switching to main.dat then saves other.dat, which the
        // SAVED wait confirms before the file is checked on disk.
        cache.setProgress(url, 777);
        cache.setCurrentFile("main.dat");
        await(CACHE + "SAVED", FILENAME, "other.dat");
        final File other = app.getFileStreamPath("other.dat");
        assertTrue(other.exists());

        received.clear();
        // received was cleared first, so the LOADED for other.dat comes from the merge.
        cache.mergeAndDelete("other.dat");
        await(CACHE + "LOADED", FILENAME, "other.dat");

        assertEquals(777, cache.getProgress(url));
        // Polled, because the file may still exist when LOADED arrives.
        host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !other.exists();
            }
        });
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String url = server.url("/audio/episode2.wav");
        cache.setCurrentFile("first.dat");
        assertTrue(cache.download(url, false));
        // The screen switches cache files before the download runs.
        cache.setCurrentFile("second.dat");

        await(CACHE + "DOWNLOADED", FROM_URI, url);

        // The download is filed under the cache file that was current when it was requested:
        // second.dat's map lacks it, while first.dat's registered map and its saved copy both hold
        // it.
        assertFalse(cache.hasFile(url));
        assertTrue(AudioCacheService.getCache("first.dat").isCached(url));
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("first.dat"), 8);
        assertTrue(saved.isCached(url));
        assertEquals(CacheState.DOWNLOADED, saved.getState(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
    }
}
