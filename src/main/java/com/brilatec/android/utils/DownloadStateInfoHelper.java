/*
 * Tracks the last reported download state per document id in one process-wide map. Each setter
 * overwrites the previous state, and every access is synchronized on the class, so calls from
 * different threads see a consistent state.
 */
package com.brilatec.android.utils;

import java.util.HashMap;
import java.util.Map;

public class DownloadStateInfoHelper {

  private final static Map<String, DownloadState> documentStates = new HashMap<String, DownloadState>();

  private static enum DownloadState {
    DOWNLOADING, DOWNLOADED, CANCELED
  }

  public synchronized static void downloading(String documentId) {
    documentStates.put(documentId, DownloadState.DOWNLOADING);
  }

  public synchronized static void downloaded(String documentId) {
    documentStates.put(documentId, DownloadState.DOWNLOADED);
  }

  public synchronized static void canceled(String documentId) {
    documentStates.put(documentId, DownloadState.CANCELED);
  }

  /**
   * An id never reported, or last marked canceled, yields false here and in isDownloaded.
   */
  public synchronized static boolean isDownloading(String documentId) {
    return DownloadState.DOWNLOADING.equals(documentStates.get(documentId));
  }

  public synchronized static boolean isDownloaded(String documentId) {
    return DownloadState.DOWNLOADED.equals(documentStates.get(documentId));
  }

}
