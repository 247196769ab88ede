/*
 * Robolectric tests that drive AudioCacheService through its intent actions and follow the work it
 * hands to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Under
 * Robolectric, a service start is only recorded, so each test takes the recorded intent with
 * nextStarted and starts that helper itself. Results are read from recorded broadcasts and from
 * the service's currentCache map. Before each test, setUp empties the cache directory, so files
 * left by one test cannot satisfy the next.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.raltemex.ceramahhabibluthfioffline.TestSupport.EXTRA;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.app;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.nextStarted;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.respond;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.serve;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Name prefixes; full action and broadcast names are built by appending a suffix such as
	 * "action.DOWNLOAD" or "broadcast.ERROR".
	 */
	private static final String CACHE = "com.example.ceramahhabibluthfioffline.AudioCache.";
	private static final String SAVER = "com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.";
	private static final String LOADER = "com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.";
	private static final String UPDATER = "com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.";

	private TestSupport.Broadcasts broadcasts;
	private File directory;

	@Before
	public void setUp()
	{
		// Every broadcast a test awaits or counts must be in this list, including the downloader's
		// own DOWNLOADED, which the updater test waits on.
		broadcasts = new TestSupport.Broadcasts(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED",
			CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
			CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR", SAVER + "ERROR", LOADER + "FILE_NOT_FOUND",
			LOADER + "ERROR", UPDATER + "SAVED", "com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADED");
		// This is the same directory the service's maps resolve file names against, so files the
		// tests create or check here are the ones the service sees.
		directory = new File(AudioCacheMap.EMPTY.getDirectory());
		final File[] files = directory.listFiles();
		// listFiles returns null when the directory does not exist yet, as on a first run, hence
		// the null check; only the files directly inside are deleted.
		for (int i = 0; files != null && i < files.length; i++)
		{
			files[i].delete();
		}
	}

	/**
	 * An explicit intent for the service; for example, "DELETE" becomes CACHE + "action.DELETE".
	 */
	private static Intent action(String name)
	{
		return new Intent(CACHE + "action." + name).setClass(app(), AudioCacheService.class);
	}

	private static ServiceController<AudioCacheService> create()
	{
		// Only onCreate runs, with no start command, so a test can seed currentCache before
		// sending any action.
		return Robolectric.buildService(AudioCacheService.class).create();
	}

	/**
	 * Keeps the STATUS_CHANGE broadcasts whose FILE extra equals key, in the order they arrived,
	 * so one download gives its status sequence.
	 */
	private List<String> statuses(String key)
	{
		final List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts.all(CACHE + "broadcast.STATUS_CHANGE"))
		{
			if (key.equals(intent.getStringExtra(EXTRA + "FILE")))
			{
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	@Test
	public void downloadGoesThroughFileDownloaderIntoTheCacheUnderNotification() throws Exception
	{
		// serve returns the server's base URL; the body is 100 zero bytes, which the file length
		// is checked against.
		final String url = serve(respond(200, "audio/mpeg", new byte[100])) + "/talk.mp3";
		final ServiceController<AudioCacheService> controller =
			start(AudioCacheService.class, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		final AudioCacheService service = controller.get();
		final ShadowService notification = shadowOf(service);
		// The DOWNLOAD command has put the service in the foreground with a notification before
		// any transfer starts.
		assertNotNull(notification.getLastForegroundNotification());
		assertFalse(notification.isForegroundStopped());

		// The transfer happens only now, when the queued FileDownloader intent is actually run.
		start(FileDownloader.class, nextStarted(FileDownloader.class));

		final Intent downloaded = broadcasts.await(CACHE + "broadcast.DOWNLOADED");
		final File file = new File(directory, service.currentCache.createFileName(url));
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(100, file.length());
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		// Once the download completes, the service leaves the foreground.
		assertTrue(notification.isForegroundStopped());

		// A second request for the same URL, as start id 2, is answered from the existing file
		// with ALREADY_IN_CACHE, and the service stays out of the foreground.
		controller.withIntent(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
		assertEquals(file.getAbsolutePath(),
			broadcasts.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(notification.isForegroundStopped());
		controller.destroy();
	}

	@Test
	public void deleteRemovesTheCachedFileOffTheMainThread() throws Exception
	{
		final ServiceController<AudioCacheService> controller = create();
		final AudioCacheService service = controller.get();
		final String key = "http://localhost/cached.mp3";
		// Registering a file name and setting the item flag make the key count as cached, and the
		// file must also exist on disk for the delete to have something to remove.
		service.currentCache.setFileName(key, service.currentCache.createFileName(key));
		service.setItemFlag(key, true);
		final File file = new File(service.getCachePath(key));
		// setUp deletes files but does not create the directory, so createNewFile would fail
		// without this.
		directory.mkdirs();
		assertTrue(file.createNewFile());

		controller.withIntent(action("DELETE").putExtra(EXTRA + "FROM_URI", key)).startCommand(0, 1);

		// await blocks until the broadcast arrives, since the delete completes away from the
		// calling thread.
		assertEquals(file.getAbsolutePath(), broadcasts.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
		controller.destroy();
	}

	@Test
	public void savedCacheLoadsBackInANewServiceInstance() throws Exception
	{
		final ServiceController<AudioCacheService> saving = create();
		final AudioCacheMap saved = saving.get().currentCache;
		// "a" is tracked and downloaded, while "b" is only tracked, so the round trip must keep
		// both the paths and the downloaded flag.
		saved.setFileName("http://localhost/a.mp3", "a.mp3");
		saved.setDownloaded("http://localhost/a.mp3", true);
		saved.setFileName("http://localhost/b.mp3", "b.mp3");
		saving.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio.cache")).startCommand(0, 1);
		// The save is written only when the queued AudioCacheSaver runs.
		start(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
		assertEquals("audio.cache", broadcasts.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		saving.destroy();
		// The failure test shows that, after this call, the saver has no map to save, so what the
		// loader returns must come from the file.
		AudioCacheService.registerCache("audio.cache", null);

		final ServiceController<AudioCacheService> loading = create();
		final AudioCacheService loaded = loading.get();
		// The loaded map is checked on this instance, so its current file name is set to the one
		// being loaded.
		loaded.currentFileName = "audio.cache";
		loading.withIntent(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio.cache")).startCommand(0, 1);
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));

		assertEquals("audio.cache", broadcasts.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(loaded.isCached("http://localhost/a.mp3"));
		assertEquals(saved.getPath("http://localhost/a.mp3"), loaded.getCachePath("http://localhost/a.mp3"));
		assertTrue(loaded.isTracked("http://localhost/b.mp3"));
		assertFalse(loaded.isCached("http://localhost/b.mp3"));
		assertEquals(saved.getPath("http://localhost/b.mp3"), loaded.getCachePath("http://localhost/b.mp3"));
		loading.destroy();
	}

	@Test
	public void saverAndLoaderFailuresBecomeCacheErrors() throws Exception
	{
		final ServiceController<AudioCacheService> controller = create();
		// Null is registered after SAVE_CACHE but before the saver runs, so the saver fails, and
		// its error is passed on as a cache ERROR.
		controller.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "lost.cache")).startCommand(0, 1);
		AudioCacheService.registerCache("lost.cache", null);
		start(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
		broadcasts.await(SAVER + "ERROR");
		broadcasts.await(CACHE + "broadcast.ERROR");

		controller.withIntent(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.cache")).startCommand(0, 2);
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		broadcasts.await(LOADER + "FILE_NOT_FOUND");
		// The count 2 waits for the second cache ERROR, from the missing file, and the count 3
		// below waits for the third.
		broadcasts.await(CACHE + "broadcast.ERROR", 2);

		// Writes bytes that cannot be parsed as a saved cache, so the loader gives ERROR rather
		// than FILE_NOT_FOUND.
		try (OutputStream out = app().openFileOutput("bad.cache", 0))
		{
			out.write("not a cache".getBytes("UTF-8"));
		}
		controller.withIntent(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.cache")).startCommand(0, 3);
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		broadcasts.await(LOADER + "ERROR");
		broadcasts.await(CACHE + "broadcast.ERROR", 3);
		// None of the three failures produced a LOADED broadcast.
		assertTrue(broadcasts.all(CACHE + "broadcast.LOADED").isEmpty());
		controller.destroy();
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedThereByTheUpdater() throws Exception
	{
		final String url = serve(respond(200, "audio/mpeg", new byte[10])) + "/late.mp3";
		final ServiceController<AudioCacheService> controller = create();
		final AudioCacheService service = controller.get();
		// The download is queued while "first.cache" is current, and the current file is switched
		// before the downloader runs, so the result belongs to a cache that is no longer current.
		service.setCurrentFile("first.cache", false);
		controller.withIntent(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 1);
		service.setCurrentFile("second.cache", false);

		start(FileDownloader.class, nextStarted(FileDownloader.class));
		final String path = broadcasts.await("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADED")
			.getStringExtra(EXTRA + "TO_PATH");
		// AudioCacheUpdater writes the result into the earlier cache file, the one named in
		// AUDIO_CACHE_FILENAME, instead of the current map.
		start(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class));

		final Intent saved = broadcasts.await(UPDATER + "SAVED");
		assertEquals(url, saved.getStringExtra(EXTRA + "KEY"));
		assertEquals(path, saved.getStringExtra(EXTRA + "PATH"));
		assertEquals("first.cache", saved.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		// Reading "first.cache" back from storage shows the entry was written to that file, while
		// the current map never tracks the URL.
		final AudioCacheMap first = AudioCacheLoader.load(app(), "first.cache");
		assertTrue(first.isCached(url));
		assertEquals(path, first.getPath(url));
		assertFalse(service.isTracked(url));
		assertEquals(path, broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		controller.destroy();
	}

	@Test
	public void boundClientUsesTheServiceAsCacheController() throws Exception
	{
		final ServiceController<AudioCacheService> controller = create();
		// onBind returns a ServiceBinder that exposes the service as a CacheController; the cast
		// is unchecked because of the generic type.
		@SuppressWarnings("unchecked")
		final CacheController cache = ((ServiceBinder<CacheController>) controller.get()
			.onBind(new Intent(app(), AudioCacheService.class))).getService();
		final String url = "http://localhost/bound.mp3";

		// Queuing the download makes the item tracked with status QUEUED but not yet cached, and
		// records a FileDownloader intent for the URL.
		assertTrue(cache.download(url, false, false, null));

		assertTrue(cache.isTracked(url));
		assertFalse(cache.isCached(url));
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(url).status);
		final String path = cache.getCachePath(url);
		// The cache path is a file name under the cache directory, and getCacheKey maps that path
		// back to its URL.
		assertEquals(new File(cache.getCacheDirectory(), new File(path).getName()).getPath(), path);
		assertEquals(url, cache.getCacheKey(path));
		assertEquals(url, nextStarted(FileDownloader.class).getStringExtra(EXTRA + "FROM_URI"));
		controller.destroy();
	}

	@Test
	public void mapDropsItsOldestItemsPastCapacityAndMergeLetsTheOtherMapWin() throws Exception
	{
		final List<String> deleted = new ArrayList<>();
		// With capacity 2, adding a third key evicts the oldest. The callback gets the key, the
		// path and whether the deletion succeeded, so "a true" means a.mp3 was removed.
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		directory.mkdirs();
		for (String key : Arrays.asList("a", "b", "c"))
		{
			map.setFileName(key, key + ".mp3");
			// The files must exist, so that evicting "a" has a file to delete and can report
			// success.
			assertTrue(new File(map.getPath(key)).createNewFile());
		}
		assertFalse(map.isTracked("a"));
		assertTrue(map.isTracked("b") && map.isTracked("c"));
		assertEquals(Arrays.asList("a true"), deleted);
		assertFalse(new File(directory, "a.mp3").exists());

		final AudioCacheMap other = new AudioCacheMap(2, null);
		other.setFileName("b", "other.mp3");
		other.setDownloaded("b", true);
		// For "b", the other map's file name and downloaded flag replace this map's entry, while
		// "c", which the other map lacks, stays tracked.
		map.mergeFrom(other);
		assertTrue(map.isCached("b"));
		assertEquals(new File(directory, "other.mp3").getAbsolutePath(), map.getPath("b"));
		assertTrue(map.isTracked("c"));

		// createFileName gives the same name for the same URL and different names for different
		// URLs.
		assertEquals(map.createFileName("http://h/x.mp3"), map.createFileName("http://h/x.mp3"));
		assertNotEquals(map.createFileName("http://h/x.mp3"), map.createFileName("http://h/y.mp3"));
	}
}
