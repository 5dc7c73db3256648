/*
 * Stand-in for the native reader library ("renderer"), which is not rebuilt: one open book as a renderer instance
 * holds it. An EPUB's text is laid out on a simple grid (a cell 0.6 x the font size wide, a line 1.25 x high, inside
 * the margins; words wrapped greedily; each spine item starts a new screen). Pages are fixed blocks of PAGE_CHARS
 * characters of a spine item, so a page number does not move with the font size or the screen size. A PDF has one
 * screen per page and no text. Screens are painted as plain pages: page colour, highlights as solid boxes, the text
 * lines drawn simply.
 */
package renderer.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class BookDocument {

    static final int PAGE_CHARS = 1024;
    static final int PAGE_COLOUR = Color.WHITE;
    static final int TEXT_COLOUR = Color.BLACK;
    static final int HIGHLIGHT_COLOUR = 0xFFFFD54F;

    interface TocSink {
        void entry(int level, String title, String bookmark, int page0);
    }

    /** returns false to stop the search */
    interface SearchSink {
        boolean hit(int index, String screenText, int page1);
    }

    interface LinkSink {
        void link(int index, RectF box, String target);
    }

    /** A text cursor between two characters of a spine item; it may step one place past either end */
    final class Cursor {
        private final int spine;
        private final int length;
        private int pos;

        private Cursor(Loc at) {
            spine = at.spine;
            length = text(spine).length();
            pos = Math.max(0, Math.min(at.offset, length));
        }

        /** the character after the cursor, then steps over it; "" at the end */
        String next() {
            if (pos < 0 || pos >= length) {
                pos = pos < 0 ? 0 : length + 1;
                return "";
            }
            return String.valueOf(text(spine).charAt(pos++));
        }

        /** the character before the cursor, then steps back over it; "" at the start */
        String previous() {
            if (pos <= 0 || pos > length) {
                pos = pos > length ? length : -1;
                return "";
            }
            return String.valueOf(text(spine).charAt(--pos));
        }

        Loc location() {
            return new Loc(spine, Math.max(0, Math.min(pos, length)));
        }
    }

    private static final class Screen {
        final int spine;
        final List<int[]> lines; // [start, end) of each line in the spine item's text
        int start;
        int end;

        Screen(int spine, List<int[]> lines, int start) {
            this.spine = spine;
            this.lines = lines;
            this.start = start;
        }
    }

    private final EpubBook epub; // null for a PDF
    private final PdfBook pdf; // null for an EPUB
    private final String name;
    private int screenWidth;
    private int screenHeight;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int fontSize = 16;
    private final List<Screen> screens = new ArrayList<>();
    private int current;
    private int[] firstPage;
    private int pageCount;
    private final List<Loc[]> highlights = new ArrayList<>();

    static BookDocument open(String path, String mimeType, int width, int height) throws OpenError {
        File file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
        if ("application/pdf".equals(mimeType)) {
            return new BookDocument(null, PdfBook.open(file), file.getName(), width, height);
        } else if ("application/epub+zip".equals(mimeType)) {
            return new BookDocument(EpubBook.open(file), null, file.getName(), width, height);
        }
        throw new OpenError(OpenError.OPEN_FAILED, "cannot read " + mimeType);
    }

    private BookDocument(EpubBook epub, PdfBook pdf, String name, int width, int height) {
        this.epub = epub;
        this.pdf = pdf;
        this.name = name;
        screenWidth = width;
        screenHeight = height;
        if (pdf != null) {
            pageCount = pdf.pageCount;
            for (int page = 0; page < pageCount; page++) {
                screens.add(new Screen(page, new ArrayList<int[]>(), 0));
            }
        } else {
            firstPage = new int[epub.texts.size()];
            for (int spine = 0; spine < firstPage.length; spine++) {
                firstPage[spine] = pageCount;
                pageCount += Math.max(1, (text(spine).length() + PAGE_CHARS - 1) / PAGE_CHARS);
            }
            layout();
        }
    }

    // layout ////////////////////////////////////////////////////////////////

    synchronized void setScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        layout();
    }

    synchronized void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        layout();
    }

    synchronized void setFontSize(int pixels) {
        if (pixels > 0) {
            fontSize = pixels;
            layout();
        }
    }

    /** {left, right, bottom, top}: the page for a PDF (points), the screen for an EPUB */
    synchronized float[] naturalSize() {
        return pdf != null ? new float[] {0, pdf.width, 0, pdf.height} : new float[] {0, screenWidth, 0, screenHeight};
    }

    int naturalWidth() {
        return pdf != null ? pdf.width : screenWidth;
    }

    int naturalHeight() {
        return pdf != null ? pdf.height : screenHeight;
    }

    private int cellWidth() {
        return Math.max(1, Math.round(fontSize * 0.6f));
    }

    private int lineHeight() {
        return Math.max(1, Math.round(fontSize * 1.25f));
    }

    /** Lays the text out again; the screen shown is the one holding the start of the screen shown before */
    private void layout() {
        if (epub == null) {
            return;
        }
        Loc keep = screens.isEmpty() ? new Loc(0, 0) : screenStart();
        screens.clear();
        int columns = Math.max(1, (screenWidth - marginLeft - marginRight) / cellWidth());
        int rows = Math.max(1, (screenHeight - marginTop - marginBottom) / lineHeight());
        for (int spine = 0; spine < epub.texts.size(); spine++) {
            List<int[]> lines = wrap(text(spine), columns);
            for (int i = 0; i < lines.size(); i += rows) {
                screens.add(new Screen(spine, lines.subList(i, Math.min(i + rows, lines.size())),
                        i == 0 ? 0 : lines.get(i)[0]));
            }
        }
        for (int i = 0; i < screens.size(); i++) {
            Screen screen = screens.get(i);
            boolean more = i + 1 < screens.size() && screens.get(i + 1).spine == screen.spine;
            screen.end = more ? screens.get(i + 1).start : text(screen.spine).length();
        }
        current = screenOf(keep);
    }

    /** Lines of at most "columns" characters, broken after words, a new line for each paragraph */
    private static List<int[]> wrap(String text, int columns) {
        List<int[]> lines = new ArrayList<>();
        int paragraph = 0;
        while (true) {
            int end = text.indexOf('\n', paragraph);
            end = end < 0 ? text.length() : end;
            int start = paragraph;
            if (start == end) {
                lines.add(new int[] {start, start});
            }
            while (start < end) {
                int stop = Math.min(start + columns, end);
                if (stop < end) {
                    int space = text.lastIndexOf(' ', stop);
                    stop = space > start ? space : stop;
                }
                lines.add(new int[] {start, stop});
                start = stop;
                while (start < end && text.charAt(start) == ' ') {
                    start++;
                }
            }
            if (end == text.length()) {
                return lines;
            }
            paragraph = end + 1;
        }
    }

    private String text(int spine) {
        return epub.texts.get(spine);
    }

    private int screenOf(Loc at) {
        int spine = Math.max(0, Math.min(at.spine, epub.texts.size() - 1));
        int found = 0;
        for (int i = 0; i < screens.size(); i++) {
            Screen screen = screens.get(i);
            if (screen.spine < spine || (screen.spine == spine && screen.start <= at.offset)) {
                found = i;
            }
        }
        return found;
    }

    private int pageOf(Loc at) {
        int pages = (at.spine + 1 < firstPage.length ? firstPage[at.spine + 1] : pageCount) - firstPage[at.spine];
        return firstPage[at.spine] + Math.min(at.offset / PAGE_CHARS, pages - 1);
    }

    // pages and screens ////////////////////////////////////////////////////

    synchronized int pageCount() {
        return pageCount;
    }

    /** 1-based: the page holding the start of the screen */
    synchronized int pageNumber() {
        return pdf != null ? current + 1 : pageOf(screenStart()) + 1;
    }

    /** 0-based */
    synchronized void goToPage(int page0) {
        int page = Math.max(0, Math.min(page0, pageCount - 1));
        if (pdf != null) {
            current = page;
            return;
        }
        int spine = 0;
        while (spine + 1 < firstPage.length && firstPage[spine + 1] <= page) {
            spine++;
        }
        current = screenOf(new Loc(spine, (page - firstPage[spine]) * PAGE_CHARS));
    }

    synchronized boolean next() {
        if (current + 1 < screens.size()) {
            current++;
            return true;
        }
        return false;
    }

    synchronized boolean previous() {
        if (current > 0) {
            current--;
            return true;
        }
        return false;
    }

    // locations ////////////////////////////////////////////////////////////

    /** The location string of the current screen; a PDF's is its 1-based page number */
    synchronized String bookmark() {
        return pdf != null ? String.valueOf(current + 1) : screenStart().toString();
    }

    /** Strings that are no location (or page number for a PDF) are ignored */
    synchronized void goTo(String bookmark) {
        if (pdf != null) {
            try {
                goToPage(Integer.parseInt(bookmark.trim()) - 1);
            } catch (RuntimeException e) {
                // not a page number
            }
            return;
        }
        Loc at = Loc.parse(bookmark);
        if (at != null && at.spine < epub.texts.size()) {
            current = screenOf(at);
        }
    }

    /** 0 when the location lies on the current screen, -1 before it, 1 after it */
    synchronized int isOnScreen(String bookmark) {
        if (pdf != null) {
            try {
                return Integer.signum(Integer.parseInt(bookmark.trim()) - 1 - current);
            } catch (RuntimeException e) {
                return -1;
            }
        }
        Loc at = Loc.parse(bookmark);
        if (at == null) {
            return -1;
        }
        Screen screen = screens.get(current);
        if (at.spine != screen.spine) {
            return Integer.signum(at.spine - screen.spine);
        }
        boolean lastOfSpine = screen.end == text(screen.spine).length();
        return at.offset < screen.start ? -1 : at.offset < screen.end || (lastOfSpine && at.offset == screen.end) ? 0 : 1;
    }

    synchronized Loc screenStart() {
        Screen screen = screens.get(current);
        return pdf != null ? null : new Loc(screen.spine, screen.start);
    }

    synchronized Loc screenEnd() {
        Screen screen = screens.get(current);
        return pdf != null ? null : new Loc(screen.spine, screen.end);
    }

    Loc beginning() {
        return pdf != null ? null : new Loc(0, 0);
    }

    Loc end() {
        return pdf != null ? null : new Loc(epub.texts.size() - 1, text(epub.texts.size() - 1).length());
    }

    Cursor cursor(Loc at) {
        return pdf != null || at == null || at.spine >= epub.texts.size() ? null : new Cursor(at);
    }

    // text /////////////////////////////////////////////////////////////////

    /** null for a PDF */
    synchronized String screenText() {
        Screen screen = screens.get(current);
        return pdf != null ? null : text(screen.spine).substring(screen.start, screen.end);
    }

    /** The text of [start, end); spine items are joined by a line break */
    synchronized String textBetween(Loc start, Loc end) {
        if (pdf != null || start == null || end == null || start.compareTo(end) >= 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int spine = start.spine; spine <= end.spine && spine < epub.texts.size(); spine++) {
            String text = text(spine);
            int from = spine == start.spine ? Math.min(start.offset, text.length()) : 0;
            int to = spine == end.spine ? Math.min(end.offset, text.length()) : text.length();
            out.append(spine == start.spine ? "" : "\n").append(text, from, Math.max(from, to));
        }
        return out.toString();
    }

    /** The location of the character at (x, y) of the current screen, null where there is none */
    synchronized Loc hitTest(double x, double y) {
        if (pdf != null) {
            return null;
        }
        Screen screen = screens.get(current);
        int row = (int) Math.floor((y - marginTop) / lineHeight());
        int column = (int) Math.floor((x - marginLeft) / cellWidth());
        if (row < 0 || row >= screen.lines.size() || column < 0) {
            return null;
        }
        int[] line = screen.lines.get(row);
        return column < line[1] - line[0] ? new Loc(screen.spine, line[0] + column) : null;
    }

    /** One box per line of the current screen that [start, end) covers, in screen pixels */
    synchronized List<RectF> boxes(Loc start, Loc end) {
        List<RectF> boxes = new ArrayList<>();
        if (pdf != null || start == null || end == null) {
            return boxes;
        }
        Screen screen = screens.get(current);
        int from = start.spine < screen.spine ? 0 : start.spine > screen.spine ? Integer.MAX_VALUE : start.offset;
        int to = end.spine > screen.spine ? Integer.MAX_VALUE : end.spine < screen.spine ? -1 : end.offset;
        for (int row = 0; row < screen.lines.size(); row++) {
            int[] line = screen.lines.get(row);
            int s = Math.max(from, line[0]);
            int e = Math.min(to, line[1]);
            if (s < e) {
                boxes.add(new RectF(marginLeft + (s - line[0]) * cellWidth(), marginTop + row * lineHeight(),
                        marginLeft + (e - line[0]) * cellWidth(), marginTop + (row + 1) * lineHeight()));
            }
        }
        return boxes;
    }

    /** Every place of the term (ignoring case) in reading order, with the text of the screen and the page it is on */
    synchronized void search(String term, SearchSink sink) {
        if (pdf != null || term == null || term.isEmpty()) {
            return;
        }
        String wanted = term.toLowerCase(Locale.ROOT);
        int index = 0;
        for (int spine = 0; spine < epub.texts.size(); spine++) {
            String text = text(spine).toLowerCase(Locale.ROOT);
            for (int at = text.indexOf(wanted); at >= 0; at = text.indexOf(wanted, at + wanted.length())) {
                Loc hit = new Loc(spine, at);
                Screen screen = screens.get(screenOf(hit));
                if (!sink.hit(index++, text(spine).substring(screen.start, screen.end), pageOf(hit) + 1)) {
                    return;
                }
            }
        }
    }

    /** A root entry (the book, level 0, page 0) first, then the book's table of contents */
    synchronized void toc(TocSink sink) {
        if (pdf != null) {
            sink.entry(0, name, "1", 0);
            return;
        }
        sink.entry(0, epub.title, new Loc(0, 0).toString(), 0);
        for (EpubBook.TocItem item : epub.toc) {
            sink.entry(item.level, item.title, item.target.toString(), pageOf(item.target));
        }
    }

    /** The links of the current screen, a box for each line: targets are location strings or outside urls */
    synchronized void links(LinkSink sink) {
        if (pdf != null) {
            return;
        }
        int spine = screens.get(current).spine;
        for (int i = 0; i < epub.links.size(); i++) {
            EpubBook.Link link = epub.links.get(i);
            if (link.spine == spine) {
                for (RectF box : boxes(new Loc(spine, link.start), new Loc(spine, link.end))) {
                    sink.link(i, box, link.target != null ? link.target.toString() : link.url);
                }
            }
        }
    }

    // highlights ///////////////////////////////////////////////////////////

    /** Keeps highlights in reading order; returns the index of the new one, -1 for a range that is none */
    synchronized int addHighlight(Loc start, Loc end) {
        if (pdf != null || start == null || end == null || start.compareTo(end) >= 0) {
            return -1;
        }
        int index = 0;
        while (index < highlights.size() && compare(highlights.get(index), start, end) <= 0) {
            index++;
        }
        highlights.add(index, new Loc[] {start, end});
        return index;
    }

    synchronized void removeHighlight(int index) {
        if (index >= 0 && index < highlights.size()) {
            highlights.remove(index);
        }
    }

    private static int compare(Loc[] highlight, Loc start, Loc end) {
        int c = highlight[0].compareTo(start);
        return c != 0 ? c : highlight[1].compareTo(end);
    }

    // painting /////////////////////////////////////////////////////////////

    synchronized void paint(Bitmap bitmap) {
        bitmap.eraseColor(PAGE_COLOUR);
        if (pdf != null) {
            return;
        }
        for (Loc[] highlight : highlights) {
            for (RectF box : boxes(highlight[0], highlight[1])) {
                fill(bitmap, box, HIGHLIGHT_COLOUR);
            }
        }
        Screen screen = screens.get(current);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(fontSize);
        paint.setColor(TEXT_COLOUR);
        Canvas canvas = new Canvas(bitmap);
        String text = text(screen.spine);
        for (int row = 0; row < screen.lines.size(); row++) {
            int[] line = screen.lines.get(row);
            for (int at = line[0]; at < line[1]; at++) {
                canvas.drawText(text, at, at + 1, marginLeft + (at - line[0]) * cellWidth(),
                        marginTop + row * lineHeight() + fontSize, paint);
            }
        }
    }

    private static void fill(Bitmap bitmap, RectF box, int colour) {
        int left = Math.max(0, (int) Math.floor(box.left));
        int top = Math.max(0, (int) Math.floor(box.top));
        int right = Math.min(bitmap.getWidth(), (int) Math.ceil(box.right));
        int bottom = Math.min(bitmap.getHeight(), (int) Math.ceil(box.bottom));
        if (left < right && top < bottom) {
            int[] pixels = new int[(right - left) * (bottom - top)];
            Arrays.fill(pixels, colour);
            bitmap.setPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
        }
    }
}
