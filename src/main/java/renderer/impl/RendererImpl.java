package renderer.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.brilatec.android.adobe.AdobeDocumentsReader;
import com.brilatec.android.reader.util.textselection.ContentIterator;
import com.brilatec.android.reader.util.textselection.Location;
import com.brilatec.android.reader.util.textselection.RangeInfo;
import com.brilatec.android.reader.util.textselection.TextRange;
import biz.source_code.base64Coder.Base64Coder;
import com.brilatec.android.utils.BitmapUtil;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import renderer.service.PDFRenderer;
import renderer.service.Renderer;

abstract class RendererImpl implements Renderer {

	private final static String TAG = RendererImpl.class.getSimpleName();

	protected boolean reflowMode;
	protected boolean nightMode = false;

	/**
	 * The dimensions of the visible display, as set by the application through {@link Renderer#setScreenSize(int, int)}.
	 */
	protected int width;
	protected int height;

	protected double scale = 1.0;

	/**
	 * The MIME type of the document
	 */
	protected MimeType mMimeType;
	
	RendererImpl(File file, MimeType pdf, double width, double height, String activation, String userkey, String loanToken, DRMManagerImpl drmManager) {
		// A missing or non-regular file, or a null MIME type, is rejected before any native call
		// is made.
		if (file == null || !file.isFile() || pdf == null) {
			throw new IllegalArgumentException();
		}
		final int error;
		mMimeType = pdf;
		// Without activation data the document is opened through init; with it, init2 also takes
		// the user key, the loan token and the DRM manager.
		if (activation == null) {
			Log.i(this, "NATIVE: init() "+Thread.currentThread().getId());
			error = init("file://" + file.getAbsolutePath(), pdf.toString(), width, height);
		} else {
			// The loan token string is inserted just before the closing activationInfo tag, so it
			// ends up as the last child of that element.
			activation = activation.replace("</activationInfo>", AdobeDocumentsReader.getLoanTokenString() + "</activationInfo>");
			Log.i(this, "NATIVE: init2() "+Thread.currentThread().getId());
			// The loanToken argument arrives Base64-encoded and is decoded before it is handed to
			// the native side.
			error = init2("file://" + file.getAbsolutePath(), pdf.toString(), width, height, activation, userkey, Base64Coder.decodeString(loanToken), drmManager);
		}
		// Any non-zero native result means the document did not open, and the constructor throws
		// with that code.
		if (error != 0) {
			throw new IllegalArgumentException("Unable to load document: " + error);
		}
		// Every renderer starts in reflow mode, whatever the document type.
		enableReflowMode();
	}

	protected int getWidth() {
		return width;
	}
	protected int getHeight() {
		return height;
	}

	@Override
	public MimeType getMimeType() {
		return mMimeType;
	}
	
	@Override
	public synchronized void setScreenSize(int width, int height) {
		Log.d(this, "set screen:" + width + "x" + height);
		this.width = width;
		this.height = height;
		Log.i(this, "NATIVE: setScreenSize() "+Thread.currentThread().getId());
		// The Java fields are set before the native call, because bitmap sizes and scale limits
		// are computed from these fields.
		setScreen(width, height);

	}

	@Override
	public boolean isReflowModeEnabled() {
		return reflowMode;
	}

	@Override
	public synchronized void enableReflowMode() {
		enableReFlow();
		reflowMode = true;
	}

	@Override
	public synchronized void disableReflowMode() {
		disableReFlow();
		reflowMode = false;
	}

	@Override
	public synchronized void setNightMode(boolean enabled) {
		this.nightMode = enabled;
	}

	@Override
	public synchronized boolean isNextScreenAvailable() {
		// This probe really moves the native position. A non-zero result counts as a move and is
		// undone straight away, so the position ends where it started.
		if (nextScreenWithResult() != 0) {
			Log.i(this, "NATIVE: previousScreenWithResult() "+Thread.currentThread().getId());
			previousScreenWithResult(); // step back to restore the position
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean isPreviousScreenAvailable() {
		Log.i(this, "NATIVE: previousScreenWithResult() "+Thread.currentThread().getId());
		// This mirrors isNextScreenAvailable: the backward probe is undone with one forward step.
		if (previousScreenWithResult() != 0) {
			Log.i(this, "NATIVE: nextScreenWithResult() "+Thread.currentThread().getId());
			nextScreenWithResult(); // step forward to restore the position
			return true;
		}
		return false;
	}

	@Override
	public void navigateToBookmark(String bookmark) {
		Log.i(this, "NATIVE: goToBookmark() "+Thread.currentThread().getId());
		goToBookmark(bookmark);
	}

	@Override
	public void navigateToPageNumber(int number) {
		// the native driver seems to operate with ABSOLUTE indexes... which is
		// different from what this class operates with so I am subtracting 1 from
		// number in order to support our existing expectation that pageNumbers begin from 1
		Log.d(this, "Navigating to page " + number + "...");
		// Numbers of zero or below are ignored. Callers count pages from 1 and the native side
		// counts from 0, so page 1 becomes index 0.
		if (number > 0) {
			Log.i(this, "NATIVE: navigateToPage() "+Thread.currentThread().getId());
			navigateToPage(number - 1);
		}
	}

	@Override
	public void navigateToSearchResult(int index) {
		if (index >= 0 && !searchResults.isEmpty() && searchResults.get(index) != null)
			navigateToPageNumber(searchResults.get(index).page);
	}

	@Override
	public int getCurrentPageNumber() {
		Log.i(this, "NATIVE: getPageNumberForScreen() "+Thread.currentThread().getId());
		return getPageNumberForScreen();
	}

	// instance stores current screen when we paint current screen (which happens in getCurrentScreen)
	private Bitmap currentScreen;

	@Override
	public synchronized Bitmap getCurrentScreen(boolean smallImage) {
		Bitmap result = null;
		// Without direct rendering the else branch reads currentScreen after
		// getCurrentScreenBuffer(), and that field is not assigned in Java on that path.
		if (RMSDKLoader.hasLoadedWithDirectRenderingSupport()) {
			// The zoom scale is only recomputed for fixed layout. The casts to PDFRenderer fail if
			// a subclass used outside reflow mode does not implement it.
			if (!isReflowModeEnabled()) {
				float scaleFactor = determineZoomRenderingScale();
				if (!smallImage){
					final double biggerLabeledWidth  = getWidth()*scaleFactor;
					final double biggerLabeledHeight = getHeight()*scaleFactor;
					final double maximumScreenPixels = width * height;
					final double currentScreenPixels = biggerLabeledWidth * biggerLabeledHeight;
					// getWidth() and getHeight() return width and height, so ratio equals
					// scaleFactor squared. Any factor above about 1.414 is divided by itself and
					// becomes 1.0: 2.5 gives 6.25, divided by 2.5. A factor of 1.4 gives 1.96 and
					// is kept.
					final double ratio = currentScreenPixels / maximumScreenPixels;
					// if native implementation scales an image to be too big, scale it down
					if (ratio > 2){
						scaleFactor /= Math.sqrt(ratio);
					}
				}
				((PDFRenderer)this).setScaling(scaleFactor);
			}
			// The bitmap is sized from the scale field, not from scaleFactor. A 1080x1920 display
			// with a scale of 1.5 gives 1620x2880.
			result = Bitmap.createBitmap((int) Math.ceil(getWidth() * scale), (int) Math.ceil(getHeight() * scale),
	                Bitmap.Config.ARGB_8888);
			// This is assigned before painting so that invertCurrentScreen and shutdown act on the
			// latest bitmap.
			currentScreen = result; // update current screen instance
			long start = System.currentTimeMillis();
			Log.i(this, "NATIVE: paintCurrentScreen() "+Thread.currentThread().getId());
			paintCurrentScreen(result);
			Log.d(this, "Page rendered in " + (System.currentTimeMillis() - start) + " ms.");
			Log.d(this, "bitmap size: " +(result.getWidth() * result.getHeight() * 4)
					+ "; width: " + result.getWidth()
					+ "; height: " + result.getHeight()
					+ "; scale: " + scale);
			Log.d(this, "renderer image size:  w = " + getWidth() + " h = " + getHeight());
			if (nightMode) {
				invertScreen(result);
			}
		} else {
			long start = System.currentTimeMillis();
			Log.i(this, "NATIVE: getCurrentScreenBuffer() "+Thread.currentThread().getId());
			getCurrentScreenBuffer();
			Log.d(this, "Page rendered in " + (System.currentTimeMillis() - start) + " ms.");
			if (nightMode) {
				// A mutable copy is made because invertScreen does nothing to immutable bitmaps.
				// The old bitmap is recycled, so any caller still holding it must not draw it.
				final Bitmap invertedScreen = currentScreen.copy(currentScreen.getConfig(), true);
				currentScreen.recycle();
				currentScreen = invertedScreen;
				invertScreen(currentScreen);
			}
			result = currentScreen; // update current screen instance
		}
		return result;
	}

	/**
	 * This paints into a reused bitmap only when its size matches the display and direct rendering
	 * is loaded. On false the caller must render a fresh bitmap instead.
	 */
	public synchronized boolean cacheCurrentScreen(final Bitmap screen) {
		boolean screensSizeMatch = getWidth() == screen.getWidth()
				&& getHeight() == screen.getHeight();
		if (screensSizeMatch &&
				RMSDKLoader.hasLoadedWithDirectRenderingSupport()) {
			Log.i(this, "NATIVE: paintCurrentScreen() "+Thread.currentThread().getId());
			paintCurrentScreen(screen);
			if (nightMode) {
				invertScreen(screen);
			}
			return true;
		}
		return false;
	}

	public void replaceCachedScreen(int numberOfScreen, Bitmap newScreen) {
		mBitmapCache.replaceBitmap(numberOfScreen, newScreen);
	}

	/**
	 * A cached bitmap whose size differs from the display counts as scaled down.
	 */
	public boolean wasScreenScaledDown(int numberOfScreen){
		return mBitmapCache.getBitmap(numberOfScreen).getHeight() != getHeight() ||
				mBitmapCache.getBitmap(numberOfScreen).getWidth() != getWidth();
	}

	public Bitmap checkAndScaleDownLargeCachedScreen(int numberOfScreen){
		final Bitmap screen = mBitmapCache.getBitmap(numberOfScreen);
		// Integer division: a 2160x3840 bitmap on a 1080x1920 display gives 4, and the bitmap is
		// scaled down by 4. A ratio below 2 returns null, meaning no scaled copy.
		final int screenSize = screen.getWidth() * screen.getHeight();
		final int maxSize = width * height;
		final double ratio = screenSize / maxSize;
		return ratio >= 2 ? BitmapUtil.scaleDownBitmap(screen, ratio) : null;
	} 

	/**
	 * This stops at the first failed step and returns false. Steps already taken are not undone,
	 * so the position may have moved part of the way.
	 */
	private boolean moveCurrentIndex(int direction, int stepNumbers) {
		boolean result = true;
		switch (direction) {
		case RendererImpl.NAVIGATE_FORWARD: {
			for (int i = 0; i < stepNumbers; i++) {
				Log.i(this, "NATIVE: nextScreenWithResult() "+Thread.currentThread().getId());
				if (nextScreenWithResult() == 0) {
					result = false;
					break;
				}
			}
			break;
		}
		case RendererImpl.NAVIGATE_BACKWARD: {
			for (int i = 0; i < stepNumbers; i++) {
				Log.i(this, "NATIVE: previousScreenWithResult() "+Thread.currentThread().getId());
				if (previousScreenWithResult() == 0) {
					result = false;
					break;
				}
			}
			break;
		}

		default:
			break;
		}
		return result;
	}

	public Bitmap getCachedScreen(int number) {
		return mBitmapCache.getBitmap(number);
	}

	/**
	 * The four helpers below step to a neighbour, render it, then step back. getCurrentScreen also
	 * points currentScreen at the neighbour's bitmap.
	 */
	private Bitmap getPreviousScreen() {
		Bitmap result = null;
		Log.i(this, "NATIVE: previousScreenWithResult() "+Thread.currentThread().getId());
		if (previousScreenWithResult() != 0) {
			result = getCurrentScreen(false);
			Log.i(this, "NATIVE: nextScreenWithResult() "+Thread.currentThread().getId());
			nextScreenWithResult();
		}
		return result;
	}

	private boolean cachePreviousScreen(Bitmap screen) {
		Log.i(this, "NATIVE: previousScreenWithResult() "+Thread.currentThread().getId());
		if (previousScreenWithResult() != 0) {
			Boolean result = cacheCurrentScreen(screen);
			Log.i(this, "NATIVE: nextScreenWithResult() "+Thread.currentThread().getId());
			nextScreenWithResult();
			return result;
		}
		return false;
	}

	private Bitmap getNextScreen() {
		Bitmap result = null;
		Log.i(this, "NATIVE: nextScreenWithResult() "+Thread.currentThread().getId());
		if (nextScreenWithResult() != 0) {
			result = getCurrentScreen(false);
			Log.i(this, "NATIVE: previousScreenWithResult() "+Thread.currentThread().getId());
			previousScreenWithResult();
		}
		return result;
	}

	private boolean cacheNextScreen(Bitmap screen) {
		Log.i(this, "NATIVE: nextScreenWithResult() "+Thread.currentThread().getId());
		if (nextScreenWithResult() != 0) {
			Boolean result = cacheCurrentScreen(screen);
			Log.i(this, "NATIVE: previousScreenWithResult() "+Thread.currentThread().getId());
			previousScreenWithResult();
			return result;
		}
		return false;
	}

	public boolean moveToPreviousScreen() {
		boolean result = true;
		// This is checked before moving. The cache rotates only if a next screen existed here and
		// a previous one exists after the step. The step itself is not undone when false is
		// returned.
		boolean afterView = isNextScreenAvailable();
		if (moveCurrentIndex(RendererImpl.NAVIGATE_BACKWARD, 1)) {
			if (mBitmapCache != null && isPreviousScreenAvailable()
					&& afterView) {
				// After rotating, the bitmap that dropped off the far end is reused for the new
				// previous screen. If it cannot be painted in place, a freshly rendered bitmap
				// replaces it.
				mBitmapCache.rotateLeft();
				if (!cachePreviousScreen(mBitmapCache.getFirstForReuse())) {
					mBitmapCache.clearFirst();
					mBitmapCache.setFirst(getPreviousScreen());
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	public boolean moveToNextScreen() {
		boolean result = true;
		boolean beforeView = isPreviousScreenAvailable();
		if (moveCurrentIndex(RendererImpl.NAVIGATE_FORWARD, 1)) {
			// This mirrors moveToPreviousScreen, sliding the window one screen forward.
			if (mBitmapCache != null && isNextScreenAvailable() && beforeView) {
				mBitmapCache.rotateRight();
				if (!cacheNextScreen(mBitmapCache.getLastForReuse())) {
					mBitmapCache.clearLast();
					mBitmapCache.setLast(getNextScreen());
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * The cache is rebuilt from scratch. addFirst prepends, so entries end up in reading order
	 * around the current screen.
	 */
	public void cacheScreens() {
		if (mBitmapCache != null) {
			mBitmapCache.shutdown();
		}
		mScreensNumber = getScreensNumber();
		mBitmapCache = new BitmapCache(mScreensNumber);
		if (mScreensNumber == 1) {
			mBitmapCache.addFirst(getCurrentScreen(false));
		} else if (mScreensNumber == 2) {
			if (isPreviousScreenAvailable()) {
				mBitmapCache.addFirst(getCurrentScreen(false));
				mBitmapCache.addFirst(getPreviousScreen());
			} else {
				mBitmapCache.addFirst(getNextScreen());
				mBitmapCache.addFirst(getCurrentScreen(false));
			}
		} else if (mScreensNumber >= 3) {
			// In the middle of the book the cache holds previous, current and next.
			if (isPreviousScreenAvailable() && isNextScreenAvailable()) {
				mBitmapCache.addFirst(getNextScreen());
				mBitmapCache.addFirst(getCurrentScreen(false));
				mBitmapCache.addFirst(getPreviousScreen());
			} else if (!isPreviousScreenAvailable()) {
				// On the first screen the window is current, next and the one after: the code
				// moves ahead two to render it and then moves back.
				if (moveCurrentIndex(RendererImpl.NAVIGATE_FORWARD, 2)) {
					mBitmapCache.addFirst(getCurrentScreen(false));
					moveCurrentIndex(RendererImpl.NAVIGATE_BACKWARD, 2);
				}
				mBitmapCache.addFirst(getNextScreen());
				mBitmapCache.addFirst(getCurrentScreen(false));
			} else if (!isNextScreenAvailable()) {
				// On the last screen the window is the two screens before, then the current one.
				mBitmapCache.addFirst(getCurrentScreen(false));
				mBitmapCache.addFirst(getPreviousScreen());
				if (moveCurrentIndex(RendererImpl.NAVIGATE_BACKWARD, 2)) {
					mBitmapCache.addFirst(getCurrentScreen(false));
					moveCurrentIndex(RendererImpl.NAVIGATE_FORWARD, 2);
				}
			}

		}

	}

	/**
	 * This returns the document's screen count capped at 3. Each availability check moves and
	 * restores the native position, and the side branches also step once and back.
	 */
	public int getScreensNumber() {
		int result = 3;
		if (isNextScreenAvailable() && isPreviousScreenAvailable()) {
			result = 3;
			} else if (!isNextScreenAvailable()
					&& !isPreviousScreenAvailable()) {
				result = 1;
			} else if (!isNextScreenAvailable()) {
				moveCurrentIndex(RendererImpl.NAVIGATE_BACKWARD, 1);
				if (!isPreviousScreenAvailable()) {
					result = 2;
				}
				moveCurrentIndex(RendererImpl.NAVIGATE_FORWARD, 1);
			} else if (!isPreviousScreenAvailable()) {
				moveCurrentIndex(RendererImpl.NAVIGATE_FORWARD, 1);
				if (!isNextScreenAvailable()) {
					result = 2;
				}
				moveCurrentIndex(RendererImpl.NAVIGATE_BACKWARD, 1);

			}
        return result;
	}

	private synchronized boolean invertScreen(Bitmap screen) {
		if (!screen.isMutable()) {
			return false;
		}
		final Canvas canvas = new Canvas(screen);
		final Paint paint = new Paint();
		// Each colour channel becomes 255 minus itself, so white turns black. The alpha row adds
		// 255, which clamps every pixel to fully opaque.
		final ColorMatrix cmInvert = new ColorMatrix(new float[] { -1, 0, 0, 0,
				255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 255 });
		paint.setColorFilter(new ColorMatrixColorFilter(cmInvert));
		// The bitmap is drawn onto itself through the filter, so the inversion happens in place.
		canvas.drawBitmap(screen, 0, 0, paint);
		return true;
	}

	@Override
	public synchronized boolean invertCurrentScreen() {
		return invertScreen(currentScreen);
	}

	@Override
	public String getCurrentScreenText() {
		final String text = getText();
		return text == null ? "" : text;
	}
	
	@Override
	public void startGrabbingLinksForScreen() {
		// linkInfoCallback appends to this list. Clearing it first keeps links from an earlier
		// screen out of the result.
		linksInPage.clear();
		getLinkInfo();
	}

	private List<Renderer.InBookLink> linksInPage = new ArrayList<InBookLink>();
	@Override
	public void linkInfoCallback(int index, double left, double right,
			double bottom, double top, String url) {
		// Each link is tagged with the page number current at the time of the callback.
		linksInPage.add(new Renderer.InBookLink(left, right, bottom, top, url, getCurrentPageNumber()));
	}
	@Override
	public List<Renderer.InBookLink> getLinksForScreen() {
		// This returns the live list, not a copy, and the next startGrabbingLinksForScreen clears
		// it.
		return linksInPage;
	}
	
	@Override
	public synchronized String getBookmarkForCurrentScreen() {
    	String result = getBookmark();
    	Log.i(this, "NATIVE: getBookmark()" + result + " " + Thread.currentThread().getId());
		return result;
	}

	private List<Renderer.TocEntry> tocEntries;
	@Override
	public synchronized List<Renderer.TocEntry> getToc() {
			// The table of contents is built once, through tocCallback, and cached. Callers
			// receive a copy, so they cannot change the cache.
			if (tocEntries == null) {
				tocEntries = new ArrayList<>();
				dumpToc();
			}
			return new ArrayList<>(tocEntries);
		}

	@Override
	public boolean isBookmarkWithinCurrentScreen(String bookmarkUrl) {
		Log.i(this, "NATIVE: isBookmarkInScreen() "+Thread.currentThread().getId());
		// The native check reports 0 when the bookmark lies on the current screen.
		return isBookmarkInScreen(bookmarkUrl) == 0;
	}

	// START: search

	private boolean searching;
	private String currentSearchTerm;
	private Renderer.SearchResultListener currentSearchResultListener;
	protected final List<Renderer.SearchResult> searchResults = new ArrayList<Renderer.SearchResult>();

	private static final int NAVIGATE_FORWARD = 0;
	private static final int NAVIGATE_BACKWARD = 1;
	private static final int MAX_SEARCH_RESULTS = 70;
	private static final int SEARCHRESULT_CONTEXTSENTENCE_LENGTH = 120;
	private static final int TEXT_BOX_CLUMPING_MARGIN = 0;

	private String positionBookmark;

	@Override
	public void clearSearch() {
		this.searching = false;
		this.currentSearchTerm = null;
		this.currentSearchResultListener = null;
		this.searchInterrupted = false;
		this.lastPageContext = "";
		this.searchResults.clear();
		cleanSearch();
	}

	@Override
	public void searchFor(String text) {
		searchFor(text, null);
	}

	@Override
	public void searchFor(String text, SearchResultListener listener) {
		// A new search always discards the previous results and native search state first.
		clearSearch();
		currentSearchTerm = text;
		this.currentSearchResultListener = listener;
		this.searching = true;
		doSearch(text);
		// This runs only after the search has finished. Resetting both flags and notifying under
		// the lock releases a thread blocked in interruptCurrentSearch.
		synchronized (searchLock) {
			this.searching = false;
			this.searchInterrupted = false;
			searchLock.notifyAll();
		}
		// Each result gets the last TOC entry whose page is not after the result's page. This
		// assumes both lists are in ascending page order.
		if (tocEntries != null && tocEntries.size() != 0) {
			Renderer.TocEntry lastTocEntry = null;
			int tocI = 0;
			for (Renderer.SearchResult searchResult : searchResults) {
				while (tocI < tocEntries.size()) {
					final Renderer.TocEntry tocEntry = tocEntries.get(tocI);
					if (tocEntry.pageNumber > searchResult.page) {
						searchResult.setToc(lastTocEntry);
						break;
					} else {
						lastTocEntry = tocEntry;
						tocI++;
					}
				}
				if (tocI == tocEntries.size()) {
					searchResult.setToc(lastTocEntry);
				}
			}
		}
	}

	public List<Renderer.SearchResult> searchForToc(String text) {
		searchInterrupted = false;
		List<Renderer.SearchResult> result = new ArrayList<>();
		// Navigating to each matching entry moves the reader, so the position is saved here and
		// restored at the end.
		savePosition();
		Renderer.TocEntry lastTocName = null;
		String lastTocContents = null;
		List<Renderer.TocEntry> tocs = getToc();
		for (Renderer.TocEntry candidateEntry : tocs) {
			if (searchInterrupted) {
				return result;
			}
			// Matching is case-insensitive and uses substring containment on the entry name.
			if (candidateEntry.name != null && candidateEntry.name.toLowerCase().contains(text.toLowerCase())) {
				if (lastTocName == null || lastTocName != candidateEntry) {
					navigateToToc(candidateEntry);
					lastTocContents = getCurrentScreenText();
				}
				lastTocName = candidateEntry;
				if (lastTocContents != null) {
					String toc = extractFirstSentenceAfterString(candidateEntry.name, lastTocContents);
					Renderer.SearchResult searchResult = new Renderer.SearchResult(-1, toc, candidateEntry.pageNumber);
					searchResult.setToc(candidateEntry);
					result.add(searchResult);
				}
			}
		}
		restorePosition();
		return result;
	}

	/**
	 * This blocks the caller until searchFor clears searchInterrupted. If no search is running it
	 * returns at once. An InterruptedException is logged and the wait continues.
	 */
	public void interruptCurrentSearch() {
		synchronized (searchLock) {
			if (searching) {
				searchInterrupted = true;
			} else {
				return;
			}
			while (searchInterrupted) {
				try {
					searchLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public List<Renderer.SearchResult> getSearchResults() {
		return new ArrayList<Renderer.SearchResult>(searchResults);
	}

	private String lastPageContext = "";
	/**
	 * This counts how many hits in a row arrived with the same context text, so the right
	 * occurrence is picked.
	 */
	private int searchTermsOnSameScreen = 1;

	/**
	 * This is volatile because searchCallback and searchForToc read it outside searchLock.
	 */
	private volatile boolean searchInterrupted = false;
	private final Object searchLock = new Object();
	protected BitmapCache mBitmapCache;
	private int mScreensNumber = -1;

	synchronized void tocCallback(int level, String title, String extraData, int pageNumber) {
		// The native page number is 0-based and is stored 1-based, so page 0 becomes 1.
		tocEntries.add(new Renderer.TocEntry(level, title, extraData, pageNumber + 1));
	}

	/**
	 * Returning 1 lets the search continue and 0 stops it. It stops once interrupted or once
	 * MAX_SEARCH_RESULTS (70) results are held. A negative index records nothing.
	 */
	int searchCallback(int index, String context, int pageOnlyRepresents0) {
        Log.d("Search callback: index " + index + ", page " + pageOnlyRepresents0);
        if (!searchInterrupted && searchResults.size() < MAX_SEARCH_RESULTS) {
            if (index < 0) {
                return searchResults.size() < MAX_SEARCH_RESULTS ? 1 : 0;
            } else {
				String toc;
                String contextLowerCase = context.toLowerCase();
                String lowerCaseSearchTerm = currentSearchTerm.toLowerCase();
                if (searchResults.isEmpty()) {
                    int curPos = contextLowerCase.indexOf(lowerCaseSearchTerm);

                    toc = extractSurroundingSentence(context, curPos);

                } else if (context.equals(lastPageContext)) {
                    // if the page hasn't changed, we need to jump one occurrence further
                    searchTermsOnSameScreen++;
                    int curPos = contextLowerCase.indexOf(lowerCaseSearchTerm);

                    for (int i = 1; i < searchTermsOnSameScreen; i++) {
                        curPos = contextLowerCase.indexOf(lowerCaseSearchTerm, curPos + 1);
                        if (curPos < 0) {
                            break;
                        }
                    }

                    toc = extractSurroundingSentence(context, curPos);

                } else {
                    searchTermsOnSameScreen = 1;
                    int firstOccurence = contextLowerCase.indexOf(lowerCaseSearchTerm);

                    toc = extractSurroundingSentence(context, firstOccurence);

                }
                lastPageContext = context;
                final Renderer.SearchResult result = new Renderer.SearchResult(index, toc,
                        pageOnlyRepresents0);
				searchResults.add(result);
				if (currentSearchResultListener != null) {
					currentSearchResultListener.onSearchResult(result);
				}
				return 1;
			}
		}
        return 0;
	}

	protected void savePosition() {
		positionBookmark = getBookmarkForCurrentScreen();
	}

	protected void restorePosition() {
		if (positionBookmark != null) {
			Log.i(this, "restorePosition NATIVE: goToBookmark() "+Thread.currentThread().getId());
			goToBookmark(positionBookmark);
		}
	}

	protected void navigateToToc(Renderer.TocEntry tocEntry) {
		Log.i(this, "navigateToToc NATIVE: goToBookmark() "+Thread.currentThread().getId());
		goToBookmark(tocEntry.bookmark);
	}

	protected void doSearch(String searchTerm) {
		search(searchTerm, 1);
	}

	/**
	 * This returns a window of about 120 characters centred on the hit, or the first 120 for a
	 * negative index, and "" for null or empty text. With the hit at 10, start would be -50, so
	 * the window shifts to run from 0 to 120. The end is capped at length - 1.
	 */
	private static String extractSurroundingSentence(String text,
			int indexOfSearchResult) {
		String result = "";
		if (text != null && text.length() != 0) {
			if (indexOfSearchResult < 0) {
				int end = RendererImpl.SEARCHRESULT_CONTEXTSENTENCE_LENGTH > text
						.length() - 1 ? text.length() - 1
						: RendererImpl.SEARCHRESULT_CONTEXTSENTENCE_LENGTH;
				result = text.substring(0, end);
			} else {
				int start = indexOfSearchResult
						- RendererImpl.SEARCHRESULT_CONTEXTSENTENCE_LENGTH / 2;
				int end = indexOfSearchResult
						+ RendererImpl.SEARCHRESULT_CONTEXTSENTENCE_LENGTH / 2;
				if (start < 0) {
					end -= start;
					start = 0;
				}
				end = end > text.length() - 1 ? text.length() - 1 : end;
				result = text.substring(start, end);
			}
		}
		return result;
	}

	/**
	 * This returns up to 120 characters following the first case-insensitive match. When the
	 * needle is absent it starts needle.length() characters into the haystack: a 5-letter needle
	 * starts at 5.
	 */
	private static String extractFirstSentenceAfterString(String needle, String haystack) {
		String result = "";
		if (haystack != null && haystack.length() != 0) {
			int start = haystack.toLowerCase().indexOf(needle.toLowerCase());
			start = start < 0 ? 0 : start;
			start += needle.length();
			if (start > haystack.length() - 1) {
				result = "";
			} else {
				int end = start + RendererImpl.SEARCHRESULT_CONTEXTSENTENCE_LENGTH;
				end = end > haystack.length() - 1 ? haystack.length() - 1 : end;
				result = haystack.substring(start, end);
			}
		}
		return result;
	}

	// END: search

	private float determineZoomRenderingScale() {
		float newScale = 1.0f;
		final float screenWidth = width;
		final float screenHeight = height;
		final PDFRenderer renderer = (PDFRenderer) this;
		final float naturalWidth = renderer.getNaturalWidth();
		final float naturalHeight = renderer.getNaturalHeight();
		final float minimumScalingRatioMargin = 0.75f;
		final float maximumScalingRatioMargin = 2.5f;
		// zoom out if necessary
		if (screenWidth < naturalWidth || screenHeight < naturalHeight) {
			final float widthScaleRatio  = screenWidth / naturalWidth;
			final float heightScaleRatio = screenHeight / naturalHeight;
			// take the smaller ratio because we want to zoom out only as much as necessary
			final float smallerScaleRatio = Math.min(widthScaleRatio, heightScaleRatio);
			// ...with the added feature that we do not zoom out TOO much, maintaing a margin of 0.75
			newScale = Math.max(smallerScaleRatio, minimumScalingRatioMargin);
		}
		// zoom in if necessary
		else if (screenWidth > naturalWidth && screenHeight > naturalHeight) {
			final float widthScaleRatio  = screenWidth / naturalWidth;
			final float heightScaleRatio = screenHeight / naturalHeight;
			// take the larger ratio because we want to zoom in as much as possible without clipping
			final float largerScaleRatio = Math.max(widthScaleRatio, heightScaleRatio);
			// ...with the added feature that we do not zoom in too much,
			// thus going over the maximum margin of 2.5
			newScale = Math.min(largerScaleRatio, maximumScalingRatioMargin);
		}
		return newScale;
	}

	
	@Override
	public void shutdown() {
	    // After shutdown the cache and the last rendered bitmap are gone, and any bitmap returned
	    // earlier by getCurrentScreen is recycled.
	    if (mBitmapCache != null) {
	        mBitmapCache.shutdown();
	        mBitmapCache = null;
	    }
	    if (currentScreen != null) {
	        currentScreen.recycle();
	        currentScreen = null;
	    }
	}

	@Override
	public String getStringAtCoordinates(double x, double y, int flags) {
		Location location = null;
		try {
			Log.i(this, "NATIVE: hitTestNative() "+Thread.currentThread().getId());
			// The native Location is released in finally, after its bookmark string has been
			// copied out. Any failure is logged and yields null.
			location = new Location(hitTestNative(x, y, flags));
			return location.getBookmark();
		} catch (Exception exception) {
			Log.d(TAG, "Error in 'hitTestAsStringNative': " + exception.getMessage());
		} finally {
			if (location != null) {
				location.release();
			}
		}
		return null;
	}	

	/**
	 * Performs a hit test on the displayed content in device coordinates
	 * and returns a pointer to a native Location object. If the hit test fails for any
	 * reason, NULL is returned.
	 * The handle must be released by calling release() on the returned Location object when no longer in use. 
	 *
	 * @param x
	 * 		Horizontal location at which to perform the test.
	 * @param y
	 * 		Vertical location at which to perform the test.
	 * @param flags
	 * 		Flags determining the style of hit test performed.
	 * @return the native Location, NULL on failure.
	 */
	public long hitTest(double x, double y, int flags) {
		Log.i(this, "NATIVE: hitTestNative() "+Thread.currentThread().getId());
		return hitTestNative(x, y, flags);
	}

	/**
	 * Creates a Location object corresponding to a location string.
	 * The string can be retrieved by calling getBookmark() on a Location object.
	 *
	 * @param str
	 *		A formatted location string.
	 * @return A Location object corresponding to the specified location.
	 */
	@Override
	public Location getLocationFromBookmark(String str) throws Exception {
        Log.i(this, "NATIVE: getLocationFromBookmarkNative() "+Thread.currentThread().getId());
        long locHandle = getLocationFromBookmarkNative(str);
        Location loc = new Location(locHandle);
        return loc;
	}

	/**
	 * Returns the bookmark of the current location. The current location is maintained on a per-document basis, and 
	 * is not affected by calls to hit test or addBookmark.
	 * @return The bookmark of the current location, or null if it could not be determined.
	 */
	public String getCurrentLocation() {
		Location location = null;
		try {
			Log.i(this, "NATIVE: getCurrentLocationNative() "+Thread.currentThread().getId());
			location = new Location(getCurrentLocationNative());
			return location.getBookmark();
		} catch (Exception exception) {
			Log.d(TAG, "LocationNative object not created in getCurrentLocationNative!");
		} finally {
			if (location != null) {
				location.release();
			}
		}
		return null;
	}

	/**
	 * Returns the bookmark of the top-leftmost point on the 
	 * current screen for the given document.
	 * @return The bookmark of the top-leftmost point on the 
	 * current screen, or null if it could not be determined.
	 */
	public String getStartOfCurrentScreen() {
		Location location = null;
		try {
			Log.i(this, "NATIVE: getStartOfCurrentScreenNative() "+Thread.currentThread().getId());
			location = new Location(getStartOfCurrentScreenNative());
			return location.getBookmark();
		} catch (Exception exception) {
			Log.d(TAG, "LocationNative object not created in getStartOfCurrentScreenNative!");
			// If the start of the screen cannot be resolved, the bookmark of the document's
			// beginning is returned instead.
			try {
				// fall back to the beginning location
				Log.i(this, "NATIVE: getBeginningLocationNative() "+Thread.currentThread().getId());
				location = new Location(getBeginningLocationNative());
				return location.getBookmark();
			}
			catch (Exception exception2) {
				Log.w(TAG, "LocationNative also not created for getBeginningLocationNative in getStartOfCurrentScreenNative!");
			}
		} finally {
			if (location != null) {
				location.release();
			}
		}
		return null;
	}

	/**
	 * Returns the bookmark of the bottom-rightmost point on the 
	 * current screen for the given document.
	 * @return The bookmark of the bottom-rightmost point on the 
	 * current screen, or null if it could not be determined.
	 */
	public String getEndOfCurrentScreen() {
		Location location = null;
		try {
			Log.i(this, "NATIVE: getEndOfCurrentScreenNative() "+Thread.currentThread().getId());
			location = new Location(getEndOfCurrentScreenNative());
			return location.getBookmark();
		} catch (Exception exception) {
			Log.d(TAG, "LocationNative object not created in getEndOfCurrentScreenNative!");
			try {
				// fall back to the end location
				Log.i(this, "NATIVE: getEndOfCurrentScreenNative() "+Thread.currentThread().getId());
				location = new Location(getEndLocationNative());
				return location.getBookmark();
			}
			catch (Exception exception2) {
				Log.w(TAG, "LocationNative also not created for getEndLocationNative in getEndOfCurrentScreenNative!");
			}
		} finally {
			if (location != null) {
				location.release();
			}
		}
		return null;
	}

	/**
	 * Creates a ContentIterator object corresponding to a location.  
	 * The location provided should specify a paragraph, or more generally, a span of 
	 * text within which the text will be layed out as a contiguous stream (eg a &lt;p&gt;
	 * element in the case of HTML documents).
	 * @param location
	 * 		A Location specifying the start of a span of text.
	 * @return A newly allocated ContentIterator
	 */
	@Override
	public ContentIterator getContentIterator(Location location) {
		long handle = location.getHandle();
		Log.i(this, "NATIVE: getContentIteratorNative() "+Thread.currentThread().getId());
		return new ContentIterator(getContentIteratorNative(handle));
	}
	
	/**
	 *  Gets a list of all text boxes corresponding to the given text range determined by Start Location String and EndLocation String
	 * @param start -- Bookmark which specifies starting location
	 * @param end -- Bookmark which specifies ending location
	 * @param device_space -- determines whether text boxes should be in device space or document space
	 * @return ArrayList of RectF representing text boxes.
	 */
	public ArrayList<RectF> getTextBoxes(String start, String end, boolean device_space) {
		ArrayList<RectF> textBoxes = new ArrayList<RectF>();
		// If either bookmark is null the result is an empty list. All native handles are released
		// in finally, and failures are rethrown as IllegalArgumentException.
		if ((start != null) && (end != null)) {
			Location startl = null;
			Location endl = null;
			RangeInfo ri = null;
			try {
				startl = getLocationFromBookmark(start);
				endl = getLocationFromBookmark(end);
				ri = getRangeInfo(startl, endl); 
				for(int i = 0; i < ri.getBoxCount(); ++i) {
					RectF rIn = ri.getBox(i, device_space);
					boolean addNewBox = true;
					// Each box is compared only with the last kept box. They merge when they share
					// an extent and the gap between them is at most TEXT_BOX_CLUMPING_MARGIN (0),
					// so only touching or overlapping boxes merge. For example, (0,0,10,5) and
					// (10,0,20,5) become (0,0,20,5).
					if(!textBoxes.isEmpty()) {
						RectF lastBox = textBoxes.get(textBoxes.size() - 1);
						RectF testBox = new RectF(rIn);
						testBox.union(lastBox);
						boolean clump = false;
						//I need to figure out if rIn and lastBox are close enough together to be considered the same
						//1. Calculate out their union, if that union has 1 dimension the same as one of the boxes then:
						//2. If one dimension is the same and they don't intersect, calculate distance between them and see if it less than a threshold
						//3. If there isn't at least one dimension that is the same then they aren't on the same line
						if(testBox.width() == rIn.width()) { 
							if(lastBox.top < rIn.top) {
								if(rIn.top - lastBox.bottom <= TEXT_BOX_CLUMPING_MARGIN) {
									clump = true;
								}
							}
							else if(rIn.top < lastBox.top) {
								if(lastBox.top - rIn.bottom <= TEXT_BOX_CLUMPING_MARGIN) {
									clump = true;
								}
							}
							else {
								clump = true;
							}
						} 
						else if(testBox.height() == rIn.height()) {
							if(lastBox.left < rIn.left) {
								if(rIn.left - lastBox.right <= TEXT_BOX_CLUMPING_MARGIN) {
									clump = true;
								}
							}
							else if(rIn.left < lastBox.left) {
								if(lastBox.left - rIn.right <= TEXT_BOX_CLUMPING_MARGIN) {
									clump = true;
								}
							}
							else {
								clump = true;
							}
						}
						if(clump) {
							lastBox.set(testBox); //Extend last box in place.
							addNewBox = false;
						}
					}
					if(addNewBox) {
						textBoxes.add(rIn);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception thrown constructing Location!", e);
				throw new IllegalArgumentException("Error getting text boxes for specified RMBook");
			} finally {
				if (endl != null) endl.release();
				if (startl != null) startl.release();
				if (ri != null) ri.release();
			}
		}
		return textBoxes;
	}

	@Override
	public ArrayList<RectF> getTextBoxes(TextRange range,
			boolean useDeviceSpace) {
		ArrayList<RectF> boxes = new ArrayList<RectF>();
		if(range != null) {
			boxes = getTextBoxes(range.getStartLocation(), range.getEndLocation(), useDeviceSpace);
		}
		return boxes;
	}
	
	/**
	 *  Gets the text between the given Start Location String and End Location String.
	 * @param start -- Bookmark which specifies starting location
	 * @param end -- Bookmark which specifies ending location
	 * @return String containing the text, or an empty string if either bookmark is empty.
	 */
	public String getTextAtLocation(String start, String end) {
		// A null or empty bookmark returns "" without calling native code.
		if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
			return "";
		}
		Log.i(this, "NATIVE: getTextAtLocationNative() "+Thread.currentThread().getId());
		return getTextAtLocationNative(start, end);
	}
	
	/**
	 * Gets information on a text range described by two Locations.
	 * Ownership of the returned RangeInfo object is transferred to the caller, who must call release() on it when 
	 * no longer in use.  The start and end Locations are still owned by the caller.
	 *
	 * @param start		Start Location of the range.
	 * @param end		End Location of the range.
	 * @return A newly allocated RangeInfo containing information on the specified range.
	 */
	public RangeInfo getRangeInfo(Location start, Location end) {
		Log.i(this, "NATIVE: getRangeInfoNative() "+Thread.currentThread().getId());
		// The start and end handles are only read here. The caller still owns and releases both
		// Locations.
		RangeInfo rangeInfo = new RangeInfo(
				getRangeInfoNative(start.getHandle(), end.getHandle()));
		return rangeInfo;
	}
	
	@Override
	public synchronized RectF getNaturalSize() {
		// float[] left, right, bottom, top
		Log.i(this, "NATIVE: getNaturalSize() "+Thread.currentThread().getId());
		float[] rect = getNaturalSizeNative();
		// Native order is left, right, bottom, top, but RectF takes left, top, right, bottom. The
		// native bottom therefore becomes top, and the native top becomes bottom.
		return new RectF(rect[0], rect [2], rect[1], rect[3]) ;
	}

    public Matrix getNavigationMatrix()
    {
        Matrix matrix = new Matrix();
        Log.i(this, "NATIVE: getNavigationMatrixNative() "+Thread.currentThread().getId());
		float[] rmsdkMatrix = getNavigationMatrixNative();
		float[] transposedMatrix = new float[9];
        // A null array or one not of length 6 leaves the identity matrix.
        if (rmsdkMatrix != null && rmsdkMatrix.length == 6){
            // RMSDK returns a 6-dimensional array representing a 3x2 affine transformation matrix where
            // [0]=a00, [1]=a01, [2]=a10, [3]=a11, [4]=tX, [5]=tY
            // A 2-dimensional transformation matrix is formed as follows
            // a00 a01 tX
            // a10 a11 tY
            // 0   0   1
            // The last row uses homogeneous coordinates with the homogeneous factor set to 1.
            transposedMatrix[0] = rmsdkMatrix[0];
            // Android's Matrix stores values row by row, so each native entry is placed at its
            // row-major slot.
            transposedMatrix[3] = rmsdkMatrix[1];
            transposedMatrix[1] = rmsdkMatrix[2];
            transposedMatrix[4] = rmsdkMatrix[3];
            transposedMatrix[2] = rmsdkMatrix[4];
            transposedMatrix[5] = rmsdkMatrix[5];
            transposedMatrix[6] = 0.0f;
            transposedMatrix[7] = 0.0f;
            transposedMatrix[8] = 1.0f;
            matrix.setValues(transposedMatrix);
        } else {
            Log.w(TAG, "getNavigationMatrix(): RMSDK could not supply a navigation matrix, " +
                    "returning identity matrix to client");
        }
        return matrix;
    }

    public void setNavigationMatrix(Matrix matrix)
    {
        float[] matrixVals = new float[9];
        matrix.getValues(matrixVals);
        // This undoes the mapping in getNavigationMatrix, so a get followed by a set leaves the
        // native matrix unchanged.
        setNavigationMatrixNative(matrixVals[0], matrixVals[3], matrixVals[1],
                                  matrixVals[4], matrixVals[2], matrixVals[5]);
    }

	public boolean getWordBoundary(double x, double y, int contType,
	        long[] startLocations, double[] wordBndsDevice, double[] wordBndsDoc, int pageNum, boolean useSubstance) {
    		Log.i(this, "NATIVE: getWordBoundaryNative() "+Thread.currentThread().getId());
    		return getWordBoundaryNative(x, y, contType, startLocations, wordBndsDevice, wordBndsDoc, pageNum, useSubstance);
	}
	
	// Return activation used during initialisation
	@Override
	public synchronized native String getActivation();
	
	@Override
	public synchronized native void setActivation(String activation);
	
    public native long getContentIteratorNative(long iterPtr);
	
	private static native long getLocationFromBookmarkNative(String locStr);

    private native float [] getNaturalSizeNative();
    
	protected native void setScreen(int w, int h);

	private synchronized native void dumpToc();

	private native String getBookmark();
	public native String getText();
	private synchronized native void goToBookmark(String bookmark);
	private synchronized native int init(String path, String mimeType, double width, double height);
	private synchronized native int init2(String path, String mimeType, double width, double height, String activation, String userKey, String loanToken, Object drmManager);
	protected synchronized native int getPageNumberForScreen();

	protected native void search(String text, int direction);

	private native void enableReFlow();

	private native void disableReFlow();

	public synchronized native int nextScreenWithResult();
	public synchronized native int previousScreenWithResult();

	synchronized native void cleanUp();

	private synchronized native void navigateToPage(int page);

	protected native void navigateToSearch(int idx);
	private synchronized native int isBookmarkInScreen(String bookmark);

	private synchronized native void getCurrentScreenBuffer();

    public native long hitTestNative(double x, double y, int flag);
    public native void getLinkInfo();
	@Override
	public synchronized native void paintCurrentScreen(Bitmap bitmap);
    private native long getRangeInfoNative(long loc1, long loc2);
    private native String getTextAtLocationNative(String loc1, String loc2);
    private native long getStartOfCurrentScreenNative();
    private native long getEndOfCurrentScreenNative();
    private native void setNavigationMatrixNative( float a, float d, float b, float e, float c, float f);
    private native float[] getNavigationMatrixNative();
    private native long getCurrentLocationNative();
    private native long getBeginningLocationNative();
    private native long getEndLocationNative();
    private native boolean getWordBoundaryNative(double x, double y, int contType,
        long[] startLocations, double[] wordBndsDevice, double[] wordBndsDoc, int pageNum, boolean useSubstance);
    
    public native void hidePageNumbers();
    public native void showPageNumbers();
    public synchronized native int getPageCount();
    
    private native int addHighlightNative(String startUri, String endUri);
    private native int addHighlightWithColorNative(String startUri, String endUri, int color);
    private native void removeHighlightNative(int index);
    public static native void setResFolder(String path);

    public native void setMargins(int left, int top, int right, int bottom);

    public synchronized native void setMonochrome(boolean isMonochrome);

    native void cleanSearch();
		
	public int addHighlightWithColor(Document.Highlight highlight, int color) {
		Log.i(this, "NATIVE: addHighlightWithColorNative() "+Thread.currentThread().getId());
		return addHighlightWithColorNative(highlight.startUrl, highlight.endUrl, color);
	}

	public int addHighlight(Document.Highlight highlight) {
		Log.i(this, "NATIVE: addHighlightNative() "+Thread.currentThread().getId());
	    return addHighlightNative(highlight.startUrl, highlight.endUrl);
	}

	public void removeHighlight(int id) {
		Log.i(this, "NATIVE: removeHighlightNative() "+Thread.currentThread().getId());
	    removeHighlightNative(id);
	}
	
}
