package com.ralsator.sourateyasinmustaphalahouni;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
// This is used to load and save playlists.
public class Podcast27274_PlaylistManager extends IntentService {

    /**
     * The contents of the current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the handler thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;          // Playlist loading status.

    private volatile Playlist.PlaylistBuilder expander = null;            // Playlist expander object.
    private volatile Playlist.PlaylistFile loader = null;                 // Playlist loader and saver object.
    /**
     * Set only in onStartCommand on the main thread and read on the handler thread. It is never
     * cleared here, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;                         //If true, loading or saving will be cancelled.

    private LocalBroadcastManager broadcastManager = null; // Broadcast message manager.

    public Podcast27274_PlaylistManager() {
        super("Podcast27274_PlaylistManager");
    }

	/*
	===============================================
	Static methods.
	===============================================
	*/

	/*
	 * Returns an intent to load a playlist from a file.
	 */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27274_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Leaving this extra out would instead apply
        // DEFAULT_CACHED_PLAYLIST_AGE in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /*
     * Loads a playlist from a file.
     * @param filename The filename to load.
     * @param maxAge The maximum age of the playlist in milliseconds, or zero or less if it
     * doesn't matter how old the file is.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        try {
            // Create the playlist file loader.
            loader = new Playlist.PlaylistFile();

            if (loader != null) {
                // The time is taken before the load, so a slow read does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();

                // Load the playlist file.
                loader.load(this, filename);
                // Was cancel called during the load?
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled - do nothing.
                } else {
                    // Check the age of the file.
                    final long age = now - loader.timestamp;
                    // A negative age means the file is stamped in the future, and it is treated as
                    // stale too. Example: maxAge 86,400,000 (24 h) and a file written 25 h ago
                    // give age 90,000,000, so the status is STALE and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // File is too old.
                        setStatus(ExpandStatus.STALE);
                    } else {
                        // Get the playlist object.
                        playlist = loader.toPlaylist(this);
                        // Set the status to FRESH.
                        setStatus(ExpandStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // onHandleIntent then sends ACTION_PLAYLIST_NOT_LOADED carrying this NOT_FOUND status.
            setStatus(ExpandStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ExpandStatus.ERROR_LOADING);
        }

        // Null after a cancel, a failed load, a stale file or an exception. A cancelled or failed
        // load leaves the status at LOADING.
        return playlist;
    }

    /**
     * Returns the status of the PlaylistManager.
     */
    static ExpandStatus getStatus(
            ContextWrapper context) {
        // Read from preferences so any component can query the state without binding to the
        // service.
        ExpandStatus status = ExpandStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not an ExpandStatus
            // name.
            if (prefs.contains("STATUS"))
                status = ExpandStatus.valueOf(prefs.getString("STATUS",
                        ExpandStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a string that can be used to filter broadcast intents on an IntentFilter.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns |true| if the expander is currently expanding a playlist.
     */
    static boolean isExpanding(
            ContextWrapper context) {
        final ExpandStatus status = getStatus(context);

        return status == ExpandStatus.EXPANDING;
    }

    /**
     * Returns |true| if a task is currently loading a playlist.
     */
    static boolean isLoading(
            ContextWrapper context) {
        final ExpandStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING);
    }

    /**
     * Returns |true| if a task is currently expanding or saving a playlist.
     */
    static boolean isSaving(
            ContextWrapper context) {
        final ExpandStatus status = getStatus(context);
        return (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING);
    }

    /**
     * Static, so every instance of the service in this process shares one current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast27274_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //All Podcast27274 broadcast actions must be prefixed with ACTION_PREFIX.
    static final String ACTION_PREFIX =
            "com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.";
    // Action sent to the service to load a playlist file.
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Action sent to the service to expand the current playlist.
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Action sent to the service to cancel a load or expand process.
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Action sent to the service to save the current playlist.
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // No errors - playlist successfully loaded. Contains PLAYLIST_ID and FILENAME extras.
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // No errors - playlist successfully expanded and loaded. Contains PLAYLIST_ID extra.
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Optional data extra for ACTION_PLAYLIST_LOADED action.
    public static final String EXTRA_PLAYLIST_ID =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.PLAYLIST_ID";
    // Optional intent data extra containing the name of the file being loaded from.
    public static final String EXTRA_FILENAME =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME";
    // An optional intent data extra for ACTION_LOAD that specifies the maximum file age in
    // milliseconds. If the file to load is older than this, it will be ignored.
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // An optional intent data extra string that contains the status of the PlaylistManager.
    public static final String EXTRA_STATUS =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.STATUS";
    // Boolean intent data extra which, if true, causes the playlist to be saved after expanding.
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // No errors - playlist successfully saved.
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Optional intent data extra containing the resource identifier for a string array of
    // files.
    public static final String EXTRA_FILES_RES_ID =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILES_RES_ID";
    // Optional intent data extra containing the resource identifier for a string array of
    // titles.
    public static final String EXTRA_TITLES_RES_ID =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TITLES_RES_ID";
    // Optional intent data extra containing the resource identifier for a string array of
    // descriptions.
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Optional intent data extra containing the resource identifier for a string array of
    // track types.
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Error could not load playlist.
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Error during a load, expand or save.
    static final String ACTION_PLAYLIST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    // The default time in milliseconds that a cached playlist file is considered to be current.
    static final long DEFAULT_CACHED_PLAYLIST_AGE = 24 * 3600000;
    /**
     * getStatus reads this file. setStatus writes it under the STATUS key, which must equal the
     * literal "STATUS" used in getStatus.
     */
    private static final String PREFERENCES = "com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Called once when the object is instantiated.
     */
    @Override
    public void onCreate() {
        // Always call the superclass so it can perform its initializations.
        super.onCreate();

        // Save a reference to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called once when the object is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads and the expander are cancelled.
        if (status != ExpandStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            // Cancel the playlist loader or saver unless the playlist is being saved.
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        // Cancel the playlist expander.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService runs this on one worker thread, one intent at a time.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // ===================
                // Action = LOAD
                // ===================

                // Set the status so that listeners know what we're doing.
                setStatus(ExpandStatus.LOADING);

                // Get the filename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default of 24 * 3,600,000 = 86,400,000 ms applies.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHED_PLAYLIST_AGE);

                // Make sure we have a file to load.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled load sends the
                    // error broadcast even if a playlist came back. expander may remain from an
                    // earlier EXPAND in this instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(ExpandStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist loaded successfully - broadcast its ID.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Not loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                        // loader was cancelled or failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Error.
                    setStatus(ExpandStatus.ERROR_LOADING);
                    // Reached for a null or empty filename.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                Playlist expandedPlaylist = null;
                // ===============================
                // Action = EXPAND
                // ===============================

                // Set the expanding status so that listeners know what we're doing.
                setStatus(ExpandStatus.EXPANDING);

                // Get the current playlist.
                final Playlist oldPlaylist = currentPlaylist;
                // Held outside the branch so the later error broadcasts can carry the ID.
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Get the resource IDs for the arrays that we want to expand.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Was an expanded playlist filename specified?
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Should we save the expanded playlist, or do we just expand it for immediate use?
                    boolean saveIt = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The build below runs synchronously on this thread. A cancel that arrives in
                    // onStartCommand before this point skips it.
                    if (cancelled) {
                        // Cancelled.
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        // Expand the file.
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Create the class that manages the playlist expansion.
                            expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                expander.link = oldPlaylist.link;
                                // Expand the playlist.
                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }


                    // Checked after build, so a cancel during addTracks or build is reported even
                    // if a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled.
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expander returned the playlist OK.
                        setStatus(ExpandStatus.EXPANDED);

                        // A service holding the same playlist takes the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Playlist expanded successfully - broadcast its ID.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveIt) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // An error occurred during the expansion.
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Error - no old playlist to expand.
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    // Sent without a filename or ID because there was no playlist to expand.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // ===================
                // Action = SAVE
                // ===================

                // Save the current playlist to the specified file.
                setStatus(ExpandStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // ===================
                // Action = CANCEL
                // ===================

                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
     * The service has been started. A CANCEL action stops any running load, save or expansion.
     */
    @Override
    public int onStartCommand(
            final Intent intent,
            int flags,
            int startId) {

        // This runs on the main thread as each start arrives, so CANCEL takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Cancel the loader or saver.
                    loader.cancelState =
                            Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                // Cancel the playlist expander.
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	/*
	=========================================
	Private methods.
	=========================================
	*/

    /*
     * Saves the specified Playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips straight to the error path.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(ExpandStatus.SAVING);

            try {
                // Create the playlist file writer.
                loader = new Playlist.PlaylistFile(playlist);
                if (loader != null) {

                    // Save the playlist.
                    loader.save(this, filename);
                    setStatus(ExpandStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                return;

            } catch (IOException e) {
                // An IOException falls through to ERROR_SAVING and the error broadcast.
                e.printStackTrace();
            }
        }
        // An error occurred.
        setStatus(ExpandStatus.ERROR_SAVING);
        // Every failure kind shares ACTION_PLAYLIST_ERROR. Receivers tell them apart by
        // EXTRA_STATUS.
        broadcastError(filename, null);
    }

    /*
     * Sets the current status and saves it in the preferences.
     */
    private void setStatus(ExpandStatus status) {
        // The field is set first, so broadcastError and onDestroy see the new status without
        // reading preferences.
        this.status = status;
        saveStatusPreference(STATUS, status);
    }

    /*
     * Stores the specified value in the shared preferences.
     */
    private void saveStatusPreference(String key, ExpandStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so a getStatus call that follows at once reads this
                // value.
                edit.commit();
            }
        }
    }

    /**
     * Sends a broadcast message indicating a playlist was successfully saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast message giving the status of a failed load, expand or save.
     */
    private void broadcastError(
            String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus first. Every call site in this class does so before calling
        // here.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Set optional extras.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
