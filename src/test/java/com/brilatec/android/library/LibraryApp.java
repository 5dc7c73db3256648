package com.brilatec.android.library;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brilatec.android.AppServices;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.connector.Basket;
import com.brilatec.entities.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowView;

/** The library screens as the user reaches them, for the library job tests. */
final class LibraryApp {

    static final String SHOW_FIRST_TIME = "com.brilatec.android.intent.action.SHOW_FIRST_TIME";

    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    private LibraryApp() {
    }

    /**
     * The application on a device with a storage card, its services bound as Android binds them,
     * view animations run by drawing the frames (so a view hears the end of its animation) and a
     * spinner reporting a selection once, when it changes. {@link #stop} ends the last two.
     */
    static TxtrApplication start() throws Exception {
        TxtrApplication app = (TxtrApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowView.setUseRealViewAnimations(true);
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        AppServices.bindAsAndroid(app);
        return app;
    }

    static void stop() {
        ShadowView.setUseRealViewAnimations(false);
        System.clearProperty(REAL_SPINNER_SELECTION);
    }

    static void logIn(TxtrApplication app, String user, String password) throws Exception {
        app.getUserService().authentifyUser(user, password);
    }

    /** A free catalogue book bought by the logged-in user, as the store's checkout does it. */
    static void buy(TxtrApplication app, String catalogId) throws Exception {
        Basket basket = app.getStoreService().getNewBasket();
        basket.addDocumentToBasket(catalogId);
        app.getStoreService().checkoutBasketWithVoucher(basket);
        app.getServerService().invalidateCache(false);
    }

    /** The welcome screen hands a logged-in user on to the library shelf; returns the shelf's screen. */
    static ActivityController<? extends Activity> openShelf(TxtrApplication app) throws Exception {
        Activity welcome = StartApp.start(app, new Intent(SHOW_FIRST_TIME).setPackage(app.getPackageName()));
        Intent shelf = StartApp.nextStarted(welcome);
        assertNotNull("the welcome screen opens the shelf", shelf);
        ActivityController<? extends Activity> container = StartApp.open(app, shelf);
        waitForShelf(container.get());
        return container;
    }

    /** The shelf, its tip closed, after the book was downloaded from it and the user came back. */
    static ActivityController<? extends Activity> openShelfWith(TxtrApplication app, String title) throws Exception {
        ActivityController<? extends Activity> screen = openShelf(app);
        closeTooltip(screen.get());
        downloadFromShelf(app, screen.get(), title);
        comeBack(screen);
        return screen;
    }

    /** The user comes back to the screen from one it started (which has ended). */
    static void comeBack(ActivityController<? extends Activity> screen) throws Exception {
        screen.pause().stop().restart().resume();
        StartApp.idle(screen.get(), 300);
        waitForShelf(screen.get());
    }

    /** Runs the screen until the condition holds (15 s at most; the caller asserts what it awaited). */
    static void waitUntil(Activity screen, Callable<Boolean> condition) throws Exception {
        StartApp.until(screen, 15000, condition);
    }

    /** Runs the screen until its shelf shows books. */
    static void waitForShelf(Activity container) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            StartApp.idle(container, 100);
            GridView grid = (GridView) container.findViewById(R.id.library_grid);
            if (grid != null && grid.getAdapter() != null && grid.getChildCount() > 0) {
                StartApp.idle(container, 300);
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The user closes the first-visit tooltip overlay. */
    static void closeTooltip(Activity container) throws Exception {
        container.findViewById(R.id.tooltip_button_close).performClick();
        StartApp.idle(container, 100);
    }

    /** The titles on the shelf, in shelf order. */
    static List<String> titles(Activity container) {
        Adapter books = ((GridView) container.findViewById(R.id.library_grid)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < books.getCount(); i++) {
            String title = ((Document) books.getItem(i)).getTitle();
            if (title != null && title.length() > 0) {
                titles.add(title);
            }
        }
        return titles;
    }

    /** The book's entry on the shelf, scrolled into view. */
    static View book(Activity container, String title) throws Exception {
        GridView grid = (GridView) container.findViewById(R.id.library_grid);
        int position = titles(container).indexOf(title);
        if (position < 0) {
            throw new AssertionError(title + " is not on the shelf " + titles(container));
        }
        if (position < grid.getFirstVisiblePosition() || position > grid.getLastVisiblePosition()) {
            grid.setSelection(position);
            StartApp.idle(container, 100);
        }
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Opens the book's action menu (a touch on its spinner) and picks the entry with that label. */
    static void chooseFromBookMenu(Activity container, String title, String label) throws Exception {
        Spinner menu = (Spinner) book(container, title).findViewById(R.id.spinner_contextMenu);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        menu.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        menu.dispatchTouchEvent(up);
        SpinnerAdapter entries = menu.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            View row = entries.getDropDownView(i, null, menu);
            if (row instanceof TextView && label.equals(((TextView) row).getText().toString())) {
                menu.setSelection(i);
                // the menu selects its empty entry again once the action has run
                waitUntil(container, () -> menu.getSelectedItemPosition() == 0);
                return;
            }
        }
        throw new AssertionError("no '" + label + "' in the menu of " + title);
    }

    /**
     * Taps the book's download footer on the shelf and runs the download screen it opens until it
     * starts the reader; returns the reader's intent.
     */
    static Intent downloadFromShelf(TxtrApplication app, Activity container, String title) throws Exception {
        book(container, title).findViewById(R.id.footer_layout).performClick();
        Intent download = StartApp.nextStarted(container);
        assertNotNull("the footer opens the download screen", download);
        Activity downloading = StartApp.start(app, download);
        Intent reader = StartApp.nextStarted(downloading);
        assertNotNull("the download ends in the reader", reader);
        return reader;
    }
}
