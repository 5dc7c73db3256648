/*
 * Stand-in for org.readium.sdk.android.Package of the native Readium SDK for Android, which no
 * registry serves. Own code, written from the app's callers: parses the OPF and reads resources
 * from the EPUB zip.
 */
package org.readium.sdk.android;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One package (OPF) of an EPUB: its version, title, layout, manifest and spine. Resources are
 * named by paths relative to the package folder.
 */
public class Package {

    private static final String TAG = "Package";
    static final String PRE_PAGINATED = "pre-paginated";
    private static final String REFLOWABLE = "reflowable";

    private final ZipFile mZipFile;
    private final String mBasePath;
    private String mVersion = "";
    private String mTitle = "";
    private String mRenditionLayout = REFLOWABLE;
    private String mPageProgressionDirection = "default";
    /** Manifest items by their path in the zip. */
    private final Map<String, ManifestItem> mManifestItems = new HashMap<String, ManifestItem>();
    private final List<SpineItem> mSpineItems = new ArrayList<SpineItem>();

    Package(ZipFile zipFile, String opfPath) throws IOException, XmlPullParserException {
        mZipFile = zipFile;
        int slash = opfPath.lastIndexOf('/');
        mBasePath = slash >= 0 ? opfPath.substring(0, slash + 1) : "";

        ZipEntry entry = zipFile.getEntry(opfPath);
        if (entry == null) {
            throw new IOException("No package " + opfPath);
        }
        InputStream in = zipFile.getInputStream(entry);
        try {
            parse(in);
        } finally {
            in.close();
        }
    }

    private void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        Map<String, ManifestItem> itemsById = new HashMap<String, ManifestItem>();
        List<String[]> itemRefs = new ArrayList<String[]>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("package".equals(name)) {
                mVersion = attribute(parser, "version");
            } else if ("title".equals(name) && mTitle.isEmpty()) {
                mTitle = parser.nextText().trim();
            } else if ("meta".equals(name) && "rendition:layout".equals(parser.getAttributeValue(null, "property"))) {
                mRenditionLayout = parser.nextText().trim();
            } else if ("item".equals(name)) {
                String href = Uri.decode(attribute(parser, "href"));
                ManifestItem item = new ManifestItem(href, attribute(parser, "media-type"));
                itemsById.put(attribute(parser, "id"), item);
                mManifestItems.put(zipPath(href), item);
            } else if ("spine".equals(name)) {
                String direction = parser.getAttributeValue(null, "page-progression-direction");
                if (direction != null) {
                    mPageProgressionDirection = direction;
                }
            } else if ("itemref".equals(name)) {
                itemRefs.add(new String[] { attribute(parser, "idref"), attribute(parser, "properties") });
            }
        }

        for (String[] itemRef : itemRefs) {
            ManifestItem item = itemsById.get(itemRef[0]);
            if (item == null) {
                Log.w(TAG, "Spine item " + itemRef[0] + " is not in the manifest");
                continue;
            }
            String pageSpread = "";
            String layout = mRenditionLayout;
            for (String property : itemRef[1].trim().split("\\s+")) {
                if (property.startsWith("rendition:layout-")) {
                    layout = property.substring("rendition:layout-".length());
                } else if (property.startsWith("page-spread-") || property.startsWith("rendition:page-spread-")) {
                    pageSpread = property.substring(property.lastIndexOf('-') + 1);
                }
            }
            mSpineItems.add(new SpineItem(itemRef[0], item.mHref, pageSpread, layout));
        }
    }

    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : "";
    }

    /** The zip path of a (percent-decoded) path relative to the package folder. */
    private String zipPath(String relativePath) {
        Deque<String> segments = new ArrayDeque<String>();
        for (String segment : (mBasePath + relativePath).split("/", -1)) {
            if (segment.equals("..")) {
                segments.pollLast();
            } else if (!segment.equals(".")) {
                segments.addLast(segment);
            }
        }
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            path.append(path.length() > 0 ? "/" : "").append(segment);
        }
        return path.toString();
    }

    String getVersion() {
        return mVersion;
    }

    /** The package folder inside the zip with a trailing "/", or "" at the zip's top. */
    public String getBasePath() {
        return mBasePath;
    }

    public List<SpineItem> getSpineItems() {
        return Collections.unmodifiableList(mSpineItems);
    }

    public SpineItem getSpineItem(String idRef) {
        for (SpineItem spineItem : mSpineItems) {
            if (spineItem.mIdRef.equals(idRef)) {
                return spineItem;
            }
        }
        return null;
    }

    public ManifestItem getManifestItem(String relativePath) {
        return mManifestItems.get(zipPath(Uri.decode(relativePath)));
    }

    /** The bytes of the resource at relativePath, or null when the package holds none there. */
    public byte[] getContent(String relativePath) {
        ZipEntry entry = mZipFile.getEntry(zipPath(Uri.decode(relativePath)));
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        try {
            InputStream in = mZipFile.getInputStream(entry);
            try {
                return in.readAllBytes();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + relativePath + ": " + e);
            return null;
        }
    }

    /** A stream of the resource at relativePath, or null when the package holds none there. */
    public InputStream getInputStream(String relativePath) {
        byte[] content = getContent(relativePath);
        return content != null ? new ByteArrayInputStream(content) : null;
    }

    /**
     * The package for the reader page: root URL (the package folder, relative to the page), title,
     * layout and the spine with each item's href, idref, page spread and layout.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (SpineItem spineItem : mSpineItems) {
                items.put(new JSONObject()
                        .put("href", spineItem.mHref)
                        .put("idref", spineItem.mIdRef)
                        .put("page_spread", spineItem.mPageSpread)
                        .put("rendition_layout", spineItem.mRenditionLayout));
            }
            json.put("rootUrl", mBasePath);
            json.put("title", mTitle);
            json.put("rendition_layout", mRenditionLayout);
            json.put("spine", new JSONObject().put("direction", mPageProgressionDirection).put("items", items));
        } catch (JSONException e) {
            Log.e(TAG, "Cannot describe the package: " + e);
        }
        return json;
    }
}
