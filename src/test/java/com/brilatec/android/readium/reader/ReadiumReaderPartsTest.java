package com.brilatec.android.readium.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.Package;
import org.robolectric.RobolectricTestRunner;

/**
 * The parts ReadiumReaderActivity joins around an opened EPUB3 (stubs/books/garden.epub): the
 * resource server, the reader page's JavaScript calls, the pagination it reports back and the
 * media URLs of its documents.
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
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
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
	public void jsApiOpensTheBookAtTheFirstSpineItemAndTurnsPages() throws Exception {
		final List<String> calls = new ArrayList<String>();
		ReadiumJSApi api = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {
			@Override
			public void loadJS(String javascript) {
				calls.add(javascript);
			}
		});
		String firstIdref = mPackage.getSpineItems().get(0).getIdRef();

		api.openBook(mPackage, new ViewerSettings(false, 100, 20), OpenPageRequest.fromIdref(firstIdref));
		api.openPageRight();
		api.updateSettings(new ViewerSettings(false, 120, 20));

		assertEquals(3, calls.size());
		for (String call : calls) {
			assertTrue(call, call.startsWith("javascript:"));
		}
		String openBook = calls.get(0);
		int start = openBook.indexOf("ReadiumSDK.reader.openBook(") + "ReadiumSDK.reader.openBook(".length();
		JSONObject data = new JSONObject(openBook.substring(start, openBook.lastIndexOf(");")));
		assertEquals("ch1", data.getJSONObject("openPageRequest").getString("idref"));
		assertEquals(100, data.getJSONObject("settings").getInt("fontSize"));
		JSONObject pckg = data.getJSONObject("package");
		assertEquals("OEBPS/", pckg.getString("rootUrl"));
		JSONArray items = pckg.getJSONObject("spine").getJSONArray("items");
		assertEquals(3, items.length());
		assertEquals("ch1.xhtml", items.getJSONObject(0).getString("href"));
		assertEquals("ch3", items.getJSONObject(2).getString("idref"));

		assertTrue(calls.get(1).contains("ReadiumSDK.reader.openPageRight()"));
		assertTrue(calls.get(2).contains("ReadiumSDK.reader.updateSettings("));
		assertTrue(calls.get(2).contains("\"fontSize\":120"));
	}

	@Test
	public void paginationJsonGivesTheOpenPages() throws Exception {
		PaginationInfo info = PaginationInfo.fromJson("{\"isRightToLeft\":false,\"openPages\":["
				+ "{\"spineItemPageIndex\":2,\"spineItemPageCount\":5,\"idref\":\"ch2\",\"spineItemIndex\":1},"
				+ "{\"spineItemPageIndex\":3,\"spineItemPageCount\":5,\"idref\":\"ch2\",\"spineItemIndex\":1}]}");
		assertEquals(2, info.getOpenPages().size());
		Page page = info.getOpenPages().get(0);
		assertEquals(2, page.getSpineItemPageIndex());
		assertEquals(5, page.getSpineItemPageCount());
		assertEquals("ch2", page.getIdref());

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
