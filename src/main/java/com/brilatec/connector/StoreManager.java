package com.brilatec.connector;

import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.util.List;

/**
 * This interface contains methods to retrieve, buy and add documents in the TXTR Common Cloud.
 */
public interface StoreManager {


    /**
     * Creates a new basket.
     * 
     * @return the newly created basket
     */
    Basket createNewBasket() throws IOException;

    /**
     * Retrieves a previously created basket.
     * 
     * @param basketId
     *            The basket Id.
     * @return the basket
     */
    Basket getBasket(String basketId) throws IOException;

    /**
     * Creates a payment method specific URL.
     * 
     * @param basket The basket.
     * @return the newly created URL.
     */
    String getPaymentMethodURL(Basket basket);

    /**
     * Adds a document to the given basket.
     * 
     * @param document
     *            The document to add.
     * @param basket
     *            The current basket.
     */
    void addDocumentToBasket(OnlineDocument document, Basket basket) throws IOException;

    /**
     * Adds a voucher to the given basket for the current user.
     * 
     * @param voucherCode
     * @param basket
     * @return the result of the modification
     * @throws IOException
     */
    BasketModificationResult addVoucherToBasket(String voucherCode, Basket basket) throws IOException;

    /**
     * Removes a voucher from the basket.
     * 
     * @param voucherCode
     * @param basket
     * @return the result of the modification
     */
    BasketModificationResult removeVoucherFromBasket(String voucherCode, Basket basket) throws IOException;
    
    /**
     * Checks out the basket.
     * 
     * @param basket
     * @throws IOException
     */
    CheckoutResult checkoutBasket(Basket basket) throws IOException;

    /**
     * Checks out a validation basket.
     * 
     * @param basket
     * @throws IOException
     */
    CheckoutResult checkoutValidationBasket(Basket basket) throws IOException;

    
    /**
     * Checks out the basket with the given payment method.
     * 
     * @param basket
     * @param paymentMethodId
     * @throws IOException
     */
    CheckoutResult checkoutBasket(Basket basket, String paymentMethodId) throws IOException;

    /**
     * Creates a basket for the validation of payment methods.
     * 
     * @return the basket for payment method validation
     * @throws IOException
     */
    Basket createNewValidationBasket() throws IOException;

    /**
     * Extracts a list of preordered documents of the user from the Common Cloud.
     * 
     * @return list of documents
     * @throws IOException
     *             if a server error occurred
     */
    List<Document> getPreorderedDocumentsForUser() throws IOException;

    /**
     * Extracts featured documents from the Common Cloud.
     * 
     * @return list of featured documents
     * @throws IOException
     *             if a server error occurred
     */
    List<Document> getFeaturedDocuments() throws IOException;

    /**
     * Outcome codes for voucher changes to a basket. VOUCHER_APPLIED and VOUCHER_REMOVED are the
     * only names that read as a completed change.
     */
    enum BasketModificationResultCode {
    ILLEGAL_VOUCHER_CODE, ONLY_ONE_VOUCHER_APPLICABLE, VOUCHER_ALREADY_ASSIGNED, VOUCHER_ALREADY_REDEEMED, VOUCHER_APPLIED, VOUCHER_EXPIRED, VOUCHER_NOT_APPLICABLE,
    VOUCHER_NOT_FOUND_IN_BASKET, VOUCHER_REMOVED, VOUCHER_BELONGS_TO_DIFFERENT_USER, INVALID_VOUCHER_STATE, INTERNAL_ERROR_APPLYING_VOUCHER
    }

    /**
     * SUCCESS is the only code here not prefixed FAILURE_, so every other value means the checkout
     * did not go through.
     */
    enum CheckoutResultCode {
    FAILURE_FULFILLMENT_INDIVIDUAL_POSITION, FAILURE_FULFILLMENT_NOT_POSSIBLE, FAILURE_PAYMENT_AUTHORIZATION_TIMED_OUT, FAILURE_PAYMENT_INFORMATION_INVALID, FAILURE_PAYMENT_NOT_POSSIBLE,
    /**
     * FAILURE_INTERNAL_ERROR and FAILURE_INVALID_VOUCHER are ordinary constants, so ordinal values
     * follow this declaration order.
     */
    SUCCESS,
    /*
     * Returned if something unexpected happened
     */
    FAILURE_INTERNAL_ERROR, FAILURE_INVALID_VOUCHER

    }

    /**
     * Plain value holder returned by the checkout methods. Both fields are public and final, so a
     * result cannot change after construction.
     */
    class CheckoutResult {
	    public final CheckoutResultCode resultCode;
	    public final String newDocumentId;
	
	    /**
	     * Neither argument is checked, so newDocumentId may be null whatever the result code is.
	     */
	    public CheckoutResult(CheckoutResultCode resultCode, String newDocumentId) {
	        this.resultCode = resultCode;
	        this.newDocumentId = newDocumentId;
	    }
    }
	
}
