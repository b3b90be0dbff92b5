package com.miritix.kennyrogers;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and answers on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		/** success is true when every path was deleted. */
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= rather than && so every path is tried after a failure; delete returns false for a
			// missing file too. With no paths the result is true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
