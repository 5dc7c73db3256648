/*
 * A DefaultOnlineDocument that adds only a creation date, settable from a Date or from
 * milliseconds since the epoch.
 */
package com.brilatec.entities._3m;

import com.brilatec.entities.generic.DefaultOnlineDocument;

import java.util.Date;

public class WishedDocument extends DefaultOnlineDocument {

	protected Date m_creation;
	
	public Date getCreation() {
		return m_creation;
	}
	
	public void setCreation(Date creationDate) {
		m_creation = creationDate;
	}

	public void setCreation(long creationDate) {
		m_creation = new Date(creationDate);
	}
}
