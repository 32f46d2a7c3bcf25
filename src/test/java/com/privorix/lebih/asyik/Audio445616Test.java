package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Audio445616's own path: the SHOUTcast track info of its live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio445616Test
{
    private final ScreenRig rig = new ScreenRig();

    @After
    public void close()
    {
        rig.close();
    }

    private void open() throws Exception
    {
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445616.class.getName()));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception
    {
        String stream = rig.serve("/7.html", "<html><body>3,1,10,100,5,128,Artist - Song</body></html>".getBytes("UTF-8")).replace("7.html", "");
        // the saved playlist the screen loads holds the stream at the server's port
        Playlist saved = new Playlist.PlaylistBuilder(Audio445616.class.getName(), "Audio445616/playlist_5")
                .addTracks(new String[] { "tone_a.wav", stream },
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
}
