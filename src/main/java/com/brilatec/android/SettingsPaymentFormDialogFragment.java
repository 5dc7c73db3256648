/*
 * Shows a payment method screen that either offers to delete an already known payment method or
 * loads a payment form in a web view and reacts to the URLs it navigates to. fetchData loads the
 * validation basket when the enableRecurringPayment resource is true; continueOnReady then checks
 * connectivity and picks between the delete button and the form. The form's URL comes from the
 * EXTRA_URL argument or, with recurring payment, from that basket. When a URL matches a success,
 * authorisation, refusal or cancel marker, processResult sets the result in a background task,
 * reloads the validation basket and finishes the screen.
 */
package com.brilatec.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.connector.Basket;
import com.brilatec.connector.StoreManager;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;

/**
 * The screen which contains the payment form.
 */
public class SettingsPaymentFormDialogFragment extends TxtrBaseDialogFragment {

    /**
     * Argument keys: EXTRA_CURRENT_PAYMENTMETHOD names an existing payment method, EXTRA_URL holds
     * the form URL used when recurring payment is disabled.
     */
    public static final String EXTRA_CURRENT_PAYMENTMETHOD = "extra.current.paymentmethod";
    public static final String EXTRA_URL = "extra.url";

    private static final String TAG = SettingsPaymentFormDialogFragment.class.getSimpleName();
    /**
     * Has the same value, 0, as Activity.RESULT_CANCELED, so a receiver cannot tell the two apart
     * by result code.
     */
    protected static final int RESULT_ERROR = 0;

    private WebViewWrap mWebView;
    private View mLoadingView;
    /**
     * Set in fetchData only when recurring payment is enabled; it supplies the form URL and the
     * checkout validation used by processResult.
     */
    private Basket validationBasket;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        setTitle(R.string.preferencePaymentMethod);
        return inflater.inflate(R.layout.payment_form, container, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void continueOnReady() {
        super.continueOnReady();

        analyticsService.reportGeneralEvent("/settings/paymentform");

        mLoadingView = getView().findViewById(R.id.loadingView);

        // Set up web view
        mWebView = (WebViewWrap) getView().findViewById(R.id.webViewForm);

        // Without a connection only a toast is shown; neither the delete button nor the web view
        // is set up.
        if (!ConnectivityHelper.getInstance().isConnected(getActivity())) {
            ToastHelper.showErrorToast(getActivity(), getString(R.string.messageNeedInternet));
        } else {
            final Button deleteButton = (Button) getView().findViewById(R.id.buttonDelete);

            // Starts with the form visible and the loading view hidden; the branch below then
            // hides whichever of the web view or delete button does not apply.
            dismissLoadingView();

            String paymentMethod = null;
            final Bundle args = getArguments();
            if (args != null) {
                paymentMethod = args.getString(EXTRA_CURRENT_PAYMENTMETHOD);
            }

            // paymentMethod has been verified, the payment info is known to the backend
            if (paymentMethod != null && context.getResources().getBoolean(R.bool.enableRecurringPayment)) {
                Log.i(TAG, "Payment method verified");
                mWebView.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        showLoadingView();
                        // Deletion runs off the UI thread; success sets RESULT_FIRST_USER and
                        // closes the screen, an invalid authentication goes to the fragment's
                        // onError, an IOException shows a toast, and other errors produce no
                        // message.
                        new TxtrBaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void performTaskInBackground(final Void... params) throws IOException {
                                userService.deletePaymentMethod();
                                return null;
                            }

                            @Override
                            protected void continueOnPostExecute(final Void aVoid) {
                                setResult(Activity.RESULT_FIRST_USER);
                                finish();
                            };

                            protected void onError() {
                                final Exception error = getError();

                                if (error instanceof AuthenticationInvalidTxtrException) {
                                        SettingsPaymentFormDialogFragment.this.onError(error);
                                } else if (error instanceof IOException) {
                                    ToastHelper.showErrorToast(context,
                                                               getString(R.string.messageActionFailed));
                                }
                            };
                        }.execute();
                    }
                });
            } else {
                Log.i(TAG, "Payment method not yet verified or recurring payment is not enabled");
                deleteButton.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                loadWebView();
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadWebView() {
        final WebViewWrap web = mWebView;
        // JavaScript is enabled for the form, and LOAD_NO_CACHE makes the page load from the
        // network rather than the cache.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.requestFocus(View.FOCUS_DOWN);
        web.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // nudge the scroll position by one pixel and restore it
                    final int temp_ScrollY = v.getScrollY();
                    v.scrollTo(v.getScrollX(), v.getScrollY() + 1);
                    v.scrollTo(v.getScrollX(), temp_ScrollY);
                }
                // Reports the unchanged scroll position to the WebViewWrap on every touch event;
                // returning false leaves the touch to the web view's normal handling.
                web.onScrollChanged(web.getScrollX(), web.getScrollY(), web.getScrollX(), web.getScrollY());
                return false;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                showLoadingView();

                Log.i(TAG, "Starting to load URL: " + url);
                // Callbacks can arrive after the fragment is detached; then no URL is examined.
                if (getActivity() == null) {
                    return;
                }

                // The markers are tested in this order, so an AUTHORISED URL goes through checkout
                // validation, where processResult decides the result itself; a success marker is
                // ignored whenever the URL also contains "successURL".
                if (url.contains("authResult=AUTHORISED") || url.contains("paymentStatus=AUTHORISED")) {
                    processResult(RESULT_ERROR, true);
                } else if ((url.contains("checkout_complete") || url.contains("basket/checkout/success")) && !url.contains("successURL")) {
                    processResult(Activity.RESULT_OK, false);
                } else if (url.contains("authResult=REFUSED") || url.contains("paymentStatus=REFUSED")) {
                    processResult(RESULT_ERROR, false);
                } else if (url.contains(":80/checkout_cancel/") || url.contains("basket/checkout/failure")) {
                    processResult(RESULT_ERROR, false);
                }

                setResult(Activity.RESULT_CANCELED);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                dismissLoadingView();
            }

            // Repeats the marker checks of onPageStarted; returning true stops the web view from
            // loading the URL and false lets it load, so only URLs that match nothing are actually
            // opened. With country code "hu", a URL accepted by isTxtrHomePage closes the screen
            // instead.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                super.shouldOverrideUrlLoading(view, url);
                Log.i(TAG, "Going to URL: " + url);
                // Once detached, every navigation is blocked.
                if (getActivity() == null) {
                    return true;
                }

                if (isHungarianStore() && isTxtrHomePage(url)) {
                    finish();
                } else if (url.contains("authResult=AUTHORISED") || url.contains("paymentStatus=AUTHORISED")) {
                    processResult(RESULT_ERROR, true);
                } else if ((url.contains("checkout_complete") || url.contains("basket/checkout/success")) && !url.contains("successURL")) {
                    processResult(Activity.RESULT_OK, false);
                } else if (url.contains("authResult=REFUSED") || url.contains("paymentStatus=REFUSED")) {
                    processResult(RESULT_ERROR, false);
                } else if (url.contains(":80/checkout_cancel/") || url.contains("basket/checkout/failure")) {
                    processResult(RESULT_ERROR, false);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    return false;
                }

                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                dismissLoadingView();
                Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }
        });

        String url = null;

        // Without recurring payment the URL comes from the arguments and stays null if none was
        // passed; with it, the basket loaded in fetchData supplies it, and a null basket ends here
        // with an error toast and no page loaded.
        if (!context.getResources().getBoolean(R.bool.enableRecurringPayment)) {
            final Bundle args = getArguments();
            if (args != null) {
                url = args.getString(EXTRA_URL);
            }
        } else {
            if (validationBasket == null) {
                Log.e(this, "Basket is null");
                ToastHelper.showErrorToast(getActivity(), "Unknown error occured");
                return;
            }

            url = validationBasket.getPaymentMethodURL();
        }

        Log.i(this, "Loading URL: " + url);
        web.loadUrl(url);
    }

    /**
     * Whether the user's store country is Hungary.
     */
    private boolean isHungarianStore() {
        final UserNature nature = userService.getUserNature();
        // Compared ignoring case, so "HU" matches as well.
        return nature.getCountryCode().equalsIgnoreCase("hu");
    }

    /**
     * Whether the URL points to a txtr page that is not a payment page.
     */
    private boolean isTxtrHomePage(final String url) {
        // True only when the URL contains the domain string and does not contain "payment"
        // anywhere.
        return url.contains("brilatec.com") && !url.contains("payment");
    }

    /**
     * Sets the result, refreshes the validation basket and closes the screen.
     * When checkoutBasket is set, the result depends on the validation checkout.
     */
    private void processResult(final int resultCode, final boolean checkoutBasket) {
        // In the background, checkoutBasket makes the passed resultCode irrelevant: the result is
        // RESULT_OK only when checkoutValidation returns SUCCESS, and RESULT_ERROR for any other
        // code, a null result or a null basket. After setting it,
        // userService.getValidationBasket(true) is called and the screen is finished.
        new TxtrBaseAsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected Void performTaskInBackground(final Void... params) throws IOException {
                int rc = resultCode;

                if (checkoutBasket) {
                    rc = RESULT_ERROR;

                    if (validationBasket != null) {
                        final StoreManager.CheckoutResult result = validationBasket.checkoutValidation();
                        final StoreManager.CheckoutResultCode rc2 = (result == null) ? null : result.resultCode;

                        if (rc2 == StoreManager.CheckoutResultCode.SUCCESS) {
                            rc = Activity.RESULT_OK;
                        }
                    }
                }

                setResult(rc);

                userService.getValidationBasket(true);

                finish();
                return null;
            }

            @Override
            protected void continueOnPostExecute(final Void result) {
                setResult(Activity.RESULT_CANCELED);
                dismissLoadingDialog();
            }

            @Override
            protected void onError() {
                dismissLoadingDialog();
                final Exception error = getError();
                if (error instanceof AuthenticationInvalidTxtrException) {
                    SettingsPaymentFormDialogFragment.this.onError(error);
                }
            }

        }.execute();
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();

        // only needed for recurring payment
        if (context.getResources().getBoolean(R.bool.enableRecurringPayment)) {
            validationBasket = userService.getValidationBasket();
        }
    }

    /**
     * The web view and loading view are always toggled together, one visible and the other gone;
     * both fields are assigned in continueOnReady before loadWebView installs the client that
     * calls these.
     */
    private void showLoadingView() {
        mWebView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void dismissLoadingView() {
        mWebView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }
}
