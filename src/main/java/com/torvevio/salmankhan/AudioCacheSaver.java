package com.torvevio.salmankhan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, parcelled, to the file FILENAME in the app's files folder, off the
 * main thread, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.torvevio.salmankhan.extra.AUDIO_CACHE");
		Intent reply = new Intent("com.torvevio.salmankhan.AudioCacheSaver.broadcast.SAVED");
		final Parcel parcel = Parcel.obtain();
		// FileOutputStream truncates an existing file, so each save replaces the whole previous
		// map.
		try(FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename)))
		{
			// Only the map's fields are written, with no class header, so AudioCacheLoader can
			// read them straight back through AudioCacheMap.CREATOR.
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch(IOException e)
		{
			// A failed open or write sends ERROR in place of SAVED.
			reply.setAction("com.torvevio.salmankhan.AudioCacheSaver.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.torvevio.salmankhan.extra.FILENAME", filename);
		this.sendBroadcast(reply);
	}
}
