package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs every screen does alike, on each screen opened from its launcher entry. What a screen lists and
 * shows comes from its own resources (R.array.AudioNNNNNN_track_*, R.string.AudioNNNNNN_activity_title).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "Audio445599" }, { "Audio445606" }, { "Audio445611" }, { "Audio445615" },
                { "Audio445616" } });
    }

    private final String name;
    private final ScreenRig rig = new ScreenRig();
    private HttpServer server;

    public ScreensTest(String name)
    {
        this.name = name;
    }

    @After
    public void close()
    {
        rig.close();
        if (server != null)
            server.stop(0);
    }

    /** The screen, chosen at its entry in the launcher. */
    private Activity open(Intent extras) throws Exception
    {
        String[] screens = rig.app.getResources().getStringArray(R.array.screen_classes);
        return rig.open(Arrays.asList(screens).indexOf("com.privorix.lebih.asyik." + name), extras);
    }

    private Activity open() throws Exception
    {
        return open(new Intent());
    }

    private String[] array(String suffix)
    {
        return rig.app.getResources().getStringArray(rig.app.getResources().getIdentifier(name + suffix, "array", rig.app.getPackageName()));
    }

    /** What the screen lists, by the array named (titles or descriptions): an M3U entry stands for the tracks its file names. */
    private List<String> listed(String array) throws Exception
    {
        String[] files = array("_track_files"), types = array("_track_types"), entries = array(array);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < entries.length; i++)
        {
            if (!types[i].equals("M3U"))
                listed.add(entries[i]);
            else
                try (BufferedReader m3u = new BufferedReader(new InputStreamReader(rig.app.getAssets().open(files[i]))))
                {
                    for (String line; (line = m3u.readLine()) != null;)
                        if (line.startsWith("#EXTINF:"))
                            listed.add(array.equals("_track_titles") ? line.substring(line.indexOf(',') + 1) : entries[i]);
                }
        }
        return listed;
    }

    private List<String> titles() throws Exception
    {
        return listed("_track_titles");
    }

    private AudioItem item(int position)
    {
        return ((PlaylistAdapter) ((RecyclerView) rig.view(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String rowText(int position, int id)
    {
        return ((TextView) rig.row(position).findViewById(id)).getText().toString();
    }

    private String listeningTo(int position) throws Exception
    {
        return rig.app.getString(R.string.listening_to, titles().get(position));
    }

    @Test
    public void listShowsThePlaylistWithControlsAndTitleAndUpReturnsToTheLauncher() throws Exception
    {
        Activity screen = open();
        int title = rig.app.getResources().getIdentifier(name + "_activity_title", "string", rig.app.getPackageName());
        assertEquals(rig.app.getString(title), ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        List<String> titles = titles(), descriptions = listed("_track_descriptions");
        assertEquals(titles.size(), ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.size(); i++)
            assertEquals(titles.get(i) + "|" + descriptions.get(i), rowText(i, R.id.row_title) + "|" + rowText(i, R.id.row_description));
        assertTrue(rig.row(0).isActivated());
        assertEquals(rig.app.getString(R.string.no_track), rig.text(R.id.track_title));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playPauseNextPreviousAndStopUpdateTheControls() throws Exception
    {
        open();
        List<String> titles = titles();
        // before playback, next and previous move the current track
        rig.click(R.id.next);
        assertTrue(rig.row(1).isActivated());
        rig.click(R.id.prev);
        assertTrue(rig.row(0).isActivated());
        rig.click(R.id.play);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        assertEquals("0:04", rig.text(R.id.time_total));
        assertEquals(View.VISIBLE, rig.view(R.id.pause).getVisibility());
        rig.click(R.id.pause);
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, rig.view(R.id.play).getVisibility());
        rig.click(R.id.play);
        assertTrue(rig.audio.isPlaying());
        rig.click(R.id.next);
        assertEquals(titles.get(1), rig.text(R.id.track_title));
        assertTrue(rig.row(1).isActivated());
        rig.click(R.id.prev);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        rig.row(1).performClick();
        rig.run();
        assertEquals(titles.get(1), rig.text(R.id.track_title));
        rig.menu(R.id.stop);
        assertTrue(rig.audio.isStopped());
        assertEquals(View.GONE, rig.view(R.id.pause).getVisibility());
        assertEquals("0:00", rig.text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        open();
        rig.row(0).performClick();
        rig.run();
        SeekBar bar = rig.view(R.id.seekbar);
        assertEquals(4000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        rig.run();
        assertEquals(2500, rig.audio.getCurrentPosition());
        assertEquals("0:02", rig.text(R.id.time_current));
    }

    /** The toast, the ticked submenu entry and the stored name of a mode chosen. */
    private void assertMode(int toast, int entry, String key, String mode)
    {
        assertEquals(rig.app.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(rig.menuItem(entry).isChecked());
        assertEquals(mode, rig.app.getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", 0).getString(key, null));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreTickedKeptAndFollowed() throws Exception
    {
        rig.app.getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        open();
        List<String> titles = titles();
        assertTrue(rig.menuItem(R.id.repeat_mode_all).isChecked());
        // repeating all, previous from the first track wraps to the last, next from the last to the first
        rig.click(R.id.prev);
        assertEquals(titles.get(titles.size() - 1), rig.text(R.id.track_title));
        rig.click(R.id.next);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        // the button goes round the repeat modes, the menu ticks each
        rig.click(R.id.indicator_repeat);
        assertMode(R.string.repeat_is_off, R.id.repeat_mode_off, "REPEAT_MODE", "OFF");
        rig.click(R.id.indicator_repeat);
        assertMode(R.string.repeating_current_song, R.id.repeat_mode_single, "REPEAT_MODE", "ONE_TRACK");
        rig.click(R.id.indicator_repeat);
        assertMode(R.string.repeating_all_songs, R.id.repeat_mode_all, "REPEAT_MODE", "ALL_TRACKS");
        // shuffled, next plays every track once before it comes round to the first again
        rig.click(R.id.indicator_shuffle);
        assertMode(R.string.audio_shuffle_is_on, R.id.shuffle_mode_on, "PLAYLIST_MODE", "SHUFFLE");
        Set<String> played = new HashSet<>();
        for (int i = 0; i < titles.size(); i++)
        {
            rig.click(R.id.next);
            played.add(rig.text(R.id.track_title));
        }
        assertEquals(new HashSet<>(titles), played);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        rig.click(R.id.indicator_shuffle);
        assertMode(R.string.audio_shuffle_is_off, R.id.shuffle_mode_off, "PLAYLIST_MODE", "SEQUENTIAL");
        // from the menu; with repeat off, previous stays at the first track
        assertTrue(rig.menu(R.id.shuffle_mode_on));
        assertTrue(rig.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(rig.menu(R.id.shuffle_mode_off));
        assertTrue(rig.menu(R.id.repeat_mode_off));
        assertTrue(rig.menuItem(R.id.repeat_mode_off).isChecked());
        assertEquals("OFF", rig.app.getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", 0).getString("REPEAT_MODE", null));
        rig.click(R.id.prev);
        assertEquals(titles.get(0), rig.text(R.id.track_title));
        rig.click(R.id.next);
        assertEquals(titles.get(1), rig.text(R.id.track_title));
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception
    {
        Activity screen = open();
        rig.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(listeningTo(0), sent.getStringExtra(Intent.EXTRA_TEXT));
        rig.contextMenu(1, rig.app.getString(R.string.audio_context_menu_share));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith(listeningTo(1)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadata() throws Exception
    {
        open();
        // the screen opens the asset anew: its data source is known by its offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = rig.app.getAssets().openFd(item(0).uri))
        {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    METADATA_KEY_ARTIST, "The Oscillators");
        }
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_track_info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles().get(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Oscillators", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(listed("_track_descriptions").get(0), ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    private void canWriteSettings(boolean allowed)
    {
        shadowOf(rig.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                rig.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAskForBothPermissionsThenSetIt() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        Activity screen = open();
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rig.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        rig.run();
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
        // with both permissions held, the other two are set at once
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_notification_sound));
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_alarm_sound));
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    /** Whether the row's context menu has the entry. */
    private boolean offers(int position, String entry)
    {
        return ("|" + rig.contextMenu(position, null)).contains("|" + entry + "|");
    }

    @Test
    public void aRemoteTrackDownloadsFromTheContextMenu() throws Exception
    {
        byte[] audio = new byte[6000];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
        if (!Arrays.asList(array("_track_types")).contains("REMOTE")) // its saved playlist lists one
            new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("com.privorix.lebih.asyik." + name, name + "/playlist_0")
                    .addTracks(new String[] { "tone_a.wav", uri }, new String[] { "Tone A", "Song" }, new String[] { "", "" },
                            new String[] { "ASSET", "REMOTE" }).build()).write(rig.app, name + "_playlist.json");
        open();
        String download = rig.app.getString(R.string.audio_context_menu_download);
        int remote = -1;
        for (int i = ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount() - 1; i >= 0; i--)
        {
            assertEquals(item(i).isDownloadable(), offers(i, download));
            remote = item(i).isDownloadable() ? i : remote;
        }
        item(remote).uri = uri;
        rig.contextMenu(remote, download);
        assertTrue(rig.cache.isDownloaded(uri));
        assertEquals(audio.length, new File(rig.cache.getFilePath(uri)).length());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception
    {
        open();
        assertTrue(rig.menu(R.id.goto_current_track));
        assertEquals(rig.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception
    {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(rig.audio.isPlaying());
        assertEquals(titles().get(1), rig.text(R.id.track_title));
        assertTrue(rig.row(1).isActivated());
    }
}
