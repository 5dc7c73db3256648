package com.brilatec.connector;

import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.VoucherApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain data holder for a connector basket. The operations (add document, checkout, payment URL)
 * throw UnsupportedOperationException, so a subclass must override every one it uses.
 */
public class Basket {

	private String mAffiliateId;

	private boolean mRecurring;

	/**
	 * Starts empty, so hasVoucherApplications() is false until setVoucherApplications supplies a
	 * list.
	 */
	private List<VoucherApplication> mVoucherApplications = new ArrayList<VoucherApplication>(
			1);

	private final String mId;

	private final Map<String, String> mPaymentForms;

	private final List<String> mMethods;

	private String mAmount;

	private String mTaxTotal;

	private String mUndiscountedAmount;

	/**
	 * Transient field indicating whether basket state is clean, i.e. not
	 * polluted with false document identifier(s)
	 */
	private final boolean mValidation;
	
	private String mCatalogDocumentState;
	
	private String mDocumentDateFirstPublication;
	
	private final List<String> mDocumentIds;

	/**
	 * Constructor
	 * 
	 * @param id
	 * @param payment
	 * @param amount
	 * @param undiscountedAmount
	 * @param taxTotal
	 * @param methods
	 * @param validation
	 * @param catalogDocumentState
	 * @param dateFirstPublication
	 * @param documentIds
	 */
	public Basket(String id, Map<String, String> payment, String amount,
			String undiscountedAmount, String taxTotal, List<String> methods,
			boolean validation, String catalogDocumentState, 
			String dateFirstPublication, List<String> documentIds) {
		mId = id;
		// The payment map is copied, so later changes to the caller's map are not seen. A null map
		// throws NullPointerException in every constructor.
		mPaymentForms = new HashMap<String, String>(payment);
		// A null methods list becomes an empty list, so getPaymentMethod() returns null instead of
		// throwing.
		if (methods != null) {
			mMethods = new ArrayList<String>(methods);
		} else {
			mMethods = new ArrayList<String>(0);
		}
		mAmount = amount;
		mTaxTotal = taxTotal;
		mUndiscountedAmount = undiscountedAmount;
		mValidation = validation;
		mCatalogDocumentState = catalogDocumentState;
		mDocumentDateFirstPublication = dateFirstPublication;
		// Document ids are copied. Null becomes an empty list, so getDocumentIds() never returns
		// null.
		if (documentIds != null) {
			mDocumentIds = new ArrayList<String>(documentIds);
		} else {
			mDocumentIds = new ArrayList<String>(0);
		}
	}

	/**
	 * Constructor with a single payment method
	 * @param id
	 * @param payment
	 * @param amount
	 * @param method
	 * @param validation
	 */
	public Basket(String id, Map<String, String> payment, String amount,
			String method, boolean validation) {
		// This constructor leaves tax total, undiscounted amount, catalog document state and first
		// publication date null until their setters are called.
		mId = id;
		mPaymentForms = new HashMap<String, String>(payment);
		// A single non-null method becomes a one-element list. Null gives an empty list.
		if (method != null) {
			mMethods = new ArrayList<String>(1);
			mMethods.add(method);
		} else {
			mMethods = new ArrayList<String>(0);
		}
		mAmount = amount;
		mValidation = validation;
		mDocumentIds = new ArrayList<String>(0);
	}
	/**
	 * Constructor with a list of payment methods
	 * @param id
	 * @param payment
	 * @param amount
	 * @param methods
	 * @param validation
	 */
	public Basket(String id, Map<String, String> payment, String amount,
			List<String> methods, boolean validation) {
		mId = id;
		mPaymentForms = new HashMap<String, String>(payment);
		if (methods != null) {
			mMethods = new ArrayList<String>(methods);
		} else {
			mMethods = new ArrayList<String>(0);
		}
		mAmount = amount;
		mValidation = validation;
		mDocumentIds = new ArrayList<String>(0);
	}
	/**
	 * @return identifier of basket allocated by connector
	 */
	public String getBasketId() {
		return mId;
	}

	/**
	 * @return payment forms associated to this basket (String-String pairs)
	 */
	public Map<String, String> getPaymentForms() {
		// Returns the internal copy, so changes made through it alter this basket.
		return mPaymentForms;
	}

	/**
	 * @return instance validation state
	 */
	public boolean isValidationBasket() {
		return mValidation;
	}

	/**
	 * @return the first instance of payment method among list
	 */
	public String getPaymentMethod() {
		// Only the first method counts. With methods [a, b] this returns a; with none it returns
		// null.
		return mMethods.isEmpty() ? null : mMethods.get(0);
	}

	/**
	 * Sends to connector an instruction to add a new document to current
	 * basket, if non null and valid action parameter
	 * 
	 * @param doc
	 * @throws IOException 
	 */
	public void addDocumentToBasket(OnlineDocument doc) throws IOException {
		throw new UnsupportedOperationException("This method must be overidden");
	}

	/**
	 * @param isbn
	 * @throws IOException 
	 */
	public void addDocumentToBasket(String isbn) throws IOException {
		throw new UnsupportedOperationException("This method must be overidden");

	}

	public StoreManager.CheckoutResult checkout() {
		throw new UnsupportedOperationException("This method must be overidden");
	}

	public StoreManager.CheckoutResult checkoutValidation() throws IOException {
		throw new UnsupportedOperationException("This method must be overidden");
	}

	public String getPaymentMethodURL() {
		throw new UnsupportedOperationException("This method must be overidden");
	}

	/**
	 * @return the mAffiliateId
	 */
	public String getAffiliateId() {
		return mAffiliateId;
	}

	/**
	 * @param affiliateId
	 */
	public void setAffiliateId(String affiliateId) {
		mAffiliateId = affiliateId;
	}

	/**
	 * @return The local formatted TaxTotal of the Basket
	 */
	public String getTaxTotal() {
		return mTaxTotal;
	}

	/**
	 * Sets TaxTotal
	 * 
	 * @param taxTotal
	 */
	public void setTaxTotal(String taxTotal) {
		mTaxTotal = taxTotal;
	}

	/**
	 * @return The local formatted undiscounted amount of the Basket
	 */
	public String getUndiscountedAmount() {
		return mUndiscountedAmount;
	}

	/**
	 * Sets UndiscountedAmount
	 * 
	 * @param undiscountedAmount
	 */
	public void setUndiscounteAmount(String undiscountedAmount) {
		this.mUndiscountedAmount = undiscountedAmount;
	}

	/**
	 * @return mAmount, The local formatted Amount of the Basket
	 */
	public String getAmount() {
		return mAmount;
	}

	/**
	 * Sets the current amount.
	 * 
	 * @param amount
	 *            the mAmount to set
	 */
	public void setAmount(String amount) {
		this.mAmount = amount;
	}

	/**
	 * @return true if the basket has at least one voucher application
	 */
	public boolean hasVoucherApplications() {
		return (mVoucherApplications.size() > 0);
	}

	/**
	 * @return VoucherApplicationList
	 */
	public List<VoucherApplication> getVoucherApplications() {
		return mVoucherApplications;
	}

	/**
	 * @param voucherApplications
	 *            the VoucherApplicationList to set
	 */
	public void setVoucherApplications(List<VoucherApplication> voucherApplications) {
		// The list is stored as given, not copied. Passing null makes hasVoucherApplications()
		// throw NullPointerException.
		this.mVoucherApplications = voucherApplications;
	}

	/**
	 * @return mRecurring true if recurring payment
	 */
	public boolean getIsPaymentRecurring() {
		return mRecurring;
	}

	/**
	 * @param recurring
	 *            the isPaymentRecurring to set
	 */
	public void setIsPaymentRecurring(boolean recurring) {
		this.mRecurring = recurring;
	}
	/**
	 * Used only when doing checkout validation on one document
	 * @return
	 */
	public String getCatalogDocumentState() {
		return mCatalogDocumentState;
	}

	public void setCatalogDocumentState(String catalogDocumentState) {
		this.mCatalogDocumentState = catalogDocumentState;
	}

	/**
	 * Used only when doing checkout validation on one document
	 * @return
	 */
	public String getDocumentDateFirstPublication() {
		return mDocumentDateFirstPublication;
	}

	public void setDocumentDateFirstPublication(String documentDateFirstPublication) {
		this.mDocumentDateFirstPublication = documentDateFirstPublication;
	}
	
	/**
	 * Used for checkout validation on multiple documents or checkout on pay
	 * @return
	 */
	public List<String> getDocumentIds() {		
		// Returns the internal list, so callers can change the ids this basket holds.
		return mDocumentIds;
	}
}
