/*
 * Shows one recent book as a thumbnail, a title and a reading-progress bar. Every constructor runs
 * initView, which inflates the row layout into this view and then looks up its three children.
 * That order matters because the lookups only find children after inflation. setBook then copies a
 * RecentBook's fields into those cached views.
 */
package com.brilatec.android.navigation.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatec.android.R;

public class RecentBookElement extends RelativeLayout {

	/**
	 * Instantiates a new recent book view with the default layout params
	 */
	public RecentBookElement(final Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);

		initView();
	}

	/**
	 * Instantiates a new recent book view with the default layout params
	 */
	public RecentBookElement(final Context context) {
		super(context);

		initView();
	}

	/**
	 * Instantiates a new recent book view with the default layout params
	 */
	public RecentBookElement(final Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		initView();
	}

	/**
	 * Runs from the constructors, so a subclass override executes before the subclass's own field
	 * initializers.
	 */
	protected void initView() {
		inflateLayout();
		connectViews();
	}

	protected void inflateLayout() {
		// Passing this as the root attaches the inflated layout as children of this view.
		inflate(getContext(), R.layout.recent_book_element, this);
	}

	protected void connectViews() {
		mThumbnailImageView = (ImageView) findViewById(R.id.bookThumbnail);
		mTitleTextView = (TextView) findViewById(R.id.bookTitle);
		mReadProgressBar = (ProgressBar) findViewById(R.id.bookProgress);
	}

	/**
	 * Sets the book to be displayed
	 */
	public void setBook(RecentBook recentBook) {
		// recentBook must not be null; the progress value is set on the bar as given.
		mThumbnailImageView.setImageBitmap(recentBook.getThumbnail());
		mTitleTextView.setText(recentBook.getTitle());
		mReadProgressBar.setProgress(recentBook.getReadingProgress());
	}

	private ImageView mThumbnailImageView;
	private TextView mTitleTextView;
	private ProgressBar mReadProgressBar;

	/**
	 * Value holder whose fields are fixed at construction, with no setters.
	 */
	public static class RecentBook {
		public RecentBook(Bitmap thumbnail, String title, int progress) {
			mThumbnail = thumbnail;
			mTitle = title;
			mProgress = progress;
		}

		public Bitmap getThumbnail() {
			return mThumbnail;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getReadingProgress() {
			return mProgress;
		}

		private Bitmap mThumbnail;
		private String mTitle;
		private int mProgress;
	}
}
