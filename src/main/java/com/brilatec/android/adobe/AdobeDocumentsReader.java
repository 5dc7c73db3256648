package com.brilatec.android.adobe;

import android.os.Environment;
import android.util.Xml;

import com.brilatec.android.adobe.manifest.ContentRecord;
import com.brilatec.android.adobe.manifest.Metadata;
import com.brilatec.android.adobe.manifest.TypedString;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.json.DocumentFactory;

import de.akquinet.android.androlog.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdobeDocumentsReader {
	/**
	 * Both paths are resolved once, when the class loads, from the external storage root at that
	 * moment.
	 */
	private static final String ADE_CONFIG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/.adobe-digital-editions";
	private static final String ADE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Digital Editions";
	private static final String ADE_MANIFEST_FILEPATH = ADE_PATH + "/manifest.xml";
	private static final String ADE_ACTIVATION_FILEPATH = ADE_CONFIG_PATH + "/activation.xml";
	private static final String TAG = AdobeDocumentsReader.class.getSimpleName();

	/**
	 * Both maps are keyed by document objects created during a scan and are guarded by the class
	 * lock of the synchronized methods.
	 */
	private static final Map<AdobeDocument, ContentRecord> contentRecords = new HashMap<AdobeDocument, ContentRecord>();
	private static final Map<AdobeDocument, File> files = new HashMap<AdobeDocument, File>();

	/**
	 * In practice, when loaning a book for the first time on a shared device,
	 * ADE will already create the config folder, but not yet the file with vendor id.
	 * So we cannot rely on the vendor id file alone to indicate that the
	 * account is vendor id based.
	 * 
	 * This method tells if for a device, there has been the configuration folder created.
	 * It does not equal the fact of having a vendor ID deivce. 
	 * So this method returns true before the account is really a vendor ID or PKCS#12 one.
	 * We should call this method only if isVendorIdDevice() is true after user's credential check
	 * 
	 * @return true if the configuration folder was found
	 */
	public static boolean isAdeFolderPresent() {
		File configFile = new File(ADE_CONFIG_PATH);
		return configFile.exists();
	}

	/**
	 * According to our knowledge, we should return true if the username used to activate the e-reader is not AdobeID based
	 * 
	 * @return true if the activation username was not AdobeID based
	 */
	public static boolean isVendorIdDevice() {
		
		XmlPullParser xmlpullparser = Xml.newPullParser();
	    try {
			// A missing or unparsable activation file falls through to false.
			xmlpullparser.setInput(new FileReader(ADE_ACTIVATION_FILEPATH));
			int event = xmlpullparser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
					// Only the first username element is checked. Any other start tag falls
					// through to the break below.
					case XmlPullParser.START_TAG:
						String startElement = xmlpullparser.getName();
						if ("username".equalsIgnoreCase(startElement)) {
							// authMethod is "AdobeID" if the account was an Adobe one
							String authMethod = xmlpullparser.getAttributeValue(null, "method");
							// Any method other than the exact, case-sensitive "AdobeID" counts as
							// a vendor-id account.
							if (authMethod.equals("AdobeID")) {
								return false;
							}
							return true;
						}
					default: break;
				}
				event = xmlpullparser.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
	    return false;
	}

	/**
	 * Returns false when there is no manifest or when deletion is refused. It shares the class
	 * lock with getDocuments.
	 */
	public static synchronized boolean deleteManifest() {
		File file = new File(ADE_MANIFEST_FILEPATH);
		if (file.exists()) {
			try {
				return file.delete();
			} catch (SecurityException e) {
				Log.e(TAG, "Unable to delete manifest file at " + ADE_MANIFEST_FILEPATH, e);
			}
		}
		return false;
	}

	/**
	 * Calculates the complete list of Adobe Digital Editions documents on the device (including ePubs and PDFs with
	 * DRM).
	 * 
	 * @return a list of the documents
	 */
	public static synchronized List<AdobeDocument> getDocuments() {
		// The static record map is refilled here. The local list below shadows it, so the field
		// has to be qualified when it is written.
		contentRecords.clear();
		List<ContentRecord> contentRecords = getContentRecordsFromManifest();
		List<AdobeDocument> documents = new LinkedList<AdobeDocument>();
		for (ContentRecord contentRecord : contentRecords) {
			AdobeDocument doc = createDocumentFromManifestContentRecord(contentRecord);
			documents.add(doc);
			AdobeDocumentsReader.contentRecords.put(doc, contentRecord);
		}

		final File adeFolder = new File(ADE_PATH);
		// Files under the ADE folder that no manifest record claims are added as DRM-free books.
		if (adeFolder.exists()) {
			Iterator<File> fileList = getFileIterator(adeFolder);
			while (fileList.hasNext()) {
				File file = fileList.next();
				if (!recordsContainFile(contentRecords, file)) {
					String filename = file.getName();
					// The extension is whatever follows the last dot, in lower case, so "Book.PDF"
					// gives "pdf". A name with no dot yields the whole name.
					String ending = filename.substring(filename.lastIndexOf('.') + 1, filename.length()).toLowerCase();
					if ("pdf".equals(ending) || "epub".equals(ending)) { // pdf files not found in the manifest file could be books without DRM
						AdobeDocument doc = createDocumentFromFile(file, ending);
						documents.add(doc);
						AdobeDocumentsReader.files.put(doc, file);
						doc.setDocumentId(md5(file));
					}
				}
			}
		}
		return documents;
	}

	/**
	 * Returns the loan token.
	 * 
	 * @return xml loan token string
	 */
	public static String getLoanTokenString() {
		// Any read failure leaves the content empty, and the method then returns "".
		String content = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(ADE_ACTIVATION_FILEPATH)));
			String line;
			StringBuilder stringBuilder = new StringBuilder();
			final String ls = "\n";
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append(ls);
			}
			content = stringBuilder.toString();
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(reader);
		}

		// Filter out the loan token to a separate string, discarding all the rest.
		final String END_TAG = "</loanToken>";
		final int startIndex = content.indexOf("<loanToken>");
		if (startIndex < 0) {
			return "";
		}
		// When the end tag is absent, indexOf returns -1, so -1 + 12 = 11. That is less than the
		// 12-character tag length.
		int stopIndex = content.indexOf(END_TAG) + END_TAG.length();
		if (stopIndex < END_TAG.length()) {
			return "";
		}
		return content.substring(startIndex, stopIndex);
	}

	/**
	 * A miss triggers a full rescan under the same lock before looking up the document a second
	 * time.
	 */
	public static synchronized File getFileForDocument(LocalDocument doc) {
		File file = files.get(doc);
		if (file == null) { // assume documents has not been initialized
			getDocuments();
			file = files.get(doc);
		}
		return file;
	}

	/**
	 * Returns a list of content records in the manifest.
	 * 
	 * @return a list of content records
	 */
	public static List<ContentRecord> getContentRecordsFromManifest() {
		List<ContentRecord> list;
		Metadata metadata = getManifestMetadata();

		if (metadata == null) {
			list = new ArrayList<ContentRecord>();
		} else {
			List<ContentRecord> contentRecords = metadata.getContentSet();
			list = new ArrayList<ContentRecord>();
			if (contentRecords != null) {
				// remove all contentRecords with invalid localPath
				for (ContentRecord contentRecord : contentRecords) {
					if (StringUtils.isBlank(contentRecord.getLocalPath())) {
						continue;
					}
					if (contentRecord.getLocalPath().contains("..")) {
						continue;
					}
					File file = new File(ADE_PATH + "/" + contentRecord.getLocalPath());
					if (file.exists()) {
						list.add(contentRecord);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Provides a user name of the registered user
	 * 
	 * @return assumed username of the Adobe account
	 */
	public static String getAdobeUserName() {
		String username = "";
		XmlPullParser xmlpullparser = Xml.newPullParser();
		try {
			xmlpullparser.setInput(new FileReader(ADE_ACTIVATION_FILEPATH));
			
			int event = xmlpullparser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
					case XmlPullParser.START_TAG:
						String startElement = xmlpullparser.getName();
						if ("username".equalsIgnoreCase(startElement)) {
							// nextText moves the parser to the matching end tag, and the first
							// username wins.
							username = xmlpullparser.nextText();
							return username;
						}
						break;
					default:
						break;
				}
				event = xmlpullparser.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		}
		return username;
	}

	/**
	 * Returns if the registered device is pkcs12 protected.
	 * 
	 * @return true if the device is pkcs12 certified
	 */
	public static boolean containsUserKey() {
		String content = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(ADE_ACTIVATION_FILEPATH)));
			String line;
			StringBuilder stringBuilder = new StringBuilder();
			final String ls = "\n";
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append(ls);
			}
			content = stringBuilder.toString();
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(reader);
		}
		// This matches "<pkcs12>" or a tag with exactly one prefix character before the colon,
		// such as "<a:pkcs12>". A longer prefix does not match.
		return Pattern.compile("<([^:]:){0,1}pkcs12>").matcher(content).find();
	}

	private static Metadata getManifestMetadata() {
		ManifestReader manifestReader = new ManifestReader();
		File file = new File(ADE_MANIFEST_FILEPATH);
		Metadata metadata = null;
		// A missing manifest or any parse exception yields null, which callers treat as an empty
		// record list.
		if (!file.exists()) {
			Log.i(TAG, "This device has no Adobe manifest. Searched at " + ADE_MANIFEST_FILEPATH);
		} else {
			try {
				metadata = manifestReader.read(file);
			} catch (Exception e) {
				Log.e(TAG, "Unable to parse Adobe manifest at " + ADE_MANIFEST_FILEPATH, e);
			}
		}
		return metadata;
	}

	private static AdobeDocument createDocumentFromFile(File file, String ending) {
		AdobeDocument doc = null;
		String id = md5(file);
		// Stored metadata lives next to the books as "<md5>-metadata.json", so an unchanged file
		// keeps its metadata.
		LocalDocument metaData = getLocalMetadata(id, new File(ADE_PATH));
		if (metaData != null) {
			Log.i(TAG, "Content record with local metadata found for " + id);
			doc = createDocumentFromExistingMetadata(file, metaData);
			AdobeDocumentsReader.files.put(doc, file);
		} else {
			doc = new AdobeDefaultDocument();
			doc.setAuthor("");
			doc.setTitle(file.getName());
			// ending is only ever "pdf" or "epub" here, and both must exist as Format constants.
			doc.setFormat(Document.Format.valueOf(ending.toUpperCase()));
			doc.setDownloadedFormat(Document.Format.valueOf(ending.toUpperCase()));
		}
		return doc;
	}

	private static boolean hasMetadata(String id, File file) {
		File metaData = getMetadataFile(id, file);
		return metaData.exists();
	}

	private static File getMetadataFile(String id, File file) {
		return new File(file, id + "-metadata.json");
	}

	private static LocalDocument getLocalMetadata(String id, File file) {
		if (hasMetadata(id, file)) {
			try {
				return DocumentFactory.getLocalDocumentFromFile(getMetadataFile(id, file));
			} catch (IOException e) {
				Log.e(TAG, "Cannot read document metadata for " + id, e);
			}
		}
		return null;
	}

	private static AdobeDocument createDocumentFromExistingMetadata(File file, LocalDocument metaData) {
		AdobeDocument doc = new AdobeDefaultDocument();
		doc.setAuthor(metaData.getAuthor());
		doc.setTitle(metaData.getTitle());
		doc.setSubTitle(metaData.getSubTitle());
		doc.setFormat(metaData.getFormat());
		doc.setDownloadedFormat(metaData.getDownloadedFormat());
		doc.setPages(metaData.getPages());
		doc.setPublicationDate(metaData.getPublicationDate());
		doc.setPublisher(metaData.getPublisher());
		doc.setMimetype(metaData.getMimeType());
		doc.setDocumentId(metaData.getDocumentID());

		for (Document.Bookmark bookmark : metaData.getOrderedBookmarks()) {
			doc.addBookmark(bookmark);
		}
		return doc;
	}

	private static AdobeDocument createDocumentFromManifestContentRecord(ContentRecord contentRecord) {
		AdobeDocument doc = null;
		String relativeFilePath = contentRecord.getLocalPath();
		File file = new File(ADE_PATH + "/" + relativeFilePath);
		String id = md5(file);
		LocalDocument metaData = getLocalMetadata(id, new File(ADE_PATH));
		if (metaData != null) {
			Log.i(TAG, "Content record with local metadata found for " + id);
			doc = createDocumentFromExistingMetadata(file, metaData);
			files.put(doc, file);
		} else {
			doc = new AdobeDefaultDocument();
			doc.setDocumentId(id);
			doc.setAuthor(contentRecord.getCreator());

			String title = contentRecord.getTitle();
			if (StringUtils.isBlank(title)) {
				doc.setTitle(relativeFilePath);
			} else {
				doc.setTitle(title);
			}

			String ending = relativeFilePath.substring(relativeFilePath.lastIndexOf('.') + 1,
					relativeFilePath.length()).toLowerCase();
			// Any extension other than epub, including a missing one, is treated as PDF.
			if (Document.Format.EPUB.name().toLowerCase().equals(ending.toLowerCase())) {
				doc.setFormat(Document.Format.EPUB);
				doc.setDownloadedFormat(Document.Format.EPUB);
			} else {
				doc.setFormat(Document.Format.PDF);
				doc.setDownloadedFormat(Document.Format.PDF);
			}

			TypedString extent = contentRecord.getExtent();
			if (extent != null) {
				try {
					// A non-numeric extent leaves the page count unset.
					int pages = Integer.parseInt(contentRecord.getExtent().getContent());
					doc.setPages(pages);
				} catch (NumberFormatException e) {
				}
			}
			doc.setPublisher(contentRecord.getPublisher());
			doc.setTitle(contentRecord.getTitle());
			files.put(doc, file);
		}
		return doc;
	}

	private static String md5(File file) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return null;
		}
		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		// read returns -1 at end of stream, which ends the loop. It never returns 0 for this
		// non-empty buffer.
		byte[] buffer = new byte[8192];
		int read = 0;
		try {
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 reads the digest as a non-negative number. toString(16) omits leading
			// zeros, so an id can be shorter than 32 hex digits.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			return output;
		} catch (IOException e) {
			Log.e(TAG, "Unable to process file for MD5", e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "Unable to close input stream for MD5 calculation", e);
				// a failed close discards any result
				return null;
			}
		}
	}

	/**
	 * Both filters accept everything. The second one is the directory filter, so every file in
	 * every subfolder is returned.
	 */
	private static Iterator<File> getFileIterator(File dir) {
		return FileUtils.iterateFiles(dir, new IOFileFilter() {
			@Override
			public boolean accept(File file) {
				return true;
			}

			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		}, new IOFileFilter() {

			@Override
			public boolean accept(File file) {
				return true;
			}

			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		});
	}

	private static boolean recordsContainFile(List<ContentRecord> records, File file) {
		// File.equals compares path strings, not canonical paths, so the path must be built with
		// the same ADE_PATH + "/" prefix as elsewhere.
		for (ContentRecord record : records) {
			File other = new File(ADE_PATH + "/" + record.getLocalPath());
			if (file.equals(other)) {
				return true;
			}
		}
		return false;
	}
}
