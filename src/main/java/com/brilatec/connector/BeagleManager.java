package com.brilatec.connector;

import java.io.IOException;

/**
 * This class provides methods for managing beagle pairing data
 * 
 */
public interface BeagleManager {

	/**
	 * Outcome of setBeaglePairingData. USER_NOT_AUTHENTICATED is reported apart from ERROR, so
	 * checking only for ERROR misses it.
	 */
	public enum BeaglePairResult {
		SUCCESS, ERROR, USER_NOT_AUTHENTICATED
	}
	
	/**
	 * Retrieves and returns beagle pairing data for the specified client ID.
	 * Also returns pairing time, server time is returned if none existent.
	 * Returns null if no pairing data exists for the client.
	 * 
	 * @param clientId
	 * @return
	 * @throws IOException 
	 */
	public BeagleResult getBeaglePairingData(String clientId) throws IOException;

	/**
	 * Removes the beagle pairing data for the specified clientId
	 * 
	 * @param clientId
	 * @throws IOException 
	 */
	public void removeBeaglePairingData(String clientId) throws IOException;

	/**
	 * Sets beagle pairing data and returns the result of the pairing
	 * 
	 * @param clientId
	 * @param pairingId
	 * @param pairingData
	 * @throws IOException 
	 */
	public BeaglePairResult setBeaglePairingData(String clientId, String pairingId, String pairingData) throws IOException;
}
