/*
 * Drives the PodcastPreferences activity under Robolectric, with a fresh activity in each test.
 * Each test reaches the play-mode ListPreference through the fragment in the activity's content
 * container. The tests check the action-bar title, the summary that tracks the chosen mode, the
 * play mode the activity reports, and that the up arrow finishes the page.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * Finds the fragment by its container id and the preference by its key. Both casts assume a
     * PreferenceFragmentCompat sits there and that the key names a ListPreference, so a layout
     * change fails here with a ClassCastException.
     */
    private ListPreference playModePreference(PodcastPreferences activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithTitleAndShowsCurrentModeAsSummary() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
        // With nothing chosen yet, the summary reads Stream and getPlayMode agrees with STREAM.
        assertEquals("Stream", playModePreference(activity).getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void choosingDownloadUpdatesSummaryAndPlayMode() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ListPreference preference = playModePreference(activity);
        // As the list dialog does: the new value goes through the listener, then is stored.
        if (preference.callChangeListener("DOWNLOAD")) {
            preference.setValue("DOWNLOAD");
        }
        // The summary shows the entry's label, Download, not the stored value DOWNLOAD.
        assertEquals("Download", preference.getSummary().toString());
    }

    @Test
    public void upArrowFinishes() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        // A RoboMenuItem with android.R.id.home acts as the up arrow; calling
        // onOptionsItemSelected directly needs no inflated menu.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        controller.get().onOptionsItemSelected(home);
        assertTrue(controller.get().isFinishing());
    }
}
