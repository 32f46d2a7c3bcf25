/*
 * Drives AudioCacheService through its start intents and its binder, then runs by hand each helper
 * IntentService it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver), taking their
 * intents from the shadow application's started-service queue in the order they were started. A
 * local HttpServer on a loopback port serves the same 20000 bytes for every path, with a
 * Content-Type chosen by the path's extension. LocalBroadcastManager delivers only when the main
 * looper is idled, so each step that should broadcast is followed by idle() before the received
 * list is read. Every test starts from a freshly created and bound service and ends with it
 * destroyed.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService driven as the screens drive it (its intents and its binder), with the
 * services it starts run one by one and remote files served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String ACTION = "com.privorix.lebih.asyik.AudioCache.action.";
	/**
	 * The served body and the expected file contents are this one array, so assertArrayEquals
	 * compares against exactly the bytes that were sent.
	 */
	private static final byte[] AUDIO = new byte[20000];

	/**
	 * Every broadcast heard during the current test, in delivery order; it is never cleared, so
	 * last() has to pick the latest match.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	private Application app;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(AUDIO, (byte) 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in ".html" are answered as text/html, which the refused-MIME test
			// relies on; every other path is answered as audio/wav.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
			// The content length is fixed at AUDIO.length, so a download is whole once all 20000
			// bytes have arrived.
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run at once on the calling thread, so work the services hand to them is done
		// before the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE})
			filter.addAction(action);
		// An intent matches only if the filter lists every category the intent carries, so the
		// service's category is added alongside the actions.
		filter.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// create() runs onCreate; bind() then returns the instance the tests call directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = bind();
	}

	/** LocalBroadcastManager is a process-wide singleton: a service left up would hear the next test. */
	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	/** Binds as the screens do: the binder's reference to the service. */
	private AudioCacheService bind()
	{
		// The binder from onBind is cast to ServiceBinder and its serviceRef read; a
		// ClassCastException here means onBind returned some other binder.
		return (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class)))
				.serviceRef.get();
	}

	private void start(String action, String extra, String value)
	{
		// The action is ACTION plus the suffix, e.g. "DELETE" gives
		// "com.privorix.lebih.asyik.AudioCache.action.DELETE", with one string extra; startCommand
		// runs onStartCommand with flags 0 and start id 1.
		controller.withIntent(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(extra, value))
				.startCommand(0, 1);
	}

	private Intent nextStarted(Class<?> serviceClass)
	{
		// Takes the oldest intent from the started-service queue; it is null when the queue is
		// empty, and getComponent then fails the test.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the next service the cache service started, then delivers the broadcasts. */
	private void runNext(Class<? extends IntentService> serviceClass)
	{
		// The helper is built with the intent taken from the queue, and handleIntent runs its
		// onHandleIntent on the test thread, so its whole job ends before idle() delivers what it
		// broadcast.
		Robolectric.buildIntentService(serviceClass, nextStarted(serviceClass)).create().handleIntent();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String action)
	{
		// found is overwritten on every match, so the latest matching broadcast wins; null if none
		// matched.
		Intent found = null;
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	@Test
	public void downloadsFileAndKnowsItIsCached() throws Exception
	{
		String url = base + "/tone.wav";
		start("DOWNLOAD", AudioCacheService.BROADCAST_KEY_EXTRA, url);
		// The download raises a foreground notification before any download work has run.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		runNext(FileDownloader.class);

		Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(url, downloaded.getStringExtra(AudioCacheService.BROADCAST_KEY_EXTRA));
		// The file at the service's path for the URL must hold the served bytes exactly.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		assertTrue(service.getItem(url).downloaded);
		// Once the download has ended, the foreground state has been dropped.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked again, the file is found in the cache: nothing is started, no notification raised.
		assertTrue(service.download(url, false, false, null));
		idle();
		assertNotNull(last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
		// null confirms the queue is empty: the second request started no FileDownloader.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedMimeTypeIsAnErrorWithItsMessage()
	{
		String url = base + "/page.html";
		// queueDownload is called on the bound instance instead of by intent; it still starts a
		// FileDownloader, which runNext executes.
		assertTrue(service.queueDownload(url));
		runNext(FileDownloader.class);

		Intent error = last(AudioCacheService.BROADCAST_ERROR);
		assertEquals(url, error.getStringExtra(AudioCacheService.BROADCAST_FILE_EXTRA));
		// Only the served Content-Type, "text/html", is looked for in the message, so the rest of
		// its wording can change.
		assertTrue(error.getStringExtra(AudioCacheService.BROADCAST_ERROR_MESSAGE_EXTRA).contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void withoutNetworkNothingIsStartedOrShown()
	{
		// A null active network makes ConnectivityManager report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(base + "/tone.wav", false, true, null));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsAQueuedDownload()
	{
		String url = base + "/tone.wav";
		// The two calls start two FileDownloader intents, the download first and the cancel
		// second, and they are taken from the queue in that order below.
		service.download(url, false, false, null);
		service.cancelDownload(url);
		Intent download = nextStarted(FileDownloader.class);
		Intent cancel = nextStarted(FileDownloader.class);

		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download)
				.create();
		// The cancel intent reaches the same downloader instance through onStartCommand, with
		// start id 2, before handleIntent processes the download, as when a cancel arrives while
		// the download is still queued.
		downloader.get().onStartCommand(cancel, 0, 2);
		downloader.handleIntent();
		idle();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
		assertFalse(service.isDownloaded(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndClearsTheFlag() throws Exception
	{
		String url = base + "/old.wav";
		// The file and its flag are put at the service's path by hand, so DELETE has something to
		// remove without any download.
		File file = new File(service.getFilePath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.setItemFlag(url, true);

		start("DELETE", AudioCacheService.BROADCAST_KEY_EXTRA, url);
		idle();

		assertFalse(file.exists());
		// The DELETED broadcast carries the removed file's path, which must equal the path written
		// above.
		assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED)
				.getStringExtra(AudioCacheService.BROADCAST_PATH_EXTRA));
		assertFalse(service.getItem(url).downloaded);
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void savesTheCacheFileAndLoadsItInANewService()
	{
		String url = base + "/tone.wav";
		// Switching to a cache name starts an AudioCacheLoader, run here while saved_cache.dat
		// does not exist yet.
		service.switchToCache("saved_cache.dat");
		runNext(AudioCacheLoader.class); // no file yet
		service.setItemFlag(url, true);
		service.updateItem(url, 1234, CacheItem.CacheState.DOWNLOADED);
		// The filename extra is null; the SAVED broadcast below still reports "saved_cache.dat",
		// the name switched to.
		start("SAVE_CACHE", AudioCacheService.BROADCAST_FILENAME_EXTRA, null);
		runNext(AudioCacheSaver.class);
		assertEquals("saved_cache.dat", last(AudioCacheService.BROADCAST_SAVED)
				.getStringExtra(AudioCacheService.BROADCAST_FILENAME_EXTRA));
		assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

		controller.destroy();
		// The first service is destroyed and the name is registered with null before a new service
		// is built; the new service then loads saved_cache.dat, and the item is expected back with
		// its flag, DOWNLOADED state and size 1234.
		AudioCacheService.registerCache("saved_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = bind();
		service.switchToCache("saved_cache.dat");
		runNext(AudioCacheLoader.class);

		assertEquals("saved_cache.dat", last(AudioCacheService.BROADCAST_LOADED)
				.getStringExtra(AudioCacheService.BROADCAST_FILENAME_EXTRA));
		CacheItem item = service.getItem(url);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(1234, item.size);
	}

	@Test
	public void onConnectAnotherCacheFileIsMergedAndDeleted() throws Exception
	{
		String url = base + "/tone.wav";
		// The file sits in the app's files directory under the bare name later passed to
		// mergeAndDeleteCache.
		File other = app.getFileStreamPath("Audio445599_cache.dat");
		// Room for 10 entries, with no listener for removed files.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFlag(url, true);
		map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		map.write(other);

		// What the screens do when the cache service connects.
		service.switchToCache("audio_cache.dat");
		// switchToCache and the merge each start a loader, run in that order; the LOADED broadcast
		// checked after them is the later one, which names the merged file.
		service.mergeAndDeleteCache("Audio445599_cache.dat");
		runNext(AudioCacheLoader.class);
		runNext(AudioCacheLoader.class);

		assertEquals("Audio445599_cache.dat", last(AudioCacheService.BROADCAST_LOADED)
				.getStringExtra(AudioCacheService.BROADCAST_FILENAME_EXTRA));
		assertTrue(service.isDownloaded(url));
		// The merged entry must be visible through the service and also through the static cache
		// registered under "audio_cache.dat".
		assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(url));
		assertFalse(other.exists());

		// The merged file is marked not found, so a later connect does not ask for it again.
		service.mergeAndDeleteCache("Audio445599_cache.dat");
		// No loader is started for a name already merged.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mapPastItsSizeDropsTheEldestAndDeletesItsFile() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// Room for two entries; the listener records each removal as "uri success".
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
		String first = base + "/a.wav";
		File file = new File(map.getPath(first));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(AUDIO);
		}
		map.setFlag(first, true);
		map.setStatus(base + "/b.wav", CacheItem.CacheState.READY);
		// Entries so far are a, b; reading a makes the order b, a.
		map.getItem(first); // used again: b.wav is now the eldest
		// Adding c exceeds two and drops b, the eldest, leaving a and c.
		map.setStatus(base + "/c.wav", CacheItem.CacheState.READY);
		assertTrue(map.hasItem(first));
		assertFalse(map.hasItem(base + "/b.wav"));

		// Adding d drops a, now the eldest, and deletes its file; the list holds only a's removal
		// with success true, so dropping b, never flagged, added nothing.
		map.setStatus(base + "/d.wav", CacheItem.CacheState.READY);
		assertFalse(map.hasItem(first));
		assertFalse(file.exists());
		assertEquals(Arrays.asList(first + " true"), deleted);
	}
}
