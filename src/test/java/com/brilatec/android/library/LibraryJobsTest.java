package com.brilatec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.DailyTipsDialog;
import com.brilatec.android.HelpAndContactFragment;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrLibraryShelfActivity;
import com.brilatec.android.reader.Reading;
import com.brilatec.android.settings.Settings;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The library jobs, from the welcome screen of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;

    @Before
    public void logIn() throws Exception {
        app = LibraryApp.start();
        LibraryApp.logIn(app, "anna", "harbour-light7");
    }

    @After
    public void stop() {
        LibraryApp.stop();
    }

    @Test
    public void shelfShowsInboxAndLocalBooksWithCoversSortsRefreshesAndFilters() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelf(app);
        Activity shelf = screen.get();
        LibraryApp.closeTooltip(shelf);
        assertEquals(Arrays.asList("A Year in the Garden", "Tide Tables"), LibraryApp.titles(shelf));
        assertEquals("Online: Tide Tables", LibraryApp.book(shelf, "Tide Tables").getContentDescription());

        LibraryApp.downloadFromShelf(app, shelf, "Tide Tables");
        LibraryApp.comeBack(screen);
        assertEquals("Local: Tide Tables", LibraryApp.book(shelf, "Tide Tables").getContentDescription());
        assertEquals("Online: A Year in the Garden",
                LibraryApp.book(shelf, "A Year in the Garden").getContentDescription());
        // the server's cover (medium: 120 x 180), not the placeholder
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) LibraryApp.book(shelf, "A Year in the Garden")
                .findViewById(R.id.documentThumbnail)).getDrawable();
        assertEquals(120, cover.getBitmap().getWidth());
        assertEquals(180, cover.getBitmap().getHeight());

        // bought on another device: pulling the shelf down fetches it from the server
        LibraryApp.buy(app, "cat-1001");
        swipeDown(shelf.findViewById(R.id.swipeRefreshBookList));
        LibraryApp.waitUntil(shelf, () -> LibraryApp.titles(shelf).size() == 3);
        assertEquals(Arrays.asList("A Year in the Garden", "The Harbour Light", "Tide Tables"), LibraryApp.titles(shelf));

        shadowOf(shelf).clickMenuItem(R.id.menuItemSortByAuthor);
        assertEquals(Arrays.asList("The Harbour Light", "A Year in the Garden", "Tide Tables"), LibraryApp.titles(shelf));
        shadowOf(shelf).clickMenuItem(R.id.menuItemSortByLatestRead);
        assertEquals("Tide Tables", LibraryApp.titles(shelf).get(0));
        shadowOf(shelf).clickMenuItem(R.id.menuItemSortByTitle);
        assertEquals(Arrays.asList("A Year in the Garden", "The Harbour Light", "Tide Tables"), LibraryApp.titles(shelf));

        // the filter matches title or author
        SearchView search = (SearchView) shelf.findViewById(R.id.titlebar_imagebutton_search);
        search.setIconified(false);
        search.setQuery("harbour", false);
        StartApp.idle(shelf, 500);
        assertEquals(Arrays.asList("The Harbour Light", "Tide Tables"), LibraryApp.titles(shelf));
        StartApp.save(shelf, new File(StartApp.SCREENS, "shelf.png"));
        search.setQuery("", false);
        StartApp.idle(shelf, 500);
        assertEquals(3, LibraryApp.titles(shelf).size());
    }

    @Test
    public void refreshWithoutNetworkSaysSoAndKeepsTheLocalBooks() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelfWith(app, "Tide Tables");
        Activity shelf = screen.get();

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(shelf).clickMenuItem(R.id.menuItemRefresh);
        String offline = app.getString(R.string.messageNeedInternet);
        LibraryApp.waitUntil(shelf, () -> offline.equals(ShadowToast.getTextOfLatestToast())
                && LibraryApp.titles(shelf).equals(Arrays.asList("Tide Tables")));
        assertEquals(offline, ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Tide Tables"), LibraryApp.titles(shelf));
        StartApp.save(shelf, new File(StartApp.SCREENS, "offline.png"));
    }

    @Test
    public void drawerRowsOpenTheirScreensAndTheRecentlyReadBook() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelf(app);
        Activity shelf = screen.get();
        LibraryApp.closeTooltip(shelf);
        Intent reader = LibraryApp.downloadFromShelf(app, shelf, "Tide Tables");
        LibraryApp.comeBack(screen);

        shadowOf(shelf).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = (DrawerLayout) shelf.findViewById(R.id.drawerLayout);
        for (int frames = 0; frames < 100 && !drawer.isDrawerOpen(Gravity.START); frames++) {
            StartApp.idle(shelf, 30);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView rows = (ListView) shelf.findViewById(R.id.navigationDrawer);
        StartApp.save(shelf, new File(StartApp.SCREENS, "drawer.png"));
        assertEquals(app.getString(R.string.itemName_lastRead), rowText(rows, 0));
        assertEquals("Tide Tables", rowText(rows, 1));
        int headers = rows.getHeaderViewsCount();
        assertEquals(Arrays.asList("Library", "Store", "Categories", "Feed", "Settings", "Help"),
                Arrays.asList(rowText(rows, headers), rowText(rows, headers + 1), rowText(rows, headers + 2),
                        rowText(rows, headers + 3), rowText(rows, headers + 4), rowText(rows, headers + 5)));

        String[] opened = {"com.brilatec.android.StoreLandingPageActivity",
                "com.brilatec.android.StoreCategoryBrowsingActivity", "com.brilatec.android.ui.feed.FeedActivity",
                "com.brilatec.android.SettingsFragmentActivity"};
        for (int row = 1; row <= 4; row++) {
            tap(rows, headers + row);
            Intent next = StartApp.nextStarted(shelf);
            assertEquals(opened[row - 1], StartApp.resolve(app, next));
        }

        // the recently read book opens in the reader again
        tap(rows, 1);
        Intent again = StartApp.nextStarted(shelf);
        assertEquals(reader.getAction(), again.getAction());
        assertEquals("doc2112", again.getStringExtra("com.brilatec.renderer.id"));
    }

    @Test
    public void aLaunchForADrawerTagItDoesNotHaveOpensTheShelf() throws Exception {
        Intent launch = new Intent("com.brilatec.android.intent.action.LAUNCH_FRAGMENT").setPackage(app.getPackageName())
                .putExtra("com.brilatec.android.intent.action.LAUNCH_FRAGMENT.EXTRA", "no-such-row");
        Activity shelf = StartApp.open(app, launch).get();
        LibraryApp.waitForShelf(shelf);
        assertFalse(LibraryApp.titles(shelf).isEmpty());
    }

    @Test
    public void bookDeletedFromTheDeviceLeavesTheShelf() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelfWith(app, "Tide Tables");
        Activity shelf = screen.get();
        File file = app.getLocalService().getCachedFileForDocument(
                (com.brilatec.entities.LocalDocument) app.getLocalService().getDocumentById("doc2112", false));
        assertTrue(file.exists());

        LibraryApp.chooseFromBookMenu(shelf, "Tide Tables", app.getString(R.string.deleteBook));
        assertEquals(Arrays.asList("A Year in the Garden"), LibraryApp.titles(shelf));
        assertFalse(file.exists());
        assertTrue(app.getLocalService().getIdsOfDeletedDocuments().contains("doc2112"));
        assertTrue(shadowOf(shelf).getOptionsMenu().findItem(R.id.menuDeletedBooks).isVisible());
        StartApp.save(shelf, new File(StartApp.SCREENS, "deleted.png"));
    }

    @Test
    public void deletedBookIsListedAndRecovered() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelfWith(app, "Tide Tables");
        Activity shelf = screen.get();
        LibraryApp.chooseFromBookMenu(shelf, "Tide Tables", app.getString(R.string.deleteBook));

        shadowOf(shelf).clickMenuItem(R.id.menuDeletedBooks);
        Intent list = StartApp.nextStarted(shelf);
        ActivityController<? extends Activity> deleted = StartApp.open(app, list);
        ListView books = (ListView) deleted.get().findViewById(android.R.id.list);
        LibraryApp.waitUntil(deleted.get(), () -> books.getChildCount() > 0);
        assertEquals(1, books.getChildCount());
        View entry = books.getChildAt(0);
        assertEquals("Tide Tables", ((TextView) entry.findViewById(R.id.documentTitle)).getText().toString());
        StartApp.save(deleted.get(), new File(StartApp.SCREENS, "deleted-books.png"));

        entry.findViewById(R.id.buttonRecover).performClick();
        LibraryApp.waitUntil(deleted.get(), () -> deleted.get().isFinishing());
        assertTrue(deleted.get().isFinishing());
        assertTrue(app.getLocalService().getIdsOfDeletedDocuments().isEmpty());
        LibraryApp.comeBack(screen);
        assertEquals(Arrays.asList("A Year in the Garden", "Tide Tables"), LibraryApp.titles(shelf));
        assertEquals("Online: Tide Tables", LibraryApp.book(shelf, "Tide Tables").getContentDescription());
    }

    /** "A Year in the Garden" on the device under the given id. */
    private LocalDocument putGarden(String id) throws Exception {
        DefaultLocalDocument doc = new DefaultLocalDocument();
        doc.setDocumentId(id);
        doc.setTitle("A Year in the Garden");
        doc.setFormat(Document.Format.EPUB);
        doc.setDownloadedFormat(Document.Format.EPUB);
        return Reading.putLocalBook(app, doc, new File("stubs/books/garden.epub"));
    }

    @Test
    public void aPreinstalledBookDeletedAndRecoveredIsBackOnTheDevice() throws Exception {
        LocalDocument book = putGarden("preinstallbook1");
        File file = app.getLocalService().getCachedFileForDocument(book);
        assertTrue(file.exists());

        app.getLocalService().deleteDocument(book, true);
        assertFalse(file.exists());
        app.getLocalService().undeleteDocument(book);
        assertTrue(file.exists());
    }

    @Test
    public void theShelfActivityDeletesABookAfterADownloadEmptiedTheLibraryCache() throws Exception {
        putGarden("doc2111");
        Activity shelf = StartApp.start(app, new Intent(app, TxtrLibraryShelfActivity.class));
        LibraryApp.waitForShelf(shelf);

        app.setCachedLibraryDocuments(null);
        LibraryApp.chooseFromBookMenu(shelf, "A Year in the Garden", app.getString(R.string.deleteBook));
        assertFalse(LibraryApp.titles(shelf).contains("A Year in the Garden"));
        assertTrue(app.getLocalService().getIdsOfDeletedDocuments().contains("doc2111"));
    }

    @Test
    public void shareSendsTheBooksTitleAuthorAndLink() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelfWith(app, "Tide Tables");
        Activity shelf = screen.get();

        LibraryApp.chooseFromBookMenu(shelf, "Tide Tables", app.getString(R.string.BookInfoActivity_shareButtonText));
        Intent chooser = StartApp.nextStarted(shelf);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\"Tide Tables\""));
        assertTrue(text, text.contains("by Harbour Office"));
        assertTrue(text, text.endsWith("/book/cat-1003"));
    }

    @Test
    public void downloadShowsProgressAndANotificationThenOpensTheReader() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelf(app);
        Activity shelf = screen.get();
        LibraryApp.closeTooltip(shelf);
        LibraryApp.book(shelf, "A Year in the Garden").findViewById(R.id.footer_layout).performClick();
        Intent download = StartApp.nextStarted(shelf);
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("doc2111", download.getStringExtra("document.id"));
        // the book file's answer stops half-way until the screen has shown the figures once
        byte[] garden = Files.readAllBytes(new File("stubs/books/garden.epub").toPath());
        CountDownLatch shown = new CountDownLatch(1);
        HttpServer http = ReflectionHelpers.getField(backend.server, "server");
        http.createContext("/delivery/document/doc2111", exchange -> {
            exchange.sendResponseHeaders(200, garden.length);
            OutputStream body = exchange.getResponseBody();
            body.write(garden, 0, garden.length / 2);
            body.flush();
            try {
                shown.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body.write(garden, garden.length / 2, garden.length - garden.length / 2);
            exchange.close();
        });

        Activity downloading = StartApp.start(app, download);
        TextView progress = (TextView) downloading.findViewById(R.id.downloadProgressTextView);
        // 2074 bytes: "0.00 MB of 0.00 MB"
        String figures = "0.00 MB " + app.getString(R.string.of) + " 0.00 MB";
        assertTrue(progress.getText().toString(),
                StartApp.until(downloading, 20000, () -> figures.equals(progress.getText().toString())));
        assertNotNull(((ImageView) downloading.findViewById(R.id.backgroundBookCover)).getDrawable());
        StartApp.save(downloading, new File(StartApp.SCREENS, "download.png"));
        shown.countDown();
        Intent reader = StartApp.nextStarted(downloading);

        assertEquals("com.brilatec.android.readium.reader.ReadiumReaderActivity", StartApp.resolve(app, reader));
        File book = new File(reader.getStringExtra("com.brilatec.renderer.path"));
        assertEquals(2074, book.length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A Year in the Garden", done.extras.getString(Notification.EXTRA_TITLE));
        Intent tapped = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF", tapped.getAction());
    }

    @Test
    public void dailyTipAndTheOverlayShowOnceAndGo() throws Exception {
        // daily tips switched on in the settings (they start off)
        Settings.getInstance(app).setShowDailyToolTip(true);
        ActivityController<? extends Activity> screen = LibraryApp.openShelf(app);
        Activity shelf = screen.get();
        Dialog tip = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof DailyTipsDialog) {
                tip = shown;
            }
        }
        assertTrue(tip.isShowing());
        TextView text = (TextView) tip.findViewById(R.id.tiparray);
        String[] tips = app.getResources().getStringArray(R.array.enumDidYouKnow);
        assertEquals(tips[0], text.getText().toString());
        tip.findViewById(R.id.next).performClick();
        assertEquals(tips[1], text.getText().toString());
        StartApp.save(tip, new File(StartApp.SCREENS, "daily-tip.png"));
        ((android.widget.CheckBox) tip.findViewById(R.id.showAgain)).setChecked(true);
        tip.findViewById(R.id.close).performClick();
        assertFalse(tip.isShowing());

        View overlay = shelf.findViewById(R.id.tooltips_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(app.getString(R.string.library_tooltip_shelf),
                ((TextView) overlay.findViewById(R.id.tooltip_label_tip)).getText().toString());
        StartApp.idle(shelf, 600);
        StartApp.save(shelf, new File(StartApp.SCREENS, "overlay.png"));
        shelf.findViewById(R.id.tooltip_button_close).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // neither comes back on the next visit
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityController<? extends Activity> again = LibraryApp.openShelf(app);
        for (Dialog shown : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertFalse(shown instanceof DailyTipsDialog);
        }
        assertEquals(View.GONE, again.get().findViewById(R.id.tooltips_overlay).getVisibility());
    }

    @Test
    public void helpPageFromTheDrawerAndMailToSupport() throws Exception {
        ActivityController<? extends Activity> screen = LibraryApp.openShelf(app);
        Activity shelf = screen.get();
        LibraryApp.closeTooltip(shelf);
        shadowOf(shelf).clickMenuItem(android.R.id.home);
        ListView rows = (ListView) shelf.findViewById(R.id.navigationDrawer);
        tap(rows, rows.getHeaderViewsCount() + 5);
        LibraryApp.waitUntil(shelf, () -> shelf.findViewById(R.id.webView) != null);

        assertTrue(((android.support.v4.app.FragmentActivity) shelf).getSupportFragmentManager()
                .findFragmentById(R.id.mainContainer) instanceof HelpAndContactFragment);
        assertEquals(app.getString(R.string.preferenceHelpContact), shelf.getActionBar().getTitle());
        WebView page = (WebView) shelf.findViewById(R.id.webView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("version 1.0"));
        StartApp.save(shelf, new File(StartApp.SCREENS, "help.png"));

        shelf.findViewById(R.id.contactButton).performClick();
        Intent mail = StartApp.nextStarted(shelf);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    private static String rowText(ListView rows, int position) {
        View row = rows.getAdapter().getView(position, null, rows);
        TextView label = (TextView) row.findViewById(R.id.itemLabel);
        if (label == null) {
            label = (TextView) row.findViewById(R.id.bookTitle);
        }
        return label.getText().toString();
    }

    private static void tap(ListView rows, int position) throws Exception {
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        StartApp.idle(200);
    }

    /** A finger pulls the view down from its top. */
    private static void swipeDown(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            t += 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 610, 0));
    }
}
