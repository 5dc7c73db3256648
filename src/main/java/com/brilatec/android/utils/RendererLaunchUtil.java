/*
 * Starts the in-app reader for a document, either a cached LocalDocument or a bare file path. Both
 * overloads close any open reader activities, choose between the Readium EPUB3 reader action and
 * the generic renderer action, and restrict the intent to this app's package. They add extras such
 * as the path, DRM flag and bookmark position, then start the intent for a result with the
 * renderer request code.
 */
package com.brilatec.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;

import java.io.File;

import org.readium.sdk.android.EPub3;

/**
 * Utility class for launching the renderer.
 */
public class RendererLaunchUtil
{

    /**
     * Launches the Renderer for this document. Supports both the default renderer and the Readium EPUB3 reader.
     * 
     * @param activity The activity used to initiate the Renderer.
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void launchRenderer(Activity activity, LocalService _localService, LocalDocument doc, String bookmarkLocatorEntry, Integer flags, String category)
    {
        TxtrApplication app = (TxtrApplication) activity.getApplication();
        // Runs before any checks, so existing reader screens are closed even when the launch later
        // fails.
        app.finishReaderActivities();

        AppConfig config = app.getAppConfig();

        File file = _localService.getCachedFileForDocument(doc);
        
        // A document with no cached file cannot be opened; the user gets an error toast and
        // nothing is launched.
        if (file == null)
        {
            Log.w(activity, "Cannot read the cache file : the file does not exist");
            ToastHelper.showErrorToast(activity, activity.getString(R.string.messageCannotReadDocument));
            return;
        }

        Uri uri = Uri.fromFile(file);

        boolean isEpub3Book = isEpub3Book(uri.getPath());

        Intent launchIntent;

        // The Readium action is chosen only when the config enables it, the file passes the EPUB3
        // check and the document has no DRM. Everything else, including DRM-protected EPUB3 books,
        // goes to the generic renderer.
        if (config.isEpub3ReaderEnabled() && isEpub3Book && !doc.isDRM())
        {
            launchIntent = new Intent("com.brilatec.android.intent.action.SHOW_READIUM_READER");
        }
        else
        {
            launchIntent = new Intent("com.brilatec.renderer.READ");
        }

        launchIntent.setPackage(activity.getPackageName());

        // Only PDFs get an explicit MIME type on the intent; other formats go out with no type.
        if(doc.getMimeType().equals("application/pdf"))
            launchIntent.setType(doc.getMimeType());
        
        // Previews always go out as non-DRM and flagged as previews, whatever doc.isDRM reports.
        if (doc.isPreview())
        {
            launchIntent.putExtra("drm", false);
            launchIntent.putExtra("com.brilatec.renderer.ispreview", true);
        }
        else
        {
            launchIntent.putExtra("drm", doc.isDRM());
        }

        if (flags != null)
        {
            launchIntent.addFlags(flags);
        }

        if (category != null)
        {
            launchIntent.addCategory(category);
        }

        launchIntent.putExtra("com.brilatec.renderer.path", uri.getPath());
        launchIntent.putExtra("com.brilatec.renderer.title", doc.getTitle());

        if (doc.getDocumentID() != null)
        {
            launchIntent.putExtra("com.brilatec.renderer.id", doc.getDocumentID());
        }

        // An explicitly passed bookmark wins. Otherwise the stored last.position bookmark is used
        // when the document has an id and a bookmarkable format (text, EPUB, PDF or HTML).
        if (bookmarkLocatorEntry != null)
        {
            launchIntent.putExtra("com.brilatec.renderer.bookmark", bookmarkLocatorEntry);
        }
        else
        {
            if (doc.getDocumentID() != null && DocumentUtils.supportsBookmarking(doc))
            {
                // load bookmark
                Document.Bookmark bk = null;
                if (doc instanceof LocalDocument)
                    bk = doc.getBookmark("last.position");

                if (bk != null)
                {
                    Log.i(activity, "Reload former position");
                    String position = bk.entry;
                    launchIntent.putExtra("last.position", position);
                }
                else
                {
                    Log.i(activity, "Last Position not found");
                }
            }
        }

        // exit here if there is no activity
        if (!isEpub3Book && (activity.getPackageManager().resolveActivity(launchIntent, 0) == null))
        {
            Log.w(activity, "No activity found for " + uri.toString() + " - " + doc.getFormat());
            ToastHelper.showErrorToast(activity, activity.getString(R.string.messageUnsupportedFileType));
        }
        else
        {
            // save the last read date before rendering the document
            if (doc.getDocumentID() != null)
            {
                // The read date is stamped and persisted before the reader starts, and only for
                // documents with an id.
                if (doc instanceof LocalDocument)
                    doc.setLastReadDate(System.currentTimeMillis());
                
                _localService.updateDocument(doc);
            }
            activity.startActivityForResult(launchIntent, RendererConstants.REQUEST_CODE_LAUNCH_RENDERER);
        }
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void launchRenderer(Activity activity, String path)
    {
        TxtrApplication app = (TxtrApplication) activity.getApplication();
        app.finishReaderActivities();

        AppConfig config = app.getAppConfig();

        path = Uri.decode(path).replace("file://", "");

        boolean isEpub3Book = isEpub3Book(path);

        Intent launchIntent;

        // Unlike the document overload, no DRM check applies here, so any EPUB3 file goes to
        // Readium when the config allows it.
        if (config.isEpub3ReaderEnabled() && isEpub3Book)
            launchIntent = new Intent("com.brilatec.android.intent.action.SHOW_READIUM_READER");
        else
            launchIntent = new Intent("com.brilatec.renderer.READ");

        launchIntent.setPackage(activity.getPackageName());

        launchIntent.putExtra("com.brilatec.renderer.path", path);

        if (!isEpub3Book && activity.getPackageManager().resolveActivity(launchIntent, 0) == null)
        {
            Log.w(activity, "No activity found for " + path + " - application/epub+zip");
            ToastHelper.showErrorToast(activity, activity.getString(R.string.messageUnsupportedFileType));
        }
        else
        {
            activity.startActivityForResult(launchIntent, RendererConstants.REQUEST_CODE_LAUNCH_RENDERER);
        }
    }

    private static boolean isEpub3Book(String filePath)
    {
        return EPub3.isEpub3Book(filePath);
    }
}
