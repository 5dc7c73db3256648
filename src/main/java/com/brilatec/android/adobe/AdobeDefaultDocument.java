package com.brilatec.android.adobe;

import com.brilatec.entities.generic.DefaultLocalDocument;

/**
 * A document in the context of Adobe Digital Editions.
 * 
 * @see com.brilatec.android.adobe.AdobeDocumentsReader
 */
public class AdobeDefaultDocument extends DefaultLocalDocument implements AdobeDocument {

}
