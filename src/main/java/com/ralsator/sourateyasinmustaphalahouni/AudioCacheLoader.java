package com.ralsator.sourateyasinmustaphalahouni;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files dir for AudioCacheService, one request at a time, and
 * registers the map under the file's name (AudioCacheService.registerCache) before it replies
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_MERGE_AND_DELETE =
            "com.ralsator.sourateyasinmustaphalahouni.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    AudioCacheService.registerCache(filename,
                            AudioCacheMap.load(file, AudioCacheService.defaultCacheSize()));
                    action = BROADCAST_LOADED;
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    // A file that can't be read or parsed: ERROR.
                }
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
