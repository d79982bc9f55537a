/*
 * Runs as an Android service that tracks audio files downloaded into the app's files/audio
 * directory, keyed by the download source passed as EXTRA_FROM_URI, in whichever AudioCacheMap is
 * current for the chosen cache file. Callers bind through ServiceBinder or send start intents to
 * request downloads, cancellations, deletions, saves and loads. Downloads go to FileDownloader,
 * and loading and saving a map go to AudioCacheLoader and AudioCacheSaver, which exchange maps
 * with this service through the static cacheRegistry keyed by cache file name. The workers report
 * back by local broadcasts; four inner receivers update the current map, the downloadingFiles set
 * and the activeDownloads counter, then re-broadcast the app-facing ACTION_* events. The service
 * holds the foreground while downloads are counted, and when the count falls to zero it saves the
 * map if lastChangedTime is newer than lastSavedTime.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over whichever AudioCacheMap is current. Every query falls back to a
 * neutral value (NONE, -1, "", false or CacheItem.empty()) when currentCache is null, which is the
 * case once onDestroy has run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Actions this service handles in onStartCommand. requestSave builds ACTION_SAVE_CACHE intents
     * with them when no bound instance is at hand.
     */
    static final String ACTION_START =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.START";
    static final String ACTION_LOAD_CACHE =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.SAVE_CACHE";
    static final String ACTION_SET_ITEM =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends on the LocalBroadcastManager to app components.
     * Each one is built with CATEGORY_DEFAULT.
     */
    public static final String ACTION_DOWNLOADING =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DELETED";
    public static final String ACTION_LOADED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.SAVED";
    public static final String ACTION_STATUS_CHANGE =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ALREADY_IN_CACHE =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_CANCELLED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ERROR";

    /**
     * Extras shared by outgoing broadcasts and worker intents. FROM_URI always carries the cache
     * key, TO_PATH a file path, and FILENAME the name of a cache file rather than an audio file.
     */
    public static final String EXTRA_FROM_URI =
            "com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.ralsator.sourateyasinmustaphalahouni.extra.TO_PATH";
    public static final String EXTRA_STATUS =
            "com.ralsator.sourateyasinmustaphalahouni.extra.STATUS";
    public static final String EXTRA_FILE =
            "com.ralsator.sourateyasinmustaphalahouni.extra.FILE";
    public static final String EXTRA_FILENAME =
            "com.ralsator.sourateyasinmustaphalahouni.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.ralsator.sourateyasinmustaphalahouni.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.ralsator.sourateyasinmustaphalahouni.extra.ERROR_MESSAGE";

    /**
     * These keys are private, so any worker that reads or writes them must spell the same strings
     * itself. The receivers below read several of them, such as AUDIO_CACHE_FILENAME, KEY and
     * PATH, back out of worker broadcasts.
     */
    private static final String EXTRA_ACCEPT_HEADER =
            "com.ralsator.sourateyasinmustaphalahouni.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.ralsator.sourateyasinmustaphalahouni.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY =
            "com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.ralsator.sourateyasinmustaphalahouni.extra.MERGE_AND_DELETE";
    private static final String EXTRA_OVERWRITE =
            "com.ralsator.sourateyasinmustaphalahouni.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.ralsator.sourateyasinmustaphalahouni.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP =
            "com.ralsator.sourateyasinmustaphalahouni.extra.TIMESTAMP";
    private static final String EXTRA_TOTAL_BYTES =
            "com.ralsator.sourateyasinmustaphalahouni.extra.TOTAL_BYTES";
    private static final String EXTRA_PATH =
            "com.ralsator.sourateyasinmustaphalahouni.extra.PATH";
    private static final String EXTRA_KEY =
            "com.ralsator.sourateyasinmustaphalahouni.extra.KEY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.ralsator.sourateyasinmustaphalahouni.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Static so that it outlives any one service instance and can be reached by name. It stays
     * null until the first registerCache call with a non-empty name, and is then a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Keys with a download in flight that this service counts. The set is reset to null rather
     * than left empty once its last key is removed, and isQueued treats null as "nothing queued".
     */
    private Set<String> downloadingFiles;
    /**
     * Counts download requests that put the service in the foreground. showForeground increments
     * it, and each finished, cancelled or failed download decrements it; it is clamped at 0 before
     * stopForeground.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty string means no cache file has been chosen yet. The public setCurrentFile treats
     * that case as the first selection and merges the starting map into the chosen one.
     */
    private String currentFile = "";
    /**
     * Name of the cache file handed to AudioCacheSaver. Saver broadcasts for any other name are
     * ignored, and "" means no save is running. It is null until onCreate sets it.
     */
    private String savingFile;
    /**
     * Name of the cache file handed to AudioCacheLoader, with the same matching rule and idle
     * value as savingFile.
     */
    private String loadingFile;
    /**
     * A non-empty value is loaded as soon as the running save ends, whether that save succeeded,
     * was cancelled or failed. loadFile clears it when it starts loading the same name.
     */
    private String pendingFile = "";

    /**
     * Epoch milliseconds. hasChangedSinceSave compares this with lastSavedTime. Both start at 0,
     * so nothing counts as changed until some state change or load stamps this field.
     */
    private long lastChangedTime;
    private long lastSavedTime;

    /**
     * Optional second listener. When it is non-null, statusChangeListener calls it after sending
     * its broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to every map this service adopts. It turns a map-level delete outcome into
     * ACTION_DELETED, or into an ACTION_ERROR that carries a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String file, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorFor(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set by the field initialiser, so a map exists before onCreate. onCreate attaches
     * statusChangeListener to it, and the first setCurrentFile merges its entries into the chosen
     * file's map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to the current map so that every state change made through it is reported. Stamping
     * lastChangedTime first marks the map dirty, so the next saveIfChanged writes it out.
     */
    private AudioCacheApi.StatusListener statusChangeListener
            = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, for example "DOWNLOADING", so receivers must
            // parse it back with CacheItem.CacheState.valueOf.
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Each call counts one download. Reusing the same notification id means all concurrent
     * downloads share a single notification. For example, two requests make activeDownloads 2, and
     * the foreground ends only after both have reported back.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance it saves at once if the map is dirty. Otherwise it starts the service
     * with EXTRA_ONLY_IF_CHANGED, and onStartCommand then saves only when hasChangedSinceSave
     * holds in that instance.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent i = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
                                  AudioCacheService.class);
            i.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(i);
        }
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name, and a
     * non-null one replaces any earlier map under the same name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Markers live in a private SharedPreferences file under the key prefix plus the cache file
     * name. For example, a file "old.cache" is stored as "notfound_old.cache".
     */
    private static final String SHARED_PREFS_KEY = "AudioCacheService";
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";

    /**
     * apply() writes the marker asynchronously. Once set, the marker makes mergeAndDelete skip
     * that file, and nothing in this class removes it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name that was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean(NOTFOUND_KEY_PREFIX + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Does nothing for an empty name, a null cache, or a file whose save is already running, so
     * repeated triggers while a save is in flight start only one saver.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver picks the cache up from the registry by file name.
            registerCache(file, cache);

            // savingFile is set before the saver starts so that AudioCacheSaverReceiver can match
            // the outcome broadcast to this request.
            intent.putExtra(EXTRA_FILENAME, file);
            savingFile = file;

            // Started through startForegroundService, which on Android 8 and later obliges the
            // started service to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When the registry already holds a map for the file, that map is adopted and rewired to this
     * service's listeners. With restart set, the previous current map is merged into it first, so
     * entries made before the load are kept. Otherwise an empty placeholder map is registered
     * under the name and a load is requested. The LOADED broadcast then calls back here with
     * restart=true, and if the loader has registered a different map under the name, the
     * placeholder's entries are merged into it.
     */
    private void setCurrentFile(String file, boolean restart) {
        AudioCacheMap cache = getCache(file);
        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            if (restart && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        } else {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusChangeListener;
            registerCache(file, currentCache);
            loadFile(file);
        }
        currentFile = file;
    }


    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Writes the current map under currentFile only when it is dirty. If currentFile is still
     * empty, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, currentCache);
        }
    }


    /**
     * Handles the three saver outcomes, and only for the file in savingFile. Each outcome clears
     * savingFile so that a new save can start, and then loads any pendingFile. Only SAVED stamps
     * lastSavedTime, so after a cancelled or failed save the map stays dirty and is saved again on
     * the next trigger.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    // After this stamp the map counts as clean until a later change sets
                    // lastChangedTime above it.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * The map is registered again right before saving because the saver looks it up by name, and
     * the entry under currentFile may have been removed or replaced since.
     */
    private void saveCurrentCache() {
        registerCache(currentFile, currentCache);
        saveFile(currentFile);
    }

    /**
     * Uses a strict comparison. Both fields are 0 at start, so a fresh instance reports no change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Handles loader outcomes in two modes. With EXTRA_MERGE_AND_DELETE, another cache file's map
     * is folded into the current one. Without it, the loaded map becomes the current file's map,
     * provided that file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    // Folding mode: the other file's map, which the loader has registered under
                    // its own name, absorbs the current entries and becomes current under
                    // currentFile. The other file is then deleted from storage, marked not found
                    // and dropped from the registry, so mergeAndDelete never asks for it again. If
                    // no map is registered under that name, the broadcast has no effect.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap cache = getCache(file);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusChangeListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // The absorbing map is registered under the current file's name,
                                // so the next save writes the combined entries into the current
                                // cache file.
                                registerCache(currentFile, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place openFileOutput writes to.
                                File f = getFileStreamPath(file);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The delete result is discarded. The file is marked not found
                                    // and unregistered below whether or not the deletion succeeds.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // The result is not used.
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(file);
                                }
                                // Stamps the map dirty so that the merged result is written out by
                                // the next saveIfChanged.
                                lastChangedTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else if (file.equals(currentFile)) {
                        // restart=true merges the placeholder map made in setCurrentFile(file,
                        // false) into the freshly loaded one.
                        setCurrentFile(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Marks the map dirty because the merge may have added entries that the
                        // saved file lacks.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancellation of the load this service started is reported. Loads started
                // for merging leave loadingFile untouched and so never match here.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during a merge are dropped silently. Only an error in the tracked normal
                // load is broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && file != null && file.equals(loadingFile)) {
                    // Loading encountered an error.
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is recorded so that it is not requested again. In
                // normal mode the tracked load ends with a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    // The cache file to load was not found.
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. The bookkeeping only runs for keys still in downloadingFiles. When
     * FileDownloaderReceiver has already finished a key, that key is gone from the set and the
     * counter is not decremented twice for one download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // The PendingIntent is sent only when the autoplay flag is set. A
                    // CanceledException means its owner withdrew it, and it is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last counted download ends, the counter is clamped, any dirty
                        // map is saved, and stopForeground(true) leaves the foreground and removes
                        // the shared notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys this service no longer counts are still announced, but leave the
                        // counter alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The builder is created once and reused, so each progress update mutates it. The channel id
     * "audio_cache" matches the channel made in onCreate, and on Android 8 and later the
     * notification is shown only through that channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                   "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * The set is created on demand. Adding a key already present changes nothing, so the
     * DOWNLOADING broadcast that re-adds a key queued by downloadWithOptions is harmless.
     */
    private void addDownloading(String key) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(key);
    }

    /**
     * Handles FileDownloader events. An event applies to this service when its
     * EXTRA_AUDIO_CACHE_FILENAME names the current file, or when its key already has an entry in
     * the current map. isCurrentFile is computed once per broadcast and used by every branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = file != null && file.equals(currentFile);
            if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || currentCache.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The state change goes through statusChangeListener, which broadcasts
                    // STATUS_CHANGE and marks the map dirty before the DOWNLOADING broadcast below
                    // goes out.
                    currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentCache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the state. hasFile and the
                        // already-in-cache check in downloadWithOptions read that flag.
                        currentCache.setCached(key, true);
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Computed before the key is removed, because isQueued reads the same set.
                        // After the removal it would always be false, and the counter would never
                        // drop for downloads of other files.
                        boolean stopDownload = isCurrentFile || isQueued(key);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (stopDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded in that file by the updater.
                    if (!isCurrentFile) {
                        // Forwarding needs a non-empty cache file name, key and target path. Any
                        // of them missing means the updater is not started.
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (file != null && !file.isEmpty()
                                && key != null && !key.isEmpty()
                                && to != null && !to.isEmpty()) {
                            Intent i = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, autoplay ones included, travel
                                // on to the updater. The three puts below then overwrite the file
                                // name, key and path.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, file);
                            i.putExtra(EXTRA_KEY, key);
                            i.putExtra(EXTRA_PATH, to);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }
            // Progress updates only touch the notification and leave the map untouched, so they
            // never mark it dirty.
            if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || currentCache.contains(key))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        // We need to strip off the path.  There could be either back slashes or
                        // forward slashes.  Search specifically for each of the two characters.
                        int index = filename.lastIndexOf('/');
                        if (index < 0) {
                            index = filename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            ++index;
                            filename = filename.substring(index);
                        }
                    }

                    // setProgress takes ints, so both byte counts are cast down before use.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false);

                    Notification notification = builder.build();
                    // Posting under the id used by startForeground replaces the foreground
                    // notification in place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancellation sends no broadcast of its own. Listeners learn of it through the
            // STATUS_CHANGE that the CANCELLED state produces.
            if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || currentCache.contains(key))) {
                    currentCache.setState(key, CacheItem.CacheState.CANCELLED);
                    boolean stopDownload = isCurrentFile || isQueued(key);
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    if (stopDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // The message from the downloader, when present, is sent along with the key.
                // Without one, a generic error with an empty EXTRA_FILE is sent.
                if (key != null && key.length() > 0 && (isCurrentFile || currentCache.contains(key))) {
                    currentCache.setState(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean stopDownload = isCurrentFile || isQueued(key);
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    if (stopDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads from the current map, and returns NONE when there is none.
     */
    @Override
    public final CacheItem.CacheState getState(String key) {
        if (currentCache != null) {
            return currentCache.getState(key);
        }
        return CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Returns -1 when there is no current map.
     */
    @Override
    public final int getProgress(String key) {
        if (currentCache != null) {
            return currentCache.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, state);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    /**
     * Sets the map's cached flag for the key, the same flag that hasFile reads.
     */
    public final void setFlag(String key, boolean isJustDownloaded) {
        if (currentCache != null) {
            currentCache.setCached(key, isJustDownloaded);
        }
    }

    /**
     * Shorthand for a request without overwrite and without a PendingIntent.
     */
    public final boolean download(String key, boolean autoplay) {
        return downloadWithOptions(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is already queued, with no second request sent, and when a cached
     * file still exists on disk, after setting READY and broadcasting ALREADY_IN_CACHE. It also
     * returns true when a download is sent. It returns false for a null map, an empty key, or no
     * network. A key flagged as cached whose file is missing falls through and is downloaded
     * again.
     */
    public final boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        if (isQueued(key)) {
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (NetworkState.isAvailable(this)) {
                currentCache.setState(key, CacheItem.CacheState.QUEUED);
                // mkdirs makes sure the target directory exists, and its result is ignored, so an
                // existing directory is fine.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // The new name is stored in the map before the intent is built, so
                // getFilePath(key) below already returns the new target path.
                String path = currentCache.createFileName(key);
                currentCache.setFileName(key, path);
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The cache file name lets the receivers tell later broadcasts for this cache
                // apart from those for other cache files.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                // Only a download actually sent counts as one in flight.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter and the notification are set up only on this path, so each request
                // actually sent raises activeDownloads exactly once.
                showForeground(notification);
                startService(intent);
                addDownloading(key);

                return true;
            }
        }
        return false;
    }

    /**
     * The file must be non-null, and an empty file is ignored. Choosing the current file again
     * does nothing. The first choice merges the starting map into the chosen file's map. Any later
     * switch saves the current map first and then switches without merging.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (currentCache != null) {
                if (file.equals(currentFile)) {
                    // We're already on this file.
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(file, true);
                    return;
                }
                // Save the current file before switching to the new one.
                saveCurrentCache();
            }
            setCurrentFile(file, false);
        }
    }

    /**
     * Asks the loader to fold another cache file into the current one, and
     * AudioCacheLoaderReceiver handles the result. The file must be non-null. The request is
     * skipped for an empty name, the current file, or a file already marked not found.
     */
    public final void mergeAndDelete(String file) {
        if (file.length() > 0 && !isNotFound(this, file) && !file.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, file);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Reports whether the map has an entry for the key, not whether a file exists on disk.
     */
    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    /**
     * Reports the map's cached flag, which setFlag and the downloader and delete paths maintain.
     */
    public final boolean hasFile(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    /**
     * The path of a cached file from the name a CacheItem keeps (its filePath field); "" without a cache.
     */
    public final String getCachedFilePath(String fileName) {
        return currentCache != null ? currentCache.fileOf(fileName).getPath() : "";
    }

    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Null-safe: false for a null key and whenever no download is tracked.
     */
    final boolean isQueued(String key) {
        return downloadingFiles != null && key != null && downloadingFiles.contains(key);
    }

    /**
     * Only QUEUED or DOWNLOADING keys lead to a cancel request. The state change itself arrives
     * later through FileDownloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.ralsator.sourateyasinmustaphalahouni.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is requested for a cached key while the network is available,
     * before the deletion outcome is known. The callback updates the map and broadcasts DELETED or
     * ERROR. When the file is already gone, the flag and state are reset at once and no DELETED
     * broadcast is sent.
     */
    public final boolean deleteCachedFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (NetworkState.isAvailable(this) && currentCache.isCached(key)) {
                final String path = currentCache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    currentCache.setCached(key, false);
                                    currentCache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        currentCache.setCached(key, false);
                        currentCache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Every broadcast helper below builds a fresh intent with CATEGORY_DEFAULT. Here the key
     * travels in EXTRA_FROM_URI and the removed path in EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String file, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a request finds the file already on disk, so callers can use the path without
     * waiting for a download.
     */
    private void broadcastAlreadyInCache(String file, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key is an empty string, so listeners cannot tie this error to a particular file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves currentCache, whatever the name. An ACTION_SAVE_CACHE naming another file
     * therefore writes the current map under that name.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Ignores a null or empty name and a repeat of the load already running. loadingFile is set
     * before the loader starts so that its broadcasts can be matched.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Each bind gets a new binder that holds this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up shared state before any command arrives: the static download directory, the
     * notification channel, a listener-wired current map and four local receivers, one each for
     * the downloader, the saver, the loader and the updater.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloads go to files/audio; the cache maps keep only the names.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one uses low importance, stays
        // hidden on the lock screen, and has no badge, lights or vibration, so progress updates
        // stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A new map replaces a null one or the shared EMPTY instance, so that the listeners are
        // never attached to that shared object.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting to "" marks that no save is running in this instance.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service with a null intent. This
     * method relies on that, since it calls getAction() without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // This action does nothing.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing filename falls back to currentFile. If both are empty, saveFile reaches
            // startSaver, which ignores the empty name.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save is unconditional. With it, a clean map is
            // skipped.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                    || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Passes the overwrite flag, autoplay flag and optional PendingIntent from the start
            // intent straight to downloadWithOptions.
            downloadWithOptions(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no late worker broadcast reaches this instance.
     * saveIfChanged then registers the map in the static registry, where the saver can still find
     * it after the service is gone. Detaching the listeners keeps the map from calling back into a
     * destroyed service, and the null map makes the getters return neutral values.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
