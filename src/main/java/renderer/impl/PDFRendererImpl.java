/*
 * Renders PDF documents through RendererImpl, adding page-number bookmarks, page-based search
 * navigation and native scaling. A bookmark is the page number as a decimal string, so
 * getBookmarkForCurrentScreen, navigateToBookmark and isBookmarkWithinCurrentScreen all round-trip
 * through Integer.parseInt. savePosition and restorePosition share currentPage, so a restore
 * returns to the page recorded by the last save.
 */
package renderer.impl;

import de.akquinet.android.androlog.Log;

import java.io.File;

import renderer.service.PDFRenderer;
import renderer.service.Renderer;

final class PDFRendererImpl extends RendererImpl implements PDFRenderer {

	/**
	 * Page recorded by savePosition; it stays 0 until the first save.
	 */
	private int currentPage = 0;
	private final File m_cache;

	PDFRendererImpl(final File cache,
					final File file,
					final double screenWidth,
					final double screenHeigth,
					final String activation,
					final String userkey,
					final String deviceId,
					final DRMManagerImpl drmManager) {
		super(file,
				MimeType.PDF,
				screenWidth,
				screenHeigth,
				activation,
				userkey,
				deviceId,
				drmManager);
		m_cache = cache;
	}

    @Override
    public synchronized void setScaling(double scale){
        Log.d(this, "Setting scale to " + scale + "...");
        this.scale = scale;
        setScale(scale);
    }

	@Override
	protected final int getWidth(){
		return getNaturalWidth();
	}

	@Override
	protected final int getHeight(){
		return getNaturalHeight();
	}

    @Override
    public void navigateToSearchResult(int index) {
        // Linear scan where the first result with a matching index wins; an unknown index leaves
        // the position unchanged.
        for ( SearchResult res: searchResults ) {
            if (res.index == index) {
                Log.d("Navigating to PDF search result on page " + res.page + "...");
                navigateToPageNumber(res.page);
                break;
            }
        }
    }

    @Override
    public String getBookmarkForCurrentScreen(){
        // For example, page 12 yields the bookmark "12".
        return "" + getCurrentPageNumber();
    }

	@Override
	protected void savePosition() {
		currentPage = getPageNumberForScreen();
	}

	@Override
	protected void restorePosition() {
		navigateToPageNumber(currentPage);
	}

	@Override
	protected void doSearch (final String text) {
		search (text, 0);
	}

        @Override
        public void navigateToBookmark(String bookmark) {
            // A bookmark that is not a plain integer, such as "12a", is ignored and the position
            // stays as it was.
            try {
                int page = Integer.parseInt(bookmark);
                navigateToPageNumber(page);
            } catch (NumberFormatException ex) {
                // nothing to do
            }
            
        }

        @Override
        public boolean isBookmarkWithinCurrentScreen(String bookmark) {
            // A non-numeric bookmark counts as outside the current screen.
            try {
                int page = Integer.parseInt(bookmark);
                return (page == getCurrentPageNumber());
            } catch (NumberFormatException ex) {
                return false;
            }
        }

	// Native interface ///////////////////////////////////////////////////////

    private synchronized native void writePNG(final String aName);

	public synchronized native int getNaturalWidth();
	public synchronized native int getNaturalHeight();

        @Override
        public synchronized native int getBookmarkPage(final String bookmark);

    protected native void setScale(final double scale);

}
