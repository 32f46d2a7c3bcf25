package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio445609's track info, which goes through its own listener and runnable classes, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio445609Test
{
    private final ScreenRig rig = new ScreenRig();
    private HttpServer stream, badStream;
    private final AtomicInteger badRequests = new AtomicInteger();

    @After
    public void close()
    {
        rig.close();
        stream.stop(0);
        badStream.stop(0);
    }

    /** Opens the screen on a saved playlist: a SHOUTcast stream, a stream whose server fails, a missing asset, an asset. */
    private void open() throws Exception
    {
        stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stream.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,10,100,5,128,Artist - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        stream.start();
        badStream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badStream.createContext("/", exchange -> {
            badRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        badStream.start();
        Playlist saved = new Playlist.PlaylistBuilder(Audio445609.class.getName(), "Audio445609/playlist_2").addTracks(
                new String[] { "http://127.0.0.1:" + stream.getAddress().getPort() + "/", "http://127.0.0.1:" + badStream.getAddress().getPort() + "/", "missing.wav", "tone_a.wav" },
                new String[] { "Live", "Gone", "Missing", "Tone A" }, new String[] { "", "", "Not there", "A tone" },
                new String[] { "LIVE_STREAM", "LIVE_STREAM", "ASSET", "ASSET" }).build();
        new Playlist.PlaylistFile(saved).write(rig.app, "Audio445609_playlist.json");
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445609.class.getName()));
    }

    private Dialog trackInfo(int position)
    {
        rig.contextMenu(position, rig.app.getString(R.string.audio_context_menu_track_info));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamInfoShowsTheServerStatusAndAFailedStreamIsNotAskedAgain() throws Exception
    {
        open();
        Dialog info = trackInfo(0);
        assertTrue(text(info, R.id.title_text).endsWith("Artist - Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains(rig.app.getString(R.string.metadata_bitrate, 128)));
        info = trackInfo(1);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        trackInfo(1);
        assertEquals(1, badRequests.get());
    }

    @Test
    public void assetInfoShowsItsMetadataAndAMissingAssetItsTitle() throws Exception
    {
        // the screen opens the asset anew: its descriptor is named by its offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = rig.app.getAssets().openFd("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                METADATA_KEY_ARTIST, "The Oscillators");
        open();
        Dialog info = trackInfo(3);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Oscillators", text(info, R.id.artist_text));
        info = trackInfo(2);
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not there", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // the progress dialog with nothing to fetch closes with its message
        rig.screen.showDialog(3);
        rig.run();
        assertEquals(rig.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
