/*
 * Asks the device-management service about pairing a Beagle device with a user token. Each public
 * method builds a JSON invocation holding a method name and a params array. It posts that
 * invocation to the connector's secure endpoint through TXTRServer.post and, where an answer is
 * needed, parses the reply. Replies must carry a result object, which getMap flattens into a
 * string map; the callers then re-parse nested values such as pairingTime and resultCode. JSON
 * errors are rethrown as IOException carrying only the message.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.BeagleManager;
import com.brilatec.connector.BeagleResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeagleManagerImpl implements BeagleManager {

  private static final String GET_BEAGLE_PAIRING_METHOD = "WSDeviceMgmt.getBeaglePairing";
  private static final String PAIR_BEAGLE_METHOD = "WSDeviceMgmt.pairBeagle";
  private static final String UNPAIR_BEAGLE_METHOD = "WSDeviceMgmt.unpairBeagle";

  /**
   * Supplies the secure endpoint and is passed to every TXTRServer.post call; it is set once in
   * the constructor.
   */
  private TxtrConnector m_connector;

  public BeagleManagerImpl(TxtrConnector connector) {
    m_connector = connector;
  }

  /**
   * Sends the token as the only param. A reply without a result key becomes an IOException whose
   * message includes the whole reply; otherwise parseBeagleSettings builds the BeagleResult.
   */
  @Override
  public BeagleResult getBeaglePairingData(String token) throws IOException {
    try {
      JSONObject invocation = new JSONObject();
      invocation.put("method", GET_BEAGLE_PAIRING_METHOD);
      JSONArray args = new JSONArray();
      args.put(token);
      invocation.put("params", args);
      String result = TXTRServer.post(this.m_connector, this.m_connector.getSecureServerEndpoint(), invocation);
      JSONObject response = new JSONObject(result);
      if (response.has("result")) {
        return parseBeagleSettings(response);
      } else {
        throw new IOException("Cannot retrieved beagle settings : " + response);
      }
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Params go in the order token, bluetoothID, pairingID. The resultCode entry of the result is
   * itself parsed as a JSON object, and only its name SUCCESS yields BeaglePairResult.SUCCESS. Any
   * other name yields ERROR, and a reply without result throws IOException.
   */
  @Override
  public BeaglePairResult setBeaglePairingData(String token, String bluetoothID, String pairingID)
      throws IOException {
    try {
      JSONObject invocation = new JSONObject();
      invocation.put("method", PAIR_BEAGLE_METHOD);
      JSONArray args = new JSONArray();
      args.put(token);
      args.put(bluetoothID);
      args.put(pairingID);
      invocation.put("params", args);
      String result = TXTRServer.post(this.m_connector, this.m_connector.getSecureServerEndpoint(), invocation);
      JSONObject response = new JSONObject(result);
      if (response.has("result")) {
        final Map<String, String> map = getMap(response);
        // check if pairing was successful
        String rc = new JSONObject(map.get("resultCode")).getString("name");
        return (rc.equals("SUCCESS") ? BeaglePairResult.SUCCESS : BeaglePairResult.ERROR);
      } else {
        throw new IOException("Cannot retrieved beagle settings : " + response);
      }
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * The reply is not read, so only a JSONException while building the invocation, or what
   * TXTRServer.post throws, reaches the caller.
   */
  @Override
  public void removeBeaglePairingData(String token) throws IOException {
    try {
      JSONObject invocation = new JSONObject();
      invocation.put("method", UNPAIR_BEAGLE_METHOD);
      JSONArray args = new JSONArray();
      args.put(token);
      invocation.put("params", args);
      TXTRServer.post(this.m_connector, this.m_connector.getSecureServerEndpoint(), invocation);
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * bluetoothID and pairingID come straight from the flattened map. pairingTime holds a JSON
   * object whose time field is parsed as a long, so {"time":"1700"} gives 1700.
   */
  private BeagleResult parseBeagleSettings(JSONObject response) throws IOException {
    try {
      final Map<String, String> map = getMap(response);
      Long time = Long.parseLong(new JSONObject(map.get("pairingTime")).getString("time"));
      return new BeagleResult(map.get("bluetoothID"), map.get("pairingID"), time);
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Copies every key of the result object into a new HashMap, with each value read through
   * getString, so callers re-parse nested values from their string form. A reply lacking a result
   * object throws IOException.
   */
  private Map<String, String> getMap(JSONObject response) throws IOException {
    try {
      final Map<String, String> map = new HashMap<String, String>();
      final JSONObject obj = response.getJSONObject("result");
      final Iterator<String> iterator = obj.keys();
      while (iterator.hasNext()) {
        final String k = iterator.next();
        map.put(k, obj.getString(k));
      }
      return map;
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
  }

}
