package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Where Audio445611 differs from Audio445599: its auto-play, its own track-info listeners, remote and live tracks from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio445611Test
{
    private final ScreenRig rig = new ScreenRig();
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop(0);
    }

    private void open() throws Exception
    {
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445611.class.getName()));
    }

    private AudioItem item(int position)
    {
        return ((PlaylistAdapter) ((RecyclerView) rig.view(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Chooses Track info on the row; the info dialog (Robolectric prepares a managed dialog only once: one a test). */
    private Dialog trackInfo(int position)
    {
        rig.contextMenu(position, rig.app.getString(R.string.audio_context_menu_track_info));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog info, int id)
    {
        TextView text = info.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void theAutoPlayTrackPlaysOnceTheExpandedPlaylistArrives() throws Exception
    {
        Intent intent = new Intent(rig.app, Audio445611.class).putExtra("AutoPlayTrack", 1);
        rig.screen = Robolectric.buildActivity(Audio445611.class, intent).setup().visible().get();
        rig.run();
        assertEquals(4, ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(rig.audio.isPlaying());
        assertEquals("Tone C", rig.text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadataWithTheItemsTitle() throws Exception
    {
        // the screen opens the asset anew: its data source is known by its offset in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = rig.app.getAssets().openFd("tone_b.wav"))
        {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    METADATA_KEY_ARTIST, "The Oscillators");
        }
        open();
        Dialog info = trackInfo(0);
        assertEquals("The Oscillators", text(info, R.id.artist_text));
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("A short tone from the tone list", text(info, R.id.description_text));
    }

    /** A SHOUTcast status page on 127.0.0.1; its URL. */
    private String startStatusServer() throws Exception
    {
        byte[] page = "<html><body>3,1,10,100,5,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception
    {
        open();
        item(3).uri = startStatusServer();
        Dialog info = trackInfo(3);
        String separator = System.getProperty("line.separator");
        assertEquals("Live stream" + separator + separator + "Artist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (5 unique)"));
        assertEquals("A SHOUTcast stream", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnUnreachableLiveStreamShowsTheItemOnly() throws Exception
    {
        open();
        item(3).uri = startStatusServer();
        server.stop(0);
        server = null;
        Dialog info = trackInfo(3);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void theRemoteTrackFromTheArraysDownloadsFromTheContextMenu() throws Exception
    {
        byte[] audio = new byte[6000];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone_a.wav", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        open();
        String uri = item(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_a.wav";
        assertFalse(rig.contextMenu(3, null).contains(rig.app.getString(R.string.audio_context_menu_download)));
        rig.contextMenu(2, rig.app.getString(R.string.audio_context_menu_download));
        assertTrue(rig.cache.isDownloaded(uri));
        assertEquals(audio.length, new File(rig.cache.getFilePath(uri)).length());
    }
}
