/*
 * Holds one library's settings as a mutable bean: contact details and links, an Address, numeric
 * limits on loans, holds and reservation, loan and hold times, and feature flags for search, sale,
 * reading history, PIN and logo. Every setter stores its argument as given, except the screen-name
 * setter, which filters out null and the text "null". Getters return the stored values, so a field
 * that was never set keeps its declared default.
 */
package com.brilatec.entities._3m;

import java.net.URL;

public class Library {

	private String librarySupportEmail;
	/**
	 * The time and count limits start at zero, so a library whose data never set them reports 0
	 * rather than some other limit.
	 */
	private long maxReservationTime = 0;
	private long maxLoanTime = 0;
	private long maxHoldTime = 0;
	private int maxLoans = 0;
	private int maximumOfHeldDocuments = 0;
	private Address address = null;
	private String name = null;
	private String id = null;
	private String twitterScreenName = null;
	private boolean hasLogo = false;
	/**
	 * The PIN requirement and both search flags default to true, while sale, reading history and
	 * logo default to false; callers see these values until the matching setter runs.
	 */
	private boolean isPinRequired = true;
	private boolean allowPhysicalDocumentSearch = true;
	private boolean allowGlobalCatalogSearch = true;
	private boolean allowDocumentSale = false;
	private boolean allowReadingHistory = false;
	private String libraryURL = null;
	private String librarySupportURL = null;

	@SuppressWarnings("null")
	public String getLibrarySupportEmail() {
		return this.librarySupportEmail;
	}

	public void setLibrarySupportEmail(String librarySupportEmail) {
		this.librarySupportEmail = librarySupportEmail;
	}

	public String getLibraryURL() {
		return this.libraryURL;
	}

	public void setLibraryURL(String libraryURL) {
		this.libraryURL = libraryURL;
	}

	public String getLibrarySupportURL() {
		return this.librarySupportURL;
	}

	public void setLibrarySupportURL(String librarySupportURL) {
		this.librarySupportURL = librarySupportURL;
	}

	public void setHasLogo(boolean logo) {
		this.hasLogo = logo;
	}

	public boolean hasLogo() {
		return this.hasLogo;
	}

	public void setAllowReadingHistory(boolean allow) {
		this.allowReadingHistory = allow;
	}

	public boolean allowReadingHistory() {
		return this.allowReadingHistory;
	}

	public void setAllowPhysicalDocumentSearch(boolean allow) {
		this.allowPhysicalDocumentSearch = allow;
	}

	public boolean allowPhysicalDocumentSearch() {
		return this.allowPhysicalDocumentSearch;
	}

	public void setAllowGlobalCatalogSearch(boolean allow) {
		this.allowGlobalCatalogSearch = allow;
	}

	public boolean allowGlobalCatalogSearch() {
		return this.allowGlobalCatalogSearch;
	}

	public void setAllowDocumentSale(boolean allow) {
		this.allowDocumentSale = allow;
	}

	public boolean allowDocumentSale() {
		return this.allowDocumentSale;
	}

	public URL getLogo() {
		URL url = null;
		
		
		return url;
	}

	public long getMaxReservationTime() {
		return this.maxReservationTime;
	}

	public void setMaxReservationTime(long maxReservationTime) {
		this.maxReservationTime = maxReservationTime;
	}

	public long getMaxLoanTime() {
		return this.maxLoanTime;
	}

	public void setMaxLoanTime(long maxLoanTime) {
		this.maxLoanTime = maxLoanTime;
	}

	public long getMaxHoldTime() {
		return this.maxHoldTime;
	}

	public void setMaxHoldTime(long maxHoldTime) {
		this.maxHoldTime = maxHoldTime;
	}

	public Address getAddress() {
		return this.address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTwitterScreenName() {
		return this.twitterScreenName;
	}

	public void setTwitterScreenName(final String screenname) {
		// A null argument or "null" in any letter case (e.g. "NULL") keeps the previous screen
		// name instead of clearing it, so once set the name can't be reset to null through this
		// method.
		if (screenname != null && !"null".equalsIgnoreCase(screenname)) {
			this.twitterScreenName = screenname;
		}
	}

	public void setMaximumOfLoans(int max) {
		this.maxLoans = max;
	}

	public int getMaximumOfLoans() {
		return this.maxLoans;
	}

	public int getMaximumOfHeldDocuments() {
		return this.maximumOfHeldDocuments;
	}

	public void setMaximumOfHeldDocuments(int max) {
		this.maximumOfHeldDocuments = max;
	}

	public void setRequirePin(boolean required) {
		this.isPinRequired = required;
	}

	public boolean isPinRequired() {
		return this.isPinRequired;
	}

	/**
	 * Address is an inner, non-static class, so it must be created through an existing Library, as
	 * library.new Address(...); its four fields are final, so an address is replaced through
	 * setAddress rather than edited.
	 */
	public class Address {
		private final String	m_street;
		private final String	m_zipcode;
		private final String	m_countryCode;
		private final String	m_city;

		/**
		 * Parameter order is street, zipcode, city, countryCode, which differs from the field
		 * order; swapping city and countryCode at a call site compiles without any error.
		 */
		public Address(String street, String zipcode, String city, String countryCode) {
			m_street = street;
			m_zipcode = zipcode;
			m_countryCode = countryCode;
			m_city = city;
		}

		public String getStreet() {
			return m_street;
		}

		public String getZipcode() {
			return m_zipcode;
		}

		public String getCountryCode() {
			return m_countryCode;
		}

		public String getCity() {
			return m_city;
		}
	}

}
