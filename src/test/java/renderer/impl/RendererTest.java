package renderer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.brilatec.android.reader.util.textselection.ContentIterator;
import com.brilatec.android.reader.util.textselection.ContentIteratorFlags;
import com.brilatec.android.reader.util.textselection.HitTestFlags;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.entities.Document;
import com.brilatec.entities.generic.DefaultOnlineDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renderer.service.EPUBRenderer;
import renderer.service.PDFRenderer;
import renderer.service.Renderer;

/**
 * The renderer as the reader screens call it, over the stand-in of the native library (stubs/robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

	static final File HARBOUR = new File("stubs/books/harbour.epub");
	static final File GARDEN = new File("stubs/books/garden.epub");
	static final File TIDES = new File("stubs/books/tides.pdf");

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		RendererFactory.init(context.getCacheDir(), context.getDir("resources", Context.MODE_PRIVATE));
	}

	@Test
	public void tableOfContentsListsTheBookThenItsChapters() {
		Renderer renderer = RendererFactory.getNewEPUBRenderer(HARBOUR, 320, 480);
		List<Renderer.TocEntry> toc = renderer.getToc();
		assertEquals("[0 The Harbour Light 1, 1 Chapter 1: The Storm 1, 1 Chapter 2: The Boats 2, "
				+ "1 Chapter 3: Morning 3]", entries(toc));
		renderer.navigateToBookmark(toc.get(2).bookmark);
		assertEquals(2, renderer.getCurrentPageNumber());
		assertTrue(renderer.getCurrentScreenText().startsWith("Chapter 2: The Boats\nOne by one"));

		// EPUB 3: from the nav document
		assertEquals("[0 A Year in the Garden 1, 1 Spring 1, 1 Summer 2, 1 Autumn 3]",
				entries(RendererFactory.getNewEPUBRenderer(GARDEN, 320, 480).getToc()));
	}

	private static String entries(List<Renderer.TocEntry> toc) {
		List<String> entries = new ArrayList<>();
		for (Renderer.TocEntry entry : toc) {
			entries.add(entry.level + " " + entry.name + " " + entry.pageNumber);
		}
		return entries.toString();
	}

	@Test
	public void searchFindsEveryHitWithItsPageAndChapter() {
		EPUBRenderer renderer = RendererFactory.getNewEPUBRenderer(HARBOUR, 600, 800);
		renderer.setScreenSize(600, 800);
		renderer.getToc();
		// as InBookSearchActivity: small font while searching
		renderer.setFontSize(10f);
		renderer.searchFor("boats", null);
		renderer.setFontSize(23f);
		List<Renderer.SearchResult> results = renderer.getSearchResults();
		// ignoring case: chapter 1's text, chapter 2's heading and text
		assertEquals(3, results.size());
		assertEquals(1, results.get(0).page);
		assertEquals(2, results.get(1).page);
		assertEquals(2, results.get(2).page);
		assertTrue(results.get(0).contextSentence.contains("before the boats were home"));
		assertTrue(results.get(2).contextSentence.contains("the boats turned"));
		assertEquals("Chapter 2: The Boats", results.get(2).getToc().name);

		renderer.navigateToSearchResult(2);
		assertEquals(2, renderer.getCurrentPageNumber());
		assertTrue(renderer.getCurrentScreenText().contains("the boats turned"));

		assertEquals(1, renderer.searchForToc("boats").size());
		renderer.searchFor("lighthouse");
		assertTrue(renderer.getSearchResults().isEmpty());
	}

	@Test
	public void screensTurnAndABookmarkLeadsBack() {
		EPUBRenderer renderer = RendererFactory.getNewEPUBRenderer(HARBOUR, 200, 150);
		renderer.setScreenSize(200, 150);
		renderer.setFontSize(16f);
		assertEquals(3, renderer.getPageCount());
		renderer.cacheScreens();
		assertEquals(3, renderer.getScreensNumber());
		assertEquals(200, renderer.getCachedScreen(0).getWidth());
		assertEquals(150, renderer.getCachedScreen(0).getHeight());

		// more screens than pages on this small screen; pages go up to the last
		renderer.moveToNextScreen();
		String bookmark = renderer.getBookmarkForCurrentScreen();
		String text = renderer.getCurrentScreenText();
		assertEquals(1, renderer.getCurrentPageNumber());
		int screens = 2;
		while (renderer.isNextScreenAvailable()) {
			renderer.moveToNextScreen();
			screens++;
		}
		assertTrue(screens > 3);
		assertEquals(3, renderer.getCurrentPageNumber());
		assertFalse(renderer.moveToNextScreen());

		assertFalse(renderer.isBookmarkWithinCurrentScreen(bookmark));
		renderer.navigateToBookmark(bookmark);
		assertTrue(renderer.isBookmarkWithinCurrentScreen(bookmark));
		assertEquals(text, renderer.getCurrentScreenText());
		// laid out again for another font size, the same place stays on screen
		renderer.setFontSize(24f);
		assertTrue(renderer.isBookmarkWithinCurrentScreen(bookmark));
		renderer.navigateToPageNumber(2);
		assertEquals(2, renderer.getCurrentPageNumber());
		renderer.navigateToBookmark("not a location");
		assertEquals(2, renderer.getCurrentPageNumber());
	}

	@Test
	public void aSelectedWordIsHighlightedInReadingOrder() throws Exception {
		EPUBRenderer renderer = RendererFactory.getNewEPUBRenderer(HARBOUR, 600, 800);
		renderer.setScreenSize(600, 800);
		String[] boats = word(renderer, "boats");
		assertEquals("boats", renderer.getTextAtLocation(boats[0], boats[1]));
		List<RectF> boxes = renderer.getTextBoxes(boats[0], boats[1], false);
		assertEquals(1, boxes.size());
		RectF box = boxes.get(0);

		// a touch on the word finds it again, as ReaderActivity.getSingleWord does
		String touched = renderer.getStringAtCoordinates(box.centerX(), box.centerY(), HitTestFlags.NONE);
		ContentIterator backward = renderer.getContentIterator(renderer.getLocationFromBookmark(touched));
		while (Character.isLetterOrDigit(backward.previous(ContentIteratorFlags.NONE).charAt(0))) {
			// to the space before the word
		}
		backward.next(ContentIteratorFlags.NONE);
		assertEquals(boats[0], backward.getCurrentLocation().getBookmark());
		assertEquals(null, renderer.getStringAtCoordinates(599, 799, HitTestFlags.NONE));

		int x = (int) box.left + 1;
		int y = (int) box.top + 1;
		assertEquals(Color.WHITE, renderer.getCurrentScreen(false).getPixel(x, y));
		assertEquals(0, renderer.addHighlight(highlight(boats)));
		Bitmap highlighted = renderer.getCurrentScreen(false);
		assertNotEquals(Color.WHITE, highlighted.getPixel(x, y));
		// an earlier word goes before it, a later one after it
		assertEquals(0, renderer.addHighlight(highlight(word(renderer, "storm"))));
		assertEquals(2, renderer.addHighlight(highlight(word(renderer, "lamp"))));

		renderer.removeHighlight(1);
		assertEquals(Color.WHITE, renderer.getCurrentScreen(false).getPixel(x, y));
	}

	@Test
	public void aPdfHasItsPagesAndPageSize() {
		PDFRenderer renderer = RendererFactory.getNewPDFRenderer(TIDES, 600, 800);
		renderer.setScreenSize(600, 800);
		assertEquals(3, renderer.getPageCount());
		assertEquals(612, renderer.getNaturalWidth());
		assertEquals(792, renderer.getNaturalHeight());
		assertEquals(new RectF(0, 0, 612, 792), renderer.getNaturalSize());
		renderer.setScaling(0.5);
		Bitmap page = renderer.getCurrentScreen(false);
		assertEquals(306, page.getWidth());
		assertEquals(396, page.getHeight());
		assertEquals(Color.WHITE, page.getPixel(150, 200));

		renderer.navigateToBookmark("3");
		assertEquals(3, renderer.getCurrentPageNumber());
		assertEquals("3", renderer.getBookmarkForCurrentScreen());
		assertFalse(renderer.isNextScreenAvailable());
		assertEquals(1, renderer.getToc().size());
		renderer.searchFor("Tide");
		assertTrue(renderer.getSearchResults().isEmpty());
	}

	@Test
	public void booksThatCannotBeReadDoNotOpen() throws Exception {
		File broken = new File(context.getCacheDir(), "broken.epub");
		Files.write(broken.toPath(), "not a book".getBytes());
		File locked = encrypted(new File(context.getCacheDir(), "locked.epub"));
		for (File book : new File[] {broken, locked}) {
			try {
				RendererFactory.getNewEPUBRenderer(book, 320, 480);
				fail(book.getName());
			} catch (IllegalArgumentException e) {
				// ReaderActivity.initializeRenderer's error path
			}
			try {
				RendererFactory.getNewEPUBRendererForProtectedDocument(book, 320, 480,
						"<activationInfo xmlns=\"http://ns.adobe.com/adept\"></activationInfo>", "device", "dXNlcg==",
						new DRMManagerImpl(context));
				fail(book.getName());
			} catch (IllegalArgumentException e) {
				// the same for a protected open
			}
		}
		// a PDF name does not make a PDF
		try {
			RendererFactory.getNewPDFRenderer(HARBOUR, 320, 480);
			fail();
		} catch (IllegalArgumentException e) {
			// not a PDF
		}
	}

	@Test
	public void drmActivationAndFulfilmentAreRefused() {
		DRMManagerImpl drm = new DRMManagerImpl(context);
		try {
			drm.activateDevice("reader@example.org", "secret", "device", "key");
			fail();
		} catch (DRMManager.DRMException e) {
			assertEquals(DRMManager.DRMException.Reason.UNKNOWN, e.getReason());
		}
		try {
			drm.fulfillDocument("<activationInfo/>", "device", "key", "<fulfillmentToken/>", "temp", "data",
					"file", null, new DefaultOnlineDocument());
			fail();
		} catch (DRMManager.DRMException e) {
			assertEquals(DRMManager.DRMException.Reason.UNKNOWN, e.getReason());
		}
	}

	/** Start and end location of the first place of the word on the current screen */
	private static String[] word(Renderer renderer, String word) throws Exception {
		int at = renderer.getCurrentScreenText().indexOf(word);
		ContentIterator iterator = renderer.getContentIterator(
				renderer.getLocationFromBookmark(renderer.getStartOfCurrentScreen()));
		for (int i = 0; i < at; i++) {
			iterator.next(ContentIteratorFlags.NONE);
		}
		String start = iterator.getCurrentLocation().getBookmark();
		for (int i = 0; i < word.length(); i++) {
			iterator.next(ContentIteratorFlags.NONE);
		}
		return new String[] {start, iterator.getCurrentLocation().getBookmark()};
	}

	private static Document.Highlight highlight(String[] range) {
		return new Document.Highlight("note", range[0] + range[1], range[0], range[1], null, null, 0);
	}

	/** harbour.epub with an encryption.xml, as a protected book has */
	public static File encrypted(File target) throws Exception {
		try (ZipFile book = new ZipFile(HARBOUR);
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
}
