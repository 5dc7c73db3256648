/*
 * Implements LoanedDocument on top of DefaultLocalDocument by adding due and loan dates; the
 * one-argument constructor hands an existing Document to the parent constructor.
 */
package com.brilatec.entities._3m;

import com.brilatec.entities.Document;
import com.brilatec.entities.generic.DefaultLocalDocument;

import java.util.Date;

public class LocalLoanedDocument extends DefaultLocalDocument implements LoanedDocument {

	protected Date	m_due;
	protected Date	m_loaned;
	
	public LocalLoanedDocument() {
		super();
	}

	public LocalLoanedDocument(Document doc) {
		super(doc);
	}

	public Date getDueDate() {
		return m_due;
	}

	public Date getLoanedDate() {
		return m_loaned;
	}

	public void setDueDate(Date d) {
		m_due = d;
	}

	/**
	 * The long overloads build a new Date from milliseconds since the epoch, while the Date
	 * overloads store the caller's reference without copying it.
	 */
	public void setDueDate(long d) {
		m_due = new Date(d);
	}

	public void setLoanedDate(Date d) {
		m_loaned = d;
	}

	public void setLoanedDate(long d) {
		m_loaned = new Date(d);
	}
}
