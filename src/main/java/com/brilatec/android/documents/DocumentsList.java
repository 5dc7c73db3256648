/*
 * Keeps one shared Document list in a static field: getSingletonObject stores the first list it
 * gets and returns that same list afterwards, while overWriteInstance replaces it every time.
 */
package com.brilatec.android.documents;

import com.brilatec.entities.Document;

import java.util.ArrayList;
import java.util.List;

public class DocumentsList extends ArrayList<Document> {

	private static final long serialVersionUID = 1L;
	private static ArrayList<Document> singletonInstance;

	private DocumentsList() {
		
	}

	public static ArrayList<Document> getSingletonObject(List<Document> documents) {

		if (singletonInstance == null) {
			// The cast throws ClassCastException unless the list given is an ArrayList.
			singletonInstance = (ArrayList<Document>) documents;
		}
		return singletonInstance;
	}
	
	public static void overWriteInstance(List<Document> documents) {
		singletonInstance = (ArrayList<Document>) documents;
	}
}
