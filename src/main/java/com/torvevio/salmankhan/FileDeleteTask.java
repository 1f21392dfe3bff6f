package com.torvevio.salmankhan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the DeleteCallback, on the main thread, whether it
 * went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final DeleteCallback callback;
	
	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... filePaths)
	{
		// delete returns false for a missing file or a folder that is not empty. The callback
		// reports both as an error.
		return new File(filePaths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
