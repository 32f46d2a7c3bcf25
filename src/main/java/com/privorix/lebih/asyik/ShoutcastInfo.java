/*
 * Public counters stay at 0 and the title starts empty, so the shared EMPTY instance reads as
 * status 0, no listeners and no title. songTitle is package-private, so only code in this package
 * sets it.
 */
package com.privorix.lebih.asyik;

/**
 * A SHOUTcast server's status, as its page /7.html gives it (see FetchShoutcastTask).
 * empty() is the one instance that stands for "no status": the screens compare it by reference.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream is up (online), 0 when it is down. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
