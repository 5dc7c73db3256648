package com.brilatec.android.rapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renderer.impl.RendererFactory;
import renderer.service.Renderer;

/**
 * RAPIDocument as BeagleServiceImpl's transfer drives it: open at 600x790, then one bitmap per screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RAPIDocumentTest {

	private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

	@Test
	public void rendersABookScreenByScreen() {
		// the reader's renderer stays open meanwhile
		RendererFactory.init(cache, cache);
		Renderer reading = RendererFactory.getNewPDFRenderer(new File("stubs/books/tides.pdf"), 600, 800);

		RAPIDocument document = new RAPIDocument();
		document.setDRM("", "", "device", "key", null, "");
		assertEquals(RAPIDocument.OK, document.initialize("file://" + new File("stubs/books/harbour.epub")
				.getAbsolutePath(), "application/epub+zip", 600, 790));
		document.setReFlow(true);
		document.setMonochrome(true);
		document.setScreenSize(600, 790);
		document.setFontSize(40);
		assertEquals(3, document.getPageCount());
		int screens = 0;
		do {
			Bitmap screen = document.getCurrentScreenBitmap();
			assertEquals(Bitmap.Config.ARGB_8888, screen.getConfig());
			assertEquals(600, screen.getWidth());
			assertEquals(790, screen.getHeight());
			screens++;
		} while (document.nextScreen());
		assertTrue(screens >= 3);
		assertEquals(3, document.getPageNumberForScreen());
		// a resumed transfer starts again at its screen
		document.navigateToScreen(2);
		assertFalse(document.getPageNumberForScreen() > 2);
		document.navigateToScreen(screens);
		assertFalse(document.nextScreen());
		document.shutdown();

		assertEquals(3, reading.getPageCount());
		assertNotNull(reading.getCurrentScreen(false));
	}

	@Test
	public void aPdfPageAtAScaleAndTheErrorsOfBooksThatDoNotOpen() throws Exception {
		RAPIDocument document = new RAPIDocument();
		assertEquals(RAPIDocument.OK, document.initialize(new File("stubs/books/tides.pdf").getAbsolutePath(),
				"application/pdf", 600, 790));
		document.setReFlow(true);
		document.setScale(0.5);
		assertEquals(306, document.getCurrentScreenBitmap().getWidth());
		assertTrue(document.nextScreen());
		assertEquals(2, document.getPageNumberForScreen());

		File broken = new File(cache, "broken.epub");
		Files.write(broken.toPath(), "not a book".getBytes());
		assertEquals(RAPIDocument.ERROR, document.initialize(broken.getPath(), "application/epub+zip", 600, 790));
		File locked = com.brilatec.android.reader.Reading.encrypted(new File(cache, "locked.epub"));
		assertEquals(RAPIDocument.DRM_ERROR, document.initialize(locked.getPath(), "application/epub+zip", 600, 790));
		assertEquals(RAPIDocument.ERROR, document.initialize(broken.getPath(), "text/plain", 600, 790));
	}
}
