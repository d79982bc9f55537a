package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;                // Toolbar widget.

    /**
     * This reads the same DEFAULT_PLAY_MODE key that PodcastPreferencesFragment edits. It falls
     * back to STREAM when the key is absent, and throws IllegalArgumentException if the stored
     * string is not a PlayerType name.
     */
    public static PlayerType getPlayMode(
            Context context) {

        PlayerType playMode = PlayerType.STREAM;

        // Link with the default settings preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            playMode = PlayerType.valueOf(prefs.getString(
                    "DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.
                            name()));
        }
        return playMode;
    }

	/* ==========================================
      Event Handlers
    ========================================== */

    /*
     * User Preferences activity has been started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must contain podcast_pref_content for the fragment below. The toolbar is
        // optional.
        setContentView(R.layout.podcast_preferences_layout);

        // Create the fragment that will be launched.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Display the toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Without a toolbar, the activity uses whatever action bar the theme gives.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Display the up arrow in the app bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /*
     * One of the options items in the menu has been selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Handle item selection
        switch (itemId) {
            // Finishes, then still falls through to the superclass and returns its result.
            case android.R.id.home:
                // Go back to the activity that called this one.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * PodcastPreferences has been resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * PodcastPreferences is about to start running.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * PodcastPreferences has been stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // AdManager is told on every stop of this activity.
        AdManager.onActivityStopped(this);
    }
}
