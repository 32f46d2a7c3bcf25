/*
 * Drives FetchShoutcastTask, AssetInfoTask, FetchTrackInfoTask and SetRingtoneService under
 * Robolectric and records every listener argument in one flat list, so each test compares a single
 * list in call order. Stream cases talk to a loopback HttpServer that answers /7.html. Metadata
 * cases seed ShadowMediaMetadataRetriever per data source. Ringtone cases capture local
 * broadcasts, then read Settings and MediaStore. Each task is awaited and the main looper idled
 * before anything is asserted.
 */
package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Track info (7.html status, file metadata) and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Prefix shared by the service's action and extra names, e.g. RINGTONE + "ERROR".
     */
    private static final String RINGTONE = "com.privorix.lebih.asyik.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * metadataListener adds five entries per call, so two calls give ten, as the remote metadata
     * test expects.
     */
    private final List<Object> got = new ArrayList<>();
    private final TrackInfoTask.TrackInfoListener metadataListener =
            (title, artist, album, year, description) -> got.addAll(Arrays.asList(title, artist, album, year, description));
    private HttpServer server;

    /**
     * Only tests that called serve7Html set server. stop(0) releases the port without waiting for
     * open exchanges.
     */
    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** A stream URL on a local server whose /7.html answers with code and page. */
    private String serve7Html(int code, String page) throws Exception
    {
        // Port 0 lets the system choose a free port, which the returned URL reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The body length is sent as a fixed Content-Length, and with code 500 the body
            // "error" is still sent.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream path "/;stream.mp3" differs from /7.html, so the task must derive the status
        // page from the same host and port. The listener gets this URL back unchanged.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * get waits up to 10 seconds for the background work and throws TimeoutException past that.
     * Idling the main looper then runs what the task posted there, such as its callback, before
     * got is read.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private void fetchShoutcast(String url) throws Exception
    {
        FetchShoutcastTask task = new FetchShoutcastTask((fetchedUrl, info) -> got.addAll(Arrays.asList(fetchedUrl, info)));
        task.execute(url);
        finish(task);
    }

    @Test
    public void shoutcastStatusPageIsParsed() throws Exception
    {
        // Six numbers, then a title that itself holds a comma. The assertions show that everything
        // after the sixth comma stays in the title.
        String url = serve7Html(200, "<html><body>3,1,10,100,5,128,Artist - Song, live</body></html>");
        fetchShoutcast(url);
        assertEquals(url, got.get(0));
        ShoutcastInfo info = (ShoutcastInfo) got.get(1);
        assertEquals(Arrays.asList(3, 1, 10, 100, 5, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void failingShoutcastServerHandsOnNull() throws Exception
    {
        String url = serve7Html(500, "error");
        fetchShoutcast(url);
        // A 500 answer still gives exactly one callback, with the URL and a null info.
        assertEquals(Arrays.asList(url, null), got);
    }

    @Test
    public void assetMetadataIsRead() throws Exception
    {
        AssetFileDescriptor file = context.getAssets().openFd("tone_a.wav");
        // The shadow matches metadata by descriptor, offset and length, so these must equal what
        // AssetInfoTask passes to the retriever.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        AssetInfoTask task = new AssetInfoTask(metadataListener);
        task.execute(file);
        finish(task);
        // Album and description were never seeded, so they come back null in the listener's order:
        // title, artist, album, year, description.
        assertEquals(Arrays.asList("Tone A", "Artist", null, "2020", null), got);
    }

    @Test
    public void remoteMetadataIsReadAndAFailureHandsOnNulls() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1/a.mp3"), METADATA_KEY_ALBUM, "Album");
        // For b.mp3 the shadowed retriever throws when given that source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/b.mp3"), new IllegalArgumentException());
        for (String url : new String[] { "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3" })
        {
            FetchTrackInfoTask task = new FetchTrackInfoTask(metadataListener);
            task.execute(url);
            finish(task);
        }
        // The first five entries are from a.mp3, with only the album set. The last five, all null,
        // show that the failing b.mp3 still calls the listener once.
        assertEquals(Arrays.asList(null, null, "Album", null, null, null, null, null, null, null), got);
    }

    private List<Intent> setAs(String assetFile, int type)
    {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // The receiver is registered before the service runs, so neither RINGTONE_SET nor ERROR
        // can be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        AudioItem item = new AudioItem(assetFile, "Tone A", "", AudioItem.TrackType.ASSET);
        // onHandleIntent is called directly on the test thread. The idle that follows delivers the
        // local broadcasts the service sent.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(new Intent()
                .putExtra(RINGTONE + "AUDIO_ITEM", item).putExtra(RINGTONE + "AUDIO_FOLDER", "")
                .putExtra(RINGTONE + "RINGTONE_TYPE", type));
        shadowOf(getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound()
    {
        List<Intent> broadcasts = setAs("tone_a.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(RINGTONE + "RINGTONE_SET", broadcasts.get(0).getAction());
        // The setting holds a content URI, which is queried for its MediaStore file path and
        // notification flag.
        String sound = Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        try (Cursor row = context.getContentResolver().query(Uri.parse(sound), new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null))
        {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0), row.getString(0).contains("/" + Environment.DIRECTORY_NOTIFICATIONS + "/"));
            // The copied file must be complete, not just present, so its byte length is compared
            // with a fixed size.
            assertEquals(4044, new File(row.getString(0)).length());
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void unreadableFileIsReportedAsAnError()
    {
        List<Intent> broadcasts = setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(RINGTONE + "ERROR", broadcasts.get(0).getAction());
        // The error message must name the asset that could not be read.
        assertTrue(broadcasts.get(0).getStringExtra(RINGTONE + "ERROR_MESSAGE").contains("missing.wav"));
        // After a failure, the ringtone setting stays unset.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
    }
}
