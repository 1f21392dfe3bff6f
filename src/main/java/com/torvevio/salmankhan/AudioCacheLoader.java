package com.torvevio.salmankhan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME, off the main thread, and broadcasts LOADED
 * with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file that does not exist yet loads as a
 * new empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
		final File file = new File(getFilesDir(), filename);
		Intent reply = new Intent("com.torvevio.salmankhan.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap cache = new AudioCacheMap();
		// A missing file is not an error: the reply stays LOADED and carries the new empty map.
		if(file.exists())
		{
			final Parcel parcel = Parcel.obtain();
			try
			{
				final byte[] data = Files.readAllBytes(file.toPath());
				parcel.unmarshall(data, 0, data.length);
				// unmarshall leaves the read position at the end, so rewind it or CREATOR would
				// read past the data.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			catch(IOException | RuntimeException e)
			{
				// A read or parse failure, such as an unknown status name, turns the reply into
				// ERROR, and the map sent along stays the empty one.
				reply.setAction("com.torvevio.salmankhan.AudioCacheLoader.broadcast.ERROR");
			}
			finally
			{
				parcel.recycle();
			}
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.torvevio.salmankhan.extra.FILENAME", filename);
		reply.putExtra("com.torvevio.salmankhan.extra.AUDIO_CACHE", cache);
		this.sendBroadcast(reply);
	}
}
