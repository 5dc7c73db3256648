/*
 * Shows the pre-order details of one document, which the "document.id" intent extra identifies.
 * onCreate hides the content root. fetchData loads the document from localService. continueOnReady
 * then fills in the title, author, cover and publication date, wires up the pre-order link and the
 * store and library buttons, and makes the root visible. If no document is found, only an error
 * toast appears and the content stays hidden. An AsyncTask loads the cover: it shows a placeholder
 * first and swaps in the cached thumbnail when one is returned.
 */
package com.brilatec.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.base.AppConfig;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ActionbarHelper;
import com.brilatec.android.utils.ClickableTextHelper;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;

import java.text.SimpleDateFormat;

public class PreOrderInfoActivity extends TxtrActivity {
	private static final String TAG = PreOrderInfoActivity.class.getSimpleName();

	protected TxtrApplication application;

	protected String documentId;

	/**
	 * Null until fetchData finds the document; onResume and continueOnReady both branch on whether
	 * it is set.
	 */
	protected Document document;

	private Activity context;

	private boolean isPreview;

	private String userNature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		this.application = (TxtrApplication) this.getApplication();

		ActionbarHelper.handleActionbar(this, R.string.PreOrderInfoActivity_title);
		this.setContentView(R.layout.preorderinfoactivity);
		// The content stays invisible until the end of continueOnReady, after every view has been
		// filled; if the load fails it is never shown.
		final View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}

		// Passed unchanged to getDocumentById and used in the analytics path, so a missing extra
		// reaches both as null.
		this.documentId = this.getIntent().getStringExtra("document.id");
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume() ...");
		super.onResume();
		// The loading dialog appears only while no document is held, so a screen that is already
		// filled does not show it again; continueOnReady or the failure branch of fetchData
		// dismisses it.
		if (this.document == null) {
			this.showLoadingDialog();
		}
	}

	@Override
	public void fetchData() throws Exception {
		super.fetchData();

		// When resuming, the document already held is kept instead of being fetched again.
		if (!this.isResuming()) {
			this.document = this.localService.getDocumentById(this.documentId,
					this.isPreview);
			if (this.document == null) {
				// The dialog dismissal and error toast touch the UI, so they are posted with
				// runOnUiThread.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PreOrderInfoActivity.this.dismissLoadingDialog();
						ToastHelper.showErrorToast(PreOrderInfoActivity.this,
								PreOrderInfoActivity.this.getString(R.string.messageUnableToContactServer));
					}
				});
			} else {
				Log.d(TAG, "Document retrieved: " + this.document.getDocumentID() + " "
						+ this.document.getTitle());
			}
		}
	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();

		// Reported with the id even when the document could not be loaded.
		this.analyticsService.reportGeneralEvent("/document/" + this.documentId);

		this.dismissLoadingDialog();
		if (this.document == null) {
			ToastHelper.showErrorToast(this, this.getString(R.string.messageUnableToContactServer));
		} else {
			if (this.isPreview) {
				this.findViewById(R.id.bookinfoactivity_imageview_preview).setVisibility(
						View.VISIBLE);
			}

			final AsyncTask<Void, Void, Bitmap> loadThumbnailTask = new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected void onPreExecute() {
					// onPreExecute runs on the UI thread, so the placeholder is already visible
					// while the background lookup runs.
					Bitmap coverImage = BitmapFactory.decodeResource(PreOrderInfoActivity.this.context.getResources(),
							R.drawable.document_placeholder_plain);
					ImageView imageView = (ImageView) findViewById(R.id.bookImage);
					imageView.setImageBitmap(coverImage);
				}

				@Override
				protected Bitmap doInBackground(Void... arg0) {
					// Asks the thumbnail cache for the cover at the size AppConfig gives for this
					// context; a null result leaves the placeholder in place, because
					// onPostExecute skips it.
					Bitmap coverImage = PreOrderInfoActivity.this.thumbnailCacheService.retrieveThumbnail(
							PreOrderInfoActivity.this.context, PreOrderInfoActivity.this.localService,
							PreOrderInfoActivity.this.document, AppConfig.getCoverSize(PreOrderInfoActivity.this.context));

					return coverImage;
				}

				@Override
				protected void onPostExecute(Bitmap coverImage) {
					if (coverImage != null) {
						ImageView imageView = (ImageView) findViewById(R.id.bookImage);
						imageView.setImageBitmap(coverImage);
					}
				}

			};
			loadThumbnailTask.execute();

			((TextView) this.findViewById(R.id.bookTitle)).setText(this.document
					.getTitle());

			((TextView) this.findViewById(R.id.bookAuthor)).setText(this.document
					.getAuthor());

			TextView viewPreorderBookTextView = (TextView) findViewById(R.id.textView_viewPreorderBook);
			// Opens the shop's user settings page, built as the shop URL plus "/user/settings", in
			// whatever app handles ACTION_VIEW.
			Runnable viewPreorderAction = new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse(userService.getUserNature().getShopUrl() + "/user/settings");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					PreOrderInfoActivity.this.startActivity(intent);
				}
			};
			// Turns the howToViewPreorder text into a clickable span drawn in the view's current
			// text colour; the LinkMovementMethod set below is what lets the span receive taps.
			SpannableString tac = ClickableTextHelper.createClickableText(
					context.getString(R.string.howToViewPreorder),
					viewPreorderBookTextView.getCurrentTextColor(),
					viewPreorderAction
			);
			viewPreorderBookTextView.setText(tac);
			viewPreorderBookTextView.setMovementMethod(LinkMovementMethod.getInstance());

			TextView preorderBookTextView = (TextView) findViewById(R.id.textView_preorderBook);
			// Gives a two-digit day and month and a four-digit year, separated by dots.
			SimpleDateFormat output = new SimpleDateFormat("dd.MM.yyyy");
			String publicationDate = output.format(document.getPublicationDate());

			// The bold pre-order label is followed by the italic availability text and the
			// formatted date; Html.fromHtml turns these tags into styled text.
			String text = "<b>" + context.getString(R.string.preorder) + "</b> " +
					"<i>" + context.getString(R.string.bookAvailable) + " " + publicationDate + "</i>";
			preorderBookTextView.setText(Html.fromHtml(text));

			Button returnToStoreButton = (Button) findViewById(R.id.button_returnToStore);
			returnToStoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The implicit action is limited to this app by setPackage; finish() removes
					// this screen so Back does not return to it.
					Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_STORE");
					intent.setPackage(getPackageName());
					startActivity(intent);
					finish();
				}
			});

			Button returnToLibraryButton = (Button) findViewById(R.id.button_returnToLibrary);
			returnToLibraryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
					intent.setPackage(getPackageName());
					// With CLEAR_TOP, the activities above an existing library shelf instance in
					// the task are removed; this screen also finishes itself.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			});

			final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
			if (rootView != null) {
				rootView.setVisibility(View.VISIBLE);
			}

		}

	}
}
