/*
 * Turns one source bitmap into a 600x800 ARGB page and then into bytes from the native "beagle"
 * converter. The constructor used fixes the page type. format() draws either the cover layout
 * (frame, title, author, scaled cover), the stretched book page with its progress bar, or a copy
 * of the utility bitmap. compress() reads those pixels and picks a conversion code from the static
 * display type and the page type. State runs RAW, FORMATTING, FORMATTED, COMPRESSING, COMPRESSED,
 * falling back one stage on OutOfMemoryError. The getters run missing stages on demand, and each
 * stage releases the bitmap it no longer needs.
 */
package com.brilatec.android.beagle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;

/**
 * A single page (cover, book or utility page) that can be formatted to a
 * full-size bitmap and then compressed by the native converter.
 */
public class BeaglePage {
	private static final String TAG = "BeaglePage";
	
	/** Page type value for cover pages */
	public final static int COVER_PAGE                        = 0;
	
	/** Page type value for book content pages */
	public final static int BOOK_PAGE                         = 1;
	
	/** Page type value for utility pages */
	public final static int UTILITY_PAGE                      = 16;

	
	/** The BeaglePage has been created and not yet formatted */
	public final static int STATE_RAW                         = 0;
	
	/** The BeaglePage is being processed */
	public final static int STATE_PROCESSING                  = 1;
	
	/**
	 * Same value as STATE_PROCESSING, so a formatting page and a processing page cannot be told
	 * apart.
	 */
	public final static int STATE_FORMATTING                  = STATE_PROCESSING;
	
	/** The BeaglePage has been formatted and is ready to be compressed or displayed. */
	public final static int STATE_FORMATTED                   = 0x010;
	
	/** The BeaglePage is being compressed */
	public final static int STATE_COMPRESSING                 = STATE_PROCESSING | 0x0010;
	
	/** The BeaglePage has been compressed */
	public final static int STATE_COMPRESSED                  = 0x0100 | 0x0010;

	
	/**
	 * Codes for utility pages; the numbers are not consecutive, and no constructor here checks
	 * them.
	 */
	public final static int UTILITY_NOVALIDBOOK               =  1;
	public final static int UTILITY_NOBOOKNOTPARTNERED        =  2;
	public final static int UTILITY_BLUETOOTHACTIVE           =  3;
	public final static int UTILITY_BLUETOOTHPAIRING          =  4;
	public final static int UTILITY_BLUETOOTHTIMEOUT          =  9;
	public final static int UTILITY_RESETCONFIRMATION         = 10;
	public final static int UTILITY_BOOKTRANSFERABORTED       = 12;
	public final static int UTILITY_INCOMPLETEBOOK            = 11;
	public final static int UTILITY_LOWBATTERY                = 13;
	public final static int UTILITY_NOBATTERY                 = 14;
	public final static int UTILITY_UNTRANSFERREDCOVER        =  8;
	public final static int UTILITY_UNTRANSFERREDPAGE         =  7;
	public final static int UTILITY_SLEEP                     =  6;
	
	/** Conversion formats passed to the native converter. */
	private final static int CONVERT_3BIT                     = 0x00;
	/**
	 * The low bits pick the depth mode and CONVERT_DITHER (0x10) is ORed on top, so 4BIT with
	 * dithering is sent as 0x11 and 4BIT6C with dithering as 0x13.
	 */
	private final static int CONVERT_4BIT                     = 0x01;
	private final static int CONVERT_4BIT6C                   = 0x03;
	private final static int CONVERT_DITHER                   = 0x10;
	
	/**
	 * Shared by every page; it stays CONVERT_3BIT (0) until setDisplayType accepts a value, and
	 * compress() maps 0 to the 3BIT+DITHER default.
	 */
	private static int displayType = CONVERT_3BIT;
	/**
	 * Shared by every page and read by formatBookPage() when it draws the bar.
	 */
	private static boolean advanceLeft = false;
	
	
	private final int mPageType;
	/**
	 * Written by the constructors and afterwards only through setState(), under the page lock.
	 */
	private int mState;
	
	private final int mPageNum;
	private final int mPagePhysicalNum;
	
	private final int mTotalPages;
	private final int mTotalPhysicalPages;
	
	private final String mBookTitle;
	private final String mBookAuthor;
	
	/**
	 * Source bitmap; the reference is dropped once formatting succeeds, but this class never
	 * recycles it.
	 */
	private Bitmap mPage;
	/**
	 * The 600x800 result of format(); it is recycled and cleared after a successful compress().
	 */
	private Bitmap mFormattedPage;
	private byte[] mCompressedBytes;
	
	/**
	 * Sets the display type used when compressing pages. Only 1 and 16 are accepted.
	 */
	public static void setDisplayType(int display) {
		
		// Any other value, including CONVERT_3BIT (0) and CONVERT_4BIT6C (3), is logged and
		// ignored, so the previous type stays in place.
		if(display == CONVERT_4BIT || display == CONVERT_DITHER) { Log.d(TAG, "setDisplayType(): Display type " + display); displayType = display; } 
		else { Log.e(TAG, "setDisplayType(): Invalid display type " + display); }
		
	}
	
	public static int getDisplayType() {
			
		return displayType;
	
	}
	
	/** Sets whether the progress bar grows from the right edge towards the left. */
	public static void setAdvanceLeft(boolean AdvanceLeft) {advanceLeft = AdvanceLeft;}
	public static boolean isAdvanceLeft(){ return advanceLeft; }
	
	/**
	 * Book content page.
	 * 
	 * @param is -- context used to obtain the application resources
	 * @param page -- the page bitmap
	 * @param pageNum -- the page number
	 * @param pagePhysicalNum -- the physical page number
	 * @param totalPages
	 * @param totalPhysicalPages
	 * @throws IllegalArgumentException
	 */
	public BeaglePage(Context is, Bitmap page, int pageNum, int pagePhysicalNum, int totalPages, int totalPhysicalPages)
	throws IllegalArgumentException {
		
		// The null test comes first, so short-circuiting keeps isRecycled() and getConfig() from
		// running on null; bitmaps that are not ARGB_8888 are rejected.
		if(page == null || (page != null && page.isRecycled()) || page.getConfig() != Bitmap.Config.ARGB_8888) {
			
			Log.e(TAG, "BeaglePage(): invalid page bitmap");
			throw new IllegalArgumentException("Invalid page bitmap");
			
		}
		
		// Application resources are kept so that format() can later load the asset fonts and the
		// frame image.
		mResources = is.getApplicationContext().getResources();
		
		mPageType = BOOK_PAGE;
		mState = STATE_RAW;
		
		mPage = page;
		mPageNum = pageNum;
		mPagePhysicalNum = pagePhysicalNum;
		mTotalPages = totalPages;
		mTotalPhysicalPages = totalPhysicalPages;
		mBookTitle = null;
		mBookAuthor = null;
		mFormattedPage = null;
		mCompressedBytes = null;
	}

	/**
	 * Cover page with title and author.
	 * @param is -- context used to obtain the application resources
	 * @param cover
	 * @param title
	 * @param author
	 * @throws IllegalArgumentException
	 */
	public BeaglePage(Context is, Bitmap cover, String title, String author)
	throws IllegalArgumentException {
		
		if(cover == null || (cover != null && cover.isRecycled()) || cover.getConfig() != Bitmap.Config.ARGB_8888) {
			Log.e(TAG, "BeaglePage(): invalid page bitmap");
			throw new IllegalArgumentException("Invalid page bitmap");
		}
		
		mResources = is.getApplicationContext().getResources();
		
		mPageType = COVER_PAGE;
		mState = STATE_RAW;
		
		mPage = cover;
		mTotalPhysicalPages = 0;
		mTotalPages = 0;
		mPagePhysicalNum = 0;
		mPageNum = 0;
		// Both strings pass through getTextString(), so a null title or author throws
		// NullPointerException from this constructor, not IllegalArgumentException.
		mBookTitle = getTextString(title);
		mBookAuthor = getTextString(author);
		mFormattedPage = null;
		mCompressedBytes = null;
		
	}

	/**
	 * Utility page; the bitmap must have the full page size.
	 * @param is -- context used to obtain the application resources
	 * @param utility
	 * @param pageNum
	 * @throws IllegalArgumentException
	 */
	public BeaglePage(Context is, Bitmap utility, int pageNum)
	throws IllegalArgumentException {
		
		// Unlike the other constructors, this one requires the exact 600x800 size, because
		// formatUtilityPage() copies the bitmap without scaling.
		if(utility == null || utility.getWidth() != BeagleConfig.PAGE_WIDTH || utility.getHeight() != BeagleConfig.PAGE_HEIGHT
				|| (utility != null && utility.isRecycled()) || utility.getConfig() != Bitmap.Config.ARGB_8888) {
			Log.e(TAG, "BeaglePage(): invalid page bitmap");
			throw new IllegalArgumentException("Invalid page bitmap");
		}
		
		mResources = is.getApplicationContext().getResources();
		
		mPageType = UTILITY_PAGE  ;
		mState = STATE_RAW        ;
		
		mPage = utility           ;
		mPageNum = pageNum        ;
	
		mTotalPhysicalPages = 0   ;
		mTotalPages = 0           ;
		
		mPagePhysicalNum = 0      ;
		
		mBookAuthor = null        ;
		mBookTitle = null         ;
		mFormattedPage = null     ;
		mCompressedBytes = null   ;
		
	}
	
	/**
	 * Takes the page's lock, the same monitor held by format() and compress().
	 */
	private synchronized void setState(int state) {
		
		Log.d(TAG, "setState(): " + mState + " => " + state);
		
		mState = state;
		
	}
	
	public boolean isRaw() { return (mState == STATE_RAW); }
	
	/**
	 * Tests bit 1: true for FORMATTING (1) and COMPRESSING (0x11), false for FORMATTED (0x10) and
	 * COMPRESSED (0x110).
	 */
	public boolean isProcessing()  { return ((mState & STATE_PROCESSING) == STATE_PROCESSING); }
	
	public boolean isFormatting()  { return (mState == STATE_FORMATTING);  }
	
	public boolean isFormatted()   { return (mState == STATE_FORMATTED);   }
	
	public boolean isCompressing() { return (mState == STATE_COMPRESSING); }
	
	public boolean isCompressed()  { return (mState == STATE_COMPRESSED);  }
	
	/**
	 * Draws the text, shortened while it doesn't fit the given bounds, and
	 * returns the number of characters drawn.
	 */
	private int drawWordsThatFit(String originalText, int x, int y,
			                     int maxLineWidth, int maxLineHeight, Canvas canvas, Paint paint) {
		
		// Bounds are moved to the origin so that only width and height are compared with the
		// allowed box (560x36 on the cover). formatCoverPage() compares the returned count with
		// the title length to decide whether a second line is needed.
		String text = originalText;
		int numChars = text.length();
		Rect allowedWidth = new Rect(0, 0, maxLineWidth, maxLineHeight);
		Rect textWidth = new Rect();
		
		paint.getTextBounds(text, 0, numChars, textWidth);
		textWidth.offsetTo(0, 0);
		
		while (!allowedWidth.contains(textWidth)) {
			
			String label = text.replaceFirst("", "");
			
			// Stops when the replacement leaves the string unchanged; that ends the loop even if
			// the text still does not fit.
			if (label.equals(text)) {
				break;
			}
			
			text = label;
			numChars = text.length();
			
			paint.getTextBounds(text, 0, numChars, textWidth);
			textWidth.offsetTo(0, 0);
		}
		
		// Text bounds are measured from the baseline, so adding the text size places the line's
		// top near y; with the cover's centred paint, x is the line's centre.
		canvas.drawText(text, x, y + paint.getTextSize(), paint);
		
		return numChars;
	}

	
	/**
	 * Draws one line at the same spot as drawWordsThatFit(). While the text overflows the box, it
	 * strips a trailing "..." and applies the ellipsis replacement again. It stops when a pass
	 * changes nothing and returns no count, so callers cannot tell how much was shown.
	 */
	private void drawWordsTruncated(
			String originalText,int x, int y,
			int maxLineWidth, int maxLineHeight, Canvas canvas, Paint paint) 
	{
		String text = originalText;
		int numChars = text.length();
		Rect allowedWidth = new Rect(0, 0, maxLineWidth, maxLineHeight);
		Rect textWidth = new Rect();
		
		paint.getTextBounds(text, 0, numChars, textWidth);
		textWidth.offsetTo(0, 0);
		
		while (!allowedWidth.contains(textWidth)) {
			
			if (text.endsWith("...")) {
				text = text.replaceFirst("\\.\\.\\.$", "");
			}
			
			String label = text.replaceFirst("", "...");
			
			if (label.equals(text)) {
				break;
			}
			
			text = label;
			numChars = text.length();
			
			paint.getTextBounds(text, 0, numChars, textWidth);
			textWidth.offsetTo(0, 0);
			
		}
		
		canvas.drawText(text, x, y + paint.getTextSize(), paint);
		
	}
	
	/**
	 * Fills a black bar 324 wide from x=138, spanning y from 120-topMargin down to 122. With the
	 * 80 used for oversized covers, it covers y=40..122.
	 */
	private void drawTopFrame(Canvas canvas, int topMargin) {
		
		int frameColor;
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		
		frameColor = BeagleConfig.COVER_PAGE_FRAME_COLOR;
		paint.setColor(frameColor);
		
		canvas.drawRect(BeagleConfig.COVER_PAGE_FRAME_POS_X,
		BeagleConfig.COVER_PAGE_FRAME_POS_Y - topMargin,
		BeagleConfig.COVER_PAGE_FRAME_POS_X + BeagleConfig.COVER_PAGE_FRAME_WIDTH,
		BeagleConfig.COVER_PAGE_FRAME_POS_Y + 2, paint);
	}
	
	private Bitmap formatCoverPage() {
		
		// A fresh canvas every call; the literal 600 and 800 equal PAGE_WIDTH and PAGE_HEIGHT.
		Bitmap formattedCover = Bitmap.createBitmap(600,800,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(formattedCover);
		Paint graphicPaint = new Paint();

		// A missing or unreadable frame asset is logged, and the cover is still built without it.
		try {
			Bitmap frameImg = BitmapFactory.decodeStream(mResources.getAssets().open("beagle/graphics/coverpage_frame.png"));
			canvas.drawBitmap(frameImg, 0, 0, graphicPaint);
			frameImg.recycle();
		} catch (Exception e) {
			Log.e(TAG, "formatCoverPage(): couldn't retrieve frame bitmap from assets");
		}
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// The title font is set on the shared paint; if loading fails, the paint keeps its default
		// typeface.
		String titleFont = BeagleConfig.COVER_PAGE_TITLE_FONT;
		if (titleFont != null && !titleFont.equals("")) {
			try {
				Typeface titleFace = Typeface.createFromAsset(mResources.getAssets(), titleFont);
				textPaint.setTypeface(titleFace);
			} catch (Exception e) {
				Log.e(TAG, "formatCoverPage(): couldn't retrieve title font from assets");
			}
		}
		
		textPaint.setTextSize((float) BeagleConfig.COVER_PAGE_TEXT_SIZE);
		textPaint.setColor(BeagleConfig.COVER_PAGE_TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);

		boolean twoLinesTitle = false;
		
		// mBookTitle is null only for non-cover pages, and format() calls this method only for
		// COVER_PAGE.
		String title = mBookTitle.trim();
		int draw = drawWordsThatFit(title, BeagleConfig.COVER_PAGE_LINE1_POS_X, BeagleConfig.COVER_PAGE_LINE1_POS_Y, 
				                    (int)BeagleConfig.COVER_PAGE_TEXT_MAX_WIDTH, BeagleConfig.COVER_PAGE_TEXT_MAX_HEIGHT, 
				                    canvas, textPaint);
		if (draw < title.length()) {
			twoLinesTitle = true;
			title = title.substring(draw).trim();
			drawWordsTruncated(title, BeagleConfig.COVER_PAGE_LINE2_POS_X, BeagleConfig.COVER_PAGE_LINE2_POS_Y, 
					           (int)BeagleConfig.COVER_PAGE_TEXT_MAX_WIDTH, (int)BeagleConfig.COVER_PAGE_TEXT_MAX_HEIGHT, 
					           canvas, textPaint);
		}

		// Switches the same paint to the author font; size, colour and alignment are then set
		// again.
		String authorFont = BeagleConfig.COVER_PAGE_AUTHOR_FONT;
		if (authorFont != null && !authorFont.equals("")) {
			try {
				Typeface authorFace = Typeface.createFromAsset(mResources.getAssets(), authorFont);
				textPaint.setTypeface(authorFace);
				
			} catch (Exception e) {
				Log.e(TAG, "formatCoverPage(): couldn't retrieve author font from assets");
			}
		}
		
		textPaint.setTextSize((float) BeagleConfig.COVER_PAGE_TEXT_SIZE);
		textPaint.setColor(BeagleConfig.COVER_PAGE_TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);

		String author = mBookAuthor.trim();
		if (! twoLinesTitle) {
			drawWordsTruncated(author, 
			BeagleConfig.COVER_PAGE_LINE2_POS_X, BeagleConfig.COVER_PAGE_LINE2_POS_Y, 
			(int)BeagleConfig.COVER_PAGE_TEXT_MAX_WIDTH, (int)BeagleConfig.COVER_PAGE_TEXT_MAX_HEIGHT, 
			canvas, textPaint);
		} else {
			drawWordsTruncated(author, 
			BeagleConfig.COVER_PAGE_LINE3_POS_X, BeagleConfig.COVER_PAGE_LINE3_POS_Y, 
			(int)BeagleConfig.COVER_PAGE_TEXT_MAX_WIDTH, (int)BeagleConfig.COVER_PAGE_TEXT_MAX_HEIGHT, 
			canvas, textPaint);
		}

		// The start position 140,122 equals COVER_PAGE_POS_X/Y, two pixels inside the frame at
		// 138,120.
		int bw = mPage.getWidth(), bh = mPage.getHeight(), left = 140, top = 122;
		float min = BeagleConfig.COVER_PAGE_MIN_HEIGHT, max = BeagleConfig.COVER_PAGE_MAX_HEIGHT;

		// Scaling factor if bh is within range
		float scale = (float)BeagleConfig.COVER_PAGE_MAX_WIDTH / bw;
		int w = BeagleConfig.COVER_PAGE_MAX_WIDTH;
		// Width is fixed at 320 first. For example, a 640x1000 cover gives scale 0.5 and h=500.
		int h = Math.round(bh * scale);
		// With h=500 inside 480..560, the image moves up 20 to top=102 and the frame bar grows 20
		// to start at y=100. A 640x800 cover instead gives h=400, below 480, so it is pushed down
		// 40 to top=162 with no bar.
		if (h <= max && h >= min) {
			// Original scale and position
			top -= (int)(h - min);
			drawTopFrame(canvas, (int)(h - min));
		}
		else
		if (h < min) {
			// Original scale but lower position
			top += (int)((min - h) / 2);
			// No top frame.
		}
		else {
			// Scaling factor if bh is larger than permitted max
			scale = (float)BeagleConfig.COVER_PAGE_MAX_HEIGHT / bh;
			// Example: 320x700 gives h=700 > 560, so scale becomes 0.8 and w=256. left becomes
			// 140+32=172, centring the narrower image, while top stays 122.
			h = BeagleConfig.COVER_PAGE_MAX_HEIGHT;
			w = Math.round(bw * scale);
			// Scaled scale and shifted position due to width resizing
			left += (int)((BeagleConfig.COVER_PAGE_MAX_WIDTH - w) / 2);
			// Top frame with uniform width.
			drawTopFrame(canvas, (int)(80));
		}
		
		// Scaling is skipped when the size already matches. Otherwise a temporary unfiltered copy
		// is drawn and recycled at once, leaving mPage untouched.
		if (bw == w && bh == h) {
			canvas.drawBitmap(mPage, left, top, graphicPaint);
		} else {
			Bitmap scaledImg = Bitmap.createScaledBitmap(mPage, w, h, false);
			canvas.drawBitmap(scaledImg, left, top, graphicPaint);
			scaledImg.recycle();
		}
		
		return formattedCover;
	}
	
	/**
	 * Scales the book page to the page width and, when page counts are known,
	 * draws a progress bar below it.
	 * @return
	 */
	private Bitmap formatBookPage() {
		
		Bitmap formattedPage = Bitmap.createBitmap(600,800,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(formattedPage);
		Paint graphicPaint = new Paint();
		
		int bw = mPage.getWidth();
		int bh = mPage.getHeight();
		int maxHeight = BeagleConfig.BOOK_PAGE_MAX_HEIGHT;
		int barheight = BeagleConfig.BOOK_PAGE_BAR_WIDTH;
		int progress_size = 0;

		boolean effectiveProgressBar = true;
		
		// Logical page counts take precedence over physical ones. With neither known, the page
		// fills 600x800 and no bar is drawn.
		if (mTotalPages != 0) {
			// The first of several pages shows an empty bar.
			if (mPageNum == 1 && mPageNum < mTotalPages) {
				progress_size = 0;
			} else if (mPageNum == mTotalPages) {
				progress_size = BeagleConfig.PAGE_WIDTH;
			} else {
				// Linear in between: page 3 of 5 gives round(2/4*600) = 300 pixels. A one-page
				// book fails the first test (1 < 1 is false) and gets a full bar.
				progress_size = Math.round((float)(mPageNum - 1) / (float)(mTotalPages - 1) * (float)BeagleConfig.PAGE_WIDTH);
			}
			
			maxHeight = BeagleConfig.BOOK_PAGE_MAX_HEIGHT;
			
		} else if (mTotalPhysicalPages != 0) {
			if (mPagePhysicalNum == 1 && mPagePhysicalNum < mTotalPhysicalPages) {
				progress_size = 0;
			} else if (mPagePhysicalNum == mTotalPhysicalPages) {
				// On the last physical page, a logical page number of 1 still yields an empty bar.
				if (mPageNum == 1) {
					progress_size = 0;
				} else {
					progress_size = BeagleConfig.PAGE_WIDTH;
				}
			
			} else {
				progress_size = Math.round((float)(mPagePhysicalNum - 1) / (float)(mTotalPhysicalPages - 1) * (float)BeagleConfig.PAGE_WIDTH);
			}
			maxHeight = BeagleConfig.BOOK_PAGE_MAX_HEIGHT;
			
		} else {
			maxHeight = BeagleConfig.PAGE_HEIGHT;
			effectiveProgressBar = false;
		}
		

		// Any other size is stretched to 600 x maxHeight without keeping the aspect ratio; for
		// example, 600x900 is squeezed to 600x790.
		if (bw == BeagleConfig.PAGE_WIDTH && bh == maxHeight) {
			
			canvas.drawBitmap(mPage, 0, 0, graphicPaint);
			
		} else {
			
			Bitmap scaledImg = Bitmap.createScaledBitmap(mPage, 
			BeagleConfig.PAGE_WIDTH, maxHeight, false);
			canvas.drawBitmap(scaledImg, 0, 0, graphicPaint);
			scaledImg.recycle();
			
		}
		
		if (effectiveProgressBar) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
	
			//clear the bar
			paint.setColor(BeagleConfig.BOOK_PAGE_BACK_COLOR );
			// The bar occupies y=790..800, just below the 790-pixel page area; the literals equal
			// BOOK_PAGE_MAX_HEIGHT and PAGE_WIDTH.
			canvas.drawRect(0, 790, 600, 
			790 + barheight, paint);
	
			
			// With advanceLeft, the filled part grows from the right edge, so 300 pixels of
			// progress fills x=300..600.
			if (advanceLeft) {
				paint.setColor( BeagleConfig.BOOK_PAGE_BAR_COLOR );
				canvas.drawRect(BeagleConfig.PAGE_WIDTH - progress_size, 790, BeagleConfig.PAGE_WIDTH, 790 + barheight, paint);
			} else {
	
				paint.setColor( BeagleConfig.BOOK_PAGE_BAR_COLOR );
				canvas.drawRect(0, 790, progress_size, 790 + barheight, paint);
			}
		}
		
		return formattedPage;
		
	}
	
	private Bitmap formatUtilityPage() {
		
		Bitmap formattedUtility;
		Canvas canvas;
		Paint graphicPaint;
		
		formattedUtility = Bitmap.createBitmap(600,800,Bitmap.Config.ARGB_8888);
		canvas = new Canvas(formattedUtility);
		graphicPaint = new Paint();
		// Drawn 1:1 at the origin; the constructor has already required a 600x800 source.
		canvas.drawBitmap(mPage, 0, 0, graphicPaint);
		
		return formattedUtility;
		
	}
	
	public synchronized boolean format() {
		
		Log.d(TAG, "format(): page " + mPageNum + " started from " + getCurrentThreadName());
		
		if (isFormatted() == true) {
			
			Log.e(TAG, "format(): page already formatted");
			return true;
		}
		
		setState(STATE_FORMATTING);
		
		try {
			
			// An unrecognised type leaves mFormattedPage null, so the method reports failure.
			switch (mPageType) {
			
				case COVER_PAGE:
					mFormattedPage = formatCoverPage();
					break;
				case BOOK_PAGE:
					mFormattedPage = formatBookPage();
					break;
				case UTILITY_PAGE:
					mFormattedPage = formatUtilityPage();
					break;
				default:
					Log.e(TAG, "format(): invalid page type");
			}
		
		}
		
		catch(OutOfMemoryError e) {
			
			Log.e(TAG, "format(): out of memory while formatting!");
			mFormattedPage = null;
		
		}
		
		if (mFormattedPage != null) {
			
			setState(STATE_FORMATTED);
			// The source reference is released only after success, so a failed or out-of-memory
			// run keeps it for another attempt.
			mPage = null;
		
		} else { setState(STATE_RAW); }
		
		Log.d(TAG, "format(): finished");
		
		return (mFormattedPage != null);
	}
	
	/**
	 * Formats first when needed (format() re-enters the same lock), then copies the 480,000 pixels
	 * and passes them to the native converter. On success the formatted bitmap is recycled so only
	 * the bytes remain. On OutOfMemoryError the state returns to FORMATTED with the bitmap kept.
	 */
	public synchronized boolean compress() {
		
		Log.d(TAG, "compress(): page " + mPageNum + " started from " + getCurrentThreadName());
		
		if (isCompressed()) {
			
			Log.e(TAG, "compress(): page already compressed");
			return true;
		
		}
		
		if ((isFormatted() == false) && (format() == false)) {
			
			Log.e(TAG, "compress(): can't continue due to error while formatting");
			return false;
		
		}
		setState(STATE_COMPRESSING);
		
		try {
		
			int[] pixels = new int[BeagleConfig.PAGE_WIDTH * BeagleConfig.PAGE_HEIGHT];
			mFormattedPage.getPixels(pixels, 0, BeagleConfig.PAGE_WIDTH,
					0, 0, BeagleConfig.PAGE_WIDTH, BeagleConfig.PAGE_HEIGHT);
			
			boolean hasImages = false;
			int convert;

			// A value of 0 means setDisplayType never accepted a value; every page is then
			// converted as 3BIT+DITHER (0x10).
			if (displayType == CONVERT_3BIT) {
				
				Log.e(TAG, "compress(): invalid display type. Using default 3BIT+DITHER...");
				convert = CONVERT_3BIT | CONVERT_DITHER;
			
			} else {
				
				switch (mPageType) {
					
					case COVER_PAGE:
					case UTILITY_PAGE:
						// Covers and utility pages get 0x11 on a DITHER display and 0x10 on a 4BIT
						// display.
						if (displayType == CONVERT_DITHER) {
							convert = CONVERT_4BIT | CONVERT_DITHER;
						} else {
							convert = CONVERT_3BIT | CONVERT_DITHER;
						}
						break;
						
					case BOOK_PAGE:
						// Book pages on a DITHER display run native image detection: 0x11 when
						// images are found, otherwise 0x13. A 4BIT display gives 0x10 without
						// detection.
						if (displayType == CONVERT_DITHER) {
							long timeBegin = SystemClock.elapsedRealtime();
							hasImages = hasImages(pixels, BeagleConfig.PAGE_WIDTH, BeagleConfig.PAGE_HEIGHT);
							long timeEnd = SystemClock.elapsedRealtime() - timeBegin;
							Log.d(TAG, "compress(): image detection took " + ((int)timeEnd) + " miliseconds");
							if (hasImages == true) {
								convert = CONVERT_4BIT | CONVERT_DITHER;
							} else {
								convert = CONVERT_4BIT6C | CONVERT_DITHER;
							}
							
						} else {
							convert = CONVERT_3BIT | CONVERT_DITHER;
						}
						break;

					default:
						Log.e(TAG, "compress(): invalid page type. Using default 3BIT+DITHER...");
						convert = CONVERT_3BIT | CONVERT_DITHER;
				}
			}
			
			// hasImages is true only when detection ran on a book page and found images.
			mCompressedBytes = convertToZipped4bpp(pixels, BeagleConfig.PAGE_WIDTH, BeagleConfig.PAGE_HEIGHT, convert, hasImages);
			
		} catch (OutOfMemoryError e) {
			
			Log.e(TAG, "format(): out of memory while compressing!");
			mCompressedBytes = null;
			
		}
		
		// After this, any caller still holding the bitmap from getFormattedPage() holds a recycled
		// bitmap.
		if(mCompressedBytes != null) { setState(STATE_COMPRESSED); mFormattedPage.recycle(); mFormattedPage = null; } 
		else                         { setState(STATE_FORMATTED); }
		
		Log.d(TAG, "compress(): finished");
		
		return (mCompressedBytes != null);
	}
	
	public synchronized int getPageNum() {return mPageNum;}
	
	public synchronized int getPagePhysicalNum() {return mPagePhysicalNum;}
	
	/**
	 * Formats on demand and hands out the internal bitmap itself, so a later compress() recycles
	 * what the caller holds.
	 */
	public synchronized Bitmap getFormattedPage() {
		Log.d(TAG, "getFormattedPage(): requested from " + getCurrentThreadName());
		// A compressed page has let go of its formatted bitmap and of the source it was made from.
		if (isCompressed() || ((isFormatted() == false) && (format() == false))) {
			Log.e(TAG, "getFormattedPage(): can't continue: page compressed, or error while formatting");
			return null;
		}
		Log.d(TAG, "getFormattedPage(): returning formatted bitmap");
		return mFormattedPage;
	}
	
	public synchronized byte[] getCompressedBytes() {
		
		Log.d(TAG, "getCompressedBytes(): requested from " + getCurrentThreadName());
		
		// Runs formatting and compression on demand; the array returned is the stored one, not a
		// copy.
		if ((isCompressed() == false) && (compress() == false)) {
			
			Log.e(TAG, "getCompressedBytes(): can't continue due to error while compressing");
			return null;
		
		}
		
		Log.d(TAG, "getCompressedBytes(): returning " + mCompressedBytes.length + " bytes");
		
		return mCompressedBytes;
	
	}
	
	private String getTextString(String text) {
		
		String str = text.replaceAll("", "");
		
		return str;
	
	}
	
	
	private String getCurrentThreadName() {return Thread.currentThread().getName();}
	
	
	/**
	 * Native converter in the "beagle" library loaded by the static block. compress() passes
	 * 600x800 ARGB pixels in row order, a conversion code and the detection result, and treats a
	 * null return as failure.
	 */
	private native byte[] convertToZipped4bpp(int[] pixels, int width, int height, int convert, boolean hasImages);

	/**
	 * Native image detection, called only for book pages on a DITHER display.
	 */
	private native boolean hasImages(int[] pixels, int width, int height);
	
	/**
	 * Set by every constructor from the application context and used only for asset loading.
	 */
	private final Resources mResources;
	
	static {System.loadLibrary("beagle"); }
}
