/*
 * Upgrades a JSON cache file in place, one format version at a time. It reads the file's stored
 * version, runs each step up to the requested version, and writes the result back.
 */
package com.brilatec.entities.json.migration;

import com.brilatec.entities.generic.internals.StreamUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Migration {

	/**
	 * Update0To1 sets this flag to true in a document's additional data when the old entry has no
	 * "formatInfo" object.
	 */
	public static final String KEY_DRM_STATE_UNKNOWN = "drm_state_unknown";

	/**
	 * A cache without "key_format_version" counts as version 0, so it goes through the 0→1 step.
	 */
	public static int getFormatVersion(JSONObject db) {
		return db.optInt("key_format_version", 0);
	}

	public static void migrate(File cacheFile, int version) {

		if (cacheFile != null && cacheFile.exists()) {

			try {
				String cacheString = StreamUtils.readFromFile(cacheFile);

				// Read cache into a JSON Object.
				JSONObject cache = new JSONObject(cacheString);

				// Get stored version.
				int storedVersion = getFormatVersion(cache);

				// Update step by step up to the requested version.
				for (int i = storedVersion; i < version; i++) {
					// Each pass moves the cache up one version. For example, stored 0 and
					// requested 3 runs 0→1 (Update0To1), then 1→2 and 2→3, which return the cache
					// unchanged. The file is written back even when no step runs, and any
					// exception is printed and skips the write.
					cache = migrate(cache, i, i + 1);
				}
				StreamUtils.writeToFile(cache.toString(), cacheFile);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private static JSONObject migrate(JSONObject cache, int v1, int v2)
			throws IOException, JSONException {

		if (v1 == 0 && v2 == 1) {
			return Update0To1.update(cache);
		}

		return cache;
	}

}
