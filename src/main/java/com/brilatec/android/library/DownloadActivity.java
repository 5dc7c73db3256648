/*
 * Downloads one server document, either a full book or a preview, and opens it in the renderer
 * when done. fetchData reads the document ID and preview flag from the launching intent and looks
 * the document up through localService. It then starts the download with a notification intent,
 * loads the cover and runs a TransferProgressTask. That task's callbacks show the megabytes
 * transferred. On completion they find the stored LocalDocument, copy the catalog ID onto it and
 * launch the renderer. Failures cancel the download notification, set RESULT_CANCELED and close
 * the screen through a dialog or a toast. onActivityResult passes RESULT_FINISHED from the
 * renderer on to the caller and closes.
 */
package com.brilatec.android.library;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.DownloadStateInfoHelper;
import com.brilatec.android.utils.FetchUtil;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;
import de.sellero.android.util.notification.DownloadNotificationHelper;

import java.net.URL;
import java.text.DecimalFormat;

/**
 * activity which handles the download of a document.
 */
public class DownloadActivity extends TxtrActivity {

    /**
     * Always two decimals: 1.5 formats as "1.50".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");
    /**
     * Bytes per megabyte, 1,048,576, used as the divisor for every MB value shown.
     */
    private static final long ONE_MEG = 1024L * 1024L;

    private TextView progressTextView;
    private Document document;
    private Document localDocument;
    private boolean isPreview;
    private String documentId;
    private String catalogDocumentId;
    DownloadActivity self;
    View rootview;
    TxtrApplication application;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.downloadactivity);
        setTitle(getString(R.string.BookInfoActivity_download));
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        rootview = findViewById(R.id.download_rootView);
        progressTextView = (TextView) findViewById(R.id.downloadProgressTextView);
        application = (TxtrApplication) getApplication();
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        if (!isResuming()) {
            String errorMessage = "";
            // A missing preview extra means a full download.
            isPreview = this.getIntent().getBooleanExtra("document.preview", false);
            documentId = this.getIntent().getStringExtra("document.id");
            // A null, empty or whitespace-only ID throws instead of finishing, because nothing can
            // be looked up without it.
            if ((documentId == null) || "".equals(documentId.trim())) {
                throw new RuntimeException("No document id in download intent!");
            }
            document = localService.getDocumentById(documentId, false);
            // A missing document, or one already stored as a LocalDocument, closes the screen
            // without starting a download.
            if ((document == null) || (document instanceof LocalDocument)) {
                finish();
            } else if (document.isDRM() && !drmService.isDeviceActivated() && !isPreview) {
                ToastHelper.showErrorToast(this, getString(R.string.messageDeviceNotActivated));
                finish();
            } else {
                Log.d("DownloadActivity", "document: " + document.getDocumentID());
                // No connection does not stop the download; the message is passed to the progress
                // task instead.
                if (!ConnectivityHelper.getInstance().isConnected(this)) {
                    errorMessage = getString(R.string.messageNeedInternet);
                }
                if (isPreview) {
                    localService.downloadPreview(document, createNotificationIntent());
                } else {
                    localService.download(document, createNotificationIntent());
                }

                // Marks this ID as downloading before progress tracking starts.
                DownloadStateInfoHelper.downloading(document.getDocumentID());
                // The document is treated as a TxtrDocument to reach its original-size cover URL;
                // a null URL or failed fetch simply leaves the background unset.
                URL url = ((TxtrDocument) document).getIconURL(TxtrDocument.IconSize.original);
                if (url != null) {
                    final Bitmap cover = FetchUtil.fetchLargeBitmap(url, context);
                    if (cover != null) {
                        // Only the view update is posted with runOnUiThread, since views must be
                        // changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageView bg = (ImageView) findViewById(R.id.backgroundBookCover);
                                bg.setImageBitmap(cover);
                            }
                        });
                    }
                }

                // Read before the transfer starts so onPostExecute can store it on the finished
                // local document.
                catalogDocumentId = localService.getCatalogDocumentIdByIsbn(document.getISBN());

                new TransferProgressTask(localService, document, errorMessage) {

                    @Override
                    protected void onPreExecute() {
                        // The size text is hidden for DRM documents and shown otherwise.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (document.isDRM()) {
                                    progressTextView.setVisibility(View.GONE);
                                } else {
                                    progressTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    @Override
                    protected void onProgressUpdate(final LocalService.TransferProgress... progress) {
                        LocalService.TransferProgress prg = progress[0];
                        // Sizes are shown only for full downloads of known size; previews and a
                        // size of 0 get the generic downloading message.
                        if (document.getSize() > 0L && !isPreview) {
                            if (!document.isDRM()) {
                                // progress is a percentage for unprotected documents
                                double totalMegabytes = document.getSize() / (double) ONE_MEG;
                                // For a 10,485,760-byte document (10.00 MB) at progress 25: 25 /
                                // 100 × 10 = 2.5, shown as "2.50 MB" followed by the "of" string
                                // and "10.00 MB".
                                double transferredMegabytes = prg.progress / 100.0d * totalMegabytes;
                                progressTextView.setText(DECIMAL_FORMAT.format(transferredMegabytes) + " MB "
                                        + getText(R.string.of) + " " + DECIMAL_FORMAT.format(totalMegabytes) + " MB");
                            } else {
                                // progress is a byte count for DRM documents
                                double totalMegabytes = document.getSize() / (double) ONE_MEG;
                                // For a DRM document, progress 5,242,880 bytes divides to 5.00 MB.
                                double transferredMegabytes = prg.progress / (double) ONE_MEG;
                                progressTextView.setText(DECIMAL_FORMAT.format(transferredMegabytes) +
                                        " MB " + getText(R.string.of) + " " + DECIMAL_FORMAT.format(totalMegabytes) + " MB");
                            }
                        } else {
                            progressTextView.setText(getString(R.string.messageDownloadingProgress));
                        }
                    }

                    @Override
                    protected void onPostExecute(final LocalService.TransferProgress result) {
                        // Only a non-null result with status DOWNLOADED goes on to the renderer;
                        // anything else falls through to the failure handling.
                        if (result != null && result.status == LocalService.Status.DOWNLOADED) {
                            // Look up the downloaded local document and open it in the renderer:
                            if (isPreview) {
                                // Ensure that this is also a preview:
                                localDocument = localService.getDocumentById(BasicUtils.getPreviewID(documentId), true);
                            } else {
                                // A full download is looked up under the same ID that was
                                // requested.
                                localDocument = localService.getDocumentById(documentId, false);
                            }
                            // If the lookup does not return a stored LocalDocument, the download
                            // is treated as failed below.
                            if (localDocument instanceof LocalDocument) {
                                // catalogDocumentId is null when no catalog entry matched the
                                // ISBN, and then the stored document is left unchanged.
                                if (catalogDocumentId != null) {
                                    localDocument.setCatalogDocumentID(catalogDocumentId);
                                    localService.updateDocument((LocalDocument) localDocument);
                                }
                                RendererLaunchUtil.launchRenderer(
                                        context,
                                        localService,
                                        (LocalDocument) localDocument,
                                        null,
                                        null,
                                        ((TxtrApplication) getApplication()).getPrivateCategory());
                                // Returning skips the failure handling, and this screen is not
                                // finished here.
                                return;
                            }
                        }
                        setResult(RESULT_CANCELED);

                        // This local variable shadows the field but reads the same intent extra,
                        // the ID as passed in before any preview mapping.
                        String documentId = DownloadActivity.this.getIntent().getStringExtra("document.id");
                        new DownloadNotificationHelper().cancelDownload(documentId);

                        // For a server error, a dialog is shown and the screen closes only when
                        // the dialog's listener runs; the other cases toast and close at once.
                        if (result != null && result.status == LocalService.Status.SERVERERROR) {
                            DialogFactory.createSimpleInfoDialogWithListener(context, getString(R.string.titleDownloadError),
                                    getString(R.string.messageDownloadErrorDueToServerError), new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }).show();
                        } else if (result != null && result.progress == 0 && result.message != null && result.message.contains("empty file")) {
                            ToastHelper.showErrorToast(context, getString(R.string.messageDownloadErrorDueToCorruptedFile));
                            finish();
                        } else {
                            ToastHelper.showErrorToast(context, getString(R.string.messageDownloadErrorDueToAlreadyUsedAdobeID));
                            finish();
                        }
                    }
                }.execute();

                URL dowloadURL;
                // This runs right after the task is started. A null URL for the chosen variant
                // reports a server error and closes the screen; otherwise the URL is only logged.
                if (isPreview) {
                    dowloadURL = ((TxtrDocument) this.document).getPreviewURL();
                } else {
                    dowloadURL = ((TxtrDocument) this.document).getDocumentURL();
                }
                if (dowloadURL == null) {
                    ToastHelper.showErrorToast(this, getString(R.string.messageServerError));
                    finish();
                } else {
                    Log.i(context, "Start downloading " + dowloadURL);
                }
            }
        }
    }

    @Override
    public void continueOnReady() {
        // On resume the view is left as it is.
        if (!isResuming()) {
            dismissLoadingDialog();
            populateView();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RendererConstants.REQUEST_CODE_LAUNCH_RENDERER) {
            // A RESULT_FINISHED from the renderer is passed on to this activity's caller, and any
            // renderer result closes this screen.
            if (resultCode == RESULT_FINISHED) {
                setResult(RESULT_FINISHED);
            }
            finish();
        }
    }

    private void populateView() {
        // document stays null when the lookup in fetchData found nothing, and that case is
        // reported as an unreachable server.
        if (document == null) {
            ToastHelper.showErrorToast(this, getString(R.string.messageUnableToContactServer));
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (document.getReadibleSize().equals("Unknown")) {
            }
            dismissLoadingDialog();
        }
    }

    /**
     * Returns the document being downloaded.
     */
    public Document getDocument() {
        return document;
    }

    private Intent createNotificationIntent() {
        final Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setPackage(getPackageName());
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // This replaces the ACTION_MAIN given to the constructor, so the final action is
        // ACTION_VIEW.
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The ID comes from the document itself, not the preview-mapped form.
        notificationIntent.setData(Uri.parse("documentid://" + document.getDocumentID()));
        notificationIntent.putExtra("document.id", document.getDocumentID());
        notificationIntent.putExtra("document.title", document.getTitle());
        return notificationIntent;
    }

}
