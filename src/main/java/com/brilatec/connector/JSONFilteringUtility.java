package com.brilatec.connector;

/**
 * Creates the JSON filter strings for the StoreManager to retrieve only a JSON document
 * where some redundant elements and attributes are left out.
 */
public class JSONFilteringUtility {

	/**
	 * List of names for document attributes.
	 */
	public static final String Document_Title = "title";
	public static final String Document_SubTitle = "subtitle";
	public static final String Document_Author = "author";
	public static final String Document_Price = "price";
	public static final String Document_Price_Currency = "currency";
	public static final String Document_Status = "status";
	public static final String Document_Guaranteed_Availability = "guaranteed_availability";
	public static final String Document_Size = "size";
	public static final String Document_AgeRestricted = "age_restricted";
	public static final String Document_Date = "publication_date";
	public static final String Document_Isbn = "isbn";
	public static final String Document_CatalogID = "catalog_document_id";

	/**
	 * List of names for document attribute XPaths.
	 */
	public final static String Prefix_Search_Result_Attributes = "//attributes";
	/**
	 * Each path starts with "//", so it matches the element at any depth in the document.
	 */
	public final static String contentCategories = "//contentCategories";
	public final static String attributeCategoryIDs = "//attributeCategoryIDs";
	public final static String description = "//description";
	public final static String authorBiography = "//author_biography";
	public final static String licenses = "//licenses";
	public final static String permissions = "//permissions";

	/**
	 * Returns a JSON filter string which only includes the attributes needed for a store document list.
	 * 
	 * @return only a subset of attributes selected by Document_* constants.<br>
	 * The filter excludes substructures like contentCategories, attributeCategoryIDs etc.
	 */
	public static String includeOnlyAttributesForStoreDocumentList() {
		// The result is two filters joined by "|": the first drops every attribute not named
		// below, the second drops whole substructures. The Document_* names are compared with
		// name(.), so they must match the attribute keys exactly.
		StringBuffer buffer = new StringBuffer();
		buffer.append(JSONFilteringUtility.includeOnlyAttributes(Document_Title, Document_SubTitle, Document_Author,
						Document_Price, Document_Price_Currency, Document_Status, Document_Guaranteed_Availability,
						Document_Size, Document_AgeRestricted, Document_Date, Document_Isbn, Document_CatalogID));
		buffer.append("|");
		buffer.append(JSONFilteringUtility.excludeElementFilter(attributeCategoryIDs, licenses, permissions,
						authorBiography, description, contentCategories));
		return buffer.toString();
	}

	/**
	 * Creates an xpath matching all attributes except the specified ones, so that only the specified attributes are kept.
	 * 
	 * @param attributeNames
	 *            the names of the attributes to include
	 * @return the xpath or null if no names are given
	 */
	private static String includeOnlyAttributes(String... attributeNames) {
		String result = null;
		// Null or no names give null rather than an empty filter.
		if (attributeNames != null && attributeNames.length > 0) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(Prefix_Search_Result_Attributes);
			buffer.append("/./*[not(txtr:contains(txtr:fromStringList(");
			buffer.append("\"");
			for (int i = 0; i < attributeNames.length; i++) {
				buffer.append(attributeNames[i]);
				buffer.append(",");
			}
			buffer.deleteCharAt(buffer.lastIndexOf(","));
			buffer.append("\"");
			buffer.append("), name(.)))] ");
			result = buffer.toString();
		}
		return result;
	}

	/**
	 * Builds a JSON exclusion filter.
	 * 
	 * @param eleNames
	 *            the XPath(s) of JSON elements to exclude.
	 * @return the filter joining the given XPaths, or null if none are given
	 */
	private static String excludeElementFilter(String... eleNames) {
		String result = null;
		if (eleNames != null && eleNames.length > 0) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < eleNames.length; i++) {
				buffer.append(eleNames[i]);
				buffer.append("|");
			}
			// Removes the trailing separator, so ("//licenses", "//permissions") gives
			// "//licenses|//permissions".
			buffer.deleteCharAt(buffer.lastIndexOf("|"));
			result = buffer.toString();
		}
		return result;
	}

}
