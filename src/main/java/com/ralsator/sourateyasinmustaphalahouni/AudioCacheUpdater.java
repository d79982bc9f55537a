package com.ralsator.sourateyasinmustaphalahouni;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not AudioCacheService's current
 * one (AUDIO_CACHE_FILENAME): in its registered map when it has one, so the service finds the
 * entry when it switches back, and in the file. It replies SAVED with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with the KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_KEY = "com.ralsator.sourateyasinmustaphalahouni.extra.KEY";
    static final String EXTRA_PATH = "com.ralsator.sourateyasinmustaphalahouni.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply = new Intent(BROADCAST_ERROR);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists()
                        ? AudioCacheMap.load(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setFileName(key, path);
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
            reply = new Intent(BROADCAST_SAVED);
            reply.putExtras(intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // ERROR
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
