package com.torvevio.salmankhan;

/**
 * The audio cache: entries keyed by file URI, each with a status, a download progress, an
 * availability and the path of the file on storage.
 */
public interface CacheStore
{
	void setListener(CacheListener cacheListener);
	
	/**
	 * In AudioCacheMap, contains is true once any setter has touched the key. getItem never
	 * returns null, even for an unknown key.
	 */
	boolean contains(String filename);
	
	CacheItem getItem(String filename);
	
	void setProgress(String fileName, int progress);
	
	void setItemStatus(String fileName, int progress, CacheStatus cacheStatus);
	
	void setStatus(String fileName, CacheStatus cacheStatus);
	
	CacheStatus getStatus(String fileName);
	
	void setAvailable(String fileName, boolean isAvailable);
	
	void setFilePath(String fileName, String filePath);
	
	String getFilePath(String fileName);
	
	String getFileName(String fileName);
	
	String createFileName(String fileUri);
	
	String getCacheDirectory();
	
	boolean isCached(String fileName);
}
