package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;

/** Audio445599's jobs, opened from the launcher (its entry 0). */
@RunWith(RobolectricTestRunner.class)
public class Audio445599Test
{
    private final ScreenRig rig = new ScreenRig();
    private HttpServer server;

    @After
    public void close()
    {
        rig.close();
        if (server != null)
            server.stop(0);
    }

    private Activity open() throws Exception
    {
        return rig.open(0);
    }

    private String rowTitle(int position)
    {
        return ((TextView) rig.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listShowsTheExpandedPlaylistWithControlsAndTitle() throws Exception
    {
        Activity screen = open();
        assertEquals("Tones", ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView list = rig.view(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone C", rowTitle(2));
        assertTrue(rig.row(0).isActivated());
        assertEquals(rig.app.getString(R.string.no_track), rig.text(R.id.track_title));
        // Up returns to the launcher
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playPauseNextPreviousAndStopUpdateTheControls() throws Exception
    {
        open();
        rig.row(0).performClick();
        rig.run();
        assertEquals("Tone A", rig.text(R.id.track_title));
        assertEquals("0:04", rig.text(R.id.time_total));
        assertEquals(View.VISIBLE, rig.view(R.id.pause).getVisibility());
        rig.click(R.id.pause);
        assertTrue(rig.audio.isPaused());
        assertEquals(View.VISIBLE, rig.view(R.id.play).getVisibility());
        rig.click(R.id.play);
        assertTrue(rig.audio.isPlaying());
        rig.click(R.id.next);
        assertEquals("Tone B", rig.text(R.id.track_title));
        assertTrue(rig.row(1).isActivated());
        rig.click(R.id.prev);
        assertEquals("Tone A", rig.text(R.id.track_title));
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

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAndFollowed() throws Exception
    {
        open();
        rig.click(R.id.indicator_shuffle);
        assertEquals(rig.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(rig.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(rig.menu(R.id.shuffle_mode_off));
        rig.click(R.id.indicator_repeat);
        assertEquals(rig.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(rig.menu(R.id.repeat_mode_all));
        assertTrue(rig.menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals("ALL_TRACKS", rig.app.getSharedPreferences("com.privorix.lebih.asyik.AudioActivity", 0).getString("REPEAT_MODE", null));
        // repeating all, previous from the first track wraps to the last
        rig.click(R.id.prev);
        assertTrue(rig.row(2).isActivated());
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception
    {
        Activity screen = open();
        rig.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
        rig.contextMenu(1, rig.app.getString(R.string.audio_context_menu_share));
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadata() throws Exception
    {
        // the screen opens the asset anew: its data source is known by its offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = rig.app.getAssets().openFd("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                METADATA_KEY_ARTIST, "The Oscillators");
        open();
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_track_info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog);
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Oscillators", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    private void canWriteSettings(boolean allowed)
    {
        shadowOf(rig.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                rig.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() throws Exception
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
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        rig.run();
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsProgress() throws Exception
    {
        open();
        rig.screen.onOptionsItemSelected(rig.menuItem(R.id.refresh));
        assertNotNull(rig.menuItem(R.id.refresh).getActionView());
        rig.run();
        assertEquals(null, rig.menuItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio445599_PlaylistManager.getStatus(rig.screen));
        assertEquals(3, ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void downloadOfARemoteTrackFromTheContextMenu() throws Exception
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
        // the saved playlist the screen loads lists a remote track
        Playlist saved = new Playlist.PlaylistBuilder(Audio445599.class.getName(), "Audio445599/playlist_0")
                .addTracks(new String[] { "tone_a.wav", uri }, new String[] { "Tone A", "Song" }, new String[] { "", "" },
                        new String[] { "ASSET", "REMOTE" }).build();
        new Playlist.PlaylistFile(saved).write(rig.app, "Audio445599_playlist.json");
        open();
        assertEquals("Song", rowTitle(1));
        rig.contextMenu(1, rig.app.getString(R.string.audio_context_menu_download));
        assertTrue(rig.cache.isDownloaded(uri));
        assertEquals(audio.length, new File(rig.cache.getFilePath(uri)).length());
        assertFalse(rig.contextMenu(0, null).contains(rig.app.getString(R.string.audio_context_menu_download)));
    }
}
