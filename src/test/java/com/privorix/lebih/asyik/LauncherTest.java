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
        String[] classes = launcher.getResources().getStringArray(R.array.screen_classes);
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++)
        {
            assertEquals(launcher.getString(launcher.getResources().getIdentifier(classes[i].substring(classes[i].lastIndexOf('.') + 1) + "_activity_title", "string", launcher.getPackageName())), list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
