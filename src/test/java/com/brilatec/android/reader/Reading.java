package com.brilatec.android.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.AppServices;
import com.brilatec.android.ContainerActivity;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;
import com.brilatec.entities.json.DocumentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A reader as the user gets it: a book in the library folder, opened from the shelf, taps on the screen. */
public class Reading {

    static final long WAIT_MS = 10000;

    /** Puts a book where a download puts it: the file and its metadata in the local service's folder. */
    public static LocalDocument putLocalBook(TxtrApplication app, DefaultLocalDocument doc, File book) throws Exception {
        File dir = app.getLocalService().getDestinationDirectory();
        dir.mkdirs();
        Files.copy(book.toPath(), new File(dir, app.getLocalService().getLocalFileName(doc)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        DocumentFactory.writeLocalDocumentToJSONFile(doc, new File(dir, doc.getDocumentID() + "-metadata.json"));
        app.getLocalService().reload();
        return (LocalDocument) app.getLocalService().getDocumentById(doc.getDocumentID(), true);
    }

    /**
     * Logs the user in to the store (as the login screen does) and puts the copy of the book in the user's library on
     * the device, as its download does.
     */
    static LocalDocument downloaded(TxtrApplication app, String store, String user, String password, String title,
            File book) throws Exception {
        AppBackend.logIn(app, user, password, store);
        return putLocalBook(app, copyOf(app, title), book);
    }

    /** The local document a download makes of the logged-in user's copy of the book */
    public static DefaultLocalDocument copyOf(TxtrApplication app, String title) throws Exception {
        for (Document online : app.getServerService().getDocumentsFromInbox()) {
            if (online.getTitle().equals(title)) {
                return new DefaultLocalDocument((OnlineDocument) online);
            }
        }
        throw new AssertionError(title + " is not in the library");
    }

    /** harbour.epub with an encryption.xml, as a protected book has */
    public static File encrypted(File target) throws Exception {
        try (ZipFile book = new ZipFile("stubs/books/harbour.epub");
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (Enumeration<? extends ZipEntry> entries = book.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = book.getInputStream(entry)) {
                    in.transferTo(out);
                }
            }
            out.putNextEntry(new ZipEntry("META-INF/encryption.xml"));
            out.write("<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"/>".getBytes());
        }
        return target;
    }

    /** The library shelf, its first-visit tip seen before, bound to the app's Beagle service as Android binds it */
    static ActivityController<ContainerActivity> shelf(TxtrApplication app) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keyShowToolTipOverlayLibraryLoggedIn", false).commit();
        AppServices.bindAsAndroid(app);
        return Robolectric.buildActivity(ContainerActivity.class,
                new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF").setPackage(app.getPackageName())).setup();
    }

    /** Taps the book's cover on the shelf and returns the reader it starts */
    static ReaderActivity read(TxtrApplication app, Activity shelf, String id) throws Exception {
        return start(app, tapCover(shelf, id));
    }

    /** Taps the book's cover on the shelf and returns the intent of the reader it starts */
    public static Intent tapCover(Activity shelf, String id) throws Exception {
        View cover = null;
        for (int i = 0; cover == null && i < 100; i++) {
            StartApp.idle(shelf, 50);
            cover = cover(shelf.getWindow().getDecorView(), id);
        }
        assertNotNull("cover of " + id, cover);
        cover.performClick();
        return nextStarted(shelf);
    }

    /** A cover's tag is its document, then its id once the cover image loads */
    private static View cover(View view, String id) {
        Object tag = view.getTag();
        if (view.getId() == R.id.documentThumbnail
                && id.equals(tag instanceof Document ? ((Document) tag).getDocumentID() : String.valueOf(tag))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cover(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the book as the shelf does (RendererLaunchUtil) and returns the reader once it shows the book. */
    static ReaderActivity open(TxtrApplication app, LocalDocument doc) throws Exception {
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        RendererLaunchUtil.launchRenderer(shelf, app.getLocalService(), doc, null, null, app.getPrivateCategory());
        return start(app, nextStarted(shelf));
    }

    /** Starts the reader an intent resolves to, waits until it shows the book and closes its first-run hint. */
    static ReaderActivity start(TxtrApplication app, Intent intent) throws Exception {
        ReaderActivity reader = (ReaderActivity) StartApp.start(app, intent);
        waitUntilReady(reader);
        ViewGroup hint = (ViewGroup) reader.findViewById(R.id.tooltips_overlay);
        if (hint.getVisibility() == View.VISIBLE && hint.getChildCount() > 0) {
            hint.getChildAt(0).performClick();
            StartApp.idle(reader, 600);
        }
        return reader;
    }

    static void waitUntilReady(ReaderActivity reader) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        do {
            StartApp.idle(reader, 50);
        } while (!(reader.isFinishing() || reader.mPagerAdapter != null && !reader.pageCalculationInProgress
                && !reader.isLoadingDialogShowing()) && System.currentTimeMillis() < end);
        StartApp.idle(reader, 200);
    }

    /** A finger's tap at (x, y) of the view, sent through the window as the screen sends it: the looper runs after the UP only. */
    static void tap(Activity activity, View view, float x, float y) throws Exception {
        touch(activity, view, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, view, MotionEvent.ACTION_UP, x, y);
        StartApp.idle(activity, 20);
    }

    /** Taps the page's next (or previous) zone and waits until the page number shown is the one expected. */
    static void turn(ReaderActivity reader, boolean forward, String expectedPage) throws Exception {
        View pager = reader.findViewById(R.id.viewPager);
        tap(reader, pager, forward ? pager.getWidth() - 10 : 10, pager.getHeight() / 2);
        TextView page = (TextView) reader.findViewById(R.id.navigationPageNumber);
        waitFor(reader, "page " + expectedPage, () -> page.getText().toString().equals(expectedPage)
                && !reader.pageCalculationInProgress);
    }

    /** Taps the middle of the page to show the reader's bars. */
    static void showControls(ReaderActivity reader) throws Exception {
        View pager = reader.findViewById(R.id.viewPager);
        tap(reader, pager, pager.getWidth() / 2, pager.getHeight() / 2);
        waitFor(reader, "the reader's bars", () -> reader.readerControls.getVisibility() == View.VISIBLE);
        StartApp.idle(reader, 400);
    }

    /** A finger held on (x, y) of the view past the long-press time, then lifted */
    static void longPress(Activity activity, View view, float x, float y) throws Exception {
        touch(activity, view, MotionEvent.ACTION_DOWN, x, y);
        long end = SystemClock.uptimeMillis() + ViewConfiguration.getLongPressTimeout() + 100;
        while (SystemClock.uptimeMillis() < end) {
            StartApp.idle(activity, 20);
        }
        touch(activity, view, MotionEvent.ACTION_UP, x, y);
        StartApp.idle(activity, 50);
    }

    /** Two fingers on the view's middle, moved apart from one spacing (px) to another, then lifted */
    static void pinch(Activity activity, View view, float from, float to) throws Exception {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(activity, view, MotionEvent.ACTION_DOWN, x - from / 2, y);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(activity, view, MotionEvent.ACTION_POINTER_DOWN | second, x - from / 2, y, x + from / 2, y);
        for (int step = 1; step <= 5; step++) {
            float spacing = from + (to - from) * step / 5;
            touch(activity, view, MotionEvent.ACTION_MOVE, x - spacing / 2, y, x + spacing / 2, y);
        }
        touch(activity, view, MotionEvent.ACTION_POINTER_UP | second, x - to / 2, y, x + to / 2, y);
        touch(activity, view, MotionEvent.ACTION_UP, x - to / 2, y);
        StartApp.idle(activity, 50);
    }

    /** One finger drawn across the view at height y, from one x to another, in ten moves */
    static void drag(Activity activity, View view, float fromX, float toX, float y) throws Exception {
        touch(activity, view, MotionEvent.ACTION_DOWN, fromX, y);
        for (int step = 1; step <= 10; step++) {
            touch(activity, view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y);
        }
        touch(activity, view, MotionEvent.ACTION_UP, toX, y);
        StartApp.idle(activity, 1000);
    }

    private static long downTime;
    private static long eventTime;

    /**
     * An event of one finger, or of two: xy holds the view's coordinates of each finger. The looper does not run
     * here, so no gesture's timer (a long press) fires between its events; each event comes 10 ms after the last.
     */
    private static void touch(Activity activity, View view, int action, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = eventTime = SystemClock.uptimeMillis();
        } else {
            eventTime = Math.max(SystemClock.uptimeMillis(), eventTime + 10);
        }
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + xy[2 * i];
            coords[i].y = at[1] + xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the looper until the condition holds. */
    static void waitFor(Activity activity, String what, Callable<Boolean> condition) throws Exception {
        assertTrue("waited for " + what, StartApp.until(activity, WAIT_MS, condition));
    }

    static Intent nextStarted(Activity activity) throws Exception {
        Intent next = StartApp.nextStarted(activity);
        assertNotNull(next);
        return next;
    }
}
