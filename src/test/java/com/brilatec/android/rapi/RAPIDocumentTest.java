package com.brilatec.android.rapi;

import static org.junit.Assert.assertEquals;

import com.brilatec.android.reader.Reading;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * RAPIDocument's errors, which BeagleServiceImpl's transfer reads: books that do not open.
 */
@RunWith(RobolectricTestRunner.class)
public class RAPIDocumentTest {

	@Test
	public void booksThatDoNotOpenAreReportedAsErrorsAndDrmErrors() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		RAPIDocument document = new RAPIDocument();
		File broken = new File(cache, "broken.epub");
		Files.write(broken.toPath(), "not a book".getBytes());
		assertEquals(RAPIDocument.ERROR, document.initialize(broken.getPath(), "application/epub+zip", 600, 790));
		File locked = Reading.encrypted(new File(cache, "locked.epub"));
		assertEquals(RAPIDocument.DRM_ERROR, document.initialize(locked.getPath(), "application/epub+zip", 600, 790));
		assertEquals(RAPIDocument.ERROR, document.initialize(broken.getPath(), "text/plain", 600, 790));
	}
}
