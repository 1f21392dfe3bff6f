package com.torvevio.salmankhan;

/**
 * The state of one cache entry.
 */
public class CacheItem
{
	public CacheStatus  status    = CacheStatus.NONE;
	public int          progress;
	public boolean      available;
	/**
	 * Empty rather than null, so getFileName on an unset entry gets an empty name instead of
	 * failing in new File.
	 */
	public String       filePath  = "";
	
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
