package com.brilatec.android.store;

import static com.brilatec.android.store.StoreJobsTest.action;
import static com.brilatec.android.store.StoreJobsTest.save;
import static com.brilatec.android.store.StoreJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.CheckoutActivity;
import com.brilatec.android.R;
import com.brilatec.android.SettingsBillingAddressDialogFragment;
import com.brilatec.android.SettingsPaymentFormDialogFragment;
import com.brilatec.android.SettingsTermsAndConditionsDialogFragment;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.library.DownloadActivity;
import com.brilatec.connector.impl.TxtrUserUtils;
import com.brilatec.entities.Document;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The checkout jobs: basket, billing address, payment form, pre-order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutJobsTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private final TxtrApplication app = (TxtrApplication) RuntimeEnvironment.getApplication();

    /** The checkout of one book, as the book info screen starts it. */
    private CheckoutActivity checkout(String documentId) throws Exception {
        CheckoutActivity checkout = (CheckoutActivity) StartApp.start(app, action("SHOW_CHECKOUT")
                .putExtra("document.id", documentId).putExtra("document.preview", false));
        waitFor(checkout, () -> checkout.findViewById(R.id.rootView).isShown());
        return checkout;
    }

    private static Fragment fragment(FragmentActivity activity, Class<?> type) {
        return activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** The alert dialog of the dialog fragment with this tag, once it shows. */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()
                ? (AlertDialog) fragment.getDialog() : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the payment form from the checkout and follows the link of the page the form shows,
     * as a tap in the web view would; returns once the form has closed.
     */
    private void followPaymentForm(CheckoutActivity checkout) throws Exception {
        checkout.findViewById(R.id.button_enterPaymentDetails).performClick();
        waitFor(checkout, () -> fragment(checkout, SettingsPaymentFormDialogFragment.class) != null);
        DialogFragment form = (DialogFragment) fragment(checkout, SettingsPaymentFormDialogFragment.class);
        waitFor(checkout, () -> form.getView() != null
                && shadowOf((WebView) form.getView().findViewById(R.id.webViewForm)).getLastLoadedUrl() != null);
        WebView web = (WebView) form.getView().findViewById(R.id.webViewForm);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        waitFor(checkout, () -> fragment(checkout, SettingsPaymentFormDialogFragment.class) == null);
        StartApp.idle(checkout, 500);
    }

    /** Enters a voucher code in the checkout's voucher dialog and confirms it. */
    private static void enterVoucher(CheckoutActivity checkout, String code) throws Exception {
        checkout.findViewById(R.id.clickAreaEnter).performClick();
        waitFor(checkout, () -> dialog(checkout, "enterVoucherDialog") != null);
        AlertDialog voucher = dialog(checkout, "enterVoucherDialog");
        ((EditText) voucher.findViewById(R.id.voucher_code)).setText(code);
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Saves a PNG of a dialog fragment's window. */
    static void saveDialog(DialogFragment dialog, String name) throws Exception {
        StartApp.save(dialog.getDialog(), new File(StartApp.SCREENS, name + ".png"));
    }

    @Test
    public void pricedBookMeetsTheUnpaidBillingStandIn() throws Exception {
        AppBackend.logIn(app, "anna", "harbour-light7", "demo.books.uk");
        CheckoutActivity checkout = checkout("cat-1002");
        assertEquals("A Year in the Garden", text(checkout, R.id.textView_documentTitle));
        assertEquals("EUR 4.99", text(checkout, R.id.textView_total));
        assertFalse(checkout.findViewById(R.id.button_completePurchase).isEnabled());

        // the terms link opens the store's terms page
        TextView terms = (TextView) checkout.findViewById(R.id.textView_purchaseTaC);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        waitFor(checkout, () -> fragment(checkout, SettingsTermsAndConditionsDialogFragment.class) != null);
        assertEquals(backend.server.getEndpoint() + "/shop/uk" + checkout.getString(R.string.terms_conditions_url),
                fragment(checkout, SettingsTermsAndConditionsDialogFragment.class).getArguments().getString("TERMS_URL"));
        checkout.getSupportFragmentManager().popBackStackImmediate();

        // a code the server doesn't know: the app says so and the total stays
        enterVoucher(checkout, "SPRING10");
        waitFor(checkout, () -> dialog(checkout, "IllegalVoucherCodeDialog") != null);
        dialog(checkout, "IllegalVoucherCodeDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(checkout, () -> checkout.findViewById(R.id.rootView).isShown());
        assertEquals("EUR 4.99", text(checkout, R.id.textView_total));

        // the store's voucher takes its amount off the total; removed, the total is back
        enterVoucher(checkout, "GARDEN2");
        waitFor(checkout, () -> checkout.findViewById(R.id.button_removeVoucherCode).isShown());
        assertEquals("EUR 2.99", text(checkout, R.id.textView_total));
        assertEquals("EUR 2.00", text(checkout, R.id.textView_voucherValue));
        checkout.findViewById(R.id.button_removeVoucherCode).performClick();
        waitFor(checkout, () -> dialog(checkout, "VoucherDeleteDialog") != null);
        dialog(checkout, "VoucherDeleteDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(checkout, () -> checkout.findViewById(R.id.clickAreaEnter).isShown());
        assertEquals("EUR 4.99", text(checkout, R.id.textView_total));

        // the user enters card details at the payment provider, which this test alone authorises
        backend.server.markPaymentMade(app.getUserService().getValidationBasket().getBasketId());
        followPaymentForm(checkout);
        waitFor(checkout, () -> checkout.findViewById(R.id.button_completePurchase).isEnabled());

        checkout.findViewById(R.id.button_completePurchase).performClick();
        waitFor(checkout, () -> fragment(checkout, com.brilatec.android.TxtrAlertDialogFragment.class) != null
                || checkout.getSupportFragmentManager().findFragmentByTag("PaymentNotPossibleDialog") != null);
        DialogFragment refused = (DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag("PaymentNotPossibleDialog");
        StartApp.idle(checkout, 300);
        saveDialog(refused, "payment-refused");
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void bookOfAnotherStoreIsRefusedAtTheBasket() throws Exception {
        AppBackend.logIn(app, "bernd", "Gartenweg-12", "demo.books.de");
        CheckoutActivity checkout = (CheckoutActivity) StartApp.start(app, action("SHOW_CHECKOUT")
                .putExtra("document.id", "cat-1002").putExtra("document.preview", false));
        waitFor(checkout, () -> dialog(checkout, "DifferentStoreDialog") != null);
        assertEquals(checkout.getString(R.string.messageCheckout_FAILURE_BOOK_NOT_AVAILABLE_IN_THIS_STORE),
                ((TextView) dialog(checkout, "DifferentStoreDialog").findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void paymentFormOfTheStandInEndsUnpaid() throws Exception {
        AppBackend.logIn(app, "anna", "harbour-light7", "demo.books.uk");
        CheckoutActivity checkout = checkout("cat-1002");

        followPaymentForm(checkout);

        assertNull(app.getUserService().getValidationBasket(true).getPaymentMethod());
        assertTrue(checkout.findViewById(R.id.button_enterPaymentDetails).isShown());
        assertFalse(checkout.findViewById(R.id.button_completePurchase).isEnabled());
        save(checkout, "payment-unpaid");
    }

    @Test
    public void usBillingAddressNeedsAStateAndIsStoredOnTheServer() throws Exception {
        AppBackend.logIn(app, "dora", "Lakeshore-5", "demo.books.us");
        CheckoutActivity checkout = checkout("cat-1001");
        checkout.findViewById(R.id.button_enterBillingAddress).performClick();
        waitFor(checkout, () -> fragment(checkout, SettingsBillingAddressDialogFragment.class) != null
                && fragment(checkout, SettingsBillingAddressDialogFragment.class).getView() != null);
        DialogFragment form = (DialogFragment) fragment(checkout, SettingsBillingAddressDialogFragment.class);
        View view = form.getView();
        Spinner states = (Spinner) view.findViewById(R.id.settingsBillingAddressSpinnerStates);
        waitFor(checkout, () -> states.getCount() > 0);
        ((EditText) view.findViewById(R.id.settingsBillingAddressEditFirstName)).setText("Dora");
        ((EditText) view.findViewById(R.id.settingsBillingAddressEditLastName)).setText("Lake");
        ((EditText) view.findViewById(R.id.settingsBillingAddressEditPart1)).setText("5 Shore Road");
        ((EditText) view.findViewById(R.id.settingsBillingAddressEditZipcode)).setText("90012");
        ((EditText) view.findViewById(R.id.settingsBillingAddressEditCity)).setText("Los Angeles");

        // no state chosen: refused before anything is sent
        view.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(checkout.getString(R.string.errorStateNotSelected), ShadowToast.getTextOfLatestToast());
        assertNull(TxtrUserUtils.getCity(app.getUserService().getBillingAddress()));

        List<String> names = new ArrayList<>();
        for (int i = 0; i < states.getCount(); i++) {
            names.add(String.valueOf(states.getItemAtPosition(i)));
        }
        states.setSelection(names.indexOf("California"));
        view.findViewById(R.id.buttonSubmit).performClick();
        waitFor(checkout, () -> fragment(checkout, SettingsBillingAddressDialogFragment.class) == null
                && checkout.findViewById(R.id.textView_billingAddress_city).isShown());

        Map<String, String> stored = app.getUserService().getBillingAddress();
        assertEquals("CALIFORNIA", TxtrUserUtils.getState(stored));
        assertEquals("US", TxtrUserUtils.getCountry(stored));
        assertEquals("Los Angeles, CALIFORNIA 90012", text(checkout, R.id.textView_billingAddress_city));
        save(checkout, "billing-address");
    }

    @Test
    public void freePreOrderIsConfirmed() throws Exception {
        AppBackend.logIn(app, "anna", "harbour-light7", "demo.books.uk");
        Activity info = StartApp.start(app, action("SHOW_BOOKINFO").putExtra("document.id", "cat-1005"));
        waitFor(info, () -> info.findViewById(R.id.button_Action).isShown() && info.findViewById(R.id.button_Action).isEnabled());
        assertEquals(app.getString(R.string.buttonLabelPreOrder), text(info, R.id.button_Action));
        info.findViewById(R.id.button_Action).performClick();
        Intent next = StartApp.nextStarted(info);
        assertEquals("com.brilatec.android.intent.action.SHOW_CHECKOUT", next.getAction());
        assertEquals("cat-1005", next.getStringExtra("document.id"));
        CheckoutActivity checkout = (CheckoutActivity) StartApp.start(app, next);
        waitFor(checkout, () -> checkout.findViewById(R.id.rootView).isShown());
        assertTrue(checkout.findViewById(R.id.layout_preorderBook).isShown());

        backend.server.markPaymentMade(app.getUserService().getValidationBasket().getBasketId());
        followPaymentForm(checkout);
        waitFor(checkout, () -> checkout.findViewById(R.id.button_completePurchase).isEnabled());
        checkout.findViewById(R.id.button_completePurchase).performClick();

        Intent confirmation = StartApp.nextStarted(checkout);
        assertEquals("com.brilatec.android.intent.action.SHOW_PREORDER", confirmation.getAction());
        assertTrue(checkout.isFinishing());
        Activity preorder = StartApp.start(app, confirmation);
        waitFor(preorder, () -> "Winter Lanterns".equals(text(preorder, R.id.bookTitle)));
        List<String> preordered = new ArrayList<>();
        for (Document d : app.getStoreService().getPreorderedDocumentsForUser()) {
            preordered.add(d.getDocumentID());
        }
        assertTrue(preordered.toString(), preordered.contains("cat-1005"));
        save(preorder, "preorder");

        preorder.findViewById(R.id.button_returnToStore).performClick();
        assertEquals("com.brilatec.android.intent.action.SHOW_STORE", StartApp.nextStarted(preorder).getAction());
    }

    @Test
    public void freeBookIsFulfilledIntoTheLibrary() throws Exception {
        AppBackend.logIn(app, "anna", "harbour-light7", "demo.books.uk");
        Activity info = StartApp.start(app, action("SHOW_BOOKINFO").putExtra("document.id", "cat-1001"));
        waitFor(info, () -> info.findViewById(R.id.button_Action).isShown() && info.findViewById(R.id.button_Action).isEnabled());
        // free and not owned: Download checks it out for nothing and downloads the new copy
        assertEquals(app.getString(R.string.buttonLabelDownload), text(info, R.id.button_Action));
        info.findViewById(R.id.button_Action).performClick();

        Intent download = StartApp.nextStarted(info);
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        String copy = download.getStringExtra("document.id");
        List<String> library = new ArrayList<>();
        for (Document d : app.getServerService().getDocumentsFromInbox()) {
            library.add(d.getDocumentID() + " " + d.getCatalogDocumentID());
        }
        assertTrue(library.toString(), library.contains(copy + " cat-1001"));
        Activity downloading = StartApp.start(app, download);
        StartApp.idle(downloading, 1000);
        save(downloading, "free-book");
    }
}
