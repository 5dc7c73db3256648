/*
 * Navigation drawer layout that turns taps on its menu rows and on a list of recently read books
 * into calls on a MenuDrawerUIListener. initViews must run once the child views exist, because it
 * caches the views the other methods use and gives each row a selection background and the shared
 * click listener. That listener maps the tapped view's id to a MENU_ITEM_* index, moves the
 * highlight and dispatches a specific callback. showRecentlyReadBooks rebuilds the book list and
 * showBookCover fills in covers by document ID. setSelectedItem records a selection, and the next
 * onLayout scrolls to it.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.entities.LocalDocument;

import java.util.ArrayList;

public class MenuDrawerUI extends LinearLayout{

	public static final int MENU_ITEM_LIBRARY = 0;
	public static final int MENU_ITEM_BOOK_STORE = 1;
	public static final int MENU_ITEM_BROWSE_CATEGORIES = 2;
	public static final int MENU_ITEM_FEED = 3;
	public static final int MENU_ITEM_SETTINGS = 4;
	public static final int MENU_ITEM_REDEEM_VOUCHER = 5;
	public static final int MENU_ITEM_HELP_AND_CONTACT = 6;
	public static final int MENU_ITEM_MOST_RECENT_BOOK = 7;

	/**
	 * Row view ids in MENU_ITEM_* order, so index 0 to 6 equals the constant;
	 * MENU_ITEM_MOST_RECENT_BOOK has no entry, and indexing with 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int mMenuItemsIds[] = {R.id.relativeLayout_itemLibrary,R.id.relativeLayout_itemBookStore,R.id.relativeLayout_itemCategories,R.id.relativeLayout_itemFeed,R.id.relativeLayout_itemSettings,
		R.id.relativeLayout_itemRedeemCard,R.id.relativeLayout_itemHelp};
	/**
	 * Resting book-row colours by position: first, second, then the third for every further row.
	 */
	private static final int[] mRecentlyReadItemsBackgroundColors = {R.color.menu_drawer_book_item_bg_with_alpha_30, R.color.menu_drawer_book_item_bg_with_alpha_20 , R.color.menu_drawer_book_item_bg_with_alpha_10};

	private View mLastSelectedItem;
	private View mMenuDrawerItemFeed;
	private View mMenuDrawerItemBookStore;
	private View mMenuDrawerItemBrowseCategories;
	private TextView mLoadingIndicator;
	/**
	 * MENU_ITEM_* value last passed to setSelectedItem; taps do not change it.
	 */
	private int mLastSelectedItemId;
	private int mSelectionColor;
	private LinearLayout mRecentlyReadBooksContainer;
	private MenuDrawerUIListener mMenuDrawerUIListener;
	/**
	 * Holds view ids, not MENU_ITEM values; these rows still fire callbacks but never take the
	 * highlight.
	 */
	private ArrayList<Integer> mNonSelectableMenuItems = new ArrayList<Integer>();

	private int mRecentlyReadItemIndex = 0;
	/**
	 * Set by setSelectedItem and cleared once onLayout has scrolled, so the scroll runs one time
	 * per selection.
	 */
	private boolean mHasToScrollToSelectedItem = false;

	private OnClickListener mMenuDrawerOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mMenuDrawerUIListener != null) {
				int id = v.getId();
				// Default for any id not in mMenuItemsIds, which covers book rows, the no-books
				// placeholder and the music and video rows.
				int itemSelected = MENU_ITEM_MOST_RECENT_BOOK;
				//Map the clicked view to its MENU_ITEM_* index.
				for (int index = 0; index < mMenuItemsIds.length; index++) {
					if (id == mMenuItemsIds[index]) {
						itemSelected = index;
						break;
					}
				}

				// Fires on every tap, even on a row that is already selected, before the checks
				// below.
				mMenuDrawerUIListener.onItemSelected(itemSelected);

				// Nothing more happens for an already selected view, or for the no-books
				// placeholder while the library is the recorded selection, which would otherwise
				// repeat the library callback.
				if (!v.isSelected() && !(id == R.id.linearLayout_noRecentlyReadBooks && mLastSelectedItemId == MENU_ITEM_LIBRARY)) {
					if (!mNonSelectableMenuItems.contains(id)) {
						//Set selected state to false on previous selected view.
						if (mLastSelectedItem != null) {
							mLastSelectedItem.setSelected(false);
						}
						//Set selected state to true on current selected view.
						mLastSelectedItem = v;
						mLastSelectedItem.setSelected(true);
					}

					// The no-books placeholder opens the library just like the Library row.
					if (id == R.id.relativeLayout_itemLibrary || id == R.id.linearLayout_noRecentlyReadBooks) {
						mMenuDrawerUIListener.onLibraryItemSelected();
					}
					else if (id == R.id.relativeLayout_itemFeed) {
						mMenuDrawerUIListener.onFeedItemSelected();
					}
					else if (id == R.id.relativeLayout_itemBookStore) {
						mMenuDrawerUIListener.onBookStoreItemSelected();
					}
					else if (id == R.id.relativeLayout_itemCategories) {
						mMenuDrawerUIListener.onBrowseCategoriesItemSelected();
					}
					else if (id == R.id.relativeLayout_itemSettings) {
						mMenuDrawerUIListener.onSettingsItemSelected();
					}
					else if (id == R.id.relativeLayout_itemHelp) {
						mMenuDrawerUIListener.onHelpItemSelected();
					}
					else if (id == R.id.linearLayout_recentReadBookItem) 
					{
						// The row's LocalDocument comes from the view tag set when the row was
						// built.
						mMenuDrawerUIListener.onRecentlyReadBookItemSelected((LocalDocument)v.getTag());
					}
					else if (id == R.id.relativeLayout_itemRedeemCard) {
						mMenuDrawerUIListener.onRedeemCardItemSelected();
					}
					else if (id == R.id.relativeLayout_itemGoToMusic) {
						mMenuDrawerUIListener.onMusicLinkSelected();
					}
					else if (id == R.id.relativeLayout_itemGoToVideo) {
						mMenuDrawerUIListener.onVideoLinkSelected();
					}
				}
			}
		}
	};

	public MenuDrawerUI(Context context) {
		super(context);
	}

	public MenuDrawerUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, com.brilatec.android.base.R.styleable.MenuDrawerUI);
		mSelectionColor = a.getColor(0, R.color.menu_drawer_item_selected_color);
		a.recycle();
	}

	public MenuDrawerUIListener getMenuDrawerUIListener() {
		return mMenuDrawerUIListener;
	}
	public void setMenuDrawerUIListener(MenuDrawerUIListener menuDrawerUIListener) {
		mMenuDrawerUIListener = menuDrawerUIListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);		
		// Scrolling waits for layout so the selected view's bottom coordinate is valid, and is
		// skipped while the book list is empty.
		if (mRecentlyReadBooksContainer != null && mRecentlyReadBooksContainer.getChildCount() > 0 && mHasToScrollToSelectedItem) {
			scrollToSelectedItem();
			mHasToScrollToSelectedItem = false;
		}
	}

	public void initViews(){
		mMenuDrawerItemFeed = findViewById(R.id.relativeLayout_itemFeed);
		mMenuDrawerItemBookStore = findViewById(R.id.relativeLayout_itemBookStore);
		mMenuDrawerItemBrowseCategories = findViewById(R.id.relativeLayout_itemCategories);
		mRecentlyReadBooksContainer = (LinearLayout) findViewById(R.id.linearLayout_recentBooksContainer);
		mLoadingIndicator = (TextView) findViewById(R.id.textView_loading);
		LinearLayout menuItemsContainer = (LinearLayout) findViewById(R.id.linearLayout_menuItemsContainer);

		// Each row gets its own StateListDrawable, since a drawable tracks one view's state;
		// pressed and selected show the selection colour and the wildcard covers every other
		// state.
		for(int i = 0; i < menuItemsContainer.getChildCount(); i++){
			StateListDrawable selectorDrawable = new StateListDrawable();
			selectorDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(mSelectionColor));
			selectorDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(mSelectionColor));
			selectorDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(android.R.color.transparent));

			View menuItemView = menuItemsContainer.getChildAt(i);
			menuItemView.setBackgroundDrawable(selectorDrawable);
			menuItemView.setOnClickListener(mMenuDrawerOnClickListener);
		}
		adjustTopPadding();
	}

	public void showRecentlyReadBooks(ArrayList<LocalDocument> recentlyReadBooks) {
		LayoutInflater layoutInflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// removeAllViewsInLayout clears without requesting layout; the addView calls below request
		// it. The colour position restarts so the first book again gets the first colour.
		mRecentlyReadBooksContainer.removeAllViewsInLayout();
		mRecentlyReadItemIndex = 0;

		// Null and empty lists both show one clickable placeholder instead of book rows.
		if (recentlyReadBooks == null || recentlyReadBooks.size() == 0) {
			//There are no recently read books.
			View noRecentBooksLayout = layoutInflater.inflate(R.layout.menudrawer_no_recently_read_books, null);
			noRecentBooksLayout.setOnClickListener(mMenuDrawerOnClickListener);
			mRecentlyReadBooksContainer.addView(noRecentBooksLayout);
		} else {
			//There are recently read books, so the recent read books layout should be shown.
			for(LocalDocument localDocument : recentlyReadBooks) {
				addRecentlyReadBookViewToContainer(localDocument, layoutInflater);
			}

			// setSelectedItem cannot highlight value 7, so it is applied here to the first row of
			// the rebuilt list.
			if(mLastSelectedItemId == MENU_ITEM_MOST_RECENT_BOOK){
				mLastSelectedItem = mRecentlyReadBooksContainer.getChildAt(0);
				mLastSelectedItem.setSelected(true);
			}
		}
	}

	private void addRecentlyReadBookViewToContainer(LocalDocument localDocument,LayoutInflater layoutInflater) {
		View recentlyReadBookView = layoutInflater.inflate(R.layout.menudrawer_recently_read_book, null);
		LinearLayout bookItemContainerLinearLayout = (LinearLayout)recentlyReadBookView.findViewById(R.id.linearLayout_recentReadBookItem);
		TextView bookTitleTextView = (TextView)recentlyReadBookView.findViewById(R.id.textView_bookTitle);
		TextView bookAuthorTextView = (TextView)recentlyReadBookView.findViewById(R.id.textView_bookAuthor);
		ProgressBar bookReadingProgressBar = (ProgressBar)recentlyReadBookView.findViewById(R.id.progressBar_bookReadingProgress);

		StateListDrawable selectorDrawable = new StateListDrawable();
		selectorDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(mSelectionColor));
		selectorDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(mSelectionColor));
		selectorDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(getResources().getColor(mRecentlyReadItemsBackgroundColors[mRecentlyReadItemIndex])));
		bookItemContainerLinearLayout.setBackgroundDrawable(selectorDrawable);

		// The index stops at the last colour: five books get colour positions 0, 1, 2, 2, 2.
		if (mRecentlyReadItemIndex < mRecentlyReadItemsBackgroundColors.length - 1) {
			mRecentlyReadItemIndex++;
		}

		bookTitleTextView.setText(localDocument.getTitle());
		bookAuthorTextView.setText(localDocument.getAuthor());
		bookReadingProgressBar.setProgress(localDocument.getReadingProgress());
		// Accessibility text, e.g. progress 42 reads Reading progress: 42%.
		bookReadingProgressBar.setContentDescription("Reading progress: " + localDocument.getReadingProgress() + "%");

		//Set the local document to the view.
		recentlyReadBookView.setTag(localDocument);
		// The click handler and showBookCover read this tag back to identify the book.
		recentlyReadBookView.setOnClickListener(mMenuDrawerOnClickListener);
		recentlyReadBookView.setContentDescription(localDocument.getTitle());
		mRecentlyReadBooksContainer.addView(recentlyReadBookView);
	}

	public void adjustTopPadding(){
		// Top padding equals the theme's action bar height, or 0 if the attribute is missing.
		TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
		setPadding(0, (int) styledAttributes.getDimension(0, 0),0, 0);
		styledAttributes.recycle();
	}

	private void scrollToSelectedItem(){
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
		// Scroll offset is the selected view's bottom edge in its parent's coordinates.
		sv.scrollTo(0, mLastSelectedItem.getBottom());
	}

	public void showBookCover(LocalDocument localDocument, Drawable bookCover){
		// A null cover is ignored; otherwise every row whose tagged document has the same ID gets
		// the image, so covers can arrive in any order after the list is built.
		if(bookCover != null){
			for(int i = 0; i<mRecentlyReadBooksContainer.getChildCount(); i++){
				View recentBookLayout = mRecentlyReadBooksContainer.getChildAt(i);
				LocalDocument taggedLocalDocument = (LocalDocument) recentBookLayout.getTag();
				if(taggedLocalDocument.getDocumentID().equals(localDocument.getDocumentID())){
					ImageView bookCoverImageView = (ImageView) recentBookLayout.findViewById(R.id.imageView_bookCover);
					bookCoverImageView.setImageDrawable(bookCover);
				}
			}
		}
	}

	public void setLoadingIndicator(boolean loading){
		if(loading){
			mLoadingIndicator.setVisibility(View.VISIBLE);
		} else {
			mLoadingIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Feed and Book Store are alternatives: exactly one of them is visible.
	 */
	public void setFeedItemEnabled(boolean isEnabled){
		if(isEnabled){
			mMenuDrawerItemFeed.setVisibility(View.VISIBLE);
			mMenuDrawerItemBookStore.setVisibility(View.GONE);
		} else {
			mMenuDrawerItemFeed.setVisibility(View.GONE);
			mMenuDrawerItemBookStore.setVisibility(View.VISIBLE);
		}
	}

	public void setCategoryBrowsingDisabled(boolean isCategoryBrowsingDisabled)
	{
		if (isCategoryBrowsingDisabled)
			mMenuDrawerItemBrowseCategories.setVisibility(View.GONE);
		else
			mMenuDrawerItemBrowseCategories.setVisibility(View.VISIBLE);
	}

	public void setChangedSettings(boolean value) {
		TextView settings = (TextView) findViewById(R.id.textView_Settings);

		if (value) {
			// Shows the red alert icon right of the Settings label; all zeros remove every
			// compound drawable.
			settings.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_alert_red, 0);
		} else {
			settings.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	public void setNonSelectableItem(int menuItemValue) {
		// Stores the row's view id, which is what the click handler compares; the value must be 0
		// to 6.
		mNonSelectableMenuItems.add(mMenuItemsIds[menuItemValue]);
	}

	public int getSelectedItemId() {
		return mLastSelectedItemId;
	}

	public void setSelectedItem(int menuItemValue) {
		mLastSelectedItemId = menuItemValue;
		// Values 0 to 6 highlight a fixed row and schedule the scroll; 7 only records the id for
		// showRecentlyReadBooks.
		if (menuItemValue <= 6) {
			int viewId = mMenuItemsIds[menuItemValue];
			mLastSelectedItem = this.findViewById(viewId);
			mLastSelectedItem.setSelected(true);
			mHasToScrollToSelectedItem = true;
		}
	}

	/**
	 * onItemSelected comes first on every tap; the specific callback follows only when the tapped
	 * view was not already selected.
	 */
	public interface MenuDrawerUIListener{
		void onItemSelected(int itemSelectedValue);
		void onLibraryItemSelected();
		void onFeedItemSelected();
		void onBookStoreItemSelected();
		void onBrowseCategoriesItemSelected();
		void onSettingsItemSelected();
		void onHelpItemSelected();
		void onRedeemCardItemSelected();
		void onRecentlyReadBookItemSelected(LocalDocument localDocument);
		void onMusicLinkSelected();
		void onVideoLinkSelected();
	}

}
