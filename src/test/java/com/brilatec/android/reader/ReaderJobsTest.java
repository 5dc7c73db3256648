package com.brilatec.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.CheckoutActivity;
import com.brilatec.android.ContainerActivity;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.bookmarks.BookmarkListActivity;
import com.brilatec.android.bookmarks.EditNoteDialogFragment;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.library.TableOfContentsActivity;
import com.brilatec.android.reader.epub.EpubReaderActivity;
import com.brilatec.android.reader.pdf.PdfReaderActivity;
import com.brilatec.android.reader.util.textselection.TextRange;
import com.brilatec.android.search.InBookSearchActivity;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.smoke.SmokeTestActivity;
import com.brilatec.connector.impl.OnlineDocumentCache;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;
import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import greendroid.widget.QuickActionBar;
import renderer.impl.RendererFactory;

/** The reader jobs, from the shelf's launch of a book in the library on, over the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest {

    static final File HARBOUR = new File("stubs/books/harbour.epub");
    static final File TIDES = new File("stubs/books/tides.pdf");
    /** the stand-in paints highlights in this colour */
    static final int HIGHLIGHT_COLOUR = 0xFFFFD54F;

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;

    @Before
    public void setUp() {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
    }

    /** Bernd's copy of The Harbour Light, on the device. */
    private LocalDocument harbour() throws Exception {
        return Reading.downloaded(app, "demo.books.de", "bernd", "Gartenweg-12", "The Harbour Light", HARBOUR);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(Activity activity, String name) throws Exception {
        StartApp.save(activity, new File(StartApp.SCREENS, name + ".png"));
    }

    private static void save(Dialog dialog, String name) throws Exception {
        StartApp.save(dialog, new File(StartApp.SCREENS, name + ".png"));
    }

    @Test
    public void opensALocalEpubFromTheShelfAndTurnsItsPages() throws Exception {
        LocalDocument book = harbour();
        ReaderActivity reader = Reading.read(app, Reading.shelf(app).get(), book.getDocumentID());
        assertTrue(reader instanceof EpubReaderActivity);
        assertEquals("1 of 3", text(reader, R.id.navigationPageNumber));
        assertEquals("Chapter 1: The Storm", text(reader, R.id.chapterText));

        Reading.turn(reader, true, "2 of 3");
        Reading.turn(reader, true, "3 of 3");
        assertEquals("Chapter 3: Morning", text(reader, R.id.chapterText));
        Reading.turn(reader, false, "2 of 3");
        assertEquals("Chapter 2: The Boats", text(reader, R.id.chapterText));
        save(reader, "epub-page-2");
    }

    @Test
    public void opensALocalPdfAndTurnsItsPages() throws Exception {
        LocalDocument tides = Reading.downloaded(app, "demo.books.uk", "anna", "harbour-light7", "Tide Tables", TIDES);
        ReaderActivity reader = Reading.open(app, tides);
        assertTrue(reader instanceof PdfReaderActivity);
        assertEquals("1 of 3", text(reader, R.id.navigationPageNumber));
        assertEquals("Page 1/3", text(reader, R.id.navigationTocEntry));

        Reading.turn(reader, true, "2 of 3");
        assertEquals("Page 2/3", text(reader, R.id.navigationTocEntry));
        save(reader, "pdf-page-2");
    }

    @Test
    public void aPinchOnAPdfPageZoomsItOnlyOneBeyondHalfAgainRendersThePageAnewAndADragThenPans() throws Exception {
        LocalDocument tides = Reading.downloaded(app, "demo.books.uk", "anna", "harbour-light7", "Tide Tables", TIDES);
        ReaderActivity reader = Reading.open(app, tides);
        View pager = reader.findViewById(R.id.viewPager);
        ImageZoomView page = (ImageZoomView) ((ViewGroup) reader.mViewPager.getChildFromAdapter(
                reader.mViewPager.getCurrentItem())).getChildAt(0);
        DynamicZoomControl zoom = (DynamicZoomControl) page.getTag();
        Bitmap shown = page.mBitmap;

        Reading.pinch(reader, pager, 100, 120);
        assertTrue(zoom.getZoomState().getZoom() > 1.1f);
        assertTrue(zoom.getZoomState().getZoom() < 1.5f);
        StartApp.idle(reader, 300);
        assertTrue(page.mBitmap == shown);

        Reading.pinch(reader, pager, 100, 200);
        assertTrue(zoom.getZoomState().getZoom() > 1.5f);
        Reading.waitFor(reader, "the page rendered anew", () -> page.mBitmap != shown);
        assertTrue(RendererFactory.getCurrentRenderer().getCachedScreen(reader.mViewPager.getCurrentItem()) == page.mBitmap);
        save(reader, "pdf-zoomed");

        // zoomed, a drag that turns an unzoomed page pans the page instead
        int shownItem = reader.mViewPager.getCurrentItem();
        float panX = zoom.getZoomState().getPanX();
        Reading.drag(reader, pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2);
        assertTrue(zoom.getZoomState().getPanX() > panX);
        assertEquals(shownItem, reader.mViewPager.getCurrentItem());
        assertEquals("1 of 3", text(reader, R.id.navigationPageNumber));
    }

    @Test
    public void tableOfContentsListsTheChaptersAndJumpsToOne() throws Exception {
        ReaderActivity reader = Reading.open(app, harbour());
        Reading.showControls(reader);
        reader.findViewById(R.id.tableOfContentsImage).performClick();
        Activity toc = StartApp.start(app, Reading.nextStarted(reader));
        assertTrue(toc instanceof TableOfContentsActivity);
        ListView list = (ListView) toc.findViewById(android.R.id.list);
        Reading.waitFor(toc, "the chapters", () -> list.getChildCount() == 3);
        assertEquals("Chapter 1: The Storm", text(list.getChildAt(0), R.id.chapterTitle));
        assertEquals("Chapter 2: The Boats", text(list.getChildAt(1), R.id.chapterTitle));
        assertEquals("Chapter 3: Morning", text(list.getChildAt(2), R.id.chapterTitle));
        save(toc, "table-of-contents");

        list.getChildAt(2).performClick();
        assertTrue(reader.isFinishing());
        ReaderActivity jumped = Reading.start(app, Reading.nextStarted(toc));
        assertEquals("3 of 3", text(jumped, R.id.navigationPageNumber));
        assertEquals("Chapter 3: Morning", text(jumped, R.id.chapterText));
    }

    @Test
    public void addsABookmarkSeesItInTheListRemovesItAndGetsOneFromAnotherDevice() throws Exception {
        LocalDocument book = harbour();
        ReaderActivity reader = Reading.open(app, book);
        Reading.turn(reader, true, "2 of 3");
        Reading.showControls(reader);
        reader.findViewById(R.id.bookmarkIndicatorImage).performClick();
        Reading.waitFor(reader, "the bookmark on the server", () -> onServer(book).size() == 1);
        assertEquals("Chapter 2: The Boats", onServer(book).get(0).name);
        assertEquals(1, bookmarks(book).size());

        reader.findViewById(R.id.bookMarksImage).performClick();
        Activity list = StartApp.start(app, Reading.nextStarted(reader));
        assertTrue(list instanceof BookmarkListActivity);
        ListView entries = (ListView) list.findViewById(android.R.id.list);
        Reading.waitFor(list, "the bookmark in the list", () -> entries.getChildCount() == 1);
        assertEquals("Chapter 2: The Boats", text(entries.getChildAt(0), R.id.header));
        assertTrue(text(entries.getChildAt(0), R.id.note).startsWith("Chapter 2: The Boats\nOne by one"));
        save(list, "bookmark-list");
        list.finish();

        // bookmarks carry their time of change in seconds: one removed in the second it was set is not sent
        Thread.sleep(1000);
        reader.findViewById(R.id.bookmarkIndicatorImage).performClick();
        Reading.waitFor(reader, "the bookmark removed", () -> onServer(book).isEmpty() && bookmarks(book).isEmpty());

        // one Bernd sets on his other device comes with the reader's next sync, at a page turn, and is listed
        DefaultLocalDocument otherDevice = Reading.copyOf(app, "The Harbour Light");
        otherDevice.addBookmark("Chapter 3: Morning", "standin:2:0", null, "Chapter 3: Morning", 100);
        assertTrue(ServerConnector.getConnector(app).getDocumentManager().syncBookmarks(otherDevice));
        Reading.turn(reader, true, "3 of 3");
        Reading.waitFor(reader, "the other device's bookmark", () -> bookmarks(book).size() == 1);
        Reading.showControls(reader);
        reader.findViewById(R.id.bookMarksImage).performClick();
        Activity again = StartApp.start(app, Reading.nextStarted(reader));
        ListView listed = (ListView) again.findViewById(android.R.id.list);
        Reading.waitFor(again, "the other device's bookmark in the list", () -> listed.getChildCount() == 1);
        assertEquals("Chapter 3: Morning", text(listed.getChildAt(0), R.id.header));
    }

    @Test
    public void selectsAWordToHighlightItAndAnotherToAddANote() throws Exception {
        LocalDocument book = harbour();
        ReaderActivity reader = Reading.open(app, book);
        View pager = reader.findViewById(R.id.viewPager);

        // "Storm" in the heading
        PointF storm = find(reader, "Storm");
        Reading.longPress(reader, pager, storm.x, storm.y);
        assertEquals("Storm", selected(reader));
        quickAction(reader, "Highlight");
        Reading.waitFor(reader, "the highlight on the server", () -> onServer(book).size() == 1);
        Document.Highlight highlight = (Document.Highlight) bookmarks(book).get(0);
        assertEquals("Storm", highlight.context);
        assertEquals(HIGHLIGHT_COLOUR, pixel(reader, storm.x, storm.y));

        // "west", in the first paragraph, with a note
        PointF west = find(reader, "west");
        Reading.longPress(reader, pager, west.x, west.y);
        assertEquals("west", selected(reader));
        quickAction(reader, "Note");
        EditNoteDialogFragment note = (EditNoteDialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("EditNoteDialogFragment");
        Reading.waitFor(reader, "the note dialog", () -> note != null && note.getView() != null);
        ((EditText) note.getView().findViewById(R.id.editText_editNote)).setText("A storm from the west");
        save(note.getDialog(), "edit-note");
        note.getView().findViewById(R.id.button_Save).performClick();
        Reading.waitFor(reader, "the note on the server", () -> onServer(book).size() == 2);
        Document.Highlight noted = (Document.Highlight) bookmarks(book).get(1);
        assertEquals("west", noted.context);
        assertEquals("A storm from the west", noted.getNote());
        save(reader, "highlights");
    }

    @Test
    public void searchesTheBookAndJumpsToAHit() throws Exception {
        ReaderActivity reader = Reading.open(app, harbour());
        Reading.showControls(reader);
        reader.findViewById(R.id.searchImage).performClick();
        StartApp.idle(reader, 300);
        // the platform's search dialog, opened for the reader's searchable (InBookSearchActivity)
        SearchView query = findSearchView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        query.setQuery("boats", true);
        Activity search = StartApp.start(app, Reading.nextStarted(reader));
        assertTrue(search instanceof InBookSearchActivity);
        ViewGroup inText = (ViewGroup) search.findViewById(R.id.searchResultListFull);
        Reading.waitFor(search, "the hits", () -> inText.getChildCount() == 6);
        // a hit and a separator each: "boats" is in chapter 1 once and in chapter 2 twice
        assertEquals("Chapter 1: The Storm, Page 1/3 33 %", text(inText.getChildAt(0), R.id.searchResultPosition));
        assertEquals("Chapter 2: The Boats, Page 2/3 67 %", text(inText.getChildAt(2), R.id.searchResultPosition));
        assertEquals("Chapter 2: The Boats, Page 2/3 67 %", text(inText.getChildAt(4), R.id.searchResultPosition));
        ViewGroup inToc = (ViewGroup) search.findViewById(R.id.searchResultListToc);
        assertEquals("Chapter 2: The Boats, Page 2/3 67%", text(inToc.getChildAt(0), R.id.searchResultPosition));
        save(search, "reader-search");

        inText.getChildAt(4).performClick();
        Intent jump = Reading.nextStarted(search);
        assertEquals(2, jump.getIntExtra("searchresult.index", -1));
        StartApp.idle(search, 200);
        assertTrue(search.isFinishing());
        ReaderActivity atHit = Reading.start(app, jump);
        assertEquals("2 of 3", text(atHit, R.id.navigationPageNumber));
        assertEquals("Chapter 2: The Boats", text(atHit, R.id.chapterText));
    }

    @Test
    public void appearanceSetsFontSizeMarginsAndNightMode() throws Exception {
        LocalDocument book = harbour();
        ReaderActivity reader = Reading.open(app, book);
        PointF chapter = find(reader, "Chapter");
        PointF west = find(reader, "west");
        Reading.showControls(reader);
        reader.findViewById(R.id.appearanceImage).performClick();
        Reading.waitFor(reader, "the appearance bar", () -> reader.appearanceBar.getVisibility() == View.VISIBLE);

        reader.findViewById(R.id.buttonIncreaseFontSize).performClick();
        Reading.waitUntilReady(reader);
        assertEquals(3, ((LocalDocument) app.getLocalService().getDocumentById(book.getDocumentID(), false)).getFontSize());
        PointF bigger = find(reader, "west");
        assertTrue(bigger.y > west.y);

        reader.findViewById(R.id.buttonDecreaseMargin).performClick();
        Reading.waitUntilReady(reader);
        assertTrue(find(reader, "Chapter").x > chapter.x);

        reader.findViewById(R.id.buttonNightMode).performClick();
        Reading.waitUntilReady(reader);
        assertTrue(Settings.getInstance(app).isNightMode());
        assertEquals(Color.BLACK, pixel(reader, 2, reader.mViewPager.getHeight() - 2));
        save(reader, "appearance-night");
    }

    @Test
    public void thePreviewsBuyButtonStartsTheCheckout() throws Exception {
        harbour();
        // a preview of the book to come, as its download stores it
        OnlineDocument returns = app.getLocalService().getOnlineDocumentById("cat-1004");
        DefaultLocalDocument preview = new DefaultLocalDocument(returns);
        preview.setPreview(true);
        ReaderActivity reader = Reading.open(app, Reading.putLocalBook(app, preview, HARBOUR));
        Button buy = (Button) reader.findViewById(R.id.buttonCheckout);
        assertEquals(View.GONE, buy.getVisibility());
        Reading.turn(reader, true, "2 of 3");
        Reading.turn(reader, true, "3 of 3");
        Reading.showControls(reader);
        assertTrue(buy.isShown());
        save(reader, "preview-buy");

        buy.performClick();
        Intent checkout = Reading.nextStarted(reader);
        assertEquals("com.brilatec.android.intent.action.SHOW_CHECKOUT", checkout.getAction());
        assertEquals("cat-1004", checkout.getStringExtra("document.id"));
        assertTrue(checkout.getBooleanExtra("document.preview", false));
        assertEquals(CheckoutActivity.class.getName(),
                app.getPackageManager().resolveActivity(checkout, 0).activityInfo.name);
    }

    @Test
    public void opensAnEpubAndAPdfHandedInByAnotherApp() throws Exception {
        // a file manager hands over a downloaded file
        Intent viewFile = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(sideLoaded(HARBOUR)),
                "application/epub+zip");
        ReaderActivity epub = Reading.start(app, viewFile);
        assertTrue(epub instanceof EpubReaderActivity);
        assertEquals("1 of 3", text(epub, R.id.navigationPageNumber));
        assertEquals("harbour.epub", epub.getTitle().toString());
        epub.finish();

        // a mail app hands over an attachment through its content provider
        Uri attachment = Uri.parse("content://com.example.mail.attachments/17/tides.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(attachment, new FileInputStream(TIDES));
        ReaderActivity pdf = Reading.start(app, new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/pdf"));
        assertTrue(pdf instanceof PdfReaderActivity);
        assertEquals("1 of 3", text(pdf, R.id.navigationPageNumber));
        Reading.turn(pdf, true, "2 of 3");
        save(pdf, "view-content-pdf");
    }

    @Test
    public void uploadsASideLoadedBookToTheAccount() throws Exception {
        app.getUserService().authentifyUser("anna", "harbour-light7");
        ReaderActivity reader = Reading.start(app, new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(sideLoaded(HARBOUR)), "application/epub+zip"));
        Reading.showControls(reader);
        View upload = reader.findViewById(R.id.reader_upload_button);
        assertTrue(upload.isShown());
        upload.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upload this book to your online library?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Reading.waitFor(reader, "the upload's notification", () -> notification(reader).equals("Transfer completed"));
        app.getServerService().invalidateCache(true);
        List<String> titles = new ArrayList<>();
        for (Document doc : app.getServerService().getDocumentsFromInbox()) {
            titles.add(doc.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("harbour"));
        save(reader, "upload");
    }

    @Test
    public void aBookThatWontOpenEndsTheReaderOnTheAppsErrorAndDrmPaths() throws Exception {
        // a corrupt file from another app
        File broken = new File(sideLoaded(HARBOUR).getParentFile(), "broken.epub");
        Files.write(broken.toPath(), "not a book".getBytes());
        ReaderActivity reader = Reading.start(app, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(broken),
                "application/epub+zip"));
        assertTrue(reader.isFinishing());
        assertEquals(3, shadowOf(reader).getResultCode());
        assertEquals("The book could not be opened.", ShadowToast.getTextOfLatestToast());

        // a protected book on a device not activated for DRM
        harbour();
        File encrypted = Reading.encrypted(new File(broken.getParentFile(), "protected.epub"));
        DefaultLocalDocument bought = Reading.copyOf(app, "The Harbour Light");
        bought.setDRM(true);
        LocalDocument drm = Reading.putLocalBook(app, bought, encrypted);
        reader = Reading.open(app, drm);
        assertTrue(reader.isFinishing());
        assertEquals(3, shadowOf(reader).getResultCode());
        assertEquals("This device is not activated.", ShadowToast.getTextOfLatestToast());

        // a protected book the library holds as unprotected, read from the shelf: the reader fails for its DRM,
        // and back on the shelf the DRM dialog tells so
        bought.setDRM(false);
        Reading.putLocalBook(app, bought, encrypted);
        ActivityController<ContainerActivity> shelf = Reading.shelf(app);
        reader = Reading.read(app, shelf.get(), bought.getDocumentID());
        assertTrue(reader.isFinishing());
        assertEquals(3, shadowOf(reader).getResultCode());
        shelf.pause().resume();
        Reading.waitFor(shelf.get(), "the DRM dialog",
                () -> shelf.get().getFragmentManager().findFragmentByTag("DrmLoginDialog") != null);
        StartApp.idle(shelf.get(), 300);
        AlertDialog drmDialog = (AlertDialog) ((DialogFragment) shelf.get().getFragmentManager()
                .findFragmentByTag("DrmLoginDialog")).getDialog();
        assertEquals("This book is protected for another Adobe ID.", shadowOf(drmDialog).getMessage().toString());
        save(drmDialog, "drm-dialog");
    }

    /** The text of the one notification posted */
    private static String notification(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.size() != 1 ? "" : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A book another app saved in the downloads folder */
    private static File sideLoaded(File book) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File file = new File(downloads, book.getName());
        Files.copy(book.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Where the word is on the page, as the reader's own hit test finds it */
    private static PointF find(ReaderActivity reader, String word) {
        View page = reader.mViewPager;
        for (int y = 0; y < page.getHeight(); y += 5) {
            for (int x = 0; x < page.getWidth(); x += 4) {
                TextRange range = reader.getSingleWord(x, y);
                if (range != null && word.equals(RendererFactory.getCurrentRenderer().getTextAtLocation(
                        range.getStartLocation(), range.getEndLocation()))) {
                    return new PointF(x, y);
                }
            }
        }
        throw new AssertionError(word + " is not on the page");
    }

    private static String selected(ReaderActivity reader) {
        TextRange range = reader.getSelectedText();
        return range == null ? null : RendererFactory.getCurrentRenderer().getTextAtLocation(range.getStartLocation(), range.getEndLocation());
    }

    /** Taps an action of the selection's quick action bar. */
    private static void quickAction(ReaderActivity reader, String label) throws Exception {
        Object menu = ReflectionHelpers.getField(reader.mContextMenuController, "mReaderContextMenuUI");
        QuickActionBar bar = ReflectionHelpers.getField(menu, "mQuickActionBar");
        assertTrue(bar.isShowing());
        ViewGroup actions = (ViewGroup) bar.getContentView();
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(label)) {
                actions.getChildAt(i).performClick();
                StartApp.idle(reader, 300);
                return;
            }
        }
        throw new AssertionError("no " + label + " in the quick action bar");
    }

    private static int pixel(ReaderActivity reader, float x, float y) {
        View page = reader.mViewPager.getChildFromAdapter(reader.mViewPager.getCurrentItem());
        Bitmap screen = ((BitmapDrawable) page.getBackground()).getBitmap();
        return screen.getPixel((int) x, (int) y);
    }

    private List<Document.Bookmark> bookmarks(LocalDocument book) {
        LocalDocument doc = (LocalDocument) app.getLocalService().getDocumentById(book.getDocumentID(), false);
        return withoutLastPosition(doc.getOrderedBookmarks());
    }

    /** The bookmarks of the book as the server holds them. */
    private List<Document.Bookmark> onServer(LocalDocument book) throws Exception {
        OnlineDocumentCache.getCache().invalidateDocument(book.getOnlineDocumentId());
        TxtrDocument remote = (TxtrDocument) ServerConnector.getConnector(app).getDocumentManager()
                .getDocument(book.getOnlineDocumentId());
        return withoutLastPosition(new ArrayList<>(remote.getOnlineBookmarks()));
    }

    private static List<Document.Bookmark> withoutLastPosition(List<Document.Bookmark> bookmarks) {
        bookmarks.removeIf(b -> "last.position".equals(b.name) || b.isDeleted());
        return bookmarks;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
