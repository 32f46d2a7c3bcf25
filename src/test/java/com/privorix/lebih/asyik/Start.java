package com.privorix.lebih.asyik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + i + ": " + list.getItemAtPosition(i));
        String screen = System.getProperty("screen");
        if (screen == null)
            return;
        shadowOf(list).performItemClick(Integer.parseInt(screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(type.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
