package com.brilatec.entities.generic;

import com.brilatec.entities.Document;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory Document bean. Title, subtitle, author, description and owner setters decode HTML
 * entities; the other setters store values as given.
 */
public class DefaultDocument implements Document {

    // Desired Data
    private String m_title;
    /**
     * Starts empty rather than null, but setSubTitle(null) makes it null.
     */
    private String m_subTitle = "";
    private String m_documentId;
    private String mCatalogDocumentState;
    private String m_catalogDocumentId;
    private URL m_cover;
    private Format m_format;
    private String m_author;
    private String m_description;
    private String m_publisher;
    private Date m_publicationDate;
    private String m_language;
    /**
     * -1 here and the -1.0 price mark values not yet known.
     */
    private int m_pages = -1;
    /**
     * Defaults to 0, not -1, so getReadibleSize shows "0 b" until a size or -1 is set.
     */
    private long m_size;
    private String m_owner;
    private boolean m_isDRM;

    /**
     * Free-form extra values; getAdditionalData returns this same map, so changes made through it
     * show up here.
     */
    private Map<String, Object> m_data = new HashMap<String, Object>();
    protected String m_currency;
    protected double m_price = -1.0;
    /**
     * m_rating is the running mean of m_numberOfRatings votes, truncated to an int after every
     * vote.
     */
    protected int m_personnalRating = 0;
    protected int m_numberOfRatings = 0;
    protected int m_rating = 0;
    private String m_isbn;
    private boolean m_ageRestriction;
    /**
     * @see com.brilatec.entities.Document#getTitle()
     * @return the title
     */
    @Override
    public String getTitle() {
        return m_title;
    }

    /**
     * @see com.brilatec.entities.Document#getSubTitle()
     * @return the sub title
     */
    @Override
    public String getSubTitle() {
        return m_subTitle;
    }

    /**
     * @see com.brilatec.entities.Document#getAuthor()
     * @return the author
     */
    @Override
    public String getAuthor() {
        return m_author;
    }

    @Override
    public String getCurrency() {
        return m_currency;
    }

    @Override
    public double getPrice() {
        return m_price;
    }

    @Override
    public String getPriceAndCurrency() {
        // Null when no currency is set; otherwise the price, including a -1.0 default, is
        // formatted with two decimals, e.g. 4.5 and EUR give "4.50 EUR", the separator following
        // the default locale.
        if (m_currency != null && m_currency.length() != 0) {
            return FORMAT.format(m_price) + " " + m_currency;
        }
        return null;
    }

    /**
     * @see com.brilatec.entities.Document#getDescription()
     * @return the book description
     */
    @Override
    public String getDescription() {
        return m_description;
    }

    /**
     * @see com.brilatec.entities.Document#getOwner()
     * @return the document's owner
     */
    @Override
    public String getOwner() {
        return m_owner;
    }

    @Override
    public String getCatalogDocumentState() {
        return mCatalogDocumentState;
    }

    @Override
    public Object get(String key) {
        return m_data.get(key);
    }

    /**
     * @see com.brilatec.entities.Document#getDocumentID()
     * @return the document's id
     */
    @Override
    public String getDocumentID() {
        return m_documentId;
    }

    /**
     * @see com.brilatec.entities.Document#getCatalogDocumentID()
     * @return the document's catalog id
     */
    @Override
    public String getCatalogDocumentID() {
        return m_catalogDocumentId;
    }

    /**
     * @see com.brilatec.entities.Document#getFormat()
     * @return the document's format
     */
    @Override
    public Format getFormat() {
        return m_format;
    }

    /**
     * @see com.brilatec.entities.Document#getCover()
     * @return the document's cover url
     */
    @Override
    public URL getCover() {
        return m_cover;
    }

    /**
     * @see com.brilatec.entities.Document#getReadibleSize()
     * @return a human readible document file size
     */
    @Override
    public String getReadibleSize() {
        // Binary units with unrounded doubles: 1536 gives "1.5 Kb", 3145728 gives "3.0 Mb", 1500
        // gives "1.46484375 Kb". Only -1 gives the unknown text; other negatives fall into the
        // bytes branch.
        long size = getSize();
        String text = "Unkown";
        if (size == -1L) {
            text = "Unkown";
        } else if (size >= 1024l * 1024l) {
            double f = ((double) ((double) size / 1024.0 / 1024.0));
            text = f + " Mb";
        } else if (size >= 1024) {
            double f = (double) size / 1024.0;
            text = f + " Kb";
        } else {
            text = size + " b";
        }
        return text;
    }

    @Override
    public void setCurrency(String currency) {
        m_currency = currency;
    }

    @Override
    public void setPrice(double price) {
        m_price = price;
    }

    /**
     * @see com.brilatec.entities.Document#getSize()
     * @return the raw file size in octets
     */
    @Override
    public long getSize() {
        return m_size;
    }

    /**
     * @see com.brilatec.entities.Document#hasCover()
     * @return whether the document has a cover image or not
     */
    @Override
    public boolean hasCover() {
        return m_cover != null;
    }

    /**
     * @see com.brilatec.entities.Document#isDRM()
     * @return whether the document's file is DRM-protected or not.
     */
    @Override
    public boolean isDRM() {
        return m_isDRM;
    }

    @Override
    public String getLanguage() {
        return m_language;
    }

    @Override
    public int getPages() {
        return m_pages;
    }

    @Override
    public String getPublisher() {
        return m_publisher;
    }

    @Override
    public Date getPublicationDate() {
        return m_publicationDate;
    }

    @Override
    public Map<String, Object> getAdditionalData() {
        return m_data;
    }

    @Override
    public String getISBN() {
        return m_isbn;
    }

    @Override
    public boolean getAgeRestriction() {
        return m_ageRestriction;
    }

    /**
     * @see com.brilatec.entities.Document#setTitle(java.lang.String)
     * @param text
     *            a text to set as the Title.
     */
    @Override
    public void setTitle(String text) {
        // Entities are decoded once at set time, so getters return decoded text.
        m_title = unescapeHTMLEntities(text);
    }

    /**
     * @see com.brilatec.entities.Document#setSubTitle(java.lang.String)
     * @param text
     *            a text to set as the sub Title
     */
    @Override
    public void setSubTitle(String text) {
        m_subTitle = unescapeHTMLEntities(text);
    }

    /**
     * @see com.brilatec.entities.Document#setAuthor(java.lang.String)
     * @param text
     *            a list of authors names to set
     */
    @Override
    public void setAuthor(String text) {
        m_author = unescapeHTMLEntities(text);
    }

    /**
     * @see com.brilatec.entities.Document#setDescription(java.lang.String)
     * @param text
     *            a text to set as book description
     */
    @Override
    public void setDescription(String text) {
        // Null is ignored and keeps the previous description, unlike the other text setters, which
        // accept null.
        if (text != null) {
            m_description = unescapeHTMLEntities(text);
        }
    }

    @Override
    public void set(String key, Object value) {
        m_data.put(key, value);
    }

    /**
     * @see com.brilatec.entities.Document#setOwner(java.lang.String)
     * @param text
     *            the document's owner
     */
    @Override
    public void setOwner(String text) {
        m_owner = unescapeHTMLEntities(text);
    }

    @Override
    public void setCatalogDocumentState(String text) {
        mCatalogDocumentState = text;
    }

    /**
     * @see com.brilatec.entities.Document#setDocumentId(java.lang.String)
     * @param id
     *            the document's id from the host database.
     */
    @Override
    public void setDocumentId(String id) {
        m_documentId = id;
    }

    /**
     * @see com.brilatec.entities.Document#setCatalogDocumentID(java.lang.String)
     * @param id
     *            the user catalog record id of the document
     */
    @Override
    public void setCatalogDocumentID(String id) {
        m_catalogDocumentId = id;
    }

    /**
     * @see com.brilatec.entities.Document#setFormat(com.brilatec.entities.Document.Format)
     * @param format
     *            the book format
     */
    @Override
    public void setFormat(Format format) {
        m_format = format;
    }

    /**
     * @see com.brilatec.entities.Document#setCover(java.net.URL)
     * @param url
     *            a local url of a cover image
     */
    @Override
    public void setCover(URL url) {
        m_cover = url;
    }

    /**
     * @see com.brilatec.entities.Document#setDRM(boolean)
     * @param drm
     *            the drm status
     */
    @Override
    public void setDRM(boolean drm) {
        m_isDRM = drm;
    }

    @Override
    public void setLanguage(String lg) {
        m_language = lg;
    }

    @Override
    public void setPages(int pages) {
        m_pages = pages;
    }

    @Override
    public void setPublisher(String pub) {
        m_publisher = pub;
    }

    @Override
    public void setPublicationDate(Date pd) {
        m_publicationDate = pd;
    }

    /**
     * @see com.brilatec.entities.Document#setSize(long)
     * @param size
     *            the raw file size
     */
    @Override
    public void setSize(long size) {
        m_size = size;
    }

    @Override
    public void setISBN(String isbn) {
        m_isbn = isbn;
    }

    @Override
    public void setAgeRestriction(boolean ageRestriction) {
        m_ageRestriction = ageRestriction;
    }

    /**
     * @see com.brilatec.entities.Document#toString()
     * @return a string representing the entry
     */
    @Override
    public String toString() {
        // Shows the title alone when the author is null or empty; a null title prints as "null".
        if (m_author != null && m_author.length() > 0) {
            return m_title + " - " + m_author;
        } else {
            return m_title;
        }
    }

    /**
     * &amp; is replaced last so "&amp;lt;" ends as "&lt;", not "<". Only these five named entities
     * are decoded; numeric ones stay as they are.
     */
    public static String unescapeHTMLEntities(String txt) {
        return txt == null ? null
                : txt.replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    @Override
    public int getNumberOfRatings() {
        return m_numberOfRatings;
    }

    @Override
    public int getPersonalRating() {
        return m_personnalRating;
    }

    @Override
    public int getRating() {
        return m_rating;
    }

    @Override
    public void rate(int rating) {
        // Every call counts as a new vote, even after hasAlreadyVoted. Example: a mean of 90 over
        // 2 votes plus 60 gives (180 + 60) / 3 = 80; a mean of 80 over 1 vote plus 85 gives 82.5,
        // truncated to 82.
        if(rating < 0 || rating > 100) {
            throw new IllegalArgumentException("Rating must be in [0,100] : "+rating);
        }
        m_personnalRating = rating;
        m_rating = (int) ((m_numberOfRatings * m_rating + rating) / ((float) (m_numberOfRatings + 1)));
        m_numberOfRatings++;
    }

    @Override
    public boolean hasAlreadyVoted() {
        // rate accepts 0, but a personal rating of 0 does not count as voted here.
        return m_personnalRating > 0;
    }

    private static final DecimalFormat FORMAT = new DecimalFormat("0.00");
}
