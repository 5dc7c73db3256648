/*
 * Extends Document with preview and document URLs, per-format previews, categories, discount, a
 * physical or digital type, and boolean queries for wishing, loaning, holding and reservation,
 * alongside the DocumentStatus that getStatus returns.
 */
package com.brilatec.entities;

import java.net.URL;
import java.util.Date;
import java.util.List;

public interface OnlineDocument extends Document {
	enum DocumentType {
		PHYSICAL, DIGITAL
	}

	public boolean hasPreview();

	public boolean hasPreview(Format format);

	public URL getPreviewURL();

	public URL getPreviewURL(Format format);

	public List<Format> getPreviewFormats();

	public void setPreviewFormats(List<Format> previewFormats);

	public boolean isPhysical();

	public boolean isDigital();

	public DocumentStatus getStatus();

	public void addCategory(String category);

	public Date getGuaranteedAvailability();

	/**
	 * The setter takes a long while getGuaranteedAvailability returns a Date, so implementations
	 * convert between the two.
	 */
	public void setGuaranteedAvailability(long guaranteedAvailability);

	public List<Format> getAvailableFormats();

	public void setAvailableFormats(List<Format> availableFormats);

	public URL getDocumentURL();

	public void setDocumentURL(URL documentURL);

	public URL getRealDocumentURL();

	public DocumentType getDocumentType();

	public List<String> getCategories();

	public void setCategories(List<String> categories);

	public double getDiscount();

	public void setDiscount(double discount);

	public boolean isReserved();

	public boolean isWished();

	public boolean canWish();

	public boolean canLoan();

	public boolean isLoaned();

	public boolean isHeld();

	public boolean canHold();
}
