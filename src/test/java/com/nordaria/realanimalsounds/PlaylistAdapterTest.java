/*
 * Builds a PlaylistAdapter over a three-track list inside a bare activity that takes both listener
 * roles. It lays the RecyclerView out so that its rows exist, then checks a row's text and which
 * row is activated. It also checks that a tap and a long press reach the listener with the row's
 * adapter position. The context menu that the listener fills is shown as a dialog, and choosing
 * its item lands in the activity's onContextItemSelected.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** A screen's part: it takes the taps, fills the context menu and gets the chosen item. */
    public static class Screen extends Activity
            implements PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {
        /**
         * -1 means that nothing has arrived yet, so an assertion of position 2 cannot pass by
         * default.
         */
        int tapped = -1;
        int menuFor = -1;
        MenuItem chosen;

        @Override
        public void onItemClick(int position) {
            tapped = position;
        }

        @Override
        public void onCreateAudioContextMenu(ContextMenu menu, int position) {
            menuFor = position;
            // Group 1 is what the test reads back from the chosen item, which shows that the item
            // added here is the one that got selected.
            menu.add(1, 1, 0, "Ringtone");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            chosen = item;
            return true;
        }
    }

    @Test
    public void aTapGivesTheRowAndALongPressItsContextMenu() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Playlist playlist = new Playlist();
        for (String name : new String[] {"Cow", "Pig", "Sheep"})
            playlist.tracks.add(new AudioItem(name.toLowerCase() + ".wav", name, null, AudioItem.TrackType.ASSET));
        // Index 1 makes Pig the current track, so only row 1 is expected to be activated.
        playlist.setCurrentIndex(1);
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, android.R.layout.simple_list_item_1));
        screen.setContentView(list);
        // A RecyclerView creates no view holders until it is measured and laid out; 800 px of
        // height holds all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Sheep", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertFalse(row.isActivated());

        row.performClick();
        assertEquals(2, screen.tapped);

        assertTrue(row.performLongClick());
        assertEquals(2, screen.menuFor);
        // The long press shows the menu as an AlertDialog; clicking its item 0 picks the
        // "Ringtone" entry added above.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(1, screen.chosen.getGroupId());
    }
}
