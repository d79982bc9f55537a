/*
 * Robolectric tests drive the track list screen as a user would, with AppHost standing in for
 * Android and a stub HTTP server supplying the remote clips and the live stream's status page. The
 * server starts once for the class. Before each test, both services are bound, the screen opens,
 * and the test waits until the adapter shows all six rows and the audio service holds a playlist.
 * After each test, host.close ends the screens, the services and the broadcast recorder, so no
 * state reaches the next test. Helpers find rows by scrolling and running the main looper, and
 * they read menus only after posted work has run.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The track list screen as a user runs it, against the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Audio219012Test {

    /**
     * The package name with its trailing dot, put in front of actions, extra keys, class names and
     * the preference file name, so P + "audio.action.PLAY" gives the full action the service
     * receives.
     */
    private static final String P = "com.ralsator.sourateyasinmustaphalahouni.";
    // Rows of the expanded playlist: the asset, the remote clip, the live stream, three episodes.
    private static final int ASSET = 0, CLIP = 1, LIVE = 2, ROWS = 6;
    /**
     * Group ids of the row context menu entries, which contextItem matches on; RINGTONE also
     * serves as the permission request code passed to onRequestPermissionsResult.
     */
    private static final int INFO = 6, RINGTONE = 1, ALARM = 3, SHARE = 4;
    /**
     * The key under which the screen's managed dialogs keep the track info dialog, looked up after
     * recreation.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static StubServer server;

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh host; every
     * waitFor gives up after 15000 ms.
     */
    private final AppHost host = new AppHost(15000);
    private final Application app = host.app;
    private Audio219012 activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is fixed, so serve retries every 100 ms while another run still holds it, up to
        // 600 times (about a minute), before failing.
        server = AppHost.serve(StubServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openScreen() throws Exception {
        // The sound-setting paths check for mounted storage; soundRefusalsShowTheirToasts later
        // switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only these three remote files get a registered duration;
        // playOnAFreshScreenPlaysTheFirstTrack adds a provider for the asset.
        for (String clip : new String[] {"/audio/clip.wav", "/audio/episode1.wav", "/audio/episode2.wav"}) {
            // 90000 ms is the duration that tappingARowPlaysItAndThePlayerBarFollows expects to
            // see as the seek bar maximum and as "1:30".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url(clip)),
                    new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        // Binders are matched by intent, so both the START action and a null action are
        // registered, covering either way the app binds.
        host.bind(AudioService.class, P + "audio.action.START", null);
        host.bind(AudioCacheService.class, P + "AudioCache.action.START", null);
        // A null intent carries no AutoPlayTrack extra, so nothing plays on opening.
        activity = host.open(Audio219012.class, null);
        // The position constants ASSET, CLIP and LIVE only hold once the playlist is expanded to
        // six rows, so each test starts only after that point.
        host.waitFor(() -> adapter() != null && adapter().getItemCount() == ROWS && playlist() != null);
    }

    @After
    public void closeScreen() {
        host.close();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private EpisodeAdapter adapter() {
        return (EpisodeAdapter) list().getAdapter();
    }

    private Playlist playlist() {
        return host.audio().getPlaylist();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) throws Exception {
        // A RecyclerView has view holders only for laid-out rows, so the list scrolls first and
        // the looper runs 20 ms to lay out the row; otherwise findViewHolderForAdapterPosition
        // would give null.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Idling delivers any start intents the click produced to the services and runs their
        // replies on the main looper.
        host.idle();
    }

    private Menu optionsMenu() throws Exception {
        // Lets posted menu work run on the main looper before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppHost.chooseOption(activity, id);
        host.idle();
    }

    /** The row's context menu, filled by a long press's listener. */
    private ContextMenu contextMenu(int position) throws Exception {
        // The menu is built directly, and createContextMenu calls the row's context menu listener
        // to fill it, without any menu being shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    @Test
    public void longPressOnARowOpensItsContextMenu() throws Exception {
        // performLongClick returns true only when a listener consumed the long press.
        assertTrue(row(LIVE).performLongClick());
        ContextMenu menu = contextMenu(LIVE);
        // Five entries; the first is the track info entry, whose item id carries the row position
        // (LIVE, 2).
        assertEquals(5, menu.size());
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        assertEquals(LIVE, menu.getItem(0).getItemId());
    }

    private MenuItem contextItem(int position, int group) throws Exception {
        ContextMenu menu = contextMenu(position);
        // Returns the first item of the group, or null when the menu lacks that group;
        // soundRefusalsShowTheirToasts relies on the null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void chooseContext(int position, int group) throws Exception {
        // The item goes to the screen as a tap on the open context menu would deliver it.
        activity.onContextItemSelected(contextItem(position, group));
        host.idle();
    }

    private void playRow(int position) throws Exception {
        row(position).performClick();
        host.waitFor(() -> host.audio().isPlaying());
    }

    /** The system's answer to Settings.System.canWrite, an app op. */
    private void canWriteSettings(boolean allowed) {
        // Settings.System.canWrite reads the WRITE_SETTINGS app op for this uid and package:
        // MODE_ALLOWED lets the app write, and MODE_ERRORED refuses.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private SharedPreferences modes() {
        // The private preferences where the screen stores the repeat and shuffle modes.
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithTitleAndExpandedPlaylist() throws Exception {
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Clip", ((AudioItem) adapter().getItem(ASSET)).title);
        assertEquals("Episode 3", ((AudioItem) adapter().getItem(3)).title);
        // Nothing has played yet, so the player bar shows the no-track text.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertNotNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainOnRotation() throws Exception {
        // This is the second screen, at index 1 of host.screens after the one opened in @Before;
        // AutoPlayTrack names row CLIP (1).
        activity = host.open(Audio219012.class, new Intent(app, Audio219012.class).putExtra("AutoPlayTrack", CLIP));
        host.waitFor(() -> host.audio().isPlaying());
        assertEquals(server.url("/audio/clip.wav"), host.audio().getCurrentItem().url);
        // Stopped by the user, the track stays stopped when the screen turns.
        chooseOption(R.id.stop);
        // Only start intents sent after the recreation should count in the check below.
        host.started.clear();
        // The recreated screen gets the same intent with the AutoPlayTrack extra; the test passes
        // only if it sends no PLAY action again.
        activity = (Audio219012) host.screens.get(1).recreate().get();
        host.waitFor(() -> adapter() != null && adapter().getItemCount() == ROWS);
        assertFalse(host.started.toString(), host.started.contains(P + "audio.action.PLAY"));
    }

    @Test
    public void theCacheCheckOffWifiKeepsADownloadedFile() throws Exception {
        // A mobile network puts the screen's cache check off Wi-Fi; the file downloaded with false
        // must still be there after the check runs on return.
        host.network(ConnectivityManager.TYPE_MOBILE);
        String url = server.url("/audio/clip.wav");
        host.cache().download(url, false);
        host.waitFor(() -> host.cache().hasFile(url));
        // leaveAndReturn waits until the screen's cacheTask field holds a finished task.
        host.leaveAndReturn(0, "cacheTask");
        assertTrue(host.cache().hasFile(url));
    }

    @Test
    public void anotherOpeningLoadsThePlaylistFromItsFile() throws Exception {
        // The first opening writes the playlist file; waiting for it makes the second opening load
        // the file instead of expanding again.
        host.waitFor(() -> new java.io.File(app.getFilesDir(), "Audio219012_playlist.json").exists());
        host.started.clear();
        RecyclerView list = (RecyclerView) host.open(Audio219012.class, null).findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == ROWS);
        assertTrue(host.started.contains(P + "Audio219012.PlaylistManager.action.LOAD"));
        assertFalse(host.started.contains(P + "Audio219012.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndThePlayerBarFollows() throws Exception {
        playRow(CLIP);
        assertEquals(CLIP, playlist().getCurrentIndex());
        assertEquals("Remote clip", text(R.id.track_title));
        // 90000 ms is 90 seconds, shown as 1 minute 30 seconds, so "1:30".
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The row's state icon tells its state through its content description; the asset row's
        // icon is hidden.
        assertEquals(activity.getString(R.string.audio_row_playing), rowState(CLIP));
        assertNull(rowState(ASSET));
    }

    /** What the row's state icon says, null while it is hidden. */
    private String rowState(int position) throws Exception {
        View icon = row(position).findViewById(R.id.row_state_icon);
        return icon.getVisibility() == View.VISIBLE ? icon.getContentDescription().toString() : null;
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        playRow(CLIP);
        click(R.id.pause);
        host.waitFor(() -> host.audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(activity.getString(R.string.audio_row_paused), rowState(CLIP));
        View time = activity.findViewById(R.id.time_current);
        // After each blink interval the current time's visibility flips, so two successive
        // readings must differ; once play resumes it stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        host.waitFor(() -> host.audio().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playOnAFreshScreenPlaysTheFirstTrack() throws Exception {
        // The asset has no registered media info, so this provider gives every source a 60000 ms
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.play);
        host.waitFor(() -> host.audio().isPlaying());
        assertEquals(ASSET, playlist().getCurrentIndex());
        assertEquals("Clip", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThePlayer() throws Exception {
        playRow(CLIP);
        click(R.id.next);
        // next moves from CLIP (1) to LIVE (2); prev returns to CLIP, and playback goes on.
        host.waitFor(() -> playlist().getCurrentIndex() == LIVE);
        click(R.id.prev);
        host.waitFor(() -> playlist().getCurrentIndex() == CLIP && host.audio().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        playRow(CLIP);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so the listener handles this change as a drag; 30000 ms should show as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();
        assertTrue(host.audio().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleIndicatorTogglesWithToastAndPreference() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is stored under PLAYLIST_MODE by its enum name and also set on the service's
        // playlist.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatIndicatorCyclesOffOneAllOff() throws Exception {
        // Each click moves one step from OFF: ONE_TRACK, then ALL_TRACKS, then back to OFF, and
        // each step has its toast, stored name and service mode at the same index.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
            assertEquals(modes[i], host.audio().getRepeatMode().name());
        }
    }

    @Test
    public void modeMenuItemsChangeTheModesAndAreChecked() throws Exception {
        chooseOption(R.id.repeat_mode_all);
        chooseOption(R.id.shuffle_mode_on);
        // The menu is invalidated and prepared again by hand so that the check marks reflect the
        // modes just chosen.
        activity.invalidateOptionsMenu();
        Menu menu = optionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheItem() throws Exception {
        // The screen shares its playlist with the service.
        Playlist before = host.audio().getPlaylist();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // While refreshing, the item carries an action view as its progress indicator; the view is
        // removed once the service holds the new playlist.
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.waitFor(() -> host.audio().getPlaylist() != before);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(ROWS, adapter().getItemCount());
        // The adapter shows the very items of the service's new playlist, not copies of them.
        assertSame(host.audio().getPlaylist().getItem(0), adapter().getItem(0));
    }

    @Test
    public void stopMenuItemStopsThePlayer() throws Exception {
        playRow(CLIP);
        chooseOption(R.id.stop);
        host.waitFor(() -> host.audio().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping puts the current time back to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        activity.onContextItemSelected(contextItem(LIVE, INFO));
        // A progress dialog shows while the status loads, then an AlertDialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title text is the track title, a blank line, then the stream's file name.
        assertEquals("Live stream" + System.getProperty("line.separator") + System.getProperty("line.separator")
                + "clip.wav", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status comes from the stub server's status page; it must read online with a 128
        // bitrate, and the artist line stays hidden.
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoDialogSurvivesRecreation() throws Exception {
        chooseContext(CLIP, INFO);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The screen from @Before is recreated; Android's managed-dialog code restores the info
        // dialog into the new instance.
        activity = (Audio219012) host.screens.get(0).recreate().get();
        host.idle();
        // The dialog the new instance holds, as Android's managed-dialog code restored it.
        SparseArray<?> dialogs = ReflectionHelpers.getField(activity, "mManagedDialogs");
        // The record kept for the dialog id holds the dialog itself in its mDialog field.
        Dialog info = ReflectionHelpers.getField(dialogs.get(TRACK_INFO_DIALOG), "mDialog");
        assertTrue(info.isShowing());
        assertEquals("Remote clip", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The same second, from the server",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionStepsToTheService() throws Exception {
        // With writing refused, choosing the ringtone entry shows an explanation, and its positive
        // button opens the system's write-settings screen for a result.
        canWriteSettings(false);
        chooseContext(ASSET, RINGTONE);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        // Once writing is allowed, the returned result makes the screen request the storage
        // permission next.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is passed with RINGTONE as the request code, and the screen starts
        // SetRingtoneService.
        activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The intent is peeked rather than taken, so host.run in the next waitFor still delivers
        // it to the service.
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(P + "SetRingtoneService", set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Clip", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The service finishes by setting the system's default ringtone.
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void soundRefusalsShowTheirToasts() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live stream can't become an alarm sound, which gets its own toast.
        chooseContext(LIVE, ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The item is taken while the phone type still allows it; once the phone type is none the
        // menu drops it, and selecting the kept item anyway gives the Wi-Fi toast.
        MenuItem ringtone = contextItem(CLIP, RINGTONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(CLIP, RINGTONE));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm entry gets the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseContext(CLIP, ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started SetRingtoneService.
        assertFalse(host.services.containsKey(SetRingtoneService.class));
    }

    @Test
    public void shareFromTheRowSendsTheItemText() throws Exception {
        AudioItem item = (AudioItem) adapter().getItem(CLIP);
        // The tags are set on the adapter's own item, so the shared text must include them.
        item.artist = "An artist";
        item.date = "2020";
        chooseContext(CLIP, SHARE);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Title, then the known tags in brackets, then the shareable URL.
        assertEquals("Listening to Remote clip (An artist, 2020) " + item.url,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMenuItemSendsTheNowPlayingText() throws Exception {
        chooseOption(R.id.share);
        // With nothing playing, the text falls back to the screen title and has no URL.
        assertEquals("Listening to Audio",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        playRow(CLIP);
        chooseOption(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote clip " + server.url("/audio/clip.wav"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Another copy of a playlist with the given id and tracks. */
    private static Playlist copy(String id, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            // Type is chosen from the URL: one not starting with "http" is ASSET (for example
            // "a.wav"), one ending in "/live" is LIVE_STREAM, and any other is REMOTE_FILE.
            types[i] = !urls[i].startsWith("http") ? "ASSET" : urls[i].endsWith("/live") ? "LIVE_STREAM" : "REMOTE_FILE";
        }
        return new Playlist.PlaylistBuilder(id, "Copy").addTracks(urls, titles, titles, types).build();
    }

    @Test
    public void shuffleReusesTheScreensOrderOnlyForAQueueOfTheSameSize() throws Exception {
        Playlist screen = host.audio().getPlaylist();
        // Six tracks, the screen's row count, so turning shuffle on copies the screen's order:
        // equal, but a separate list.
        Playlist sameSize = copy("other", "a.wav", "b.wav", "c.wav", "d.wav", "e.wav", "f.wav");
        host.audio().setPlaylist(sameSize);
        click(R.id.indicator_shuffle);
        assertEquals(screen.shuffleOrder, sameSize.shuffleOrder);
        assertNotSame(screen.shuffleOrder, sameSize.shuffleOrder);
        // A queue of another size draws its own order.
        Playlist shorter = copy("other", "a.wav");
        host.audio().setPlaylist(shorter);
        // The first click at the earlier step left shuffle on, so these clicks turn it off and on
        // again; the one-track queue draws its own order, whose only value is [0].
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(java.util.Collections.singletonList(0), shorter.shuffleOrder);
    }

    private void deliverLoaded(Playlist loaded) throws Exception {
        // The loaded copy is placed where the screen reads it, then announced with the default
        // category, the way the app sends the broadcast.
        Audio219012_PlaylistManager.setCurrentPlaylist(loaded);
        Intent intent = new Intent(P + "Audio219012.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        host.idle();
    }

    @Test
    public void aLoadedCopyTakesOverTheServicesTrack() throws Exception {
        playRow(CLIP);
        String id = host.audio().getPlaylist().id;
        String clip = server.url("/audio/clip.wav");
        // The queue's cursor is on the playing clip, so its index carries over as it is.
        Playlist first = copy(id, clip, server.url("/live"));
        deliverLoaded(first);
        // The clip is at index 1 in this copy too, so the index stays CLIP and the service takes
        // the copy.
        assertEquals(CLIP, first.getCurrentIndex());
        assertEquals(first, host.audio().getPlaylist());
        // Now the queue's cursor is on another item than the playing clip, which is looked up.
        Playlist second = copy(id, server.url("/live"), "clip.wav", clip);
        deliverLoaded(second);
        // "clip.wav" at index 1 is a different asset track, so the lookup finds the playing clip's
        // URL at index 2, and playback goes on.
        assertEquals(2, second.getCurrentIndex());
        assertTrue(host.audio().isPlaying());
    }
}
