/*
 * Extends Document with a loan date and a due date, each settable from a Date or a millisecond
 * timestamp.
 */
package com.brilatec.entities._3m;

import com.brilatec.entities.Document;

import java.util.Date;

public interface LoanedDocument extends Document {

	Date getDueDate();

	Date getLoanedDate();

	void setDueDate(Date d);

	void setDueDate(long d);

	void setLoanedDate(Date d);

	void setLoanedDate(long d);

}
