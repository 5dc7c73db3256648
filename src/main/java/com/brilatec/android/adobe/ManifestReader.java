package com.brilatec.android.adobe;

import android.util.Xml;

import com.brilatec.android.adobe.manifest.ContentRecord;
import com.brilatec.android.adobe.manifest.Metadata;
import com.brilatec.android.adobe.manifest.TypedString;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an Adobe digital editions manifest from a file.
 * 
 */
public class ManifestReader {

	/**
	 * Reads an Adobe digital editions manifest from a file and returns the metadata of the document.
	 * 
	 * @param file
	 *            the file in which the meta data are stored
	 * @return The metadata of the document
	 */
	public Metadata read(File file) {

		// Parsing errors are swallowed, and whatever was read up to that point is returned.
		Metadata metadata = new Metadata();
		String startElement;

		List<ContentRecord> contentRecords = new ArrayList<ContentRecord>();
		ContentRecord contentRecord = null;

		//instanciate parser
	    XmlPullParser xmlpullparser = Xml.newPullParser();
	    
	    FileReader reader = null;
	    try {
			//process token stream
			reader = new FileReader(file);
			xmlpullparser.setInput(reader);
			int eventType = xmlpullparser.getEventType();
			// Tags are matched by local name, ignoring case and namespace. Each child tag fills
			// the most recently opened contentRecord.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					startElement = xmlpullparser.getName();
					if ("contentSet".equalsIgnoreCase(startElement)) {
						// The list is attached when contentSet opens and keeps growing afterwards.
						// Without a contentSet tag, the collected records are never attached.
						metadata.setContentSet(contentRecords);
					}
					else if ("contentRecord".equalsIgnoreCase(startElement)) {
						// We need to create a new contentRecord object...
						contentRecord = new ContentRecord();
						contentRecords.add(contentRecord);
					}
					else if ("title".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setTitle(xmlpullparser.nextText());
						}
					}
					else if ("creator".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setCreator(xmlpullparser.nextText());
						}
					}
					else if ("publisher".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setPublisher(xmlpullparser.nextText());
						}
					}
					else if ("identifier".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setIdentifier(xmlpullparser.nextText());
						}
					}
					else if ("isLoan".equalsIgnoreCase(startElement)) {
						contentRecord.setLoan(xmlpullparser.nextText().equalsIgnoreCase("true"));
					}
					else if ("format".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							TypedString format = new TypedString();
							// The type is read before nextText, since nextText moves the parser
							// past the start tag and its attributes.
							format.setType(xmlpullparser.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type"));
							format.setContent(xmlpullparser.nextText());
							contentRecord.setFormat(format);
						}
					}
					else if ("recordState".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							// A non-numeric value throws NumberFormatException, which is not
							// caught here and reaches the caller.
							contentRecord.setRecordState(Integer.parseInt(xmlpullparser.nextText()));
						}
					}
					else if ("localPath".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setLocalPath(xmlpullparser.nextText());
						}
					}
					else if ("addDate".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setAddDate(xmlpullparser.nextText());
						}
					}
					else if ("downloadState".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setDownloadState(Integer.parseInt(xmlpullparser.nextText()));
						}
					}
					else if ("thumbnailID".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setThumbnailID(xmlpullparser.nextText());
						}
					}
					else if ("extent".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							TypedString typedStringExtend = new TypedString();
							typedStringExtend.setType(xmlpullparser.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type"));
							typedStringExtend.setContent(xmlpullparser.nextText());
							contentRecord.setExtent(typedStringExtend);
						}
					}
					else if ("maxtFontSize".equalsIgnoreCase(startElement)) {
						if (contentRecord != null) {
							contentRecord.setMaxFontSize(Integer.parseInt(xmlpullparser.nextText()));
						}
					}	
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = xmlpullparser.next();
			}
	    } catch (IOException ex) {
		} catch (XmlPullParserException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
		return metadata;
	}

}
