/*
 * Runs each queued intent on the IntentService worker thread, streaming one HTTP response into a
 * file and reporting the outcome by broadcast. The cancelled set is the only state shared between
 * threads: onStartCommand writes it on the main thread, and the copy loop reads it while a
 * download runs. A CANCEL intent therefore acts twice. It marks its URI as soon as it arrives, and
 * its queued copy clears any mark still left once it reaches the worker. The order of checks
 * before the copy is: target file, HTTP status, content type.
 */
package com.torvevio.salmankhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time off the main thread, and
 * broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, each with FROM_URI. A CANCEL action marks
 * its URI at once, so that the running download sees it; its queued copy only clears the mark.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Concurrent set, because the main thread adds to it while the worker thread removes from it.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The mark is set here, not in onHandleIntent, because the worker takes intents one at a
		// time. A cancel queued behind a running download would otherwise be seen only after that
		// download had ended.
		if(intent != null && "com.torvevio.salmankhan.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
		// If the download ended without meeting the mark, this removal stops a later download of
		// the same URI from being cancelled at its first chunk.
		if("com.torvevio.salmankhan.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// the download it was meant for has ended
			cancelled.remove(fromUri);
			return;
		}
		final String toPath = intent.getStringExtra("com.torvevio.salmankhan.extra.TO_PATH");
		final File file = new File(toPath);
		// An existing target without OVERWRITE is refused before any connection is made, and that
		// file is left in place.
		if(file.exists() && !intent.getBooleanExtra("com.torvevio.salmankhan.extra.OVERWRITE", false))
		{
			this.sendBroadcast(reply("ERROR", fromUri).putExtra("com.torvevio.salmankhan.extra.ERROR_MESSAGE", "File already exists: " + toPath));
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.torvevio.salmankhan.extra.ACCEPT_HEADER"));
			// Any status but 200 becomes an IOException, so a 404 is broadcast as ERROR with a
			// message such as "HTTP 404 Not Found".
			final int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.salmankhan.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off before the lookup, so "text/html; charset=utf-8" is compared
			// as "text/html". A missing header or a missing list skips the check.
			if(contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
			{
				throw new IOException("Unacceptable content type: " + contentType);
			}
			// DOWNLOADING is sent only once the checks pass, so a refused download broadcasts
			// ERROR alone.
			this.sendBroadcast(reply("DOWNLOADING", fromUri).putExtra("com.torvevio.salmankhan.extra.TO_PATH", toPath));
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				final byte[] buffer = new byte[8192];
				for(int count = in.read(buffer); count >= 0; count = in.read(buffer))
				{
					// remove both tests for the mark and consumes it. A cancel therefore stops the
					// copy at the next chunk of at most 8192 bytes.
					if(cancelled.remove(fromUri))
					{
						file.delete();
						this.sendBroadcast(reply("CANCELLED", fromUri));
						return;
					}
					out.write(buffer, 0, count);
				}
			}
			this.sendBroadcast(reply("DOWNLOADED", fromUri)
					.putExtra("com.torvevio.salmankhan.extra.TO_PATH", toPath)
					.putExtra("com.torvevio.salmankhan.extra.AUTOPLAY", intent.getBooleanExtra("com.torvevio.salmankhan.extra.AUTOPLAY", false)));
		}
		catch(IOException e)
		{
			// Every IOException deletes the target, including one that OVERWRITE allowed to be
			// replaced.
			file.delete();
			this.sendBroadcast(reply("ERROR", fromUri).putExtra("com.torvevio.salmankhan.extra.ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	/**
	 * For example, "ERROR" gives the action
	 * "com.torvevio.salmankhan.FileDownloader.broadcast.ERROR", with the default category and
	 * FROM_URI added.
	 */
	private static Intent reply(final String broadcast, final String fromUri)
	{
		Intent intent = new Intent("com.torvevio.salmankhan.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FROM_URI", fromUri);
		return intent;
	}
}
