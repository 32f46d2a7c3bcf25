package com.privorix.lebih.asyik;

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

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Where Audio445611 differs from the other screens (ScreensTest): the track info of its live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio445611Test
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
}
