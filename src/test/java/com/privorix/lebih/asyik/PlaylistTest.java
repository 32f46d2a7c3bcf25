/*
 * Checks Playlist, its builder and its saved-file form under Robolectric. It covers building from
 * resource string arrays or from parallel track arrays, expanding M3U entries from the app's
 * assets or from a local HTTP server, moving between tracks under the repeat and shuffle modes,
 * and writing a playlist to app-private JSON and reading it back. The helpers withArrays and
 * threeTones supply inputs, and uris flattens a playlist to its track URIs so the results can be
 * compared as one list. Each test builds its own playlist, and the only thing two tests share is
 * the private file name "p.json", which both write.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The Robolectric application is the base context that withArrays wraps, and the context whose
     * private files the save tests write and read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The app with resources whose string array n is arrays[n]. */
    private Context withArrays(final String[]... arrays)
    {
        // The wrapping Resources reuses the real assets, display metrics and configuration, so
        // only getStringArray behaves differently.
        Resources real = app.getResources();
        final Resources resources = new Resources(app.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                // The resource id is used directly as an index into arrays, so id 0 is the first
                // array passed, and an id past the end throws ArrayIndexOutOfBoundsException
                // instead of falling back to the real resources.
                return arrays[id];
            }
        };
        // The wrapper passes every other call to app, so asset reads such as opening tones.m3u
        // still reach the real assets.
        return new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                return resources;
            }
        };
    }

    private static List<String> uris(Playlist playlist)
    {
        List<String> uris = new ArrayList<>();
        // Tracks are read by item index, so the list follows the playlist's item order and not its
        // play order.
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getTrackUri(i));
        return uris;
    }

    private static Playlist threeTones()
    {
        // The four arrays are parallel columns: URIs, titles, descriptions and types, with one
        // position for each track, as in every addTracks call here.
        return new Playlist.PlaylistBuilder("Owner", "Owner/playlist").addTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void buildsFromResourceArraysExpandingAnAssetM3u()
    {
        // The five arrays get ids 0 to 4: files, titles, descriptions and two type arrays. Only
        // array 3 contains an M3U type, and the two isExpandable checks that follow contrast
        // exactly that.
        Context context = withArrays(new String[] {"tone_a.wav", "tones.m3u", "http://127.0.0.1:1/live"},
                new String[] {"Tone A", "Tones", "Live"}, new String[] {"a", "list", "live"},
                new String[] {"ASSET", "M3U", "LIVE_STREAM"}, new String[] {"ASSET", "REMOTE", "LIVE_STREAM"});
        assertTrue(Playlist.isExpandable(context, 3, 0));
        assertFalse(Playlist.isExpandable(context, 4, 0));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Screen/playlist";
        // fromResources takes ids 0 to 3 as files, titles, descriptions and types, and the builder
        // it returns is the one built. The name is set before this call and ownerClassName after
        // it, and the checks below expect both to survive into the build.
        builder = builder.fromResources(context, 0, 1, 2, 3);
        builder.ownerClassName = "Screen";
        Playlist playlist = builder.build();

        // The id is expected to come from ownerClassName. The expected URIs show the one M3U row
        // replaced by the tone_b.wav and tone_c.wav tracks, which moves the live stream from
        // position 2 to 3.
        assertEquals("Screen", playlist.id);
        assertEquals("Screen/playlist", playlist.name);
        assertEquals(List.of("tone_a.wav", "tone_b.wav", "tone_c.wav", "http://127.0.0.1:1/live"), uris(playlist));
        // "Tone B" appears in no array, so the title comes from the list file. The description
        // "list" is the M3U row's own, and the item is an asset like that row.
        AudioItem b = playlist.getItem(1);
        assertEquals("Tone B", b.title);
        assertEquals("list", b.description);
        assertTrue(b.isAsset());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(playlist.getItem(3).isDownloadable());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void expandsAnM3uServedOverHttp() throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back through getAddress. A
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The list holds a header, a relative path, a blank line and an absolute URL. The test
            // expects the relative path resolved against the directory of the M3U's URL, and the
            // header and blank line to add no tracks.
            byte[] body = "#EXTM3U\nmusic/one.mp3\n\nhttp://127.0.0.1:1/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistBuilder("Owner", "Owner/playlist").addTracks(
                    new String[] {base + "/list.m3u"}, new String[] {"List"}, new String[] {"d"}, new String[] {"M3U"}).build();
            assertEquals(List.of(base + "/music/one.mp3", "http://127.0.0.1:1/two.mp3"), uris(playlist));
            // This entry has no #EXTINF line, so the expected title is the last path segment,
            // one.mp3.
            assertEquals("one.mp3", playlist.getItem(0).title);
            assertTrue(playlist.getItem(0).isDownloadable());
            assertTrue(playlist.getItem(1).hasShareableUri());

            // An M3U that cannot be fetched makes the expansion fail.
            assertNull(new Playlist.PlaylistBuilder("Owner", "Owner/playlist").addTracks(
                    new String[] {base + "/missing.m3u"}, new String[] {"List"}, new String[] {"d"}, new String[] {"M3U"}).build());
        }
        finally
        {
            // The server is stopped in finally with no delay, so a failed assertion does not leave
            // the port bound.
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousFollowTheModes()
    {
        Playlist playlist = threeTones();
        // With the builder's default modes, previous from the first track stays there and next
        // from the last stays there too: three nexts from 0 end at 2.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK keeps a manual next on the same track. ALL_TRACKS wraps next from 2 to 0, and
        // previous from 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // The index is set before shuffle() because the new order must begin with the current
        // track; order[0] is therefore 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        int[] order = playlist.playOrder.clone();
        assertEquals(1, order[0]);
        assertTrue(playlist.hasSameOrder(playlist));
        // Next walks order[1] and then order[2]. One more next under ALL_TRACKS wraps to order[0],
        // which is track 1.
        for (int position = 1; position < 3; position++)
        {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(order[position], playlist.getCurrentIndex());
        }
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        // With repeat OFF, previous at the start of the shuffled order stays put, and next from
        // the last position order[2] returns false without moving.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(order[2]);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(order[2], playlist.getCurrentIndex());
        // An index of -1 means there is no current track. Previous from there is expected to land
        // on track 1, which is also order[0].
        playlist.setCurrentIndex(-1);
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void savedFileKeepsEveryField() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", "Owner/playlist");
        // Reflection sets every String field declared on PlaylistDetails to "<name> value", so a
        // field added there is covered without editing the test. This needs the builder to be a
        // PlaylistDetails and the fields to be reachable from this package; otherwise set throws.
        for (Field field : PlaylistDetails.class.getDeclaredFields())
            if (field.getType() == String.class)
                field.set(builder, field.getName() + " value");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 2 of three tracks is chosen so that a read that dropped it would show 0 instead.
        builder.currentIndex = 2;
        Playlist playlist = builder.addTracks(new String[] {"a", "http://h/b", "http://h/c"}, new String[] {"A", "B", "C"},
                new String[] {"da", "db", "dc"}, new String[] {"ASSET", "REMOTE", "LIVE_STREAM"}).build();
        // playerState and artist are changed on the built playlist and its item, not through the
        // builder, so the round trip must also keep later changes.
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.getItem(1).artist = "Artist";

        // The clock is read before writing, so the timestamp stored at write time has to fall
        // between this value and the clock read in the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).write(app, "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "p.json");
        Playlist read = file.toPlaylist(app);

        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        // Comparing the two toJson strings checks every serialized field at once. The lines after
        // it check location, index and play order one by one.
        assertEquals(playlist.toJson().toString(), read.toJson().toString());
        assertEquals("location value", read.location);
        assertEquals(2, read.getCurrentIndex());
        assertArrayEquals(playlist.playOrder, read.playOrder);
        assertTrue(read.isEqualTo(playlist));
        assertTrue(read.isSamePlaylist(playlist));

        // An item also keeps every field through a Parcel (intents, saved state).
        Parcel parcel = Parcel.obtain();
        // Flags are 0. setDataPosition(0) rewinds so that readParcelable starts at what was just
        // written, and recycle returns the parcel to the pool.
        parcel.writeParcelable(read.getItem(1), 0);
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areSame(read.getItem(1), parcel.readParcelable(AudioItem.class.getClassLoader())));
        parcel.recycle();
    }

    @Test
    public void missingAndCorruptFilesFail() throws IOException
    {
        try
        {
            // Opening a name that was never written must throw FileNotFoundException; reaching
            // fail() means it did not.
            new Playlist.PlaylistFile().open(app, "none.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            // An array that is never closed gives a file that exists but cannot be parsed.
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // FileNotFoundException is a subclass of IOException, so it is caught first to keep
        // "missing" apart from "corrupt". Only a parse error reaches the second catch, where the
        // file must also report that it failed.
        try
        {
            file.open(app, "bad.json");
            fail();
        }
        catch (FileNotFoundException unexpected)
        {
            fail();
        }
        catch (IOException expected)
        {
            assertTrue(file.hasFailed());
        }
    }

    @Test
    public void cancelledBuildAndReadGiveNothing() throws IOException
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", "Owner/playlist");
        // A new builder is pending. After cancel, build returns null even though tracks were
        // added.
        assertTrue(builder.isPending());
        builder.cancel();
        assertTrue(builder.isCancelled());
        assertNull(builder.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).build());

        new Playlist.PlaylistFile(threeTones()).write(app, "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The state is set to CANCELLED before open. The file written just above exists, so the
        // null from toPlaylist comes from the cancellation and not from a missing file.
        file.state = Playlist.PlaylistFile.FileState.CANCELLED;
        file.open(app, "p.json");
        assertTrue(file.isCancelled());
        assertNull(file.toPlaylist(app));
    }
}
