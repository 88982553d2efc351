/*
 * Runs a single File.delete in an AsyncTask so the caller never waits on disk, and the callback
 * gets the outcome after the work is done.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onDeleted(boolean deleted);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback){
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths){
		// Only paths[0] is read; File.delete returns false for a missing file or a directory that
		// isn't empty, so both report not deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted){
		callback.onDeleted(deleted);
	}
}
