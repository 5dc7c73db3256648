package com.brilatec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrBookInfoActivity;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The book info job and the preview download that starts there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookInfoJobTest {

    private static final String SHOW_BOOKINFO = "com.brilatec.android.intent.action.SHOW_BOOKINFO";

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;

    @Before
    public void startApp() throws Exception {
        app = LibraryApp.start();
    }

    @After
    public void stop() {
        LibraryApp.stop();
    }

    @Test
    public void detailsFromTheServerAndTheDownloadOfTheOwnedCopy() throws Exception {
        LibraryApp.logIn(app, "anna", "harbour-light7");
        Activity info = bookInfo("cat-1002");
        assertEquals("A Year in the Garden", text(info, R.id.bookTitle));
        assertEquals("Ben Hollis", text(info, R.id.bookAuthor));
        assertEquals("4.99 EUR", text(info, R.id.bookPrice));
        assertEquals("Sowing, pruning and resting, month by month.", text(info, R.id.about));
        assertEquals("English", text(info, R.id.language));
        assertEquals("9780000000028", text(info, R.id.isbn));
        assertEquals("Green Lane", text(info, R.id.publisher));
        assertEquals("EPUB", text(info, R.id.format));
        assertEquals("2 kByte", text(info, R.id.size));
        // anna owns it: her copy in the inbox downloads
        assertEquals(app.getString(R.string.buttonLabelDownload), text(info, R.id.button_Action));
        StartApp.save(info, new File(StartApp.SCREENS, "bookinfo.png"));

        info.findViewById(R.id.button_Action).performClick();
        Intent download = StartApp.nextStarted(info);
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("doc2111", download.getStringExtra("document.id"));
    }

    @Test
    public void ownedBookReadsAndADeletedOneIsRecovered() throws Exception {
        LibraryApp.logIn(app, "anna", "harbour-light7");
        ActivityController<? extends Activity> screen = LibraryApp.openShelfWith(app, "Tide Tables");
        Activity shelf = screen.get();

        // from the book's menu on the shelf: the local copy reads on
        LibraryApp.chooseFromBookMenu(shelf, "Tide Tables", app.getString(R.string.BookInfoActivity_title));
        Intent shown = StartApp.nextStarted(shelf);
        assertEquals(SHOW_BOOKINFO, shown.getAction());
        Activity local = open(shown);
        assertEquals(app.getString(R.string.buttonLabelContinueReading), text(local, R.id.button_Action));
        assertEquals(View.VISIBLE, local.findViewById(R.id.tableOfContents).getVisibility());
        local.findViewById(R.id.button_Action).performClick();
        Intent reader = StartApp.nextStarted(local);
        assertEquals("com.brilatec.android.reader.pdf.PdfReaderActivity", StartApp.resolve(app, reader));

        // deleted from the device: the catalogue page offers to recover it
        LibraryApp.chooseFromBookMenu(shelf, "Tide Tables", app.getString(R.string.deleteBook));
        Activity deleted = bookInfo("cat-1003");
        assertEquals(app.getString(R.string.DeletedBooksActivity_recoverBook), text(deleted, R.id.button_Action));
        deleted.findViewById(R.id.button_Action).performClick();
        LibraryApp.waitUntil(deleted,
                () -> text(deleted, R.id.button_Action).equals(app.getString(R.string.buttonLabelDownload)));
        assertTrue(app.getLocalService().getIdsOfDeletedDocuments().isEmpty());
        assertEquals(app.getString(R.string.buttonLabelDownload), text(deleted, R.id.button_Action));
    }

    @Test
    public void openedByAnotherAppWithTheDocumentIdExtras() throws Exception {
        LibraryApp.logIn(app, "anna", "harbour-light7");
        Intent external = new Intent(Intent.ACTION_VIEW)
                .setComponent(new ComponentName(app.getPackageName(), TxtrBookInfoActivity.class.getName()))
                .putExtra(BookInfoActivity.EXTRA_EXTERNAL_APP_DOCUMENT_ID, "cat-1001")
                .putExtra(BookInfoActivity.EXTRA_EXTERNAL_APP_USER_NATURE, "demo.books.uk");
        Activity info = open(external);
        assertEquals("The Harbour Light", text(info, R.id.bookTitle));
        assertEquals("Ada Marlow", text(info, R.id.bookAuthor));
        assertEquals(app.getString(R.string.buttonLabelDownload), text(info, R.id.button_Action));
    }

    @Test
    public void serverDownShowsTheAppsMessage() throws Exception {
        LibraryApp.logIn(app, "anna", "harbour-light7");
        backend.server.stop();
        Intent intent = new Intent(SHOW_BOOKINFO).setPackage(app.getPackageName()).putExtra("document.id", "cat-1002");
        Activity info = StartApp.start(app, intent);
        String down = app.getString(R.string.messageUnableToContactServer);
        LibraryApp.waitUntil(info, () -> down.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(down, ShadowToast.getTextOfLatestToast());
        assertEquals("", text(info, R.id.bookTitle));
        StartApp.save(info, new File(StartApp.SCREENS, "server-down.png"));
    }

    @Test
    public void previewDownloadsTheFirstChapterAndOpensInTheReader() throws Exception {
        // not logged in: the store's page of a book for sale offers its preview
        Activity info = bookInfo("cat-1002");
        assertEquals(app.getString(R.string.buttonLabelCheckout), text(info, R.id.button_Action));
        Button preview = (Button) info.findViewById(R.id.BookInfoActivity_buttonLoadPreview);
        assertEquals(app.getString(R.string.BookInfoActivity_loadPreviewButtonText), preview.getText().toString());
        preview.performClick();
        Intent download = StartApp.nextStarted(info);
        assertTrue(download.getBooleanExtra("document.preview", false));

        Activity downloading = StartApp.start(app, download);
        Intent reader = StartApp.nextStarted(downloading);
        assertNotNull("the preview opens in the reader", reader);
        StartApp.save(downloading, new File(StartApp.SCREENS, "preview.png"));
        File book = new File(reader.getStringExtra("com.brilatec.renderer.path"));
        ZipFile epub = new ZipFile(book);
        String opf = new String(epub.getInputStream(epub.getEntry("OEBPS/content.opf")).readAllBytes(), "UTF-8");
        epub.close();
        assertTrue(opf, opf.contains("idref=\"ch1\"") && !opf.contains("idref=\"ch2\""));
    }

    /** The book's page as the store opens it. */
    private Activity bookInfo(String id) throws Exception {
        return open(new Intent(SHOW_BOOKINFO).setPackage(app.getPackageName()).putExtra("document.id", id));
    }

    /** Opens the page and waits until it shows its book. */
    private Activity open(Intent intent) throws Exception {
        Activity info = StartApp.start(app, intent);
        LibraryApp.waitUntil(info, () -> !text(info, R.id.bookTitle).isEmpty());
        StartApp.idle(info, 300);
        return info;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
