/*
 * Renders each document as a grid cell with cover, title, subtitle, author and a footer: reading
 * progress for owned local documents, a buy action for previews, a download action for online
 * documents. Cover bitmaps arrive through CoverImageLoader, whose callback rescales them into the
 * fixed cover box. Each local cell carries a Spinner used as a context menu; all Spinners share
 * one ContextMenuAdapter, and a selection is mapped to an item ID and routed through
 * onActionSelectedForDocument to the OnContextMenuActionListener. Footer taps go to the
 * OnClickFooterButtonActionListener, and both listeners are supplied through setters.
 */
package com.brilatec.android.documents;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.services.CoverImageLoader;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Displays documents in a GridView. Uses a Spinner with {@link ContextMenuAdapter} as Context Menu.
 * Uses {@link OnContextMenuActionListener} and it's implementation {@link #onActionSelectedForDocument(LocalDocument, int)} to react on selected menu items.
 *
 */
@TargetApi(14)
public class DocumentShelfAdapter extends ArrayAdapter<Document> {

	/**
	 * ID of the blank first menu entry; onActionSelectedForDocument ignores it.
	 */
	protected static final int MENU_ITEM_ID_NONE = 0;
	/**
	 * IDs 6 to 9 match createContextMenuAdapter's mapping of index i to i+5, so the string order
	 * there must follow these values.
	 */
	protected static final int MENU_ITEM_ID_OPEN_BOOK = 6;
	protected static final int MENU_ITEM_ID_BOOK_INFO = 7;
	protected static final int MENU_ITEM_ID_DELETE_BOOK = 8;
	protected static final int MENU_ITEM_ID_SHARE_BOOK = 9;
	/**
	 * Two fixed decimals, e.g. a price of 4.5 is shown as "4.50".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.00");
	protected Context mContext;
	
	protected ContextMenuAdapter mContextMenuAdapter;
	private OnContextMenuActionListener mMenuActionListener;
	private OnClickFooterButtonActionListener footerButtonActionListener;
	private final CoverImageLoader mCoverImageLoader;
	/**
	 * Path inside the app assets; the typeface is loaded once in the constructor and applied to
	 * every title.
	 */
	private final String ADELLE_PATH = "resources/beagle/fonts/AdelleCyr_SemiBold.otf";
	/**
	 * Field initializers run after super(), so getContext() is available here; the dimension is
	 * read once, in pixels.
	 */
	private final int padding = (int) getContext().getResources().getDimension(R.dimen.grid_view_padding_elements);
	private Typeface typeFace;
	/**
	 * Read when a preview footer is tapped, so updates through setUserLoginStatus also affect
	 * cells already on screen.
	 */
	private boolean isUserLoggedIn = false;
	/**
	 * Pixels added to each side of the Spinner's hit rect.
	 */
	final int EXTENDED_TOUCH_AREA = 20;
	
	/**
	 * The documents which shall be displayed
	 */
	protected List<Document> documents;
	
	public DocumentShelfAdapter(Context context, List<Document> items) {
		
		// Resource ID 0 is passed because getView inflates its own layout rather than relying on
		// ArrayAdapter's.
		super(context, 0, items);
		mContext = context;
		// getView reads items from this field, while the item count still comes from the list
		// handed to super.
		documents = items;
		
		mCoverImageLoader = new CoverImageLoader(context);
		// Called once a cover bitmap is ready, to fit it into the cover box without distorting its
		// proportions.
		mCoverImageLoader.setCoverImageLoaderListener(new CoverImageLoader.CoverImageLoaderListener() {
			
			@Override
			public void onCoverImageLoaded(Bitmap coverImage, ImageView coverImageView) {
				// adapt scale type and matrix for defined cover size
				// to prevent distortion of image proportions
				Matrix matrix = new Matrix();
				
				final float sourceWidth = coverImage.getWidth();
				final float sourceHeight = coverImage.getHeight();
				
				final float maximumWidth = getContext().getResources().getDimensionPixelSize(R.dimen.library_activity_cover_width);
				final float maximumHeight = getContext().getResources().getDimensionPixelSize(R.dimen.library_activity_cover_height);
				
				// The smaller ratio wins so the whole image fits. Example: a 200x300 image into
				// 100x200 gives ratios 0.5 and 0.667, so it scales by 0.5 to 100x150 and shifts
				// down 50 px to sit on the bottom edge.
				final float widthRatio = maximumWidth / sourceWidth;
				final float heightRatio = maximumHeight / sourceHeight;
				
				// scale to width, align to bottom
				if(widthRatio < heightRatio) {
					final float resultingImageHeight = sourceHeight * widthRatio;
					matrix.setScale(widthRatio, widthRatio);
					if(maximumHeight > resultingImageHeight) {
						matrix.postTranslate(0, maximumHeight - resultingImageHeight);
					}
				} else { // scale to height, center horizontally
					// Example: a 100x400 image into 100x200 gives ratios 1 and 0.5, so it scales
					// to 50x200 and shifts right by 25 px to center.
					final float resultingImageWidth = sourceWidth * heightRatio;
					matrix.setScale(heightRatio, heightRatio);
					if(maximumWidth > resultingImageWidth) {
						matrix.postTranslate((maximumWidth - resultingImageWidth)/2, 0);
					}
				}
				// The matrix only takes effect with scale type MATRIX; getView switches back to
				// FIT_CENTER for the placeholder.
				coverImageView.setScaleType(ImageView.ScaleType.MATRIX);
				coverImageView.setImageMatrix(matrix);
			}
		});
		
		AssetManager am = this.getContext().getAssets();
		// If the asset cannot be opened, the exception is printed and typeFace stays null.
		try {
			am.open(ADELLE_PATH);
			typeFace =Typeface.createFromAsset(am, ADELLE_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Built here so the shared menu adapter exists before the first getView assigns it to a
		// Spinner.
		createContextMenuAdapter();
	}
	
	public void setUserLoginStatus(boolean isUserloggedIn) {
		this.isUserLoggedIn = isUserloggedIn;
	}
	/**
	 * Replace the displayed documents
	 * 
	 * @param items
	 */
	public void swapItems(List<Document> items) {
		// Only this field is replaced; ArrayAdapter's own list, which gives the count, is
		// untouched, so getView hides positions past the new list's size.
		documents = items;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {	
		super.notifyDataSetChanged();
		// Also refreshes the menu so every Spinner redraws; the adapter is null until
		// createContextMenuAdapter has run.
		if (mContextMenuAdapter != null) {
			mContextMenuAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Does not ignore parent of a view but takes it to determine number of columns
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Stays -1 when the parent is not a GridView, which turns off the first-row padding below.
		int numberOfGridColumns = -1;
		
		if(parent instanceof GridView) {
			numberOfGridColumns = ((GridView) parent).getNumColumns();
		} 
		
		final ViewHolder viewHolder; 
		// New cell: inflate the layout once and cache its child views in a ViewHolder stored as
		// the view's tag.
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.document_shelfentry, null);
			
			viewHolder = new ViewHolder();
			if (convertView != null) {
				
				viewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.documentThumbnail);
				// Initial listeners come from the holder; the document-specific branches below
				// replace them.
				viewHolder.thumbnailView.setOnClickListener(viewHolder.onCoverClickListener);
				viewHolder.title = (TextView) convertView.findViewById(R.id.empty_cover_book_title);
				viewHolder.title.setTypeface(typeFace);
				viewHolder.subTitle = (TextView) convertView.findViewById(R.id.empty_cover_book_subTitle);
				viewHolder.author = (TextView) convertView.findViewById(R.id.empty_cover_book_author);
				viewHolder.readingProgressLayout = (LinearLayout) convertView.findViewById(R.id.bookReadingProgress_layout);
				viewHolder.readingProgress = (ProgressBar) convertView.findViewById(R.id.progressBar_bookReadingProgress);
				viewHolder.footerLayout = (LinearLayout) convertView.findViewById(R.id.footer_layout);
				viewHolder.footerLayout.setOnClickListener(viewHolder.onFooterButtonClickListener);
				viewHolder.priceDownloadLayout = (LinearLayout) convertView.findViewById(R.id.price_download_layout);
				viewHolder.footerIcon =(ImageView) convertView.findViewById(R.id.footer_icon);
				viewHolder.footerTextLabel = (TextView) convertView.findViewById(R.id.footer_text_label);
				viewHolder.contextMenu = (Spinner) convertView.findViewById(R.id.spinner_contextMenu);
				// Every cell's Spinner uses the same menu adapter instance.
				viewHolder.contextMenu.setAdapter(mContextMenuAdapter);
				viewHolder.contextMenu.setOnItemSelectedListener(viewHolder.onContextMenuItemSelectedListener);
				viewHolder.spinnerExtendedTouch = (RelativeLayout) convertView.findViewById(R.id.spinner_extended_touch);
				// Posted so the Spinner is laid out before its hit rect is read.
				viewHolder.spinnerExtendedTouch.post(new Runnable() {
					public void run() {
					    Rect delegateArea = new Rect();
					    Spinner delegate = viewHolder.contextMenu;
					    delegate.getHitRect(delegateArea);
					    // Grows the area by 20 px per side, e.g. a 40x40 Spinner becomes touchable
					    // over 80x80.
					    delegateArea.top -= EXTENDED_TOUCH_AREA;
					    delegateArea.bottom += EXTENDED_TOUCH_AREA;
					    delegateArea.left -= EXTENDED_TOUCH_AREA;
					    delegateArea.right += EXTENDED_TOUCH_AREA;
					    TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
					    // The delegate is installed on the Spinner's parent, which forwards
					    // touches in the enlarged rect to the Spinner.
					    if (View.class.isInstance(delegate.getParent())) {
					          ((View) delegate.getParent()).setTouchDelegate(expandedArea);
					          }
				    }
				});
				
				convertView.setTag(viewHolder);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled view may have come from the first row with top padding, so it is reset to
			// bottom-only padding.
			convertView.setPadding(0, 0, 0, padding);
		}
		
		// Cells in the first row also get top padding; with 3 columns that is positions 0 to 2.
		if(numberOfGridColumns >0 && position < numberOfGridColumns) {
			convertView.setPadding(0, padding, 0, padding);
		}
		
		// Positions past the end of the current list are returned as invisible cells.
		if (position < documents.size()) {
			final Document doc = documents.get(position);
			// Resets to the placeholder so a recycled view does not show the previous document's
			// cover while the new one loads.
			viewHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			viewHolder.thumbnailView.setImageResource(R.drawable.document_placeholder_plain);
			viewHolder.thumbnailView.setClickable(false);
			viewHolder.title.setText(doc.getTitle());
			viewHolder.title.setVisibility(View.VISIBLE);
			viewHolder.title.setSingleLine(true);
			viewHolder.title.setMaxLines(1);
			// Without a subtitle the title may wrap to a second line instead.
			if(doc.getSubTitle().equals("") || doc.getSubTitle().length() == 0) {
				viewHolder.subTitle.setVisibility(View.GONE);
				viewHolder.title.setSingleLine(false);
				viewHolder.title.setMaxLines(2);
			} else {
				viewHolder.subTitle.setVisibility(View.VISIBLE);
				viewHolder.subTitle.setText(doc.getSubTitle());
			}
			viewHolder.author.setText(doc.getAuthor());
			viewHolder.author.setVisibility(View.VISIBLE);
			// Footer defaults to not clickable; the type branches below enable it where there is
			// an action.
			viewHolder.footerLayout.setClickable(false);
			if(doc instanceof LocalDocument) {
				int readingProgress = ((LocalDocument) doc).getReadingProgress();
				
				// Preview: hide progress and show a buy footer built from the upper-cased label,
				// the two-decimal price and the currency.
				if(((LocalDocument) doc).isPreview()) {
					viewHolder.readingProgressLayout.setVisibility(LinearLayout.GONE);
					viewHolder.priceDownloadLayout.setVisibility(LinearLayout.VISIBLE);
					viewHolder.footerIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.android_preview_grid_view));
					viewHolder.footerTextLabel.setText((getContext().getString(R.string.buyfor)).toUpperCase() + " " + FORMAT.format(doc.getPrice()) + " " + doc.getCurrency());
					viewHolder.footerLayout.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Login status is checked at tap time; without it a dialog asks the
							// user to log in.
							if (isUserLoggedIn) {
								footerButtonActionListener.onCheckoutBook((LocalDocument) doc);
							}else {
								ContextThemeWrapper ctx = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
								AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
							        .setCancelable(true)
							        .setTitle(R.string.messagePleaseLoginTitle)
							        .setMessage(R.string.messageUserNotLoggedInForDownload)
							        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
							            @Override
							            public void onClick(DialogInterface dialog, int whichButton) {
							            	dialog.dismiss();
							            }
							        });
								
								builder.show();
							}
						}
						
					});
					// The tag lets OnFooterButtonClickListener find the document if that listener
					// is used.
					viewHolder.footerLayout.setTag(doc);
					viewHolder.footerLayout.setClickable(true);
					viewHolder.footerLayout.setEnabled(true);
					viewHolder.spinnerExtendedTouch.setVisibility(RelativeLayout.VISIBLE);
				}else {
					// Owned book: show progress and disable the footer, clearing any listener left
					// by a previous preview or online document.
					viewHolder.readingProgress.setProgress(readingProgress);
					viewHolder.readingProgress.setContentDescription("Reading progress: " + readingProgress + "%");
					viewHolder.readingProgressLayout.setVisibility(LinearLayout.VISIBLE);
					viewHolder.footerLayout.setClickable(false);
					viewHolder.footerLayout.setEnabled(false);
					viewHolder.footerLayout.setOnClickListener(null);
					viewHolder.spinnerExtendedTouch.setVisibility(RelativeLayout.VISIBLE);
					// Fresh layout params give the author a 50 px right margin, replacing those
					// from the inflated layout.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, 50, 0);
					viewHolder.author.setLayoutParams(layoutParams);
					// INVISIBLE rather than GONE keeps the footer's space in the layout.
					viewHolder.priceDownloadLayout.setVisibility(LinearLayout.INVISIBLE);
				}
				
				// OnContextMenuItemSelectedListener reads the document back from this Spinner tag.
				viewHolder.contextMenu.setTag(doc);
				// Tapping a local cover opens the book through the menu action listener.
				viewHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMenuActionListener != null) {
							mMenuActionListener.onReadBook((LocalDocument)doc);
						}
					}
				});
				// Just to have the document in context on cover click
				viewHolder.thumbnailView.setTag(doc);
				viewHolder.thumbnailView.setClickable(true);
				// Local covers are requested by document ID with no URL.
				mCoverImageLoader.loadCoverImage(viewHolder.thumbnailView, doc.getDocumentID(), null, AppConfig.getCoverSize(getContext()));
				
			} else if(doc instanceof OnlineDocument) { // Online Documents
				viewHolder.readingProgressLayout.setVisibility(LinearLayout.GONE);
				viewHolder.priceDownloadLayout.setVisibility(LinearLayout.VISIBLE);
				viewHolder.footerLayout.setClickable(true);
				viewHolder.footerLayout.setEnabled(true);
				viewHolder.footerIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.android_download_grid_view));
				viewHolder.footerTextLabel.setText((getContext().getString(R.string.buttonLabelDownloadBook)).toUpperCase());
				viewHolder.footerLayout.setTag(doc);
				viewHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
	        		@Override
	            	public void onClick(View v) {
	        			footerButtonActionListener.onDownloadBook((OnlineDocument)(doc));
	            	}
	            });
				// GONE removes the Spinner area so online cells offer no menu.
				viewHolder.spinnerExtendedTouch.setVisibility(RelativeLayout.GONE);
				viewHolder.thumbnailView.setOnClickListener(null);
				// The cast assumes online documents are TxtrDocument, which supplies the cover URL
				// for the configured size.
				mCoverImageLoader.loadCoverImage(viewHolder.thumbnailView, doc.getDocumentID(), ((TxtrDocument)doc).getIconURL(AppConfig.getCoverSize(getContext())), AppConfig.getCoverSize(getContext()));
			}
			
			// The holder's listeners are only used while the view is being created
			viewHolder.onFooterButtonClickListener = null;
			viewHolder.onCoverClickListener = null;
			viewHolder.onContextMenuItemSelectedListener = null;
			
			// The accessibility description is prefixed by type; for previews the "Preview" text
			// overrides the "Local" one.
			if(doc instanceof OnlineDocument && doc != null && doc.getTitle() != null) {
				convertView.setContentDescription("Online: " + doc.getTitle());
			} else if(doc instanceof LocalDocument && doc != null && doc.getTitle() != null) {
				convertView.setContentDescription("Local: " + doc.getTitle());
				if(((LocalDocument) doc).isPreview() && doc != null && doc.getTitle() != null) {
					convertView.setContentDescription("Preview: " + doc.getTitle());
				}
			}  

			convertView.setVisibility(View.VISIBLE);
		} else {
			convertView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Caches a cell's child views so recycled cells skip findViewById; each holder creates its own
	 * listener instances.
	 */
	protected class ViewHolder {
		
		ImageView thumbnailView;
		TextView title;
		TextView subTitle;
		TextView author;
		LinearLayout readingProgressLayout;
		ProgressBar readingProgress;
		LinearLayout priceDownloadLayout;
		LinearLayout footerLayout;
		ImageView footerIcon;
		TextView footerTextLabel;
		RelativeLayout spinnerExtendedTouch;
		Spinner contextMenu;
		OnFooterButtonClickListener onFooterButtonClickListener = new OnFooterButtonClickListener();
		OnCoverClickListener onCoverClickListener = new OnCoverClickListener();
		OnContextMenuItemSelectedListener onContextMenuItemSelectedListener = new OnContextMenuItemSelectedListener();
		
		public Spinner getContextMenu() {
			return contextMenu;
		}
	}
	
	/**
	 * Called when a context menu action is selected
	 * @param doc 
	 * @param actionItemId The item ID of the action which has been selected
	 */
	protected void onActionSelectedForDocument(LocalDocument doc, int actionItemId) {
		// Dispatches by menu item ID; any other ID, including MENU_ITEM_ID_NONE, does nothing, as
		// does a null listener.
		switch(actionItemId) {
		case MENU_ITEM_ID_OPEN_BOOK:
			if (mMenuActionListener != null) {
				mMenuActionListener.onReadBook(doc);
			}
			break;
		case MENU_ITEM_ID_BOOK_INFO:
			if (mMenuActionListener != null) {
				mMenuActionListener.onBookInfo(doc);
			}
			break;
		case MENU_ITEM_ID_DELETE_BOOK:
			if (mMenuActionListener != null) {
				mMenuActionListener.onDeleteBook(doc);
			}
			break;
		case MENU_ITEM_ID_SHARE_BOOK:
			if (mMenuActionListener != null) {
				mMenuActionListener.onShareBook(doc);
			}
			break;
		}
	}
	
	@SuppressWarnings("unused")
	private class OnCoverClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Relies on the cover's tag holding a LocalDocument.
			Document doc = (Document) v.getTag(); 
			if (mMenuActionListener != null) {
				mMenuActionListener.onReadBook((LocalDocument)doc);
			}
		}
	}
	
	@SuppressWarnings("unused")
	private class OnFooterButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Dispatches by document type: download for online, checkout for previews; owned local
			// documents are ignored.
			Document mDocument = (Document) v.getTag();
			if(mDocument != null) {
				if (mDocument instanceof OnlineDocument) {
					footerButtonActionListener.onDownloadBook((OnlineDocument) mDocument);
				} else if (mDocument instanceof LocalDocument && ((LocalDocument) mDocument).isPreview()) {
					footerButtonActionListener.onCheckoutBook((LocalDocument) mDocument);
				}
			} 
		}
	}
	
	protected void createContextMenuAdapter() {
		String[] menuItemsStrings;
		// A boolean resource decides whether the share entry is added.
		boolean shareIntentShallBeDisabled = mContext.getResources().getBoolean(R.bool.hide_share_button_on_library);
		
		if(shareIntentShallBeDisabled) {
			// The blank first entry is the Spinner's resting selection, so picking any real entry
			// is a change that fires onItemSelected.
			menuItemsStrings = new String[] {
				"",
				mContext.getString(R.string.BookInfoActivity_continueReadingButton),
				mContext.getString(R.string.BookInfoActivity_title),
				mContext.getString(R.string.deleteBook),
			};
		} else {
			menuItemsStrings = new String[] {
				"",
				mContext.getString(R.string.BookInfoActivity_continueReadingButton),
				mContext.getString(R.string.BookInfoActivity_title),
				mContext.getString(R.string.deleteBook),
				mContext.getString(R.string.BookInfoActivity_shareButtonText),
			};
		}

		int MENU_COUNT = menuItemsStrings.length;
		
		ContextMenuItem[] contextMenuItems = new ContextMenuItem[MENU_COUNT];
		for (int i=0; i<MENU_COUNT; i++){
			// Index 0 maps to MENU_ITEM_ID_NONE and index i to i+5: 1 opens, 2 shows info, 3
			// deletes, 4 shares.
			contextMenuItems[i] = new ContextMenuItem((i>0 ? i+5 : MENU_ITEM_ID_NONE), menuItemsStrings[i]);
		}
		
		mContextMenuAdapter = new ContextMenuAdapter(mContext, android.R.layout.simple_list_item_1, contextMenuItems);
		
	}
	
	private class OnContextMenuItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The parent is the Spinner, whose tag getView set to the cell's document.
			Document doc = (Document) parent.getTag();
			if(doc != null) {
				String identifier = doc.getDocumentID();
				// A document without an ID gets an error toast and no menu action.
				if (identifier == null){
					ToastHelper.showErrorToast(mContext, "Cannot see information about a document loaded from Adobe Digital Editions.");
				}else {
					// Converts the picked position into its item ID before dispatching.
					ContextMenuItem item = (ContextMenuItem) mContextMenuAdapter.getItem(position);
					onActionSelectedForDocument((LocalDocument)doc, item.getItemId());
					if (mContextMenuAdapter != null) {
						mContextMenuAdapter.notifyDataSetChanged();
					}
					// Returning to the blank entry lets the same item be chosen again and keeps
					// the closed Spinner empty.
					parent.setSelection(0);
				} 
			}
		}

		/**
		 * Nothing to do: actions run only on a real selection.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}
	
	/**
	 * Defines the listening interface for Context Menu actions
	 */
	public interface OnContextMenuActionListener {
		/**
		 * Each callback receives the document whose menu entry or cover was chosen.
		 */
		public void onReadBook(LocalDocument doc);
		public void onDeleteBook(LocalDocument doc);
		public void onBookInfo(LocalDocument doc);
		public void onShareBook(LocalDocument doc);
	}
	
	/**
	 * Sets the OnClickFooterButtonActionListener for this Adapter
	 * @param footerButtonActionListener
	 */
	public void setFooterButtonActionListener(OnClickFooterButtonActionListener footerButtonActionListener) {
		// Must be set before a footer is tapped, since the footer click handlers call this
		// listener.
		this.footerButtonActionListener = footerButtonActionListener;
	}
	
	/**
	 * Sets the OnContextMenuActionListener for this Adapter
	 * @param menuActionHandler
	 */
	public void setContextMenuActionListener (OnContextMenuActionListener menuActionHandler){
		// While unset, menu selections and cover taps do nothing.
		mMenuActionListener = menuActionHandler;
	}
	
	/**
	 * Defines the listening interface for Footer actions
	 */
	public interface OnClickFooterButtonActionListener {
		/**
		 * onDownloadBook is for online documents; onCheckoutBook is for previews.
		 */
		public void onDownloadBook(OnlineDocument doc);
		public void onCheckoutBook(LocalDocument doc);
	}
	
	/**
	 * Menu entry pairing a fixed action ID with a display title and an enabled flag.
	 */
	protected class ContextMenuItem {
		private final int mItemId;
		private String mTitle;
		private boolean mIsEnabled;
		
		public ContextMenuItem(int itemId, String title) {
			
			mItemId = itemId;
			mTitle = title;
			mIsEnabled = true;
		}
		
		public int getItemId() {
			return mItemId;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		@SuppressWarnings("unused")
		public void setTitle (String title) {
			this.mTitle = title;
		}
		
		public boolean isEnabled() {
			return mIsEnabled;
		}
		
		@SuppressWarnings("unused")
		public void setEnabled (boolean enabled){
			mIsEnabled = enabled;
		}
	}
	
	/**
	 * Raw ArrayAdapter holding ContextMenuItem objects, shared by all cells' Spinners.
	 */
	protected class ContextMenuAdapter extends ArrayAdapter {

		@SuppressWarnings("unchecked")
		public ContextMenuAdapter(Context context, int textViewResourceId, List<ContextMenuItem> objects) {
			super(context, textViewResourceId, objects);
		}
		
		public ContextMenuAdapter(Context context, int textViewResourceId, Object[] objects) {
			super(context, textViewResourceId, objects);
		}	
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The closed Spinner shows a zero-size view, so only the dropdown list is visible.
			View view = new View(mContext);
			view.setLayoutParams(new AbsListView.LayoutParams(0, 0));
			return view;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ContextMenuItem menuItem = (ContextMenuItem) getItem(position);
			View view;
			// The blank resting entry is also zero-size in the dropdown, so only real actions
			// appear.
			if (menuItem.getItemId() == MENU_ITEM_ID_NONE) {
				view = new View(mContext);
				view.setLayoutParams(new AbsListView.LayoutParams(0, 0));
			} else {
				// Real entries use the platform single-line layout, whose root is a TextView.
				view = inflater.inflate(android.R.layout.simple_list_item_1, null);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				((TextView)view).setText(menuItem.getTitle());
			}
			return view;
		}
	}
}
