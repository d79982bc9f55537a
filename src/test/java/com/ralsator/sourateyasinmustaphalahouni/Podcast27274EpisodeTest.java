/*
 * Drives the episode screen the way a user reaches it. Each test builds fresh Services, opens the
 * list screen, taps a row and opens the episode activity from the intent that tap started. Helpers
 * read visible text, build the buttons' context menu, pick its items and push new intents to the
 * open page. Every step that starts work is followed by idle or waitFor before asserting. The stub
 * server is shared with Podcast27274Test through its static start and stop methods, once per
 * class.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Podcast27274_Episode as a user reaches and runs it, through the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27274EpisodeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses the list test's server setup, so both classes serve the same feed on the same
        // port.
        Podcast27274Test.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Podcast27274Test.stopServer();
    }

    private Podcast27274Test.Services services;
    private Podcast27274 list;
    private Podcast27274_Episode episode;

    @Before
    public void setUp() throws Exception {
        services = new Podcast27274Test.Services();
        // openList returns only once the adapter holds three rows, so rows 0 to 2 are valid in
        // every test.
        list = services.openList();
    }

    @After
    public void tearDown() {
        // Closes the host after each test so no service or screen carries over into the next test.
        services.close();
    }

    /** Taps the list's row and opens the episode page the tap asked for. */
    private void open(int row) throws Exception {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Rows exist only after openList has laid out the list, so the holder lookup finds the
        // tapped row.
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        episode = services.open(Podcast27274_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private Playlist playlist() {
        // The manager's current playlist is the one the list rows were built from. url(row) maps a
        // row to the key the cache uses.
        return Podcast27274_PlaylistManager.getCurrentPlaylist();
    }

    private String url(int row) {
        return playlist().getUrl(row);
    }

    private String text(int id) {
        TextView view = (TextView) episode.findViewById(id);
        // Hidden views read as empty, so an assertion of "" covers both a hidden field and an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private SeekBar seekBar() {
        return (SeekBar) episode.findViewById(R.id.seekbar);
    }

    private void click(int id) throws Exception {
        episode.findViewById(id).performClick();
        // Idles after the click so work the click posted has run before the test asserts.
        services.idle();
    }

    private void playAndWait() throws Exception {
        click(R.id.play);
        // Playback is not reported at once, so this polls the audio service until it says playing.
        services.waitFor(() -> services.audio().isPlaying());
    }

    /** The buttons' context menu as a long press builds it. */
    private Menu menu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    private String offered() {
        Menu menu = menu();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Joins item ids, not group ids as the list screen's helper does, e.g. "13,14".
            ids.append(i > 0 ? "," : "").append(menu.getItem(i).getItemId());
        }
        return ids.toString();
    }

    private void choose(int id) throws Exception {
        // Looks the item up by id in a freshly built menu, so the choice always reflects the
        // page's current state.
        episode.onContextItemSelected(menu().findItem(id));
        services.idle();
    }

    private void show(int track) throws Exception {
        // The page is the last screen opened; a new intent reaches it as onNewIntent.
        services.screens.get(services.screens.size() - 1)
                .newIntent(new Intent(episode, Podcast27274_Episode.class).putExtra("TRACK_INDEX", track));
        services.idle();
    }

    private void setPlayMode(String mode) {
        // The page reads this key as it opens, so it must be set before open; tests pass
        // "DOWNLOAD".
        PreferenceManager.getDefaultSharedPreferences(services.app).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    @Test
    public void showsTheEpisodeWithItsStatusAndSavedPosition() throws Exception {
        // Saves position 900 and the QUEUED state before opening, so the page must pick both up
        // from the cache.
        services.cache().setProgressAndState(url(1), 900, CacheState.QUEUED);
        open(1);
        assertEquals("Episode 2", text(R.id.title_text));
        // Row 1 shows as "2 of 3": the track label counts from one.
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("2024"));
        assertEquals("The second episode.", text(R.id.description_text));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("Queued", text(R.id.status_text));
        assertEquals(900, seekBar().getProgress());
        // Share and the download items stay off, as the page's own fields say.
        assertNull(shadowOf(episode).getOptionsMenu().findItem(R.id.share));
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void playStreamsWhenThePreferenceSaysStream() throws Exception {
        // No play-mode preference is written here, so the page uses its default, which this test
        // expects to stream.
        open(0);
        playAndWait();
        assertTrue(services.audio().isStreamingPlaying());
        assertEquals(url(0), services.audio().getCurrentItem().url);
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPlaysTheCachedFile() throws Exception {
        // The file is cached first, so play must use it instead of the network.
        services.download(2);
        open(2);
        playAndWait();
        assertFalse(services.audio().isStreaming());
        assertEquals(url(2), services.audio().getCurrentItem().url);
    }

    @Test
    public void playInDownloadModeQueuesADownloadWithProgressThatThenPlays() throws Exception {
        setPlayMode("DOWNLOAD");
        open(1);
        final List<String> status = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                status.add(s.toString());
            }
        });
        click(R.id.play);
        services.waitFor(() -> services.audio().isPlaying());
        assertFalse(services.audio().isStreaming());
        assertTrue(services.cache().hasFile(url(1)));
        assertTrue(status.toString(), status.contains("Downloading 16 kB of 16 kB"));
        assertEquals(15, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
        open(0);
        playAndWait();
        // Row 0 plays for 2000 ms before row 1 is shown and downloaded. Row 1's saved position
        // must stay 0, so the playing episode's position is not written to the other episode.
        services.advance(2000);
        show(1);
        services.download(1);
        services.idle();
        assertEquals(0, services.cache().getProgress(url(1)));
    }

    @Test
    public void pausePausesTheEpisode() throws Exception {
        open(0);
        playAndWait();
        click(R.id.pause);
        assertTrue(services.audio().isPaused());
        // Pausing also moves the cache entry to PAUSED and swaps the pause button back to play.
        assertEquals(CacheState.PAUSED, services.cache().getState(url(0)));
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theStreamedEpisodesCacheStateFollowsPlayback() throws Exception {
        open(0);
        playAndWait();
        click(R.id.pause);
        playAndWait();
        assertEquals("Streaming", text(R.id.status_text));
        // Advancing 1000 ms gives the paused-and-resumed stream a nonzero position before the
        // list's row menu is read.
        services.advance(1000);
        // The list's row for it offers pause, stop and rewind, and no second stream.
        assertEquals("16,17,18", Podcast27274Test.offered(list, 0));
        show(1);
        playAndWait();
        // Once row 1 plays, row 0 is no longer current, and its menu again starts with 14.
        assertTrue(Podcast27274Test.offered(list, 0).startsWith("14"));
    }

    @Test
    public void seekBarSeeksAndSavesThePosition() throws Exception {
        open(0);
        playAndWait();
        // As a drag does: a change that comes from the user.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar(), "setProgressInternal",
                ClassParameter.from(int.class, 30000), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        services.idle();
        // A 30000 ms seek must reach the player within 100 ms, be saved as the cache progress and
        // display as "0:30".
        assertEquals(30000, services.audio().getPosition(), 100);
        assertEquals(30000, services.cache().getProgress(url(0)));
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void buttonsMenuAndOptionsMenuControlPlayback() throws Exception {
        open(1);
        choose(14);
        services.waitFor(() -> services.audio().isPlaying());
        // Plays for 2000 ms so that the rewind below has a position to reset to 0.
        services.advance(2000);
        choose(16);
        assertTrue(services.audio().isPaused());
        AppHost.chooseOption(episode, R.id.rewind);
        services.idle();
        assertEquals(0, services.audio().getPosition());
        assertEquals(0, seekBar().getProgress());
        show(0);
        // With track 0 shown, this returns the page to the playing track, row 1, shown as "2 of
        // 3".
        AppHost.chooseOption(episode, R.id.goto_current_track);
        assertEquals("2 of 3", text(R.id.track_text));
        AppHost.chooseOption(episode, R.id.stop);
        services.idle();
        assertTrue(services.audio().isStopped());
        AppHost.chooseOption(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackChangedOrANewIntentShowsTheNewTrack() throws Exception {
        open(1);
        playAndWait();
        // Sends the audio service its next action directly. From row 1 ("Episode 2") that moves to
        // index 2, shown as "Episode 1" and "3 of 3", since the feed lists episodes newest first.
        services.app.startService(new Intent(AudioService.getNextAction(), null, services.app, AudioService.class));
        services.idle();
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
        show(0);
        assertEquals("Episode 3", text(R.id.title_text));
    }

    @Test
    public void upReturnsToTheList() throws Exception {
        open(2);
        // Up is shown and taken: back to the parent the manifest names, the page finishing.
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting home must be handled and must start the list activity.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast27274.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void buttonsMenuChoiceFollowsCacheAndPlayerState() throws Exception {
        open(0);
        // The page's menu differs from the list row's: here QUEUED offers "13,14", where the list
        // row offers only "14".
        assertEquals("14", offered());
        services.cache().setState(url(0), CacheState.QUEUED);
        assertEquals("13,14", offered());
        services.cache().setState(url(0), CacheState.DOWNLOADING);
        assertEquals("13", offered());
        services.download(1);
        show(1);
        assertEquals("15,19", offered());
        playAndWait();
        assertEquals("16,17,19", offered());
        // Plays 1000 ms before pausing, so the paused menu also includes 18 beside the play, stop
        // and delete-side items.
        services.advance(1000);
        choose(16);
        assertEquals("15,17,18,19", offered());
    }

    @Test
    public void startPlaybackFollowsItsOrderOfRules() throws Exception {
        open(0);
        // A file on the device plays at once; an asset is not played from here, not even streamed.
        playlist().items.set(1, new AudioItem(AudioItem.Type.FILE, "/sdcard/episode.wav", "Local", null));
        playlist().items.set(2, new AudioItem(AudioItem.Type.ASSET, "clip.wav", "Asset", null));
        show(2);
        // Clearing the record of started services means "[]" proves the click started nothing.
        services.started.clear();
        click(R.id.play);
        assertEquals("[]", services.started.toString());
        show(1);
        playAndWait();
        assertEquals("/sdcard/episode.wav", services.audio().getCurrentItem().url);
        // In download mode (read as the page opens) a queued item is not asked for again, and
        // without a network nothing is.
        setPlayMode("DOWNLOAD");
        open(0);
        services.cache().setState(url(0), CacheState.QUEUED);
        services.started.clear();
        click(R.id.play);
        assertEquals("[]", services.started.toString());
        // The click in download mode also leaves the entry no longer counted as queued.
        assertFalse(services.cache().isQueued(url(0)));
        services.cache().setState(url(0), CacheState.NONE);
        ConnectivityManager cm = (ConnectivityManager) episode.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the next click fail with a toast, and the cache state
        // stays NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.play);
        assertEquals("Unable to download now: storage or network not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheState.NONE, services.cache().getState(url(0)));
    }

    @Test
    public void showsTheDateRelativeToNowOrAsGiven() throws Exception {
        open(0);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // An RFC 822 date five minutes old shows relative to now, a string that does not parse
        // shows as given, and an empty date shows nothing.
        playlist().getItem(0).date = rfc822.format(new Date(System.currentTimeMillis() - 5 * 60000));
        playlist().getItem(1).date = "Spring 2024";
        playlist().getItem(2).date = "";
        show(0);
        assertEquals("5 min. ago", text(R.id.date_text));
        show(1);
        assertEquals("Spring 2024", text(R.id.date_text));
        show(2);
        assertEquals("", text(R.id.date_text));
    }
}
