/*
 * Drives one app screen end to end in Robolectric tests. The constructor wires the two bound
 * services and makes playback and background tasks synchronous, and open() picks a launcher entry
 * and builds whatever screen that entry starts. The action helpers click, menu and contextMenu
 * each end with run(), which idles the main looper and dispatches queued service starts until none
 * are left. close() must be called after each test to destroy the screen and services, drop the
 * in-memory cache and stop the HTTP server that serve() may have created.
 */
package com.privorix.lebih.asyik;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Opens a screen as the launcher does, with the app's services running under Robolectric: the screen
 * binds the real AudioService and AudioCacheService, and every service intent started is handed to its
 * service (IntentServices run their onHandleIntent). Tracks play for 4 s; AsyncTasks run at once.
 */
final class ScreenRig
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are created once per rig, before any screen opens, so the binders registered
     * in the constructor already exist.
     */
    private final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    final AudioService audio = audioController.get();
    final AudioCacheService cache = cacheController.get();
    /**
     * This stays null until open(); close() checks for that, so a test that never opens a screen
     * still tears down cleanly.
     */
    private ActivityController<? extends Activity> controller;
    Activity screen;
    /**
     * These are the intents registered for binding, kept so run() can tell a bind apart from a
     * real start.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private HttpServer server;

    ScreenRig()
    {
        // Running every AsyncTask's work on the calling thread means results are in place as soon
        // as the caller's action returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 4000 ms duration and no preparation delay, which is why
        // screens show a total of 0:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The audio service is registered for the START action with no data, the cache service by
        // its component alone. A bind matches only when its action, data and component match one
        // of these intents.
        bind(new Intent("com.privorix.lebih.asyik.audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, Service service)
    {
        binds.add(new Intent.FilterComparison(intent));
        // onBind is called once here, and every matching bindService gets this binder, so the
        // screen talks to the same audio and cache objects the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The launcher's entry at position, chosen in the launcher and opened with the intent it starts. */
    Activity open(int position) throws Exception
    {
        return open(position, new Intent());
    }

    /** As open(position), the intent given the extras of extras (as another app would add them). */
    Activity open(int position, Intent extras) throws Exception
    {
        // setupActivity brings the launcher to resumed. Clicking its list records the activity it
        // would start instead of launching it.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcher.getListView()).performItemClick(position);
        // putExtras copies the extras carried by the extras intent, so an empty Intent adds
        // nothing.
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        // The class of the started component is loaded by name and built with the launcher's own
        // intent. setup().visible() runs create through resume and attaches the window, so isShown
        // checks work.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        screen = controller.setup().visible().get();
        run();
        return screen;
    }

    /** Stops the screen and starts it again, as leaving it and coming back does. */
    void restart()
    {
        // The calls follow leaving and returning: pause and stop, then restart, start and resume.
        controller.pause().stop().restart().start().resume();
        run();
    }

    /** Recreates the screen, as a rotation does. */
    void recreate()
    {
        // recreate builds a new activity instance. screen is reassigned so that view() and the
        // other helpers read from the new one.
        screen = controller.recreate().get();
        run();
    }

    /** Ends the screen and the services, so that no receiver or cache of theirs outlives the test. */
    void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null); // as a new process, which starts with no cache in memory
        // Idling after the destroys lets main-thread work posted during teardown run before the
        // next test starts.
        shadowOf(getMainLooper()).idle();
        if (server != null)
            server.stop(0);
    }

    /** How many requests the server of serve() has answered. */
    volatile int requests;

    /** Serves the body (null: a 404) at path from an HTTP server on 127.0.0.1, which close() stops; the URL of path. */
    String serve(String path, byte[] body) throws IOException
    {
        // One server serves the whole rig. Later calls only add paths to it, so every URL shares
        // one port.
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            // This counts exchanges on all paths together. It is volatile because the handler runs
            // on the server's own thread.
            requests++;
            // A length of -1 means no body follows, which is what the 404 case needs.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null)
                exchange.getResponseBody().write(body);
            // Closing the exchange completes the response even when no body was written.
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands every started service intent to its service until none is left. */
    void run()
    {
        // The first idle lets the screen post and issue its startService calls before the loop
        // reads them.
        shadowOf(getMainLooper()).idle();
        // Each started intent is taken once. After it is handled the looper is idled again, so
        // anything the service started or posted is queued before the next read.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle())
        {
            String name = intent.getComponent().getClassName();
            if (binds.contains(new Intent.FilterComparison(intent)))
                continue; // Robolectric lists a bind among the started services
            // The bound instances get onStartCommand directly with flags 0 and startId 1, so the
            // state a test inspects is the state the screen's binder reaches.
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, 1);
            else
                try
                {
                    // Any other component is treated as an IntentService. Each intent gets a fresh
                    // instance, and handleIntent runs its onHandleIntent on this thread.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
                }
                catch (ClassNotFoundException e)
                {
                    // A started component whose class cannot be loaded fails the test.
                    throw new AssertionError(e);
                }
        }
    }

    <V extends View> V view(int id)
    {
        // The generic return type lets callers assign the view without a cast. A wrong target type
        // fails with ClassCastException at that assignment.
        return screen.findViewById(id);
    }

    String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view and lets the services do their work. */
    void click(int id)
    {
        view(id).performClick();
        run();
    }

    /** Chooses an options-menu item (also one in a submenu) as the toolbar's menu holds it. */
    boolean menu(int id)
    {
        // findItem also searches submenus, so a mode entry inside a submenu is found by its id.
        MenuItem item = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
        boolean handled = screen.onOptionsItemSelected(item);
        run();
        return handled;
    }

    MenuItem menuItem(int id)
    {
        // onPrepareOptionsMenu runs first so that checked states and visibility match the screen's
        // current modes. findItem gives null for an item the menu does not hold.
        screen.onPrepareOptionsMenu(((Toolbar) view(R.id.toolbar)).getMenu());
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The row of the playlist's list at position. */
    View row(int position)
    {
        RecyclerView list = view(R.id.recycler);
        // The RecyclerView has no child rows until it is measured and laid out. A 480 by 2000 box
        // lays out the rows the tests reach, and a position that gets no holder makes the next
        // line throw NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and chooses the context-menu entry with that title (null: none chosen); the entries' titles. */
    String contextMenu(int position, String choice)
    {
        // The long press opens the context dialog, and idling lets it show before getLatestDialog
        // reads it.
        row(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        StringBuilder titles = new StringBuilder();
        // Each title is followed by '|', so two entries A and B give "A|B|". Callers put a '|' in
        // front and search for "|title|" to match whole entries only.
        for (int i = 0; i < entries.getCount(); i++)
        {
            String title = entries.getItemAtPosition(i).toString();
            titles.append(title).append('|');
            if (title.equals(choice))
            {
                // On a match the entry is clicked, the services run, and only the chosen title is
                // returned.
                shadowOf(entries).performItemClick(i);
                run();
                return title;
            }
        }
        // When nothing matches, including a null choice, the dialog is dismissed so the next long
        // press opens a fresh one.
        dialog.dismiss();
        return titles.toString();
    }
}
