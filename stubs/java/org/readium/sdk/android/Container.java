/*
 * Stand-in for org.readium.sdk.android.Container of the native Readium SDK for Android, which no
 * registry serves. Own code, written from the app's callers.
 */
package org.readium.sdk.android;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An opened EPUB zip with the packages that META-INF/container.xml names.
 */
public class Container {

    private static final String CONTAINER_XML = "META-INF/container.xml";
    private static final String OPF_MEDIA_TYPE = "application/oebps-package+xml";

    private final ZipFile mZipFile;
    private final List<Package> mPackages = new ArrayList<Package>();

    Container(String path) throws IOException, XmlPullParserException {
        mZipFile = new ZipFile(path);
        try {
            ZipEntry entry = mZipFile.getEntry(CONTAINER_XML);
            if (entry == null) {
                throw new IOException("No " + CONTAINER_XML + " in " + path);
            }
            InputStream in = mZipFile.getInputStream(entry);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
                        String mediaType = parser.getAttributeValue(null, "media-type");
                        String fullPath = parser.getAttributeValue(null, "full-path");
                        if (fullPath != null && (mediaType == null || OPF_MEDIA_TYPE.equals(mediaType))) {
                            mPackages.add(new Package(mZipFile, fullPath));
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /** The first package of the container, or null when it names none. */
    public Package getDefaultPackage() {
        return mPackages.isEmpty() ? null : mPackages.get(0);
    }

    void close() {
        try {
            mZipFile.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
