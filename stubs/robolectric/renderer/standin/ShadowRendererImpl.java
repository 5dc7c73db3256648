/*
 * Stand-in for the native reader library ("renderer", System.loadLibrary in renderer.impl.RMSDKLoader), which is not
 * rebuilt: the natives of renderer.impl.RendererImpl, the base of the EPUB and PDF renderers, computed by a
 * BookDocument from the book file, with the callbacks the Java side expects (tocCallback, searchCallback,
 * linkInfoCallback). Natives not written here (reflow, monochrome, page numbers, clean-up, navigation matrix...) keep
 * Robolectric's default: they do nothing. Registered for all tests in src/test/resources/robolectric.properties.
 */
package renderer.standin;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "renderer.impl.RendererImpl", isInAndroidSdk = false)
public class ShadowRendererImpl {

    @RealObject
    private Object renderer;

    BookDocument document;

    /** 0 = opened, else an OpenError code */
    @Implementation
    protected int init(String path, String mimeType, double width, double height) {
        try {
            document = BookDocument.open(path, mimeType, (int) width, (int) height);
            return 0;
        } catch (OpenError e) {
            return e.code;
        }
    }

    /** No activation, user key or loan token can open an encrypted book here */
    @Implementation
    protected int init2(String path, String mimeType, double width, double height, String activation,
            String userKey, String loanToken, Object drmManager) {
        return init(path, mimeType, width, height);
    }

    @Implementation
    protected void setScreen(int width, int height) {
        document.setScreen(width, height);
    }

    /** As the readers pass them: margin_top_bottom above and below, the page margin at the sides */
    @Implementation
    protected void setMargins(int top, int left, int bottom, int right) {
        document.setMargins(left, top, right, bottom);
    }

    @Implementation
    protected float[] getNaturalSizeNative() {
        return document.naturalSize();
    }

    @Implementation
    protected int getPageCount() {
        return document.pageCount();
    }

    @Implementation
    protected int getPageNumberForScreen() {
        return document.pageNumber();
    }

    @Implementation
    protected void navigateToPage(int page0) {
        document.goToPage(page0);
    }

    @Implementation
    protected int nextScreenWithResult() {
        return document.next() ? 1 : 0;
    }

    @Implementation
    protected int previousScreenWithResult() {
        return document.previous() ? 1 : 0;
    }

    @Implementation
    protected String getBookmark() {
        return document.bookmark();
    }

    @Implementation
    protected void goToBookmark(String bookmark) {
        document.goTo(bookmark);
    }

    @Implementation
    protected int isBookmarkInScreen(String bookmark) {
        return document.isOnScreen(bookmark);
    }

    @Implementation
    protected String getText() {
        return document.screenText();
    }

    @Implementation
    protected void paintCurrentScreen(Bitmap bitmap) {
        document.paint(bitmap);
    }

    @Implementation
    protected void dumpToc() {
        document.toc(new BookDocument.TocSink() {
            @Override
            public void entry(int level, String title, String bookmark, int page0) {
                call("tocCallback", ClassParameter.from(int.class, level), ClassParameter.from(String.class, title),
                        ClassParameter.from(String.class, bookmark), ClassParameter.from(int.class, page0));
            }
        });
    }

    @Implementation
    protected void search(String text, int direction) {
        document.search(text, new BookDocument.SearchSink() {
            @Override
            public boolean hit(int index, String screenText, int page1) {
                Integer more = call("searchCallback", ClassParameter.from(int.class, index),
                        ClassParameter.from(String.class, screenText), ClassParameter.from(int.class, page1));
                return more != 0;
            }
        });
    }

    /** linkInfoCallback keeps its 2nd to 5th arguments as x, y, x max, y max */
    @Implementation
    protected void getLinkInfo() {
        document.links(new BookDocument.LinkSink() {
            @Override
            public void link(int index, RectF box, String target) {
                call("linkInfoCallback", ClassParameter.from(int.class, index),
                        ClassParameter.from(double.class, (double) box.left),
                        ClassParameter.from(double.class, (double) box.top),
                        ClassParameter.from(double.class, (double) box.right),
                        ClassParameter.from(double.class, (double) box.bottom),
                        ClassParameter.from(String.class, target));
            }
        });
    }

    // locations, text and highlights (EPUB) ///////////////////////////////////

    @Implementation
    protected static long getLocationFromBookmarkNative(String bookmark) {
        return Handles.put(Loc.parse(bookmark));
    }

    @Implementation
    protected long hitTestNative(double x, double y, int flags) {
        return Handles.put(document.hitTest(x, y));
    }

    @Implementation
    protected long getStartOfCurrentScreenNative() {
        return Handles.put(document.screenStart());
    }

    @Implementation
    protected long getEndOfCurrentScreenNative() {
        return Handles.put(document.screenEnd());
    }

    @Implementation
    protected long getCurrentLocationNative() {
        return Handles.put(document.screenStart());
    }

    @Implementation
    protected long getBeginningLocationNative() {
        return Handles.put(document.beginning());
    }

    @Implementation
    protected long getEndLocationNative() {
        return Handles.put(document.end());
    }

    @Implementation
    protected long getContentIteratorNative(long location) {
        return Handles.put(document.cursor(Handles.get(location, Loc.class)));
    }

    @Implementation
    protected long getRangeInfoNative(long start, long end) {
        return Handles.put(document.boxes(Handles.get(start, Loc.class), Handles.get(end, Loc.class)));
    }

    @Implementation
    protected String getTextAtLocationNative(String start, String end) {
        return document.textBetween(Loc.parse(start), Loc.parse(end));
    }

    @Implementation
    protected int addHighlightNative(String start, String end) {
        return document.addHighlight(Loc.parse(start), Loc.parse(end));
    }

    @Implementation
    protected int addHighlightWithColorNative(String start, String end, int color) {
        return document.addHighlight(Loc.parse(start), Loc.parse(end));
    }

    @Implementation
    protected void removeHighlightNative(int index) {
        document.removeHighlight(index);
    }

    private <T> T call(String method, ClassParameter<?>... arguments) {
        return ReflectionHelpers.callInstanceMethod(renderer, method, arguments);
    }
}
