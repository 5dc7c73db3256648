/*
 * Declares bookmark synchronization for local documents: every document at once, a single
 * location, all of a document's bookmarks, or only its last reading position. Each of these
 * returns a Boolean and may throw IOException, and a separate check tests a document for being
 * neither empty nor provisioned.
 */
package com.brilatec.android.services;

import com.brilatec.entities.LocalDocument;

import java.io.IOException;
import java.util.Collection;

public interface BookmarkService {
	Boolean syncAll(Collection<LocalDocument> docs) throws IOException;

	Boolean syncBookmarkForDocument(LocalDocument document, String location)
			throws IOException;

	Boolean syncBookmarksForDocument(LocalDocument document)
			throws IOException;

	Boolean syncLastPositionBookmarkForDocument(LocalDocument document)
			throws IOException;

	boolean isNotEmptyNorProvisioned(LocalDocument doc);

}
