/*
 * Contract for a component that queues document downloads, cancels and lists them, and reports
 * their progress. A listener set through setDownloaderListener is told when a download terminates
 * or is canceled.
 */
package com.brilatec.android;

import android.content.Intent;

import com.brilatec.android.services.LocalService;
import com.brilatec.entities.Document;

import java.util.List;

public interface Downloader {

    public interface DownloaderListener {
        void onDownloadTerminated(Document doc);

        void onDownloadCanceled(Document doc);
    }

    void enqueueDownload(Document doc, Intent intent, boolean notify);

    void setDownloaderListener(DownloaderListener listener);

    void shutdown();

    void cancelDownload(Document doc);

    LocalService.TransferProgress getProgress(Document doc);

    boolean downloadInProgress();
    
    boolean downloadInProgress(Document document);

    List<Document> getDownloads();
}
