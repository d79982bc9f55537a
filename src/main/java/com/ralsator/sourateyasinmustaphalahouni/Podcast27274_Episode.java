/*
 * Shows one episode of a playlist (title, position, relative date, description, cached progress)
 * and controls its playback and download through two bound services. The audio service plays
 * tracks, and the cache service downloads files and keeps a state and a progress value per URL.
 * onStart loads the playlist from Podcast27274_PlaylistManager, shows the track, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so everything that touches audioService or audioCacheService must cope with
 * null. Commands from the play/pause buttons, the context menu and the options menu lead into
 * startPlayback, pausePlayback or cache-service calls, with start intents as a fallback while the
 * cache service is not connected. Feedback arrives as broadcasts which, filtered by track or URL,
 * update the seek bar, buttons, blinking time text, status line and menu visibility.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsator.sourateyasinmustaphalahouni.AudioService.PlayerState;
import com.ralsator.sourateyasinmustaphalahouni.CacheItem.CacheState;

import java.util.Date;

/**
 * Displays information about a podcast episode and allows the user to play it.
 */
public class Podcast27274_Episode extends AndromoActivity {
    /**
     * Item ids for the context menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected; they must stay distinct from each other, since addContextMenuItem
     * skips an id that is already present and onContextItemSelected switches on them.
     */
    private final static int CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
    private final static int CONTEXT_MENU_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_STREAM = 14;
    private final static int CONTEXT_MENU_PLAY = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_REWIND = 18;
    private final static int CONTEXT_MENU_DELETE = 19;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Whether or not the download related commands are offered.
     */
    private static boolean downloadsEnabled;

    /**
     * Index of this feed's activity class within R.array.activity_000_classes, found by the lookup
     * in onCreate; -1 means not found, and the lookup only runs while it is still -1.
     */
    int parentIndex = -1;

    /**
     * Index of podcast track item (-1 means no episode).
     */
    private int trackIndex = -1;

    /**
     * Whether or not the share button should be displayed in the toolbar (false means it is removed).
     */
    private boolean showShareButton = false;

    /**
     * Configured play type (streaming vs. download).
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Playlist whose items are shown; loaded from Podcast27274_PlaylistManager in onStart or
     * onNewIntent, or swapped for the audio service's own instance when the service holds an equal
     * playlist, so the current index is then shared with the service.
     */
    private Playlist playlist;
    private Handler uiHandler = new Handler();

    /**
     * The accent color used for the player controls and texts.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap which one the
     * buttons layout uses without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed in
     * onStop, so only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Audio service receiver (listening for feedback from the audio service).
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * File downloader receiver.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Audio cache receiver.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles this activity's playlist with the audio service's each time the connection
        // comes up. If the binder's reference yields null, the callback returns early and
        // serviceBound stays false. With a playlist of our own, an equal service playlist is
        // adopted, while a different one is replaced unless it is Preparing, Playing or Paused.
        // With no playlist of our own, the service's playlist is taken over only when it belongs
        // to this class and uses player type 2.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            // Marks the binding as live; startAndBindService reads this to decide between binding
            // again and only refreshing the seek bar.
            serviceBound = true;

            // Runs before the playlists are reconciled, so it compares against the playlist this
            // activity held before this callback.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps getCurrentIndex in step with the track
                    // the service actually plays.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Audio service is playing this activity's playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != PlayerState.Preparing &&
                            servicePlaylist.state != PlayerState.Playing &&
                            servicePlaylist.state != PlayerState.Paused) {
                        // Audio service has a different playlist which is not active

                        // Update the playlist on the audio service
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this activity sends as the PLAYER_TYPE extra
                        // and the one the receivers and the ownership check below accept.
                        audioService.playerType = 2;
                    }
                } else {
                    // Audio service doesn't have a playlist, update it
                    audioService.setPlaylist(playlist);
                    // Same takeover as above, for a service that has no playlist or an empty one.
                    audioService.playerType = 2;
                }

                // Update play/stop menu items if the service is bound to our playlist
                supportInvalidateOptionsMenu();

                // When the service is paused on the track shown here and its current item matches
                // ours, the time text starts blinking, so a pause found after rebinding looks like
                // one made by pressing the button.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == PlayerState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.matches(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Check if audio service already has a playlist matching this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Either the exact class name or a class name containing the stored suffix
                    // counts as a match; only then is the service's playlist adopted and the track
                    // it is on displayed.
                    String className = Podcast27274_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerClassSuffix)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Runs when the connection is lost, not when unbindService is called; onStop clears the
        // same fields itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Whether or not the audioService is bound.
     */
    private boolean serviceBound;

    /**
     * Whether or not the audioService bind has been requested.
     */
    private boolean serviceBindRequested;

    /**
     * Reference to the audioService.
     */
    private AudioService audioService;

    /**
     * Reference to the audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Connection to the cache service.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Each connection switches the cache service to audio_cache.dat and merges
        // Podcast27274_cache.dat into it, then shows the file status and menu state for the
        // displayed track. cacheServiceConnected is set even when the reference is null, so
        // onStart does not bind again until onStop clears the flags.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // setCurrentFile runs before mergeAndDelete; onStart repeats the same pair when it
                // finds the service already connected.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast27274_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Display the file status and update the seek for files loaded from saved cache (if not already being played by audio service)
                        updateCacheState(audioItem.url);

                        // Stored progress is restored only when the audio service is not on this
                        // track; otherwise the seek bar already shows the live position from
                        // updateSeekBar, and the stored value could be older.
                        boolean isBoundToCurrentTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!isBoundToCurrentTrack) {
                            restoreCachedProgress(audioItem.url);
                        }
                    }
                    // Runs whenever a playlist exists, even when trackIndex has no item, so the
                    // menu items match the newly connected cache.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Whether or not the cacheService is bound.
     */
    private boolean cacheServiceConnected;
    /**
     * Set when onStart issues the bind and cleared in onStop, so a second bind is not requested
     * while the first connection is pending.
     */
    private boolean cacheServiceBindRequested;

    /**
     * Reference to the current time text, which blinks while playback is paused.
     */
    private TextView timeCurrentText;

    /**
     * Reference to the total time text.
     */
    private TextView timeTotalText;

    /**
     * Reference to the status message text.
     */
    private TextView statusText;

    /**
     * Reference to the seekbar which is updated with the audio progress.
     */
    private SeekBar seekBar;

    /**
     * Reference to the progress bar shown during downloads.
     */
    private ProgressBar downloadProgress;

    /**
     * Reference to the play button.
     */
    private ImageButton playButton;

    /**
     * Reference to the pause button.
     */
    private ImageButton pauseButton;

    /**
     * Reference to the button layout (play and pause buttons).
     */
    private View buttonsView;

    /**
     * Reference to goto current track menu item.
     */
    private MenuItem goToCurrentTrackItem;
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu exists,
     * which is why every update method checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Blinking handler which toggles the visibility of the current time text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time text between visible and invisible; the runnable does
        // nothing until that view has been looked up, and stopBlinking forces it back to visible.
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible;

    /**
     * Observed toolbar color.
     */
    private int toolbarColor;

    /**
     * Progress updater runnable, which is scheduled to update the progress bar each second in order to animate it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs on the seek bar's message queue. Progress is written only when the service
            // holds this playlist and is on this track; a position of 0 or less shows 0:00 rather
            // than a formatted time.
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                if (isPlayingCurrentTrack) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
	                    setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
                    }
                }
                // The loop reposts itself one second later only while the service is playing, even
                // if it plays another track, so a pause or stop ends it and updateSeekBar has to
                // restart it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * Lazy lookup; onStop nulls the field, so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state for url, or defaultValue when the service is missing or
     * reports NONE; e.g. a file with no cache entry that starts playing shows PLAYING, while a
     * DOWNLOADED one keeps showing DOWNLOADED.
     */
    private CacheState resolveCacheState(String url, CacheState defaultValue) {
        CacheState cacheState = audioCacheService != null ? audioCacheService.getState(url) : CacheState.NONE;
        if (cacheState != CacheState.NONE) {
            return cacheState;
        }
        return defaultValue;
    }

    /**
     * Applies the accent color to the player controls. When no color is given (-1),
     * the color is taken from the toolbar theme.
     */
    private void applyToolbarColor(int colorSwatch) {
        // Update accent color
        if (colorSwatch == -1) {
            // Compute accent color based on toolbar theme
            int themeId = ThemeResolver.getResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, which leaves the previous accent
            // color in place.
            if (themeId != 0) {
                accentColor = ThemeResolver.getBackgroundColor(ThemeResolver.obtainStyle(this, themeId));
            }
        } else {
            // Any other value, such as the text color from onToolbarSwatchReady, is used directly
            // as the accent.
            accentColor = colorSwatch;
        }

        // Update play button color
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        // SRC_IN paints the icon's shape in the accent color while keeping its transparent areas.
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Update pause button color
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Update time_current color
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        // Update status_text color
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        // Update time_total color
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
        // Update episode# color
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }
        // Update date color
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27274_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this screen.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities; onCreate scans the same array to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity first and then lets the superclass handle the key as well.
        finish();

        super.onBackPressed();
    }

    /**
     * Cases that return true consume the item on their own; STREAM and PLAY break to the shared
     * return after the switch, and unknown ids go to the superclass. Download and delete use the
     * bound cache service when connected and otherwise send the same request as a start intent to
     * AudioCacheService, so they work before the binding completes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case CONTEXT_MENU_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code keeps each autoplay PendingIntent distinct, so an
                        // earlier one with other extras is not reused by the system.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoplayIntent = Podcast27274.buildPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (audioCacheService != null) {
                            // The third argument corresponds to the AUTOPLAY extra of the intent
                            // fallback below, which also carries autoplayIntent.
                            audioCacheService.downloadWithOptions(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", getCurrentUrl());
                            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY", true);
                            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(i);
                        }
                        break;
                    }
                }
                // Reached only without a playlist or without an item at trackIndex; with an item,
                // the break above leads to the shared return instead.
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", getCurrentUrl());
                    i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }
            case CONTEXT_MENU_STREAM: {
                startPlayback(PlayerType.STREAM);
                break;
            }
            case CONTEXT_MENU_PLAY: {
                startPlayback(playMode);
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause is sent only when the service is on this playlist and this track, so a
                // different episode is never paused from here.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case CONTEXT_MENU_STOP: {
                // Stop acts on the whole playlist whenever the service holds it, even while it
                // plays another episode.
                if (isPlaylistActive()) {
                    Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            }
            case CONTEXT_MENU_REWIND: {
                // isPlaylistActive() implies audioService is non-null. The cache progress is
                // reset for the playlist's current item, but the seek bar is reset only when that
                // item is the track shown here.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.url, 0);
                        }
                    }
                    if (getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // The result of a delete comes back as a DELETED broadcast, which
            // AudioCacheServiceReceiver turns into a notice and a delayed status update.
            case CONTEXT_MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", getCurrentUrl());
                    startService(i);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up only what depends on the layout: the controls stub, listeners, context menu
        // registration, parent index, ad banner and colors. Loading the playlist and binding
        // services happen in onStart, so they are redone each time the activity returns to the
        // foreground.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27274_activity_title);

        // Inflate controls
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        // The stub lookup gives null once it has been inflated, in which case the controls are
        // found directly below.
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            vs.setInflatedId(View.NO_ID);
            // An inflated id of View.NO_ID lets the inflated layout keep its own id, so
            // R.id.play, R.id.pause and R.id.buttons are found below.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registered so a long press opens the audio context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Labeled block so a match can leave both loops at once. The outer loop runs a single
        // level over activity_000_classes, and parentIndex becomes the index of the first entry
        // whose package-qualified name is the Podcast27274 class; with no match it stays -1.
        activityLoop:
        if (parentIndex == -1) {
            int activityResId = R.array.activity_000_classes;
            for (int activityLevel = 0; activityLevel <= 0; activityLevel++) {
                String[] activitiesArray = getResources().getStringArray(activityResId);
                String prefix = getPackageName() + ".";
                for (int i = 0, len = activitiesArray.length; i < len; i++) {
                    String activityClassName = activitiesArray[i];

                    // Check if this activity is the episode activity for this feed
                    if ("com.ralsator.sourateyasinmustaphalahouni.Podcast27274".equals(prefix + activityClassName)) {
                        if (parentIndex == -1) {
                            parentIndex = i;
                        }
                        break activityLoop;
                    }
                }
                activityResId = R.array.activity_000_classes;
            }
        }

        // Restore a saved instance state
        if (savedInstanceState != null) {
            // Restores the track shown before recreation; onStart then displays it, because a
            // trackIndex other than -1 takes priority there. onSaveInstanceState always writes
            // this key.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27274_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Let the volume keys control the music stream while this activity is active.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColor(-1);
    }

    /**
     * Rebuilt from the current cache and playback state each time it opens; until both the cache
     * service and the playlist exist, only the header is set. Streamable items without a cached
     * copy get download, cancel, stream, pause and stop as their state allows; other items get
     * play, pause and stop. Rewind and delete are then appended in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // show controls depending on the state
            if (item != null && item.isStreamable() && !audioCacheService.hasFile(getCurrentUrl())) {
                // download file only if downloads are enabled and the file can be downloaded
                if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
                    addContextMenuItem(menu, CONTEXT_MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addContextMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // show stream button only if file is not in a state of playing or downloading
                String url = getCurrentUrl();
                // Stream is offered only from states outside the excluded list; e.g. DOWNLOADING
                // or PAUSED get no stream entry, while QUEUED or NONE do.
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getState(url);
                    streamable = state != CacheState.STREAMING &&
                            state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED &&
                            state != CacheState.PLAYING &&
                            state != CacheState.PAUSED;
                }
                if (streamable) {
                    addContextMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is evaluated first and is false without a service, so
                // isPlaying is only called on a bound service.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Here audioService is null, so isPlayingCurrentTrack is false and the condition
                // holds without dereferencing the service; Play is added.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Commands shown in all states
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Reached once the seek bar holds any progress, live or restored from the cache;
                // seekBar is not looked up here, so after onStop nulls it, Rewind stays hidden
                // until the view is found again.
                addContextMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on a cached copy existing, independent of the streamable check
            // above.
            if (audioCacheService.hasFile(getCurrentUrl())) {
                addContextMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Captures the items that updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu toggle
     * later. The share item becomes an always-shown action with its own icon when showShareButton
     * is true and is removed from the menu otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Updates goto-current-track visibility state
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set the share button to be an action (only if it is enabled)
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Retries the content banner when the superclass signals a delayed ad load, using the same
     * layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a relaunch of this instance: the playlist is replaced only if the manager has one,
     * and a track is shown only for an explicit TRACK_INDEX, so an intent without it keeps the
     * current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast27274_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Handled items end at the shared return true, and unknown ids go to the superclass. Stop,
     * download, delete and rewind mirror the context menu commands with the same service and
     * intent fallbacks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Moves the view to the playlist's current track; -1 means the playlist has
                    // none, which shows a toast instead.
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1) {
                        showTrack(playlistTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.share: {
                // Generate share text on demand based on whether or not the artist, album and/or date are available
                String shareText = "";
                // The activity title is used only when there is no playlist; with a playlist,
                // listeningTo takes shareText, which stays empty when trackIndex has no item.
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackTitle = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
                        boolean hasArtist = (artist != null && (artist.length() > 0));
                        boolean hasAlbum = (album != null && (album.length() > 0));
                        boolean hasDate = (date != null && date.length() > 0);
                        // Builds a parenthesised, comma-separated suffix from the parts that
                        // exist; e.g. title "Ep 3" with artist "A" and a readable date gives "Ep 3
                        // (A, <abbreviated date>)", while an unreadable date is dropped, leaving
                        // "Ep 3 (A)".
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        // The item URL follows the title after one space, and the whole text is
                        // then inserted into the listening_to string resource.
                        shareText = trackTitle + " ";
                        shareText += trackItem.url;
                    }
                    listeningTo = shareText;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                startActivity(intent);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility every time the menu is prepared, which supportInvalidateOptionsMenu
     * triggers. Go-to-current-track needs the service on this playlist at a current index other
     * than the shown one. Download, cancel and delete need downloadsEnabled, a connected cache and
     * a playlist, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Displays the button only when playing the current playlist
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlayingPlaylist &&
                        currentPlaylistTrackIndex != -1 &&
                        currentPlaylistTrackIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isStreamable = item != null && item.isStreamable();
            boolean isDownloaded = audioCacheService.hasFile(url);
            if (downloadItem != null) {
                boolean showDownloadButton = isStreamable &&
                        !isDownloaded &&
                        isDownloadable(url);
                downloadItem.setVisible(showDownloadButton);
            }
            if (cancelDownloadItem != null) {
                // Cancel here covers QUEUED as well as DOWNLOADING, while updateMenuItems uses
                // isDownloading, which checks DOWNLOADING alone; the invalidation that
                // updateMenuItems triggers brings this rule back into effect.
                boolean showCancelDownloadButton = isStreamable &&
                        !isDownloaded &&
                        isQueuedOrDownloading(url);
                cancelDownloadItem.setVisible(showCancelDownloadButton);
            }
            if (deleteItem != null) {
                boolean canDelete = isStreamable &&
                        audioCacheService.hasFile(getCurrentUrl());
                deleteItem.setVisible(canDelete);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the shown track index is saved; the playlist is loaded again from the manager in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * The playlist and track are shown first, so the service callbacks have a playlist and
     * trackIndex to reconcile against. The play mode is read again, then both services are bound,
     * the receivers registered and the seek bar refreshed from any service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Retrieve playlist
        if (playlist == null) {
            playlist = Podcast27274_PlaylistManager.getCurrentPlaylist();
        }

        // Render the track according to the playlist (if available)
        if (playlist != null) {
            int trackIndexToDisplay = -1;
            // Track index retrieved from savedInstanceState
            if (trackIndex != -1) {
                trackIndexToDisplay = trackIndex;
                // A trackIndex restored from saved state wins over the intent's TRACK_INDEX.
                showTrack(trackIndexToDisplay);
            } else {
                // Otherwise use the track index stored in the intent
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndexToDisplay = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexToDisplay != -1) {
                        showTrack(trackIndexToDisplay);
                    }
                }
            }
        }

        // Read on each start, so a change made in PodcastPreferences applies when the user returns
        // here.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Binds with a START action and player type 2; BIND_AUTO_CREATE creates the service if
            // needed, and the result arrives in audioServiceConnection.
            bindIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service to control downloads
        if (!cacheServiceConnected && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            // Start service so downloads can continue even after the activity is disconnected and the service unbound
            Intent startIntent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // BIND_IMPORTANT asks the system to raise the cache service to this activity's
            // priority while it is bound.
            bindService(startIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            // Already connected from an earlier start: the cache file switch and merge are
            // repeated so the service works on this feed's cache again.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast27274_cache.dat");
        }

        // Receivers are created only when absent, and onStop unregisters and nulls them, so each
        // start registers one of each.
        if (audioServiceReceiver == null) {
            // Create broadcast filter and receiver
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Register audioService receiver
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Create broadcast filter and receiver
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                // Register file downloader receiver
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Create broadcast filter and receiver
            IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ERROR");
            // LOADED and DOWNLOADING are handled by the receiver, so they are listened for too.
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                // Register cache service receiver
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Update progress bar
        updateSeekBar();
    }

    /**
     * Undoes onStart: the cache save is requested while the cache reference is still set, then
     * both services are unbound, the receivers unregistered and cached view references dropped.
     * Flags are cleared even for a bind still pending, so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Request cache save
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from audio service
        if (serviceBound || serviceBindRequested) {
            // Also reached for a bind that was requested but never connected, since
            // serviceBindRequested alone triggers the unbind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Unbind from cache service
        if (cacheServiceConnected || cacheServiceBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister downloader receiver
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Unregister cache service receiver
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Reset references
        statusText = null;
        // Dropped so later lookups find the views again; timeCurrentText and timeTotalText keep
        // their references.
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 means no toolbar color; the backgrounds are left unchanged, but the accent is still
        // applied from textColor.
        if (backColor != -1) {
            this.toolbarColor = backColor;

            // Controls and header both take the toolbar background; each is skipped if the layout
            // lacks it.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }

        // textColor is passed as the color swatch; -1 makes applyToolbarColor derive the accent
        // from the toolbar theme.
        applyToolbarColor(textColor);
    }

    /**
     * Supplies the layout holding the music_controls stub, seek bar and the text views looked up
     * throughout this class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Lazy lookup; the blinker and stopBlinking use the same field, so blinking has no effect
     * until this or another setter has run.
     */
    private void setCurrentTimeText(final String str) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(str);
        }
    }

    /**
     * Writes free text such as buffering, download progress or errors, while updateStatusState
     * writes a state label; both share statusText.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Updates the displayed file status (status_text) for the given state.
     */
    private void updateStatusState(CacheState state) {
        // Update text
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the line; every other state shows its own label.
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Updates the menu items according to the associated file current state.
     */
    private void updateMenuItems() {
        // Unlike onPrepareOptionsMenu, this ignores downloadsEnabled and invalidates the menu only
        // when a visibility actually changed; the invalidation then runs onPrepareOptionsMenu,
        // whose rules set the final visibility.
        boolean itemsChanged = false;

        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isStreamable = item != null && item.isStreamable();
            boolean isDownloaded = audioCacheService.hasFile(url);

            // Update the download menu item
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean downloadable = isStreamable &&
                        !isDownloaded &&
                        isDownloadable(url);

                // Comparing with the current visibility keeps repeated calls, e.g. one per
                // PROGRESS broadcast, from invalidating the menu each time.
                if (visible != downloadable) {
                    downloadItem.setVisible(downloadable);
                    itemsChanged = true;
                }
            }

            // Update cancel download menu item
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean cancelable = isStreamable &&
                        !isDownloaded &&
                        isDownloading(url);

                if (visible != cancelable) {
                    cancelDownloadItem.setVisible(cancelable);
                    itemsChanged = true;
                }
            }

            // Update delete item
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean deletable = isStreamable &&
                        audioCacheService.hasFile(getCurrentUrl());

                if (visible != deletable) {
                    deleteItem.setVisible(deletable);
                    itemsChanged = true;
                }
            }
        } else {
            // Hide the download/delete menu items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        }


        if (itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the total audio length.
     *
     * @param value
     *     Total length formatted as a string.
     */
    private void setTotalTimeText(String value) {
        // Lazy lookup like the other text views; showTrack writes the item's duration here, and
        // updateSeekBar writes the service's duration.
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(value);
        }
    }

    /**
     * Adds the item only if its id is not yet in the menu, so no id appears twice.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int titleResource) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResource);
        }
    }

    /**
     * Compares the playlist's own current index with the shown track, whether or not the service
     * is playing it.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds an equal playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service's track index must also equal the shown one.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Download is allowed from any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and
     * never without a cache service; e.g. CANCELLED or ERROR allow another attempt.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(url);
        return !(state == CacheState.QUEUED ||
                state == CacheState.DOWNLOADING ||
                state == CacheState.DOWNLOADED ||
                state == CacheState.PLAYING);
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(url);
        return state == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(url);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * NONE is reported when the cache service is not bound.
     */
    private CacheState getCacheState(String fileUrl) {
        return audioCacheService != null ? audioCacheService.getState(fileUrl) : CacheState.NONE;
    }

    /**
     * Returns the shown item's URL, or an empty string without a playlist or item; broadcast
     * handlers compare their URL with this to decide whether a message concerns this screen.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.url;
            }
        }
        return "";
    }

    /**
     * Restores the saved progress of the cached file.
     */
    private void restoreCachedProgress(String fileUrl) {
        // Only positive stored progress is applied; a stored 0 leaves the seek bar as it is.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUrl);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
	            setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
    }

    /**
     * Null or empty URLs never match the shown item.
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl());
    }

    /**
     * Chooses how to play the shown track. Local files and directories play directly; other local
     * or non-streamable items do nothing; cached files play from the cache; otherwise STREAM mode
     * streams, and any other mode queues a download with autoplay. Each playing path records the
     * seek bar position in the cache before starting the service.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Force audio service playlist update in case user is playing a different playlist
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isDirectory()) {
            // It's a file or a directory on local storage so just play it (no caching)
            Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 2);
            // The seek bar position, e.g. 120000 after a drag, is sent as SEEK_TO, so playback
            // starts where the bar shows.
            final int seekTo = getSeekPosition();
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.SEEK_TO", seekTo);

            // Save stream state
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.url, seekTo);
            }

            // Set visual state
            updateStatusState(CacheState.PLAYING);

            startAndBindService(i);
            return;
        }

        // Local items that are neither files nor directories, and remote items that cannot stream,
        // are not played here.
        if (item.isLocal() || !item.isStreamable()) {
            return;
        }

        // From here on the cache service is required, both to look for a cached copy and to record
        // progress.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasFile(item.url)) {
            // Play cached audio file
            Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 2);
            // seekTo is stored as this URL's progress; the status then shows STREAMING only if the
            // service is already streaming this same URL, and PLAYING otherwise.
            final int seekTo = getSeekPosition();
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.SEEK_TO", seekTo);

            // Save stream state
            audioCacheService.setProgress(item.url, seekTo);

            // Set visual state
            updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

            startAndBindService(i);
            return;
        }

        if (playerType == PlayerType.STREAM) {
            // Stream audio file without downloading
            Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 2);
            // seekTo is stored as this URL's progress; the status then shows PLAYING only if the
            // service already plays this URL from a stream, and STREAMING while it starts
            // otherwise.
            final int seekTo = getSeekPosition();
            i.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.SEEK_TO", seekTo);

            // Save stream state
            audioCacheService.setProgress(item.url, seekTo);

            // Set visual state
            updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreamingPlaying() ? CacheState.PLAYING : CacheState.STREAMING);

            startAndBindService(i);
            return;
        }

        // Queue download if it's not already started and it's not downloaded
        if (isDownloadable(item.url)) {
            // Reached only when the URL is not queued, downloading, downloaded or playing; in
            // those states nothing is started.
            String fileUrl = item.url;
            if (fileUrl != null && fileUrl.length() > 0) {
                // Without a network, no download is attempted and an error toast is shown.
                if (NetworkState.isAvailable(this)) {
                    // Save stream state
                    audioCacheService.setProgress(item.url, getSeekPosition());

                    // Autoplay needs the PLAY intent that the cache service fires once the file is in.
                    PendingIntent autoplayIntent = Podcast27274.buildPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.next());
                    // false means the cache service could not start the download.
                    if (!audioCacheService.downloadWithOptions(fileUrl, false, true, autoplayIntent)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist and track. The URL is marked PAUSED in
     * the cache before PAUSE is sent, so the stored state is set before the service reports back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;
            if (isCurrentTrack) {
                // Save stream state
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
                }

                // Pause service player
                Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(i);
            }
        }
    }

    /**
     * Play and pause are shown one at a time, and the surrounding buttons layout gets the listener
     * for the action on display; e.g. while playing, a tap anywhere on the layout pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Swap the listener of the buttons view
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        // Show the play/pause button respectively
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Runs the specified service intent and bind it to this instance.
     *
     * @param intent
     *     Intent of the service to start and bind to.
     */
    private void startAndBindService(Intent intent) {
        // startService delivers the intent and keeps the service running past this binding; a bind
        // is requested only if not yet bound, otherwise the seek bar is refreshed from the
        // existing connection.
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // Update progress bar
            updateSeekBar();
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the status line unchanged when the cache service is not connected.
     */
    private void updateCacheState(String url) {
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(url);
            updateStatusState(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The text is forced visible after stopping, so it does not stay hidden from the last blink
     * tick.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show details of the specified track.
     *
     * @param trackIndex The track to display.
     */
    private void showTrack(final int trackIndex) {
        // Returns without change when there is no playlist or no item at the index, keeping the
        // previous track. Otherwise it fills the header and description, shows the cached status
        // and progress, sets the seek range from the item's duration, then updates the menus and
        // syncs the buttons and status with the service.
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String date = null;
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null) {
                // Relative to now at minute resolution with abbreviated units; a date that
                // DateParser cannot read is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // 1-based position; e.g. index 2 in a 10-item playlist formats x_of_y with 3 and 10.
            String str = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(str);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A missing description shows the no_description text.
            descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
        }

        // Update artist field
        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist != null && artist.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Update status label and display current download state
        CacheState state;
        this.updateCacheState(item.url);
        state = this.getCacheState(item.url);
        // The download bar stays only in DOWNLOADING; any other state hides it.
        if (state != CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }
        this.restoreCachedProgress(item.url);

        // Update time message
        if (item.duration > 0) {
            // A duration of 0 or less leaves the total time and the seek range as they were.
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            // Set the progress bar length
            if (getSeekBar() != null) {
                // The duration is multiplied by 1000 for the range, e.g. 300 gives 300000;
                // updateSeekBar replaces it with the service's duration while this track plays.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Updates goto-current-track visibility state
        this.updateGotoTrackItem();

        // Update the activity menu item's enabled state
        this.updateMenuItems();

        // Update play button and progress bar
        this.syncPlaybackState();
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and the playlist's
     * current index differs from the shown one; the menu is invalidated only on a change.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean wasVisible = goToCurrentTrackItem.isVisible();
            boolean isVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (wasVisible != isVisible) {
                goToCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the seekbar based on the audio service information.
     */
    private void updateSeekBar() {
        // Looks the view up again on every call, unlike getSeekBar, so the view found after a
        // restart is used.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingPlaylist = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingCurrentTrack = isPlayingPlaylist &&
                    audioService.trackIndex == trackIndex;
            // The live position is used only when the service has a duration and is on this track;
            // otherwise the stored cache progress is shown, or 0 when there is no cache or item.
            boolean isPlaying = audioService.hasDuration() && isPlayingCurrentTrack;

            if (isPlaying) {
                // The range becomes the service's duration, replacing the item-based range set by
                // showTrack.
                this.seekBar.setMax(audioService.getDuration());
                final int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
	                setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
	                setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();
	            setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop, which stops itself once the service is
                    // no longer playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    // Restore file progress left from the last play
                    int progress = audioCacheService.getProgress(item.url);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
	                    setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
                    }
                } else {
                    // Reset progress bar to zero
                    seekBar.setProgress(0);
                }
            }

            // Bind seekbar to a controller
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this track, but
                    // the time text and the stored progress follow the drag regardless, so a later
                    // play starts from that point through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isPlayingPlaylist = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingCurrentTrack = isPlayingPlaylist &&
                                audioService.trackIndex == trackIndex;
                        if (isPlayingCurrentTrack) {
                            audioService.seekTo(progress);
                        }
	                    setCurrentTimeText(TimeFormatter.format(progress));
                        // Save progress even if the track isn't currently playing
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only while the service plays this exact track; another track of the
            // playlist playing leaves Play visible.
            updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
        }
    }

    /**
     * Play button listener.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the play mode read in onStart, so the preference decides between streaming and
            // queuing a download.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause button listener.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Broadcast receiver which listens for audio service status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * STATE_CHANGED updates the controls only for player type 2 when the playlist's current
         * index is the shown track and the broadcast item matches; any other state change resets
         * the seek bar, buttons and blinking, as it concerns another track. POSITION_CHANGED is
         * filtered by URL, ERROR by a bound service, and TRACK_CHANGED moves the view to the new
         * track.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ralsator.sourateyasinmustaphalahouni.extra.CURRENT_ITEM");
                boolean isCurrentTrack = playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem());
                if (playerType == 2 && isCurrentTrack) {
                    // The STATE extra must be the name of a PlayerState constant, since
                    // Enum.valueOf throws for any other value.
                    PlayerState playerState = PlayerState.valueOf(state);

                    updatePlayPauseButtons(playerState == PlayerState.Playing);

                    if (playerState == PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // Set visual state
                        updateStatusState(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        startBlinking();
                        // Set visual state
                        updateStatusState(CacheState.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        // Set visual state
                        updateStatusState(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String url = item.url;
                                boolean isStreamable = item.isStreamable();
                                boolean isCached = audioCacheService != null && audioCacheService.hasFile(url);
                                // Buffering is shown only for a remote item without a cached copy;
                                // a cached file starts without the message.
                                if (isStreamable && !isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Refreshed after Playing only; other states leave the go-to item as it was.
                    if (playerState == PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Reset the controls for a playback of another track or playlist
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    // Applied only when the broadcast names the shown URL; the position is also
                    // stored so a later visit can restore it.
                    int progress = intent.getIntExtra("com.ralsator.sourateyasinmustaphalahouni.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
	                    setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, progress);
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown here
            } else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", -1);
                // An equal index is skipped, so the same track is not redrawn.
                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.ERROR".equals(action)) {
                // Shown only while a service is bound; this branch does not check which URL
                // failed.
                if (audioService != null) {
                    updateStatusState(CacheState.ERROR);
                }
            }
        }

    }

    /**
     * Resets playback progress state to zero seconds elapsed (0:00).
     */
    private void resetProgress() {
        // Reset progress bar to zero
        if (seekBar == null) {
            // Looks the seek bar up only when the field is empty, then zeroes the bar and the time
            // text; the total time is left unchanged.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
	    setCurrentTimeText("0:00");
    }

    /**
     * Synchronizes playback state with the on going playback.
     */
    private void syncPlaybackState() {
        // Reads the state straight from the bound service, whatever track it is on, and applies
        // the same mapping as the STATE_CHANGED branch; with no service bound nothing changes.
        if (audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            PlayerState playerState = audioService.getState();
            if (playerState == PlayerState.Playing) {
                updateSeekBar();
                stopBlinking();
                // Set visual state
                updateStatusState(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
            } else if (playerState == PlayerState.Paused) {
                startBlinking();
                // Set visual state
                updateStatusState(CacheState.PAUSED);
            } else if (playerState == PlayerState.Stopped) {
                // Reset progress
                resetProgress();
                stopBlinking();
                // Set visual state
                updateStatusState(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
            } else if (playerState == PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering message
                    if (item != null) {
                        String url = item.url;
                        boolean isStreamable = item.isStreamable();
                        boolean isCached = audioCacheService != null && audioCacheService.hasFile(url);
                        if (isStreamable && !isCached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, each filtered to the
     * shown URL; completion is shown through AudioCacheServiceReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    final long progressBytes = intent.getLongExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TOTAL_BYTES", 0L);
                    // With a known total the status shows both sizes and the bar stays visible
                    // until progress reaches the total; a total of 0 means unknown, and only the
                    // received bytes are shown.
                    if (totalBytes > 0L) {
                        // Update progress
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(TimeFormatter.formatBytes(totalBytes));
                            downloadProgress.setProgress(TimeFormatter.formatBytes(progressBytes));
                            downloadProgress.setVisibility(TimeFormatter.formatBytes(progressBytes) < TimeFormatter.formatBytes(totalBytes) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Total size unknown, show downloaded bytes only
                        setStatusMessage(TimeFormatter.formatBytesProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The download state may have moved, e.g. from QUEUED to DOWNLOADING;
                    // updateMenuItems invalidates the menu only on a real change.
                    updateMenuItems();
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorText = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message format; otherwise the
                    // generic ERROR label is used.
                    if (errorText != null && errorText.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorText));
                    } else {
                        updateStatusState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Broadcast receiver which listens to audio cache service status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the status and menus in step with the cache service; every branch except
            // LOADED acts only for the shown URL.
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FILENAME");
                if (fileName != null) {
                    // LOADED counts only for this feed's two cache files, the ones set and merged
                    // on connect.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast27274_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // ALREADY_IN_CACHE is treated the same as a finished download.
                String url = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusState(CacheState.DOWNLOADED);
                    // Save the downloaded state, with the current playback position if known
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for no bound audio service, or one on another track; in that
                        // case only the DOWNLOADED state is saved and the stored progress is kept.
                        int progress = -1;
                        if (isPlayingCurrentTrack()) {
                            // The live position is stored together with the DOWNLOADED state, e.g.
                            // 45000 if the track was playing at that point.
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressAndState(url, progress, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(url, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    // The deleted notice stays for 4500 ms before the runnable below replaces it
                    // with a state label.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Restore the file status after the deleted message has been shown
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The service's playing or paused state takes priority over the
                                // cache state; otherwise the cache state is shown, and with
                                // neither available the deleted notice remains.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusState(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheState state = audioCacheService.getState(getCurrentUrl());
                                        updateStatusState(state);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheState state = audioCacheService.getState(getCurrentUrl());
                                    updateStatusState(state);
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast27274_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    updateStatusState(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ERROR".equals(action)) {
                // The cache service sends the key of a failed download under FILE.
                String url = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String errorText = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.ERROR_MESSAGE");
                    if (errorText != null && errorText.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorText));
                    } else {
                        updateStatusState(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String stateId = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.STATUS");
                    if (stateId != null) {
                        // STATUS must name a CacheState constant; a null extra is skipped, while
                        // Enum.valueOf throws on an unknown name.
                        CacheState state = CacheState.valueOf(stateId);
                        updateStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }


}
