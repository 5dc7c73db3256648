/*
 * Downloads documents one at a time on a single worker thread and installs the results into the
 * local library. enqueueDownload wraps each document in a Callable from
 * createDownloadTaskForDocument and records its Future in downloading and a starting entry in
 * progress. The task streams plain and preview files into the cache directory, or saves a DRM
 * document's ACSM file and has a DRMManager fulfill it; terminateDownload then copies the result
 * to the destination directory with JSON metadata and cover images. Status changes go into
 * progress, are mirrored into a download notification and are reported to the optional listener.
 * cancelDownload interrupts the Future, which the task polls while reading; shutdown cancels
 * everything and stops the pool.
 */
package com.brilatec.android.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brilatec.android.Downloader;
import com.brilatec.android.DrmServiceImpl;
import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.AdobeUtils;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.renderer.DownloadProgressUpdater;
import com.brilatec.android.services.DrmService;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.ui.TxtrNotificationConfigurationProvider;
import com.brilatec.connector.impl.StreamUtils;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;
import com.brilatec.entities.json.DocumentFactory;

import biz.source_code.base64Coder.Base64Coder;
import de.akquinet.android.androlog.Log;
import de.sellero.android.util.notification.DownloadNotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererServiceImpl;
import renderer.service.RendererService;

public class DefaultDownloader implements DownloadProgressUpdater, Downloader {
	
    /**
     * Maps each queued or running document to its Future; the entry is removed when the task
     * finishes, fails or is cancelled, so its keys back downloadInProgress and getDownloads.
     * Wrapped as a synchronized map because the worker thread removes entries while callers read
     * it.
     */
    private final Map<Document, Future<File>> downloading;
	/**
	 * Last known transfer state per document; entries stay after completion or cancellation so
	 * getProgress can still report the final state.
	 */
	private final HashMap<Document, LocalService.TransferProgress> progress;
	/**
	 * Holds a single thread, so queued downloads run strictly one after another in submission
	 * order.
	 */
	private final ExecutorService pool;
	private TxtrApplication application;
	private DrmService drmService;
	private Context mApplicationContext;
	/**
	 * Drives one notification per document ID: started when the task begins, updated with a
	 * percentage, then completed or cancelled.
	 */
	private DownloadNotificationHelper mNotificationHelper = new DownloadNotificationHelper();
	
	private Downloader.DownloaderListener mDownloaderListener;

    public static final String TAG = DefaultDownloader.class.getSimpleName();
	/**
	 * Prefix matched against a DRMException message; on a match the document is handed to
	 * application.addDocumentToReturn.
	 */
	public static final String E_ADEPT_REQUEST_EXPIRED = "E_ADEPT_REQUEST_EXPIRED";
	
	/**
	 * The cast requires the Application to be a TxtrApplication, otherwise a ClassCastException is
	 * thrown here. drmService is read once; if it is null then, every full DRM download fails with
	 * "DRM Service not bound".
	 */
	public DefaultDownloader(Application application){
		this.application = (TxtrApplication) application;
	    this.mApplicationContext = application.getApplicationContext();
		
		pool = Executors.newFixedThreadPool(1);
		downloading = Collections.synchronizedMap(new HashMap<Document, Future<File>>());
		progress = new HashMap<Document, LocalService.TransferProgress>();
		
		drmService = this.application.getDrmService();
    }
	
	@Override
    public void shutdown() {
		mApplicationContext = null;
		drmService = null;
        // Copies the keys first because cancelDownload removes entries from downloading; looping
        // over the live key set would throw ConcurrentModificationException.
        Set<Document> current = new HashSet<Document>(downloading.keySet());
        for (Document doc : current)
            cancelDownload(doc);
        // Interrupts the running task and drops queued tasks; after this the executor rejects any
        // further enqueueDownload with RejectedExecutionException.
        pool.shutdownNow();
        downloading.clear();
        progress.clear();
    }

	@Override
	public synchronized void enqueueDownload(Document doc, Intent notificationClickIntent, boolean isPreview) {
	    Callable<File> task = createDownloadTaskForDocument(doc, notificationClickIntent, isPreview);
	    
	    this.downloading.put(doc, pool.submit(task));
	    this.progress.put(doc, new LocalService.TransferProgress(0, "Starting", LocalService.Status.STOPPED));
	}
	
	@Override
    public synchronized void cancelDownload(Document doc) {
        Future<File> run = downloading.get(doc);
        // cancel(true) interrupts a running task; it fails for a finished or already cancelled
        // Future, and run is null for a document that was never queued or is already removed. In
        // those cases only a warning is logged and the cleanup below still runs, so an unknown
        // document is also marked CANCELLED.
        if (run == null || !run.cancel(true))
            Log.w(TAG, "Cannot cancel download " + doc.getDocumentID());
        downloading.remove(doc);
        progress.put(doc, new LocalService.TransferProgress(0, "Cancelled", LocalService.Status.CANCELLED));
        
        mNotificationHelper.cancelDownload(doc.getDocumentID());
        
        // Removes the partial cache file, using the same names the task uses for full downloads:
        // the document ID for plain files, the ID plus ".ascm" for DRM ones.
        File dir = application.getLocalService().getCacheDestinationDirectory();
        dir.mkdirs();
        File file = null;
        if (!doc.isDRM()) {
            file = new File(dir, doc.getDocumentID());
        } else {
            file = new File(dir, doc.getDocumentID() + ".ascm");
        }
        if (file.exists()) {
            file.delete();
        }
        
        if (mDownloaderListener != null) {
        	mDownloaderListener.onDownloadCanceled(doc);
        }
    }
	
	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; used for stale
	 * fulfillment outputs that may be directories.
	 */
	private void delete(File dir) {
	    if (dir.isDirectory()) {
	        for (File f : dir.listFiles()) {
	            delete(f);
	        }
	        dir.delete();
	    } else {
	        dir.delete();
	    }
	}
	
    /**
     * Runs on the worker thread after a successful transfer. If the destination directory cannot
     * be created it only logs, and nothing is copied, recorded or reported.
     */
    private void terminateDownload(Document doc, File tmp, Document.Format format, boolean isPreview) {
    	File destDir = application.getLocalService().getDestinationDirectory();
        destDir.mkdirs();
        if (!destDir.exists()) {
            Log.e(TAG, "Destination Dir not created : " + destDir.toString());
        } else {
            Log.i(TAG, "Terminate download for : " + doc.getDocumentID() + " - " + format.toString() + " : " + tmp.getAbsolutePath());
            //store the result in the local DocID
            LocalDocument ld = mapOnlineDocumentToLocal(doc);
            // Previews are stored under the ID from BasicUtils.getPreviewID, so the file name,
            // metadata file and covers below all carry that ID; price, currency and rating are
            // copied as well.
            if (isPreview) {
                // we may need to set another document ID
                ld.setPreview(true);
                ld.setDocumentId(BasicUtils.getPreviewID(doc.getDocumentID()));
                ld.setPrice(doc.getPrice());
                ld.setCurrency(doc.getCurrency());
                ld.setRating(doc.getRating(), doc.getNumberOfRatings());
            }
            // Computed after the ID change so a preview gets its preview file name.
            File dest = new File(destDir, application.getLocalService().getLocalFileName(ld));
            try {
                // The temporary file is deleted only after a successful copy; if the copy fails it
                // stays in the cache and the metadata and covers are still written.
                StreamUtils.write(new FileInputStream(tmp), new FileOutputStream(dest));
                tmp.delete();
                Log.i(TAG, "Has created " + dest.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "Cannot copy the file to the final location" , e);
            }

            //downloading succeed -> copy the local meta data
            ld.setOnlineDocumentId(ld.getDocumentID());
            // Format comes from the caller, so a DRM download records the format read from the
            // fulfilled file's extension.
            ld.setDownloadedFormat(format);
            ld.setDownloadDate(System.currentTimeMillis());
            // For document ID "123" this writes "123-metadata.json" next to the book.
            File metadata = new File(destDir, ld.getDocumentID() + "-metadata.json");
            try {
                DocumentFactory.writeLocalDocumentToJSONFile(ld, metadata);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            //   download the cover
            if (doc.hasCover()) {
                URL url = doc.getCover();
                File cover = new File(destDir, ld.getDocumentID() + "-cover.jpg");
                try {
                    StreamUtils.write(url.openStream(), new FileOutputStream(cover));
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Malformed URL", e);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "File not found", e);
                } catch (IOException e) {
                    Log.e(TAG, "I/O Error", e);
                }

                // Txtr documents additionally get covers named "<id>-<size name>-cover.jpg", one
                // in the configured size and one from the IconSize.original URL.
                if (doc instanceof TxtrDocument) {
                    TxtrDocument.IconSize coversize = AppConfig.getCoverSize(application);
                    TxtrDocument.IconSize original_coversize = AppConfig.getCoverSize(application, R.string.original_size_of_downloaded_cover);

                    File medium_cover = new File(destDir, ld.getDocumentID() + "-" + coversize.name() + "-cover.jpg");
                    File original_cover = new File(destDir, ld.getDocumentID() + "-" + original_coversize.name() + "-cover.jpg");

                    // download the covers in the configured size and in the original size
                    url = ((TxtrDocument) doc).getIconURL(coversize);
                    URL url_original = ((TxtrDocument) doc).getIconURL(TxtrDocument.IconSize.original);

                    try {
                        StreamUtils.write(url.openStream(), new FileOutputStream(medium_cover));
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "Malformed medium_cover URL", e);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "File (medium_cover) not found", e);
                    } catch (IOException e) {
                        Log.e(TAG, "I/O medium_cover Error", e);
                    }

                    try {
                        StreamUtils.write(url_original.openStream(), new FileOutputStream(original_cover));
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "Malformed original_cover URL", e);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "File (original_cover) not found", e);
                    } catch (IOException e) {
                        Log.e(TAG, "I/O original_cover Error", e);
                    }
                }
            }

            // DOWNLOADED is recorded only after the files are written, and reload runs before the
            // listener is called so the local service already lists the new document when
            // onDownloadTerminated fires.
            this.progress.put(doc, new LocalService.TransferProgress(100, "Downloaded", LocalService.Status.DOWNLOADED));
            mNotificationHelper.completeDownload(doc.getDocumentID());
            downloading.remove(doc);
            
            application.getLocalService().reload();
            
            if (mDownloaderListener != null) {
            	mDownloaderListener.onDownloadTerminated(doc);
            }
        }
    }
    
    /**
     * Hook for the local document before persisting (if necessary)
     * @param doc the online document
     * @return a local document for the given online document
     */
    protected LocalDocument mapOnlineDocumentToLocal(Document doc) {
    	return new DefaultLocalDocument(doc);
    }
	
	/**
	 * Builds the task that downloads the document; DRM documents are fulfilled from their ACSM file.
	 */
	private Callable<File> createDownloadTaskForDocument(final Document doc, final Intent notificationClickIntent, final boolean isPreview) {
	    // Returns the cached file for plain downloads, the ACSM file for fulfilled DRM documents,
	    // and null on cancellation or failure. Every failure is caught here and turned into a
	    // CANCELLED or SERVERERROR progress entry, so the Future completes normally.
	    return new Callable<File>() {
            @Override
            public File call() throws Exception {
                File result = null;
                try {
                    application.incrementNrOfInboxDownloadsOnGoing();

                    Document.Format format;
                    URL url;

                    // The notification is created only when the task actually starts on the
                    // worker, not at enqueue time.
                    createDownloadNotification(doc, notificationClickIntent);

                    doc.getFormat();
                    // A preview always uses the first preview format and requires a TxtrDocument;
                    // any other type throws ClassCastException, which the final catch records as
                    // CANCELLED with the exception message. A full download requires an
                    // OnlineDocument.
                    if (isPreview) {
                        format = ((TxtrDocument) doc).getPreviewFormats().get(0);
                        url = ((TxtrDocument) doc).getPreviewURL(format);
                    } else {
                        format = doc.getFormat();
                        url = ((OnlineDocument)doc).getDocumentURL();
                    }

                    // A missing URL ends the task without an exception: the document is marked
                    // CANCELLED and removed from downloading.
                    if (url == null) {
                        Log.e(TAG, "Failed to get document URL for document" + doc.getDocumentID() + 
                                "\nMaybe we did not get an anoymous token.");
                        application.decrementNrOfInboxDownloadsOnGoing(1);
                        synchronized (DefaultDownloader.this) {
                            DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, "Cancelled", LocalService.Status.CANCELLED));
                            downloading.remove(doc);
                        }
                        mNotificationHelper.cancelDownload(doc.getDocumentID());
                        return null;
                    }
                    Log.i(DefaultDownloader.this,"Downloading " + url + "...");
                    InputStream in = url.openStream();
                    // Checked before reading so a task cancelled before it started skips the copy
                    // loop.
                    boolean canceled = Thread.currentThread().isInterrupted();
                    long read = 0;
                    File dir = application.getLocalService().getCacheDestinationDirectory();
                    dir.mkdirs();
                    // Previews are streamed as plain files even for DRM documents; only full DRM
                    // downloads go through ACSM fulfillment.
                    if (!doc.isDRM() || isPreview) {
                        long size = doc.getSize();

                        // A size of 0 is treated as an empty file and ends as CANCELLED "empty
                        // file"; a size of -1 means unknown, so bytes are still written but no
                        // percentage is published.
                        if (size != 0) {
                            File file;
                            if (isPreview) {
                                file = new File(dir, BasicUtils.getPreviewID(doc.getDocumentID()));
                            } else {
                                file = new File(dir, doc.getDocumentID());
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] b = new byte[4096];
                            double oldPerc = 0;

                            // Reads in 4096-byte chunks until end of stream. On interrupt,
                            // continue sends control back to the loop condition, which then exits
                            // without writing the chunk.
                            while (!canceled) {
                                int n = in.read(b);
                                if (n == -1) {
                                    break;
                                }
                                if (Thread.currentThread().isInterrupted()) {
                                    Log.w(TAG, "Download task canceled " + doc.getDocumentID());
                                    canceled = true;
                                    application.decrementNrOfInboxDownloadsOnGoing(1);
                                    continue;
                                }

                                fos.write(b, 0, n);
                                read += n;
                                if (size != -1) {
                                    // A new percentage is published only once it has grown by more
                                    // than one point or the end is reached. With size 1,000,000,
                                    // after three chunks read is 12,288, so perc is about 0.0123,
                                    // more than 0.01 above 0, and 1% is reported; the next report
                                    // waits until perc passes about 0.0223.
                                    double perc = ((float) read) / ((float) size);

                                    if (perc - oldPerc > 0.01 || read >= size || perc >= 1.0) {
                                        oldPerc = perc;
                                        progress.put(doc, new LocalService.TransferProgress((int) (perc * 100), "Downloading", LocalService.Status.DOWNLOADING));

                                        mNotificationHelper.updateDownload(doc.getDocumentID(), (int) (perc * 100));
                                    }
                                }

                            }
                            fos.close();
                            in.close();
                            // A cancelled transfer deletes the partial file and records CANCELLED
                            // under the instance lock.
                            if (canceled) {
                                synchronized (DefaultDownloader.this) {
                                    DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, "Cancelled", LocalService.Status.CANCELLED));
                                    downloading.remove(doc);
                                    mNotificationHelper.cancelDownload(doc.getDocumentID());
                                }
                                if (file.exists()) {
                                    file.delete();
                                }
                                return null;
                            }
                            //Update number of downloads left in the user notification
                            application.decrementNrOfInboxDownloadsOnGoing(1);
                            result = file;
                            // Metadata writing and cover fetching run inside this call, so they
                            // count as part of the download on the worker thread.
                            terminateDownload(doc, result, format, isPreview);
                        } else {
                            in.close();
                            application.decrementNrOfInboxDownloadsOnGoing(1);
                            synchronized (DefaultDownloader.this) {
                                DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, "empty file", LocalService.Status.CANCELLED));
                                downloading.remove(doc);
                            }
                            mNotificationHelper.cancelDownload(doc.getDocumentID());
                        }
                    } else {
                        Log.i(TAG, "Downloading DRM protected document from " + url.toExternalForm());
                        // A percentage of -1 marks progress as unknown while the ACSM file is
                        // fetched.
                        progress.put(doc, new LocalService.TransferProgress(-1, "Downloading ASCM document", LocalService.Status.DOWNLOADING));
     
                        //Read the ACSM content .... an XML file
                        File file = new File(dir, doc.getDocumentID() + ".ascm");
                        FileOutputStream output = new FileOutputStream(file);

                        // The ACSM content is read one byte at a time, written to the file and
                        // appended as single-byte characters so it can be logged whole.
                        StringBuilder ascm = new StringBuilder();

                        long counter = 0;
                        int bla = in.read();

                        while (!canceled && bla != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                Log.w(TAG, "Download task canceled " + doc.getDocumentID());
                                canceled = true;
                                application.decrementNrOfInboxDownloadsOnGoing(1);
                                continue;
                            }
                            ascm.append((char) bla);
                            counter += bla;

                            output.write(bla);
                            read++;
                            bla = in.read();
                        }
                        output.close();
                        in.close();
                        // Same path as file above; the separate object is used for the existence
                        // checks and the URI passed to fulfillment.
                        File acsmFile = new File(dir, doc.getDocumentID() + ".ascm");
                        Log.i(TAG, "ASCM file downloaded ? " + acsmFile.exists());
                        Log.i(TAG, ascm.toString());
                        if (canceled) {
                            synchronized (DefaultDownloader.this) {
                                DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, "Cancelled", LocalService.Status.CANCELLED));
                                downloading.remove(doc);
                                mNotificationHelper.cancelDownload(doc.getDocumentID());
                            }
                            if (acsmFile.exists()) {
                                acsmFile.delete();
                            }
                            return null;
                        }
                        //Fulfill the EPUB or PDF.

                        File temp = new File(dir, doc.getDocumentID() + ".epub");
                        if (temp.exists()) {
                            delete(temp);
                        }

                        temp = new File(dir, doc.getDocumentID() + ".pdf");
                        if (temp.exists()) {
                            delete(temp);
                        }
                        
                        // Built fresh for each DRM download over the cache directory and the
                        // DrmServiceImpl resource directory.
                        RendererService service = new RendererServiceImpl(dir, DrmServiceImpl.getResourceDir(mApplicationContext));
                        DRMManager manager = service.getDRMManager(mApplicationContext.getApplicationContext());

                        //Do the fulfilling 
                        if (drmService == null) {
                            // Caught by the final catch, so the document ends as CANCELLED with
                            // this message.
                            throw new Exception("DRM Service not bound");
                        }

                        String fingerPrint = AdobeUtils.getFingerPrint(mApplicationContext);
                        String encUserKey = drmService.getUserKey();

                        // createTempFile reserves a unique name in the cache directory; the file
                        // is deleted and recreated as a directory by mkdirs below, and fulfillment
                        // uses it as its target, with exchange.tmp inside it.
                        File del = File.createTempFile("bla", "trn", dir);
                        del.delete();
                        
                        Log.i(this, "Fullfilling document : " + del.getAbsolutePath());
                        Log.i(this, " ================ ");
                        Log.i(this, "Activation: " + (drmService.getActivationData() == null ? "null" : "***"));
                        Log.i(this, "Device ID:" + fingerPrint);
                        Log.i(this, "User Key: " + (encUserKey == null ? "null" : "***"));
                        Log.i(this, "targetTemp: " + del.getAbsolutePath());
                        Log.i(this, "targetTemp exists: " + del.exists());
                        Log.i(this, "targetData: file://" + del.getAbsolutePath());
                        Log.i(this, "targetfile: file://" + del.getAbsolutePath() + "/exchange.tmp");
                        Log.i(this, "ACSM exists: " + acsmFile.exists());
                        del.mkdirs();
                        Log.i(this, "targetTemp exists after mkdirs: " + del.exists());
                        
                        String ascmUri = acsmFile.toURI().toASCIIString();
                        if (!ascmUri.startsWith("file:///")) {
                            ascmUri = ascmUri.replace("file:/", "file:///");
                        }
                        Log.i(this, "ascmUriString: " + ascmUri);
                        Log.i(this, " ================ ");

                        String filename;
                        try {
                            // when configured, versioned txtr documents are fulfilled through their real document URL
                            boolean fulfillment_redirect = Boolean.parseBoolean(mApplicationContext.getApplicationContext()
                                    .getString(R.bool.fulfillment_redirect));
                            boolean isVersioned = (doc instanceof TxtrDocument) && ((TxtrDocument)doc).hasVersion();
                            if (fulfillment_redirect && isVersioned) {
                                DRMManagerImpl.setNextFulfillmentDownloadUrl(((OnlineDocument)doc).getRealDocumentURL());
                            }
                            // The user key is held Base64-encoded and decoded here. Passing this
                            // object as the DownloadProgressUpdater makes the manager report
                            // progress through updateDownloadProgress. The result is a file URI
                            // string or null.
                            filename = manager.fulfillDocument(drmService.getActivationData(), fingerPrint, 
                                    Base64Coder.decodeString(encUserKey), ascmUri,
                                    del.getAbsolutePath(), "file://" + del.getAbsolutePath(), 
                                    "file://" + del.getAbsolutePath() + "/exchange.tmp", DefaultDownloader.this, (OnlineDocument)doc);
                        } catch (DRMManager.DRMException e) {

                            // The message becomes the progress text: "Not enough space" for
                            // NOT_ENOUGH_SPACE, otherwise "Not existing file".
                            String msg = "Not existing file";
                            if (e != null 
                                    && e.getReason() == DRMManager.DRMException.Reason.NOT_ENOUGH_SPACE) {
                                msg = "Not enough space";
                            }
                            application.decrementNrOfInboxDownloadsOnGoing(1);

                            Log.e(TAG, "Cannot fulfill the document");
                            synchronized (DefaultDownloader.this) {
                                DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, 
                                        msg, 
                                        LocalService.Status.CANCELLED));
                                downloading.remove(doc);
                                mNotificationHelper.cancelDownload(doc.getDocumentID());
                            }
                            if (acsmFile.exists()) {
                                acsmFile.delete();
                            }

                            mNotificationHelper.cancelDownload(doc.getDocumentID());

                            // an expired fulfillment request means the document has to be returned
                            if (e != null && 
                                    e.getMessage().startsWith(E_ADEPT_REQUEST_EXPIRED)) {
                                application.addDocumentToReturn(doc);
                            }
                            return null;
                        } finally {
                            // Runs after both success and a DRMException, so the redirect URL
                            // never carries over to a later download.
                            DRMManagerImpl.setNextFulfillmentDownloadUrl(null); // reset the download url
                            application.decrementNrOfInboxDownloadsOnGoing(1);
                        }

                        if (filename != null) {
                            File decoded = new File(new URI(filename));
                            if (decoded.exists()) {
                                if (filename.trim().endsWith(".epub")) {
                                    Log.i(TAG, "EPUB document");
                                    format = Document.Format.EPUB;
                                } else if (filename.trim().endsWith(".pdf")) {
                                    Log.i(TAG, "PDF document ");
                                    format = Document.Format.PDF;
                                }
                                terminateDownload(doc, decoded, format, isPreview);
                                // Returns the ACSM file, not the decoded book, which
                                // terminateDownload has already copied into place.
                                return acsmFile;
                            } else {
                                Log.e(TAG, "Decoded document not found in " + dir.getAbsolutePath());
                                Log.e(TAG, "Cannot fulfill the document");
                                synchronized (DefaultDownloader.this) {
                                    DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, "Not existing file", LocalService.Status.CANCELLED));
                                    downloading.remove(doc);
                                    mNotificationHelper.cancelDownload(doc.getDocumentID());
                                }
                                if (acsmFile.exists()) {
                                    acsmFile.delete();
                                }
                                mNotificationHelper.cancelDownload(doc.getDocumentID());
                                return null;
                            }
                        } else {
                            Log.e(TAG, "Cannot fulfill the document");
                            synchronized (DefaultDownloader.this) {
                                DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, "Not existing file", LocalService.Status.CANCELLED));
                                downloading.remove(doc);
                                mNotificationHelper.cancelDownload(doc.getDocumentID());
                            }
                            if (acsmFile.exists()) {
                                acsmFile.delete();
                            }
                            mNotificationHelper.cancelDownload(doc.getDocumentID());
                            return null;
                        }
                    }

                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                    application.decrementNrOfInboxDownloadsOnGoing(1);


                    synchronized (DefaultDownloader.this) {
                        DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, e.getMessage(), LocalService.Status.SERVERERROR));
                        downloading.remove(doc);
                    }
                    mNotificationHelper.cancelDownload(doc.getDocumentID());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);

                    application.decrementNrOfInboxDownloadsOnGoing(1);

                    synchronized (DefaultDownloader.this) {
                        DefaultDownloader.this.progress.put(doc, new LocalService.TransferProgress(0, e.getMessage(), LocalService.Status.CANCELLED));
                        downloading.remove(doc);
                    }
                    mNotificationHelper.cancelDownload(doc.getDocumentID());
                }           
                // Still null on the failure paths caught above.
                return result;
            }
        };
    } 

	@Override
    public LocalService.TransferProgress getProgress(Document doc) {
        return progress.containsKey(doc) ? progress.get(doc) : (
                downloading.containsKey(doc) ? new LocalService.TransferProgress(0, "Starting", LocalService.Status.STOPPED) : null);
    }
    
    @Override
    public boolean downloadInProgress(Document doc) {
        return downloading.containsKey(doc);
    }
    
    @Override
    public boolean downloadInProgress() {
        return downloading != null && downloading.size() > 0;
    }
	
    @Override
    public List<Document> getDownloads() {
        List<Document> result = new ArrayList<Document>();
        result.addAll(downloading.keySet());
        return result;
    }

	private void createDownloadNotification(Document document, Intent notificationClickIntent) {
		// The notification is keyed by document ID, which later update, complete and cancel calls
		// must use.
		mNotificationHelper.startDownload(mApplicationContext, document.getDocumentID(), document.getTitle(), notificationClickIntent, false, TxtrNotificationConfigurationProvider.getInstance(mApplicationContext));
	}

	@Override
	public void updateDownloadProgress(OnlineDocument doc, int progress) {
		this.progress.put(doc,
				new LocalService.TransferProgress(progress, "Downloading", LocalService.Status.DOWNLOADING));

		mNotificationHelper.updateDownload(doc.getDocumentID(), progress);
	}

	@Override
	public void setDownloaderListener(Downloader.DownloaderListener mDownloaderListener) {
		this.mDownloaderListener = mDownloaderListener;
	}
}
