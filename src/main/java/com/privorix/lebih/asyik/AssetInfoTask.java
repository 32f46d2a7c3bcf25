/*
 * Runs doInBackground to read five metadata strings from one asset, then onPostExecute to pass
 * them to the listener in that order.
 */
package com.privorix.lebih.asyik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's metadata (execute(assetFileDescriptor), which it closes) and hands it to the listener. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files)
    {
        // The try-with-resources closes the descriptor on every path, so the caller must not use
        // it after execute.
        try (AssetFileDescriptor file = files[0])
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // onPostExecute reads indexes 0 to 4, so the failure result must also have five
            // entries; the listener then receives five nulls.
            return new String[5];
        }
    }

    @Override
    protected void onPostExecute(String[] info)
    {
        listener.onGetTrackInfo(info[0], info[1], info[2], info[3], info[4]);
    }
}
