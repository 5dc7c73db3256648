package com.brilatec.entities;

/**
 * Most values pair an open action (CAN_x) with its taken state (x). RESERVATION has no CAN_
 * partner.
 */
public enum DocumentStatus {
	/**
	 * The document can be only wished.
	 */
	CAN_WISH,
	/**
	 * The document is wished ie marked as favorite.
	 */
	WISH,
	/**
	 * The document can be loaned.
	 */
	CAN_LOAN,
	/**
	 * The document is loaned.
	 */
	LOAN,
	/**
	 * The document can be held.
	 */
	CAN_HOLD,
	/**
	 * The document is held.
	 */
	HOLD,
	/**
	 * The document is reserved.
	 */
	RESERVATION,
	/**
	 * The status of the document is unknown.
	 */
	UNKNOWN
}
