package com.brilatec.android.services;

import android.content.Intent;

import com.brilatec.android.Downloader;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Local library of documents: storage folders, delete and undelete, downloads with their progress,
 * and lookups against the online catalogue.
 */
public interface LocalService {

	/**
	 * States a download reports through TransferProgress.
	 */
	public static enum Status {
		STOPPED, DOWNLOADING, DOWNLOADED, CANCELLED, SERVERERROR
	};

	/**
	 * Every field is final and both String and the enum are immutable, so an instance never
	 * changes; each update needs a new object.
	 */
	public static class TransferProgress {

		public final int progress;
		public final String message;
		public final Status status;

		public TransferProgress(int progress, String message, Status status) {
			this.progress = progress;
			this.message = message;
			this.status = status;
		}

	}

	/***
	 * Check whether the destination directory for cache is available
	 * 
	 * @return
	 */
	public abstract File getCacheDestinationDirectory();

	/***
	 * Check whether the destination directory for storage is available
	 * 
	 * @return
	 */
	public abstract File getDestinationDirectory();

	/**
	 * Get the preinstalled documents Set of Local Documents that have been
	 * deleted from local library The Document.isDeleted() field identifies user
	 * deletes issued on a document.
	 */
	public abstract List<LocalDocument> getDeletedPreinstalledDocuments();

	/**
	 * Get a set of local ids of documents that have been deleted
	 */
	public abstract Set<String> getIdsOfDeletedDocuments();

	/**
	 * Purges all deleted Local Documents
	 */
	public abstract void purgeDeletedDocuments();

	/**
	 * Undeletes all deleted Documents
	 */
	public abstract void undeleteAllDocuments();

	/**
	 * (re)Load the document archive
	 */
	public abstract void reload();

	/**
	 * Counterpart to getDeletedLocalDocuments, which returns the deleted ones.
	 */
	public abstract Collection<LocalDocument> getLocalDocuments();

	public abstract Collection<LocalDocument> getDeletedLocalDocuments();

	/**
	 * Return true if a file with the specified ID is available locally
	 */
	public abstract boolean isDocumentAvailableLocally(Document document);

	/**
	 * Determine the local file name of a file with the specified ID
	 */
	public abstract String getLocalFileName(Document document);

	/**
	 * Determine the local file name of a file
	 */
	public abstract File getCachedFileForDocument(LocalDocument document);

	/**
	 * Return true if a file with the specified ID is available locally
	 */
	public abstract boolean isDocumentAvailableLocally(String documentId);

	/**
	 * Return a LocalDocument with the given ID.
	 */
	public abstract Document getDocumentById(String documentId,
			boolean failWithDocNotFound);

	/**
	 * Return the catalog document ID for the given ISBN.
	 * 
	 * @throws TimeoutException
	 * @throws IOException
	 */
	public abstract String getCatalogDocumentIdByIsbn(String isbn)
			throws IOException, TimeoutException;

	/**
	 * Sets the Downloader this service holds for its download work.
	 */
	public abstract void setDownloader(Downloader downloader);

	/**
	 * Check whether a download is currently in progress
	 * 
	 * @return true if download is in progress
	 */
	public abstract boolean downloadInProgress();

	/**
	 * Check whether a download for specific document is in progress
	 * 
	 * @param document
	 *            Document to download
	 * @return true if download is in progress
	 */
	public abstract boolean downloadInProgress(Document document);

	/**
	 * update preview document status. It will go to beagle and update document
	 * details
	 */

	public abstract void updateBeagleStatusForDocument(String username,
			int purchased);

	/**
	 * Reset beagle data if it exists from LocalDocument
	 */
	public void resetBeagleDataInDocuments();

	/**
	 * Fetch document from online service (catalogue) and download it to the
	 * device.
	 */
	public abstract void downloadPreview(Document document, Intent bookIntent);

	/**
	 * Download document to the device. Document file might already be in local
	 * cache.
	 * 
	 * @param document
	 * @param bookIntent
	 */
	public abstract void download(Document document, Intent bookIntent);

	/**
	 * Delete document from local storage. This will delete document metadata
	 * and cached file or document folder on the device.
	 * 
	 * @param doc
	 */
	public abstract void deleteDocument(LocalDocument doc);

	/**
	 * Delete document from local storage. This will delete document metadata
	 * and cached file only if there are no other documents with the same cache
	 * destination filename.
	 * 
	 * @param doc
	 */
	public abstract void deleteDocument(LocalDocument doc,
			boolean ignoreParentLibrary);

	/**
	 * Cancel downloading the document
	 * 
	 * @param doc
	 *            {@link Document}
	 */
	public abstract void cancelDownload(Document doc);

	/**
	 * Undeletes the given document
	 * 
	 * @param doc
	 */
	public abstract void undeleteDocument(Document doc);

	/**
	 * Get current "transfers" of documents
	 * 
	 * @return downloads
	 */
	public abstract List<Document> getDownloads();

	/**
	 * Progress of one document's transfer, its state given by Status.
	 */
	public abstract TransferProgress getDownloadProgress(Document document);

	/**
	 * Return the document with this id from the online catalogue.
	 * 
	 * @param id
	 * @return {@link OnlineDocument}
	 * @throws TimeoutException
	 * @throws IOException
	 */
	public abstract OnlineDocument getOnlineDocumentById(String id)
			throws IOException, TimeoutException;

	/**
	 * @param doc
	 * 
	 */
	public abstract void updateDocument(LocalDocument doc);

	/**
	 * Get the map of country for which pricing information is provided by beagle
	 * server.
	 */
	public Map<String, String> getCountries();

}
