package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.os.Environment;
import android.os.Process;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;

/** Audio445616's own paths: the live stream of its playlist (SHOUTcast track info, no ringtone from a stream). */
@RunWith(RobolectricTestRunner.class)
public class Audio445616Test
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
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445616.class.getName()));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception
    {
        byte[] page = "<html><body>3,1,10,100,5,128,Artist - Song</body></html>".getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // the saved playlist the screen loads holds the stream at the server's port
        Playlist saved = new Playlist.PlaylistBuilder(Audio445616.class.getName(), "Audio445616/playlist_5")
                .addTracks(new String[] { "tone_a.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/" },
                        new String[] { "Tone A", "Radio" }, new String[] { "", "On air" }, new String[] { "ASSET", "LIVE_STREAM" })
                .build();
        new Playlist.PlaylistFile(saved).write(rig.app, "Audio445616_playlist.json");
        open();
        rig.contextMenu(1, rig.app.getString(R.string.audio_context_menu_track_info));
        Dialog info = ShadowDialog.getLatestDialog();
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Artist - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 10" + nl + "Maximum listeners: 100" + nl
                + "Bitrate: 128 kbps", ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("On air", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aLiveStreamIsNotSetAsNotificationSound() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(rig.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        rig.contextMenu(4, rig.app.getString(R.string.audio_context_menu_notification_sound));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }
}
