package com.brilatec.entities.generic;

import com.brilatec.entities.Document;
import com.brilatec.entities.DocumentStatus;
import com.brilatec.entities.OnlineDocument;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Online catalog entry. getStatus always returns UNKNOWN here, so every can and is status check
 * returns false unless a subclass overrides getStatus.
 */
public class DefaultOnlineDocument extends DefaultDocument implements OnlineDocument
{
  /**
   * List setters store the given list, and getters return the same list, so changes made outside
   * affect this document.
   */
  protected List<Format> m_availableFormats = new ArrayList<Format>();
  protected List<Format> m_previewFormats = new ArrayList<Format>();
  protected URL m_documentURL;
  protected Date m_guaranteedAvailability;
  /**
   * getPrice does not apply the discount.
   */
  protected double m_discount = 0.0;
  protected List<String> m_categories = new ArrayList<String>();

  /**
   * @see com.brilatec.entities.OnlineDocument#getAvailableFormats()
   * @return a list of formats in which the document is available
   */
  public List<Format> getAvailableFormats()
  {
    return m_availableFormats;
  }

  /**
   * @see com.brilatec.entities.OnlineDocument#getDocumentURL()
   * @return the document's url
   */
  public URL getDocumentURL()
  {
    return m_documentURL;
  }

  /**
   * @see com.brilatec.entities.OnlineDocument#addCategory(java.lang.String)
   * @param category
   *          a category name
   */
  public void addCategory(String category)
  {
    m_categories.add(category);
  }

  /**
   * @see com.brilatec.entities.OnlineDocument#getCategories()
   * @return the list of the document's online categories
   */
  public List<String> getCategories()
  {
    return m_categories;
  }

  /**
   * @see com.brilatec.entities.OnlineDocument#setAvailableFormats(java.util.List)
   * @param formats
   *          list of available formats for this online document
   */
  public void setAvailableFormats(List<Format> formats)
  {
    m_availableFormats = formats;
  }

  /**
   * @param formats
   *          list of preview formats for this online document
   */
  public void setPreviewFormats(List<Format> formats)
  {
    m_previewFormats = formats;
  }

  /**
   * @see com.brilatec.entities.OnlineDocument#setDocumentURL(java.net.URL)
   * @param url
   *          the document's url
   */
  public void setDocumentURL(URL url)
  {
    m_documentURL = url;
  }

  /**
   * @see com.brilatec.entities.OnlineDocument#setCategories(java.util.List)
   * @param categories
   *          the list of the document's online categories
   */
  public void setCategories(List<String> categories)
  {
    m_categories = categories;
  }

  /**
   * @see {@link OnlineDocument#getRealDocumentURL()}
   */
  public URL getRealDocumentURL()
  {
    // Identical to getDocumentURL here.
    return getDocumentURL();
  }

  /**
   * @see {@link OnlineDocument#getDiscount()}
   */
  public double getDiscount()
  {
    return m_discount;
  }

  /**
   * @see {@link OnlineDocument#setDiscount(double)}
   * @param discount
   */
  public void setDiscount(double discount)
  {
    m_discount = discount;
  }

  /**
   * @see {@link OnlineDocument#hasPreview()}
   */
  @Override
  public boolean hasPreview()
  {
    // Preview availability depends only on the preview format list; the preview URL getters still
    // return null.
    return !m_previewFormats.isEmpty();
  }

  /**
   * @see {@link OnlineDocument#getPreviewFormats()}
   */
  @Override
  public List<Format> getPreviewFormats()
  {
    return m_previewFormats;
  }

  /**
   * @see {@link OnlineDocument#hasPreview(Document.Format)}
   */
  @Override
  public boolean hasPreview(Format format)
  {
    return m_previewFormats.contains(format);
  }

  /**
   * @see {@link OnlineDocument#getPreviewURL()}
   */
  @Override
  public URL getPreviewURL()
  {
    // Always null here, whatever the preview formats are.
    return null;
  }

  /**
   * @see {@link OnlineDocument#getPreviewURL(Document.Format)}
   */
  @Override
  public URL getPreviewURL(Format format)
  {
    return null;
  }

  @Override
  public boolean canWish()
  {
    return getStatus() == DocumentStatus.CAN_WISH;
  }

  @Override
  public boolean canLoan()
  {
    // A reservation also counts as loanable.
    return getStatus() == DocumentStatus.CAN_LOAN || getStatus() == DocumentStatus.RESERVATION;
  }

  @Override
  public boolean canHold()
  {
    return getStatus() == DocumentStatus.CAN_HOLD;
  }

  @Override
  public boolean isWished()
  {
    return getStatus() == DocumentStatus.WISH;
  }

  @Override
  public boolean isLoaned()
  {
    return getStatus() == DocumentStatus.LOAN;
  }

  @Override
  public boolean isHeld()
  {
    return getStatus() == DocumentStatus.HOLD;
  }

  @Override
  public boolean isReserved()
  {
    return getStatus() == DocumentStatus.RESERVATION;
  }

  /**
   * @see {@link OnlineDocument#getStatus()}
   */
  @Override
  public DocumentStatus getStatus()
  {
    return DocumentStatus.UNKNOWN;
  }

  /**
   * @see {@link OnlineDocument#getGuaranteedAvailability()}
   */
  @Override
  public Date getGuaranteedAvailability()
  {
    return m_guaranteedAvailability;
  }

  /**
   * @param timestamp
   */
  @Override
  public void setGuaranteedAvailability(long timestamp)
  {
    // The timestamp is taken as milliseconds since the epoch; getGuaranteedAvailability returns
    // null until this is called.
    m_guaranteedAvailability = new Date(timestamp);
  }

  /**
   * @see {@link OnlineDocument#getDocumentType()}
   */
  @Override
  public DocumentType getDocumentType()
  {
    // Always digital here, matching isDigital and isPhysical.
    return DocumentType.DIGITAL;
  }

  @Override
  public boolean isPhysical()
  {
    return false;
  }

  @Override
  public boolean isDigital()
  {
    return true;
  }
}
