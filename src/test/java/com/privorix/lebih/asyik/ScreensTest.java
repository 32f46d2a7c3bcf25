/*
 * Runs the same playback, menu, sharing, download and track-info checks on each screen named in
 * screens(), with one test instance per name and a fresh ScreenRig that close() tears down after
 * every test. The expected rows come from the screen's own string arrays and assets; listed()
 * expands each M3U entry into one row per #EXTINF line. Tests open the screen through the
 * launcher, drive it with the rig's clicks, menus and context menus, and then check views, the
 * bound services, shared preferences, toasts and started intents. openWith writes a saved playlist
 * when the arrays lack a needed row type, and serve() gives remote rows a local HTTP server to
 * reach.
 */
package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.app.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.util.*;

/**
 * The jobs that every screen does alike, each on every screen chosen at its launcher entry. What a screen should
 * list and show comes from its own resources (R.array.AudioNNNNNN_track_*, R.string.AudioNNNNNN_activity_title).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * name = "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each name has to be a screen class in this package, an entry in R.array.screen_classes,
        // and the prefix of that screen's arrays and title string.
        return Arrays.asList(new Object[][] { { "Audio445599" }, { "Audio445606" }, { "Audio445609" }, { "Audio445611" },
                { "Audio445615" }, { "Audio445616" } });
    }

    private final String name;
    /**
     * The rig is made together with the instance, before any test method runs, so its services
     * exist before a screen opens.
     */
    private final ScreenRig rig = new ScreenRig();
    /**
     * The screens keep their REPEAT_MODE and PLAYLIST_MODE choices in this preferences file, and
     * assertMode reads them from here.
     */
    private final SharedPreferences prefs = rig.app.getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", 0);
    /** The titles and descriptions of the rows the screen should list. */
    private final List<String> titles, descriptions;

    public ScreensTest(String name) throws Exception
    {
        this.name = name;
        // These are computed in the constructor, so a missing array or asset fails every test of
        // that screen.
        titles = listed("_track_titles");
        descriptions = listed("_track_descriptions");
    }

    @After
    public void close()
    {
        rig.close();
    }

    /** The screen's array AudioNNNNNN + suffix. */
    private String[] array(String suffix)
    {
        // getIdentifier returns 0 for an unknown name, and getStringArray(0) then throws
        // Resources.NotFoundException.
        return rig.app.getResources().getStringArray(rig.app.getResources().getIdentifier(name + suffix, "array", rig.app.getPackageName()));
    }

    /** The screen's array (AudioNNNNNN + suffix) with an M3U entry's item standing for each track its list file names. */
    private List<String> listed(String suffix) throws Exception
    {
        // The arrays are parallel. types[i] decides whether files[i] is an asset M3U whose tracks
        // replace its row.
        String[] files = array("_track_files"), types = array("_track_types"), entries = array(suffix);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < entries.length; i++)
            if (!types[i].equals("M3U"))
                listed.add(entries[i]);
            else
                try (BufferedReader m3u = new BufferedReader(new InputStreamReader(rig.app.getAssets().open(files[i]))))
                {
                    // Only #EXTINF lines add rows. For example, a line "#EXTINF:5,Tone B" adds
                    // "Tone B" to the titles and the M3U row's own entry to the descriptions,
                    // while path and header lines add nothing.
                    for (String line; (line = m3u.readLine()) != null;)
                        if (line.startsWith("#EXTINF:")) // a track: its title follows the comma
                            listed.add(suffix.equals("_track_titles") ? line.substring(line.indexOf(',') + 1) : entries[i]);
                }
        return listed;
    }

    /** The screen, chosen at its entry in the launcher. */
    private Activity open(Intent extras) throws Exception
    {
        // A screen's position in the launcher is its index in screen_classes, found by its fully
        // qualified class name.
        List<String> screens = Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes));
        return rig.open(screens.indexOf(ScreensTest.class.getPackage().getName() + "." + name), extras);
    }

    private AudioItem item(int position)
    {
        return ((PlaylistAdapter) ((RecyclerView) rig.view(R.id.recycler)).getAdapter()).getItem(position);
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the screen with a row of that type pointed at uri (a saved playlist lists one if the arrays don't); its position. */
    private int openWith(String type, String uri) throws Exception
    {
        // When no array row has the type, a two-track playlist (an asset, then one row of that
        // type) is written under the screen's saved-playlist file name and named playlist_0, so
        // the screen is expected to load it instead of its arrays.
        if (!Arrays.asList(array("_track_types")).contains(type))
            new Playlist.PlaylistFile(new Playlist.PlaylistBuilder(getClass().getPackage().getName() + "." + name, name + "/playlist_0")
                    .addTracks(new String[] { "tone_a.wav", uri }, new String[] { "Tone A", "Other" }, new String[] { "", "Its description" },
                            new String[] { "ASSET", type }).build()).write(rig.app, name + "_playlist.json");
        open(new Intent());
        int row = 0;
        // This finds the first row of the type. If there is none, item() past the end fails the
        // test.
        while (!item(row).type.name().equals(type))
            row++;
        // The found row's uri is replaced with the given one, so a row that came from the arrays
        // also points at the test's server.
        item(row).uri = uri;
        return row;
    }

    /** Chooses Track info on the row; the info dialog's view (Robolectric prepares a managed dialog once: one a test). */
    private View trackInfo(int row)
    {
        rig.contextMenu(row, rig.app.getString(R.string.audio_context_menu_track_info));
        // title_text is looked up to find the dialog that was shown, and getRootView climbs to its
        // whole view so the other fields can be read from it.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void listShowsThePlaylistWithControlsAndTitleAndUpReturnsToTheLauncher() throws Exception
    {
        Activity screen = open(new Intent());
        int title = rig.app.getResources().getIdentifier(name + "_activity_title", "string", rig.app.getPackageName());
        assertEquals(rig.app.getString(title), ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(titles.size(), ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount());
        // Title and description are compared together for each row, so one failure message shows
        // both.
        for (int i = 0; i < titles.size(); i++)
            assertEquals(titles.get(i) + "|" + descriptions.get(i), text(rig.row(i), R.id.row_title) + "|" + text(rig.row(i), R.id.row_description));
        // On opening, the first row is current and nothing plays yet, so the player shows the
        // no_track string.
        assertTrue(rig.row(0).isActivated() && rig.text(R.id.track_title).equals(rig.app.getString(R.string.no_track)));
        // Selecting android.R.id.home is what the action bar's up button does.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playPauseNextPreviousStopAndGoToCurrentTrackUpdateTheControls() throws Exception
    {
        open(new Intent());
        // before playback, next and previous move the current track
        rig.click(R.id.next);
        // Before playback, next and previous only move the activated row.
        assertTrue(rig.row(1).isActivated());
        rig.click(R.id.prev);
        assertTrue(rig.row(0).isActivated());
        rig.click(R.id.play);
        // 0:04 follows from the rig's 4000 ms media duration.
        assertEquals(titles.get(0) + "|0:04", rig.text(R.id.track_title) + "|" + rig.text(R.id.time_total));
        assertTrue(rig.view(R.id.pause).isShown());
        rig.click(R.id.pause);
        assertTrue(rig.audio.isPaused() && rig.view(R.id.play).isShown());
        rig.click(R.id.play);
        assertTrue(rig.audio.isPlaying());
        rig.click(R.id.next);
        assertTrue(titles.get(1).equals(rig.text(R.id.track_title)) && rig.row(1).isActivated());
        rig.click(R.id.prev);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        // Tapping a row starts that track, and run() delivers the resulting service intent.
        rig.row(1).performClick();
        rig.run();
        assertEquals(titles.get(1), rig.text(R.id.track_title));
        assertTrue(rig.menu(R.id.goto_current_track));
        assertEquals(rig.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Stopping hides pause and resets the elapsed time to 0:00.
        rig.menu(R.id.stop);
        assertTrue(rig.audio.isStopped() && rig.view(R.id.pause).getVisibility() == View.GONE);
        assertEquals("0:00", rig.text(R.id.time_current));
    }

    @Test
    public void refreshExpandsAnExpandablePlaylistWithItsProgressAndIsOfferedForNoOther() throws Exception
    {
        open(new Intent());
        // Each screen's playlist manager keeps its own preferences file named after the screen,
        // and STATUS is read from it.
        SharedPreferences manager = rig.app.getSharedPreferences("com.privorix.lebih.asyik." + name + ".PlaylistManager", 0);
        if (!Arrays.asList(array("_track_types")).contains("M3U"))
        {
            // built from the arrays, without the playlist manager
            assertNull(rig.menuItem(R.id.refresh));
            assertNull(manager.getString("STATUS", null));
            return;
        }
        // Choosing refresh puts an action view on the item while the work is queued. After run()
        // the action view is cleared, STATUS reads SAVED, and the list holds the expected rows.
        rig.screen.onOptionsItemSelected(rig.menuItem(R.id.refresh));
        assertNotNull(rig.menuItem(R.id.refresh).getActionView());
        rig.run();
        assertNull(rig.menuItem(R.id.refresh).getActionView());
        assertEquals("SAVED", manager.getString("STATUS", null));
        assertEquals(titles.size(), ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        open(new Intent());
        rig.row(0).performClick();
        rig.run();
        SeekBar bar = rig.view(R.id.seekbar);
        // fromUser is true, as in a drag. 2500 ms of 4000 shows as 0:02, with the seconds cut
        // rather than rounded.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        rig.run();
        assertEquals("4000|2500|2500|0:02", bar.getMax() + "|" + rig.audio.getCurrentPosition() + "|" + bar.getProgress() + "|" + rig.text(R.id.time_current));
    }

    /** The toast, the ticked submenu entry and the stored name of a mode chosen. */
    private void assertMode(int toast, int entry, String key, String mode)
    {
        // The toast is read first, then the menu is prepared to read the tick, then the stored
        // name of the mode.
        assertEquals(rig.app.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(rig.menuItem(entry).isChecked());
        assertEquals(mode, prefs.getString(key, null));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreTickedKeptAndFollowed() throws Exception
    {
        // commit writes synchronously, so the screen reads ALL_TRACKS when it opens.
        prefs.edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        open(new Intent());
        assertTrue(rig.menuItem(R.id.repeat_mode_all).isChecked());
        // repeating all, previous from the first track wraps to the last, next from the last to the first
        rig.click(R.id.prev);
        assertEquals(titles.get(titles.size() - 1), rig.text(R.id.track_title));
        rig.click(R.id.next);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        // the button goes round the repeat modes
        rig.click(R.id.indicator_repeat);
        // The asserted order shows the button cycling ALL_TRACKS, OFF, ONE_TRACK and back to
        // ALL_TRACKS.
        assertMode(R.string.repeat_is_off, R.id.repeat_mode_off, "REPEAT_MODE", "OFF");
        rig.click(R.id.indicator_repeat);
        assertMode(R.string.repeating_current_song, R.id.repeat_mode_single, "REPEAT_MODE", "ONE_TRACK");
        rig.click(R.id.indicator_repeat);
        assertMode(R.string.repeating_all_songs, R.id.repeat_mode_all, "REPEAT_MODE", "ALL_TRACKS");
        // shuffled, next plays every track once before it comes round to the first again
        rig.click(R.id.indicator_shuffle);
        assertMode(R.string.audio_shuffle_is_on, R.id.shuffle_mode_on, "PLAYLIST_MODE", "SHUFFLE");
        Set<String> played = new HashSet<>();
        // The title is recorded after each click. With N tracks and repeat on all, N nexts from
        // the first track visit every track and end on the first again, since a shuffled order
        // starts at the current track.
        for (int i = 0; i < titles.size(); i++, played.add(rig.text(R.id.track_title)))
            rig.click(R.id.next);
        assertEquals(new HashSet<>(titles), played);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        rig.click(R.id.indicator_shuffle);
        assertMode(R.string.audio_shuffle_is_off, R.id.shuffle_mode_off, "PLAYLIST_MODE", "SEQUENTIAL");
        // from the menu; with repeat off, previous stays at the first track (and next goes to the second)
        assertTrue(rig.menu(R.id.shuffle_mode_on) && rig.menuItem(R.id.shuffle_mode_on).isChecked());
        // menu() returns the screen's handled flag, so each && goes on only while the previous
        // selection was handled.
        assertTrue(rig.menu(R.id.shuffle_mode_off) && rig.menu(R.id.repeat_mode_off) && rig.menuItem(R.id.repeat_mode_off).isChecked());
        assertEquals("SEQUENTIAL|OFF", prefs.getString("PLAYLIST_MODE", null) + "|" + prefs.getString("REPEAT_MODE", null));
        // With repeat off, previous stays at the first track, so the next that follows lands on
        // the second.
        rig.click(R.id.prev);
        rig.click(R.id.next);
        assertEquals(titles.get(1), rig.text(R.id.track_title));
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception
    {
        Activity screen = open(new Intent());
        // With nothing playing, share sends the current row's title formatted with listening_to.
        rig.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(rig.app.getString(R.string.listening_to, titles.get(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
        rig.contextMenu(1, rig.app.getString(R.string.audio_context_menu_share));
        sent = shadowOf(screen).getNextStartedActivity();
        // startsWith is used because the context-menu share may add text after the title.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(rig.app.getString(R.string.listening_to, titles.get(1))));
        // while playing, what the service plays
        rig.click(R.id.play);
        // Once playing, share is expected to send the title of the track the service plays.
        rig.menu(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(rig.app.getString(R.string.listening_to, titles.get(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadata() throws Exception
    {
        open(new Intent());
        // the screen opens the asset anew: its data source is known by its offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // With the transform just set, a descriptor is named by its offset, so the source built
        // here from openFd matches the one the screen builds when it opens the same asset, and the
        // metadata added for it reaches the screen's retriever.
        try (AssetFileDescriptor file = rig.app.getAssets().openFd(item(0).uri))
        {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    METADATA_KEY_ARTIST, "The Oscillators");
        }
        View info = trackInfo(0);
        assertEquals(titles.get(0) + "|The Oscillators|" + descriptions.get(0),
                text(info, R.id.title_text) + "|" + text(info, R.id.artist_text) + "|" + text(info, R.id.description_text));
        // No album was added, so the album field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception
    {
        // Removing "7.html" leaves the base URL ending in '/', so the status shows up only if the
        // screen requests 7.html beneath the stream's URL.
        int row = openWith("LIVE_STREAM", rig.serve("/7.html", "<html><body>3,1,10,100,5,128,Artist - Song</body></html>".getBytes("UTF-8")).replace("7.html", ""));
        View info = trackInfo(row);
        String nl = System.getProperty("line.separator");
        // The title field is expected to hold the item title, a blank line, then the song from the
        // status line.
        assertEquals(item(row).title + nl + nl + "Artist - Song|" + item(row).description, text(info, R.id.title_text) + "|" + text(info, R.id.description_text));
        // The numbers 3, 10, 100, 5 and 128 from the served line reappear as listeners, peak,
        // maximum, unique listeners and bitrate.
        assertEquals(String.join(nl, "Stream is online", "Listeners: 3 (5 unique)", "Peak listeners: 10", "Maximum listeners: 100", "Bitrate: 128 kbps"),
                text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamWithoutAStatusPageShowsTheItemOnlyAndTheStreamIsNotAskedAgain() throws Exception
    {
        // A null body makes the server answer 404.
        int row = openWith("LIVE_STREAM", rig.serve("/7.html", null).replace("7.html", ""));
        View info = trackInfo(row);
        assertEquals(item(row).title + "|" + item(row).description, text(info, R.id.title_text) + "|" + text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // A second track info on the same row still leaves one request, so the failed lookup is
        // not repeated.
        trackInfo(row);
        assertEquals(1, rig.requests);
    }

    @Test
    public void trackInfoOfARemoteFileReadsItsMetadataByItsUrl() throws Exception
    {
        String uri = rig.serve("/song.wav", new byte[100]);
        // The data source for the URL with empty headers is what the screen's retriever is
        // expected to get, so the metadata is keyed on it.
        DataSource source = DataSource.toDataSource(uri, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        int row = openWith("REMOTE", uri);
        View info = trackInfo(row);
        // the title is the file's on some screens, the item's on others
        assertEquals("The Oscillators|Tones|2020|" + item(row).description, text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|"
                + text(info, R.id.year_text) + "|" + text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAskForBothPermissionsThenSetIt() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(rig.app.getSystemService(AppOpsManager.class));
        // With WRITE_SETTINGS errored, choosing ringtone has to go through the system settings
        // screen first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity screen = open(new Intent());
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rig.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After the op is allowed, the settings result comes back and storage permission is asked
        // for. Answering with the last request code lets the ringtone be set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        rig.run();
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
        // with both permissions held, the other two are set at once
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_notification_sound));
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_alarm_sound));
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void setAsIsRefusedWithoutStorageForALiveStreamAndAsRingtoneWithoutAPhone() throws Exception
    {
        shadowOf(rig.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PHONE_TYPE_NONE is checked at the end: the ringtone entry must be absent.
        shadowOf(rig.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open(new Intent());
        String alarm = rig.app.getString(R.string.audio_context_menu_alarm_sound), sound = rig.app.getString(R.string.alarm_sound);
        // With storage unmounted, setting an alarm sound is refused with a toast that names
        // alarm_sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        rig.contextMenu(0, alarm);
        assertEquals(rig.app.getString(R.string.unable_to_set_no_external_storage, sound), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only live-stream rows are tried here, each expecting the live-stream refusal.
        for (int i = 0; i < ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount(); i++)
            if (item(i).type.isLiveStream())
            {
                rig.contextMenu(i, alarm);
                assertEquals(rig.app.getString(R.string.unable_to_set_live_stream, sound), ShadowToast.getTextOfLatestToast());
            }
        // without a phone radio there is no ringtone to set
        assertFalse(rig.contextMenu(0, null).contains(rig.app.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void aRemoteTrackDownloadsIsDeletedAndDownloadsAndPlaysFromTheContextMenuAndIsSynced() throws Exception
    {
        // A 6000-byte body lets the test check the downloaded file's length.
        String uri = rig.serve("/song.wav", new byte[6000]);
        int remote = openWith("REMOTE", uri);
        // The '|' framing makes only a whole "download" entry count, not a longer title that
        // starts with the same words.
        String download = rig.app.getString(R.string.audio_context_menu_download);
        // offered for a remote file only (not for an asset or a live stream)
        for (int i = ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount() - 1; i >= 0; i--)
            assertEquals(item(i).isDownloadable(), ("|" + rig.contextMenu(i, null)).contains("|" + download + "|"));
        rig.contextMenu(remote, download);
        assertTrue(rig.cache.isDownloaded(uri) && new File(rig.cache.getFilePath(uri)).length() == 6000);
        rig.contextMenu(remote, rig.app.getString(R.string.audio_context_menu_delete_download));
        assertFalse(rig.cache.isDownloaded(uri) || new File(rig.cache.getFilePath(uri)).exists());
        rig.contextMenu(remote, rig.app.getString(R.string.audio_context_menu_download_and_play));
        // Download and play has to finish the download, start playback and make that row current.
        assertTrue(rig.cache.isDownloaded(uri) && rig.audio.isPlaying() && rig.row(remote).isActivated());
        // coming back, the cache sync clears the flag of a file that is gone
        new File(rig.cache.getFilePath(uri)).delete();
        // The file is deleted behind the cache's back, and the restart's sync is expected to clear
        // its flag.
        rig.restart();
        assertFalse(rig.cache.isDownloaded(uri));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnce() throws Exception
    {
        // The extra names track 1, and opening the screen plays it at once.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(rig.audio.isPlaying() && rig.row(1).isActivated());
        assertEquals(titles.get(1), rig.text(R.id.track_title));
        // recreated (a rotation), the screen does not start that track again
        rig.click(R.id.next);
        // Next moves to track 2 before the recreate. Playback staying on 2 shows the extra is not
        // applied again.
        rig.recreate();
        assertTrue(rig.audio.isPlaying() && rig.row(2).isActivated());
        assertEquals(titles.get(2), rig.text(R.id.track_title));
    }
}
