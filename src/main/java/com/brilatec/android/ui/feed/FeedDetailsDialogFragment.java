/*
 * Dialog fragment that shows one feed post in detail: the poster's name, avatar, text and age,
 * plus title, author, description, metadata and a reading-time estimate when the post has a
 * document. Its arguments must nest a bundle under "feed.info.item" holding "FEED_ID", and
 * onCreateView throws without it. fetchData loads the post through the hosting FeedActivity's feed
 * service into a static field. updateInfo and updateUserImage read that field, so they depend on
 * fetchData having run. onConfigurationChanged swaps in a freshly inflated body and refills it.
 * The avatar is loaded with the same tag check, bounded cache and ten-thread pool used by the feed
 * list.
 */
package com.brilatec.android.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrBaseDialogFragment;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.feed.FeedItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedDetailsDialogFragment extends TxtrBaseDialogFragment {

    private final String TAG = "FeedDetailsDialogFragment";

    private TextView mUserNameTextView;

    private TextView mTimeStampTextView;

    private TextView mPostTextTextView;

    private ImageView mUserImageImageView;

    private BitmapCache mUserImagesCache;

    private ImageLoaderExecutorService mImageLoaderExecutorService;

    private TextView textView_bookTitle;

    private TextView textView_bookAuthor;

    private TextView textView_bookDescription;

    private Button button_share;

    private Button button_free;

    private Button button_read;

    private TxtrApplication application;

    private View bookDetails;

    private TextView textView_format;

    private TextView textView_language;

    private TextView textView_date;

    private TextView textView_library;

    private TextView textView_isbn;

    private TextView textView_pages;

    private TextView textView_readingTime;

    private View root;

    private ViewGroup container;

    protected Activity context;

    /**
     * Static, so it is shared by every instance of this fragment and holds whichever item was
     * fetched last.
     */
    private static FeedItem feedItem;
    
    /**
     * Set from the arguments in onCreateView and used by fetchData to request the item.
     */
    private String mIdFeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept so onConfigurationChanged can inflate a replacement body with the same parent for
        // layout parameters.
        this.container = container;
        if (getDialog() != null) {
            getDialog().setTitle("Feed");
        }
        // Only the FEED_ID string is read here; the post itself is fetched later by ID.
        Bundle arg = getArguments().getBundle("feed.info.item");
        if (arg != null) {
        	mIdFeed = arg.getString("FEED_ID");
        } else {
        	throw new IllegalStateException("No arguments provided for Feed details view fragment.");
        }
        // The root shell wraps the body inside fragmentRoot, so the body can later be replaced
        // without changing the view returned to the framework.
        root = inflater.inflate(R.layout.feed_details_fragment_root, container, false);
        View base = inflater.inflate(R.layout.feed_details_fragment, container, false);
        ((LinearLayout)root.findViewById(R.id.fragmentRoot)).addView(base);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because linkViews calls getView(), which only
        // returns the layout once onCreateView has returned.
        application = (TxtrApplication) getActivity().getApplication();
        context = getActivity();
        // A new cache per activity creation, so the first avatar display in a fresh fragment is a
        // miss.
        mUserImagesCache = new BitmapCache(context.getResources().getInteger(R.integer.feed_user_images_cache_size));
		mImageLoaderExecutorService = new ImageLoaderExecutorService(context);
        linkViews();

    }

    @Override
    public void fetchData() throws Exception {
		super.fetchData();
		try {
			// The hosting activity must be a FeedActivity or this cast fails; an IOException from
			// the service is rethrown unchanged to the caller.
			feedItem = ((FeedActivity)getActivity()).getFeedService().getFeedElement(mIdFeed);
		} catch (IOException e) {
			throw e;
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	((LinearLayout)root.findViewById(R.id.fragmentRoot)).removeAllViews();
    	View base = getActivity().getLayoutInflater().inflate(R.layout.feed_details_fragment, container, false);
        ((LinearLayout)root.findViewById(R.id.fragmentRoot)).addView(base);
        linkViews();
        updateInfo();
        // Usually hits the cache, because the avatar was stored when it was first loaded.
        updateUserImage();
    }
    
    @Override
    public void continueOnReady() {
    	super.continueOnReady();
    	updateInfo();
    	updateUserImage();
    }

    private void setListeners() {
        button_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        button_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        button_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void updateInfo() {
        mUserNameTextView.setText(feedItem.getUserDisplayName());
        String postText = BasicUtils.createTextFromHtml(feedItem.getComment());
        mPostTextTextView.setText(Html.fromHtml(postText));
        CharSequence timeStamp = DateUtils.getRelativeTimeSpanString(feedItem.getTimestamp().getTime(), System.currentTimeMillis(), 0);
        mTimeStampTextView.setText(timeStamp);
        
        // Posts with a document get the book section; text-only posts lose the free and read
        // buttons and get larger, padded text instead.
        if (feedItem.getDocument() != null) {        
	        OnlineDocument document = feedItem.getDocument();
	        
	        // Make UI components visible
	        ((RelativeLayout) getView().findViewById(R.id.feedDetailsButtons)).setGravity(1);
	        bookDetails = (View) getView().findViewById(R.id.book_details);
			bookDetails.setVisibility(View.VISIBLE);
			
			// Assign values to UI components
			textView_bookTitle.setText(document.getTitle());
			textView_bookAuthor.setText(document.getAuthor());
			String docDescr = BasicUtils.createTextFromHtml(document.getDescription());
			// Remove html tags from document description text
			textView_bookDescription.setText(Html.fromHtml(docDescr));
			
			// Estimates two minutes per page, in seconds; integer division yields whole hours, so
			// 250 pages give 30000 s and show 8, and anything under 30 pages shows 0.
			int readingTime = document.getPages() * 2 * 60;
			String readingHours = String.valueOf(readingTime / 3600);
			
			
			// Each detail line fills a format string resource with one document property.
			textView_format.setText(String.format(getResources().getString(R.string.feedDetails_format), document.getFormat().value()));
			textView_language.setText(String.format(getResources().getString(R.string.feedDetails_language), document.getLanguage()));
			textView_date.setText(String.format(getResources().getString(R.string.feedDetails_date), document.getPublicationDate()));
			textView_library.setText(String.format(getResources().getString(R.string.feedDetails_library), document.getPublisher()));
			textView_isbn.setText(String.format(getResources().getString(R.string.feedDetails_isbn), document.getISBN()));
			textView_readingTime.setText(String.format(getResources().getString(R.string.feedDetails_readingTime), readingHours));
			textView_pages.setText(String.format(getResources().getString(R.string.feedDetails_pages), document.getPages()));
        } else {
        	button_free.setVisibility(View.GONE);
        	button_read.setVisibility(View.GONE);
        	mPostTextTextView.setTextSize(20f);
        	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        	        ViewGroup.LayoutParams.WRAP_CONTENT,
        	        ViewGroup.LayoutParams.WRAP_CONTENT);
        	// setMargins takes raw pixels, so these margins differ in physical size across screen
        	// densities.
        	llp.setMargins(35, 35, 22, 35);
        	mPostTextTextView.setLayoutParams(llp);
        }
    }

    private void updateUserImage() {
		// Keyed by display name, like the feed list's cache.
		Bitmap userImage = mUserImagesCache.getBitmapFromCache(feedItem.getUserDisplayName());
		if (userImage != null) {
			mUserImageImageView.setImageBitmap(userImage);
		} else {
			mUserImageImageView.setImageResource(android.R.color.transparent);
			// thumbnailCacheService is not declared in this class. While it is null, the avatar
			// stays transparent and nothing is fetched.
			if (thumbnailCacheService != null) {
				// The tag tells the runnable which item to load and lets it check, before applying
				// the image, that the view still shows that user.
				mUserImageImageView.setTag(feedItem);
				mImageLoaderExecutorService.submit(new UserImageLoadingRunnable(mUserImageImageView));
			}
		}
    }
    
    private void linkViews() {
        // Every lookup goes through getView(), so this must only run once the fragment's view
        // exists.
        mUserNameTextView = (TextView) getView().findViewById(R.id.textView_userDisplayName);
        mTimeStampTextView = (TextView) getView().findViewById(R.id.textView_postTimeStamp);
        mPostTextTextView = (TextView) getView().findViewById(R.id.textView_postText);
        mUserImageImageView = (ImageView) getView().findViewById(R.id.imageView_userAvatar);

        textView_bookTitle = (TextView) getView().findViewById(R.id.textView_bookTitle);
        textView_bookAuthor = (TextView) getView().findViewById(R.id.textView_bookAuthor);
        textView_bookDescription = (TextView) getView().findViewById(R.id.textView_bookDescription);

        // Interactive buttons
        button_share = (Button) getView().findViewById(R.id.button_share);
        button_free = (Button) getView().findViewById(R.id.button_free);
        button_read = (Button) getView().findViewById(R.id.button_read);

        // Book details bar
        textView_format = (TextView) getView().findViewById(R.id.textView_bookFormat);
        textView_language = (TextView) getView().findViewById(R.id.textView_bookLanguage);
        textView_date = (TextView) getView().findViewById(R.id.textView_bookDate);
        textView_library = (TextView) getView().findViewById(R.id.textView_bookLibrary);
        textView_isbn = (TextView) getView().findViewById(R.id.textView_bookIsbn);
        textView_readingTime = (TextView) getView().findViewById(R.id.textView_readingTime);
        textView_pages = (TextView) getView().findViewById(R.id.textView_pages);

        // Adds clickListener to areas
        setListeners();
        
        // Show button icons on screens with a diagonal of at least 4.3 inches
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth  = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        
        double screenDiagonal = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight,2));
        if(screenDiagonal >= 4.3 ){

        	// Each icon is placed to the left of the button text, with its intrinsic bounds.
        	button_share.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_icn_share, 0, 0, 0);
        	button_free.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_icn_free, 0, 0, 0);
        	button_read.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_icn_read, 0, 0, 0);
        	
        }
    }

    private class UserImageLoadingRunnable implements Runnable {
		ImageView mImageView;
		
		public UserImageLoadingRunnable(ImageView imageView) {
			mImageView = imageView;
		}
		
		@Override
		public void run() {
			// Runs on a pool thread and reads the tag when it executes; the cast requires that a
			// FeedItem was stored there.
			FeedItem feedItem = (FeedItem)mImageView.getTag();
			final String userDisplayName = feedItem.getUserDisplayName();
			final Bitmap userImage = thumbnailCacheService.retrieveThumbnail(context, userDisplayName, feedItem.getUserImageUrl());
			if (userImage != null) {
				mUserImagesCache.addBitmapToCache(userImage, feedItem.getUserDisplayName());
				((Activity)context).runOnUiThread( new Runnable() {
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
	
    private class ImageLoaderExecutorService {

		ExecutorService mExecutorService;

		public ImageLoaderExecutorService(Context context) {
			// At most ten loads run at once; the context argument is not used here.
			mExecutorService = Executors.newFixedThreadPool(10);
		}

		public void submit(Runnable imageLoadingRunnable) {
			mExecutorService.submit(imageLoadingRunnable);
		}

		public void stop() {
			// Already queued loads still finish; this is reached only through finalize.
			mExecutorService.shutdown();
		}

		@Override
		protected void finalize() throws Throwable {
			stop();
			super.finalize();
		}
	}

	/**
	 * First-in, first-out bounded map with the same eviction rule as the feed list's cache.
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
			// With a limit of 2, adding A, B and C leaves keys [B, C] and map {B, C}; repeated
			// keys grow only mKeys, so the map is trimmed only when it is itself over the limit.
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
}
