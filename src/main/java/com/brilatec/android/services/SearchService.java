/*
 * Declares a search by query string that returns a SearchResult and may throw IOException.
 */
package com.brilatec.android.services;

import com.brilatec.connector.SearchResult;

import java.io.IOException;

public interface SearchService {
	SearchResult search(String query) throws IOException;
}
