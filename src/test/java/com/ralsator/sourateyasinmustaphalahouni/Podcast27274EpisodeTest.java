package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27274_Episode as a user reaches and runs it, through the real services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27274EpisodeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Podcast27274Test.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Podcast27274Test.stopServer();
    }

    private Podcast27274Test.Services services;
    private Podcast27274_Episode episode;

    @Before
    public void setUp() {
        services = new Podcast27274Test.Services();
    }

    @After
    public void tearDown() {
        services.close();
    }

    /** Opens the list, taps the row and opens the episode page the tap asked for. */
    private Podcast27274_Episode open(int row) throws Exception {
        Podcast27274 list = services.openList();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        episode = services.open(Podcast27274_Episode.class, intent);
        return episode;
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisode() throws Exception {
        open(1);
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("The second episode.", text(R.id.description_text));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("2024"));
    }
}
