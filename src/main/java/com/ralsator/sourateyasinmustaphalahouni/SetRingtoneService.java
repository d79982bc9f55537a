/*
 * Makes a track the default sound of one type. onStartCommand reads the item, its asset folder and
 * the sound type from the start intent. A local item goes straight to a CopyTask; a remote one
 * first binds AudioCacheService to learn its downloaded file's path. The CopyTask opens the audio,
 * creates or reuses a MediaStore entry, writes the bytes and sets the default. Its result goes
 * back to the main thread, where finish broadcasts success or error and stops this start request
 * by its id.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm: its audio (an asset, a local
 * file or the cached file of a remote item) is copied to the shared folder of that sound type,
 * registered in MediaStore and made the default with RingtoneManager. The screens check storage,
 * live streams and the phone before they start it.
 */
public class SetRingtoneService extends Service {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.";

    /**
     * The item extra is required, the folder is passed to AudioItem.assetPath for asset items, and
     * a missing type extra means TYPE_RINGTONE.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Both results are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process that match that category get them.
     */
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound, so there is no binder to return.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or one without an item is answered at once with the error broadcast.
        final AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        if (item == null) {
            finish(false, startId);
            return START_NOT_STICKY;
        }
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item.isLocal()) {
            new CopyTask(item, folder, null, type, startId).execute();
            return START_NOT_STICKY;
        }
        // A remote item is set from its downloaded file, which only the cache service knows.
        bindService(new Intent(this, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service is reached only when the binder is a ServiceBinder whose weak
                // reference still holds; otherwise cached stays null and the CopyTask fails at its
                // first check.
                AudioCacheService cache = service instanceof ServiceBinder
                        ? (AudioCacheService) ((ServiceBinder) service).serviceReference.get() : null;
                String cached = cache != null && cache.hasFile(item.url) ? cache.getFilePath(item.url) : null;
                // Only the path is needed, so the binding ends before the copy starts.
                unbindService(this);
                new CopyTask(item, folder, cached, type, startId).execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return START_NOT_STICKY;
    }

    private void finish(boolean set, int startId) {
        Intent intent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // stopSelf(startId) stops the service only if this is the most recent start, so a task
        // that ends early does not end one still running.
        stopSelf(startId);
    }

    /**
     * The public folder the system lists sounds of that type from.
     */
    private static String folderFor(int type) {
        // Any type other than notification or alarm, unknown ones included, is filed under
        // ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Copies and registers off the main thread; the result is broadcast on it.
     */
    private class CopyTask extends AsyncTask<Void, Void, Boolean> {
        private final AudioItem item;
        private final String folder;
        private final String cachedPath;
        private final int type;
        private final int startId;

        CopyTask(AudioItem item, String folder, String cachedPath, int type, int startId) {
            this.item = item;
            this.folder = folder;
            this.cachedPath = cachedPath;
            this.type = type;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String name = item.url != null ? Uri.parse(item.url).getLastPathSegment() : null;
            // A remote item with no cached file cannot be read, so it fails before anything is
            // written.
            if (name == null || (!item.isLocal() && cachedPath == null)) {
                return false;
            }
            // The audio is opened first: what can't be read leaves no entry behind.
            try (InputStream in = open()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                // The extension of the name picks the MIME type, e.g. "mp3" gives "audio/mpeg". An
                // unknown extension leaves the column unset.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(name));
                if (mimeType != null) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }
                // For the three known types exactly one of these flags is true. For any other type
                // all three are false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

                String where;
                String[] args;
                File file = null;
                // From Android Q on, the row is keyed by name and relative path, e.g. "yasin.mp3"
                // in "Ringtones/". Its bytes are written only after the row exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Shared storage belongs to MediaStore: the entry names the folder and the file
                    // is written through it.
                    String dir = folderFor(type) + "/";
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                    where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                    args = new String[] {name, dir};
                } else {
                    // Before Q, the file is copied straight into the public folder, replacing any
                    // file of that name. A folder that cannot be made makes the FileOutputStream
                    // throw, which ends in the catch below.
                    File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
                    dir.mkdirs();
                    file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    where = MediaStore.MediaColumns.DATA + "=?";
                    args = new String[] {file.getAbsolutePath()};
                }

                // A sound set before from the same file has its entry updated, not doubled.
                ContentResolver resolver = getContentResolver();
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                Uri uri = null;
                // Only the first matching row is reused.
                try (Cursor cursor = resolver.query(table, new String[] {BaseColumns._ID}, where, args, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    }
                }
                if (uri != null) {
                    resolver.update(uri, values, null, null);
                } else {
                    uri = resolver.insert(table, values);
                }
                // With no row there is nothing to make the default. On Q the audio is then never
                // written.
                if (uri == null) {
                    return false;
                }
                if (file == null) {
                    // "wt" truncates, so a shorter sound written over a longer one leaves no old
                    // bytes at its end.
                    copy(in, resolver.openOutputStream(uri, "wt"));
                }
                RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, uri);
                return true;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Cannot set " + item.url, e);
                return false;
            }
        }

        private InputStream open() throws IOException {
            // Sources are tried as asset, then local path, then cached file.
            if (item.isAsset()) {
                return getAssets().open(item.assetPath(folder));
            }
            if (item.isLocal()) {
                Uri uri = Uri.parse(item.url);
                return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.url);
            }
            return new FileInputStream(cachedPath);
        }

        /**
         * copy closes the target but not the input, which the caller's try-with-resources closes.
         */
        private void copy(InputStream in, OutputStream target) throws IOException {
            try (OutputStream out = target) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean set) {
            // This runs on the main thread. set is false for every failure in doInBackground.
            finish(set, startId);
        }
    }
}
