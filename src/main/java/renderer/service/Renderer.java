package renderer.service;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.brilatec.android.reader.util.textselection.ContentIterator;
import com.brilatec.android.reader.util.textselection.Location;
import com.brilatec.android.reader.util.textselection.TextRange;
import com.brilatec.entities.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Common interface for EPUB and PDF 
 */
public interface Renderer {

	/**
	 * Document length classes by number of screens: one, two, or three and more.
	 */
	public static final int ONE_SCREEN_DOCUMENT = 1;
	public static final int TWO_SCREENS_DOCUMENT = 2;
	public static final int THREE_OR_MORE_SCREENS_DOCUMENT = 3;

    /**
     * toString returns the MIME type string of each kind, e.g. PDF gives application/pdf.
     */
    public enum MimeType {
        PDF {
            public String toString() {
                return "application/pdf";
            }
        },
        EPUB {
            public String toString() {
                return "application/epub+zip";
            }
        },
        ACSM {
            public String toString() {
                return "application/vnd.adobe.adept+xml";
            }
        },
        ACSMNOXML
        {
            public String toString()
            {
                return "application/vnd.adobe.adept";
            }
        },
        NONE
        {
            public String toString()
            {
                return "";
            }
        }
    }

    /**
     * @param pageWidth
     * @param pageHeight
     */
    public void setScreenSize(final int pageWidth,
                              final int pageHeight);

    public void shutdown ();

    public String getCurrentScreenText();

    public ArrayList<RectF> getTextBoxes(String textStart, String textEnd, boolean useOCR);

    public ArrayList<RectF> getTextBoxes(final TextRange range,
                                         final boolean useOCR);

    public Location getLocationFromBookmark(String bookmark)
            throws Exception;

    public ContentIterator getContentIterator(Location location);

    public MimeType getMimeType();

    public boolean isReflowModeEnabled();

    public void setMonochrome(boolean mono);

    public void setNightMode(boolean night);

    public String getActivation();

    public void disableReflowMode();
    public void enableReflowMode();

    /* methods for page navigation */
    void navigateToBookmark(String bookmark);

    void navigateToPageNumber(int page);

    void navigateToSearchResult(int index);

    int getCurrentPageNumber();

    int getPageCount();

    /**
     * get a textual bookmark for the current screen
     */
    String getBookmarkForCurrentScreen();

    boolean isBookmarkWithinCurrentScreen(String bookmark);

    public String getStartOfCurrentScreen();

    public String getEndOfCurrentScreen();

    public String getTextAtLocation(final String startBookmark,
            final String endBookmark);

    public Bitmap getCurrentScreen(boolean crop);

    public void setActivation(String activation);

    /**
     * return a toc list
     */
    List<TocEntry> getToc();
    List<SearchResult> searchForToc(String text);

    public interface SearchResultListener {
        /**
         * invoked when a new search result has been found.Be aware: this method can be
         * called using a background thread!
         * Be also aware that multiple invocation of this and other callback methods can
         * be called in the same period of time. 
         */
        public void onSearchResult(SearchResult result);
    }
    
    /**
     * search for a text and keep track of results in a list.
     * the caller shuld use the getSearchResults method to access
     * the results.
     */
    public void searchFor(String text);
    
    /**
     * same functionality of {@link #searchFor(String)}, reporting each result to the listener.
     */
    public void searchFor(String text, SearchResultListener listener);
    
    /**
     * retrieve the collected information during the LAST search action.
     * Clients should use getSearchResults() method to iterate over
     * the result and use navigateToSearchResult to navigate to the selected result.
     * This call is not represented the whole search results list
     * because it could be not filled when the searchFor('xxxxx')
     * was run by a secondary thread.
     * @return the static list of searched results
     */
    public List<SearchResult> getSearchResults();
    
    public void interruptCurrentSearch();

	public void cacheScreens();

	public void replaceCachedScreen(int screenNum, Bitmap bmp);

   public boolean isNextScreenAvailable();

    public boolean isPreviousScreenAvailable();

	public boolean moveToNextScreen();

	public boolean moveToPreviousScreen();
	
	public int getScreensNumber();

    public void paintCurrentScreen (Bitmap b);

    public Bitmap getCachedScreen(int index);

    public void setMargins(int topMarginPixel, int bottomMarginPixel,
			int leftMarginPixel, int rightMarginPixel);
	
	public int addHighlight (Document.Highlight hl);
	public int addHighlightWithColor (Document.Highlight hl, int color);
	public void removeHighlight(int hid);
	
	public void startGrabbingLinksForScreen();
	public List<InBookLink> getLinksForScreen ();
	public void getLinkInfo();
	public void linkInfoCallback(int xi, double x, double y, double xm, double ym, String target);
    public String getStringAtCoordinates (double x, double y, int screenIndex);
	public class InBookLink {
		public double x = 0.0;
		public double y = 0.0;
		public double xm = 0.0;
		public double ym = 0.0;
		public final String target;
		public InBookLink(double x, double y, double xm,
				double ym, final String target, int page) {
			super();			
			this.x = x;
			this.y = y;
			this.xm = xm;
			this.ym = ym;
			this.target = target;
			this.page = page;
		}
                public final int page;
		/**
		 * Adds the offsets to all four coordinates, then divides each by qualityFactor and rounds.
		 * For example, y = 100, dy = 20 and qualityFactor 2 give 60. Note that dy comes before dx.
		 * Each call shifts and scales again, so apply it once per link. A qualityFactor of zero
		 * gives huge values, not an exception.
		 */
		public void adjustCoordinates(int dy, int dx, float qualityFactor) {
		  y += dy; ym += dy;
		  x += dx; xm += dx;
		  
		  y = Math.round(y/qualityFactor);
		  ym = Math.round(ym/qualityFactor);		
		  x = Math.round(x/qualityFactor);
		  xm = Math.round(xm/qualityFactor);
		}
	}
	

	public class SearchResult {
		public final int index; 
		public final String contextSentence;
		public final int page;
		/**
		 * toc is the only mutable field, filled in after construction through setToc.
		 */
		private TocEntry toc;
		/**
		 * index is the value that navigateToSearchResult matches on.
		 */
		public SearchResult(int index, String contextSentence, int page) {
			super();
			this.index = index;
			// Newlines become spaces and each pair of spaces is merged once, so "a\n\nb" becomes
			// "a b", while longer runs of spaces are only halved. contextSentence must not be
			// null.
			this.contextSentence = contextSentence.replace("\n", " ").replace("  "," ").trim();
			this.page = page;
		}
		public void setToc(TocEntry toc) {
			this.toc = toc;
		}
		public TocEntry getToc() {
			return toc;
		}
	}
	
	public class TocEntry {
		public final int level;
		public final String name;
		public final String bookmark;
		public final int pageNumber;
		public TocEntry(int level, String name, String bookmark, int page) {
			super();
			this.level = level;
			// The name is trimmed, and a null name stays null.
			if (name != null) {
				this.name = name.trim();
			} else {
				this.name = null;
			}
			this.bookmark = bookmark;
			this.pageNumber = page;
		}
		/**
		 * The format is level-name-bookmark-page, e.g. 1-Intro-abc-5. Null parts print as null.
		 */
		@Override
		public String toString() {
			return level+"-"+name+"-"+bookmark+"-"+pageNumber;
		}
		
	}

	public void clearSearch();

	public void showPageNumbers();

	public void hidePageNumbers();

	/**
	 * @return Null if screen was already cached.
	 */
	public Bitmap checkAndScaleDownLargeCachedScreen(final int screenIndex);

	/**
	 * @return False if screen was already cached.
	 */
	public boolean wasScreenScaledDown(final int screenIndex);
	
	public RectF getNaturalSize();
	
	public boolean invertCurrentScreen();
	
}
