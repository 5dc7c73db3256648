package com.brilatec.android.beagle;

public final class BeagleConfig {
	
	public final static int PAGE_WIDTH = 600;
	public final static int PAGE_HEIGHT = 800;
	
	public final static boolean CONNECTION_SECURITY = false;
	
	/** Cover bitmaps whose scaled height is below this value are centered
	  * vertically in the cover area. */
	public final static int COVER_PAGE_MIN_HEIGHT = 480;
	
	/** Largest height for a scaled cover page bitmap; taller covers are
	  * scaled down to this height. */
	public final static int COVER_PAGE_MAX_HEIGHT = 560;
	public final static int COVER_PAGE_FRAME_WIDTH = 324;
	
	public final static int COVER_PAGE_MAX_WIDTH = 320;
	public final static int COVER_PAGE_TEXT_MAX_WIDTH = 560;
	public final static int COVER_PAGE_TEXT_MAX_HEIGHT = 36;
	public final static String COVER_PAGE_TITLE_FONT = "beagle/fonts/DroidSans-Bold.ttf";
	public final static String COVER_PAGE_AUTHOR_FONT = "beagle/fonts/DroidSans.ttf";
	public final static float COVER_PAGE_TEXT_SIZE = 32.f;
	public final static int COVER_PAGE_TEXT_COLOR = 0xff000000;
	public final static String COVER_PAGE_FRAME = "beagle/graphics/coverpage_frame.png";
	public final static int COVER_PAGE_FRAME_COLOR = 0xff000000;
	public final static int COVER_PAGE_FRAME_POS_X = 138;
	public final static int COVER_PAGE_FRAME_POS_Y = 120;
	public final static int COVER_PAGE_POS_X = 140;
	public final static int COVER_PAGE_POS_Y = 122;
	public final static int COVER_PAGE_LINE1_POS_X = 300;
	public final static int COVER_PAGE_LINE1_POS_Y = 644;
	public final static int COVER_PAGE_LINE2_POS_X = 300;
	public final static int COVER_PAGE_LINE2_POS_Y = 684;
	public final static int COVER_PAGE_LINE3_POS_X = 300;
	public final static int COVER_PAGE_LINE3_POS_Y = 724;

	/** Height of a book page bitmap when a progress bar is drawn below it.
	  * Bitmaps of other sizes are scaled to this height. */
	public final static int BOOK_PAGE_MAX_HEIGHT = 790;
	
	/** Height of the progress bar at the bottom of book pages. */
	public final static int BOOK_PAGE_BAR_WIDTH = 10;

	/** Background color of the progress bar. */
	public final static int BOOK_PAGE_BACK_COLOR = 0xffcccccc;

	/** Color of the filled part of the progress bar. */
	public final static int BOOK_PAGE_BAR_COLOR = 0xff000000;

	public final static int BOOK_PAGE_LINE_WIDTH = 0;
	public final static int BOOK_PAGE_LINE_COLOR = 0xff000000;
}
