/*
 * Robolectric tests of FileDownloader, each run against a local HTTP server from TestSupport. They
 * check the order of its DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, where
 * the file ends up, how a download with overwriting turned off is skipped, and which cancel
 * requests stop a running download.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.raltemex.ceramahhabibluthfioffline.TestSupport.EXTRA;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.app;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.respond;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.serve;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private static final String BROADCAST = "com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.";
	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final int MIB = 1024 * 1024;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TestSupport.Broadcasts broadcasts;

	@Before
	public void record()
	{
		broadcasts = new TestSupport.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
			BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
	}

	private static Intent download(String url, File to)
	{
		// TO_PATH may name a folder or a file; a folder makes the downloader name the file after
		// the URL's last path segment.
		return new Intent(app(), FileDownloader.class)
			.putExtra(EXTRA + "FROM_URI", url)
			.putExtra(EXTRA + "TO_PATH", to.getPath());
	}

	@Test
	public void downloadsIntoFolderUnderTheUrlsNameReportingProgress() throws Exception
	{
		// A 5 MiB body gives exactly two PROGRESS broadcasts, the first of which reports at least
		// 2 MiB.
		final byte[] body = new byte[5 * MIB];
		final String url = serve(respond(200, "audio/mpeg", body)) + "/talks/lecture.mp3";

		start(FileDownloader.class, download(url, folder.getRoot()));

		final Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
		final Intent progress = broadcasts.received.get(1);
		assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 * MIB);
		assertEquals(body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		final File file = new File(folder.getRoot(), "lecture.mp3");
		assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(body.length, file.length());
	}

	@Test
	public void missingParameterHttpErrorAndUnacceptableTypeGiveErrorAndNoFile() throws Exception
	{
		// TO_PATH is missing, so an invalid-parameters ERROR comes before any DOWNLOADING
		// broadcast.
		start(FileDownloader.class, new Intent(app(), FileDownloader.class).putExtra(EXTRA + "FROM_URI", "http://localhost/a.mp3"));
		assertEquals(app().getString(R.string.error_invalid_parameters),
			broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

		// Creating the file and then deleting it gives a path inside the folder that does not
		// exist.
		final File missing = folder.newFile("missing.mp3");
		missing.delete();
		start(FileDownloader.class, download(serve(respond(404, "audio/mpeg", new byte[1])) + "/missing.mp3", missing));
		// The count 2 waits for the second ERROR, whose message includes the HTTP status 404.
		assertTrue(broadcasts.await(BROADCAST + "ERROR", 2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

		// The type "text/html; charset=utf-8" is still rejected by the plain "text/html" entry.
		final Intent page = download(serve(respond(200, "text/html; charset=utf-8", new byte[10])) + "/page.mp3", missing)
			.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		start(FileDownloader.class, page);
		assertTrue(broadcasts.await(BROADCAST + "ERROR", 3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

		assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
		// Neither the 404 nor the rejected type leaves a file in the folder.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void noOverwriteOfAnExistingFileGivesDownloadedWithoutFetching() throws Exception
	{
		final AtomicInteger requests = new AtomicInteger();
		final String url = serve(exchange -> {
			requests.incrementAndGet();
			respond(200, "audio/mpeg", new byte[10]).handle(exchange);
		}) + "/a.mp3";
		final File file = folder.newFile("a.mp3");

		// With OVERWRITE false and a.mp3 already there, DOWNLOADED is the only broadcast, the
		// server gets zero requests and the file stays empty.
		start(FileDownloader.class, download(url, file).putExtra(EXTRA + "OVERWRITE", false));

		assertEquals(file.getAbsolutePath(), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
		assertEquals(0, requests.get());
		assertEquals(0, file.length());
	}

	@Test
	public void cancelStopsTheRunningUriUnlessOlderOrForAnotherUri() throws Exception
	{
		final CountDownLatch release = new CountDownLatch(1);
		// The handler blocks until the latch is released, which keeps the download running while
		// the cancel requests arrive.
		final HttpHandler slow = exchange -> {
			try
			{
				release.await();
			}
			catch (InterruptedException e)
			{
				throw new IOException(e);
			}
			respond(200, "audio/mpeg", new byte[10]).handle(exchange);
		};
		final String url = serve(slow) + "/a.mp3";
		final ServiceController<FileDownloader> downloader = start(FileDownloader.class,
			download(url, new File(folder.getRoot(), "a.mp3")).putExtra(EXTRA + "TIMESTAMP", 1000L));
		broadcasts.await(BROADCAST + "DOWNLOADING");

		// A different URI, created here by adding a query, is not cancelled, and neither is a
		// timestamp of 999, older than the download's 1000.
		downloader.withIntent(cancel(url + "?other", 2000L)).startCommand(0, 2);
		downloader.withIntent(cancel(url, 999L)).startCommand(0, 3);
		assertTrue(broadcasts.all(BROADCAST + "CANCELLED").isEmpty());

		// A cancel whose timestamp equals the download's 1000 stops it.
		downloader.withIntent(cancel(url, 1000L)).startCommand(0, 4);
		assertEquals(url, broadcasts.await(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));

		// Destroying the service and then letting the server answer gives a second CANCELLED, and
		// the download never reports DOWNLOADED.
		downloader.destroy();
		release.countDown();
		broadcasts.await(BROADCAST + "CANCELLED", 2);
		assertTrue(broadcasts.all(BROADCAST + "DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelForAnotherUriIsNotTakenForADownload() throws Exception
	{
		final String url = serve(respond(200, "audio/mpeg", new byte[10])) + "/b.mp3";
		// A cancel for another URI arriving first does not stop the later download.
		final ServiceController<FileDownloader> downloader = start(FileDownloader.class, cancel(url + "?other", 0L));
		downloader.withIntent(download(url, new File(folder.getRoot(), "b.mp3"))).startCommand(0, 2);
		broadcasts.await(BROADCAST + "DOWNLOADED");
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
	}

	private static Intent cancel(String url, long timestamp)
	{
		// No component is set; these intents reach the service only through the controller's
		// startCommand.
		return new Intent("com.example.ceramahhabibluthfioffline.FileDownloader.action.CANCEL")
			.putExtra(EXTRA + "FROM_URI", url)
			.putExtra(EXTRA + "TIMESTAMP", timestamp);
	}
}
