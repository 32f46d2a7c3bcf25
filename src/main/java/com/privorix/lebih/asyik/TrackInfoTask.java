/*
 * Adds to AsyncTask only the listener contract its subclasses report through and a shared metadata
 * reader; each subclass supplies its own background work.
 */
package com.privorix.lebih.asyik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks (FetchShoutcastTask, FetchTrackInfoTask, AssetInfoTask): a screen keeps the
 * running one to cancel it. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Gets a file's metadata from AssetInfoTask or FetchTrackInfoTask, on the main thread. All five are null when
     * the file cannot be read; the description is always null (MediaMetadataRetriever has no key for one), so the
     * screens show the playlist item's own.
     */
    public interface TrackInfoListener
    {
        void onGetTrackInfo(String title, String artist, String album, String year, String description);
    }

    /** Title, artist, album and year from a retriever whose data source is set; then releases it. */
    static String[] readMetadata(MediaMetadataRetriever retriever)
    {
        // The index order matches onGetTrackInfo's parameters (title, artist, album, year,
        // description), so callers can pass the elements in turn; each key may come back null when
        // the file lacks it.
        String[] info = new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                null };
        try
        {
            // A failed release is only logged, so the metadata already extracted is still
            // returned.
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return info;
    }
}
