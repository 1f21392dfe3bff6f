package com.torvevio.salmankhan;

/**
 * Told when the status of a cache entry changes.
 */
public interface CacheListener
{
	/**
	 * AudioCacheMap calls this only when the new status differs from the stored one.
	 */
	void onStatusChange(String fileUri, CacheStatus cacheStatus);
}
