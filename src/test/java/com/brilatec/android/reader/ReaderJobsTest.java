package com.brilatec.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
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
import com.brilatec.connector.impl.OnlineDocumentCache;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import greendroid.widget.QuickActionBar;
import renderer.impl.RendererFactory;

/** The reader jobs (issue 8), from the shelf's launch of a book in the library on, over the renderer stand-in. */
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
        // the settings singleton outlives a test in the same sandbox: each test starts with its own
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
    }

    /** Bernd's copy of The Harbour Light, on the device. */
    private LocalDocument harbour() throws Exception {
        return Reading.downloaded(app, "demo.books.de", "bernd", "Gartenweg-12", "The Harbour Light", HARBOUR);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(Activity activity, String name) throws Exception {
        StartApp.save(activity, new File(StartApp.SCREENS, "8-" + name + ".png"));
    }

    /** A PNG of a dialog's window */
    private static void save(Dialog dialog, String name) throws Exception {
        View root = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(StartApp.SCREENS, "8-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void opensALocalEpubAndTurnsItsPages() throws Exception {
        ReaderActivity reader = Reading.open(app, harbour());
        assertTrue(reader instanceof EpubReaderActivity);
        assertEquals("1 of 3", text(reader, R.id.navigationPageNumber));
        assertEquals("Chapter 1: The Storm", text(reader, R.id.chapterText));

        Reading.turn(reader, true, "2 of 3");
        Reading.turn(reader, true, "3 of 3");
        assertEquals("Chapter 3: Morning", text(reader, R.id.chapterText));
        Reading.turn(reader, false, "2 of 3");
        assertEquals("Chapter 2: The Boats", text(reader, R.id.chapterText));
        save(reader, "C2-epub-page-2");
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
        save(reader, "C3-pdf-page-2");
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
        save(toc, "C6-table-of-contents");

        list.getChildAt(2).performClick();
        assertTrue(reader.isFinishing());
        ReaderActivity jumped = Reading.start(app, Reading.nextStarted(toc));
        assertEquals("3 of 3", text(jumped, R.id.navigationPageNumber));
        assertEquals("Chapter 3: Morning", text(jumped, R.id.chapterText));
    }

    @Test
    public void addsABookmarkSeesItInTheListAndRemovesIt() throws Exception {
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
        save(list, "C7-bookmark-list");
        list.finish();

        // bookmarks carry their time of change in seconds: one removed in the second it was set is not sent
        Thread.sleep(1000);
        reader.findViewById(R.id.bookmarkIndicatorImage).performClick();
        Reading.waitFor(reader, "the bookmark removed", () -> onServer(book).isEmpty() && bookmarks(book).isEmpty());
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
        save(note.getDialog(), "C7-edit-note");
        note.getView().findViewById(R.id.button_Save).performClick();
        Reading.waitFor(reader, "the note on the server", () -> onServer(book).size() == 2);
        Document.Highlight noted = (Document.Highlight) bookmarks(book).get(1);
        assertEquals("west", noted.context);
        assertEquals("A storm from the west", noted.getNote());
        save(reader, "C7-highlights");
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
        save(search, "C8-search");

        inText.getChildAt(4).performClick();
        Intent jump = Reading.nextStarted(search);
        assertEquals(2, jump.getIntExtra("searchresult.index", -1));
        StartApp.idle(search, 200);
        assertTrue(search.isFinishing());
        ReaderActivity atHit = Reading.start(app, jump);
        assertEquals("2 of 3", text(atHit, R.id.navigationPageNumber));
        assertEquals("Chapter 2: The Boats", text(atHit, R.id.chapterText));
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
