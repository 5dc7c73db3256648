package com.brilatec.connector;

/**
 * Manages result of beagle pairing, indicates bluetooth id, pairing id and pairing time
 * 
 *
 */
public class BeagleResult {

	private final String m_bluetoothId;
	
	private final String m_pairingId;
	
	/**
	 * Boxed Long, so the pairing time may be null. Unboxing getPairingTime() into a long then
	 * throws NullPointerException.
	 */
	private final Long m_pairingTime;
	
	/**
	 * @param bluetoothId
	 * @param pairingId
	 * @param pairingTime
	 */
	public BeagleResult(String bluetoothId, String pairingId, Long pairingTime) {
		m_bluetoothId = bluetoothId;
		m_pairingId = pairingId;
		m_pairingTime = pairingTime;
	}
	
	public String getBluetoothId() {
		return m_bluetoothId;
	}
	
	public String getPairingId() {
		return m_pairingId;
	}
	
	public Long getPairingTime() {
		return m_pairingTime;
	}
	
}
