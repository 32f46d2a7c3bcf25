/*
 * Queued file downloader: the IntentService runs onHandleIntent for one request at a time on its
 * worker thread, while onStartCommand runs on the main thread for every intent. Cancels are
 * recorded in cancelTimes from onStartCommand and are checked by the worker before a download and
 * between reads, so they can interrupt the transfer that is running. Data goes to a temp file that
 * is renamed onto the target only after a complete read that was not cancelled. Every outcome is
 * reported through a local broadcast built by send.
 */
package com.privorix.lebih.asyik;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the URL of each intent (FROM_URI) over HTTP to the temp path beside TO_PATH, then moves
 * it to TO_PATH. Refuses the response when its MIME type is in UNACCEPTABLE_MIME_TYPES; with
 * OVERWRITE false an existing file counts as downloaded. Sends DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each carrying the request's extras.
 * action.CANCEL cancels the downloads of its URL requested at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.privorix.lebih.asyik.FileDownloader.";
	static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
	static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
	static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String ACCEPT_HEADER_EXTRA = "com.privorix.lebih.asyik.extra.ACCEPT_HEADER";
	private static final String OVERWRITE_EXTRA = "com.privorix.lebih.asyik.extra.OVERWRITE";
	private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.privorix.lebih.asyik.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String TIMESTAMP_EXTRA = "com.privorix.lebih.asyik.extra.TIMESTAMP";
	private static final String PROGRESS_BYTES_EXTRA = "com.privorix.lebih.asyik.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES_EXTRA = "com.privorix.lebih.asyik.extra.TOTAL_BYTES";
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * The time of the latest cancel per URL.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is noted at once, so that it reaches the download running now instead of
		// waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(AudioCacheService.BROADCAST_KEY_EXTRA),
					intent.getLongExtra(TIMESTAMP_EXTRA, 0));
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.BROADCAST_KEY_EXTRA));
		// A request without TIMESTAMP reads as 0, so any recorded cancel for its URL cancels it.
		// Example: a request stamped 1000 and a cancel stamped 1500 give cancelled; the same URL
		// requested again at 2000 goes ahead.
		return cancelTime != null && request.getLongExtra(TIMESTAMP_EXTRA, 0) <= cancelTime;
	}

	private void send(Intent request, String action, Intent outIntent)
	{
		outIntent.setAction(action);
		outIntent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		// The request's extras, including its URL and target path, are copied onto every
		// broadcast, so a receiver can tell which download a broadcast concerns.
		outIntent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents also reach this queue after onStartCommand has recorded them; nothing
		// more is done for them here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String url = intent.getStringExtra(AudioCacheService.BROADCAST_KEY_EXTRA);
		File target = new File(intent.getStringExtra(AudioCacheService.BROADCAST_PATH_EXTRA));
		if (isCancelled(intent)) {
			send(intent, BROADCAST_CANCELLED, new Intent());
			return;
		}
		if (!intent.getBooleanExtra(OVERWRITE_EXTRA, false) && target.exists()) {
			send(intent, BROADCAST_DOWNLOADED, new Intent());
			return;
		}
		send(intent, BROADCAST_DOWNLOADING, new Intent());

		// The temp file sits beside the target, so the final renameTo stays within one folder and
		// a partial download never carries the target's name.
		File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 is an error, e.g. 404 divides to 4 and leads to the
			// ERROR broadcast.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			// Parameters are dropped and the case is folded before the lookup, e.g. "Audio/MPEG;
			// charset=x" becomes "audio/mpeg"; a missing type becomes the string "null" through
			// String.valueOf.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> refused = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
			if (refused != null && refused.contains(type))
				throw new IOException("Refused MIME type " + type + " for " + url);

			// getContentLength gives -1 when the server sends no length, and PROGRESS passes that
			// value on as the total.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				// The cancel check runs before each chunk of up to 8192 bytes is written, so a
				// cancel takes effect within one read.
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (isCancelled(intent)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// lastProgress starts at 0, so the first chunk reports progress once the
					// device has been up for 500 ms; after that, at most one PROGRESS is sent per
					// 500 ms.
					if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = SystemClock.elapsedRealtime();
						send(intent, BROADCAST_PROGRESS, new Intent()
								.putExtra(PROGRESS_BYTES_EXTRA, done)
								.putExtra(TOTAL_BYTES_EXTRA, total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				temp.delete();
				send(intent, BROADCAST_CANCELLED, new Intent());
				return;
			}
			// The old target is removed first because renameTo onto an existing file is platform
			// dependent; a failed move becomes an ERROR.
			target.delete();
			if (!temp.renameTo(target))
				throw new IOException("Unable to move " + temp + " to " + target);
			send(intent, BROADCAST_DOWNLOADED, new Intent());
		} catch (IOException e) {
			// Failures to connect, a bad HTTP status, a refused MIME type, read or write errors
			// and a failed move all end here. The temp file is removed, and the message falls back
			// to toString when it is null.
			temp.delete();
			send(intent, BROADCAST_ERROR, new Intent().putExtra(AudioCacheService.BROADCAST_ERROR_MESSAGE_EXTRA,
					e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
