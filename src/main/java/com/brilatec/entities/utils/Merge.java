package com.brilatec.entities.utils;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import java.util.ArrayList;
import java.util.List;

public class Merge {

	/**
	 * Merge online and local documents and sort them by {@link Sort.Criteria}.
	 *
	 * @param documentLists
	 *            The document lists which should be merged.
	 * @param sortCriteria
	 *            The {@link Sort.Criteria} which should be used.
	 *
	 * @return A list with online and local documents and sorted by the {@code sortCriteria}.
	 */
	public static List<? extends Document> merge(Sort.Criteria sortCriteria, List<? extends Document>... documentLists) {

		// A null criteria falls back to sorting by title.
		sortCriteria = sortCriteria == null ? Sort.Criteria.TITLE : sortCriteria;

		// The result is a new list, and the input lists are not modified. A null list among the
		// arguments throws.
		List<Document> linkedList = new ArrayList<Document>();

		for (List<? extends Document> list : documentLists) {
			linkedList.addAll(list);
		}

		Sort.sort(linkedList, sortCriteria);

		return linkedList;
	}

	/**
	 * Keeps only LocalDocument instances. All other documents are dropped before sorting.
	 */
	public static List<? extends LocalDocument> mergeLocalDocuments(Sort.Criteria sortCriteria, List<? extends Document>... documentLists) {

		sortCriteria = sortCriteria == null ? Sort.Criteria.TITLE : sortCriteria;

		List<LocalDocument> linkedList = new ArrayList<LocalDocument>();
		for (List<? extends Document> list : documentLists) {
			for (Document doc : list) {
				if (doc instanceof LocalDocument) {
					linkedList.add((LocalDocument) doc);
				}
			}
		}

		Sort.sort(linkedList, sortCriteria);
		return linkedList;
	}

	/**
	 * Keeps only OnlineDocument instances. All other documents are dropped before sorting.
	 */
	public static List<? extends OnlineDocument> mergeOnlineDocuments(Sort.Criteria sortCriteria, List<? extends Document>... documentLists) {

		sortCriteria = sortCriteria == null ? Sort.Criteria.TITLE : sortCriteria;

		List<OnlineDocument> linkedList = new ArrayList<OnlineDocument>();

		for (List<? extends Document> list : documentLists) {
			for (Document doc : list) {
				if (doc instanceof OnlineDocument) {
					linkedList.add((OnlineDocument) doc);
				}
			}
		}

		Sort.sort(linkedList, sortCriteria);
		return linkedList;

	}

	/**
	 * Documents are deduplicated by document ID after sorting. The first document with a given ID
	 * keeps its place unless a local document with that ID follows it. In that case the local
	 * document is appended at the end instead of taking the old position.
	 */
	public static List<? extends Document> mergeAndRemoveDuplicates(Sort.Criteria sortCriteria, List<? extends Document>... documentLists) {

		sortCriteria = sortCriteria == null ? Sort.Criteria.TITLE : sortCriteria;

		List<Document> linkedList = new ArrayList<Document>();

		for (List<? extends Document> list : documentLists) {
			linkedList.addAll(list);
		}

		Sort.sort(linkedList, sortCriteria);

		List<Document> set = new ArrayList<Document>();

		for (Document document : linkedList) {
			Document containedDocument = contains(set,
					document.getDocumentID());

			if (containedDocument != null) {

				/* Ensure that drm locks of local / remote documents match. */
				synchronizeDrmFlag(document, containedDocument);

				/* Prefer local documents! */
				if (document instanceof LocalDocument) {
					// Between two local documents with the same ID, the later one in sort order
					// wins.
					set.remove(containedDocument);
					set.add(document);
				}

			} else {
				set.add(document);
			}

		}
		return set;
	}

	/**
	 * Ensures that drm flags both have the same value.
	 *
	 * @param document1
	 * @param document2
	 */
	private static void synchronizeDrmFlag(Document document1, Document document2) {

		Document localDoc;
		Document remoteDoc;

		// Only a local/online pair is synchronized. Two documents of the same kind keep their own
		// flags.
		if (document1 instanceof LocalDocument && document2 instanceof OnlineDocument) {
			localDoc = document1;
			remoteDoc = document2;
		} else if (document2 instanceof LocalDocument && document1 instanceof OnlineDocument) {
			localDoc = document2;
			remoteDoc = document1;
		} else {
			return;
		}

		if (localDoc.isDRM() != remoteDoc.isDRM()) {
			/*
			 * Drm lock value is different! Override local value with remote
			 * value!
			 */
			localDoc.setDRM(remoteDoc.isDRM());
		}
	}

	/**
	 * Linear search, so deduplication costs O(n²) for n documents.
	 */
	private static Document contains(List<? extends Document> set, String documentId) {

		for (Document doc : set) {
			if (doc.getDocumentID().equals(documentId)) {
				return doc;
			}
		}
		return null;
	}

}
