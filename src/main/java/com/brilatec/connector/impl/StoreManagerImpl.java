/*
 * Runs the store operations of the connector by building JSON-RPC invocations (a "method" name
 * plus a "params" array), posting them with TXTRServer and turning the "result" member of each
 * reply into documents, baskets, voucher outcomes or checkout outcomes. All basket replies,
 * whether from creation, lookup or a voucher change, go through createBasketFromJson. That method
 * builds the inner TxtrBasket, whose checkout and add operations call back into the enclosing
 * manager. The only shared state is the connector, which supplies the user token, the endpoints,
 * the logger and the configuration; the token is read at the moment of each call. Document
 * listings post to the plain endpoint, while basket, voucher and checkout calls post to the secure
 * one.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.Basket;
import com.brilatec.connector.BasketModificationResult;
import com.brilatec.connector.StoreManager;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.Voucher;
import com.brilatec.entities.VoucherApplication;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreManagerImpl implements StoreManager {

	/**
	 * Set once by the constructor; every request, log line and configuration lookup in this class
	 * goes through it.
	 */
	private TxtrConnector mConnector;
	/**
	 * Sent as the second parameter of both basket-creation methods.
	 */
	private static final String BASKET_CODE = "android";
	/**
	 * Formats basket amounts with exactly two decimals, e.g. "12.5" becomes "12.50" and "3.456"
	 * becomes "3.46"; shared by every basket built here.
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.00");

	/**
	 * Basket whose operations delegate to the enclosing StoreManagerImpl, so a TxtrBasket only
	 * works together with the manager that created it in createBasketFromJson.
	 */
	public class TxtrBasket extends Basket {

		/**
		 * Only set when the configuration names a payment form attribute that exists in the basket
		 * JSON; while it stays null, getPaymentMethodURL falls back to the recurring form.
		 */
		private String m_paymentFormUrl;

		public TxtrBasket(String basketID, Map<String, String> paymentForms, String amount, String undiscountedAmount, String totalTaxes,
				List<String> authorizedPaymentMethods, boolean isValidationBasket, String catalogDocumentState, String firstPubDate,
				List<String> contentDocID) {
			super(basketID, paymentForms, amount, undiscountedAmount, totalTaxes, authorizedPaymentMethods, isValidationBasket,
					catalogDocumentState, firstPubDate, contentDocID);
		}

		public void setPaymentFormURL(String url) {
			m_paymentFormUrl = url;
		}

		@Override
		public CheckoutResult checkout() {
			CheckoutResult result;

			try {
				result = StoreManagerImpl.this.checkoutBasket(this, getAffiliateId());
			} catch (IOException e) {
				mConnector.getLogger().error("Cannot checkout basket", e);
				result = new CheckoutResult(CheckoutResultCode.FAILURE_PAYMENT_NOT_POSSIBLE, null);
			}

			return result;
		}

		@Override
		public CheckoutResult checkoutValidation() throws IOException {
			CheckoutResult result;

			try {
				result = StoreManagerImpl.this.checkoutValidationBasket(this);
			} catch (AuthenticationInvalidTxtrException e) {
				mConnector.getLogger().error("Cannot checkout basket", e);
				throw e;
			} catch (IOException e) {
				mConnector.getLogger().error("Cannot checkout basket", e);
				result = new CheckoutResult(CheckoutResultCode.FAILURE_PAYMENT_NOT_POSSIBLE, null);
			}

			return result;
		}

		@Override
		public void addDocumentToBasket(OnlineDocument doc) throws IOException {
			try {
				// Logs before rethrowing so the failure is recorded even when the caller swallows
				// it.
				StoreManagerImpl.this.addDocumentToBasket(doc, this);
			} catch (IOException e) {
				mConnector.getLogger().error("Cannot add document to basket", e);
				throw e;
			}
		}

		@Override
		public void addDocumentToBasket(String docID) throws IOException {
			StoreManagerImpl.this.addDocumentToBasket(docID, this);
		}

		@Override
		public String getPaymentMethodURL() {
			// A form URL chosen through the configuration takes precedence over the recurring
			// payment form found in the basket's payment forms.
			return m_paymentFormUrl != null ? m_paymentFormUrl : StoreManagerImpl.this.getPaymentMethodURL(this);
		}
	}

	public StoreManagerImpl(TxtrConnector connector) {
		mConnector = connector;
	}

	@Override
	public List<Document> getFeaturedDocuments() throws IOException {
		String token;

		if (mConnector.getCurrentUserToken() != null) {
			token = mConnector.getCurrentUserToken();
		} else {
			token = mConnector.getAuthentificationManager().authenticateAnonymous();
		}

		// return the values
		List<Document> list = new ArrayList<Document>();

		//do post
		try {
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSDocMgmt.getDocumentsFeaturedAs");
			JSONArray args = new JSONArray();
			args.put(token);
			args.put("storefront-recommended");
			args.put(0);
			args.put(10);
			invocation.put("params", args);

			String result = TXTRServer.post(mConnector, mConnector.getServerEndpoint(), invocation);
			//result
			JSONArray documents = new JSONObject(result).optJSONArray("result");
			// A missing or non-array "result" is not treated as an error; the empty list is
			// returned.
			if (documents != null) {
				for (int i = 0; i < documents.length(); ++i) {
					TxtrDocument d = new TxtrDocument(mConnector, documents.getJSONObject(i));
					list.add(d);
					// Registering each document in the cache lets later lookups find it without
					// another request.
					OnlineDocumentCache.getCache().addOnlineDocument(d);
				}
			}
			return list;
		} catch (JSONException e) {
			mConnector.getLogger().error("Cannot get featured documents", e);
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public List<Document> getPreorderedDocumentsForUser() throws IOException {
		String token;

		if (mConnector.getCurrentUserToken() != null) {
			token = mConnector.getCurrentUserToken();
		} else {
			token = mConnector.getAuthentificationManager().authenticateAnonymous();
		}

		// return the values
		List<Document> list = new ArrayList<Document>();

		//do post
		try {
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSShopMgmt.getPreOrderList");
			JSONArray args = new JSONArray();
			args.put(token);
			invocation.put("params", args);

			String result = TXTRServer.post(mConnector, mConnector.getServerEndpoint(), "1.37.0", invocation);
			// get result
			JSONObject resultObj = new JSONObject(result).optJSONObject("result");
			if (resultObj != null) {
				JSONArray entries = resultObj.optJSONArray("entries"); // Original array of products
				if (entries != null) {
					for (int i = 0; i < entries.length(); ++i) {
						JSONObject entry = entries.optJSONObject(i); // Details of each product
						if (entry != null && entry.has("document")) {
							TxtrDocument d = new TxtrDocument(mConnector, entry.getJSONObject("document"));
							list.add(d);
							OnlineDocumentCache.getCache().addOnlineDocument(d);
						}
					}
				}
			}
			return list;
		} catch (JSONException e) {
			mConnector.getLogger().error("Cannot get featured documents", e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Maps the server's basket JSON onto a TxtrBasket: three amounts formatted with FORMAT,
	 * payment forms as a string map, authorized methods, and data from the positions. The
	 * validation flag is passed through unchanged. A configured payment form attribute can finally
	 * override the payment URL.
	 */
	private Basket createBasketFromJson(JSONObject json, boolean validation) {
		String id;
		String amount = null, undiscountedTotalAmount = null, totalTaxAmount = null;
		id = json.optString("ID");

		String amountFrom = null;

		// If "total" is present but has no "amount", formatAmountString receives null, logs the
		// error and yields null; if "total" is absent nothing is logged and the amount stays null.
		if (json.has("total")) {
			JSONObject totalObject = json.optJSONObject("total");

			if (totalObject != null && totalObject.has("amount")) {
				amountFrom = totalObject.optString("amount");
			}

			amount = formatAmountString(amountFrom, FORMAT);
		}

		// Reset so an amount read for "total" cannot be reused for "undiscountedTotal" when that
		// object lacks its own amount.
		amountFrom = null;

		if (json.has("undiscountedTotal")) {
			JSONObject undiscountedTotalObject = json.optJSONObject("undiscountedTotal");
			if (undiscountedTotalObject != null && undiscountedTotalObject.has("amount")) {
				amountFrom = undiscountedTotalObject.optString("amount");
			}
			undiscountedTotalAmount = formatAmountString(amountFrom, FORMAT);
		}

		amountFrom = null;

		if (json.has("taxTotal")) {
			JSONObject taxTotalObject = json.optJSONObject("taxTotal");
			if (taxTotalObject != null && taxTotalObject.has("amount")) {
				amountFrom = taxTotalObject.optString("amount");
			}
			totalTaxAmount = formatAmountString(amountFrom, FORMAT);
		}

		Map<String, String> map = new HashMap<String, String>();
		// Kept outside the block because the payment form lookup near the end needs the raw JSON
		// object, not only the copied map.
		JSONObject paymentForms = null;
		if (json.has("paymentForms")) {
			paymentForms = json.optJSONObject("paymentForms");
			if (paymentForms != null) {
				Iterator<String> iterator = paymentForms.keys();
				while (iterator.hasNext()) {
					String k = iterator.next();
					map.put(k, paymentForms.optString(k));
				}
			}
		}

		// Each authorized method is stored as its string form, in the order the server sent them.
		List<String> methods = new ArrayList<String>();
		if (json.has("authorizedPaymentMethods")) {
			JSONArray array = json.optJSONArray("authorizedPaymentMethods");
			for (int i = 0; i < array.length(); i++) {
				methods.add(array.optString(i));
			}
		}

		String catalogDocumentState = null, dateFirstPublication = null;
		List<String> documentIds = new ArrayList<String>();
		SimpleDateFormat strToDate, dateToStr;
		// catalogDocumentState and the first publication date are overwritten on each position
		// that carries them, so the last such position wins; document IDs accumulate in position
		// order.
		if (json.has("positions")) {
			JSONArray array = json.optJSONArray("positions");
			for (int i = 0; i < array.length(); i++) {
					JSONObject position;
						position = array.optJSONObject(i);
						if (position.has("item")) {
							JSONObject item = position.optJSONObject("item");
							if (item.has("catalogDocumentState")) {
								catalogDocumentState = item.optString("catalogDocumentState");
							}
							if (item.has("documentID")) {
								documentIds.add(item.optString("documentID"));
							}
							if (item.has("attributes")) {
								JSONObject attributes = item.optJSONObject("attributes");
								if (attributes.has("date_of_first_publication")) {
									dateFirstPublication = attributes.optString("date_of_first_publication");
									// Converts the date from yyyyMMdd to dd/MM/yyyy; if parsing
									// fails, the error is logged and the raw server string is kept
									// as the date.
									strToDate = new SimpleDateFormat("yyyyMMdd");
									dateToStr = new SimpleDateFormat("dd/MM/yyyy");
										try {
											dateFirstPublication = dateToStr.format(strToDate.parse(dateFirstPublication));
										} catch (ParseException | IllegalArgumentException e) {
											mConnector.getLogger().error("Error parsing date of first publication");
										}
								}
							}
						}
			}
		}

		TxtrBasket basket = new TxtrBasket(id, map, amount, undiscountedTotalAmount, totalTaxAmount, methods, validation,
				catalogDocumentState, dateFirstPublication, documentIds);

		// The override only applies when the configuration contains the key; a null value, a
		// missing "paymentForms" object or an unknown attribute is logged and leaves the basket on
		// its default payment URL.
		if (mConnector.getConfiguration().containsKey("com.brilatec.connector.payment.form")) {
			String paymentFormAttribute = (String) mConnector.getConfiguration().get("com.brilatec.connector.payment.form");

			if (paymentFormAttribute == null) {
				mConnector.getLogger().error("Cannot determined the payment form attribute to use");
			} else if (paymentForms != null) {
				// The null default makes a missing attribute detectable, since plain optString
				// would return an empty string instead.
				String url = paymentForms.optString(paymentFormAttribute, null);
				if (url == null) {
					mConnector.getLogger().error("No matching payment form for " + paymentFormAttribute + " in " + paymentForms);
				} else {
					basket.setPaymentFormURL(url);
				}
			} else {
				mConnector.getLogger().error("The basket json object does not contain the paymentform fragment : " + json);
			}
		}

		return basket;
	}

	/**
	 * Returns a String representation of the provided basket amount, rounded according to the provided NumberFormat.
	 *
	 * @param amount A String containing a parsable double.
	 * @param numberFormat The NumberFormat for rounding the String representation of the amount.
	 * @return The amount as a String, rounded according to the provided NumberFormat.
	 */
	private String formatAmountString(String amount, NumberFormat numberFormat) {
		String amountAsFormattedString = null;
		try {
			// Double.parseDouble throws NullPointerException for a null amount and
			// NumberFormatException for text like "abc"; both are logged and leave the result
			// null, while "7.5" becomes "7.50" with FORMAT.
			amountAsFormattedString = numberFormat.format(Double.parseDouble(amount));
		} catch (NumberFormatException e){
			mConnector.getLogger().error("Error while parsing basket amount: ", e);
		} catch (NullPointerException e){
			mConnector.getLogger().error("Error while parsing basket amount: ", e);
		}

		return amountAsFormattedString;
	}

	@Override
	public Basket createNewBasket() throws IOException {
		return createBasket(false);
	}

	/**
	 * The flag picks getValidationBasket or getNewBasket on the server and is also stored in the
	 * resulting basket. The current user token is sent as is, with no anonymous fallback. A reply
	 * without a "result" object raises an IOException that carries the whole response.
	 */
	public Basket createBasket(boolean validation) throws IOException {
		try {
			JSONObject invocation = new JSONObject();
			if (validation) {
				invocation.put("method", "WSShopMgmt.getValidationBasket");
			} else {
				invocation.put("method", "WSShopMgmt.getNewBasket");
			}
			JSONArray args = new JSONArray();
			args.put(mConnector.getCurrentUserToken());
			args.put(BASKET_CODE);
			invocation.put("params", args);

			// Basket calls use the secure endpoint, unlike the document listings above.
			String result = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
			JSONObject response = new JSONObject(result);
			JSONObject myResult = response.optJSONObject("result");
			if (myResult == null) {
				throw new IOException("Cannot create a new basket : " + response);
			}
			return createBasketFromJson(myResult, validation);
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public Basket getBasket(String basketId) throws IOException {
		try {
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSShopMgmt.getBasket");
			JSONArray args = new JSONArray();
			args.put(mConnector.getCurrentUserToken());
			args.put(basketId);
			invocation.put("params", args);

			String result = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), "1.41.29", invocation);
			JSONObject response = new JSONObject(result);
			JSONObject myResult = response.optJSONObject("result");
			if (myResult == null) {
				throw new IOException("Cannot get basket : " + response);
			}
			return createBasketFromJson(myResult, false);
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public Basket createNewValidationBasket() throws IOException {
		return createBasket(true);
	}

	@Override
	public CheckoutResult checkoutValidationBasket(Basket basket) throws IOException {
		if (!basket.isValidationBasket()) {
			throw new IllegalArgumentException("The basket is not a validation basket");
		}
		return checkout(basket, true, null);
	}

	@Override
	public BasketModificationResult addVoucherToBasket(String voucherCode, Basket basket) throws IOException {
		BasketModificationResult result = null;
		if (basket != null && voucherCode != null && voucherCode.length() >= 1) {
			try {
				JSONObject invocation = new JSONObject();
				invocation.put("method", "WSVoucherMgmt.addVoucherToBasket");
				JSONArray args = new JSONArray();
				args.put(mConnector.getCurrentUserToken());
				args.put(voucherCode);
				args.put(basket.getBasketId());
				invocation.put("params", args);

				// The user token is left out of the log
				mConnector.getLogger().info("Add voucher to basket parameters : " + voucherCode + ", " + basket.getBasketId());

				String resultText = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), "1.41.29", invocation);
				JSONObject response = new JSONObject(resultText);

				JSONObject applicationResult = response.optJSONObject("result");
				mConnector.getLogger().info("Add voucher to basket result : " + response);
				if (applicationResult == null) {
					mConnector.getLogger().error("Cannot add voucher to basket: no result");
					throw new IOException("Cannot add voucher to basket : " + response);
				}
				// The null default separates a missing code from an empty one.
				String resultCode = applicationResult.optString("resultCode", null);
				if (resultCode == null) {
					mConnector.getLogger().error("Basket modification result not found, returning VOUCHER_NOT_APPLICABLE");
					result = new BasketModificationResult(null, BasketModificationResultCode.VOUCHER_NOT_APPLICABLE);
				} else {
					if (resultCode.equals(BasketModificationResultCode.VOUCHER_APPLIED.toString()) && applicationResult.has("basket")) {
						mConnector.getLogger().info("BasketModificationResult: VOUCHER_APPLIED\n" + applicationResult);
						basket = createBasketFromJson(applicationResult.optJSONObject("basket"), false);
						basket.setVoucherApplications(processVoucherApplications(applicationResult));
					} else {
						mConnector.getLogger().info("BasketModificationResult: " + resultCode);
					}
					result = new BasketModificationResult(basket, BasketModificationResultCode.valueOf(resultCode));
				}
			} catch (JSONException e) {
				throw new IOException(e.getMessage());
			}
		}
			return result;
	}

	/**
	 * Retrieves an array with the VoucherApplications (if any) in a response from a Bookpac JSON-RPC request.
	 * This applies to voucher applied or removed basket modification result codes.
	 * @param applicationResult The application result contained in a Bookpac JSON-RPC server response
	 * @return A list of VoucherApplications, if the basket had applied Vouchers in the Bookpac response. If there was no Basket field in the
	 * response or voucherApplications, will return null.
	 * @throws JSONException
	 */
	private List<VoucherApplication> processVoucherApplications(JSONObject applicationResult) throws JSONException {
		JSONObject basketFromApplicationResult = applicationResult.optJSONObject("basket");
		JSONArray voucherApplicationsArray = basketFromApplicationResult == null ? null : basketFromApplicationResult.optJSONArray("voucherApplications");

		// Capacity 1 fits the usual single voucher, while the loop still accepts any number of
		// applications.
		List<VoucherApplication> voucherApplications = new ArrayList<VoucherApplication>(1);

		if (basketFromApplicationResult == null || voucherApplicationsArray == null) {
			voucherApplications = null;
		} else {
			// Support for more than one voucher application, since the response from the server is a JSONArray
			for (int i = 0; i < voucherApplicationsArray.length(); i++) {
				JSONObject voucherApplicationObject = voucherApplicationsArray.optJSONObject(i);
				JSONObject discountAmountObject = voucherApplicationObject.optJSONObject("discountAmount");
				String discountAmount = discountAmountObject.getString("amount");
				String discountAmountCurrency = discountAmountObject.getString("currency");

				JSONObject voucherObject = voucherApplicationObject.optJSONObject("voucher");
				String remainingAmount = null, remainingAmountCurrency = null,initialAmount = null, initialAmountCurrency = null;
				if (voucherObject.has("amount")) {
					JSONObject remainingAmountObject = voucherObject.optJSONObject("amount");
					remainingAmount = remainingAmountObject.optString("amount");
					remainingAmountCurrency = remainingAmountObject.optString("currency");
				}
				if (voucherObject.has("initialAmount")) {
					JSONObject initialAmountObject = voucherObject.optJSONObject("initialAmount");
					initialAmount = initialAmountObject.optString("amount");
					initialAmountCurrency = initialAmountObject.optString("currency");
				}

				String voucherCodeFromResponse = voucherObject.optString("code");
				Voucher voucher = new Voucher(voucherCodeFromResponse, remainingAmount, remainingAmountCurrency, initialAmount, initialAmountCurrency);
				VoucherApplication voucherApplication = new VoucherApplication(voucher, discountAmount, discountAmountCurrency);
				voucherApplications.add(voucherApplication);
			}
		}

		return voucherApplications;
	}

	@Override
	public BasketModificationResult removeVoucherFromBasket(String voucherCode, Basket basket) throws IOException {
		BasketModificationResult result = null;

		if (basket != null && voucherCode != null && voucherCode.length() >= 1) {
			try {
				JSONObject invocation = new JSONObject();
				invocation.put("method", "WSVoucherMgmt.removeVoucherFromBasket");
				JSONArray args = new JSONArray();
				args.put(mConnector.getCurrentUserToken());
				args.put(voucherCode);
				args.put(basket.getBasketId());
				invocation.put("params", args);

				// The user token is left out of the log
				mConnector.getLogger().info("Remove voucher from basket parameters : " + voucherCode + ", " + basket.getBasketId());

				String resultText = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), "1.50.25", invocation);
				JSONObject response = new JSONObject(resultText);

				JSONObject removalResult = response.optJSONObject("result");
				mConnector.getLogger().info("Remove voucher from basket result : " + response);
				if (removalResult == null) {
					mConnector.getLogger().error("Cannot remove voucher from basket: no result");
					throw new IOException("Cannot remove voucher from basket : " + response);
				}
				String resultCode = removalResult.optString("resultCode", null);
				if (resultCode == null) {
					mConnector.getLogger().error("Basket modification result not found, returning VOUCHER_NOT_FOUND_IN_BASKET");
					result = new BasketModificationResult(null, BasketModificationResultCode.VOUCHER_NOT_FOUND_IN_BASKET);
				} else {
					if (resultCode.equals(BasketModificationResultCode.VOUCHER_REMOVED.toString())) {
						mConnector.getLogger().info("BasketModificationResult: VOUCHER_REMOVED\n" + removalResult);
						basket = createBasketFromJson(removalResult.optJSONObject("basket"), false);
						basket.setVoucherApplications(processVoucherApplications(removalResult));
					} else {
						mConnector.getLogger().error("BasketModificationResult: " + resultCode);
					}
					result = new BasketModificationResult(basket, BasketModificationResultCode.valueOf(resultCode));
				}
			} catch (JSONException e) {
				throw new IOException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Params are the user token, the basket id, a JSON null and an options object. Validation
	 * checkouts request a recurring payment, while regular ones send usePreAuthorization from the
	 * basket's recurring flag. The reply's resultCode object supplies the CheckoutResultCode name,
	 * and the first position supplies the new document id.
	 */
	private CheckoutResult checkout(Basket basket, boolean validation, String affiliateId) throws IOException {
		try {
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSShopMgmt.checkoutBasket");
			JSONArray args = new JSONArray();
			args.put(mConnector.getCurrentUserToken());
			args.put(basket.getBasketId());
			args.put(JSONObject.NULL);

			JSONObject map = new JSONObject();
			if (validation) {
				map.put("requestedRecurringPayment", "true");
			} else {
				if (basket.getIsPaymentRecurring()) {
					map.put("usePreAuthorization", "true");
				} else {
					map.put("usePreAuthorization", "false");
				}
			}

			// Blank ids are not sent; "  " trims to empty and adds nothing, while "abc" is sent as
			// externalTransactionID.
			if (affiliateId != null && !"".equals(affiliateId.trim())) {
				map.put("externalTransactionID", affiliateId);
			}

			args.put(map);

			invocation.put("params", args);

			// The user token is left out of the log
			mConnector.getLogger().info("Checkout Basket parameters : " + basket.getBasketId() + ", " + map);
			String result = TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
			JSONObject response = new JSONObject(result);
			JSONObject myResult = response.optJSONObject("result");

			mConnector.getLogger().info("Checkout Basket result : " + response);

			if (myResult == null) {
				mConnector.getLogger().error("Cannot checkout the basket : no result");
				throw new IOException("Cannot checkout a basket : " + response);
			}

			JSONObject code = myResult.optJSONObject("resultCode");

			CheckoutResult r;
			// A reply without a resultCode object is reported as
			// FAILURE_PAYMENT_INFORMATION_INVALID rather than as an exception.
			if (code == null) {
				mConnector.getLogger().error("Checkout Result not found, returning INVALID");
				r = new CheckoutResult(CheckoutResultCode.FAILURE_PAYMENT_INFORMATION_INVALID, null);
			} else {
				// getJSONArray and getString throw JSONException when the positions or a
				// position's id are missing, which surfaces as IOException below.
				JSONArray positions = myResult.getJSONArray("positionResultProperties");

				int positionsCount = positions.length();
				String docIDs[] = new String[positionsCount];

				for (int i = 0; i < positionsCount; i++) {
					JSONObject position = positions.getJSONObject(i);
					docIDs[i] = position.getString("com.bookpac.server.shop.fulfillment.document.newid");
				}

				String newDocId = null;

				// Only the first position's id is returned; with two positions the second id is
				// read but dropped, and with none the document id is null.
				if (docIDs.length > 0) {
					newDocId = docIDs[0];
				}

				String resultName;

				resultName = code.optString("name");
				// valueOf requires the name to match a CheckoutResultCode constant.
				r = new CheckoutResult(CheckoutResultCode.valueOf(resultName), newDocId);
			}
			return r;
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public CheckoutResult checkoutBasket(Basket basket) throws IOException {
		return checkoutBasket(basket, null);
	}

	@Override
	public CheckoutResult checkoutBasket(Basket basket, String affiliateId) throws IOException {
		// Validation baskets are rejected here so that they go through checkoutValidationBasket,
		// which asks for a recurring payment instead.
		if (basket.isValidationBasket()) {
			throw new IllegalArgumentException("The basket is a validation basket");
		}
		return checkout(basket, false, affiliateId);
	}

	@Override
	public String getPaymentMethodURL(Basket basket) {
		// Looks for the recurring payment form key in a copy of the basket's payment forms and
		// returns its URL, or null when the basket has no such form.
		Map<String, String> copy = new HashMap<String, String>(basket.getPaymentForms());
		for (Map.Entry<String, String> entries : copy.entrySet()) {
			if (entries.getKey().equals("com.bookpac.server.shop.payment.paymentform.recurring")) {
				return entries.getValue().toString();
			}
		}
		return null;
	}


	@Override
	public void addDocumentToBasket(OnlineDocument doc, Basket basket) throws IOException {
		// Delegates by document ID so both overloads send the same request.
		addDocumentToBasket(doc.getDocumentID(), basket);
	}

	/**
	 * Sends the user token, the basket id, the document id and 1. The server reply is not read, so
	 * only a failure to build the JSON or an IOException from the post tells the caller that
	 * something went wrong.
	 */
	public void addDocumentToBasket(String docID, Basket basket) throws IOException {
		try {
			JSONObject invocation = new JSONObject();
			invocation.put("method", "WSDocMgmt.changeDocumentBasketPosition");
			JSONArray args = new JSONArray()
			.put(mConnector.getCurrentUserToken())
			.put(basket.getBasketId())
			.put(docID)
			.put(1);
			invocation.put("params", args);

			TXTRServer.post(mConnector, mConnector.getSecureServerEndpoint(), invocation);
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}
}
