package com.ralsator.sourateyasinmustaphalahouni;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files dir and replies SAVED or ERROR with the FILENAME. It is started as a foreground
 * service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR =
            "com.ralsator.sourateyasinmustaphalahouni.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a short cache-file job, on the channel AudioCacheService creates. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService obliges the service to go foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                // ERROR
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
