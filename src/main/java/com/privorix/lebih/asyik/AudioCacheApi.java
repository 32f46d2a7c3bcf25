/*
 * Lets a bound client drive the cache service: record an item's size, state and downloaded flag,
 * start, queue or cancel downloads, merge, switch or delete cache files, and look up items and
 * their file and save paths.
 */
package com.privorix.lebih.asyik;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients. Each fileName is the URL an item is kept under.
 */
public interface AudioCacheApi
{
	void setItemSize(String fileName, int size);

	void updateItem(String fileName, int size, CacheItem.CacheState status);

	void setItemStatus(String fileName, CacheItem.CacheState status);

	void setItemFlag(String fileName, boolean downloaded);

	boolean download(String fileName, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

	String getCacheDirectory();

	void mergeAndDeleteCache(String filename);

	void switchToCache(String filename);

	boolean queueDownload(String fileName);

	void cancelDownload(String fileName);

	boolean deleteCache(String filename);

	CacheItem getItem(String fileName);

	boolean hasItem(String fileName);

	boolean isDownloaded(String fileName);

	String getFilePath(String fileName);

	String getSavePath(String fileName);
}
