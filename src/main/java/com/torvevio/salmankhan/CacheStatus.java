package com.torvevio.salmankhan;

/**
 * State of one entry of the audio cache.
 */
public enum CacheStatus
{
	/**
	 * Saved caches hold these by name, so renaming a constant breaks old files.
	 */
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY
}
