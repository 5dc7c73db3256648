/*
 * Contract for a message shown to a user: subject, content, sender name, creation and
 * availability-expiry dates, attached online documents, a Source tag and read and archive flags.
 * The mark methods declare IOException, so callers must handle a failure when changing the read or
 * archived state, while the plain setters declare none.
 */
package com.brilatec.entities._3m;

import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface Message {

	public enum Source {
		TWITTER, LIBRARY, BOOK_AVAILABLE;
	}

	public String getSubject();

	public boolean isRead();

	public boolean isArchive();

	public boolean isNotification();

	public Date getCreationDate();

	public Date getAvailabilityExpirationDate();

	public String getContent();

	public List<OnlineDocument> getAttachedDocuments();
	
	public Source getSource();

	public String getFromName();

	public void markMessageRead() throws IOException;

	public void markMessageRead(boolean read) throws IOException;

	public void markMessageArchived() throws IOException;

	public void markMessageArchived(boolean archive) throws IOException;

	void setCreationDate(Date creationDate);

	void setCreationDate(long creationDate);

	void setContent(String body);

	void setId(String id);

	void setFromName(String from);

	String getId();

}
