/*
 * Maps each Criteria value to a Comparator over documents and applies it to lists. getComparator
 * builds a new comparator on each call. sort passes that comparator to Collections.sort, and
 * getLastReadDocument sorts a copy by READ_DATE and then inspects its first element. Several
 * comparators order only one subtype (LocalDocument, OnlineDocument, QueuedDocument,
 * WishedDocument) and return 0 or a fixed sign for other documents. Null strings and null dates
 * are handed to ComparatorUtils, which decides where they go.
 */
package com.brilatec.entities.utils;

import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities._3m.QueuedDocument;
import com.brilatec.entities._3m.WishedDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Helper class for sorting documents and wishlist items.
 * 
 */
public class Sort {
	/**
	 * Sort keys accepted by getComparator; every value has a case there, so a non-null Criteria
	 * never yields a null comparator.
	 */
	public enum Criteria {
		TITLE,
		AUTHOR,
		PUBLISHER,
		NUMBER_OF_PAGE,
		PRICE,
		PUBLICATION_DATE,
		RATING,
		READ_DATE,
		READ_DATE_INVERSE,
		DOWNLOAD_DATE,
		UNREAD_LOCAL,
		AVAILABILITY,
		CREATION_DATE
	}

	public static class AuthorBasedDocumentComparator implements Comparator<Document> {
		public int compare(Document d1, Document d2) {
			String s1 = d1.getAuthor();
			// Lowercasing gives a case-insensitive order; a null author stays null and its
			// placement is left to ComparatorUtils.compare.
			if (s1!=null) s1 = d1.getAuthor().toLowerCase();
			String s2 = d2.getAuthor();
			if (s2!=null) s2 = d2.getAuthor().toLowerCase();
			return ComparatorUtils.compare(s1, s2);
		}
	}

	public static class TitleBasedDocumentComparator implements Comparator<Document> {
		public int compare(Document d1, Document d2) {
			String s1 = d1.getTitle();
			// Titles get the same case folding and null handling as authors.
			if (s1!=null) s1 = d1.getTitle().toLowerCase();
			String s2 = d2.getTitle();
			if (s2!=null) s2 = d2.getTitle().toLowerCase();
			return ComparatorUtils.compare(s1, s2);
		}
	}

	public static class PublisherBasedDocumentComparator implements Comparator<Document> {
		public int compare(Document d1, Document d2) {
			String s1 = d1.getPublisher();
			if (s1!=null) s1 = d1.getPublisher().toLowerCase();
			String s2 = d2.getPublisher();
			if (s2!=null) s2 = d2.getPublisher().toLowerCase();

			return ComparatorUtils.compare(s1, s2);
		}
	}

	public static class PageBasedDocumentComparator implements Comparator<Document> {
		public int compare(Document d1, Document d2) {
			return ComparatorUtils.compare(d1.getPages(), d2.getPages());
		}
	}

	/**
	 * Only online documents carry a price. Two documents that are not OnlineDocument compare as
	 * equal. An online document sorts after a non-online one.
	 */
	public static class PriceBasedDocumentComparator implements Comparator<Document> {
		public int compare(Document d1, Document d2) {
			int ret = 0;
			if (d1 instanceof OnlineDocument) { // Only online documents have a price!
				double p1 = ((OnlineDocument) d1).getPrice();
				if (d2 instanceof OnlineDocument) {
					double p2 = ((OnlineDocument) d2).getPrice();
					ret = ComparatorUtils.compare(p1, p2);
				} else {
					ret = 1;
				}
			} else {
				ret = (d2 instanceof OnlineDocument) ? -1 : 0;
			}
			return ret;
		}
	}

	public static class ReadDateBasedComparator implements Comparator<Document> {

		public int compare(Document d1, Document d2) {
			// A non-local document keeps a null date, so where it lands relative to local
			// documents is decided by ComparatorUtils.compareDates.
			Long date1 = null;
			if (d1 instanceof LocalDocument) {
				date1 = ((LocalDocument) d1).getLastReadDate();
			}

			Long date2 = null;
			if (d2 instanceof LocalDocument) {
				date2 = ((LocalDocument) d2).getLastReadDate();
			}

			return ComparatorUtils.compareDates(date1, date2);
		}
	}

	public static class InverseReadDateBasedComparator implements Comparator<Document> {

		public int compare(Document d1, Document d2) {
			Long date1 = null;
			if (d1 instanceof LocalDocument) {
				date1 = ((LocalDocument) d1).getLastReadDate();
			}

			Long date2 = null;
			if (d2 instanceof LocalDocument) {
				date2 = ((LocalDocument) d2).getLastReadDate();
			}

			// Extracts the dates exactly like ReadDateBasedComparator; only the extra flag passed
			// to compareDates differs.
			int result = ComparatorUtils.compareDates(date1, date2, true); // use inverse mode
			return result;
		}
	}

	public static class PublicationDateBasedComparator implements Comparator<Document> {

		public int compare(Document d1, Document d2) {
			Date date1 = d1.getPublicationDate();
			Date date2 = d2.getPublicationDate();

			// Newest first, undated last: the final branch compares date2 to date1, so a later
			// date1 gives a negative result and d1 goes first. A null date sorts after any
			// non-null one, and two nulls tie.
			return date1 == null && date2 != null ? 1
					: date1 != null && date2 == null ? -1
							: date1 == null && date2 == null ? 0
									: date2.compareTo(date1);
		}
	}

	public static class DownloadDateBasedComparator implements Comparator<Document> {

		public int compare(Document d1, Document d2) {
			Long date1 = null;

			if (d1 instanceof LocalDocument) {
				date1 = ((LocalDocument) d1).getDownloadDate();
			}

			Long date2 = null;

			if (d2 instanceof LocalDocument) {
				date2 = ((LocalDocument) d2).getDownloadDate();
			}

			return ComparatorUtils.compareDates(date1, date2);
		}
	}

	public static class UnreadFirstComparator implements Comparator<Document> {

		public int compare(Document d1, Document d2) {
			Long date1 = null;
			Long date2 = null;

			if (d1 instanceof LocalDocument) {
				date1 = ((LocalDocument) d1).getLastReadDate();
				// A last-read value of -1 is replaced by Long.MAX_VALUE, so it compares as later
				// than any real timestamp; non-local documents keep null.
				if (date1 == -1) date1 = Long.MAX_VALUE;
			}

			if (d2 instanceof LocalDocument) {
				date2 = ((LocalDocument) d2).getLastReadDate();
				if (date2 == -1) date2 = Long.MAX_VALUE;
			}

			return ComparatorUtils.compareDates(date1, date2);
		}
	}

	public static class RatingBasedComparator implements Comparator<Document> {

		public int compare(Document d1, Document d2) {

			// The arguments are swapped so that ratings sort in descending order. If d1 is rated 5
			// and d2 is rated 3, the call is 3.compareTo(5), which is below 0, so d1 goes first.
			// Equal ratings fall back to case-insensitive title order.
			Integer rating1 = new Integer(d2.getRating());
			Integer rating2 = new Integer(d1.getRating());

			int result = 0;
			if (rating1.equals(rating2)) {
				String t1 = d1.getTitle().toLowerCase();
				String t2 = d2.getTitle().toLowerCase();
				result = ComparatorUtils.compare(t1, t2);
			} else {
				result = (rating1.compareTo(rating2));
			}

			return result;
		}
	}

	public static class AvailabilityBasedComparator implements Comparator<Document> {

		public int compare(Document doc1, Document doc2) {
			int result = 0;

			// Only a pair of QueuedDocument instances is ordered; any other pair compares as 0.
			if (doc1 instanceof QueuedDocument && doc2 instanceof QueuedDocument) {
				QueuedDocument d1 = (QueuedDocument) doc1;
				QueuedDocument d2 = (QueuedDocument) doc2;

				// An available document comes before an unavailable one, and two available ones
				// are ordered by creation time.
				if (d1.isAvailable() && (!d2.isAvailable())) {
					// First document is available
					result = -1;
				} else if (d1.isAvailable() && (d2.isAvailable())) {
					// Both documents are available
					result = ComparatorUtils.compareDates(d1.getCreation().getTime(),
							d2.getCreation().getTime());
				} else if (!d1.isAvailable() && d2.isAvailable()) {
					// Second document is available
					result = 1;
				} else {
					// No document is available
					if (d2.getGuaranteedAvailability() != null && d1.getGuaranteedAvailability() != null) {
						// d2 and d1 are passed in swapped order, which reverses the direction
						// compareDates gives for the creation times above. If either guaranteed
						// availability is null, the result stays 0.
						result = ComparatorUtils.compareDates(
								d2.getGuaranteedAvailability().getTime(),
								d1.getGuaranteedAvailability().getTime());
					}
				}

			}

			return result;
		}
	}

	public static class CreationDateBasedComparator implements Comparator<Document> {

		public int compare(Document doc1, Document doc2) {
			int result = 0;

			// Only two WishedDocument instances are compared, by creation time; mixed or other
			// pairs tie.
			if (doc1 instanceof WishedDocument && doc2 instanceof WishedDocument) {
				WishedDocument d1 = (WishedDocument) doc1;
				WishedDocument d2 = (WishedDocument) doc2;

				result = ComparatorUtils.compareDates(d1.getCreation().getTime(),
						d2.getCreation().getTime());
			}

			return result;
		}
	}

	/**
	 * Returns a specific comperator for the passed criteria.
	 * 
	 * @param criteria the sort criteria
	 * @return the comparator, or <code>null</code> for an unknown criteria
	 */
	public static Comparator<Document> getComparator(final Criteria criteria) {
		Comparator<Document> comp = null;
		// Switching on a null criteria throws NullPointerException, which sort avoids through its
		// null check.
		switch (criteria) {
		case TITLE:
			comp = new TitleBasedDocumentComparator();
			break;
		case AUTHOR:
			comp = new AuthorBasedDocumentComparator();
			break;
		case PUBLISHER:
			comp = new PublisherBasedDocumentComparator();
			break;
		case NUMBER_OF_PAGE:
			comp = new PageBasedDocumentComparator();
			break;
		case PRICE:
			comp = new PriceBasedDocumentComparator();
			break;
		case READ_DATE:
			comp = new ReadDateBasedComparator();
			break;
		case READ_DATE_INVERSE:
			comp = new InverseReadDateBasedComparator();
			break;
		case DOWNLOAD_DATE:
			comp = new DownloadDateBasedComparator();
			break;
		case UNREAD_LOCAL:
			comp = new UnreadFirstComparator();
			break;
		case PUBLICATION_DATE:
			comp = new PublicationDateBasedComparator();
			break;
		case AVAILABILITY:
			comp = new AvailabilityBasedComparator();
			break;
		case CREATION_DATE:
			comp = new CreationDateBasedComparator();
			break;
		case RATING:
			comp = new RatingBasedComparator();
			break;
		}
		return comp;
	}

	/**
	 * Sorts the document passed according to the passed {@link com.brilatec.entities.utils.Sort.Criteria}.
	 * @param docs
	 * @param criteria
	 */
	public static void sort(final List<? extends Document> docs, final Criteria criteria) {
		if (docs != null && criteria != null) {
			// Sorts the caller's list in place, so the list must be modifiable.
			Collections.sort(docs, getComparator(criteria));
		}
	}

	/**
	 * For the passed list it returns the document which was last read.
	 * 
	 * @param docs
	 * @return The last read document or <code>null</code> if no document was read (the last read date of the local
	 *         documents is 0 or lower)
	 */
	public static LocalDocument getLastReadDocument(final List<? extends Document> docs) {
		LocalDocument result = null;
		if (docs != null) {
			// Sorting a copy leaves the caller's list in its original order.
			final List<Document> docsAsList = new ArrayList<Document>(docs);
			Collections.sort(docsAsList, getComparator(Criteria.READ_DATE));
			// The first element of the READ_DATE order is taken as the last read document. A
			// non-local first element, or a read date of 0 or less, yields null.
			if (!docsAsList.isEmpty() && docsAsList.get(0) instanceof LocalDocument) {
				result = (LocalDocument) docsAsList.get(0);
				if (result.getLastReadDate() <= 0) {
					result = null;
				}
			}
		}
		return result;
	}

}
