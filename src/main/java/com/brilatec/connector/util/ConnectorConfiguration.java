package com.brilatec.connector.util;

import com.brilatec.connector.Connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds connectors from JSON configuration. Nested JSON objects and arrays become plain maps and
 * lists.
 */
public class ConnectorConfiguration {

	/**
	 * Configure or reconfigure the connector
	 * 
	 * @param jsonStr
	 *            JSON configuration
	 * @param adapter Optional adapter to modify the JSON configuration if needed
	 * @throws ParseException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Connector configure(String jsonStr, ConfigurationAdapter adapter) throws ParseException,
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		// A null or empty string yields an empty map rather than a parse error.
		Map<String, Object> configuration = ConnectorConfiguration.fromJSON(jsonStr);
		if (adapter != null) {
			// The returned map replaces the parsed one, so the adapter may edit in place or build
			// a new map.
			configuration = adapter.adapt(configuration);
		}
		return Connector.newInstance(configuration);
	}

	/**
	 * Configure or reconfigure the connector
	 * 
	 * @param jsonStr
	 *            JSON configuration
	 * @throws ParseException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Connector configure(String jsonStr) throws ParseException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		return configure(jsonStr, null);
	}

	/**
	 * Configure the connector using a configuration file as configuration file
	 * 
	 * @param configFile configuration file
	 * @param adapter Optional adapter to modify the JSON configuration if needed
	 * @throws IOException
	 */
	public static Connector configure(File configFile, ConfigurationAdapter adapter) throws ParseException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));

		try {
			final StringBuffer buff = new StringBuffer();
			String line = null;
			// Lines are concatenated with their line breaks removed.
			while ((line = reader.readLine()) != null) {
				buff.append(line);
			}
			return configure(buff.toString(), adapter);
		} finally {
			// The return is inside the try, so the reader is closed even when configure throws.
			reader.close();
		}
	}

	/**
	 * Configure the connector using a configuration file as configuration file
	 * 
	 * @param configFile configuration file
	 * @throws IOException
	 */
	public static Connector configure(File configFile) throws ParseException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, IOException {
		return configure(configFile, null);
	}

	/**
	 * Read the connector's configuration from a JSON file
	 * 
	 * @param jsonConfigFile
	 *            JSON configuration file
	 * @throws IOException
	 */
	public static Map<String, Object> readConfigurationFromFile(File jsonConfigFile) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonConfigFile), "UTF-8"));

		try {
			final StringBuffer buff = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buff.append(line);
			}
			try {
				return fromJSON(buff.toString());
			} catch (ParseException e) {
				// Parse errors become IOException so this method throws a single checked type;
				// only the message is kept.
				throw new IOException("Cannot read the json configuration : " + e.getMessage());
			}
		} finally {
			reader.close();
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> fromJSON(String json) throws ParseException {
		if (json == null || json.length() == 0) {
			return new HashMap<String, Object>();
		} else {
			try {
				JSONObject jObject = new JSONObject(json);
				Map<String, Object> objects = new HashMap<String, Object>();
				Iterator<String> it = jObject.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value = jObject.get(key);
					if (value instanceof JSONArray) {
						objects.put(key, arrayToList((JSONArray) value));
					} else if (value instanceof JSONObject) {
						// Nested objects are reparsed from their string form into maps.
						Map<String, Object> map = fromJSON(value.toString());
						objects.put(key, map);
					} else {
						// Scalars go in unchanged, including JSONObject.NULL for a JSON null.
						objects.put(key, value);
					}
				}
				return objects;
			} catch (JSONException e) {
				// The offset is always 0; only the JSON library's message carries detail.
				throw new ParseException(e.getMessage(), 0);
			}
		}
	}

	/**
	 * @param array
	 * @return a list containing in each of its item the corresponding object in
	 *         one of these formats :
	 *         <ul>
	 *         <li>List</li>
	 *         <li>Map</li>
	 *         <li>Object</li>
	 *         </ul>
	 * @throws JSONException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List arrayToList(JSONArray array) throws ParseException, JSONException {
		if (array == null || array.length() == 0) {
			return new ArrayList();
		} else {
			List objsInArray = new ArrayList();
			for (int i = 0; i < array.length(); i++) {
				// Objects and arrays recurse; anything else, JSONObject.NULL included, is added as
				// is.
				Object o = array.get(i);
				if (o instanceof JSONObject) {
					objsInArray.add(fromJSON(o.toString()));
				} else if (o instanceof JSONArray) {
					objsInArray.add(ConnectorConfiguration.arrayToList((JSONArray) o));
				} else {
					objsInArray.add(o);
				}
			}
			return objsInArray;
		}
	}
}
