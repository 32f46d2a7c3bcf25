/*
 * Starts AudioService with a three-track remote playlist and drives it with play, pause, next,
 * previous and stop intents, reading its state through getters and through the broadcasts it
 * sends. ShadowMediaPlayer answers each registered data source with the MediaInfo given for it,
 * and its events happen only as the paused main looper is advanced, so idle(millis) acts as the
 * test's clock. Each broadcast is recorded as the last segment of its action plus its main extra,
 * so whole sequences can be compared as lists.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService through its intents, as the screens drive it, with the broadcasts they read. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * These URLs are only keys for the media shadow; nothing is fetched from them.
     */
    private static final String[] URLS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Entries such as "STATE_CHANGED Playing" or "POSITION_CHANGED 3000", in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // MediaInfo(5000, 100) gives each track 5000 ms of playback and a 100 ms delay before it
        // is prepared.
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(5000, 100));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.privorix.lebih.asyik.broadcast." + action);
        // The filter lists CATEGORY_DEFAULT, which the service's broadcasts have to carry to match
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String extra = intent.getStringExtra("com.privorix.lebih.asyik.extra.STATE");
                if (extra == null)
                    extra = intent.getStringExtra("com.privorix.lebih.asyik.extra.NOW_PLAYING_TEXT");
                if (extra == null)
                    extra = intent.getStringExtra("com.privorix.lebih.asyik.extra.ERROR_MESSAGE");
                // SEEK_POSITION replaces any string extra; getIntExtra yields -1 if the extra is
                // stored as some other type.
                if (intent.hasExtra("com.privorix.lebih.asyik.extra.SEEK_POSITION"))
                    extra = "" + intent.getIntExtra("com.privorix.lebih.asyik.extra.SEEK_POSITION", -1);
                // substring(35) removes "com.privorix.lebih.asyik.broadcast.", which is 35
                // characters, so an ERROR broadcast with message "x" is stored as "ERROR x".
                received.add(intent.getAction().substring(35) + (extra != null ? " " + extra : ""));
            }
        }, filter);
        playlist = threeTracks();
        // The service is new for each test, and it is given the playlist before any intent
        // arrives.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    private Playlist threeTracks()
    {
        // The first builder argument is the class the notification opens, as the first test
        // checks; all three tracks are REMOTE, so isStreaming is true.
        return new Playlist.PlaylistBuilder(MainActivity.class.getName(), "test")
                .addTracks(URLS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"REMOTE", "REMOTE", "REMOTE"})
                .build();
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as for pause, stop, next and previous.
        if (index >= 0)
            intent.putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void idle(long millis)
    {
        // Runs everything that falls due on the main looper within the next millis of simulated
        // time: media player events and queued broadcasts alike.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesSeeksAndStops()
    {
        send(service.getPlayAction(), 1);
        // 200 ms covers the 100 ms preparation, so the state has reached Playing.
        idle(200);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received);
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getDuration());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content intent is a PendingIntent; its saved intent shows which activity it opens
        // and with what extras.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        received.clear();
        // Plays 1000 ms before pausing so the position is past zero; the second idle(1000) runs
        // while paused and must not move it.
        idle(1000);
        send(service.getPauseAction(), -1);
        idle(1000);
        int position = service.getCurrentPosition();
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Play for the paused track resumes from the paused position rather than restarting it.
        send(service.getPlayAction(), 1);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());
        // seekTo is called directly; its POSITION_CHANGED lands in the list between Playing and
        // Stopped.
        service.seekTo(3000);
        send(service.getStopAction(), -1);
        idle(0);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 3000", "STATE_CHANGED Stopped"), received);
        assertTrue(service.isStopped());
        // -1 is the position reported once stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void movesNextAndPreviousAndFollowsRepeatAtTheEndOfATrack()
    {
        send(service.getPlayAction(), 0);
        // Next is sent before track 0 has finished preparing; the index still moves from 0 to 1.
        send(service.getNextAction(), -1);
        idle(200);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        idle(200);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        received.clear();
        // Track 0 became ready about 100 ms into the previous idle(200) and has played about 100
        // ms; 5000 ms more passes its 5000 ms end, and ONE_TRACK plays index 0 again with a new
        // TRACK_CHANGED.
        idle(5000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(received.contains("TRACK_CHANGED"));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // 5300 ms is the 100 ms preparation plus the 5000 ms track plus a margin, so track 2 ends
        // inside this window; ALL_TRACKS wraps to index 0.
        idle(5300);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // With OFF the last track ends and the service stops, still at index 2.
        idle(5300);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void playsAnAssetAndReportsATrackThatFailsAfterItsRetries() throws IOException
    {
        // The service hands MediaPlayer the asset's FileDescriptor, which the shadow names by the
        // transform below (by default the descriptor object itself, new for every openFd).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened here only to learn its descriptor's offset and length for the key.
        AssetFileDescriptor afd = context.getAssets().openFd("tone_a.wav");
        // With the transform above, the key is "asset@" plus the asset's start offset, which the
        // service's own openFd of the same asset yields again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new MediaInfo(2000, 0));
        afd.close();
        MediaInfo failing = new MediaInfo(60000, 0);
        // 2000 ms of playback with no preparation delay, so idle(10) is enough; for the live
        // track, the given error is raised 500 ms into playback and again on each retry.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/live"), failing);
        service.setPlaylist(new Playlist.PlaylistBuilder(MainActivity.class.getName(), "mixed")
                .addTracks(new String[]{"tone_a.wav", "http://127.0.0.1/live"}, new String[]{"Tone", "Live"},
                        new String[]{"", ""}, new String[]{"ASSET", "LIVE_STREAM"})
                .build());

        send(service.getPlayAction(), 0);
        idle(10);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        send(service.getPlayAction(), 1);
        // Broadcasts from this send are only queued until the looper runs, so clearing here drops
        // just the asset track's events.
        received.clear();
        idle(2000);
        // retryCount is read directly: within 2000 ms the service retried twice and then gave up.
        assertEquals(2, service.retryCount);
        assertTrue(service.isStopped());
        // Only the last two entries are compared: the stop, then the error naming the track's
        // title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Live"), received.subList(received.size() - 2, received.size()));
    }

    @Test
    public void aPlayForAPlaylistItLacksWaitsForTheManagerToLoadIt()
    {
        // With no playlist the service cannot serve the play intent on its own.
        service.setPlaylist(null);
        Intent load = Audio445599_PlaylistManager.createLoadIntent(context, "Audio445599_playlist.json");
        // The play intent names the wanted playlist by id and carries a PendingIntent for the
        // manager's load intent, for the service to send when it lacks that playlist.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.privorix.lebih.asyik.extra.TRACK_INDEX", 2)
                .putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.privorix.lebih.asyik.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service sent the PendingIntent, so the manager's load intent is next in the
        // started-service queue.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Static callback: the service takes the playlist and plays the waiting index 2.
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertSame(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A new instance of the playlist it plays (an expansion) takes over at the playing track.
        Playlist expanded = threeTracks();
        AudioService.onPlaylistExpanded(expanded);
        // A playlist built under another class name and title must not replace the playing one.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("other", "other").build());
        idle(0);
        assertSame(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
    }
}
