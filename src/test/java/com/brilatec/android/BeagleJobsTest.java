package com.brilatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.beagle.device.FakeBeagle;
import com.brilatec.android.beagle.settings.BeagleSettings;
import com.brilatec.android.beagle.settings.ui.SettingsBeagleInfo;
import com.brilatec.android.reader.Reading;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.UserService;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;

import java.io.File;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Beagle jobs from the app's own screens (settings, the shelf's context menu), through the
 * app's Beagle service, against the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeagleJobsTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final String PARTNER = "0123456789ABCDEF";
    /** A document id as the server gives them (the alphabet the Beagle book ids are made from). */
    private static final String BOOK = "harbour";
    private static final String BOOK_ID = BeagleUtils.convertReaktorDocIdToBeagleBookId(BOOK);

    @Rule
    public AppBackend backend = new AppBackend();

    private Application app;
    private FakeBeagle beagle;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as on a device: a spinner reports a selection once, when it changes
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AppServices.bindAsAndroid(app);
        beagle = new FakeBeagle(ADDRESS);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The state a pairing leaves: bonded, the device knows this phone, the app knows the device. */
    private void partnered() {
        beagle.pair();
        beagle.partnerId = PARTNER;
        BeagleSettings settings = BeagleSettings.getInstance(app);
        settings.setBeaggleAddress(ADDRESS);
        settings.setBeaggleId(PARTNER);
        settings.setBeagglePairingTime(System.currentTimeMillis());
    }

    /** Settings (the drawer's entry), then its Beagle entry as the settings list opens it. */
    private FragmentActivity settingsBeagle() throws Exception {
        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTING").setPackage(app.getPackageName());
        SettingsFragmentActivity settings = (SettingsFragmentActivity) StartApp.start(app, intent);
        settings.onEntrySelected(SettingsListFragment.MenuEntry.BEAGLE, null, true);
        StartApp.idle(settings, 500);
        return settings;
    }

    /** Runs the looper until the dialog fragment with this tag shows, and returns its dialog. */
    private static Dialog dialog(FragmentActivity activity, String tag) throws Exception {
        for (int i = 0; i < 300; i++) {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
            StartApp.idle(activity, 50);
        }
        throw new AssertionError("no dialog " + tag);
    }

    private static void tap(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void pairsAndConnectsFromTheSettings() throws Exception {
        beagle.pair();
        FragmentActivity settings = settingsBeagle();

        settings.findViewById(R.id.preferenceConnectToBeagle).performClick();

        Dialog paired = dialog(settings, "SuccessfulPairedDialog");
        assertNotNull(beagle.partnerId);
        BeagleSettings stored = BeagleSettings.getInstance(app);
        assertEquals(beagle.partnerId, stored.getBeaggleId());
        assertEquals(ADDRESS, stored.getBeaggleAddress());
        tap(paired, DialogInterface.BUTTON_NEGATIVE);
        StartApp.idle(settings, 200);
        assertEquals(app.getString(R.string.preferencesBeagleConnected),
                ((TextView) settings.findViewById(R.id.preferencesHeaderBeagle)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.preferencesBeagleConnected).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.preferenceConnectToBeagle).getVisibility());
        StartApp.save(settings, new File(StartApp.SCREENS, "settings-beagle.png"));
    }

    @Test
    public void showsTheDeviceInfo() throws Exception {
        partnered();
        beagle.addBook("0000000000000007", "Old Book", "Someone", 2);
        FragmentActivity settings = settingsBeagle();

        settings.findViewById(R.id.preferenceAboutBeagle).performClick();

        Fragment shown = null;
        for (int i = 0; i < 200 && !(shown instanceof SettingsBeagleInfo && shown.getView() != null); i++) {
            StartApp.idle(settings, 50);
            shown = settings.getSupportFragmentManager().findFragmentById(R.id.settingsdetailfragment);
        }
        assertTrue(shown instanceof SettingsBeagleInfo);
        String info = text(settings.findViewById(R.id.beagleInfoContainer));
        assertTrue(info, info.startsWith("Name\nBeagle\nBluetooth address\n" + ADDRESS + "\n"));
        assertTrue(info, info.contains("Serial number\n" + beagle.info.get("DEVICE_SERIAL") + "\n"));
        assertTrue(info, info.contains("Protocol version\n8\n"));
        assertTrue(info, info.contains("Maximum books\n20\nBooks stored\n1\n"));
        StartApp.idle(settings, 300);
        StartApp.save(settings, new File(StartApp.SCREENS, "beagle-info.png"));
    }

    @Test
    public void resetsTheBeagleAndForgetsIt() throws Exception {
        partnered();
        FragmentActivity settings = settingsBeagle();

        settings.findViewById(R.id.preferenceDisconnectFromBeagle).performClick();
        dialog(settings, "SettingsBeagleResetDialogFragment").findViewById(R.id.unpairButton).performClick();
        tap(dialog(settings, "DisconnectBeagleAckDialog"), DialogInterface.BUTTON_POSITIVE);

        for (int i = 0; i < 200 && BeagleSettings.getInstance(app).isBeaglePartnered(); i++) {
            StartApp.idle(settings, 50);
        }
        StartApp.idle(settings, 300);
        assertNull(beagle.partnerId);
        assertFalse(BeagleSettings.getInstance(app).isBeaglePartnered());
        assertEquals(app.getString(R.string.successfulDisconnected), ShadowToast.getTextOfLatestToast());
        // back on the Beagle settings, the reset dialog closed
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("SettingsBeagleResetDialogFragment"));
        assertEquals(app.getString(R.string.preferencesBeagle),
                ((TextView) settings.findViewById(R.id.preferencesHeaderBeagle)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.preferenceConnectToBeagle).getVisibility());
        StartApp.save(settings, new File(StartApp.SCREENS, "beagle-reset.png"));
    }

    @Test
    public void tellsWhenNoBeagleIsFound() throws Exception {
        FragmentActivity settings = settingsBeagle();

        // none paired: the user is sent to the system's Bluetooth settings
        settings.findViewById(R.id.preferenceConnectToBeagle).performClick();
        Dialog pairFirst = dialog(settings, "PairBeagleInfoDialog");
        assertTrue(text(pairFirst.getWindow().getDecorView()).contains(
                app.getString(R.string.pairingThroughSystemSettingsDialogText)));
        tap(pairFirst, DialogInterface.BUTTON_NEGATIVE);

        // paired but out of reach: the search gives up after its retries
        beagle.pair();
        beagle.switchOff();
        settings.findViewById(R.id.preferenceConnectToBeagle).performClick();
        Dialog failed = dialog(settings, "SearchingBeagleDialogTryAgain");
        assertEquals(app.getString(R.string.tryagain_button),
                ((AlertDialog) failed).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(BeagleSettings.getInstance(app).isBeaglePartnered());
        StartApp.idle(settings, 300);
        StartApp.save(failed, new File(StartApp.SCREENS, "beagle-none.png"));
    }

    /** A downloaded copy of the sample book in the library, with a cover. */
    private void inLibrary(LocalDocument.BeagleStatus status) throws Exception {
        LocalService localService = ((TxtrApplication) app).getLocalService();
        DefaultLocalDocument doc = new DefaultLocalDocument();
        doc.setDocumentId(BOOK);
        doc.setOnlineDocumentId(BOOK);
        doc.setTitle("The Harbour Light");
        doc.setAuthor("Ada Marlow");
        doc.setFormat(Document.Format.EPUB);
        doc.setDownloadedFormat(Document.Format.EPUB);
        doc.setDownloadDate(System.currentTimeMillis());
        doc.setBeagleStatus(status);
        Bitmap cover = Bitmap.createBitmap(120, 180, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.rgb(40, 70, 110));
        StartApp.write(cover, new File(localService.getDestinationDirectory(),
                localService.getLocalFileName(doc).replace(".epub", "-cover.png")));
        Reading.putLocalBook((TxtrApplication) app, doc, new File("stubs/books/harbour.epub"));
    }

    /** The library shelf (the welcome screen's way in), its first-visit tip closed before. */
    private FragmentActivity shelf() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keyShowToolTipOverlayLibraryNotLoggedIn", false).commit();
        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF").setPackage(app.getPackageName());
        return (FragmentActivity) StartApp.start(app, intent);
    }

    /** Opens the book's context menu on the shelf and picks the entry with this text. */
    private static void menu(Activity shelf, String entry) throws Exception {
        Spinner menu = null;
        for (int i = 0; menu == null && i < 200; i++) {
            StartApp.idle(shelf, 50);
            menu = contextMenu(shelf.getWindow().getDecorView());
        }
        assertNotNull("context menu of the book", menu);
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            String text = text(menu.getAdapter().getDropDownView(i, null, menu)).trim();
            entries.append(text).append("; ");
            if (text.equals(entry)) {
                menu.setSelection(i);
                StartApp.idle(shelf, 100);
                return;
            }
        }
        throw new AssertionError(entry + " not in " + entries);
    }

    private static Spinner contextMenu(View view) {
        if (view instanceof Spinner && view.getTag() instanceof Document
                && BOOK.equals(((Document) view.getTag()).getDocumentID())) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = contextMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private LocalDocument.BeagleStatus status() {
        return ((LocalDocument) ((TxtrApplication) app).getLocalService().getDocumentById(BOOK, true)).getBeagleStatus();
    }

    /** Runs the shelf until the device holds the whole book and the library knows it. */
    private FakeBeagle.Book sent(Activity shelf) throws Exception {
        FakeBeagle.Book book = null;
        for (int i = 0; i < 600 && (book == null || !book.complete || status() != LocalDocument.BeagleStatus.TRANSFERRED); i++) {
            StartApp.idle(shelf, 50);
            book = beagle.books.get(BOOK_ID);
        }
        assertNotNull(book);
        assertTrue(book.complete);
        assertEquals(LocalDocument.BeagleStatus.TRANSFERRED, status());
        return book;
    }

    @Test
    public void sendsABookFromTheShelf() throws Exception {
        partnered();
        inLibrary(LocalDocument.BeagleStatus.NOT_TRANSFERRED);
        FragmentActivity shelf = shelf();

        menu(shelf, app.getString(R.string.LibraryActivity_sendToBeagle));

        FakeBeagle.Book book = sent(shelf);
        // the cover page, then the three short chapters, one Beagle screen each
        assertEquals("[0, 1, 2, 3]", book.pages.keySet().toString());
        for (byte[] page : book.pages.values()) {
            boolean ink = false;
            for (int i = 0; i < page.length && !ink; i++) {
                ink = page[i] != (byte) 0xFF;
            }
            assertTrue("a rendered page", ink);
        }
        assertEquals("The Harbour Light", new String(Base64.getUrlDecoder().decode(book.title), "UTF-8"));
        StartApp.idle(shelf, 300);
        assertEquals("\"The Harbour Light\" was sent to your Beagle.", ShadowToast.getTextOfLatestToast());
        StartApp.save(shelf, new File(StartApp.SCREENS, "beagle-sent.png"));
    }

    @Test
    public void asksWhichBookToRemoveWhenTheBeagleIsFull() throws Exception {
        partnered();
        int max = app.getResources().getInteger(R.integer.beagle_max_books);
        for (int i = 1; i <= max; i++) {
            beagle.addBook(String.format("%016X", i), "Book " + i, "Someone", 1);
        }
        inLibrary(LocalDocument.BeagleStatus.NOT_TRANSFERRED);
        FragmentActivity shelf = shelf();

        menu(shelf, app.getString(R.string.LibraryActivity_sendToBeagle));
        // over the "connecting" progress dialog
        for (int i = 0; i < 200 && (ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            StartApp.idle(shelf, 50);
        }
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.beagleCapacityFullInfoDialogText), shadowOf(full).getMessage().toString());
        tap(full, DialogInterface.BUTTON_POSITIVE);
        StartApp.idle(shelf, 200);
        // one book has to go; Remove stays off until one is checked
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(choose.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        shadowOf(choose).clickOnItem(2);
        assertTrue(choose.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        tap(choose, DialogInterface.BUTTON_POSITIVE);

        sent(shelf);
        assertFalse(beagle.books.containsKey(String.format("%016X", 3))); // "Book 3", the third listed
        assertEquals(max, beagle.books.size());
    }

    @Test
    public void deletesTheBookOnTheBeagle() throws Exception {
        partnered();
        inLibrary(LocalDocument.BeagleStatus.TRANSFERRED);
        beagle.addBook(BOOK_ID, "The Harbour Light", "Ada Marlow", 4);
        FragmentActivity shelf = shelf();

        menu(shelf, app.getString(R.string.LibraryActivity_removeBookFromBeagle));
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        for (int i = 0; i < 400 && status() != LocalDocument.BeagleStatus.NOT_TRANSFERRED; i++) {
            StartApp.idle(shelf, 50);
        }
        assertFalse(beagle.books.containsKey(BOOK_ID));
        assertEquals(LocalDocument.BeagleStatus.NOT_TRANSFERRED, status());
        StartApp.idle(shelf, 300);
        assertEquals("\"The Harbour Light\" was removed from your Beagle.", ShadowToast.getTextOfLatestToast());
        StartApp.save(shelf, new File(StartApp.SCREENS, "beagle-deleted.png"));
    }

    @Test
    public void syncKeepsTheNewerOfTheAccountsAndThisDevicesPairing() throws Exception {
        UserService users = ((TxtrApplication) app).getUserService();
        users.detectAndSetUserNature();
        users.authentifyUser("anna", "harbour-light7");
        users.setBeaglePairingData("00:11:22:DD:EE:FF", "FEDCBA9876543210");
        BeagleSettings settings = BeagleSettings.getInstance(app);
        settings.setBeaggleAddress(ADDRESS);
        settings.setBeaggleId(PARTNER);

        // paired here before the account's pairing was made: the account keeps its own
        settings.setBeagglePairingTime(1000L);
        new BeagleUtils().syncBeagleSettings(app, users);
        assertEquals("FEDCBA9876543210", users.getBeaglePairingData().getPairingId());

        // paired here since: the account takes this device's pairing
        settings.setBeagglePairingTime(System.currentTimeMillis() + 60000);
        new BeagleUtils().syncBeagleSettings(app, users);
        assertEquals(PARTNER, users.getBeaglePairingData().getPairingId());
    }
}
