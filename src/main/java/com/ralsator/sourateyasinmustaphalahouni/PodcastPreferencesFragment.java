package com.ralsator.sourateyasinmustaphalahouni;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Shows the preference screen and keeps each list preference's summary equal to its current entry.
 */
public class PodcastPreferencesFragment extends
        PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    private ListPreference defaultPlayModePref;
    /* ==========================================
          Event Handlers
   ========================================== */

    /**
     * Inflates the preference screen and attaches it to the preference manager.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Read in the contents of the XML preferences file.
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The key must match the one read in PodcastPreferences.getPlayMode, and the cast needs
        // that preference to be a ListPreference.
        defaultPlayModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Unregistered here to pair with the registration in onResume, so no change callbacks
        // arrive while paused.
        super.onPause();
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        // defaultPlayModePref is assigned in onCreatePreferences(), which must run before this or the summary update
        // below fails.
        super.onResume();

        // Set the summary text for the play mode preference.
        defaultPlayModePref.setSummary(defaultPlayModePref.getEntry().toString());

        // Register this class as the listener for preference changes.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

    }

    /*
     * The shared preferences have been changed. Find out which one and
     * update its contents on screen.
     *
     * @param preferences The shared preferences.
     * @param key The identifier of the preference that was changed.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences preferences,
            final String key) {

        // Display the new value if one of the list preferences have been changed.
        final Preference pref = findPreference(key);
        // Other preference types are ignored. So are keys not on this screen, because instanceof
        // is false for null.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
