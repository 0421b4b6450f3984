/*
 * Launches the start screen and checks that it lists three entries. Each entry is then opened, and
 * its title and first three row titles are compared with a table. Pressing Up must start
 * MainActivity and finish the screen.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startScreenOpensEachScreenWithItsTracksAndUpReturns() throws Exception {
        Host host = new Host();
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        // One row per start-list entry, in list order: the screen title first, then the titles of
        // rows 0 to 2.
        String[][] expected = {
                {"Songs", "Morning Tone", "Noon Tone", "Evening Tone"},
                {"Remixes", "Low Remix", "Middle Remix", "High Remix"},
                {"Mixtape", "Dusk Tone", "Night Tone", "Dawn Tone"}};
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            Activity screen = host.openScreen(start, i);
            assertEquals(expected[i][0], screen.getTitle().toString());
            // Only rows 0 to 2 are read, so a screen with more rows still passes.
            RecyclerView rows = Host.rows(screen);
            for (int row = 0; row < 3; row++) {
                TextView title = (TextView) rows.getChildAt(row).findViewById(R.id.row_title);
                assertEquals(expected[i][row + 1], title.getText().toString());
            }

            // A menu item with android.R.id.home acts as the action bar's Up button. The screen
            // must report it handled.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
