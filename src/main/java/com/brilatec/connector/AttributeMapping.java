/*
 * Declares the string keys that name document attributes passed between client and connector. The
 * interface holds only constants, and each is a compile-time String that Java copies into every
 * class using it, so a changed value reaches callers only after they are recompiled.
 */
package com.brilatec.connector;

/**
 * Interface for client-to-connector- mapping of document attributes
 * 
 * 
 */
public interface AttributeMapping {

	/**
	 * Most values are lowercase words joined by underscores, and they do not always match the
	 * constant name: PAGES_ID, for example, holds "number_of_pages".
	 */
	public static final String AGE_RESTRICTION = "age_restricted";

	public static final String AUTHOR_ID = "author";

	/**
	 * BOOK_CAT, DEFAULT_CAT and IMPORTED_CAT all start with "category"; the last two add a dotted
	 * suffix.
	 */
	public static final String BOOK_CAT = "category";

	public static final String CATALOG_DOCUMENT_ID = "catalog_document_id";

	public static final String CURRENCY_ID = "currency";

	public static final String DATE_ID = "publication_date";

	public static final String DEFAULT_CAT = "category.default";

	public static final String DESCRIPTION_ID = "description";

	public static final String DISCOUNT_ID = "discount";

	public static final String EDITOR_ID = "editor";

	public static final String GUARANTEED_AVAILABILITY = "guaranteed_availability";

	public static final String IMPORTED_CAT = "category.imported";

	public static final String ISBN_ID = "isbn";

	public static final String LOCATION_ID = "location";

	public static final String LANGUAGE_ID = "language";

	public static final String NOTE_ID = "note";

	public static final String PAGES_ID = "number_of_pages";

	public static final String PRICE_ID = "price";

	public static final String PUBLISHER_ID = "publisher";
	
	public static final String SIZE_ID = "size";	

	public static final String STATUS_ID = "status";
	
	public static final String SUBTITLE_ID = "subtitle";	

	public static final String TAXRATE_ID = "taxrate";

	public static final String TITLE_ID = "title";
	
	public static final String TRANSLATOR_ID = "translator";
	
	public static final String URL_ID = "url";

	public static final String YEAR_ID = "year";
}
