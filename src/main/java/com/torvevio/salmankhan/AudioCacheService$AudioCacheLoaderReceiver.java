package com.torvevio.salmankhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the results of AudioCacheLoader. Only broadcasts for the file recorded in loadingFile
 * are applied, so late replies from earlier loads are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if("com.torvevio.salmankhan.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			if(filename == null || !filename.equals(service.loadingFile))
			{
				return;
			}
			service.loadedFile = filename;
			// Replaces the whole map with the loaded one; if the extra is missing this is null and
			// the next line throws.
			service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.salmankhan.extra.AUDIO_CACHE");
			if(filename.equals(service.pendingPlayFile))
			{
				service.pendingPlayFile = "";
			}
			service.cache.setListener(new CacheLoadListener(this));
			service.broadcastLoaded(filename);
			// The loading state is cleared last, after the new map and its listener are in place.
			service.loading = false;
			service.loadingFile = "";
		}
		else
		if("com.torvevio.salmankhan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			if(filename == null || !filename.equals(service.loadingFile))
			{
				return;
			}
			service.broadcastCancelled(filename);
			service.loading = false;
			service.loadingFile = "";
		}
		else
		if("com.torvevio.salmankhan.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			if(filename == null || !filename.equals(service.loadingFile))
			{
				return;
			}
			service.broadcastError();
			service.loading = false;
			service.loadingFile = "";
		}
	}
}
