package com.brilatec.android.adobe;

import com.brilatec.entities.LocalDocument;

/**
 * Marker type for documents found in Adobe Digital Editions storage; it adds nothing to
 * LocalDocument.
 */
public interface AdobeDocument extends LocalDocument {

}
