/*
 * Checkout panel view. init binds the child views by id and routes three click targets to one
 * listener, and update fills them from a document, a basket and flags: metadata, preorder notice,
 * price, tax and total rows, the voucher section, the clickable terms text and the purchase button
 * state. Taps are forwarded to the UIActionListener given to setListener. init must run before
 * update, because update writes to the fields init assigns.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.utils.ClickableTextHelper;
import com.brilatec.connector.Basket;
import com.brilatec.entities.Document;
import com.brilatec.entities.VoucherApplication;

import de.akquinet.android.androlog.Log;

import java.text.DecimalFormat;
import java.util.List;

/**
 * UI for Checkout, showing the current basket and its contents.
 * 
 */
public class CheckoutBasketUI extends LinearLayout {
	
	/**
	 * Callbacks for the panel's five user actions: three come from the click targets and two from
	 * links in the terms text.
	 */
	public interface UIActionListener {
		public void onRemoveVoucherCode();
		public void onEnterVoucherCode();
		public void onCompletePurchase();
		public void onTACClick();
		public void onPrivacyClick();
	}

	/**
	 * Kept for string, boolean and identifier resource lookups during update.
	 */
	private final Context mContext;
	private UIActionListener mUIActionListener;

	private TextView containerTitle;
	private ImageView documentCoverImageView;
	private TextView documentTitleTextView;
	private TextView documentAuthorTextView;
	private TextView documentLanguageTextView;
	private TextView documentISBNTextView;
	private TextView documentFormatTextView;
	private TextView documentPublisherTextView;
	private TextView documentFileSizeTextView;
	private TextView totalTextView;
	private TextView priceTextViewLabel;
	private TextView priceTextView;
	private TextView taxesTextView;
	private TextView voucherCodeTextView;
	private TextView voucherValueTextView;
	private RelativeLayout enterVoucherLayout;
	private ImageView enterVoucherCodeImageView;
	private Button removeVoucherCodeButton;
	private Button completePurchaseButton;
	private TextView purchaseTaC;
	private LinearLayout vouchersLayout;
	private TableRow voucherCodeLayout;
	private LinearLayout preorderBookLayout;
	private TextView preorderBook;
	private LinearLayout preorderAvailableLayout;
	private TextView preorderDescription1;
	private TextView preorderDescription2;

	public CheckoutBasketUI(Context context) {
		super(context);
		this.mContext = context;
	}

	public CheckoutBasketUI(Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	
	public CheckoutBasketUI(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}
	
	/**
	 * The listener is read at tap time, not at bind time, so replacing it takes effect on the next
	 * tap without calling init again.
	 */
	public void setListener(UIActionListener actionListener) {
		mUIActionListener = actionListener;
	}
	
	/** Init the UI Elements in this layout */
	public void init() {
		containerTitle = (TextView) findViewById(R.id.textView_containerTitle);
		documentCoverImageView = (ImageView) findViewById(R.id.imageView_documentCover);
		documentTitleTextView = (TextView) findViewById(R.id.textView_documentTitle);
		documentAuthorTextView = (TextView) findViewById(R.id.textView_documentAuthor);
		documentLanguageTextView = (TextView) findViewById(R.id.textView_documentLanguage);
		documentISBNTextView = (TextView) findViewById(R.id.textView_documentISBN);
		documentFormatTextView = (TextView) findViewById(R.id.textView_documentFormat);
		documentPublisherTextView = (TextView) findViewById(R.id.textView_documentPublisher);
		documentFileSizeTextView = (TextView) findViewById(R.id.textView_documentFileSize);
		totalTextView = (TextView) findViewById(R.id.textView_total);
		priceTextViewLabel = (TextView) findViewById(R.id.textView_priceLabel);
		priceTextView = (TextView) findViewById(R.id.textView_price);
		taxesTextView = (TextView) findViewById(R.id.textView_taxes);
		voucherCodeTextView = (TextView) findViewById(R.id.textView_voucherCode);
		voucherValueTextView = (TextView) findViewById(R.id.textView_voucherValue);
		enterVoucherCodeImageView = (ImageView) findViewById(R.id.clickAreaEnter);
		removeVoucherCodeButton = (Button) findViewById(R.id.button_removeVoucherCode);
		completePurchaseButton = (Button) findViewById(R.id.button_completePurchase);
		vouchersLayout = (LinearLayout) findViewById(R.id.linearLayout_vouchers);
		enterVoucherLayout = (RelativeLayout) findViewById(R.id.relativeLayout_enterVoucherCode);
		voucherCodeLayout = (TableRow) findViewById(R.id.tableRow_voucherCode);
		purchaseTaC = (TextView) findViewById(R.id.textView_purchaseTaC);
		preorderBookLayout = (LinearLayout) findViewById(R.id.layout_preorderBook);
		preorderBook = (TextView) findViewById(R.id.textView_preorderBook);
		preorderAvailableLayout = (LinearLayout) findViewById(R.id.layout_preorderAvailable);
		preorderDescription1 = (TextView) findViewById(R.id.textview_preorderDescription1);
		preorderDescription2 = (TextView) findViewById(R.id.textview_preorderDescription2);
		
		// Only these three views are clickable through mOnClickListener; the terms links use their
		// own runnables set up in update.
		removeVoucherCodeButton.setOnClickListener(mOnClickListener);
		enterVoucherCodeImageView.setOnClickListener(mOnClickListener);
		completePurchaseButton.setOnClickListener(mOnClickListener);
		
	}

	/** Update UI elements with current contents of the basket. 
	 * 
	 * @param document Document for which we display checkout info.
	 * @param documentCover Bitmap for the document cover image.
	 * @param basket Current basket, contents and pricing.
	 * @param isBillingAddress View should represent the billing address in the UI.
	 * @param allDataVerified  All data is verified, enables the Complete Checkout button 
	 * @param publicationDate  Date string of the pub date of the book
	 */
	public void update(Document document, Bitmap documentCover, Basket basket, Boolean isBillingAddress, Boolean allDataVerified, String publicationDate, int correctVatResourceStringID) {


		// Two-decimal pattern used for the document price and the voucher discount; for example
		// 12.5 becomes "12.50".
		DecimalFormat FORMAT = new DecimalFormat("0.00");
		
		List<VoucherApplication> voucherApplicationList = basket.getVoucherApplications();
		
		documentCoverImageView.setImageBitmap(documentCover);
		documentTitleTextView.setText(document.getTitle());
		documentAuthorTextView.setText(document.getAuthor());
		updateBookMetaDataViews(document);
		
		//Preorder Book
		if (document.getCatalogDocumentState()!=null && document.getCatalogDocumentState().equals("PRE_RELEASE")) {
			// The preorder label is bold, and the availability text and publication date are
			// italic, built as HTML and parsed into a styled span.
			preorderBook.setText(Html.fromHtml("<b>"+mContext.getString(R.string.preorder)+"</b>" + " <i>"
					+mContext.getString(R.string.bookAvailable)+" " + publicationDate + "</i>"));
			preorderBookLayout.setVisibility(View.VISIBLE);
			
			String description1 = null;
			String description2 = mContext.getResources().getString(R.string.preorderInfoCancel);
			//If there is no price, then do not include the part about the charge
			if (document.getPrice() > 0) {
				description1 = mContext.getResources().getString(R.string.preorderInfoCharge);
			}
			
			//If there is a voucher, then describe the locking of it
			if ( voucherApplicationList != null && ! voucherApplicationList.isEmpty() ) {
				if ( description1 != null ) {
					description1 = description1 + " " + mContext.getResources().getString(R.string.preorderInfoVoucherLock);
				} else {
					description1 = mContext.getResources().getString(R.string.preorderInfoVoucherLock);
				}
				description2 = description2 + " " + mContext.getResources().getString(R.string.preorderInfoCancelVoucher);
			}
			
			preorderDescription1.setText(description1);
			preorderDescription2.setText(description2);
			preorderAvailableLayout.setVisibility(View.VISIBLE);
			
			
		} else {
			// Only the preorder header layout is hidden here; preorderAvailableLayout keeps the
			// visibility it already has.
			preorderBookLayout.setVisibility(View.GONE);
		}
		
		//Book Price
		String price = document.getCurrency() + " " + FORMAT.format(document.getPrice()) ;
		priceTextView.setText(price);
		totalTextView.setText(price);
		
		//Taxes
		if (basket.getTaxTotal() != null) {
			priceTextViewLabel.setText(mContext.getString(R.string.priceExcludingVat));
			findViewById(R.id.tableRow_taxes).setVisibility(View.VISIBLE);
			
			// With a billing address, the tax and the total are shown as the basket's own values,
			// without FORMAT; otherwise a placeholder is shown and the total stays the document
			// price.
			if ( isBillingAddress ) {

				taxesTextView.setText(document.getCurrency() + " " + basket.getTaxTotal());
				totalTextView.setText(document.getCurrency() + " " + basket.getAmount());

				
			} else {
				taxesTextView.setText(mContext.getString(R.string.taxesToBeCalculated));
				
			}
			
		} else {
			findViewById(R.id.tableRow_taxes).setVisibility(View.GONE);
		}
		
		// Change the price label according to the given VAT resource string
		if (correctVatResourceStringID!=R.string.priceIncludingVat){
			priceTextViewLabel.setText(mContext.getString(correctVatResourceStringID));
		}
		
		//Vouchers
		Boolean vouchersEnabled = mContext.getResources().getBoolean(R.bool.activate_vouchers);
		
		// The resource flag only shows or hides the voucher section; the voucher rows below are
		// still filled in either way.
		if (vouchersEnabled) {
			vouchersLayout.setVisibility(View.VISIBLE);
		} else {
			vouchersLayout.setVisibility(View.GONE);
		}
		

		if (voucherApplicationList!=null && !voucherApplicationList.isEmpty()) {
			
			enterVoucherLayout.setVisibility(View.GONE);
			removeVoucherCodeButton.setVisibility(View.VISIBLE);
			voucherCodeLayout.setVisibility(View.VISIBLE);
			
			// Only the first applied voucher is shown, even when the basket holds several.
			VoucherApplication voucherApplication = voucherApplicationList.get(0);

			String voucherCode = voucherApplication.getVoucher().getCode();
			voucherCodeTextView.setText((mContext.getText(R.string.voucherVoucherCode)) + " (" + voucherCode + ")");

			// With a voucher, the price row shows the undiscounted amount and the total shows the
			// discounted basket amount, both as given by the basket.
			priceTextView.setText(document.getCurrency() + " " + basket.getUndiscountedAmount());

			String discountAmountInput = voucherApplication.getDiscountAmount();
			String discountAmount;
			try {
				// The discount arrives as a string; "3.5" becomes "3.50". A string that does not
				// parse as a number is shown as ERROR and logged.
				discountAmount = FORMAT.format(Double.parseDouble(discountAmountInput));
			} catch (NumberFormatException e) {
				discountAmount = "ERROR";
				Log.e(this, "Error while parsing discount amount value: ", e);
			}
			String voucher = "" + voucherApplication.getDiscountCurrency() + " " + discountAmount;
			voucherValueTextView.setText(voucher);

			totalTextView.setText(document.getCurrency() + " " + basket.getAmount());
		} else {
			
			enterVoucherLayout.setVisibility(View.VISIBLE);
			removeVoucherCodeButton.setVisibility(View.GONE);
			voucherCodeLayout.setVisibility(View.GONE);
			
		}
		
		//Accept TAC text
		Runnable tacAction = new Runnable() {
			@Override
			public void run() {
				mUIActionListener.onTACClick();
			}
		};
		Runnable privacyAction = new Runnable() {
			@Override
			public void run() {
				mUIActionListener.onPrivacyClick();
			}
		};
		// The helper gets the TAC action before the privacy action, and the view's current text
		// colour for the link spans.
		SpannableString tac = ClickableTextHelper.createClickableText(
				mContext.getString(R.string.purchase_acceptTAC), purchaseTaC.getCurrentTextColor(), tacAction, privacyAction);
		purchaseTaC.setText(tac);
		// Without LinkMovementMethod, the clickable spans in the TextView would not react to taps.
		purchaseTaC.setMovementMethod(LinkMovementMethod.getInstance());
		
		//Button
		completePurchaseButton.setEnabled(allDataVerified);
		
	}
	
	/**
	 * Each field is written only when the document supplies a usable value; otherwise the view
	 * keeps whatever text it already had.
	 */
	protected void updateBookMetaDataViews(Document document) {
		// Language
		String docLanguage = document.getLanguage();
		if (docLanguage != null && docLanguage.length() > 0) {
			// A display name from resources is preferred, and the raw code is the fallback.
			String mapping = languageCodeToNameMapping(docLanguage);
			if (mapping != null) {
				documentLanguageTextView.setText(mapping);
			} else {
				documentLanguageTextView.setText(docLanguage);
			}
		}
		
		// ISBN
		String docISBN = document.getISBN();
		if (docISBN != null && docISBN.length() > 0) {
			documentISBNTextView.setText(docISBN);
		}
		
		// Publisher
		String docPublisher = document.getPublisher();
		if (docPublisher != null && docPublisher.length() > 0) {
			// The publisher string is parsed as HTML, so entities and simple markup in it render
			// as formatted text.
			documentPublisherTextView.setText(Html.fromHtml(docPublisher));
		}
		
		// Format
		Document.Format docFormat = document.getFormat();
		// The format's string form is shown unless it is empty or UNKNOWN.
		if (docFormat != null && docFormat.toString().length() > 0 && !docFormat.toString().equals("UNKNOWN")) {
			documentFormatTextView.setText(docFormat.toString());
		}
		
		// Size
		long documentSize = document.getSize();
		if (documentSize > 0) {
			// Bytes are rounded to kilobytes: 1536 becomes 1.5 and rounds to 2, shown as "2
			// kByte"; 400 becomes 0.39, rounds to 0, and the "0" check leaves the view unchanged.
			long size = Math.round(documentSize / 1024.0);
			String docSize = String.valueOf(size);
			if (docSize.length() > 0 && !docSize.equals("0")) {
				documentFileSizeTextView.setText(docSize + " kByte");
			}
		}
	}
	
	public String languageCodeToNameMapping(String languageCode) {
		// Looks up a string resource named language_code_ plus the code, for example
		// language_code_de for "de"; getIdentifier returns 0 when no such resource exists.
		int languageStringId = mContext.getResources().getIdentifier("language_code_" + languageCode, "string", mContext.getPackageName());
		// No resource for this language code
		if (languageStringId == 0) {
			return null;
		}
		String languageString = mContext.getString(languageStringId);
		return languageString;
	}
	
	/** OnClickListener for all interaction events in this page */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Dispatches by view id. Clicks made while no listener is set are dropped, and any
			// other id is ignored.
			final int viewId = v.getId();
			if (mUIActionListener != null) {
				if (viewId == R.id.button_removeVoucherCode) {
					mUIActionListener.onRemoveVoucherCode();
				} else if (viewId == R.id.button_completePurchase) {
					mUIActionListener.onCompletePurchase();
				} else if (viewId == R.id.clickAreaEnter) {
					mUIActionListener.onEnterVoucherCode();
				}
			}
	}
};

}
