/*
 * Checks the local service every 250 ms on a background thread for a document's transfer progress.
 * Each DOWNLOADING snapshot is published, and the task returns the first DOWNLOADED, CANCELLED or
 * SERVERERROR progress. It returns null when the service has no progress for the document or when
 * the task is cancelled or interrupted.
 */
package com.brilatec.android.library;

import android.os.AsyncTask;

import com.brilatec.android.services.LocalService;
import com.brilatec.entities.Document;

public abstract class TransferProgressTask extends AsyncTask<Void, LocalService.TransferProgress, LocalService.TransferProgress> {

	protected String errorMessage;

	/**
	 * Milliseconds to sleep between checks.
	 */
	private static final int UPDATE_INTERVAL = 250;

	private final LocalService localService;
	private final Document document;

	public TransferProgressTask(LocalService localService, Document document, String errorMessage) {
		this.localService = localService;
		this.document = document;
		this.errorMessage = errorMessage;
	}

	@Override
	protected LocalService.TransferProgress doInBackground(Void... voids) {
		while (!isCancelled()) {
			final LocalService.TransferProgress progress = localService.getDownloadProgress(document);
			// No progress record means there is nothing to track, so the task ends with null.
			if (progress == null) {
				return null;
			}
			switch (progress.status) {
				case DOWNLOADING:
					// Signal that we are currently downloading.
					publishProgress(progress);
					break;
				case DOWNLOADED:
				case CANCELLED:
				case SERVERERROR:
					// We're done with this, exit.
					return progress;
				// Any other status is simply checked again after the sleep.
				default:
					break;
			}
			// Thread.interrupted also clears the flag; an interrupt ends the task with null
			// instead of sleeping again.
			if (Thread.interrupted()) {
				return null;
			}
			try {
				Thread.sleep(UPDATE_INTERVAL);
			} catch (final InterruptedException e) {
				return null;
			}
		}
		return null;
	}

}
