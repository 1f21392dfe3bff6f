package com.torvevio.salmankhan;

/**
 * Broadcasts each status change of the service's map and hands it on to the listener that a
 * caller set with AudioCacheService.setListener.
 */
public class CacheChangeListener
	implements CacheListener
{
	final AudioCacheService service;
	
	public CacheChangeListener(final AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onStatusChange(String fileUri, CacheStatus cacheStatus)
	{
		// The service's listener field is read on every change, so a listener set later takes
		// effect at once. If it is unset, only the broadcast goes out.
		service.broadcastStatusChange(fileUri, cacheStatus);
		if(service.listener != null)
		{
			service.listener.onStatusChange(fileUri, cacheStatus);
		}
	}
}
