package com.torvevio.salmankhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps the downloader's broadcasts onto cache entry states. It acts only on URIs the cache already
 * holds, which were added by download().
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		// First validate the action
		if("com.torvevio.salmankhan.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
			if(fromUri == null || fromUri.length() <= 0)
			{
				return;
			}
			// Assumes cache is non-null; a broadcast arriving after onDestroy set it to null would
			// throw here.
			if(!service.cache.contains(fromUri))
			{
				// this is not a request that came in from here.
				// So just ignore it
				return;
			}
			String toPath = intent.getStringExtra("com.torvevio.salmankhan.extra.TO_PATH");
			// The file is being downloaded,
			// set the cache status as DOWNLOADING.
			service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
			// Notify cache listeners
			service.broadcastDownloading(fromUri, toPath);
		}
		// This is a separate if, not else-if, but a DOWNLOADING action cannot also match here, so
		// only one branch runs.
		if("com.torvevio.salmankhan.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
			if(fromUri == null || fromUri.length() <= 0)
			{
				return;
			}
			if(!service.cache.contains(fromUri))
			{
				// this is not a request that came in from here.
				// So just ignore it
				return;
			}
			String toPath = intent.getStringExtra("com.torvevio.salmankhan.extra.TO_PATH");
			// Once the file is downloaded,
			// set the cache status as AVAILABLE.
			service.cache.setAvailable(fromUri, true);
			// and status as DOWNLOADED.
			service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
			// Notify cache listeners
			boolean autoplay = intent.getBooleanExtra("com.torvevio.salmankhan.extra.AUTOPLAY", false);
			service.broadcastDownloaded(fromUri, toPath, autoplay);
		}
		else
		if("com.torvevio.salmankhan.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
			if(fromUri == null || fromUri.length() <= 0)
			{
				return;
			}
			if(!service.cache.contains(fromUri))
			{
				// this is not a request that came in from here.
				// So just ignore it
				return;
			}
			// The download was cancelled,
			// set the cache status as CANCELLED.
			service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
		}
		else
		if("com.torvevio.salmankhan.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
			if(fromUri == null || fromUri.length() <= 0)
			{
				return;
			}
			if(!service.cache.contains(fromUri))
			{
				// this is not a request that came in from here.
				// So just ignore it
				return;
			}
			// The download failed,
			// set the cache status as ERROR.
			service.cache.setStatus(fromUri, CacheStatus.ERROR);
			String errMessage = intent.getStringExtra("com.torvevio.salmankhan.extra.ERROR_MESSAGE");
			if(errMessage != null && errMessage.length() > 0)
			{
				// an error message was sent through the intent
				service.broadcastFileError(errMessage);
			}
			else
			{
				// no error message was available in the intent
				// so notify service listeners
				service.broadcastError();
			}
		}
	}
	
}
