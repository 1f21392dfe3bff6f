package com.torvevio.salmankhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the results of AudioCacheSaver. Whether the save succeeded, was cancelled or failed, the
 * saving state is cleared and any pending play file is then loaded.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if("com.torvevio.salmankhan.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			if(filename == null || !filename.equals(service.savingFile))
			{
				return;
			}
			service.broadcastSaved(filename);
			service.saving = false;
			service.savingFile = "";
			if(service.pendingPlayFile != null && service.pendingPlayFile.length() > 0)
			{
				// loadCache clears pendingPlayFile itself when the names match; the line after it
				// clears it again in case loadCache returned early.
				service.loadCache(service.pendingPlayFile);
				service.pendingPlayFile = "";
			}
		}
		else
		if("com.torvevio.salmankhan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			if(filename == null || !filename.equals(service.savingFile))
			{
				return;
			}
			service.broadcastCancelled(filename);
			service.saving = false;
			service.savingFile = "";
			if(service.pendingPlayFile != null && service.pendingPlayFile.length() > 0)
			{
				service.loadCache(service.pendingPlayFile);
				service.pendingPlayFile = "";
			}
		}
		else
		if("com.torvevio.salmankhan.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			if(filename == null || !filename.equals(service.savingFile))
			{
				return;
			}
			service.broadcastError();
			service.saving = false;
			service.savingFile = "";
			if(service.pendingPlayFile != null && service.pendingPlayFile.length() > 0)
			{
				service.loadCache(service.pendingPlayFile);
				service.pendingPlayFile = "";
			}
		}
	}
	
}
