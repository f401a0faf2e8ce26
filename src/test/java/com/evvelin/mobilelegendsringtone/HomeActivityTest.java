/*
 * Drives the home screen under Robolectric. Its list must show four section titles followed by the
 * store entry. A click on a section starts that section's activity, and a click on the store entry
 * starts a VIEW intent. Up navigation works from a section back to HomeActivity, but the home
 * screen itself offers none.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Test
    public void listsTheFourSectionsAndTheStoreLinkAndOpensTheChosenOne()
    {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView)home.findViewById(R.id.home_list);
        // There are five rows: the four sections at positions 0 to 3 and the store entry at 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio372122_activity_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.Audio372125_activity_title), list.getAdapter().getItem(1));
        assertEquals(home.getString(R.string.Market268241_title), list.getAdapter().getItem(4));

        // performItemClick with a null view only runs the list's item-click listener. Position 2
        // is the third section.
        list.performItemClick(null, 2, 2);
        // getNextStartedActivity removes the recorded intent as it returns it, so each check sees
        // only the intent started by the click just before.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getPackageName() + ".Audio372127", started.getComponent().getClassName());

        list.performItemClick(null, 4, 4);
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.evvelin.mobilelegendsringtone", started.getDataString());
    }

    @Test
    public void upLeadsFromASectionBackToTheLauncherWhichHasNoUp()
    {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The launcher has no reachable parent, so clicking Home is left unhandled and
        // clickMenuItem returns false.
        assertFalse(new AndromoActivity.ParentChecker().isReachable(home, "material"));
        assertFalse(shadowOf(home).clickMenuItem(android.R.id.home));

        Audio372128 section = new AndroidHost().open(3, Audio372128.class).get();
        assertTrue(new AndromoActivity.ParentChecker().isReachable(section, "material"));
        assertEquals(section.getString(R.string.Audio372128_activity_title), section.getTitle().toString());
        // Handling Up on a section does two things, which the next two assertions check: it starts
        // HomeActivity and it finishes the section.
        assertTrue(shadowOf(section).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());
        assertTrue(section.isFinishing());
    }
}
