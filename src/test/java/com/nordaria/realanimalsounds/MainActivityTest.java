/*
 * Checks that the launcher list shows exactly the seven sound screens, in order. Each row's text
 * must equal that screen's "<screen>_activity_title" string, and tapping the row must start the
 * activity class of the same name in the app's package. Each tap's intent is taken from the
 * activity's shadow right after the click, so the rows are checked one by one.
 */
package com.nordaria.realanimalsounds;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSevenScreensAndOpensTheTappedOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = {"Audio55857", "Audio55859", "Audio55861", "Audio55864", "Audio55865", "Audio55866", "Audio55867"};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            // getIdentifier resolves the title string by name; a screen with no such string gives
            // 0, and getString then throws.
            int title = activity.getResources().getIdentifier(screens[i] + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("com.nordaria.realanimalsounds." + screens[i], started.getComponent().getClassName());
        }
    }
}
