/*
 * Starts SetRingtoneService with the extras the screens send and reads its outcome from the result
 * intents an AppHost records. One test sets an asset as the default ringtone and checks the
 * MediaStore entry's columns and bytes. It also checks that setting the asset again reuses that
 * entry. The other test checks that a missing file, and a remote file the cache holds only partly,
 * give ERROR and leave no entry or default behind. tearDown closes the host and resets the
 * ringtone.dat cache registration so the next test starts without it.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** SetRingtoneService started with the three extras the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and its result actions; set strips it to return the
     * bare action name.
     */
    private static final String S = "com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.";

    /**
     * The host keeps each intent carrying either result action in host.received, in arrival order.
     */
    private final AppHost host = new AppHost(5000).record(S + "RINGTONE_SET", S + "ERROR");
    private final Application app = host.app;

    @After
    public void tearDown() {
        host.close();
        AudioCacheService.registerCache("ringtone.dat", null);
    }

    // As Audio219012.setSoundFromItem and Podcast27274.setAsRingtone; the copy runs off the main thread.
    private String set(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", "audio");
        intent.putExtra(S + "RINGTONE_TYPE", type);
        app.startService(intent);
        // Waits until a result is recorded, then takes the first one out, so a later call waits
        // for its own. Stripping the prefix leaves RINGTONE_SET or ERROR.
        host.waitFor(() -> !host.received.isEmpty());
        return host.received.remove(0).getAction().substring(S.length());
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        assertEquals("RINGTONE_SET", set(new AudioItem(AudioItem.Type.ASSET, "clip.wav", "Clip", null),
                RingtoneManager.TYPE_RINGTONE));
        // The default ringtone is a MediaStore entry in the shared Ringtones folder that holds the asset's audio.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The asset is read from the audio folder set passes in and the ringtone through the
        // content resolver; equal bytes show the whole file was copied.
        try (InputStream asset = app.getAssets().open("audio/clip.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
        // The first insert is the ringtone's entry. Its columns are joined into one string so a
        // single assertion shows every field: file name, Ringtones/ folder, title, ringtone flag
        // on, alarm flag off.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("clip.wav|Ringtones/|Clip|true|false", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                + "|" + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "|"
                + values.getAsString(MediaStore.MediaColumns.TITLE) + "|"
                + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + "|"
                + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Set again, the same entry is updated.
        assertEquals("RINGTONE_SET", set(new AudioItem(AudioItem.Type.ASSET, "clip.wav", "Clip", null),
                RingtoneManager.TYPE_RINGTONE));
        // Counting inserts across both calls tells an update from a second entry; a new entry
        // would make this 2.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Copies the stream into memory in reads of up to 4096 bytes until read returns -1. It leaves
     * closing to the caller's try-with-resources.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void audioThatCannotBeReadGivesError() throws Exception {
        // Requested as an alarm, so the check that the alarm default stays null covers this call.
        assertEquals("ERROR", set(new AudioItem(AudioItem.Type.FILE, "/none/gone.wav", "Gone", null),
                RingtoneManager.TYPE_ALARM));
        // A remote file the cache has named but not downloaded yet has no audio to copy either.
        String url = "http://127.0.0.1:8089/audio/clip.wav";
        // Binds the cache service and selects ringtone.dat, so getCache returns the map this test
        // fills.
        host.bind(AudioCacheService.class, (String) null).setCurrentFile("ringtone.dat");
        AudioCacheMap map = AudioCacheService.getCache("ringtone.dat");
        // The file is created at the cache's own name for the URL, with 16 zero bytes, so it
        // exists but holds no complete audio. mkdirs is needed because that name may lie in a
        // folder not yet made.
        File partial = new File(map.createFileName(url));
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[16]);
        map.setFileName(url, partial.getPath());
        assertEquals("ERROR", set(new AudioItem(AudioItem.Type.REMOTE_FILE, url, "Remote", null),
                RingtoneManager.TYPE_NOTIFICATION));
        // Neither failed call may leave a MediaStore entry or an alarm default behind.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
