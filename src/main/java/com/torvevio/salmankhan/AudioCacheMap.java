package com.torvevio.salmankhan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries keyed by file URI. A setter adds the entry it names when it is missing, and
 * every status change is told to the listener. The map parcels with all its entries; that is how
 * it reaches AudioCacheSaver and comes back from AudioCacheLoader.
 */
public class AudioCacheMap
	implements CacheStore, Parcelable
{
	/** Shared map that stands for no cache; it never gets a listener. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;
	
	public AudioCacheMap()
	{
	}
	
	/**
	 * Returns the entry for the key, first storing an empty one if there is none. Every setter
	 * goes through here, so any set makes contains true.
	 */
	private CacheItem item(String fileName)
	{
		CacheItem item = items.get(fileName);
		if(item == null)
		{
			item = CacheItem.empty();
			items.put(fileName, item);
		}
		return item;
	}
	
	@Override
	public void setListener(CacheListener cacheListener)
	{
		this.listener = cacheListener;
	}
	
	@Override
	public boolean contains(String filename)
	{
		return items.containsKey(filename);
	}
	
	@Override
	public CacheItem getItem(String filename)
	{
		final CacheItem item = items.get(filename);
		// A missing key gets a fresh item that is not stored, so changing that item changes
		// nothing in the map.
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public void setProgress(String fileName, int progress)
	{
		item(fileName).progress = progress;
	}
	
	@Override
	public void setItemStatus(String fileName, int progress, CacheStatus cacheStatus)
	{
		setProgress(fileName, progress);
		setStatus(fileName, cacheStatus);
	}
	
	@Override
	public void setStatus(String fileName, CacheStatus cacheStatus)
	{
		final CacheItem item = item(fileName);
		// Only a real change is stored and told, so setting the same status twice gives one
		// listener call.
		if(item.status != cacheStatus)
		{
			item.status = cacheStatus;
			if(listener != null)
			{
				listener.onStatusChange(fileName, cacheStatus);
			}
		}
	}
	
	@Override
	public CacheStatus getStatus(String fileName)
	{
		return getItem(fileName).status;
	}
	
	@Override
	public void setAvailable(String fileName, boolean isAvailable)
	{
		item(fileName).available = isAvailable;
	}
	
	@Override
	public void setFilePath(String fileName, String filePath)
	{
		item(fileName).filePath = filePath;
	}
	
	@Override
	public String getFilePath(String fileName)
	{
		return getItem(fileName).filePath;
	}
	
	@Override
	public String getFileName(String fileName)
	{
		// For "/music/a.mp3" this gives "a.mp3". An unknown key has the empty path, so its name is
		// empty too.
		return new File(getFilePath(fileName)).getName();
	}
	
	/**
	 * A path in the cache directory named after the URI's last path segment; a number is put in
	 * front of the name until no file holds it. A cached URI keeps its own file, so that a
	 * re-download replaces it.
	 */
	@Override
	public String createFileName(String fileUri)
	{
		if(isCached(fileUri))
		{
			return getFilePath(fileUri);
		}
		String name = Uri.parse(fileUri).getLastPathSegment();
		if(name == null || name.length() == 0)
		{
			name = "audio";
		}
		File file = new File(getCacheDirectory(), name);
		// If "a.mp3" is taken, this tries "1_a.mp3", then "2_a.mp3", and so on. Only files on disk
		// are checked.
		for(int i = 1; file.exists(); i++)
		{
			file = new File(getCacheDirectory(), i + "_" + name);
		}
		return file.getPath();
	}
	
	/**
	 * The app's own external cache folder, named without a Context.
	 */
	@Override
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torvevio.salmankhan/cache").getPath();
	}
	
	@Override
	public boolean isCached(String fileName)
	{
		return getItem(fileName).available;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Layout: the count, then for each entry its key, status name, progress, available as 1 or
		// 0, and path. createFromParcel reads in the same order, so the two must change together.
		dest.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			// Stored by name, so reordering CacheStatus keeps saved files readable. Renaming a
			// constant makes valueOf throw on old files.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.available ? 1 : 0);
			dest.writeString(item.filePath);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			// The listener is not parcelled, so a map read back has none until setListener is
			// called.
			final AudioCacheMap map = new AudioCacheMap();
			for(int count = source.readInt(); count > 0; count--)
			{
				final CacheItem item = map.item(source.readString());
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.available = source.readInt() != 0;
				item.filePath = source.readString();
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
