/*
 * Launches through a new Host and lays out the list. It compares the action bar title with its
 * string resource, and each row's title text with the titles array in order. It then checks that
 * the launch bound at least one service.
 */
package com.garvevik.crying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in its host: launches Audio74468 and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launchShowsTitleAndOneRowPerSound() {
        Audio74468 activity = new Host().launch();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A RecyclerView creates its view holders only when laid out, so without this
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        // The titles array sets both the expected row count and each expected text.
        String[] titles = activity.getResources().getStringArray(R.array.Audio74468_track_titles);

        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.Audio74468_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.track_row_title);
            System.out.println("  " + (i + 1) + ". " + title.getText());
            assertEquals(titles[i], title.getText().toString());
        }
        assertTrue(Shadows.shadowOf(activity.getApplication()).getBoundServiceConnections().size() > 0);
    }
}
