/*
 * Each test gets a fresh HTTP server and a fresh AppHost, and both are torn down afterwards. The
 * server has four fixed paths: a good file, an HTML page, a 404 and a slow stream. fetches counts
 * the answers given by answer(), which shows whether a download actually reached the network.
 * statuses() lists the STATUS_CHANGE values in the order they were sent. Most tests use send,
 * which waits until the app is quiet, so all the broadcasts are in place before the asserts.
 */
package com.torvevio.salmankhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads, cancels and deletes, against an HTTP server on this machine's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private static final String EXTRA = "com.torvevio.salmankhan.extra.";
	/**
	 * Served by /a.mp3 and compared byte for byte with the downloaded file.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();
	/**
	 * Atomic, because the server runs the handlers on its own thread rather than the test thread.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private HttpServer server;
	private AppHost host;
	
	@Before
	public void serve() throws IOException
	{
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/a.mp3", exchange -> answer(exchange, 200, "audio/mpeg", AUDIO));
		// The media type carries a parameter, and the test expects it to be refused with an error
		// naming text/html.
		server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.createContext("/gone.mp3", exchange -> answer(exchange, 404, "text/plain", "gone".getBytes()));
		// Sends 500 chunks of 1024 bytes with 20 ms between them, about 10 s in all, so a cancel
		// lands mid-stream. This path does not go through answer(), so it adds nothing to fetches.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try(OutputStream out = exchange.getResponseBody())
			{
				for(int i = 0; i < 500; i++)
				{
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch(IOException | InterruptedException e)
			{
				// the client went away
			}
		});
		server.start();
		host = new AppHost();
	}
	
	@After
	public void stop()
	{
		host.finish();
		server.stop(0);
	}
	
	private void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		fetches.incrementAndGet();
		exchange.getResponseHeaders().set("Content-Type", type);
		// The declared length equals the body length, so the client sees a complete response.
		exchange.sendResponseHeaders(code, body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
	
	private String url(String path)
	{
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}
	
	private Intent download(String uri)
	{
		// DOWNLOAD goes to AudioCacheService, not straight to FileDownloader.
		return AppHost.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}
	
	private List<String> statuses()
	{
		final List<String> statuses = new ArrayList<>();
		for(Intent intent : host.broadcasts("STATUS_CHANGE"))
		{
			statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return statuses;
	}
	
	@Test
	public void downloadFetchesTheFileIntoTheCache() throws IOException
	{
		final String uri = url("/a.mp3");
		// The AUTOPLAY given here must come back on DOWNLOADED.
		host.send(download(uri).putExtra(EXTRA + "AUTOPLAY", true));
		assertEquals(1, host.broadcasts("DOWNLOADING").size());
		final Intent downloaded = host.broadcasts("DOWNLOADED").get(0);
		assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		final String toPath = downloaded.getStringExtra(EXTRA + "TO_PATH");
		// The target path is the cache directory joined with the URI's last path segment, a.mp3.
		assertEquals(new File(host.service.getCacheDirectory(), "a.mp3").getPath(), toPath);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(toPath).toPath()));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(uri));
		assertTrue(host.service.isCached(uri));
	}
	
	@Test
	public void cachedFileIsNotFetchedAgainUnlessOverwritten() throws IOException
	{
		final String uri = url("/a.mp3");
		host.send(download(uri));
		final String first = host.service.getFilePath(uri);
		// A second request for a cached URI answers ALREADY_IN_CACHE with the same path and sets
		// READY, with no new fetch, so fetches stays 1.
		host.send(download(uri));
		assertEquals(first, host.broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheStatus.READY, host.service.getStatus(uri));
		assertEquals(1, fetches.get());
		// Stale bytes are written first, so the byte compare below proves that OVERWRITE fetched
		// again into the same path.
		Files.write(new File(first).toPath(), "stale".getBytes());
		host.send(download(uri).putExtra(EXTRA + "OVERWRITE", true));
		assertEquals(2, fetches.get());
		assertEquals(first, host.service.getFilePath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(first).toPath()));
		assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(uri));
	}
	
	@Test
	public void refusedDownloadsAreErrors()
	{
		host.send(download(url("/page.mp3")));
		host.send(download(url("/gone.mp3")));
		final List<Intent> errors = host.broadcasts("ERROR");
		// The test reads the reason for each refusal from the FILE extra: the content type for the
		// page, the status for the 404.
		assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("404"));
		assertEquals(CacheStatus.ERROR, host.service.getStatus(url("/page.mp3")));
		assertEquals(CacheStatus.ERROR, host.service.getStatus(url("/gone.mp3")));
		assertFalse(new File(host.service.getFilePath(url("/page.mp3"))).exists());
		// An empty URI is refused at once.
		assertFalse(host.service.download("", false, false));
	}
	
	@Test
	public void cancelStopsTheRunningDownload() throws InterruptedException
	{
		final String uri = url("/slow.mp3");
		// send would idle the worker looper, which would run the slow download to its end before
		// any cancel. Here the app is only started, and runUntil lets the worker run freely until
		// DOWNLOADING is reported.
		host.app.startService(download(uri).setClass(host.app, AudioCacheService.class));
		host.runUntil(() -> host.service.getStatus(uri) == CacheStatus.DOWNLOADING);
		host.service.cancelDownload(uri);
		host.idle();
		assertEquals(CacheStatus.CANCELLED, host.service.getStatus(uri));
		// The partial file has been removed.
		assertFalse(new File(host.service.getFilePath(uri)).exists());
		assertTrue(host.broadcasts("DOWNLOADED").isEmpty());
	}
	
	@Test
	public void deleteRemovesTheCachedFile()
	{
		final String uri = url("/a.mp3");
		host.send(download(uri));
		final String toPath = host.service.getFilePath(uri);
		host.send(AppHost.intent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
		assertFalse(new File(toPath).exists());
		final Intent deleted = host.broadcasts("DELETED").get(0);
		assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(toPath, deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(host.service.isCached(uri));
		// After a delete the entry is no longer cached, so the same download hits the server again
		// (fetches 2).
		host.send(download(uri));
		assertEquals(2, fetches.get());
	}
	
	@Test
	public void deleteOfAGoneUncachedOrUndeletableFile()
	{
		final String uri = url("/a.mp3");
		host.send(download(uri));
		// The file is removed behind the service's back. The DELETE that follows still leaves the
		// entry not cached and READY, and sends no DELETED.
		assertTrue(new File(host.service.getFilePath(uri)).delete());
		host.send(AppHost.intent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
		assertFalse(host.service.isCached(uri));
		assertEquals(CacheStatus.READY, host.service.getStatus(uri));
		host.send(AppHost.intent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
		// A DELETE without FROM_URI, like the repeated one before it, changes nothing.
		host.send(AppHost.intent("DELETE"));
		assertEquals(CacheStatus.READY, host.service.getStatus(uri));
		assertTrue(host.broadcasts("DELETED").isEmpty());
		// a folder that holds a file does not go
		final File folder = new File(host.service.getCacheDirectory(), "folder");
		// File.delete fails on a folder that still holds a file, so the service broadcasts ERROR
		// for "u" and the entry stays cached.
		assertTrue(new File(folder, "inside").mkdirs());
		host.service.setFilePath("u", folder.getPath());
		host.service.setAvailable("u", true);
		host.send(AppHost.intent("DELETE").putExtra(EXTRA + "FROM_URI", "u"));
		assertEquals("u", host.broadcasts("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
		assertTrue(host.service.isCached("u"));
	}
}
