package com.brilatec.android.readium.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.Package;
import org.robolectric.RobolectricTestRunner;

/**
 * Error paths under the EPUB3 job (ReadiumReaderJobTest): the resource server's misses and a second
 * server on its port, a pagination report without pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadiumReaderPartsTest {

	private static int status(int port, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + path).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void epubServerAnswersAMissWith404AndASecondServerOnItsPortTakesOver() throws Exception {
		Package book = EPub3.openBook(new File("stubs/books/garden.epub").getAbsolutePath()).getDefaultPackage();
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		new EpubServer("localhost", port, book, true).startServer();
		assertEquals(404, status(port, "OEBPS/missing.xhtml"));

		// The reader opened again serves its new book on the same port: only that book has a toc.ncx.
		Package next = EPub3.openBook(new File("stubs/books/harbour.epub").getAbsolutePath()).getDefaultPackage();
		new EpubServer("localhost", port, next, true).startServer();
		assertEquals(200, status(port, "OEBPS/toc.ncx"));
	}

	@Test
	public void paginationWithoutPageFieldsIsRefused() throws Exception {
		try {
			PaginationInfo.fromJson("{\"openPages\":[{\"idref\":\"ch2\"}]}");
			fail();
		} catch (JSONException expected) {
			// ReadiumReaderActivity logs it and leaves its page info as it is
		}
	}
}
