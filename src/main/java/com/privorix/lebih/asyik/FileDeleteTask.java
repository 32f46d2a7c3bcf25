/*
 * Deletes files in the background and passes one combined result to the listener once every path
 * has been tried.
 */
package com.privorix.lebih.asyik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its listener on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Listener
	{
		void onFileDeleted(boolean success);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onFileDeleted(success);
	}
}
