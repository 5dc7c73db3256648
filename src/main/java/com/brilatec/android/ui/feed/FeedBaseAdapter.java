/*
 * Binds a list of FeedItem objects to recycled feed_post rows, filling in the poster's name, post
 * text converted from HTML, a relative timestamp, an avatar and, for posts with a document, a
 * cover and a free-book ribbon. Images are read first from two bounded in-memory caches, keyed by
 * display name and by document ID. On a miss a placeholder is shown. If setThumbnailCacheService
 * has supplied a service, a runnable is also queued on a ten-thread pool to fetch the image, cache
 * it and post it back on the UI thread. Each image view's tag holds the item currently bound to
 * it, so a late result can tell whether its row has since been recycled.
 */
package com.brilatec.android.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.feed.FeedItem;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedBaseAdapter extends BaseAdapter implements View.OnClickListener {
	protected static final String TAG = "FeedBaseAdapter";
	private Context mContext;
	private List<FeedItem> mDataSource;
	/**
	 * Avatar cache keyed by display name, so two users with the same display name share one
	 * avatar; cover cache below is keyed by document ID. Sizes come from integer resources, and a
	 * value of zero or less falls back to 30.
	 */
	private BitmapCache mUserImagesCache;
	private BitmapCache mCoverImagesCache;
	private ImageLoaderExecutorService mImageLoaderExecutorService;
	/**
	 * Stays null until setThumbnailCacheService is called; while null, rows show only images that
	 * are already cached, and nothing is fetched.
	 */
	private ThumbnailCacheService mThumbnailCacheService;
	
	public FeedBaseAdapter(Context context) {
		mContext = context;
		mUserImagesCache = new BitmapCache(context.getResources().getInteger(R.integer.feed_user_images_cache_size));
		mCoverImagesCache = new BitmapCache(context.getResources().getInteger(R.integer.feed_cover_images_cache_size));
		mImageLoaderExecutorService = new ImageLoaderExecutorService(context);
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		ViewHolder viewHolder;
		FeedItem feedItem = (FeedItem)getItem(position);
		
		// A recycled row already carries the holder stored in its tag when it was inflated, so the
		// view lookups are skipped.
		if( convertView != null ) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.feed_post, null);
			viewHolder.mUserNameTextView = (TextView) convertView.findViewById(R.id.textView_userDisplayName);
			viewHolder.mTimeStampTextView = (TextView) convertView.findViewById(R.id.textView_postTimeStamp);
			viewHolder.mPostTextTextView = (TextView) convertView.findViewById(R.id.textView_postText);
			viewHolder.mUserImageImageView = (ImageView) convertView.findViewById(R.id.imageView_userAvatar);
			viewHolder.mPostImageImageView = (ImageView) convertView.findViewById(R.id.imageView_postImage);
			viewHolder.mFreeBookRibbonImageView = (ImageView) convertView.findViewById(R.id.imageView_freeBookRibbon);
			viewHolder.mPostCoverFrameLayout = (FrameLayout) convertView.findViewById(R.id.frameLayout_postCover);
			
			convertView.setTag(viewHolder);
		}
		
		Bitmap userImage = mUserImagesCache.getBitmapFromCache(feedItem.getUserDisplayName());
		if (userImage != null) {
			// The tag is set even on a cache hit so that a load still running for this view's
			// previous item sees the new item and does not apply its image.
			viewHolder.mUserImageImageView.setTag(feedItem);
			viewHolder.mUserImageImageView.setImageBitmap(userImage);
		} else {
			// Clears the recycled view so the previous row's avatar does not linger while the new
			// one loads.
			viewHolder.mUserImageImageView.setImageResource(android.R.color.transparent);
			if (mThumbnailCacheService != null) {
				viewHolder.mUserImageImageView.setTag(feedItem);
				mImageLoaderExecutorService.submit(new UserImageLoadingRunnable(viewHolder.mUserImageImageView));
			}
		}

		OnlineDocument document = feedItem.getDocument();
		// A cover is only attempted when the document has an ID, because the ID is the cover cache
		// key.
		if (document != null && document.getDocumentID() != null) {
			Bitmap coverImage = mCoverImagesCache.getBitmapFromCache(document.getDocumentID());
			if (coverImage != null) {
				viewHolder.mPostImageImageView.setTag(document);
				viewHolder.mPostImageImageView.setImageBitmap(coverImage);
			} else {
				viewHolder.mPostImageImageView.setImageResource(R.drawable.feed_post_cover_placeholder);
				if (mThumbnailCacheService != null) {
					viewHolder.mPostImageImageView.setTag(document);
					mImageLoaderExecutorService.submit(new CoverImageLoadingRunnable(viewHolder.mPostImageImageView));
				}
			}
			viewHolder.mPostCoverFrameLayout.setVisibility(View.VISIBLE);
			
			// Exact comparison: only a price of exactly 0.0 shows the ribbon, and any other price
			// hides it.
			if (document.getPrice() == 0.0) {
				viewHolder.mFreeBookRibbonImageView.setVisibility(View.VISIBLE);
			 } else {
				 viewHolder.mFreeBookRibbonImageView.setVisibility(View.GONE);
			 }
		} else {
			// Both views are hidden explicitly because a recycled row may still have them visible
			// from a post that had a document.
			viewHolder.mPostCoverFrameLayout.setVisibility(View.GONE);
			viewHolder.mFreeBookRibbonImageView.setVisibility(View.GONE);
		}
		
		viewHolder.mUserNameTextView.setText(feedItem.getUserDisplayName());
		String postText = BasicUtils.createTextFromHtml(feedItem.getComment());
		viewHolder.mPostTextTextView.setText(Html.fromHtml(postText));
		// A minimum resolution of 0 lets the finest unit be used, so very recent posts can read in
		// seconds.
		CharSequence timeStamp = DateUtils.getRelativeTimeSpanString(
				feedItem.getTimestamp().getTime(), System.currentTimeMillis(), 0);
		viewHolder.mTimeStampTextView.setText(timeStamp);

		// The row ID is set to the list position, so a click handler can recover the position from
		// v.getId().
		convertView.setId(position);
		convertView.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Called only for positions below getCount(), which is 0 while no data source is set.
		return mDataSource.get(position);
	}

	@Override
	public int getCount() {
		return mDataSource == null ? 0 : mDataSource.size();
	}

	public void setDataSource(List<FeedItem> dataSource) {
		// The list is kept by reference and observers are not notified here.
		mDataSource = dataSource;
	}
	
	public void setThumbnailCacheService(ThumbnailCacheService thumbnailCacheService) {
		mThumbnailCacheService = thumbnailCacheService;
	}
	
	private class UserImageLoadingRunnable implements Runnable {

		ImageView mImageView;
		
		public UserImageLoadingRunnable(ImageView imageView) {
			mImageView = imageView;
		}
		
		@Override
		public void run() {
			// Runs on a pool thread and reads the tag when it executes rather than when it was
			// submitted, so a row recycled in the meantime loads its newer item's avatar.
			FeedItem feedItem = (FeedItem)mImageView.getTag();
			final String userDisplayName = feedItem.getUserDisplayName();
			// Blocking fetch; the result is cached even if the view has moved on, which lets the
			// next bind for that user hit the cache.
			final Bitmap userImage = mThumbnailCacheService.retrieveThumbnail(mContext, userDisplayName, feedItem.getUserImageUrl());
			if (userImage != null) {
				mUserImagesCache.addBitmapToCache(userImage, feedItem.getUserDisplayName());
				((Activity)mContext).runOnUiThread( new Runnable() {
					@Override
					public void run() {
						// Only apply the image if the view still shows a post of the same user
						if (TextUtils.equals(((FeedItem)mImageView.getTag()).getUserDisplayName(), userDisplayName)) {
							mImageView.setImageBitmap(userImage);
						}
					}
				});
			}
		}
		
	}
	
	private class CoverImageLoadingRunnable implements Runnable {

		ImageView mImageView;
		
		public CoverImageLoadingRunnable(ImageView imageView) {
			mImageView = imageView;
		}
		
		@Override
		public void run() {
			Document document = (OnlineDocument) mImageView.getTag();
			URL coverURL;
			// TxtrDocument supplies a URL sized for the feed cover size; other documents use their
			// generic cover URL.
			if (document instanceof TxtrDocument) {
				coverURL = ((TxtrDocument)document).getIconURL(AppConfig.getFeedCoverSize(mContext));
			} else {
				coverURL = document.getCover();
			}
			final String documentID = document.getDocumentID();
			// With no cover URL nothing is fetched and the placeholder stays.
			if (coverURL != null) {
				final Bitmap coverImage = mThumbnailCacheService.retrieveThumbnail(documentID, coverURL, AppConfig.getFeedCoverSize(mContext));
				if (coverImage != null) {
					mCoverImagesCache.addBitmapToCache(coverImage, documentID);
					((Activity)mContext).runOnUiThread( new Runnable() {
						@Override
						public void run() {
							// Only apply the cover if the view still shows the same document
							if (TextUtils.equals(((Document)mImageView.getTag()).getDocumentID(), documentID)) {
								mImageView.setImageBitmap(coverImage);
							}
						}
					});
				}
			}
		}
	}
	
	
	private class ImageLoaderExecutorService {

		ExecutorService mExecutorService;
		
		public ImageLoaderExecutorService(Context context) {
			mContext = context;
			// At most ten loads run at once; further submissions wait in the pool's queue.
			mExecutorService = Executors.newFixedThreadPool(10);
		}
		
		public void submit(Runnable imageLoadingRunnable) {
			mExecutorService.submit(imageLoadingRunnable);
		}

		public void stop() {
			// shutdown lets already queued loads finish but rejects new ones; it is reached only
			// through finalize.
			mExecutorService.shutdown();
		}
		
		@Override
		protected void finalize() throws Throwable {
			stop();
			super.finalize();
		}
		
	}
	
	/**
	 * First-in, first-out bounded map: mKeys records insertion order and the oldest key is dropped
	 * once the count exceeds the limit.
	 */
	private static class BitmapCache {
		
		private static final int DEFAULT_MAX_CACHE_SIZE = 30;
		private HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
		private LinkedList<String> mKeys = new LinkedList<String>();
		private final int mMaxCacheSize;
		
		public BitmapCache(int maxCacheSize) {
			if (maxCacheSize > 0) {
				mMaxCacheSize = maxCacheSize;
			} else {
				mMaxCacheSize = DEFAULT_MAX_CACHE_SIZE;
			}
			
		}
		
		public synchronized void addBitmapToCache(Bitmap bitmap, String key) {
			mKeys.add(key);
			mCache.put(key, bitmap);
			// With a limit of 2, adding A, B and C gives keys [B, C] and map {B, C}. Re-adding a
			// key appends it to mKeys without growing the map, so the map entry is removed only
			// when the map itself is over the limit.
			if (mKeys.size() > mMaxCacheSize) {
				String removedKey = mKeys.removeFirst();
				if (mCache.size() > mMaxCacheSize) {
					mCache.remove(removedKey);
				}
			}
		}
		
		public synchronized Bitmap getBitmapFromCache(String key) {
			return mCache.get(key);
		}
		
		@Override
		protected void finalize() throws Throwable {
			try {
				mCache.clear();
				mKeys.clear();
			} finally {
				super.finalize();
			}
		}
		
	}

	/**
	 * Holds the row's view references in the row tag so each recycled row avoids repeated
	 * findViewById calls.
	 */
	private static class ViewHolder {
		TextView mUserNameTextView;
		TextView mTimeStampTextView;
		TextView mPostTextTextView;
		ImageView mUserImageImageView;
		ImageView mPostImageImageView;
		ImageView mFreeBookRibbonImageView;
		FrameLayout mPostCoverFrameLayout;
	}

}
