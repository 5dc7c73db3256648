package com.brilatec.android.readium.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.AppServices;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.reader.Reading;
import com.brilatec.android.TxtrApplication;
import com.brilatec.entities.Document;
import com.brilatec.entities.generic.DefaultLocalDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reading EPUB3: books leave the library through RendererLaunchUtil; an EPUB3 opens in
 * ReadiumReaderActivity, which serves its package over EpubServer (localhost:8080, until the reader
 * closes) and drives its reader page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadiumReaderJobTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private TxtrApplication app;

    /** Leaves a book in the library as a finished download does: its file and its metadata. */
    private void putInLibrary(String id, String title, Document.Format format, String book) throws Exception {
        DefaultLocalDocument doc = new DefaultLocalDocument();
        doc.setDocumentId(id);
        doc.setOnlineDocumentId(id);
        doc.setTitle(title);
        doc.setFormat(format);
        doc.setDownloadedFormat(format);
        doc.setDownloadDate(System.currentTimeMillis());
        Reading.putLocalBook(app, doc, new File("stubs/books/" + book));
    }

    /** The library shelf as the welcome screen opens it, its first-visit tip closed before. */
    private Activity openLibrary() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keyShowToolTipOverlayLibraryNotLoggedIn", false).commit();
        AppServices.bindAsAndroid(app);
        Intent shelf = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
        shelf.setPackage(app.getPackageName());
        return StartApp.start(app, shelf);
    }

    private static String get(String url) throws Exception {
        IOException refused = null;
        for (int i = 0; i < 50; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                assertEquals(200, connection.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                // the server starts in the background
                refused = e;
                StartApp.idle(100);
            }
        }
        throw refused;
    }

    @Test
    public void anEpub3FromTheLibraryIsReadInTheReadiumReader() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        putInLibrary("doc2111", "A Year in the Garden", Document.Format.EPUB, "garden.epub");
        Intent intent = Reading.tapCover(openLibrary(), "doc2111");
        assertEquals("com.brilatec.android.intent.action.SHOW_READIUM_READER", intent.getAction());

        ActivityController<? extends Activity> opened = StartApp.open(app, intent);
        Activity reader = opened.get();
        assertTrue(reader instanceof ReadiumReaderActivity);
        WebView webView = (WebView) reader.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals("file:///android_asset/readium/reader.html", web.getLastLoadedUrl());
        app.getAssets().open("readium/reader.html").close(); // the page is in the app

        // the spine is served over HTTP while the reader runs
        assertTrue(get("http://localhost:8080/OEBPS/ch1.xhtml").contains("The first seeds went into the ground"));

        // the reader page has loaded: the book opens at the first spine item
        web.getWebViewClient().onPageFinished(webView, "file:///android_asset/readium/reader.html");
        String openBook = web.getLastLoadedUrl();
        assertTrue(openBook, openBook.startsWith("javascript:") && openBook.contains("ReadiumSDK.reader.openBook("));
        assertTrue(openBook, openBook.contains("\"openPageRequest\":{\"idref\":\"ch1\"}"));
        assertTrue(openBook, openBook.contains("\"rootUrl\":\"OEBPS\\/\""));
        ReadiumReaderActivity.EpubInterfaceAnnotations page =
                (ReadiumReaderActivity.EpubInterfaceAnnotations) web.getJavascriptInterface("LauncherUI");
        page.onPaginationChanged("{\"openPages\":[{\"spineItemPageIndex\":0,\"spineItemPageCount\":3,\"idref\":\"ch1\"}]}");
        TextView pageInfo = (TextView) reader.findViewById(R.id.page_info);
        assertEquals("Page 1 of 3", pageInfo.getText().toString());

        // a tap on the page hides the controls and shows the page buttons; the right one turns the page
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 240, 0));
        StartApp.idle(reader, 400);
        View right = reader.findViewById(R.id.right);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.navigationButtons).getVisibility());
        right.performClick();
        assertEquals("javascript:(function(){ReadiumSDK.reader.openPageRight();})()", web.getLastLoadedUrl());
        page.onPaginationChanged("{\"openPages\":[{\"spineItemPageIndex\":1,\"spineItemPageCount\":3,\"idref\":\"ch1\"}]}");
        assertEquals("Page 2 of 3", pageInfo.getText().toString());
        reader.findViewById(R.id.left).performClick();
        assertEquals("javascript:(function(){ReadiumSDK.reader.openPageLeft();})()", web.getLastLoadedUrl());

        StartApp.save(reader, new File(StartApp.SCREENS, "readium-reader.png"));

        // closing the reader lets go of the server's port
        opened.pause().stop().destroy();
        new ServerSocket(8080, 1, InetAddress.getByName("localhost")).close();
    }

    @Test
    public void aPdfAndAnEpub2FromTheLibraryGoToTheOtherReaders() throws Exception {
        app = (TxtrApplication) RuntimeEnvironment.getApplication();
        putInLibrary("doc2112", "Tide Tables", Document.Format.PDF, "tides.pdf");
        putInLibrary("doc2115", "The Harbour Light", Document.Format.EPUB, "harbour.epub");
        Activity library = openLibrary();

        Intent pdf = Reading.tapCover(library, "doc2112");
        assertEquals("com.brilatec.renderer.READ", pdf.getAction());
        assertEquals("com.brilatec.android.reader.pdf.PdfReaderActivity",
                app.getPackageManager().resolveActivity(pdf, 0).activityInfo.name);

        Intent epub2 = Reading.tapCover(library, "doc2115");
        assertEquals("com.brilatec.renderer.READ", epub2.getAction());
        assertEquals("com.brilatec.android.reader.epub.EpubReaderActivity",
                app.getPackageManager().resolveActivity(epub2, 0).activityInfo.name);
    }
}
