/*
 * A plain mutable record of one cached audio entry: a URL key, a CacheState, a downloaded flag, a
 * saved position and a temp path. It has no logic, so the code that holds an entry keeps these
 * fields consistent.
 */
package com.privorix.lebih.asyik;

/**
 * One entry of an AudioCacheMap: the URL it is kept under (fileName), its state, whether its file
 * has been downloaded, and the saved playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public String fileName;
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/**
	 * The saved playback position, set through AudioCacheMap.setSize; 0 restarts the track from
	 * the beginning.
	 */
	public int size;
	public String tempPath;

	public CacheItem(String fileName)
	{
		this.fileName = fileName;
	}

	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
