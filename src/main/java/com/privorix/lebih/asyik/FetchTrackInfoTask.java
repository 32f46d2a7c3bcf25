/*
 * Reads a remote file's metadata in the background with MediaMetadataRetriever and passes five
 * values to the listener on the main thread.
 */
package com.privorix.lebih.asyik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's metadata from its URL (execute(url)) and hands it to the listener. */
public class FetchTrackInfoTask extends TrackInfoTask<String, String[]>
{
    private final TrackInfoListener listener;

    public FetchTrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            // Five nulls on failure, so onPostExecute can always read five entries and the
            // listener is still told when the source cannot be opened.
            return new String[5];
        }
    }

    @Override
    protected void onPostExecute(String[] info)
    {
        listener.onGetTrackInfo(info[0], info[1], info[2], info[3], info[4]);
    }
}
