/*
 * Fills the book info screen from the inherited document and wires its search buttons. The author
 * and publisher buttons each check connectivity and then either show an info dialog or start a
 * predefined search inside this app. updateBookMetaDataViews shows each metadata row only when its
 * value is non-empty, and hides the publisher search button when there is no publisher to search
 * for.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brilatec.android.library.BookInfoActivity;
import com.brilatec.android.util.ui.DialogFactory;

import de.sellero.android.util.connectivity.ConnectivityHelper;

/**
 * The application global activity for displaying the book meta data. 
 */
public class TxtrBookInfoActivity extends BookInfoActivity {

	/**
	 * Initialize the listeners.
	 */
	@Override
	protected void initiateSearchClickEventListeners() {

		final View authorSearch = findViewById(R.id.BookInfo_authorSearch);
		authorSearch.setOnClickListener(new View.OnClickListener() {

			@TargetApi(4)
			public void onClick(View v) {
				// Without a connection only a dialog is shown and no search intent is sent.
				if(!ConnectivityHelper.getInstance().isConnected(TxtrBookInfoActivity.this))
					DialogFactory.createSimpleInfoDialog(TxtrBookInfoActivity.this, getString(R.string.BookInfoActivity_title), 
							getString(R.string.messageNeedInternet));
				else {
					Intent intent = new Intent("com.brilatec.android.intent.action.START_PREDEF_SEARCH");
					// Commas are stripped before querying, so "Doe, Jane" becomes the query "Doe
					// Jane".
					String toSearch = (document.getAuthor().replaceAll(",",""));
					intent.putExtra("query", toSearch);
					// Restricting the intent to this package keeps the search action from
					// resolving to another app.
					intent.setPackage(getPackageName());
					startActivity(intent);
				}
			}
		});

		final View categorySearch = findViewById(R.id.BookInfo_categorySearch);
		categorySearch.setOnClickListener(new View.OnClickListener() {
			// The listener is attached but does nothing, so a tap on category search has no
			// effect.
			public void onClick(View v) {
				// Category search is not supported.
			}
		});

		final View publisherSearch = findViewById(R.id.BookInfo_publisherSearch);
		publisherSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if(!ConnectivityHelper.getInstance().isConnected(TxtrBookInfoActivity.this))
					DialogFactory.createSimpleInfoDialog(TxtrBookInfoActivity.this, getString(R.string.BookInfoActivity_title), 
							getString(R.string.messageNeedInternet));
				else {
					Intent intent = new Intent("com.brilatec.android.intent.action.START_PREDEF_SEARCH");
					String toSearch = (document.getPublisher().replaceAll(",",""));
					intent.putExtra("query", toSearch);
					intent.setPackage(getPackageName());
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * Writes meta data attributes to all corresponding text views.
	 */
	@Override
	protected void updateBookMetaDataViews() {

		String language = null;

		String docLanguage = document.getLanguage();
		if (docLanguage != null && docLanguage.length() > 0){
			// A code the mapping cannot name (null result) falls back to the raw language code.
			language = languageCodeToNameMapping(docLanguage);
			if (language != null)
				((TextView) findViewById(R.id.language)).setText(language);
			else {
				((TextView) findViewById(R.id.language)).setText(docLanguage);
			}
			findViewById(R.id.language).setVisibility(View.VISIBLE);
			findViewById(R.id.identifier_language).setVisibility(View.VISIBLE);
		}

		String isbn = document.getISBN();
		if (isbn!=null && isbn.length()>0){
			((TextView) findViewById(R.id.isbn)).setText(isbn);
			findViewById(R.id.isbn).setVisibility(View.VISIBLE);
			findViewById(R.id.identifier_isbn).setVisibility(View.VISIBLE);
		}

		String publisher = document.getPublisher();
		if (publisher!=null && publisher.length()>0){
			((TextView) findViewById(R.id.publisher)).setText(Html.fromHtml(publisher));
			// Html.fromHtml interprets markup in the publisher value instead of showing tags
			// literally.
			findViewById(R.id.publisher).setVisibility(View.VISIBLE);
			findViewById(R.id.identifier_publisher).setVisibility(View.VISIBLE);
		}

		String format = "";
		if (document.getFormat() != null ) {
			format = document.getFormat().toString();

			// The format text "UNKNOWN" is treated like an empty value and leaves the row
			// untouched.
			if (format!=null && format.length()>0 && !format.equals("UNKNOWN")){
				((TextView) findViewById(R.id.format)).setText(format);
				findViewById(R.id.format).setVisibility(View.VISIBLE);
				findViewById(R.id.identifier_format).setVisibility(View.VISIBLE);
			}
		}
		Long size = document.getSize();
		if (size != null && size>0){
			// Bytes are rounded to the nearest kilobyte: 1536 gives 1.5, shown as "2 kByte".
			long sizeShortVal = Math.round(size/1024d);
			String sizeShortStr = String.valueOf(sizeShortVal);
			// Sizes under 512 bytes round to 0, and "0" is not shown.
			if (sizeShortStr!=null && sizeShortStr.length()>0 && !sizeShortStr.equals("0")){
				((TextView) findViewById(R.id.size)).setText(sizeShortStr + " kByte");
				findViewById(R.id.size).setVisibility(View.VISIBLE);
				findViewById(R.id.identifier_size).setVisibility(View.VISIBLE);
			}
		}

		final View publisherSearch = findViewById(R.id.BookInfo_publisherSearch);
		if(document != null) {
			String publisherValue = document.getPublisher();
			// A whitespace-only publisher such as "  " hides the search button, yet the publisher
			// row above still shows it because its length is above zero.
			if(publisherValue == null || "".equals(publisherValue.trim())) {
				publisherSearch.setVisibility(View.GONE);
			}
		}
	}

}
