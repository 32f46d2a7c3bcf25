/*
 * Fetches and parses a SHOUTcast status line in the background and reports it on the main thread.
 * doInBackground keeps the requested URL in a field, so onPostExecute can hand it to the listener
 * together with the result. Any read or parse failure becomes a null result instead of an
 * exception.
 */
package com.privorix.lebih.asyik;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Asks a live stream's SHOUTcast server for its status page /7.html (execute(streamUrl)) and parses its line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class FetchShoutcastTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /** Gets the stream URL and its status, or null when the page cannot be read or parsed; on the main thread. */
    public interface FetchShoutcastListener
    {
        void onGetShoutcastInfo(String url, ShoutcastInfo info);
    }

    private final FetchShoutcastListener listener;
    private String url;

    public FetchShoutcastTask(FetchShoutcastListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends the stream instead of the page to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String html;
            try (InputStream in = connection.getInputStream())
            {
                // The \A delimiter makes the whole body a single token; an empty body makes next
                // throw, which ends in a null result.
                html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            // Tags are stripped first, and the limit of 7 keeps commas inside the song title, e.g.
            // "12,1,40,100,9,128,A, B" gives the title "A, B".
            String[] fields = html.replaceAll("<[^>]*>", "").split(",", 7);
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        listener.onGetShoutcastInfo(url, info);
    }
}
