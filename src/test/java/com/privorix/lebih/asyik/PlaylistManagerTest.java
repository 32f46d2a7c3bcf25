/*
 * Runs every test once per manager class; actions, broadcasts and the preferences file all take
 * their names from prefix, derived from the class's simple name. start() queues commands in the
 * order a screen would send them, and run() handles the whole batch and returns the broadcasts
 * heard, already trimmed to action and status, clearing them for the next batch. The stored status
 * is read back from SharedPreferences after each batch. Every test begins with FILE holding a
 * freshly written two-track playlist.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The six playlist managers share one shape: each action with the status it stores and the
 * broadcast it sends. The manager's worker looper is held, so a test queues intents as the screens
 * send them and then lets the worker run them in order.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra names are the same for every manager, without the per-manager part of prefix.
     */
    private static final String EXTRA = "com.privorix.lebih.asyik.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        // "{0}" puts the manager class into each parameterized test's name.
        return Arrays.asList(new Object[][]{{Audio445599_PlaylistManager.class}, {Audio445606_PlaylistManager.class},
                {Audio445609_PlaylistManager.class}, {Audio445611_PlaylistManager.class},
                {Audio445615_PlaylistManager.class}, {Audio445616_PlaylistManager.class}});
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> managerClass;
    /** e.g. "com.privorix.lebih.asyik.Audio445599.PlaylistManager." */
    private final String prefix;
    private final List<String> received = new ArrayList<>();
    private ServiceController<? extends IntentService> controller;
    private Looper worker;
    private int startId;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass)
    {
        this.managerClass = managerClass;
        // The first 11 characters of the simple name, e.g. "Audio445611" from
        // "Audio445611_PlaylistManager".
        prefix = "com.privorix.lebih.asyik." + managerClass.getSimpleName().substring(0, 11) + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops prefix and the 10 characters of "broadcast.", so a not-loaded broadcast
                // with status STALE is stored as "PLAYLIST_NOT_LOADED STALE".
                received.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        controller = Robolectric.buildService(managerClass).create();
        // mServiceLooper is IntentService's private worker looper, so it is read by reflection.
        worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // While paused, handled intents wait in the worker's queue until run().
        shadowOf(worker).pause();
        // FILE is written just before each test with a current timestamp, so the first LOAD finds
        // it fresh.
        new Playlist.PlaylistFile(tones(1)).write(context, FILE);
    }

    @After
    public void tearDown()
    {
        // The worker is let run again before destroy shuts the service down.
        shadowOf(worker).unPause();
        controller.destroy();
    }

    /** count of two tone tracks, as the 99 screen's playlist. */
    private static Playlist tones(int count)
    {
        return new Playlist.PlaylistBuilder("com.privorix.lebih.asyik.Audio445599", "tones")
                .addTracks(new String[]{"tone_a.wav", "tone_b.wav"}, new String[]{"A", "B"}, new String[]{"", ""},
                        new String[]{"ASSET", "ASSET"}).build();
    }

    private void start(String action, Object... extras)
    {
        // e.g. start("LOAD", "FILENAME", FILE) sends prefix + "action.LOAD" with the string extra
        // EXTRA + "FILENAME".
        Intent intent = new Intent(prefix + "action." + action, null, context, managerClass);
        // Extras come as name, value pairs; an odd count indexes past the end of the array.
        for (int i = 0; i < extras.length; i += 2)
        {
            Object value = extras[i + 1];
            // The value's class picks the putExtra overload; anything not a String, Long or
            // Integer is cast to Boolean and throws ClassCastException if it is not one.
            if (value instanceof String)
                intent.putExtra(EXTRA + extras[i], (String) value);
            else if (value instanceof Long)
                intent.putExtra(EXTRA + extras[i], (Long) value);
            else if (value instanceof Integer)
                intent.putExtra(EXTRA + extras[i], (Integer) value);
            else
                intent.putExtra(EXTRA + extras[i], (Boolean) value);
        }
        // Each command gets a new start id, counting up from 1 within the test.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Lets the worker handle what is queued, then delivers the broadcasts. */
    private List<String> run()
    {
        // The worker runs first, so every queued intent is handled in order and its broadcasts
        // sent; the main looper then delivers them.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(received);
        received.clear();
        return result;
    }

    private void write(String text) throws Exception
    {
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private String status()
    {
        // The preferences file is named by prefix without its trailing dot, e.g.
        // "com.privorix.lebih.asyik.Audio445599.PlaylistManager", and the key is "STATUS".
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void loadsAFreshFileAndReportsStaleMissingAndUnreadableOnes() throws Exception
    {
        start("LOAD", "FILENAME", FILE);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run());
        assertEquals("FRESH", status());

        // The same file, saved long ago.
        String json = new String(Files.readAllBytes(context.getFileStreamPath(FILE).toPath()), "UTF-8");
        // Timestamp 1 makes the file look saved long ago while the content stays valid; only the
        // first "timestamp" number is rewritten.
        write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1"));
        start("LOAD", "FILENAME", FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run());
        assertEquals("STALE", status());
        // MAX_AGE_MILLISECS is sent as a long; with 0 the same stale file loads, so 0 lifts the
        // age limit.
        start("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run());

        start("LOAD", "FILENAME", "missing.json");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run());
        assertEquals("NOT_FOUND", status());

        // Text that cannot be parsed as a playlist.
        write("not a playlist");
        start("LOAD", "FILENAME", FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run());
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandsSavesAndHandsTheExpandedPlaylistToTheService() throws Exception
    {
        // An AudioService holding a playlist is up, so the manager's results reach it.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Playlist playing = tones(1);
        audio.get().setPlaylist(playing);
        new Playlist.PlaylistBuilder(context); // as a screen does first: the context for asset M3U files
        start("LOAD", "FILENAME", FILE);
        // The resource ids go as Integer extras and SAVE_AFTER_EXPANDING as a Boolean; FILENAME is
        // where the expanded playlist is saved.
        start("EXPAND", "FILES_RES_ID", R.array.Audio445599_track_files, "TITLES_RES_ID", R.array.Audio445599_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio445599_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio445599_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
        // One batch: the load, the expand, then the save the expand asked for.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run());
        assertEquals("SAVED", status());
        // The M3U entry of the arrays became its tracks, in the saved file and in the service.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.open(context, FILE);
        int entries = context.getResources().getStringArray(R.array.Audio445599_track_files).length;
        // More tracks than array entries shows that an entry was replaced by several tracks.
        assertTrue(saved.toPlaylist(context).size() > entries);
        assertTrue(saved.toPlaylist(context).isEqualTo(audio.get().getPlaylist()));
        audio.destroy();

        start("SAVE", "FILENAME", "copy.json");
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run());
        assertEquals("SAVED", status());
        // An empty filename makes the save fail, reported through ERROR with ERROR_SAVING.
        start("SAVE", "FILENAME", "");
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run());
    }

    @Test
    public void cancelCoversTheQueuedWorkOnceAndDoesNotStick()
    {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Playlist playing = tones(2);
        audio.get().setPlaylist(playing);
        start("LOAD", "FILENAME", FILE);
        run();
        Playlist loaded = audio.get().getPlaylist();
        // LOAD, EXPAND and then CANCEL are all queued before the held worker runs.
        start("LOAD", "FILENAME", FILE);
        start("EXPAND", "FILES_RES_ID", R.array.Audio445599_track_files, "TITLES_RES_ID", R.array.Audio445599_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio445599_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio445599_track_types);
        start("CANCEL");
        // Both queued jobs report cancelled, in queue order; the later one leaves its status in
        // the preferences.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), run());
        assertEquals("CANCELLED_EXPANDING", status());
        // The service was told of the first load only, not of the cancelled one.
        assertSame(loaded, audio.get().getPlaylist());

        // A LOAD after the cancelled batch loads normally, so the cancel has not stuck.
        start("LOAD", "FILENAME", FILE);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run());
        assertEquals("FRESH", status());
        audio.destroy();
    }
}
