/*
 * Opens the launcher MainActivity and checks that its list shows one title per screen, in the
 * order of the screens array, and that clicking each row starts that screen's activity.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void listsTheScreensByTitleAndOpensTheChosenOne()
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        // The two arrays line up by index: titles[i] is the text of row i and screens[i] the
        // activity its click starts.
        Class<?>[] screens = { Audio445599.class, Audio445606.class, Audio445609.class, Audio445611.class, Audio445615.class, Audio445616.class };
        int[] titles = { R.string.Audio445599_activity_title, R.string.Audio445606_activity_title, R.string.Audio445609_activity_title,
                R.string.Audio445611_activity_title, R.string.Audio445615_activity_title, R.string.Audio445616_activity_title };
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++)
        {
            assertEquals(launcher.getString(titles[i]), list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            // Each click leaves one started activity, taken here so the next row's check sees only
            // its own.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
