package com.torvevio.salmankhan;

/**
 * The listener of a map that AudioCacheLoader brought back; it reaches the service through the
 * loader receiver.
 */
public class CacheLoadListener
	extends CacheChangeListener
{
	public CacheLoadListener(final AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		// Behaves exactly like CacheChangeListener, using the receiver's service.
		super(receiver.service);
	}
}
