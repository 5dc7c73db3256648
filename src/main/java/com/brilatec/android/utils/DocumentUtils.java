package com.brilatec.android.utils;

import com.brilatec.entities.Document;

public class DocumentUtils
{
    /**
     * Formats that allow user bookmarks. Any other format, including a null one, is treated as
     * unsupported.
     */
    private static Document.Format[] SUPPORTS_USER_BOOKMARKS = { Document.Format.TEXT, Document.Format.EPUB, Document.Format.PDF, Document.Format.HTML };

    /**
     * Returns whether bookmarking is supported for the given document.
     * 
     * @param doc The document
     * @return <code>true</code> if the given document supports user bookmarking.
     */
    public static boolean supportsBookmarking(Document doc)
    {
        // doc must not be null. A null format matches no entry, so the result is false.
        for (Document.Format format : SUPPORTS_USER_BOOKMARKS)
        {
            if (format.equals(doc.getFormat()))
            {
                return true;
            }
        }
        return false;
    }

}
