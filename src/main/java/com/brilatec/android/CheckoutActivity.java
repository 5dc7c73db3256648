/*
 * Runs the checkout screen for a single document: it reads the document ID from the launching
 * intent, loads the user's account, billing, payment and store data in the background, and builds
 * a one-item basket before showing the account and basket panels. Voucher entry and removal, the
 * payment-method and billing-address screens, and the final checkout all run as async tasks. Each
 * of them replaces the shared basket field and then reloads the views. The screen orientation is
 * locked while the activity is in the foreground, and a successful purchase ends on either a
 * pre-order screen or a dialog that leads to the library.
 */
package com.brilatec.android;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.services.ConnectivityException;
import com.brilatec.android.settings.AppRatingSettings;
import com.brilatec.android.ui.CheckoutBasketUI;
import com.brilatec.android.ui.CheckoutUserAccountUI;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.BasketModificationResultCodeResourceMapper;
import com.brilatec.android.utils.TaCLauncher;
import com.brilatec.connector.Basket;
import com.brilatec.connector.BasketModificationResult;
import com.brilatec.connector.StoreManager;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrException;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The basket, payment method, billing data and flags are shared between background tasks and UI
 * callbacks. Any path that replaces the basket is followed by reload() or updateViews() so the
 * panels show the new amounts.
 */
public class CheckoutActivity extends TxtrActivity {
	private static final int DIALOG_VOUCHER_CODE_ENTER = 93701977;
	private static final int DIALOG_VOUCHER_CODE_DELETE = DIALOG_VOUCHER_CODE_ENTER + 10;
	private static final int DIALOG_PURCHASE_COMPLETE = DIALOG_VOUCHER_CODE_DELETE + 10;
	/**
	 * Request codes used to tell apart the results of the screens started from here; see
	 * onFragmentResult and onActivityResult for how each is handled.
	 */
	private static final int REQUEST_CODE_DOWNLOAD_BOOK = 7;
	private static final int REQUEST_SET_BILLINGADDRESS = 3;
	private static final int REQUEST_SET_PAYMENTMETHOD = 5;

	public static final String PURCHASED_DOCUMENT_ID = "PURCHASED_DOCUMENT_ID";
	public static final String CREATE_ACCOUNT_DURING_CHECKOUT = "CREATE_ACCOUNT_DURING_CHECKOUT";
	/**
	 * A result code that, when returned to onActivityResult, closes this checkout.
	 */
	public static final int CREATE_ACCOUNT_STORE_CHANGE = 784234;
	private CheckoutUserAccountUI mCheckoutUserAccountUI;
	private CheckoutBasketUI mCheckoutBasketUI;

	/**
	 * Holds the last voucher code entered in this activity, so the delete dialog knows which code
	 * to remove.
	 */
	private String voucherCode;
	private Document document;

	private String documentId;

	/**
	 * Created once by initBasket and then replaced whenever a voucher change or server refetch
	 * returns a new basket. It stays null when the user is not logged in, and performCheckout then
	 * refuses to run.
	 */
	private Basket basket;
	private boolean isPreview;

	private String mUsername;
	private Map<String, String> mBillingAddress;

	/**
	 * Expanded or collapsed state of the account panel; it is kept across recreation through
	 * onSaveInstanceState and onRestoreInstanceState.
	 */
	private boolean isExpanded = true;
	private boolean billingAddressProvided = false;
	private boolean loggedIn;
	private String mBookStore;
	private String mNewDocumentIdAfterPurchase;
	private String paymentMethod;

	private TxtrApplication application;
	private boolean deviceActivated = false;

	/**
	 * Loaded from a boolean resource on every onResume. It decides whether checkout uses the
	 * stored payment method directly or first opens a payment page for this basket.
	 */
	private boolean recurringPayment = true;

	/**
	 * When true, the next onResume or continueOnReady starts a checkout once; the flag is cleared
	 * before the call so the purchase is not started twice.
	 */
	boolean performCheckout = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.checkout_activity);

		// Kept hidden until updateViews has filled both panels, so a failed load never shows
		// half-empty panels.
		findViewById(R.id.rootView).setVisibility(View.INVISIBLE);
		mCheckoutUserAccountUI = (CheckoutUserAccountUI) findViewById(R.id.checkoutUserAccountUI);
		mCheckoutBasketUI = (CheckoutBasketUI) findViewById(R.id.checkoutBasketUI);

		mCheckoutUserAccountUI.init();
		mCheckoutBasketUI.init();

		mCheckoutUserAccountUI.setListener(new CheckoutUserAccountUI.UIActionListener() {

			@Override
			public void onEnterBillingAddress() {
				// Each handler checks connectivity first; when offline, hasConectivity has already
				// shown an info dialog, so the handler just does nothing.
				if (hasConectivity()) {
					final Intent intent = new Intent(
							"com.brilatec.android.intent.action.SHOW_SETTINGS_BILLINGADDRESS");
					intent.setPackage(CheckoutActivity.this.getPackageName());
					startFragmentForResult(intent, REQUEST_SET_BILLINGADDRESS);
				}
			}

			@Override
			public void onEnterPaymentDetails() {
				if (hasConectivity()) {
					final Intent intent = new Intent(
							"com.brilatec.android.intent.action.SHOW_SETTINGS_PAYMENTMETHOD");
					intent.putExtra("extra.current.paymentmethod",
							paymentMethod);

					// Uses the literal request code 1 rather than a named constant.
					// onActivityResult reloads on a result code of 1 as well as on RESULT_OK.
					startFragmentForResult(intent, 1);
				}
			}

			@Override
			public void onEditBillingAddress() {

				if (hasConectivity()) {
					final Intent intent = new Intent(
							"com.brilatec.android.intent.action.SHOW_SETTINGS_BILLINGADDRESS");
					intent.setPackage(CheckoutActivity.this.getPackageName());
					startFragmentForResult(intent, REQUEST_SET_BILLINGADDRESS);
				}
			}

			@Override
			public void onEditPaymentDetails() {
				if (hasConectivity()) {
					final Intent intent = new Intent(
							"com.brilatec.android.intent.action.SHOW_SETTINGS_PAYMENTMETHOD");
					intent.putExtra("extra.current.paymentmethod",
							paymentMethod);

					startFragmentForResult(intent, 1);
				}
			}

			@Override
			public void onToggleExpandedLayout(final boolean expand) {
				// Only the field changes here; the value is passed back to the account panel on
				// the next updateViews.
				isExpanded = expand;
			}

		});

		mCheckoutBasketUI.setListener(new CheckoutBasketUI.UIActionListener() {

			@Override
			public void onRemoveVoucherCode() {
				showDeleteVoucherDialog();
			}

			@Override
			public void onEnterVoucherCode() {
				showEnterVoucherDialog();
			}

			@Override
			public void onCompletePurchase() {
				if (hasConectivity()) {
					// Without recurring payment, the payment details belong to this basket. A
					// fresh basket is built and marked non-recurring, and the user is sent to its
					// payment URL; the checkout itself happens once that screen returns RESULT_OK.
					if (!recurringPayment) {
						new TxtrBaseAsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								showLoadingDialog();
							}

							@Override
							protected Void performTaskInBackground(final Void... params)
									throws Exception {

								// The basket is fetched again after each change so that the
								// payment URL read in continueOnPostExecute comes from the
								// server's current state of the basket.
								basket = storeService.getNewBasket();
								basket.addDocumentToBasket(documentId);
								basket = storeService.getBasket(basket.getBasketId());
								basket.setIsPaymentRecurring(recurringPayment);
								basket = storeService.getBasket(basket.getBasketId());
								return null;
							}

							@Override
							protected void continueOnPostExecute(final Void result) {
								dismissLoadingDialog();
								final Intent intent = new Intent(
										"com.brilatec.android.intent.action.SHOW_SETTINGS_PAYMENTMETHOD");
								intent.putExtra(
										"extra.url",
										basket.getPaymentMethodURL());

								startFragmentForResult(intent,
										REQUEST_SET_PAYMENTMETHOD);
							}

							@Override
							protected void onError() {
								dismissLoadingDialog();
								final Exception error = getError();
								// An authentication failure goes to the activity's general error
								// handler; any other failure only shows a generic toast.
								if (error instanceof AuthenticationInvalidTxtrException) {
									CheckoutActivity.this.onError(error);
								}
								else {
									ToastHelper
											.showErrorToast(
													CheckoutActivity.this,
													CheckoutActivity.this
															.getString(R.string.messageActionFailed));
								}
							}
						}.execute();

					}
					else {
						performCheckout();
					}
				}
			}

			@Override
			public void onTACClick() {
				analyticsService.reportGeneralEvent("/settings/termsandconditions");
				TaCLauncher.displayTac(CheckoutActivity.this, userService.getUserNature(),
						userService);
			}

			@Override
			public void onPrivacyClick() {
				analyticsService.reportGeneralEvent("/settings/termsandconditions");
				TaCLauncher.displayPrivacyPolicy(CheckoutActivity.this,
						userService.getUserNature(), userService);
			}
		});

		prepareActionBar();

		application = (TxtrApplication) getApplication();

	}

	@Override
	public void onResume() {

		lockOrientation();

		// Read again on every resume, before super.onResume starts the load, so the background
		// work sees the current setting.
		this.recurringPayment = context.getResources().getBoolean(R.bool.enableRecurringPayment);
		final Intent myIntent = getIntent();
		documentId = myIntent.getStringExtra("document.id");
		isPreview = myIntent.getBooleanExtra("document.preview", isPreview);

		// Without a document ID nothing can be bought, so the activity fails at once rather than
		// loading an empty checkout.
		if (StringUtils.isBlank(documentId)) {
			throw new RuntimeException(
					"Unexpected error: Activity was called without supplying a document ID");
		}

		// Starts the background load (fetchData), which reads documentId.
		super.onResume();

		// The flag is handled both here and in continueOnReady; clearing it first means only the
		// first of the two starts a checkout.
		if (performCheckout) {
			performCheckout = false;
			performCheckout();
		}

	}

	private void prepareActionBar() {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onPause() {

		unlockOrientation();

		super.onPause();
	}

	/**
	 * Fixes the screen to its current physical orientation so a rotation cannot recreate the
	 * activity during checkout; onPause releases it. For example, portrait with ROTATION_180 gives
	 * REVERSE_PORTRAIT. Any configuration orientation other than landscape or portrait falls back
	 * to plain landscape.
	 */
	public void lockOrientation() {
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		final int rotation = display.getRotation();
		final int tempOrientation = getResources().getConfiguration().orientation;
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		switch (tempOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// if rotation is 0 or 1 we have LANDSCAPE_NORMAL, else LANDSCAPE_REVERSED.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // value : 0
			}
			else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;// value :
				// 8
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			// if rotation is 0 or 3 we have PORTRAIT_NORMAL, else PORTRAIT_REVERSED.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // value : 1
			}
			else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; // value :
				// 9
			}
			break;
		default:
			break;
		}
		setRequestedOrientation(orientation);
	}

	public void unlockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void fetchData() throws Exception {
		super.fetchData();

		// Failing with ConnectivityException before any service call means an offline load never
		// gets to the user or store lookups below.
		if (!ConnectivityHelper.getInstance().isConnected(context)) {
			throw new ConnectivityException();
		}

		loggedIn = userService.isAuthentified();

		try {

			// A validation basket that exists but has no payment method leaves paymentMethod null,
			// just as having no validation basket does. allVerified treats null as "no payment
			// method known" when payment is recurring.
			if (userService.getValidationBasket() != null) {

				paymentMethod = userService.getValidationBasket().getPaymentMethod();
				if (paymentMethod != null) {
					// The stored method name is wrapped into a display sentence, and that
					// formatted text is what is passed to the account panel and the payment-method
					// screen.
					paymentMethod = String.format(
							context.getString(R.string.messagePaymentDetailsAlreadyStored),
							paymentMethod);

				}
			}
			else {
				paymentMethod = null;
			}

			deviceActivated = drmService.isDeviceActivated();
			mBillingAddress = userService.getBillingAddress();

			mUsername = userService.getUser().getEmail();
			// The store name is looked up by the user's country code in upper case, so a
			// lower-case code from the user nature still matches the country map.
			mBookStore = localService.getCountries().get(
					userService.getUserNature().getCountryCode().toUpperCase());

		}
		catch (final IOException e) {
			ToastHelper.showErrorToast(context,
					getString(R.string.messageUnableToContactServer));
			return;
		}

		try {
			document = localService.getDocumentById(documentId, false);
		}
		catch (final Exception e) {
			ToastHelper.showErrorToast(context,
					getString(R.string.messageUnableToContactServer));
			return;
		}

		// The basket is built only once; later reloads keep the existing one so any voucher
		// already applied stays in place.
		if (basket == null) {
			initBasket();
		}

	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();
		analyticsService.reportGeneralEvent("/checkout/login");

		// After a failed load only the spinner is removed. The root view stays invisible, because
		// updateViews is never reached.
		if (getErrorMessage() != null) {
			dismissLoadingDialog();
		}
		else if (document != null) {
			if (performCheckout) {
				performCheckout = false;
				performCheckout();
			}
			// While the activity is resuming, the views are not rebuilt here; only the loading
			// dialog is closed.
			if (isResuming()) {
				dismissLoadingDialog();
				return;
			}
			updateViews();
			dismissLoadingDialog();
		}
	}

	public void updateViews() {
		if (document == null) {

			Log.d("DOCUMENT IS NULL!");
			return;
		}

		try {

			// If this query fails, the flag keeps its previous value, which starts out false, so
			// the purchase stays unverified.
			billingAddressProvided = userService.isBillingAddressProvided();

		}
		catch (final IOException e) {
			Log.d("Unable to determine if the billing address is provided");
		}

		Bitmap cover = thumbnailCacheService.retrieveThumbnail(this, localService, document,
				AppConfig.getCoverSize(this));

		// When no cached thumbnail exists, a bundled placeholder image is shown instead.
		if (cover == null) {
			cover = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.document_placeholder_plain);
		}

		mCheckoutUserAccountUI.update(mUsername, mBookStore,
				userService.isMultiStoreEnabled(), billingAddressProvided, mBillingAddress,
				paymentMethod, isExpanded, allVerified(), isUsStore());

		// Dates are shown as day.month.year, for example 05.03.2012. If formatting throws for any
		// reason, such as a missing date, an empty string is passed on.
		final SimpleDateFormat output = new SimpleDateFormat("dd.MM.yyyy");
		String publicationDate = "";
		try {
			publicationDate = output.format(document.getPublicationDate());
		}
		catch (final Exception e) {
		}

		// allVerified() is computed again for the basket panel, and it reflects the
		// billingAddressProvided value just refreshed above.
		mCheckoutBasketUI.update(document, cover, basket, billingAddressProvided, allVerified(),
				publicationDate, getCorrectVATPriceLabelResource(R.string.price,
						R.string.priceIncludingVat));

		findViewById(R.id.rootView).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
		isExpanded = inState.getBoolean("expandedLayout");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("expandedLayout", isExpanded);
	}

	/**
	 * Builds a new server basket holding only this document, marks it recurring or not, and
	 * applies the store's tax rule. Nothing happens when the user is logged out. Authentication
	 * failures are passed to the caller, while store and network errors are turned into dialogs or
	 * toasts.
	 */
	private void initBasket() throws IOException {

		if (loggedIn) {

			try {

				showLoadingDialog();
				basket = storeService.getNewBasket();
				basket.addDocumentToBasket(documentId);

				basket.setIsPaymentRecurring(recurringPayment);
				setTaxesBasedOnUserNature();

			}
			catch (final AuthenticationInvalidTxtrException e) {
				// Rethrown so the caller's error handling deals with an expired login, instead of
				// a checkout dialog being shown.
				throw e;
			}
			catch (final TxtrException e) {
				// An illegal-argument error code from the store is shown as "book not available in
				// this store". Every other store error falls back to the individual-position
				// fulfilment message.
				if (e.getReaktorErrorCodeAsString().equals(
						TxtrException.ErrorCode.ILLEGAL_ARGUMENT_ERROR.toString())) {
					displayDialog(R.string.messageCheckoutError,
							R.string.messageCheckout_FAILURE_BOOK_NOT_AVAILABLE_IN_THIS_STORE,
							"DifferentStoreDialog");
				}
				else {
					parseAndInformCheckoutError(StoreManager.CheckoutResultCode.FAILURE_FULFILLMENT_INDIVIDUAL_POSITION);
				}
			}
			catch (final IOException e) {
				Log.e(this, e.getMessage(), e);
				ToastHelper.showErrorToast(context,
						getString(R.string.messageUnableToContactServer));
			}

		}

	}

	/**
	 * Applies a voucher code to the current basket in the background, using its own progress
	 * dialog. The returned basket is kept only when the voucher was actually applied; the outcome
	 * is then shown and the screen reloaded.
	 */
	private void addVoucherToBasket(final String voucherCode) {
		final Context mContext = context;
		new TxtrBaseAsyncTask<Void, Void, BasketModificationResult>() {

			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {

				// A Holo-themed wrapper is used so the progress dialog has the same look wherever
				// it is shown from.
				final ContextThemeWrapper ctw = new ContextThemeWrapper(mContext,
						android.R.style.Theme_Holo);
				this.progressDialog = new ProgressDialog(ctw);
				this.progressDialog.setMessage(mContext.getString(R.string.messageLoading));
				this.progressDialog.setIndeterminate(true);
				this.progressDialog.show();
			}

			@Override
			protected BasketModificationResult performTaskInBackground(final Void... params)
					throws IOException {
				return storeService.addVoucherToBasket(voucherCode.toString(), basket);
			}

			@Override
			protected void continueOnPostExecute(
					final BasketModificationResult modificationResult) {
				if (modificationResult != null) {
					if (modificationResult.getResultCode() == StoreManager.BasketModificationResultCode.VOUCHER_APPLIED) {
						basket = modificationResult.getBasket();
						// The basket returned by the server gets the recurring flag from the
						// resource again before it replaces the current one.
						basket.setIsPaymentRecurring(context.getResources().getBoolean(
								R.bool.enableRecurringPayment));
						Log.d(this, "undiscountedAmount: " + basket.getUndiscountedAmount());
						Log.d(this, "amount: " + basket.getAmount());
					}
					parseAndDisplayBasketModificationResultCode(modificationResult
							.getResultCode());
					progressDialog.dismiss();
					reload();
				}
			}

			@Override
			protected void onError() {
				// Both the shared loading dialog and this task's own progress dialog are closed,
				// since the failure could occur while either is showing.
				dismissLoadingDialog();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				final Exception error = getError();
				if (error instanceof AuthenticationInvalidTxtrException) {
					CheckoutActivity.this.onError(error);
				}
				else {
					Log.e(this, "addVoucherToBasket threw an exception: " + error.getMessage());
					ToastHelper.showErrorToast(context, error.getMessage());
				}
			}

		}.execute();
	}

	/**
	 * Removes the given voucher in the background. The basket is replaced only on VOUCHER_REMOVED,
	 * but a toast is shown for any result code.
	 */
	private void removeVoucherFromBasket(final String voucherCode) {
		new TxtrBaseAsyncTask<Void, Void, BasketModificationResult>() {

			@Override
			protected void onPreExecute() {
				showLoadingDialog();

			}

			@Override
			protected BasketModificationResult performTaskInBackground(final Void... params)
					throws IOException {
				return storeService.removeVoucherFromBasket(voucherCode, basket);
			}

			@Override
			protected void continueOnPostExecute(
					final BasketModificationResult modificationResult) {
				dismissLoadingDialog();
				if (modificationResult != null) {
					if (modificationResult.getResultCode() == StoreManager.BasketModificationResultCode.VOUCHER_REMOVED) {
						basket = modificationResult.getBasket();
						Log.d(this, "undiscountedAmount: " + basket.getUndiscountedAmount());
						Log.d(this, "amount: " + basket.getAmount());

					}
					ToastHelper.showToast(
							context,
							getString(BasketModificationResultCodeResourceMapper.valueOf(
									modificationResult.getResultCode().toString())
									.getMessageResourceId()));
					reload();
				}
			}

			@Override
			protected void onError() {
				dismissLoadingDialog();
				final Exception error = getError();
				if (error instanceof AuthenticationInvalidTxtrException) {
					CheckoutActivity.this.onError(error);
				}
				else {
					Log.e(this, "removeVoucherFromBasket threw an exception: "
							+ error.getMessage());
					ToastHelper.showErrorToast(context, error.getMessage());
				}

			}

		}.execute();
	}

	/**
	 * Sends the current basket to the store with a blocking payment dialog. On success it
	 * refreshes the caches and local copies, then goes either to the pre-order screen or to the
	 * completion dialog. The activity finishes on a null result and on any error.
	 */
	public void performCheckout() {

		if (basket == null) {
			ToastHelper.showErrorToast(context, "Basket is null!");
			Log.e(this, "Basket is null!");
		}
		else {
			new TxtrBaseAsyncTask<Void, Void, StoreManager.CheckoutResult>() {

				ProgressDialog dialogPayment;

				@Override
				protected void onPreExecute() {
					dialogPayment = ProgressDialog
							.show(context, "",
									getString(R.string.messageDialogProcessPayment));
				}

				@Override
				protected StoreManager.CheckoutResult performTaskInBackground(final Void... params)
						throws IOException {

					// Connectivity is checked again inside the task, because the network may have
					// dropped since the button was pressed.
					if (!ConnectivityHelper.getInstance().isConnected(context)) {
						throw new ConnectivityException();
					}

					final StoreManager.CheckoutResult checkoutResult = storeService
							.checkoutBasketWithVoucher(basket);

					// The server cache is invalidated and refilled right after the purchase, so
					// the library data includes the newly bought document.
					serverService.invalidateCache(false);
					serverService.fillCache();

					return checkoutResult;

				}

				@Override
				protected void continueOnPostExecute(final StoreManager.CheckoutResult checkoutResult) {
					dismissLoadingDialog();
					dialogPayment.dismiss();
					if (checkoutResult == null) {
						// A null result is treated as having nothing more to show, and the screen
						// is simply closed.
						finish();
					}
					else if (checkoutResult.resultCode != StoreManager.CheckoutResultCode.SUCCESS) {
						parseAndInformCheckoutError(checkoutResult.resultCode);

					}
					else {
						final AppRatingSettings settings = AppRatingSettings
								.getInstance(getApplicationContext());
						// The count of bought books is raised only while the rating dialog is
						// still eligible to appear.
						if (settings.shouldAppRatingDialogBeShown()) {
							settings.increaseNumberOfBoughtBooks();
						}

						mNewDocumentIdAfterPurchase = checkoutResult.newDocumentId;

						// Clearing the application's cached library list makes the next library
						// view load it again with the new purchase included.
						application.setCachedLibraryDocuments(null);

						// Once the whole book is bought, local preview copies of it are removed.
						if (document != null) {
							clearPreviewDocuments(document.getDocumentID());
						}

						if (document != null
								&& document.getCatalogDocumentState() != null
								&& document.getCatalogDocumentState().equals("PRE_RELEASE")) {
							final Intent intent = new Intent(
									"com.brilatec.android.intent.action.SHOW_PREORDER");

							// For a preview document, the pre-order screen gets the ID of the full
							// document that the preview was made from, not the preview's own ID.
							if (isPreview) {
								intent.putExtra("document.id",
										BasicUtils.getOriginalID(documentId));
							}
							else {
								intent.putExtra("document.id", documentId);
							}

							intent.putExtra("document.preview", isPreview);
							intent.setPackage(CheckoutActivity.this.getPackageName());
							startActivity(intent);
							finish();
						}
						else {
							showPurchaseCompletedDialog();
						}
					}
				}

				@Override
				protected void onError() {
					dismissLoadingDialog();
					dialogPayment.dismiss();

					final Exception error = getError();
					// Only connectivity and I/O failures get a message; in every case the checkout
					// screen then closes.
					if (error instanceof ConnectivityException) {
						ToastHelper.showErrorToast(context,
								getString(R.string.messageNeedInternet));
					}
					else if (error instanceof IOException) {
						ToastHelper.showErrorToast(context,
								getString(R.string.messageActionFailed));
					}

					finish();
				}

			}.execute();

		}
	}

	/**
	 * @return true if all mandatory checks for purchasing the basket pass,
	 * i.e. billing address is provided, the device is authorized to purchase
	 * and, for recurring payment, a payment method is known.
	 */
	private boolean allVerified() {
		// For example, with non-recurring payment, an address on file and an activated device, the
		// result is true even when paymentMethod is null.
		if (recurringPayment == false) {
			return billingAddressProvided && isDeviceAuthorizedToPurchase();
		}
		else {
			return billingAddressProvided && paymentMethod != null
					&& isDeviceAuthorizedToPurchase();
		}

	}

	/**
	 * This method checks if the device is considered to be eligible of performing the purchase for the user whose credentials we are using.
	 * The device is not eligible only if it is NOT activated while the user is a vendor account.
	 */
	private boolean isDeviceAuthorizedToPurchase() {

		// false if device is not activated && vendor id account
		return !(deviceActivated == !(deviceActivated || userService.isVendorIdAccount()));
	}

	@Override
	public void onFragmentResult(final int requestCode, final int resultCode, final Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);

		// A confirmed payment page for a non-recurring basket leads straight to the purchase;
		// every other result reloads the screen.
		if (requestCode == REQUEST_SET_PAYMENTMETHOD && resultCode == RESULT_OK
				&& !recurringPayment) {
			performCheckout();
		}
		else {
			if (requestCode == REQUEST_SET_BILLINGADDRESS) {
				try {
					// After the billing address changes, a new basket is built so the tax handling
					// in initBasket runs again with the updated address.
					initBasket();

				}
				catch (final IOException e) {

					Log.e(this, e.getMessage(), e);
					ToastHelper.showErrorToast(context,
							getString(R.string.messageUnableToContactServer));
				}

			}
			reload();
		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_DOWNLOAD_BOOK) {
			// Result code 2 from the download screen is passed on to this activity's caller before
			// it closes.
			if (resultCode == 2) {
				// propagate the download result to the caller
				setResult(2);
			}

			finish();
		}
		else if (requestCode == REQUEST_SET_PAYMENTMETHOD) {
			// A successful non-recurring payment page returns early so the reload below does not
			// also run. With recurring payment, RESULT_OK falls through to the general reload.
			if (resultCode == RESULT_OK && !recurringPayment) {
				performCheckout();
				return;
			}
			else if (resultCode != RESULT_OK) {
				reload();
			}
		}

		// Results from any request, including those handled above, reload on RESULT_OK or 1. The
		// store-change result closes the checkout instead.
		if (resultCode == RESULT_OK || resultCode == 1) {
			reload();
		}
		else if (resultCode == CREATE_ACCOUNT_STORE_CHANGE) {
			finish();
		}
	}

	/**
	 * Asks for a voucher code in a themed dialog. OK stores the code and applies it if it is not
	 * empty; both buttons hide the soft keyboard, since the text field may still have focus.
	 */
	private void showEnterVoucherDialog() {
		analyticsService.reportGeneralEvent("/checkout/entervoucher");
		final Context context = new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog);

		// the view which is shown inside the dialog
		final LayoutInflater inflater = getLayoutInflater().cloneInContext(context);
		final View view = inflater.inflate(R.layout.dialog_enter_voucher_code, null);

		final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(this);
		dialog.setTitle(getString(R.string.voucherCodeEnterText));
		dialog.setMessage(getString(R.string.voucherCodeEnterTextIntro));
		dialog.setView(view);

		final DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final EditText voucherCodeBox = (EditText) view.findViewById(R.id.voucher_code);
				voucherCode = voucherCodeBox.getText().toString();
				// An empty entry is not sent to the store, but it still overwrites the remembered
				// code, so the delete dialog then has nothing to remove.
				if (voucherCode.length() > 0) {
					addVoucherToBasket(voucherCode);
				}

				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		};

		final DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				dialog.cancel();
			}
		};

		dialog.setPositiveButton(R.string.buttonLabelOk, okClick);

		dialog.setNegativeButton(R.string.buttonLabelCancel, cancelClick);

		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "enterVoucherDialog");
	}

	/**
	 * Confirms removal of the voucher remembered from the enter dialog; with no code remembered,
	 * OK does nothing.
	 */
	private void showDeleteVoucherDialog() {
		final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(this);

		dialog.setTitle(getString(R.string.voucherCodeRemove));
		dialog.setMessage(getString(R.string.voucherCodeRemoveConfirm));
		dialog.setPositiveButton(R.string.buttonLabelOk, null);

		dialog.setPositiveButton(R.string.buttonLabelOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				if (voucherCode != null && voucherCode.length() > 0) {
					removeVoucherFromBasket(voucherCode);
					// The views are refreshed right away with the basket as it is now; the removal
					// task calls reload() again once the server replies.
					updateViews();
				}
			}
		});
		dialog.setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.cancel();
			}
		});
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "VoucherDeleteDialog");

	}

	/**
	 * Shown after a normal purchase. Both buttons close the checkout, and the positive one first
	 * opens the library shelf with NEW_TASK and CLEAR_TOP so that it comes to the top of its task.
	 */
	private void showPurchaseCompletedDialog() {
		final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(this);

		dialog.setTitle(getString(R.string.dialogPurchaseCompletedTitle));
		dialog.setMessage(getString(R.string.dialogPurchaseCompletedMessage));
		dialog.setPositiveButton(R.string.goto_library_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
				intent.setPackage(CheckoutActivity.this.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		dialog.setNegativeButton(R.string.buttonLabelClose, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.cancel();
				finish();
			}
		});
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "PurchaseCompletedDialog");
	}

	/**
	 * Callers use the result as a guard; the "need internet" dialog is shown here, so they only
	 * need to skip their action.
	 */
	protected boolean hasConectivity() {

		final boolean hasConnectivity = ConnectivityHelper.getInstance().isConnected(this);

		if (!hasConnectivity) {
			DialogFactory.createSimpleInfoDialog(this, getString(R.string.pageTitleCheckout),
					getString(R.string.messageNeedInternet));
		}

		return hasConnectivity;
	}

	/**
	 * Maps a failed checkout code to an error dialog. The fulfilment-not-possible and
	 * payment-not-possible codes share one message, and codes not listed here show nothing.
	 */
	public void parseAndInformCheckoutError(final StoreManager.CheckoutResultCode errorCode) {
		if (errorCode == StoreManager.CheckoutResultCode.FAILURE_FULFILLMENT_INDIVIDUAL_POSITION) {
			displayDialog(R.string.messageCheckoutError,
					R.string.messageCheckout_FAILURE_FULFILLMENT_INDIVIDUAL_POSITION,
					"FailureFulfillmentDialog");
		}
		else if (errorCode == StoreManager.CheckoutResultCode.FAILURE_FULFILLMENT_NOT_POSSIBLE
				|| errorCode == StoreManager.CheckoutResultCode.FAILURE_PAYMENT_NOT_POSSIBLE) {
			displayDialog(R.string.messageCheckoutError,
					R.string.messageCheckout_FAILURE_PAYMENT_NOT_POSSIBLE,
					"PaymentNotPossibleDialog");
		}
		else if (errorCode == StoreManager.CheckoutResultCode.FAILURE_PAYMENT_AUTHORIZATION_TIMED_OUT) {
			displayDialog(R.string.messageCheckoutError,
					R.string.messageCheckout_FAILURE_PAYMENT_AUTHORIZATION_TIMED_OUT,
					"PaymentAuthorizationTimedOutDialog");
		}
		else if (errorCode == StoreManager.CheckoutResultCode.FAILURE_PAYMENT_INFORMATION_INVALID) {
			displayDialog(R.string.messageCheckoutError,
					R.string.messageCheckout_FAILURE_PAYMENT_INFORMATION_INVALID,
					"InvalidPaymentInformationDialog");
		}
	}

	/**
	 * Shows a toast for an applied voucher and an error dialog for each known voucher failure. Any
	 * other code, such as VOUCHER_REMOVED, shows nothing.
	 */
	public void parseAndDisplayBasketModificationResultCode(final StoreManager.BasketModificationResultCode errorCode) {

		// VOUCHER_APPLIED is not an error but we still want to display the toast
		if (errorCode == StoreManager.BasketModificationResultCode.VOUCHER_APPLIED) {
			ToastHelper.showToast(context, R.string.voucherResult_VOUCHER_APPLIED);
		}

		// A separate if-chain is used because VOUCHER_APPLIED has already been handled above and
		// matches none of these branches.
		if (errorCode == StoreManager.BasketModificationResultCode.VOUCHER_NOT_APPLICABLE) {
			displayDialog(R.string.messageCheckoutError,
					R.string.voucherResult_VOUCHER_NOT_APPLICABLE, "VoucherNotApplicableDialog");
		}
		else if (errorCode == StoreManager.BasketModificationResultCode.ILLEGAL_VOUCHER_CODE) {
			displayDialog(R.string.messageCheckoutError,
					R.string.voucherResult_ILLEGAL_VOUCHER_CODE, "IllegalVoucherCodeDialog");
		}
		else if (errorCode == StoreManager.BasketModificationResultCode.VOUCHER_EXPIRED) {
			displayDialog(R.string.messageCheckoutError, R.string.voucherResult_VOUCHER_EXPIRED,
					"VoucherExpiredDialog");
		}
		else if (errorCode == StoreManager.BasketModificationResultCode.ONLY_ONE_VOUCHER_APPLICABLE) {
			displayDialog(R.string.messageCheckoutError,
					R.string.voucherResult_ONLY_ONE_VOUCHER_APPLICABLE, "OnlyOneVoucherDialog");
		}
		else if (errorCode == StoreManager.BasketModificationResultCode.VOUCHER_ALREADY_REDEEMED) {
			displayDialog(R.string.messageCheckoutError,
					R.string.voucherResult_VOUCHER_ALREADY_REDEEMED, "VoucherAlreadyRedeemedDialog");
		}
		else if (errorCode == StoreManager.BasketModificationResultCode.VOUCHER_NOT_FOUND_IN_BASKET) {
			displayDialog(R.string.messageCheckoutError,
					R.string.voucherResult_VOUCHER_NOT_FOUND_IN_BASKET, "VoucherNotFoundDialog");
		}
		else if (errorCode == StoreManager.BasketModificationResultCode.VOUCHER_ALREADY_ASSIGNED) {
			displayDialog(R.string.messageCheckoutError,
					R.string.voucherResult_VOUCHER_ALREADY_ASSIGNED, "VoucherAlreadyAssignedDialog");
		}
		else if (errorCode == StoreManager.BasketModificationResultCode.VOUCHER_BELONGS_TO_DIFFERENT_USER) {
			displayDialog(R.string.messageCheckoutError,
					R.string.voucherResult_VOUCHER_BELONGS_TO_DIFFERENT_USER,
					"VoucherBelongsDifferentUserDialog");
		}

	}

	/**
	 * Shows a single-button alert; the tag names the dialog fragment in the fragment manager, and
	 * each caller passes its own.
	 */
	private void displayDialog(final int messageHeadingId, final int messageDescriptionId,
			final String fragmentTag) {
		final DialogInterface.OnClickListener okButtonBehaviour = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				dialogInterface.dismiss();
			}
		};
		final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(this);
		dialog.setTitle(getString(messageHeadingId));
		dialog.setMessage(getString(messageDescriptionId));
		dialog.setPositiveButton(R.string.buttonLabelOk, okButtonBehaviour);
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), fragmentTag);

		return;
	}

	/**
	 * For a US store the basket is fetched again from the server so it carries the server's tax
	 * figures; every other store clears the basket's tax total.
	 */
	private void setTaxesBasedOnUserNature() throws IOException {
		if (isUsStore()) {
			basket = storeService.getBasket(basket.getBasketId());
		}
		else {
			basket.setTaxTotal(null);
		}
	}

	private boolean isUsStore() {
		final UserNature userNature = userService.getUserNature();
		// Only these two exact user-nature names count as a US store; any other name, whatever its
		// case, does not.
		return (userNature.getName().equals("txtr.us") || userNature.getName().equals(
				"readerlink.us"));
	}

	/**
	 * Picks the price label for the basket panel. If the user's market name is in the non-VAT
	 * array, the plain price label is used; otherwise it is the price-including-VAT label. With an
	 * empty array, the VAT label is always chosen.
	 */
	private int getCorrectVATPriceLabelResource(final int priceStringId,
			final int priceIncludingVatId) {
		final String currentUserMarket = userService.getUserNature().getName();
		final String[] nonVATmarketsList = getResources().getStringArray(R.array.non_vat_markets);
		final int numberOfNonVATmarkets = nonVATmarketsList.length;

		for (int currentPosition = 0; currentPosition < numberOfNonVATmarkets; ++currentPosition) {
			if (nonVATmarketsList[currentPosition].equals(currentUserMarket)) {
				return priceStringId;
			}

		}
		return priceIncludingVatId;
	}

	private void clearPreviewDocuments(final String docId) {
		final Collection<LocalDocument> docs = localService.getLocalDocuments();

		// Every local preview whose ID matches is deleted, not just the first one found.
		for (final LocalDocument doc : docs) {
			if (doc.isPreview() && doc.getDocumentID().equals(docId)) {
				localService.deleteDocument(doc, false);
			}
		}
	}

}
