/*
 * Callback that reports an integer download progress for one online document.
 */
package com.brilatec.android.renderer;

import com.brilatec.entities.OnlineDocument;

public interface DownloadProgressUpdater {

    void updateDownloadProgress(OnlineDocument document, int progress);

}
