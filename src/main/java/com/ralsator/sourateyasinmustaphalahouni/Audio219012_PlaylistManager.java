/*
 * Runs playlist work off the main thread: each queued intent is handled in turn on the
 * IntentService worker thread, which loads a playlist file, expands the current playlist from
 * string-array resources or saves it to a file. Each step records an ExpandStatus both in memory
 * and in SharedPreferences, so other components can poll it through the static is...() helpers,
 * and then announces the outcome with a local broadcast. A static currentPlaylist links the steps:
 * a successful load or expand replaces it, and later expand and save requests read it. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the worker and cancels the
 * file or builder currently in progress.
 */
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
 * Background service that loads, expands and saves playlists and reports the
 * outcome through local broadcasts.
 */
public class Audio219012_PlaylistManager extends IntentService {
    /**
     * Each action selects one branch of onHandleIntent, except ACTION_CANCEL, which takes effect
     * in onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.action.CANCEL";

    /**
     * Keys shared by incoming request intents and the outgoing result broadcasts; FILENAME, STATUS
     * and PLAYLIST_ID are read by broadcast receivers.
     */
    private static final String EXTRA_FILENAME = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result actions, sent only through the LocalBroadcastManager and each tagged with
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.ERROR";

    /**
     * Status is persisted in this preferences file under PREFERENCE_STATUS as the enum constant's
     * name().
     */
    private static final String PREFERENCES_NAME = "com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing resets it to false for this instance.
     */
    private volatile boolean cancelled;

    /**
     * The file and builder in progress are kept in fields so that onStartCommand and onDestroy,
     * running on another thread, can cancel them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Static, so it outlives any single service instance; the loaded and expanded broadcasts
     * replace it, and the EXPAND and SAVE branches read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded report it,
     * and onDestroy checks it for SAVING.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast helper depends on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an instance of {@link Audio219012_PlaylistManager}
     */
    public Audio219012_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio219012_PlaylistManager");
    }

    /**
     * Creates an intent to load an existing playlist file. The service will load
     * an existing playlist. It will not expand the playlist or save it to storage.
     *
     * @param context  the context
     * @param filename the filename to load
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a readable file is
        // accepted whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context, Audio219012_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns current status.
     *
     * @return current status
     */
    static ExpandStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored yet; valueOf accepts the stored text because
        // putStatusPref only writes name() values.
        ExpandStatus s = ExpandStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFERENCE_STATUS)) {
            String sName = pref.getString(PREFERENCE_STATUS, ExpandStatus.UNKNOWN.name());
            s = ExpandStatus.valueOf(sName);
        }
        return s;
    }

    public static String getPreferencesPrefix() {
        return PREFERENCES_NAME + ".";
    }

    /**
     * @param playlist current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio219012_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes a {@link Playlist} to the given file.
     *
     * @param playlist The playlist
     * @param filename The filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; the error
        // broadcast may then carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(ExpandStatus.SAVING);
        // Stored in the field so a cancel from onStartCommand can reach it; onDestroy leaves it
        // running while the status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            // The status is set before each broadcast, so a receiver that calls readStatus already
            // sees SAVED or ERROR_SAVING.
            playlistFile.save(this, filename);
            setStatus(ExpandStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ExpandStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
        Sets current status and save it in shared preferences
     */
    private void setStatus(ExpandStatus status) {
        // Updates both copies: the field for the broadcast extras and the preferences for the
        // static readers.
        this.status = status;
        putStatusPref(PREFERENCE_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatusPref(String key, ExpandStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows in the caller.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, which is why every caller calls setStatus before
        // broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio219012_PlaylistManager.currentPlaylist;
    }

    /**
     * @param context the context
     * @return true if currently expanding the playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value rather than the field, so it works from any component without
        // a service instance.
        ExpandStatus s = readStatus(context);
        return s == ExpandStatus.EXPANDING;
    }

    /**
     * @param context the context
     * @return true if currently loading or expanding the playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ExpandStatus s = readStatus(context);
        return s == ExpandStatus.LOADING || s == ExpandStatus.EXPANDING;
    }

    /**
     * @param context the context
     * @return true if currently saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        ExpandStatus s = readStatus(context);
        return s == ExpandStatus.SAVING || s == ExpandStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // File operations are not cancelled while saving. A builder that is pending or running is
        // always cancelled.
        if (status != ExpandStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole of the
                // load, including the validation below.
                setStatus(ExpandStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400000 ms, 24 hours; createLoadIntent
                // always sends 0, which turns the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation from any of the three sources wins over the result. Otherwise the
                // not-loaded broadcast reports whatever status loadPlaylist left: STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING when the file reported failure
                // without throwing.
                if (!cancelled
                        && (playlistFile == null || !playlistFile.isCancelled())
                        && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                        return;
                    }
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }
                setStatus(ExpandStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(ExpandStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = playlist == null ? null : playlist.id;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Missing resource ids default to 0, which is not a valid resource id, so
                // getStringArray below throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still allows it, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(ExpandStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist == null ? null : playlist.id);
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistBuilder != null) {
                            final String[] fileNames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titleResId);
                            final String[] descriptions = res.getStringArray(descriptionResId);
                            final String[] trackTypes = res.getStringArray(trackTypeResId);
                            // The header fields are copied from the source playlist, while the
                            // tracks come only from the four resource arrays.
                            playlistBuilder.typeCode = playlist.typeCode;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.title = playlist.title;
                            playlistBuilder.source = playlist.source;

                            expandedPlaylist = playlistBuilder.addTracks(fileNames, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A builder cancelled from another thread during addTracks or build is reported as
                // CANCELLED_EXPANDING, even if a playlist was produced.
                if (playlistBuilder != null
                        && playlistBuilder.isCancelled()) {
                    setStatus(ExpandStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order of success steps: persist EXPANDED, notify AudioService, broadcast (which
                // also replaces currentPlaylist), then optionally save, which moves the status on
                // to SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(ExpandStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                setStatus(ExpandStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and passes the
     * age check; each other path returns null, and each exception path also records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        ExpandStatus s;
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before load(), so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With a max age of 86400000, a file written 2 days ago or dated 1000 ms in
                    // the future (fileAge -1000) fails the check and gives STALE; with a max age
                    // of 0 both are accepted.
                    final long fileAge = now - playlistFile.timestamp;
                    if (maxAgeMilliseconds <= 0L
                            || (fileAge >= 0L && fileAge <= maxAgeMilliseconds)) {
                        // Get the playlist from file
                        playlist = playlistFile.toPlaylist(this);

                        setStatus(ExpandStatus.FRESH);

                        // AudioService learns of the playlist here, before broadcastPlaylistLoaded
                        // stores it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                    setStatus(ExpandStatus.STALE);
                    return null;
                }
                return null;
            } catch (FileNotFoundException e) {
                s = ExpandStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                s = ExpandStatus.ERROR_LOADING;
            }
            setStatus(s);
        }
        return null;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing currentPlaylist here makes later EXPAND and SAVE requests work on the
            // playlist just loaded.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current, so a later SAVE request writes the expanded
            // tracks.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once even while the worker is busy
        // with an earlier intent. The flags set here are read by onHandleIntent and by the file
        // and builder themselves.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
