/*
 * Implements LoanedDocument on top of DefaultOnlineDocument with due and loan dates plus a
 * separate catalog document id; the Date setters keep the given reference, while the long setters
 * create a new Date.
 */
package com.brilatec.entities._3m;

import com.brilatec.entities.generic.DefaultOnlineDocument;

import java.util.Date;

public class OnlineLoanedDocument extends DefaultOnlineDocument implements LoanedDocument {

	protected Date		m_due;
	protected Date		m_loaned;
	protected String	m_catalogId;

	public Date getDueDate() {
		return m_due;
	}

	public Date getLoanedDate() {
		return m_loaned;
	}

	public void setDueDate(Date d) {
		m_due = d;
	}

	public void setDueDate(long d) {
		m_due = new Date(d);
	}

	public void setLoanedDate(Date d) {
		m_loaned = d;
	}

	public void setLoanedDate(long d) {
		m_loaned = new Date(d);
	}

	/**
	 * Held apart from any id inherited from DefaultOnlineDocument, and null until
	 * setCatalogDocumentId is called.
	 */
	public String getCatalogDocumentId() {
		return m_catalogId;
	}

	public void setCatalogDocumentId(String id) {
		m_catalogId = id;
	}

}
