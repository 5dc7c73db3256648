/*
 * Drives DRM device activation and document fulfilment through native methods, and performs the
 * HTTP requests they need in sendRequestCallback. The public wrappers clear the native error
 * state, call a native method, then turn any error text from getError into a DRMException.
 * fulfillDocument stores the progress updater, the document and the expected size in fields so
 * sendRequestCallback can report download percentages while the native call runs. A static counter
 * and redirect, shared by all instances, let a caller swap the URL of the fifth request. followUp
 * opens a joining screen and blocks until it reports a result.
 */
package renderer.impl;

import android.content.Context;
import android.content.Intent;

import com.brilatec.android.reader.ReaderActivity;
import com.brilatec.android.reader.joining.JoiningActivity;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.renderer.DownloadProgressUpdater;
import com.brilatec.android.ui.TxtrNotificationConfigurationProvider;
import com.brilatec.entities.OnlineDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;
import de.sellero.android.util.notification.DownloadNotificationHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of the {@link DRMManager} that uses the Adobe RM Sdk.
 *
 */
public class DRMManagerImpl implements DRMManager {

    private static final String TAG = DRMManagerImpl.class.getSimpleName();

    private DownloadProgressUpdater updater;
    private Context mContext;
    /**
     * Expected download size in bytes, taken from the document; progress is reported only when it
     * is above zero.
     */
    private long size;
    private OnlineDocument doc;
    private String m_newActivation;
    /**
     * Set by sendRequestCallback when a read fails with a full-disk message, reset at the start of
     * each request, and checked by fulfillDocument.
     */
    private boolean error_space = false;

    /**
     * Becomes true once followUp has received result 1 and waited for the server; nothing in this
     * class resets it.
     */
    private boolean m_hasDoneJoin = false;

    private boolean m_joinIsRunning = false;

    // Used instead of the requested url for the fifth request after setNextFulfillmentDownloadUrl
    private static volatile URL m_redirect;

    /**
     * Counts sendRequestCallback calls since the last reset; the value 5 marks the request treated
     * as the actual download.
     */
    private static volatile int m_counter = 0;

    public DRMManagerImpl(Context context) {
        RMSDKLoader.init();
        mContext = context;
    }

    /**
     * Arms a one-shot redirect: the counter restarts, so the fifth following request goes to
     * downloadUrl.
     */
    public static void setNextFulfillmentDownloadUrl(URL downloadUrl) {
        m_counter = 0;
        m_redirect = downloadUrl;
    }

    /**
     * Returns the response body as a string, an empty string after a download to file, or null on
     * failure or for URLs that do not start with http.
     */
    String sendRequestCallback(String url, String method, String contentType,
                               String body, String fileName) {
        m_counter++;

        error_space = false;

        // For this one host the request is upgraded from http to https.
        if (url.contains("http://ebook.3m.com")) {
            url = url.replace("http:", "https:");
        }
        Log.d(TAG, "sendRequestCallback: \nURL        : " + url + "\nMethod     : "
                + method + "\ncontentType: " + contentType + "\nfileName   : "
                + fileName);

        Log.d(this, "body:\n" + url);

        try {
            if (url == null || url.startsWith("http")) {
                boolean downloadHasStarted = false;
                // Only the fifth request is treated as the book download, so only it reports
                // progress.
                if (m_counter == 5) {
                    downloadHasStarted = true;
                }
                URL urlO;

                // The redirect is cleared after use, so later fifth requests go to their own URL
                // until it is set again.
                if (m_redirect != null && m_counter == 5) {

                    Log.i("Redirecting download to: " + m_redirect);

                    urlO = m_redirect;

                    m_redirect = null;
                } else {

                    urlO = new URL(url);
                }

                URLConnection con = urlO.openConnection();

                con.setRequestProperty("Content-Type", contentType);
                con.setDoInput(true);

                // For POST the body is sent as UTF-8 before the response is read; other methods
                // send no body.
                if ("POST".equalsIgnoreCase(method)) {
                    con.setDoOutput(true);
                    OutputStream output = null;
                    try {
                        output = con.getOutputStream();
                        output.write(body.getBytes("UTF-8"));
                        output.flush();
                    } finally {
                        IOUtils.closeQuietly(output);
                    }
                }

                StringBuilder builder = new StringBuilder();

                {
                    InputStream in = null;
                    try {
                        in = con.getInputStream();

                        if (fileName == null) {

                            // Each byte becomes one char, so every byte of the response is taken
                            // as a single character.
                            while (true) {
                                int c = in.read();

                                if (c == -1) {
                                    break;
                                }

                                builder.append((char) c);
                            }

                        } else {

                            OutputStream output = null;
                            try {
                                output = new FileOutputStream(
                                        fileName.startsWith("file://") ? fileName.substring("file://".length()) : fileName);

                                byte[] buffer = new byte[4096];

                                int count;

                                long completeLength = 0;

                                int old = 0;
                                count = in.read(buffer);

                                while (count != -1) {
                                    output.write(buffer, 0, count);

                                    completeLength += count;

                                    if (downloadHasStarted && size > 0) {
                                        // Example: with size 1,000,000 and 25,000 bytes written,
                                        // percent is 2. Since 2 - 0 > 1 it is reported and old
                                        // becomes 2, so the next report comes at 4 percent, giving
                                        // steps of at least two points.
                                        int percent = (int) (completeLength * 100.0 / size);

                                        if (percent - old > 1) {
                                            old = percent;

                                            updater.updateDownloadProgress(doc, percent);
                                        }
                                    }

                                    count = in.read(buffer);
                                }
                            } finally {
                                IOUtils.closeQuietly(output);
                            }
                        }
                    } catch (EOFException e) {
                        // A known content length means the stream ended early, so the request
                        // fails. With an unknown length (-1), the text read so far is returned.
                        int con_length = con.getContentLength();

                        if (con_length >= 0) {
                            Log.e(this, "EOFException", e);
                            return null;
                        } else {
                            Log.d(this, "ignore EOFException for brocken url: " +
                                    url);
                        }
                    } catch (IOException e) {
                        // Marks the disk-full case so fulfillDocument can throw NOT_ENOUGH_SPACE
                        // instead of the native error.
                        if (e != null && e.getMessage().contains("No space left on device")) {
                            error_space = true;
                        }
                        return null;
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }

                String result = builder.toString();

                Log.i(TAG, result);

                return result;
            }
        } catch (Exception e) {
            if (url == null || !url.contains("/notify")) {

                Log.e(TAG, "Error during fulfillment", e);

                if (fileName != null && !fileName.startsWith("file://")) {

                    new File(fileName).delete();
                }

                if (doc != null) {
                    DownloadNotificationHelper helper = new DownloadNotificationHelper();
                    TxtrNotificationConfigurationProvider confProvider = TxtrNotificationConfigurationProvider.getInstance(mContext);
                    helper.setMessages(confProvider);
                    helper.cancelDownload(doc.getDocumentID());
                }

                return null;
            }
        }

        return null;
    }

    /**
     * The wrappers below read failures of these native calls back through getError.
     */
    public native String activate(String eRightsIdentifier, String userPassword,
                                  String deviceKey, String deviceSerialNumber, String authenticationProviderUrl);

    public native String activateWithAuth(String eRightsIdentifier,
                                          String userPassword, String deviceKey, String deviceSerialNumber,
                                          String authenticationProviderUrl, String userName);

    public native String addPassHash(String getInternalCMDData,
                                     String svlAdobeId, String adobePassword, String deviceId,
                                     String deviceKey);

    public native String getError();

    public native void clearError();

    native String fullfill(String serializedAuthorization, String operation,
                           String deviceId, String serializedDeviceKey,
                           String serializedFulfillmentToken, String documentId,
                           String filePath);

    public synchronized native String getActivation();

    public synchronized native void setActivation(String activation);

    @Override
    public String activateDevice(String adobeId, String password, String deviceId,
                                 String userKey) throws DRMException {

        // Clearing first keeps an error left by an earlier call from being thrown here.
        clearError();

        // No authentication provider URL is passed.
        String activation = activate(adobeId, password, deviceId,
                userKey, null);

        String error = getError();

        if (error != null) {
            throw new DRMException(error);
        }

        return activation;
    }

    @Override
    public String fulfillDocument(String activation, String deviceId, String userKey,
                                  String acsmData, String targetTemp, String targetData,
                                  String targetFile, DownloadProgressUpdater updater, OnlineDocument doc)
            throws DRMException {

        // These fields must be set before fullfill runs, because sendRequestCallback reads them to
        // report progress during the native call.
        this.updater = updater;
        this.doc = doc;
        size = doc.getSize();

        clearError();

        String temp = fullfill(activation, deviceId, userKey, acsmData,
                targetTemp, targetData, targetFile);

        String error = getError();

        // The disk-full flag is checked first, so it wins over any native error text.
        if (error_space) {
            throw new DRMException("NOT_ENOUGH_SPACE");
        }

        if (error != null) {
            throw new DRMException(error);
        }

        return temp;
    }

    /**
     * Restarts the count without touching a pending redirect.
     */
    public static void resetCounter() {
        m_counter = 0;
    }

    public String activateWithPassHash(String op, String hash,
                                       String activation, String deviceId, String userKey)
            throws DRMException {

        String temp = addPassHash(op, hash, activation,
                deviceId, userKey);

        String error = getError();

        if (error != null) {
            throw new DRMException(error);
        }

        return temp;
    }

    /**
     * Returns 0 unless the context is a ReaderActivity. Otherwise it returns the joining result,
     * blocking the calling thread for up to 300 seconds, plus a five second pause on success.
     */
    public int followUp(String theUrl) {
        String url;
        if (!(mContext instanceof ReaderActivity)) {
            return 0;
        } else {
            URL joinUrl = null;

            String tmp = "";

            try {
                // Example: with default language de, /en/ in the URL becomes /de/. The localised
                // form is used only if it parses and is reachable; otherwise the server URL is
                // kept.
                tmp = theUrl.replace("/en/", "/" + Locale.getDefault().getLanguage() + "/");

                joinUrl = new URL(tmp);
            } catch (Exception e) {
                // ignore
            }

            if (joinUrl != null && ConnectivityHelper.getInstance().isURLReachable(joinUrl)) {
                // Use localised url
                url = tmp;
            } else {
                // use original from server
                url = theUrl;
            }

            Log.i(TAG, "Follow up called with " + url + " / Thread: " + Thread.currentThread().getName());

            if (mContext == null) {
                Log.i(this, "Can't follow up : no context");
                return 0;

            } else {

                m_joinIsRunning = true;

                // -1 marks that there is no result yet; the monitor polls once a second until the
                // joining screen stores another value.
                JoiningActivity.JOIN_RESULT.set(-1);

                Intent intent = new Intent(mContext, JoiningActivity.class);
                intent.putExtra("url", url);
                mContext.startActivity(intent);

                Callable<Integer> resultMonitor = new Callable<Integer>() {

                    @Override
                    public Integer call() throws Exception {
                        while (JoiningActivity.JOIN_RESULT.get() == -1) {
                            Log.i(this, "No result yet...");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt, such as the one from shutdownNow after a timeout,
                                // ends the poll with 0.
                                return 0;
                            }
                        }

                        return JoiningActivity.JOIN_RESULT.get();
                    }
                };

                ExecutorService executor = Executors.newSingleThreadExecutor();

                Future<Integer> future = executor.submit(resultMonitor);

                Integer mResult = 0;
                try {
                    // On timeout or any other exception the result stays 0.
                    mResult = future.get(300, TimeUnit.SECONDS);

                    // -1 is mapped to 0, and result 1 counts as a completed join only after a five
                    // second wait.
                    if (mResult == -1) {
                        mResult = 0;
                    } else if (mResult == 1) {
                        Log.i(this, "Waiting for server job completion");
                        Thread.sleep(5 * 1000);
                        Log.i(this, "Hopefully, it's done now");

                        m_hasDoneJoin = true;
                    }

                } catch (Exception e) {
                    Log.e(this, "No result from the Joining Account", e);
                }

                // Stops the poller even if it is still sleeping, then clears the running flag
                // before returning.
                executor.shutdownNow();
                m_joinIsRunning = false;

                return mResult;
            }
        }

    }

    /**
     * Only stores the activation; getNewActivation hands it back.
     */
    public void updateActivation(String ac) {

        Log.i(TAG, "Update activation called");
        m_newActivation = ac;
    }

    public String getNewActivation() {
        return m_newActivation;
    }

    public boolean hasJoinDone() {
        return m_hasDoneJoin;
    }

    public boolean isJoinRunning() {
        return m_joinIsRunning;
    }
}
