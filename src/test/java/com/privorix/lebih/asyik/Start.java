/*
 * Runs the launcher through Robolectric's setupActivity so it is created and resumed, then prints
 * each of its ListView entries by position. Only when the screen property is given does it go on
 * to ScreenRig, whose returned activity has its window's view tree walked by print.
 */
package com.privorix.lebih.asyik;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not part of the test suite): opens the launcher and
 * prints what it shows; with -Dscreen=N it then chooses the N-th entry and prints the texts the screen shows.
 * Run: mvn -B -q test -Dtest=Start [-Dscreen=0]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        System.out.println("Launcher:");
        // Each entry is printed as the adapter item's string form, so the index printed here is
        // the N to pass as -Dscreen.
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + i + ": " + list.getItemAtPosition(i));
        // Without the property the run ends after the launcher list. A value such as "2" is parsed
        // as entry 2, and a non-number throws NumberFormatException and fails the run.
        String screen = System.getProperty("screen");
        if (screen == null)
            return;
        // chosen as the launcher chooses it, with the app's services running (ScreenRig)
        Activity activity = new ScreenRig().open(Integer.parseInt(screen));
        System.out.println(activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first, printing a view before its children and children in index order,
     * so texts come out in layout order.
     */
    private static void print(View view)
    {
        // Buttons and other TextView subclasses print too. isShown also skips views whose
        // ancestors are hidden, and empty texts are dropped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
