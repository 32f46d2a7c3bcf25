/*
 * Every public mutator is synchronized and creates the item on first touch, so a state or flag can
 * be set for a URL the map has not seen. Lookups through get reorder items, and that order decides
 * which item is evicted next; hasItem uses containsKey and leaves the order alone. write and read
 * carry the items through a JSON array in that same order, and AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater use them to move maps between memory and files.
 */
package com.privorix.lebih.asyik;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by URL, most recently used last. It holds at most the memory size
 * it is given: past that the eldest item is dropped, and its downloaded file is deleted and
 * reported to the DeleteListener. Every state change is passed to the StatusListener.
 * Downloaded files go to the "audio" folder of the app's cache folder, named after the URL (its
 * hash and last path segment); a download is written to the temp path first. The save path is
 * where the file would go in the public Music folder.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		/**
		 * Called only when the file existed; success is File.delete's result, and path is the
		 * cache path built by getPath.
		 */
		void onFileDeleted(String fromUri, String path, boolean success);
	}

	/**
	 * Holds nothing; it is never given listeners.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Appended to getPath to form the temp path, so a partial download and the finished file have
	 * different names.
	 */
	static final String TEMP_SUFFIX = ".part";

	public DeleteListener deleteListener;
	public StatusListener statusListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int memorySize, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The third argument turns on access order: get and put move an entry to the end, so the
		// eldest entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called after each put of a new key; with memorySize 3, adding a fourth URL drops
				// the least recently used one.
				if (size() <= memorySize)
					return false;
				// Only a downloaded item has a file to delete; the entry is removed either way.
				if (eldest.getValue().downloaded)
					deleteFile(eldest.getKey());
				return true;
			}
		};
	}

	private void deleteFile(String fileName)
	{
		File file = new File(getPath(fileName));
		if (file.exists()) {
			boolean success = file.delete();
			if (deleteListener != null)
				deleteListener.onFileDeleted(fileName, file.getPath(), success);
		}
	}

	/**
	 * Every mutator goes through here, so touching an unknown URL adds it, and that insertion can
	 * evict the eldest item.
	 */
	private CacheItem obtain(String fileName)
	{
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem(fileName);
			items.put(fileName, item);
		}
		return item;
	}

	public String getDirectory()
	{
		return new File(AudioApplication.instance.getCacheDir(), "audio").getPath();
	}

	public String getPath(String fileName)
	{
		String name = Uri.parse(fileName).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(fileName.hashCode()) + "_" + (name != null ? name : ""))
				.getPath();
	}

	public String getTempPath(String fileName)
	{
		return getPath(fileName) + TEMP_SUFFIX;
	}

	public String getSavePath(String fileName)
	{
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// Only the file name is taken from getPath, so the saved copy carries the same hash prefix
		// and segment as the cache file.
		return new File(music, new File(getPath(fileName)).getName()).getPath();
	}

	public synchronized void setTempPath(String fileName, String tempPath)
	{
		obtain(fileName).tempPath = tempPath;
	}

	public synchronized void setStatus(String fileName, CacheItem.CacheState state)
	{
		CacheItem item = obtain(fileName);
		// Setting the state an item already has changes nothing and reports nothing.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null)
				statusListener.onStatusChanged(fileName, state);
		}
	}

	public synchronized void setFlag(String fileName, boolean downloaded)
	{
		obtain(fileName).downloaded = downloaded;
	}

	public synchronized void setSize(String fileName, int size)
	{
		obtain(fileName).size = size;
	}

	public synchronized void update(String fileName, int size, CacheItem.CacheState state)
	{
		// Both calls take the same lock again, which Java monitors allow, so size and state change
		// together.
		setSize(fileName, size);
		setStatus(fileName, state);
	}

	public synchronized boolean hasItem(String fileName)
	{
		return items.containsKey(fileName);
	}

	public synchronized boolean isCached(String fileName)
	{
		CacheItem item = items.get(fileName);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String fileName)
	{
		CacheItem item = items.get(fileName);
		// Never returns null: an unknown URL yields CacheItem.empty() and is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String fileName)
	{
		CacheItem item = items.get(fileName);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Takes each item of the other map that this map lacks, or that only the other map has
	 * downloaded.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Locks this map, then the other; each put here can evict items as in any other insertion.
		synchronized (other) {
			for (CacheItem item : other.items.values()) {
				CacheItem own = items.get(item.fileName);
				// The other map's CacheItem object itself is put, so both maps then hold the same
				// object.
				if (own == null || (item.downloaded && !own.downloaded))
					items.put(item.fileName, item);
			}
		}
	}

	/**
	 * Writes the items to the file as a JSON array.
	 */
	public synchronized void write(File file) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		// values() follows access order, so the file lists items from least to most recently used;
		// tempPath is not among the stored fields.
		for (CacheItem item : items.values()) {
			array.put(new JSONObject()
					.put("fileName", item.fileName)
					.put("state", item.state.name())
					.put("downloaded", item.downloaded)
					.put("size", item.size));
		}
		OutputStream out = new FileOutputStream(file);
		try {
			// UTF-8 here matches the decoding in read.
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by write.
	 */
	public static AudioCacheMap read(File file, int memorySize) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// The whole file is buffered before parsing; the loop ends when read returns -1.
			for (int count; (count = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, count);
		} finally {
			in.close();
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		// The map is built without listeners; a caller that wants reports has to set them.
		AudioCacheMap cache = new AudioCacheMap(memorySize, null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem(object.getString("fileName"));
			item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			item.downloaded = object.getBoolean("downloaded");
			item.size = object.getInt("size");
			// Items go in through the normal put, so entries beyond memorySize are evicted as they
			// are added, and the eldest downloaded ones lose their files.
			cache.items.put(item.fileName, item);
		}
		return cache;
	}
}
