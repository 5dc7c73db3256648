package com.brilatec.android.readium.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.Package;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules under the EPUB3 job (ReadiumReaderJobTest): the resource server's misses and port clash,
 * a pagination report without pages, the media URLs of the book's documents.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadiumReaderPartsTest {

	private Package mPackage;

	@Before
	public void setUp() {
		mPackage = EPub3.openBook(new File("stubs/books/garden.epub").getAbsolutePath()).getDefaultPackage();
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static byte[] read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void epubServerServesTheSpineOfTheOpenedBookOverHttp() throws Exception {
		int port = freePort();
		new EpubServer("localhost", port, mPackage, true).startServer();
		String chapter = "ch2.xhtml";

		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + mPackage.getBasePath() + chapter).openConnection();
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/xhtml+xml", connection.getContentType());
		byte[] body = read(connection);
		assertArrayEquals(mPackage.getContent(chapter), body);
		assertTrue(new String(body, "UTF-8").contains("<html"));

		connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + chapter).openConnection();
		assertEquals(200, connection.getResponseCode());
		connection = (HttpURLConnection) new URL("http://localhost:" + port + "/OEBPS/missing.xhtml").openConnection();
		assertEquals(404, connection.getResponseCode());

		// A second server cannot bind the same port: logged, not thrown, and the first serves on.
		new EpubServer("localhost", port, mPackage, true).startServer();
		connection = (HttpURLConnection) new URL("http://localhost:" + port + "/" + chapter).openConnection();
		assertEquals(200, connection.getResponseCode());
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

	@Test
	public void mediaOfADocumentIsFetchedFromTheEpubServer() {
		String html = "<p><img src=\"pic.png\"/><audio controls src=\"../audio/bird.mp3\"></audio>"
				+ "<video><source type='video/mp4' src='clip.mp4'/></video><audio src=\"http://example.org/a.mp3\"/></p>";

		String fixed = HTMLUtil.htmlByReplacingMediaURLsInHTML(html, "text/ch1.xhtml", "PackageUUID");

		assertEquals("<p><img src=\"pic.png\"/><audio controls src=\"http://localhost:8080/audio/bird.mp3\"></audio>"
				+ "<video><source type='video/mp4' src='http://localhost:8080/text/clip.mp4'/></video>"
				+ "<audio src=\"http://example.org/a.mp3\"/></p>", fixed);
	}
}
