package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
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

/** Where Audio445606 differs from Audio445599: a playlist built from its arrays, its track-info paths. */
@RunWith(RobolectricTestRunner.class)
public class Audio445606Test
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

    private void open() throws Exception
    {
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445606.class.getName()));
    }

    private AudioItem item(int position)
    {
        return ((PlaylistAdapter) ((RecyclerView) rig.view(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String dialogText(int id)
    {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void playlistIsBuiltFromTheArraysWithoutTheManager() throws Exception
    {
        open();
        assertEquals(3, ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Live stream", item(2).title);
        assertNull(rig.menuItem(R.id.refresh));
        assertEquals(PlaylistStatus.UNKNOWN, Audio445606_PlaylistManager.readStatus(rig.screen));
    }

    @Test
    public void trackInfoOfAFileShowsItsArtistAndYear() throws Exception
    {
        open();
        DataSource source = DataSource.toDataSource(item(1).uri);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        rig.contextMenu(1, rig.app.getString(R.string.audio_context_menu_track_info));
        assertEquals("Tone B (remote)", dialogText(R.id.title_text));
        assertEquals("The Oscillators", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAMissingAssetEndsWithItsMessage() throws Exception
    {
        open();
        item(0).uri = "missing.wav";
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_track_info));
        assertEquals(rig.app.getString(R.string.error_could_not_find_audio_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatusAndAFailingStreamIsNotAskedAgain() throws Exception
    {
        int[] asked = new int[1];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = (asked[0]++ == 0 ? "<body>3,1,10,100,5,128,Artist - Song</body>" : "down").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        open();
        item(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String trackInfo = rig.app.getString(R.string.audio_context_menu_track_info);
        rig.contextMenu(2, trackInfo);
        assertEquals("Live stream\n\nArtist - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(rig.app.getString(R.string.metadata_status_online)));
        ShadowDialog.getLatestDialog().dismiss();
        rig.contextMenu(2, trackInfo);
        rig.contextMenu(2, trackInfo);
        assertEquals(2, asked[0]);
    }
}
