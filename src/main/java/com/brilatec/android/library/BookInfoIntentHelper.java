/*
 * Writes a document's identity into the caller's Intent: a preview flag under "document.preview"
 * and the ID under "document.id". Preview IDs are mapped through BasicUtils.getPreviewID first.
 */
package com.brilatec.android.library;

import android.content.Context;
import android.content.Intent;

import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.services.LocalService;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;

/**
 * Helper to create BookInfo Intents.
 */
public class BookInfoIntentHelper {

    /**
     * Adds the book info data to an Intent and returns it.
     */
    public static Intent enrichIntent(final Context context, final Intent intent, final Document document, final LocalService localService) {
        String docID = document.getDocumentID();
        // Only a LocalDocument can count as a preview; any other Document type yields false
        // without the cast being reached.
        boolean isPreview = document instanceof LocalDocument && ((LocalDocument) document).isPreview();
        intent.putExtra("document.preview", isPreview);
        if (isPreview) {
            docID = BasicUtils.getPreviewID(docID);
        }
        intent.putExtra("document.id", docID);
        // The same Intent instance is filled in and returned, so callers may chain on it.
        return intent;
    }

}
