/*
 * Tracks a document waiting in a queue: a State, plus creation, guaranteed-availability and
 * expiration dates, each settable from a Date or from milliseconds.
 */
package com.brilatec.entities._3m;

import com.brilatec.entities.DocumentStatus;
import com.brilatec.entities.generic.DefaultOnlineDocument;

import java.util.Date;

public class QueuedDocument extends DefaultOnlineDocument {
	
	public enum State {
		AVAILABLE,
		WAITING
	}

	protected State m_state;
	protected Date m_guaranteedAvailability;
	protected Date m_creation;
	protected Date m_expiration;
	
	public Date getExpiration() {
		return m_expiration;
	}
	
	/**
	 * True if the state is AVAILABLE or the inherited status is CAN_LOAN or RESERVATION, so a
	 * WAITING entry whose status allows a loan still reports true, and a null state alone doesn't
	 * decide it.
	 */
	public boolean isAvailable() {
		return getState() == State.AVAILABLE || 
			   getStatus() == DocumentStatus.CAN_LOAN ||
			   getStatus() == DocumentStatus.RESERVATION;
	}
	
	public Date getGuaranteedAvailability() {
		return m_guaranteedAvailability;
	}
	
	public Date getCreation() {
		return m_creation;
	}

	public State getState() {
		return m_state;
	}

	public void setExpiration(Date expiration) {
		this.m_expiration = expiration;
	}

	public void setExpiration(long expiration) {
		this.m_expiration = new Date(expiration);
	}
	
	public void setGuaranteedAvailability(Date guarantee) {
		this.m_guaranteedAvailability = guarantee;
	}

	public void setGuaranteedAvailability(long guarantee) {
		this.m_guaranteedAvailability = new Date(guarantee);
	}
	
	public void setCreation(Date creation) {
		this.m_creation = creation;
	}
	
	public void setCreation(long creation) {
		this.m_creation = new Date(creation);
	}
	
	public void setState(State state) {
		this.m_state = state;
	}
	
	public void setState(String state) {
		// valueOf needs the exact constant name, e.g. "AVAILABLE"; "available" or an unknown name
		// throws IllegalArgumentException, null throws NullPointerException, and in both cases the
		// state is left unchanged.
		this.m_state = State.valueOf(state);
	}
}
