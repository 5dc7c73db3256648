/*
 * Extends DefaultOnlineDocument for a document with physical copies: its type is PHYSICAL, and it
 * keeps a list of Copy entries, an edition and two image URLs. Only the small URL drives the
 * cover, so getCover returns a URL exactly when hasCover is true.
 */
package com.brilatec.entities._3m;

import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.generic.DefaultOnlineDocument;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhysicalDocument extends DefaultOnlineDocument implements OnlineDocument {

	/**
	 * Starts empty so addCopy works without setCopies; setCopies keeps the caller's list itself,
	 * so later addCopy calls change that list and throw if it is unmodifiable.
	 */
	protected List<Copy> m_copies = new ArrayList<Copy>();
	protected String m_edition;
	protected String m_largeUrl;
	protected String m_smallUrl;
	
	public List<Copy> getCopies() {
		return m_copies;
	}

	public void setCopies(List<Copy> copies) {
		m_copies = copies;
	}
	
	public void addCopy(Copy copy) {
		m_copies.add(copy);
	}
	
	public String getEdition() {
		return m_edition;
	}

	public void setEdition(String edition) {
		m_edition = edition;
	}

	public String getLargeUrl() {
		return m_largeUrl;
	}

	public void setLargeUrl(String largeUrl) {
		m_largeUrl = largeUrl;
	}

	public String getSmallUrl() {
		return m_smallUrl;
	}
	
	public URL getCover() {
		URL url = null;
		
		try {
			url = new URL(m_smallUrl);
		} catch (MalformedURLException e) {
			// invalid or missing URL: no cover
		}
		
		return url;
	}
	
	public boolean hasCover() {
		boolean hasCover = false;
		
		if (null != m_smallUrl) {
			try {
				new URL(m_smallUrl);
				hasCover = true;
			} catch (MalformedURLException e) {
				// invalid URL: no cover
			}
		}
		
		return hasCover;
	}
	
	public void setSmallUrl(String smallUrl) {
		m_smallUrl = smallUrl;
	}

	@Override
	public DocumentType getDocumentType() {
		return DocumentType.PHYSICAL;
	}
	
	public boolean isPhysical() {
		return true;
	}
	
	public boolean isDigital() {
		return false;
	}
	
	public class Copy {
		
		private String m_id;
		private String m_notes;
		
		public Copy(String id, String notes) {
			m_id = id;
			m_notes = notes;
		}
		
		/**
		 * optString doesn't throw on a missing key, so a partial object still yields a Copy; notes
		 * go through setNotes, so the text "null" leaves them unset.
		 */
		public Copy(JSONObject object) {
			setId(object.optString("id"));
			setNotes(object.optString("notes"));
		}

		public String getId() {
			return m_id;
		}

		public void setId(String id) {
			m_id = id;
		}

		public String getNotes() {
			return m_notes;
		}

		public void setNotes(final String notes) {
			// This check is case-sensitive, unlike the screen-name check in Library, and rejected
			// input keeps the previous notes.
			if (notes != null && !notes.equals("null")) {
				m_notes = notes;
			}
		}
	}
}
