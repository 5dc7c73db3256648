package com.brilatec.android.readium.reader;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Points the media of a package document at the EpubServer that ReadiumReaderActivity starts: the
 * WebView fetches audio and video itself, past shouldInterceptRequest, so they need an http URL.
 */
public class HTMLUtil {

	/** The EpubServer of ReadiumReaderActivity. */
	private static final String MEDIA_SERVER_URL = "http://localhost:8080/";

	private static final Pattern MEDIA_TAG = Pattern.compile("<(audio|video|source)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern SRC_ATTRIBUTE = Pattern.compile("(\\ssrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE);

	/**
	 * Rewrites the src of audio, video and source elements to absolute server URLs, resolved against
	 * the document's path (relative to the package folder). The package UUID names the package;
	 * the server serves only the one package, so it does not enter the URLs.
	 */
	public static String htmlByReplacingMediaURLsInHTML(String html, String cleanedUrl, String packageUUID) {
		URI documentUri;
		try {
			documentUri = new URI(MEDIA_SERVER_URL).resolve(cleanedUrl);
		} catch (Exception e) {
			return html;
		}
		StringBuffer result = new StringBuffer();
		Matcher tag = MEDIA_TAG.matcher(html);
		while (tag.find()) {
			StringBuffer newTag = new StringBuffer();
			Matcher src = SRC_ATTRIBUTE.matcher(tag.group());
			while (src.find()) {
				String url;
				try {
					url = documentUri.resolve(src.group(3)).toString();
				} catch (IllegalArgumentException e) {
					url = src.group(3);
				}
				src.appendReplacement(newTag, Matcher.quoteReplacement(src.group(1) + src.group(2) + url + src.group(2)));
			}
			src.appendTail(newTag);
			tag.appendReplacement(result, Matcher.quoteReplacement(newTag.toString()));
		}
		tag.appendTail(result);
		return result.toString();
	}
}
