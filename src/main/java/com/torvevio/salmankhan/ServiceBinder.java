package com.torvevio.salmankhan;

import android.os.Binder;

/**
 * Gives a bound caller the running AudioCacheService.
 */
public class ServiceBinder
	extends Binder
{
	private final AudioCacheService service;
	
	public ServiceBinder(final AudioCacheService service)
	{
		this.service = service;
	}
	
	public AudioCacheService getService()
	{
		// The same object the system created, handed over directly to callers in the app's
		// process.
		return service;
	}
}
