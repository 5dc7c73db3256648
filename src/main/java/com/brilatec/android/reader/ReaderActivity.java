package com.brilatec.android.reader;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.TxtrBaseDialogFragment;
import com.brilatec.android.adobe.AdobeDocumentsReader;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.base.FingerPrintUtil;
import com.brilatec.android.controller.ReaderContextMenuController;
import com.brilatec.android.reader.util.TooltipsHelper;
import com.brilatec.android.reader.util.textselection.ContentIterator;
import com.brilatec.android.reader.util.textselection.ContentIteratorFlags;
import com.brilatec.android.reader.util.textselection.HitTestFlags;
import com.brilatec.android.reader.util.textselection.Location;
import com.brilatec.android.reader.util.textselection.LongTouchDetector;
import com.brilatec.android.reader.util.textselection.TextRange;
import com.brilatec.android.renderer.DRMManager;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.renderer.ScreenRotation;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.ui.EditNoteDialogs;
import com.brilatec.android.ui.TextSelectionView;
import com.brilatec.android.ui.TxtrPagerAdapter;
import com.brilatec.android.ui.TxtrViewPager;
import com.brilatec.android.ui.animations.BookmarkAnimations;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.FilteringUtils;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.BookmarkUtils;
import com.brilatec.connector.impl.StreamUtils;
import com.brilatec.connector.impl.TxtrDocument;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererFactory;
import renderer.service.DRMExceptionHelper;
import renderer.service.Renderer;

@TargetApi(14)
public abstract class ReaderActivity extends TxtrActivity {

	/**
	 * Log tag used by the selection, login-dialog and upload code; the gesture listener defines
	 * its own.
	 */
	private static final String TAG = "Touch";

	/**
	 * Length in milliseconds of every fade used by toggleControls and toggleAppearanceBar.
	 */
	private static final int CONTROLS_ANIMATION_DURATION = 250;

	/**
	 * Pixel fallback passed to getDimensionPixelSize when a page margin entry holds no usable
	 * dimension.
	 */
	private static final int DEFAULT_MARGIN = 20;

	/**
	 * Request codes matched in onActivityResult and onFragmentResult to tell the returning screens
	 * apart.
	 */
	private static final int REQUEST_CODE_CHECKOUT_FROM_PREVIEW = 19917;
	private static final int REQUEST_CODE_SHOW_BOOK_INFO = 19918;
	private static final int REQUEST_CODE_SHOW_BOOKMARKS_LIST = 19919;
	private static final int REQUEST_CODE_SHOW_TABLEOFCONTENTS = 19920;
	public static final int REQUEST_EDIT_NOTE = 19916;
	
	/**
	 * Bounds for currentFontSizeIndex; initReaderControls and setStateZoomButtons disable the
	 * matching font button once an end is reached.
	 */
	protected static final int FONT_SIZE_INDEX_MIN = 0;
	protected static final int FONT_SIZE_INDEX_MAX = 6;

	/**
	 * Lower bounds for the rendered page size in portrait; initRenderingDimension swaps the two
	 * for landscape.
	 */
	private static final int MIN_WIDTH = 240;
	private static final int MIN_HEIGHT = 320;
	/**
	 * Scale handed to prepareRenderer and returned by getScaleForResolution when no threshold
	 * matches.
	 */
	protected static final float RESOLUTION_FACTOR = 1;
	
	/**
	 * Horizontal page margins indexed by currentMarginIdx; recycled in onDestroy, so it must not
	 * be read after that.
	 */
	public TypedArray pageMargins;
	protected TypedArray fontSizeArray;

	protected TxtrPagerAdapter mPagerAdapter;

	/**
	 * Stays true until continueOnReady finishes the first setup; onPause skips saving the position
	 * and state while it is set.
	 */
	private boolean initializing = true;
	/**
	 * Cleared when DRM or renderer setup fails; continueOnReady then skips building the reader UI.
	 */
	protected boolean continueInitialization = true;
	// initial size index in list: 2
	protected int currentFontSizeIndex = 2;
	/**
	 * Default replaced in onCreate from a dimension resource; used as the fixed top and bottom
	 * margin in every setMargins call.
	 */
	protected int margin_top_bottom = 35;
	/**
	 * Size the renderer draws at, recomputed by initRenderingDimension; also bounds the context
	 * menu rectangle.
	 */
	protected int renderedImageWidth = MIN_WIDTH;
	protected int renderedImageHeight = MIN_HEIGHT;
	protected boolean landscapeMode = false;

	/**
	 * Last opened document URL; initialize compares the new URL to it to decide whether the ids
	 * must be replaced.
	 */
	protected String documentUrl;
	protected String documentId;
	protected boolean m_isPreview;
	protected boolean externalDocument;

	protected ImageView bookmarkIndicatorImage;
	protected ViewGroup rootView;
	protected View readerControls;
	protected FrameLayout alpha;
	protected View appearanceBar;
	protected LinearLayout readingPosition;
	protected TxtrViewPager mViewPager;
	/**
	 * Shared full-size, centred layout params used whenever the selection overlay is attached to a
	 * page frame.
	 */
	private static final FrameLayout.LayoutParams mPageLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	private SeekBar slider;
	protected TextView chapterText;
	protected TextView title;
	private ProgressBar miniProgressBar;
	protected TextView percentage;
	private ImageView imageViewAppearance; // "Aa" icon
	private ImageView imageViewSearch;
	private ImageView imageViewInfo;
	private ImageView imageViewBookMarks;
	private ImageView imageViewTableOfContents;
	private ImageView imageViewBack;
	private TextView currentPageNumberText;
	public  View buttonIncreaseFontSize;
	public  View buttonDecreaseFontSize;
	public  View buttonIncreaseMargin;
	public  View buttonDecreaseMargin;
	private CheckBox buttonNightMode;
	private CheckBox buttonRotationLock;
	private SeekBar brightnessSlider;
	private ImageView UploadButton;
	private View chapterBar;
	private View navigationBar;
	private View topBar;
	private PowerManager.WakeLock wakeLock;
	protected RendererConstants.ColorMode currentColorMode;
	/**
	 * Percent handed to UpdateLastReadPageBookmarkAsyncTask's constructor and read back in its
	 * background step.
	 */
	private int mProgress;
	
	/** Index of page margin in page margin array. **/
	public int currentMarginIdx;

	/** Previous last read page, which is gotten based on local data. */
	private String localLastPosEntry;
	/** Target of the in-book link that was tapped. */
	private String linkTarget;

	/**
	 * Chapter names in table-of-contents order, paired with tocEntries (name to entry); both
	 * filled by initializeTableOfContents and read by getEntryForPage. Entries sharing a name keep
	 * only the last one in the map.
	 */
	private List<String> tocEntryList = new ArrayList<String>();
	private Map<String, Renderer.TocEntry> tocEntries = new HashMap<String, Renderer.TocEntry>();
	/**
	 * Set from the rotation-lock setting in restoreSettings and to the new Configuration
	 * orientation in onConfigurationChanged; initReaderControls ticks the lock box when it is not
	 * UNSPECIFIED.
	 */
	private int currentScreenOrientation;
	/**
	 * Guards toggleControls and onSearchRequested against starting a new fade while one is still
	 * running.
	 */
	private boolean appearanceBarAnimationInProgress = false;

	private Button buttonCheckout;

	/**
	 * Number of cached screens and therefore of pager pages; every repaint loop runs over this
	 * count.
	 */
	protected int mScreensNumber;
	private Locale currentLocale;

	protected DRMManagerImpl m_drmManagerImpl;
	/**
	 * Renderer cached by initializeTextSelection; the selection methods use it instead of
	 * getRenderer.
	 */
	private Renderer mRenderer;
	private EditNoteDialogs editNoteDialogs;
	protected String appName;
	/**
	 * Non-null while a reloadScreen task runs; a further reloadScreen call then only sets
	 * restartReloadScreen.
	 */
	private AsyncTask<Void, Void, Void> refreshAsyncTask;
	/**
	 * Set in onConfigurationChanged for non-EPUB formats during a page move;
	 * onPageTransitionFinished consumes it and calls reload.
	 */
	private boolean reloadAfterPageTransition;
	protected ReaderContextMenuController mContextMenuController;

	/**
	 * Volatile because it is set in the reload task's callbacks and read from listeners, keys and
	 * page moves; true blocks new moves, margin changes and night-mode switches.
	 */
	protected volatile boolean pageCalculationInProgress = false;
	protected boolean preventPageFlipIfSameBookmark = true;
	/**
	 * Page frame of the pager item currently shown; the selection overlay and both handles are
	 * attached to it.
	 */
	protected FrameLayout mCurrentPageView;
	/**
	 * Set when reloadScreen is called while a refresh runs, so the finishing task starts exactly
	 * one more refresh.
	 */
	protected boolean restartReloadScreen = false; // restart reload screen if needed
	private File cacheDir;

	private ReaderActivity self;
	protected View.OnTouchListener mViewPagerOnTouchListener;
	protected TxtrViewPager.OnSingleTapActionRunnable mOnSingleTapAction;
	/**
	 * When true, reloadScreen jumps to the stored "last.position" and rebuilds the selection
	 * overlay instead of saving the position.
	 */
	protected boolean isOrientationChanging = false;

	protected TextSelectionView mTextSelectionView = null;
	protected ImageView mTextSelectionHandleLeft;
	protected ImageView mTextSelectionHandleRight;
	/**
	 * Current selection range; mInitialSelectedText is the word picked by the long press, which
	 * drag extension grows from.
	 */
	private TextRange mSelectedText = null;
	private TextRange mInitialSelectedText = null;
	/**
	 * Highlight hit by the last single tap; onFragmentResult and the delete dialog listener act on
	 * it, and every tap resets it first.
	 */
	private Document.Highlight tappedHighlight;
	/**
	 * Fixed ends of the selection while a handle is dragged; the moved handle extends away from
	 * the opposite anchor.
	 */
	private String mAnchorStart = null;
	private String mAnchorEnd = null;
	Boolean mLeftHandleTouched = false;
	Boolean mRightHandleTouched = false;
	/**
	 * mHighlightIndices holds highlight hashes in the same order as the renderer's highlight
	 * slots, so the position of a hash is the index passed to removeHighlight.
	 */
	List<Document.Highlight> mHighlightsList = new ArrayList<Document.Highlight>();
	List<String> mHighlightIndices = new ArrayList<String>();
	/**
	 * Toggles on each tap of selected text so the context menu opens on one tap and the next tap
	 * only resets the flag.
	 */
	Boolean mIsContextMenuShownForTextSelection = false;
	protected UpdateLastReadPageBookmarkAsyncTask mUpdateLastReadPageBookmarkAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resources are read before super.onCreate; margin_top_bottom replaces the field default
        // here.
        margin_top_bottom = getResources().getDimensionPixelSize(R.dimen.reader_activity_margin_top_bottom);
        pageMargins = getResources().obtainTypedArray(R.array.reader_activity_page_margins);
        // Renderer font sizes array
        fontSizeArray = getResources().obtainTypedArray(R.array.reader_activity_epub_font_size_array);
        super.onCreate(savedInstanceState);
        appName = getString(R.string.app_name);
        hideStatusBar();

        // Views are looked up right after the layout is set; restoreSettings at the end of
        // onCreate colours several of them, so it must stay after these lookups.
        setContentView(R.layout.renderer_epub_pdf);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mViewPager = (TxtrViewPager) findViewById(R.id.viewPager);
        rootView = (ViewGroup) findViewById(R.id.rootView);
        readerControls = findViewById(R.id.readerControls);
        appearanceBar = findViewById(R.id.appearanceBar);
        slider = (SeekBar) findViewById(R.id.navigationSlider);
        currentPageNumberText = (TextView) findViewById(R.id.navigationPageNumber);
        topBar = findViewById(R.id.topBar);
        chapterBar = findViewById(R.id.chapterBar);
        navigationBar = findViewById(R.id.navigationBar);
        readingPosition = (LinearLayout) findViewById(R.id.renderer_epub_readingPosition);
        title = (TextView) findViewById(R.id.navigationTocEntry);
        chapterText = (TextView) findViewById(R.id.chapterText);
        percentage = (TextView) findViewById(R.id.navigationTocEntry2);
        miniProgressBar = (ProgressBar) findViewById(R.id.miniProgressBar);
        imageViewAppearance = (ImageView) findViewById(R.id.appearanceImage);
        imageViewSearch = (ImageView) findViewById(R.id.searchImage);
        imageViewInfo = (ImageView) findViewById(R.id.infoImage);
        imageViewBookMarks = (ImageView) findViewById(R.id.bookMarksImage);
        imageViewTableOfContents = (ImageView) findViewById(R.id.tableOfContentsImage);
        imageViewBack = (ImageView) findViewById(R.id.buttonBack);
        brightnessSlider = (SeekBar) findViewById(R.id.brightnessSlider);

        Log.init(this);
        cacheDir = getCacheDir();
        self = this;

        // Finishes any other open reader activities and registers this one, so only one reader
        // stays alive.
        finishOtherRenderers();

        // Full wake lock held between onResume and onPause, but only when the display-timeout
        // setting is off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "rendererWakeLock");

        // Initial orientation from the screen-rotation setting; restoreSettings may override it
        // with a stored rotation lock.
        setRequestedOrientation(ScreenRotation.getOrientation(Settings.getInstance(this).getScreenRotation()));

        // Saved state wins over the intent so a recreated activity reopens the same document and
        // preview flag.
        if (savedInstanceState != null) {
            documentId = savedInstanceState.getString("com.brilatec.renderer.id");
            m_isPreview = savedInstanceState.getBoolean("com.brilatec.renderer.ispreview");
        } else {
            documentId = getIntent().getStringExtra("com.brilatec.renderer.id");
            m_isPreview = getIntent().getBooleanExtra("com.brilatec.renderer.ispreview", false);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMode = true;
        }

        // Splits the pager width into equal vertical columns; a tap in the previous or next column
        // range turns the page, otherwise it toggles the controls. With 1080 px and 5 divisions
        // each column is 216 px, so a previous zone of divisions 0 to 1 accepts only 0 < x < 216.
        mOnSingleTapAction = new TxtrViewPager.OnSingleTapActionRunnable() {
            final int screenVerticalDivisionsNumber = getResources().getInteger(
                    R.integer.epub_screen_vertical_divisions_number);
            final int previousScreenZoneVerticalDivStart = getResources().getInteger(
                    R.integer.epub_previous_screen_zone_vertical_division_start);
            final int previousScreenZoneVerticalDivEnd = getResources().getInteger(
                    R.integer.epub_previous_screen_zone_vertical_division_end);
            final int nextScreenZoneVerticalDivStart = getResources().getInteger(
                    R.integer.epub_next_screen_zone_vertical_division_start);
            final int nextScreenZoneVerticalDivEnd = getResources().getInteger(
                    R.integer.epub_next_screen_zone_vertical_division_end);

            @Override
            public void process(MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int screenWidth = mViewPager.getWidth();
                // Integer division, so leftover pixels at the right edge fall outside every column
                // range.
                int screenVerticalDivisionWidth = screenWidth / screenVerticalDivisionsNumber;
                tappedHighlight = null;
                // If text selection is active perform it
                if (getSelectedText() != null) {
                    ArrayList<RectF> rects = getRenderer().getTextBoxes(getSelectedText(), false);
                    boolean selectedTextWasTapped = false;
                    for (RectF rect : rects) {
                        if (rect.contains(x, y)) {
                            selectedTextWasTapped = true;
                            break;
                        }
                    }
                    // If selected text was tapped perform context menu
                    if (selectedTextWasTapped) {
                        // If text selection was triggered in this iteration (or earlier)
                        if (mIsContextMenuShownForTextSelection) {
                            mIsContextMenuShownForTextSelection = false;
                        } else {
                            mContextMenuController.showReaderContextMenuForSelectedText(mViewPager.getChildFromAdapter(mViewPager.getCurrentItem()),
                                    calculateContextMenuPosition(),
                                    getRenderer().getTextAtLocation(mSelectedText.getStartLocation(), mSelectedText.getEndLocation()),
                                    false);
                            mIsContextMenuShownForTextSelection = true;
                        }
                    } else {
                        // Tapping outside the selected text discards the selection and hides its
                        // overlay and handles.
                        setSelectedText(null);
                        updateTextSelectionUI();
                    }
                }
                // If no text selection is performed check if highlighted text was tapped,
                // perform actions if yes
                else {
                    RectF tappedRect = null;
                    boolean highlightedTextWasTapped = false;
                    // The break only leaves the inner loop, so when boxes of several highlights
                    // contain the point the last one in mHighlightsList wins.
                    for (Document.Highlight highlight1 : mHighlightsList) {
                        ArrayList<RectF> rects = getRenderer().getTextBoxes(highlight1.startUrl, highlight1.endUrl, false);
                        for (RectF rect : rects) {
                            if (rect.contains(x, y)) { //if tap fell within the bounds of highlighted text
                                highlightedTextWasTapped = true;
                                tappedHighlight = highlight1;
                                tappedRect = rect;
                                break;
                            }
                        }
                    }
                    if (highlightedTextWasTapped) {
                        mContextMenuController.showReaderContextMenuForHighlightedText(mViewPager.getChildFromAdapter(mViewPager.getCurrentItem()),
                                tappedRect,
                                tappedHighlight);
                    }
                    // Process previous screen tap
                    else if ((motionEvent.getX() > (previousScreenZoneVerticalDivStart * screenVerticalDivisionWidth)) &&
                            (motionEvent.getX() < (previousScreenZoneVerticalDivEnd * screenVerticalDivisionWidth))) {
                        // The pager has slots 0 to 2 with 1 as the centre; a previous tap steps
                        // one slot left, and on slot 0 nothing happens. The page listener then
                        // moves the renderer once scrolling settles.
                        if (mViewPager.getCurrentItem() == 1) {
                            mViewPager.setCurrentItem(0, true);
                        } else if (mViewPager.getCurrentItem() == 2) {
                            mViewPager.setCurrentItem(1, true);
                        }
                    }
                    // Process next screen tap
                    else if ((motionEvent.getX() > (nextScreenZoneVerticalDivStart * screenVerticalDivisionWidth)) &&
                            (motionEvent.getX() < (nextScreenZoneVerticalDivEnd * screenVerticalDivisionWidth))) {
                        // Mirrors the previous-screen case: one slot right, nothing on slot 2.
                        if (mViewPager.getCurrentItem() == 1) {
                            mViewPager.setCurrentItem(2, true);
                        } else if (mViewPager.getCurrentItem() == 0) {
                            mViewPager.setCurrentItem(1, true);
                        }
                    }
                    // Toggle reader controls
                    else {
                        toggleControls();
                    }
                }
            }
        };

        mViewPager.setOnSingleTapAction(mOnSingleTapAction);

        // Gesture handling for text selection
        TxtrGestureListener mGestureListener = new TxtrGestureListener();
        final GestureDetector gestureDetector = new GestureDetector(context, mGestureListener);

        final LongTouchDetector longTouchDetector = new LongTouchDetector(context, mGestureListener);
        // The pager reports long presses through this runnable, which hands them to
        // LongTouchDetector to start word selection.
        TxtrViewPager.OnLongPressActionRunnable onLongPressActionListener = new TxtrViewPager.OnLongPressActionRunnable() {
            @Override
            public void process(MotionEvent motionEvent) {
                longTouchDetector.onLongPressTriggered(motionEvent);
            }
        };

        mViewPager.setOnLongPressAction(onLongPressActionListener);

        // With a selection present, touches near a handle drag that end of the selection; without
        // one, two-finger spreads change the font size. Events not consumed here go to both
        // gesture detectors.
        mViewPagerOnTouchListener = new View.OnTouchListener() {

            // Records on which side of the fixed anchor the dragged character landed, for
            // committing the anchors on ACTION_UP.
            private final int POS_NONE = -1;
            private final int POS_BEFORE_ANCHOR = 1;
            private final int POS_AFTER_ANCHOR = 2;
            private int position = POS_NONE;
            // Pinch thresholds in pixels: with a start distance of 200, moving past 250 zooms in
            // and below 150 zooms out; a start of 50 or less is ignored.
            float initialDistance = 0F;
            float finalDistance = 0F;
            final int difference = 50;
            private TextRange selectedCharacter;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // ACTION_MASK drops the pointer index so multi-touch codes compare correctly.
                int actionCode = action & MotionEvent.ACTION_MASK;
                if (mSelectedText != null) {
                    switch (actionCode) {
                        case MotionEvent.ACTION_DOWN: {
                            // Hit test against the left handle's translated position and measured
                            // size with strict bounds; a hit switches the pager into selection
                            // mode and consumes the event.
                            if (motionEvent.getX() > ViewHelper.getX(mTextSelectionHandleLeft) && motionEvent.getX() < ViewHelper.getX(mTextSelectionHandleLeft) + mTextSelectionHandleLeft.getMeasuredWidth() && motionEvent.getY() > ViewHelper.getY(mTextSelectionHandleLeft) && motionEvent.getY() < ViewHelper.getY(mTextSelectionHandleLeft) + mTextSelectionHandleLeft.getMeasuredHeight()) { //left handle
                                mLeftHandleTouched = true;
                                mViewPager.setTextSelectionModeActivated(true);
                                return true;
                            }
                            if (motionEvent.getX() > ViewHelper.getX(mTextSelectionHandleRight) && motionEvent.getX() < ViewHelper.getX(mTextSelectionHandleRight) + mTextSelectionHandleRight.getMeasuredWidth() && motionEvent.getY() > ViewHelper.getY(mTextSelectionHandleRight) && motionEvent.getY() < ViewHelper.getY(mTextSelectionHandleRight) + mTextSelectionHandleRight.getMeasuredHeight()) { //right handle
                                mRightHandleTouched = true;
                                mViewPager.setTextSelectionModeActivated(true);
                                return true;
                            }
                            break;
                        }
                        // Commits the anchors for the next drag. A left handle dragged past the
                        // end anchor flips the range: the old end becomes the start and the
                        // dragged character's end becomes the new end.
                        case MotionEvent.ACTION_UP: {
                            if (mLeftHandleTouched || mRightHandleTouched) {
                                if (mLeftHandleTouched) {
                                    switch (position) {
                                        case POS_AFTER_ANCHOR: {
                                            mAnchorStart = mAnchorEnd;
                                            mAnchorEnd = selectedCharacter.getEndLocation();
                                            break;
                                        }
                                        case POS_BEFORE_ANCHOR: {
                                            mAnchorStart = selectedCharacter.getStartLocation();
                                            break;
                                        }
                                    }
                                } else if (mRightHandleTouched) {
                                    switch (position) {
                                        case POS_AFTER_ANCHOR: {
                                            mAnchorEnd = selectedCharacter.getEndLocation();
                                            break;
                                        }
                                        case POS_BEFORE_ANCHOR: {
                                            mAnchorEnd = mAnchorStart;
                                            mAnchorStart = selectedCharacter.getStartLocation();
                                            break;
                                        }
                                    }
                                }
                                // Resetting position and both flags here means the next
                                // ACTION_DOWN must hit a handle again to resume dragging.
                                position = POS_NONE;
                                mLeftHandleTouched = false;
                                mRightHandleTouched = false;
                                mViewPager.setTextSelectionModeActivated(false);
                                completeTextSelection();
                                updateTextSelectionUI();
                                return true;
                            }
                            break;
                        }
                        // The dragged end is compared with the opposite anchor. The probe point is
                        // moved up by three quarters of the handle height and then half a line
                        // height, e.g. an 80 px handle and a 40 px line shift it up 80 px, so the
                        // character above the fingertip is picked.
                        case MotionEvent.ACTION_MOVE: {
                            String anchor = "";
                            float y = motionEvent.getY();
                            float x = motionEvent.getX();
                            if (mLeftHandleTouched) {
                                anchor = mAnchorEnd;
                                y -= mTextSelectionHandleLeft.getMeasuredHeight() * 3 / 4;
                            } else if (mRightHandleTouched) {
                                anchor = mAnchorStart;
                                y -= mTextSelectionHandleRight.getMeasuredHeight() * 3 / 4;
                            }
                            TextRange initWord = getInitialSelectedText();
                            // Line height comes from the first text box of the long-pressed word.
                            RectF rect = getRenderer().getTextBoxes(initWord, false).get(0);
                            y -= rect.height() / 2; // aim at the middle of the glyphs above the finger
                            if (initWord != null) {
                                TextRange character = getSingleCharacter(x, y);
                                if (character != null) {
                                    String characterStart = character.getStartLocation();
                                    String characterEnd = character.getEndLocation();
                                    // A character before the anchor gives [character start,
                                    // anchor], one after gives [anchor, character end]; a
                                    // character overlapping the anchor leaves the selection and
                                    // position unchanged.
                                    if (Location.compareLocations(characterStart, anchor) < 0) {
                                        setSelectedText(new TextRange(characterStart, anchor));
                                        position = POS_BEFORE_ANCHOR;
                                    } else if (Location.compareLocations(anchor, characterEnd) < 0) {
                                        setSelectedText(new TextRange(anchor, characterEnd));
                                        position = POS_AFTER_ANCHOR;
                                    }
                                    selectedCharacter = character;
                                    updateTextSelectionUI();
                                    mTextSelectionView.invalidate();
                                    return true;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Without a selection only pinch gestures are handled here.
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_POINTER_DOWN: {
                            // Start distance of the second finger; getDistanceBetweenTwoPointers
                            // returns 0 unless exactly two pointers are down.
                            initialDistance = getDistanceBetweenTwoPointers(motionEvent);
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (motionEvent.getPointerCount() == 2 && initialDistance > difference) {
                                finalDistance = getDistanceBetweenTwoPointers(motionEvent);
                                if (finalDistance > initialDistance + difference) { //zoom in
                                    zoomIn();
                                    return true;
                                } else if (initialDistance > difference && finalDistance < initialDistance - difference) { //zoom out
                                    zoomOut();
                                    return true;
                                }
                            }
                        }
                    }
                }
                // The long-touch detector is evaluated first into retval so the short-circuit OR
                // below never skips it.
                boolean retval = longTouchDetector.onTouchEvent(motionEvent);
                if (gestureDetector.onTouchEvent(motionEvent) || retval) {
                    return true;
                }
                return false;
            }
        };

        mViewPager.setOnTouchListener(mViewPagerOnTouchListener);

        gestureDetector.setIsLongpressEnabled(true);

        // Applies night mode colours and any stored rotation lock now that the views exist.
        restoreSettings();
    }

    /**
     * Steps the margin index up by one while below the last entry and applies that pixel margin to
     * left and right; the caller must reloadScreen. Returns whether another step up remains, e.g.
     * with 4 entries and index 2 it moves to 3 and returns false.
     */
    protected boolean increasePageMargin() {
		Log.d("ReaderActivity", "increase page margin currentMarginIdx=" + currentMarginIdx + " count=" + pageMargins.length());
		if (currentMarginIdx < pageMargins.length() - 1) {
			currentMarginIdx++;
			int margin = pageMargins.getDimensionPixelSize(currentMarginIdx, DEFAULT_MARGIN);
			Log.d("ReaderActivity", "increase page margin to " + margin);
			final Renderer renderer = getRenderer();
			renderer.setMargins(margin_top_bottom, margin, margin_top_bottom, margin);
		}
		return currentMarginIdx < pageMargins.length() - 1 ? true : false;
	}

	/**
	 * Mirror of increasePageMargin: steps down to 0 at most and returns whether another step down
	 * remains.
	 */
	protected boolean decreasePageMargin() {
		Log.d("ReaderActivity", "decrease page margin currentMarginIdx=" + currentMarginIdx + " count=" + pageMargins.length());
		if (currentMarginIdx > 0) {
			currentMarginIdx--;
			int margin = pageMargins.getDimensionPixelSize(currentMarginIdx, DEFAULT_MARGIN);
			Log.d("ReaderActivity", "decrease page margin to " + margin);
			final Renderer renderer = getRenderer();
			renderer.setMargins(margin_top_bottom, margin, margin_top_bottom, margin);
		}
		return currentMarginIdx > 0 ? true : false;
	}
	protected void onCloseButtonClick() {
		gotoLibraryAndFinish();
	}

	/**
	 * Saves the current position while the renderer is still held, then hands the renderer back
	 * via returnRenderer.
	 */
	public void onMenuDrawerItemClick() {
		if (getRenderer() != null) {
			setLastReadPageBookmark(getRenderer().getBookmarkForCurrentScreen(), getProgressForPage(getRenderer()));
		}
		returnRenderer();
	}

    private void finishOtherRenderers() {
        TxtrApplication app = (TxtrApplication) getApplication();
        app.finishReaderActivities();
        app.addReaderActivity(this);
    }

    /**
     * Navigates to the search result or bookmark passed with the new intent.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        final Renderer renderer = getRenderer();
        if (renderer != null) {
            // A search result index takes precedence; the bookmark extra is only read when no
            // index of 0 or more is supplied.
            int searchResultIndex = newIntent.getIntExtra(
                    "searchresult.index", -1);
            if (searchResultIndex >= 0) {
                renderer.navigateToSearchResult(searchResultIndex);
                reloadScreen();
            } else {
                String bm = newIntent
                        .getStringExtra("com.brilatec.renderer.bookmark");
                if (bm != null) {
                    renderer.navigateToBookmark(bm);
                    reloadScreen();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        acquireWakeLock();
        if (readerControls != null && bookmarkIndicatorImage != null) {
            if (getExistingBookmarksForScreen().isEmpty()) {
                bookmarkIndicatorImage.setVisibility(readerControls.getVisibility());
            } else {
                bookmarkIndicatorImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_NOTE) {
            if (resultCode == RendererConstants.RESULT_NOTE_MODIFIED && data != null) {
                String newNote = data.getStringExtra("bookmark.note");
                // Without a tapped highlight the note belongs to a new highlight of the selected text
                if (tappedHighlight == null) {
                    if (newNote != null && !newNote.trim().equals("")) {
                        addHighlightToDocument(newNote);
                        setSelectedText(null);
                        updateTextSelectionUI();
                    }
                }
                else {
                    if (newNote.trim().equals("")) {
                        tappedHighlight.clearNote();
                    }
                    else {
                        tappedHighlight.setNote(newNote);
                    }
                    syncBookmark(tappedHighlight.entry, false);
                }
            } else if (resultCode == RendererConstants.RESULT_HIGHLIGHT_DELETED && tappedHighlight != null) {
                deleteHighlightFromDocument(tappedHighlight);
            }
        }
    }

	/**
	 * Skipped when the display-timeout setting is on; releaseWakeLock applies the same check so
	 * acquire and release stay paired.
	 */
	private void acquireWakeLock() {
		if (!Settings.getInstance(this).isDisplayTimeout()) {
			wakeLock.acquire();
		}
	}

    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        if (!isResuming()) {
            initializing = true;

            Document document = localService.getDocumentById(documentId, m_isPreview);
            if (!(document instanceof TxtrDocument)) {
                if (document != null && document.isDRM()) {
                    boolean partiallyActivated = drmService.isAdeActivatedButNotOTA();
                    boolean isActivated = drmService.isDeviceActivated();
                    if (!isActivated && !partiallyActivated) {
                        setErrorMessage(getString(R.string.messageDeviceNotActivated));
                        continueInitialization = false;
                        setResult(3);
                        finish();
                        return;
                    } else if (!isActivated && partiallyActivated) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                askUserForAdobePasswordAndInit();
                            }
                        });
                        return;
                    }
                }

                // Render size must be known before initialize creates the renderer, which receives
                // renderedImageWidth and renderedImageHeight.
                initRenderingDimension();
                continueInitialization = initialize();
                if (documentId != null) {
                    if (getRenderer() != null) {
                        analyticsService.reportReadingEvent("/reader/" + documentId + "/"
                                + getRenderer().getCurrentPageNumber());
                    }
                }
                // Quality params, restored state and the contents, with its start-position
                // navigation, need the renderer created by initialize.
                if (getRenderer() != null) {
                    prepareRenderer(new RendererQualityParams(renderedImageWidth, renderedImageHeight, RESOLUTION_FACTOR));
                    restoreReaderState();
                    initializeTableOfContents();
                }

            }
        }
    }

	private boolean documentInAdeFolder() {
		return getIntent() != null && getIntent().getExtras() != null && (getIntent().getStringExtra("com.brilatec.renderer.path") != null || getIntent().getStringExtra("com.brilatec.renderer.path") != "")  && (getIntent().getStringExtra("com.brilatec.renderer.path").contains("Digital Editions") || getIntent().getStringExtra("com.brilatec.renderer.path").contains("Digital%20Editions"));
	}

    @Override
    public void continueOnReady() {
        super.continueOnReady();
        if (!isFinishing()) {
            if (isResuming()) {
                dismissLoadingDialog();
            } else {
                editNoteDialogs = new EditNoteDialogs(ReaderActivity.this);
                editNoteDialogs.setDeleteHighlightWithNoteDialogActionListener(new DeleteHighlightWithNoteDialogActionListener());
                TooltipsHelper.handleTooltips(ReaderActivity.this, TooltipsHelper.Tooltip.READER);
                Document document = localService.getDocumentById(documentId, m_isPreview);
                if (!errorOccurred() && continueInitialization && !isResuming() && getRenderer() != null) {
                    // Touches over the visible appearance bar are swallowed. A pending link target
                    // or a touch on a link opens the link on release; anything else moves the
                    // reading-position bubble with the finger and returns false so the seek bar
                    // still slides.
                    slider.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = true;
					if (!isAppearanceBarClicked(event.getX(), event.getY())) {
                            if ((linkTarget != null && linkTarget.length() > 0) || isLinkClicked(event.getX(), event.getY())) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								clickLink();
							}
						} else {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								toPos((int) event.getX(), readingPosition.getTop());
								readingPosition.setVisibility(View.VISIBLE);
							}
							else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								toPos((int) event.getX(), readingPosition.getTop());
							}
							else if (event.getAction() == MotionEvent.ACTION_UP) {
								readingPosition.setVisibility(View.INVISIBLE);
							}
							consumed = false;
						}
					}
					return consumed;
				}

				// Moves the bubble only while it fits within the slider, e.g. a 100 px bubble on a
				// 600 px slider follows x strictly between 50 and 550, with its left edge at x
				// minus 50.
				private void toPos(int x, int y) {
					if (x > readingPosition.getWidth() / 2 && x < slider.getWidth() - readingPosition.getWidth() / 2)
					{
						AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x - readingPosition.getWidth() / 2, y);
						readingPosition.setLayoutParams(lp);
					}
				}
			});

                    initReaderControls();
                    appearanceBar.setVisibility(View.GONE);
                    readerControls.setVisibility(View.GONE);
                    reloadScreen();
                    setChapterAndPage();
                    // The last-read check casts to LocalDocument, so it runs only for local
                    // documents.
                    if (document instanceof LocalDocument) {
                        checklastReadPosition();
                    }

                    initializing = false;
                    // initializing is cleared before the result is set, so onPause from here on
                    // saves the reading position.
                    setResult(RESULT_FINISHED); // expose result to caller
                    dismissLoadingDialog();
                } else if (!(m_drmManagerImpl != null && m_drmManagerImpl.isJoinRunning())) {
                    dismissLoadingDialog();
                }
            }
        }
    }

    /**
     * Syncs one bookmark or highlight in the background and expects the document to be a
     * LocalDocument; without a local record there is nothing to sync. For a delete, the bookmark is marked first. It is removed locally after a
     * successful sync. After a failed sync it is still removed if isNotEmptyNorProvisioned(local)
     * is false and this activity is on top; any other failure leaves the local document unchanged.
     */
    private void syncBookmark(final String bookmarkId, final boolean markAsDeleted) {
		Document document = localService.getDocumentById(documentId, m_isPreview);
		// A non-local document makes this cast throw instead of returning early.
		final LocalDocument local = (LocalDocument) document;
		if (local == null) {
			return;
		}
		final Document.Bookmark bm = local.getBookmark(bookmarkId);
		if (markAsDeleted) {
			if (bm == null) {
				Log.e(this, "Can't find bookmark to delete: '" + bookmarkId + "'");
				return;
			}
			// The bookmark is marked before the background sync so the sync carries the deletion.
			bm.markAsDeleted();
		}

		new TxtrBaseAsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean performTaskInBackground(Void... arg0) throws IOException {
				return bookmarkService.syncBookmarkForDocument(local, bookmarkId);
			}

			@Override
			protected void continueOnPostExecute(Boolean synced) {
				if (!synced && !(markAsDeleted && !bookmarkService.isNotEmptyNorProvisioned(local) && isTopActivity(context))) {
					Log.e(this, "syncBookmark(): Not synced");
				} else {
					if (markAsDeleted) {
						if (bm instanceof Document.Highlight) {
							local.deleteHighlight((Document.Highlight) bm);
						} else {
							local.deleteBookmark(bookmarkId);
						}
					}
					// Persists both after a successful sync and after the fallback delete, keeping
					// the mark or the removal on disk.
					localService.updateDocument(local);
				}
			}

			@Override
            protected void onError() {
                Exception error = getError();
                // Authentication failures go to the activity's own error handling; other errors
                // are only logged.
                if (error instanceof AuthenticationInvalidTxtrException) {
                    ReaderActivity.this.onError(error);
                } else {
                    Log.e(this, "syncSingleBookmark(): " + getError().getMessage(), getError());
                }
            }

		}.execute();
	}

	/**
	 * Takes the local "last.position" entry, or the current screen's bookmark, as the baseline,
	 * syncs the last position in the background, and offers to jump when the synced position
	 * differs. The LocalDocument cast assumes a local document.
	 */
	private void checklastReadPosition() {

		Document document = localService.getDocumentById(documentId, m_isPreview);
		final LocalDocument local = (LocalDocument) document;
		Document.Bookmark lastReadPosition = local.getBookmark("last.position");
		if (lastReadPosition != null) {
			localLastPosEntry = lastReadPosition.entry;
		} else {
			localLastPosEntry = getRenderer().getBookmarkForCurrentScreen();
		}

		if (bookmarkService != null) {
			new TxtrBaseAsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean performTaskInBackground(Void... arg0) throws IOException {
					return bookmarkService.syncLastPositionBookmarkForDocument(local);
				}

				@Override
				protected void continueOnPostExecute(Boolean synced) {
					if (!synced) {
						Log.e(this, "checklastReadPosition(): Not synced");
						return;
					} else {
						// Skips the dialog when the reader is no longer on top or is finishing, so
						// it is never shown over another screen.
						if (!isTopActivity(context) || context == null || context.isFinishing()) {
							return;
						}
						Document.Bookmark bookmark = BookmarkUtils.getLastReadPositionForPositionJump();
						String remoteLasPosEntry;
						if (bookmark != null) {
							remoteLasPosEntry = bookmark.entry;
						} else {
							remoteLasPosEntry = null;
						}

						// Positions are compared as plain strings, so any textual difference
						// triggers the question.
						if (remoteLasPosEntry != null
								&& !localLastPosEntry.equals(remoteLasPosEntry)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
							final String s = remoteLasPosEntry;
							builder.setMessage(R.string.updateLastReadPos)
									.setTitle(R.string.updateLastReadPosTitle)
									.setCancelable(false)
									.setPositiveButton(R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													getRenderer().navigateToBookmark(s);
													reloadScreen();
												}
											})
									.setNegativeButton(R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}

				@Override
                protected void onError() {
                    Exception error = getError();
                    if (error instanceof AuthenticationInvalidTxtrException) {
                        ReaderActivity.this.onError(error);
                    } else {
                        Log.e(this, "checklastReadPosition(): " + getError().getMessage(), getError());
                    }
                }

			}.execute();
		} else {
			Log.e(this, "bookmarkService is null");
		}
	}

    /**
     * Shows "current of total" and picks the last contents entry at or before the current page;
     * the loop stops at the first later entry, so it relies on the contents being in page order.
     * With entries at pages 1, 5 and 12 and page 7 it picks the page-5 entry.
     */
    protected void setChapterAndPage() {
        initFlipperPadding();
        Renderer.TocEntry text = null;
        Renderer renderer = getRenderer();
        if (renderer != null) {
            int currentPageNumber = renderer.getCurrentPageNumber();
            currentPageNumberText
                    .setText(currentPageNumber + " " + getString(R.string.of) + " "
                            + renderer.getPageCount());

            // The chapter is the last toc entry starting at or before the current page
            for (Renderer.TocEntry tocEntry : renderer.getToc()) {
                if (currentPageNumber >= tocEntry.pageNumber) {
                    text = tocEntry;
                } else {
                    break;
                }
            }
        }
        // A missing entry or name ends in the catch, which leaves the chapter label empty.
        try {
            chapterText.setText(text.name.trim());
		} catch (Exception e) {
			chapterText.setText("");
		}

		chapterText.setVisibility(View.VISIBLE);
	}

	private boolean initialize() {
		String docUrl;
		final Intent intent = getIntent();

		docUrl = intent.getStringExtra("com.brilatec.renderer.path");
		if (docUrl == null) {
			docUrl = intent.getDataString();
		} else {
			if (!docUrl.startsWith("content:")) {
				docUrl = "file://" + docUrl;
			}

		}
		// Content URIs are copied to a temp file with the subclass's extension, since the renderer
		// is given a File.
		if (docUrl != null && docUrl.startsWith("content:")) {
			Log.d(this, "Content detected  : " + docUrl);
			try {
				ContentResolver cr = getContentResolver();
				InputStream in;
				if (intent.getData() != null) {
					in = cr.openInputStream(intent.getData());
				} else {
					in = cr.openInputStream(Uri.parse(docUrl));
				}
				// The temp copy is marked deleteOnExit, so it is removed only when the process's
				// VM exits.
				File tmp = File.createTempFile("txtr-", getFileExtension());
				FileOutputStream out = new FileOutputStream(tmp);
				StreamUtils.write(in, out);
				// Reset docUrl; used further below
				docUrl = tmp.toURI().toURL().toExternalForm();
				Log.d(this, "Copy done to " + tmp.getAbsolutePath());
				tmp.deleteOnExit();
			} catch (IOException e) {
				String message = "Cannot copy file to cache dir";
				Log.e(this, message, e);
				ToastHelper.showErrorToast(self, message);
				setResult(RESULT_FAILURE);
				finish();
				return false;
			}
		} else {
			if (isEpubWithSpacesInTheName(docUrl)) {
				try {
					docUrl = getRealUriOfEpubFile(docUrl);
					Log.d("External document successfully copied to cache at " + docUrl);
				} catch (IOException e) {
					String errorMessage = getErrorMessageFrom(e);
					Log.w(e.getMessage());
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					finish();
					return false;
				}
			}
		}

		// URI.create rejects unescaped spaces, which is why space-named EPUBs were swapped for a
		// temp-file URL above.
		final File file = new File(URI.create(docUrl));
		// True when a non-null URL differs from the stored one or the URL became null, e.g.
		// "file:/a.epub" after "file:/b.epub"; only then are the id, URL and preview flag
		// replaced.
		boolean urlChanged =
				docUrl != null && !docUrl.equals(documentUrl) || docUrl == null
				&& documentUrl != null;
		final String docId = intent.getStringExtra("com.brilatec.renderer.id");
		final boolean isPrev = intent.getBooleanExtra("com.brilatec.renderer.ispreview", false);
		final String docTitle = intent.getStringExtra("com.brilatec.renderer.title");
		if (urlChanged) {
			documentId = docId;
			documentUrl = docUrl;
			m_isPreview = isPrev;
			showLoadingDialog();
		}

		// A search or DRM join reuses the current renderer; any other start clears its search and
		// hands it back so a new one is made below.
		if (getRenderer() != null) {
			if (!getIntent().getBooleanExtra("searching", false)
					&& !getIntent().getBooleanExtra("hasJoined", false)) {
				getRenderer().clearSearch();
				returnRenderer();
			}
		}

		// Each document gets a cache folder named after its file; when it is missing and cannot be
		// created the top-level cache directory is used.
		if (getRenderer() == null) {
			final File theCache;
			File theFile = new File(cacheDir, file.getName());
			if (!theFile.isDirectory() && !theFile.mkdirs()) {
				theCache = cacheDir; // Fall back to top level dir
			} else {
				theCache = theFile;
			}
			// The renderer resources folder must already exist; its absence aborts setup without
			// finishing.
			final File resource = getDir("resources", MODE_PRIVATE);
			if (!resource.exists()) {
				Log.e(this, "FATAL - The resource folder cannot be found");
				return false;
			}

			// RendererFactory must be initialized with both folders before the renderer is
			// created.
			RendererFactory.init(theCache, resource);
			String fingerprint = FingerPrintUtil.getFingerPrint(this,
					TxtrApplication.ADOBE_PREFERENCES,
					"drm_device_id");
			String userId = drmService.getCurrentUserKey();
			String activation = drmService.getCurrentActivationData();

			if (!initializeRenderer(file, fingerprint, userId, activation)) {
				setResult(3);
				finish();
				return false;
			}

		}

        // Stored so onConfigurationChanged can tell a language change apart.
        currentLocale = Locale.getDefault();
        final File thefile = file;
        // The title is set on the UI thread because this method also runs from background tasks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (docTitle == null) {
                    setTitle(thefile.getName());
                } else {
                    setTitle(docTitle);
                }
            }
        });
        return true;
	}

	/**
	 * Matches only a lower-case ".epub" suffix with at least one space anywhere in the string.
	 */
	private boolean isEpubWithSpacesInTheName(String uriAsString) {
		return uriAsString != null && uriAsString.contains(" ") && uriAsString.endsWith(".epub");
	}

	private String getRealUriOfEpubFile(String uriAsString) throws IOException {
		String path = convertUriToValidPath(uriAsString);
		File cachedDocument = createCachedFileFromEpub(path);
		return extractCachedDocumentAbsolutePath(cachedDocument);
	}

	private String convertUriToValidPath(String uriAsString) {
		// Strips the file scheme, e.g. file:///mnt/sdcard/something
		// becomes /mnt/sdcard/something
		return uriAsString.replaceAll("file://", "");
	}

	private File createCachedFileFromEpub(String epubPath) throws IOException {
		FileInputStream inputStream = new FileInputStream(epubPath);
		File cachedDocument = File.createTempFile("txtr-", getFileExtension());
		FileOutputStream outputStream = new FileOutputStream(cachedDocument);
		StreamUtils.write(inputStream, outputStream);
		cachedDocument.deleteOnExit();
		return cachedDocument;
	}

	/**
	 * Yields a "file:/..." URL string whose path is escaped, so spaces no longer occur.
	 */
	private String extractCachedDocumentAbsolutePath(File cachedDocument) throws MalformedURLException {
		return cachedDocument.toURI().toURL().toExternalForm();
	}

	/**
	 * Maps the failure type to the message shown in the toast: missing file, bad URL, or any other
	 * I/O error.
	 */
	private String getErrorMessageFrom(IOException exception) {
		if (exception instanceof FileNotFoundException) {
			return "Provided file cannot be retrieved from internal memory, " + "try and remove spaces from its name";
		} else if (exception instanceof MalformedURLException) {
			return "Provided file cannot be opened from our editor, " + "try and remove spaces from its name";
		} else {
			return "Provided file has got spaces in its name, " + "please remove them and try again";
		}
	}

	/**
	 * Creates a DRM manager and, through the subclass, the renderer; stores any new activation
	 * bytes. When a DRM join completed it returns false after posting a reload with hasJoined set,
	 * so initialize finishes this instance. Exceptions show an error and finish.
	 */
	protected boolean initializeRenderer(File file, String fingerprint, String userId, String activation) {
		boolean success = true;
		try {
			m_drmManagerImpl = new DRMManagerImpl(this);
			Renderer renderer = getNewRendererForProtectedDocument(file, renderedImageWidth,
					renderedImageHeight, activation, fingerprint, userId, m_drmManagerImpl);
			renderer.showPageNumbers();

			// An activation write failure is only logged; the renderer is still used.
			if (m_drmManagerImpl.getNewActivation() != null) {
				try {
					drmService.setActivation(m_drmManagerImpl.getNewActivation().getBytes());
				} catch (IOException e) {
					Log.e(this, "Can't write activation data", e);
				}
			}
			Log.i(this, "We now have a renderer " + renderer);

			if (m_drmManagerImpl.hasJoinDone()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getIntent().putExtra("hasJoined", true);
						reload();
					}
				});
				success = false;
			}

		} catch (Exception e) {
			Log.e(this, "", e);
			// For a document with an id the application is flagged with a protected-book failure
			// instead of showing a toast here.
			if (e instanceof IllegalArgumentException) {
				if (documentId != null && documentId.length() != 0) {
					((TxtrApplication) getApplication()).setReadDrmProtectedBookFailed(true);
				} else {
					ToastHelper.showErrorToast(context, getString(R.string.messageOpeningDocumentFailed));
				}
			} else {
				ToastHelper.showErrorToast(context, getString(R.string.messageActionFailed));
			}
			continueInitialization = false;
			setResult(3);
			finish();
			return false;
		}
		return success;
	}

	/**
	 * Get preferences.
	 */
	private void restoreSettings() {
		boolean nightMode = Settings.getInstance(this).isNightMode();
		if (nightMode) {
			currentColorMode = RendererConstants.ColorMode.NIGHT_MODE;
			topBar.setBackgroundColor(Color.BLACK);
			chapterBar.setBackgroundColor(Color.BLACK);
			navigationBar.setBackgroundColor(Color.BLACK);
			chapterText.setTextColor(Color.WHITE);
			currentPageNumberText.setTextColor(getResources().getColor(R.color.page_text_color_night));
		} else {
			currentColorMode = RendererConstants.ColorMode.NORMAL;
			topBar.setBackgroundColor(Color.WHITE);
			chapterBar.setBackgroundColor(Color.WHITE);
			navigationBar.setBackgroundColor(Color.WHITE);
			chapterText.setTextColor(Color.BLACK);
			currentPageNumberText.setTextColor(getResources().getColor(R.color.page_text_color));
		}

		currentScreenOrientation = Settings.getInstance(this).getRotationLockOrientationValue();
		if (currentScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(currentScreenOrientation);
			// Reverse landscape exists from API level 9, so on older systems only plain landscape
			// counts.
			boolean isFromGingerBread = Build.VERSION.SDK_INT >= 9;
			landscapeMode = currentScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || (isFromGingerBread && currentScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}

	/**
	 * Uses the display size clamped to the minimums (swapped in landscape), then divides by the
	 * subclass quality factor. A 1080 x 1920 portrait display with factor 1.5 renders at 720 x
	 * 1280.
	 */
	private void initRenderingDimension() {
		rootView.getHeight();
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int rheight = getWindowManager().getDefaultDisplay().getHeight();
		renderedImageHeight = rheight;
		renderedImageWidth = width;
		if (!landscapeMode) {
			if (renderedImageWidth < MIN_WIDTH) {
				renderedImageWidth = MIN_WIDTH;
			}
			if (renderedImageHeight < MIN_HEIGHT) {
				renderedImageHeight = MIN_HEIGHT;
			}
		} else {
			if (renderedImageWidth < MIN_HEIGHT) {
				renderedImageWidth = MIN_HEIGHT;
			}
			if (renderedImageHeight < MIN_WIDTH) {
				renderedImageHeight = MIN_WIDTH;
			}
		}

		renderedImageWidth = (int) (renderedImageWidth / getQualityFactorForDevice());
		renderedImageHeight = (int) (renderedImageHeight / getQualityFactorForDevice());
	}

	@Override
	public boolean onSearchRequested() {
		if (!appearanceBarAnimationInProgress) {
			if (appearanceBar.getVisibility() == View.VISIBLE) {
				toggleAppearanceBar();
			}
		}
		Bundle appData = new Bundle();
		appData.putParcelable("original.intent", getIntent());
		appData.putString("document.url", getIntent().getStringExtra("com.brilatec.renderer.path"));
		appData.putString("com.brilatec.renderer.id", documentId);
		appData.putBoolean("com.brilatec.renderer.ispreview", m_isPreview);
		prepareSearch(appData); // implemented by subclasses
		startSearch(null, false, appData, false);
		return true;
	}

	/**
	 * Takes a zero-based page index and last index. Percent uses integer division with max 0
	 * treated as 1; position 49 of max 199 shows "50/200" and 24%.
	 */
	protected void updateProgress(int progressPos, int max, TextView title) {
		int percent = (progressPos * 100) / (max == 0 ? 1 : max);

		title.setText(getApplication().getString(R.string.page) + " " + (progressPos + 1) + "/" + (max + 1));
		percentage.setText(percent + "%");
		miniProgressBar.setProgress((int)progressPos);
		// The slider is only set when it differs, avoiding a redundant change callback.
		if (slider.getProgress() != (int)progressPos) {
			slider.setProgress(progressPos);
		}
	}

	protected void reloadScreen() {
		reloadScreen(false);
	}

	/**
	 * Repaints the reader in a background task: clears the pages and reloads highlights, caches
	 * screens off the UI thread, then rebuilds the pager and labels. Calls during a running task
	 * only request one restart.
	 */
	protected void reloadScreen(final boolean skipLinkReload) {
		if (currentColorMode != RendererConstants.ColorMode.NIGHT_MODE) {
			rootView.setBackgroundColor(Color.WHITE);
			chapterText.setTextColor(Color.BLACK);
			currentPageNumberText.setTextColor(getResources().getColor(R.color.page_text_color));
		} else {
			rootView.setBackgroundColor(Color.BLACK);
			chapterText.setTextColor(Color.WHITE);
			currentPageNumberText.setTextColor(getResources().getColor(R.color.page_text_color_night));
		}
		if (getRenderer() != null) {
			if (refreshAsyncTask != null) {
				// Calls during a run collapse into one restart, however many arrive.
				self.restartReloadScreen = true; // restart reload screen if needed
			} else { // set field to false so we could start a new task
				self.restartReloadScreen = false;
				refreshAsyncTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						pageCalculationInProgress = true;
						showLoadingDialog();
						// Old page views are emptied and removed so they release their screen
						// bitmaps before new ones are made.
						if (mViewPager != null && mViewPager.getChildCount() > 0) {
							for (int i = 0; i < mViewPager.getChildCount(); i++) {
								FrameLayout page = (FrameLayout) mViewPager.getChildAt(i);
								page.removeAllViews();
							}
							mViewPager.removeAllViews();
							if (mContextMenuController != null) {
								mContextMenuController.dismissContextMenu();
							}
						}
						// Highlights are pushed into the renderer before cacheScreens so the
						// cached bitmaps already show them.
						resetHighlightsInRenderer();
					}

					@Override
					protected Void doInBackground(Void... args) {
						// During an orientation change the renderer jumps back to the stored last
						// position before caching screens.
						if (isOrientationChanging) {
							Document doc = localService.getDocumentById(documentId, m_isPreview);
							if (doc != null) {
								Document.Bookmark lastPosition = ((LocalDocument)doc).getBookmark("last.position");
								if (lastPosition != null) {
									getRenderer().navigateToBookmark(lastPosition.entry);
								}
							}
						}
						getRenderer().setNightMode(currentColorMode == RendererConstants.ColorMode.NIGHT_MODE);
						getRenderer().cacheScreens();
						if (!skipLinkReload) {
							// A stale link target is cleared before the new screen's links are
							// collected.
							linkTarget = "";
							getRenderer().startGrabbingLinksForScreen();
						}
						return null;
					}

					@Override
					protected void onPostExecute(final Void unused) {
						// Cleared before the restart check so the recursive reloadScreen can start
						// a fresh task.
						refreshAsyncTask = null; // refresh async task complete
						if (self.restartReloadScreen) {
							reloadScreen(skipLinkReload);
						} else { // restartReloadScreen == false
							if (getRenderer() != null) {
								mScreensNumber = getRenderer().getScreensNumber();
								mPagerAdapter = new TxtrPagerAdapter(context, mScreensNumber, false);
								for (int i = 0; i < mScreensNumber; i++) {
									Drawable d = new BitmapDrawable(getResources(), getRenderer().getCachedScreen(i));
									mPagerAdapter.getPageView(i).setBackgroundDrawable(d);
								}
								mViewPager.setAdapter(mPagerAdapter);
								// Slot 1 is set before the page listener is attached, so this jump
								// triggers no screen move; the slot is corrected below.
								mViewPager.setCurrentItem(1, false); // second view is the central view
								mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

									// Both indices start at 1, the centre slot, and track the last
									// two selected slots.
									private int mSelectedPageIndex = 1;
									private int mPreviouslySelectedPageIndex = 1;

									@Override
									public void onPageSelected(int position) {
										mPreviouslySelectedPageIndex = mSelectedPageIndex;
										mSelectedPageIndex = position;
									}

									@Override
									public void onPageScrolled(int arg0, float arg1, int arg2) {
										// Any scroll discards the selection, because its boxes
										// belong to the screen being left.
										if (mSelectedText != null) {
											setSelectedText(null);
											updateTextSelectionUI();
										}
									}

									@Override
									public void onPageScrollStateChanged(int state) {
										// Once scrolling stops, slot 0 moves back and slot 2 moves
										// forward. Slot 1 reached from slot 2 with no next screen
										// also moves back, because at the end the current screen
										// sits in slot 2; the mirrored case applies at the start.
										if (state == ViewPager.SCROLL_STATE_IDLE) {
											if (getRenderer() != null) {
												// if we move left -> previousScreen
												// if we move right -> nextScreen
												// if we don't move -> ignore
												if (mSelectedPageIndex == 0 || (mSelectedPageIndex == 1 && mPreviouslySelectedPageIndex == 2
														&& !getRenderer().isNextScreenAvailable())) {
													previousScreen();
												} else if (mSelectedPageIndex == 2 || (mSelectedPageIndex == 1
														&& mPreviouslySelectedPageIndex == 0 && !getRenderer().isPreviousScreenAvailable())) {
													nextScreen();
												}
											}

											// The overlay is moved to the page now shown so the
											// selection is drawn on the visible frame.
											mCurrentPageView.removeView(mTextSelectionView);
											mCurrentPageView = (FrameLayout) mPagerAdapter.getPageView(mViewPager.getCurrentItem());
											if (mTextSelectionView != null) {
												mCurrentPageView.addView(mTextSelectionView, mPageLayoutParams);
											}
										}
									}
								});
								// Picks the slot holding the current screen: with one screen slot
								// 0; with two, slot 1 if a previous screen exists, else 0; with
								// three or more, 1 when both neighbours exist, 0 at the start and
								// 2 at the end.
								if (mScreensNumber == 1) {
									mViewPager.setCurrentItem(0, false); // first view is the central view
								} else if (mScreensNumber == 2) {
									if (getRenderer().isPreviousScreenAvailable()) {
										mViewPager.setCurrentItem(1, false); // second view is the central view
									} else {
										mViewPager.setCurrentItem(0, false); // first view is the central view
									}
								} else if (mScreensNumber >= 3) {
									if (getRenderer().isPreviousScreenAvailable()
											&& getRenderer().isNextScreenAvailable()) {
										mViewPager.setCurrentItem(1, false); // second view is the central view
									} else if (!getRenderer().isPreviousScreenAvailable()) {
										mViewPager.setCurrentItem(0, false); // first view is the central view
									} else if (!getRenderer().isNextScreenAvailable()) {
										mViewPager.setCurrentItem(2, false); // third view is the central view
									}
								}
								updateBookmarkIndicatorImage();
								// Renderer pages are 1-based and updateProgress expects a 0-based
								// index, hence the minus one.
								final int currentPageNumber = getRenderer().getCurrentPageNumber() - 1;
								updateProgress(currentPageNumber, getRenderer().getPageCount() - 1, title);
								// The chapter and page shown while the screens were cached were read
								// mid-way through cacheScreens' moves.
								setChapterAndPage();
								Log.i(this, "NATIVE: getPageCount() " + Thread.currentThread().getId());
								// A normal reload saves the position; an orientation reload
								// rebuilds the selection overlay and clears the flag instead.
								if (!isOrientationChanging) {
									setLastReadPageBookmark(getRenderer().getBookmarkForCurrentScreen(), getProgressForPage(getRenderer()));
								} else {
									initializeTextSelection();
									isOrientationChanging = false;
								}
								mCurrentPageView = (FrameLayout) mPagerAdapter.getPageView(mViewPager.getCurrentItem());
								if (mTextSelectionView != null) {
									mCurrentPageView.addView(mTextSelectionView, mPageLayoutParams);
								}
								// The busy flag clears only after the pages, listeners and overlay
								// are in place.
								pageCalculationInProgress = false;
								dismissLoadingDialog();
								if (!skipLinkReload) {
									correctLinksCoordinates();
								}
							}
						}
					}
				}; // refresh async task
				refreshAsyncTask.execute();
			}
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseWakeLock();
        if (!initializing) {
            if (getRenderer() != null) {
                setLastReadPageBookmark(getRenderer().getBookmarkForCurrentScreen(), getProgressForPage(getRenderer()));
            }
            saveReaderState();
        }
    }

	private void releaseWakeLock() {
		if (!Settings.getInstance(this).isDisplayTimeout()) {
			wakeLock.release();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 63535 || requestCode == REQUEST_CODE_CHECKOUT_FROM_PREVIEW) {
            if (resultCode == 2) {
                finish();
            }
        }
        switch (resultCode) {
            case RendererConstants.RESULT_DOCUMENT_DELETED: {
                setResult(resultCode, getIntent());
                finish();
                break;
            }
            default: {
                // A deleted highlight reported by the book info screen repaints all screens with
                // highlights reloaded, except for PDFs.
                if (requestCode == REQUEST_CODE_SHOW_BOOK_INFO && resultCode == RendererConstants.RESULT_HIGHLIGHT_DELETED && !getRenderer().getMimeType().equals(Renderer.MimeType.PDF)) {
                    updateRenderedHighlights(true);
                }
                updateBookmarkIndicatorImage();
                break;
            }
        }
    }

	/**
	 * Runs only with a renderer and while not finishing. It looks up the controls, sets their
	 * enabled and visible states, wires every listener and syncs the slider and toggles with the
	 * current page and settings.
	 */
	protected void initReaderControls() {
		if (getRenderer() != null && !isFinishing()) {
			View buttonBack = findViewById(R.id.buttonBack);
			final View buttonInfo = findViewById(R.id.infoImage);
			final View buttonSearch = findViewById(R.id.searchImage);
			final View buttonAppearance = findViewById(R.id.appearanceImage);
			bookmarkIndicatorImage = (ImageView) findViewById(R.id.bookmarkIndicatorImage);
			buttonIncreaseFontSize = findViewById(R.id.buttonIncreaseFontSize);
			// Each font button is enabled only while its direction still has room within the index
			// bounds.
			buttonIncreaseFontSize.setEnabled(currentFontSizeIndex < FONT_SIZE_INDEX_MAX);
			buttonDecreaseFontSize = findViewById(R.id.buttonDecreaseFontSize);
			buttonDecreaseFontSize.setEnabled(currentFontSizeIndex > FONT_SIZE_INDEX_MIN);
			buttonIncreaseMargin = findViewById(R.id.buttonIncreaseMargin);
			// The increase-margin button steps the index down and the decrease-margin button steps
			// it up (see their listeners), so each is enabled while its own direction has room.
			buttonIncreaseMargin.setEnabled(currentMarginIdx > 0 ? true : false);
			buttonDecreaseMargin = findViewById(R.id.buttonDecreaseMargin);
			buttonDecreaseMargin.setEnabled(currentMarginIdx < pageMargins.length() - 1 ? true
					: false);
			buttonNightMode = (CheckBox) findViewById(R.id.buttonNightMode);
			buttonRotationLock = (CheckBox) findViewById(R.id.buttonRotationLock);
			alpha = (FrameLayout) findViewById(R.id.alpha);
			UploadButton = (ImageView) findViewById(R.id.reader_upload_button);

			// A null documentId marks a file opened from outside the library: no book info, and
			// upload only when enabled and signed in.
			if (documentId == null) {
				buttonInfo.setVisibility(View.INVISIBLE);
				TxtrApplication app = (TxtrApplication) context.getApplication();

				if (app.getAppConfig().isUploadEnabled() && userService.isAuthentified()) {
					UploadButton.setVisibility(View.VISIBLE);
				} else {
					UploadButton.setVisibility(View.GONE);
				}
			} else {
				UploadButton.setVisibility(View.GONE);
			}

			UploadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

					alertDialogBuilder.setTitle(getString(R.string.pageTitleUpload));
					alertDialogBuilder
					.setMessage(getString(R.string.messageAboutToUploadInfo))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.buttonLabelUpload),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
							ToastHelper.showToast(context,getString(R.string.messageTransferring));
							uploadDocument();
						}
					})
					.setNegativeButton(getString(R.string.buttonLabelCancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});

			brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@SuppressWarnings("deprecation")
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					alpha.setVisibility(View.VISIBLE);
					// The overlay's alpha is 200 minus twice the progress, e.g. progress 0 gives
					// 200 and 50 gives 100; higher slider values make the overlay more
					// transparent.
					alpha.getBackground().setAlpha(200 - progress * 2);
				}
			});

			View buttonEnableNightMode = findViewById(R.id.buttonNightModeEnable);
			View buttonDisableNightMode = findViewById(R.id.buttonNightModeDisable);

			View buttonEnableRotationLock = findViewById(R.id.buttonRotationLockEnable);
			View buttonDisableRotationLock = findViewById(R.id.buttonRotationLockDisable);

			final int currentPageNumber = getRenderer().getCurrentPageNumber();

			// No local record means an external file, which gets no bookmark indicator below.
			final LocalDocument document = (LocalDocument) self.localService.getDocumentById(
					self.documentId, m_isPreview);
			externalDocument = document == null;
			buttonBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					self.onCloseButtonClick();
				}
			});

			if (document != null) {
				buttonInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
						intent.setPackage(getPackageName());
						intent.putExtra("document.id", document.getDocumentID());
						intent.putExtra("document.title", document.getTitle());
						intent.putExtra("document.preview", document.isPreview());
						intent.putExtra("from.renderer", true);
						startActivityForResult(intent, REQUEST_CODE_SHOW_BOOK_INFO);
					}
				});
				imageViewBookMarks.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKMARK_LIST");
						intent.setPackage(getPackageName());
						intent.putExtra("document.id", document.getDocumentID());
						intent.putExtra("document.preview", document.isPreview());
						startActivityForResult(intent, REQUEST_CODE_SHOW_BOOKMARKS_LIST);
					}
				});

				imageViewTableOfContents.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_TABLE");
						intent.setPackage(getPackageName());
						intent.putExtra("document.id", document.getDocumentID());
						intent.putExtra("drm", document.isDRM());
						Uri uri = Uri.fromFile(localService.getCachedFileForDocument(document));
						intent.setData(uri);
						intent.putExtra("document.id", document.getDocumentID());
						intent.putExtra("document.preview", document.isPreview());
						startActivityForResult(intent, REQUEST_CODE_SHOW_TABLEOFCONTENTS);
					}
				});
			}

			buttonSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onSearchRequested();
				}
			});
			buttonAppearance.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleAppearanceBar();
				}
			});
			if (externalDocument) {
				bookmarkIndicatorImage.setVisibility(View.INVISIBLE);
			} else {
				// With no bookmark on screen it creates one and fills the icon; otherwise it
				// deletes the first bookmark on screen, and when more remain it turns the icon
				// back on after one second with a toast.
				View.OnClickListener bookmarkIndicatorImageOnClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final List<Document.Bookmark> existingBookmarks = getExistingBookmarksForScreen();
						if (existingBookmarks.size() == 0) {
							int progress = getProgressForPage(getRenderer());
							String bookmarkName = "Bookmark";
							Renderer.TocEntry entry = getEntryForPage(tocEntryList, tocEntries,
									getRenderer().getCurrentPageNumber());
							if (entry != null) {
								bookmarkName = entry.name;
							} else {
								// Without a chapter the name takes the first free number from the
								// bookmark count, e.g. 3 bookmarks and an existing "Bookmark 3"
								// give "Bookmark 4".
								int bookmarkIndex = document.getAllBookmarks().size();
								String newBookmarkName;
								do {
									newBookmarkName = bookmarkName + " " + bookmarkIndex;
									bookmarkIndex++;
								} while (document.getBookmark(newBookmarkName) != null);
								bookmarkName = newBookmarkName;
							}
							String contextSentence = getRenderer().getCurrentScreenText();
							// The stored context is capped at the first 100 characters of the
							// screen text.
							if (contextSentence.length() > 100) {
								contextSentence = contextSentence.substring(0, 100);
							}
							String identifier = getRenderer().getBookmarkForCurrentScreen();
							document.addBookmark(bookmarkName, identifier, "", contextSentence,
									progress);
							localService.updateDocument(document);
							syncBookmark(identifier, false);
							setBookmarkIndicatorImage(true);
						} else {
							final boolean moreBookmarksPerPage = existingBookmarks.size() > 1;
							syncBookmark(existingBookmarks.get(0).entry, true);
							setBookmarkIndicatorImage(false);
							if (moreBookmarksPerPage) {
								// The timer fires on its own thread, so the icon and toast are
								// posted back to the UI thread.
								Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												setBookmarkIndicatorImage(true);
												ToastHelper.showToast(context, getString(R.string.ReaderActivity_moreBookmarksPerScreen));
											}
										});
									}
								}, 1000);
							}
						}
					}
				};
				bookmarkIndicatorImage.setOnClickListener(bookmarkIndicatorImageOnClickListener);
			}

			buttonIncreaseFontSize.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					zoomIn();
				}
			});

			buttonDecreaseFontSize.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					zoomOut();
				}
			});

			buttonIncreaseMargin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Ignored while a page is being calculated; the paired button is enabled
					// because this step makes the opposite step possible.
					if (!pageCalculationInProgress) {
						buttonDecreaseMargin.setEnabled(true);
						buttonIncreaseMargin.setEnabled(decreasePageMargin());
						reloadScreen();
					}
				}
			});

			buttonDecreaseMargin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (!pageCalculationInProgress) {
						buttonIncreaseMargin.setEnabled(true);
						buttonDecreaseMargin.setEnabled(increasePageMargin());
						reloadScreen();
					}
				}
			});

			buttonNightMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						setNightModeOn();
					} else {
						setNightModeOff();
					}
				}
			});
			buttonEnableNightMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					setNightModeOn();
				}
			});
			buttonDisableNightMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setNightModeOff();
				}
			});

			buttonRotationLock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						setRotationLockOn();
					} else {
						setRotationLockOff();
					}
				}
			});
			buttonEnableRotationLock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					setRotationLockOn();
				}
			});
			buttonDisableRotationLock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setRotationLockOff();
				}
			});

			if (currentColorMode == RendererConstants.ColorMode.NIGHT_MODE) {
				changeIconStyle(true);
				buttonNightMode.setChecked(true);
			} else {
				changeIconStyle(false);
				buttonNightMode.setChecked(false);
			}

			if (currentScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				buttonRotationLock.setChecked(true);
			} else {
				buttonRotationLock.setChecked(false);
			}

			Renderer.TocEntry entry = getEntryForPage(tocEntryList, tocEntries, currentPageNumber);
			if (entry != null) {
				title.setText(entry.name + " " + getProgressForPage(getRenderer()) + "%");
			}
			// The slider and mini progress bar use 0-based page indexes, so the last index is the
			// page count minus one.
			final int max = getRenderer().getPageCount() - 1;
			Log.i(this, "NATIVE: getPageCount() " + Thread.currentThread().getId());
			slider.setMax(max);
			slider.setProgress(currentPageNumber - 1);
			miniProgressBar.setMax(max);
			miniProgressBar.setProgress(currentPageNumber - 1);
			miniProgressBar.setVisibility(View.VISIBLE);
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// Tracks the slider's latest value so onStopTrackingTouch jumps to that 0-based
				// index plus one.
				private int currentPos = 0;

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (getRenderer() != null) {
						if (appearanceBar.getVisibility() == View.VISIBLE) {
							toggleAppearanceBar();
						}
						getRenderer().navigateToPageNumber(currentPos + 1);
						reloadScreen();
						setChapterAndPage();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					currentPos = progress;
					if (fromUser) {
						// Only user drags update the labels; programmatic changes from
						// updateProgress are skipped here.
						updateProgress(progress, max, title);
					}
				}
			});

            navigationBar = findViewById(R.id.navigationBar);
            buttonCheckout = (Button) findViewById(R.id.buttonCheckout);
            buttonCheckout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checkout needs a signed-in user; for a preview the id is mapped through
                    // getOriginalID before it is passed on.
                    if (!userService.isAuthentified()) {
                        showLoginChooserDialog(context);
                    } else {
                        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_CHECKOUT");
                        boolean isPreview = m_isPreview;
                        if (isPreview) {
                            intent.putExtra("document.id", BasicUtils.getOriginalID(documentId));
                        } else {
                            intent.putExtra("document.id", documentId);
                        }
                        intent.putExtra("document.preview", isPreview);
                        intent.setPackage(getPackageName());
                        startActivityForResult(intent, REQUEST_CODE_CHECKOUT_FROM_PREVIEW);
                    }
                }
            });
        }
    }

    /**
     * Offers three sign-in routes; the item index selects the intent, and all three start for the
     * same request code.
     */
    public void showLoginChooserDialog(Context ctx) {
        final CharSequence[] items = new CharSequence[]{getString(R.string.FirstTimeUseActivity_buttonFacebookLogIn), getString(R.string.FirstTimeUseActivity_buttonCreateAccount), getString(R.string.FirstTimeUseActivity_buttonLogIn)};
        ContextThemeWrapper wrapper = new ContextThemeWrapper(ctx, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(R.string.messagePleaseLoginTitle).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final int requestCode = 0x6;
                switch (which) {
                    case 0: {
                        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_FACEBOOK_LOGIN");
                        startActivityForResult(intent, requestCode);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_CREATEACCOUNT");
                        intent.setPackage(context.getPackageName());
                        startActivityForResult(intent, requestCode);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_LOGIN");
                        intent.setPackage(context.getPackageName());
                        startActivityForResult(intent, requestCode);
                        break;
                    }
                    default: {
                        Log.e(TAG, "Error in LoginChooserDialog: default case reached");
                    }
                }
            }
        });
        builder.show();
    }

	/**
	 * Closes the bookmark, contents, book info and search screens, opens the library when the
	 * config allows, then finishes.
	 */
	protected void gotoLibraryAndFinish() {
		TxtrApplication application = (TxtrApplication) getApplication();
		application.finishBookmarkListActivities();
		application.finishTocActivities();
		application.finishBookInfoActivities();
		application.finishSearchActivities();
		AppConfig config = application.getAppConfig();
		if (config.isInReaderGo2LibraryEnabled()) {

			Intent i = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setPackage(getPackageName());
			startActivity(i);
		}

		finish();
	}

	/**
	 * Ignored while a page calculation runs; it sets the busy flag itself before recolouring,
	 * saving the setting and calling reloadScreen, whose task clears the flag.
	 */
	private void setNightModeOn() {
		if (!pageCalculationInProgress) {
			pageCalculationInProgress = true;
			currentColorMode = RendererConstants.ColorMode.NIGHT_MODE;
			rootView.setBackgroundColor(Color.BLACK);
			topBar.setBackgroundColor(Color.BLACK);
			chapterBar.setBackgroundColor(Color.BLACK);
			navigationBar.setBackgroundColor(Color.BLACK);
			chapterText.setTextColor(Color.WHITE);
			currentPageNumberText.setTextColor(getResources().getColor(R.color.page_text_color_night));
			changeIconStyle(true);
			Settings.getInstance(self).setNightMode(true);
			reloadScreen();
		}
	}

	/**
	 * Same flow as setNightModeOn, and also switches the renderer's monochrome output off.
	 */
	private void setNightModeOff() {
		if (!pageCalculationInProgress) {
			pageCalculationInProgress = true;
			currentColorMode = RendererConstants.ColorMode.NORMAL;
			rootView.setBackgroundColor(Color.WHITE);
			topBar.setBackgroundColor(Color.WHITE);
			chapterBar.setBackgroundColor(Color.WHITE);
			navigationBar.setBackgroundColor(Color.WHITE);
			chapterText.setTextColor(Color.BLACK);
			currentPageNumberText
			.setTextColor(getResources().getColor(R.color.page_text_color));
			changeIconStyle(false);
			getRenderer().setMonochrome(false);
			Settings.getInstance(self).setNightMode(false);
			reloadScreen();
		}
	}

	/**
	 * Locks to the orientation now shown. From API 9, rotation 90 or 180 in portrait gives reverse
	 * portrait and 180 or 270 in landscape gives reverse landscape. Any other configuration leaves
	 * it UNSPECIFIED, which is still saved.
	 */
	private void setRotationLockOn() {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		boolean isBelowFroyo = Build.VERSION.SDK_INT < 8;
		boolean isFromGingerBread = Build.VERSION.SDK_INT >= 9;
		final int rotation;
		// Below API level 8 the older getOrientation call provides the rotation.
		if (isBelowFroyo) {
			rotation = getWindowManager().getDefaultDisplay().getOrientation();
		} else {
			rotation = getWindowManager().getDefaultDisplay().getRotation();
		}

		int currentOrientation = getResources().getConfiguration().orientation;
		switch (currentOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (!isFromGingerBread) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			}
			setRequestedOrientation(orientation);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (!isFromGingerBread) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_180) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			}
			setRequestedOrientation(orientation);
			break;
		}
		Settings.getInstance(self).setRotationLockOrientationValue(orientation);
	}

	private void setRotationLockOff() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Settings.getInstance(self).setRotationLockOrientationValue(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Inclusive bounds in the bar's parent coordinates; a hidden or missing bar never counts as
	 * hit.
	 */
	private boolean isAppearanceBarClicked(double x, double y) {
		return appearanceBar != null && appearanceBar.isShown() && appearanceBar.getLeft() <= x && x <= appearanceBar.getRight() && appearanceBar.getTop() <= y && y <= appearanceBar.getBottom();
	}

	/**
	 * Follows linkTarget, clears it so it cannot fire again, then repaints.
	 */
	private void clickLink() {
		Log.d(this, "Link Click!!!!!!! Go to Link: " + linkTarget);
		getRenderer().navigateToBookmark(linkTarget);
		linkTarget = "";
		reloadScreen();
	}

	/**
	 * Returns on the first link whose inclusive box holds the point and stores its target in
	 * linkTarget as a side effect.
	 */
	private boolean isLinkClicked(double amX, double amY) {
		boolean result = false;
		for (Renderer.InBookLink ibl : getRenderer().getLinksForScreen()) {
			if (ibl.x <= amX && amX <= ibl.xm && ibl.y <= amY && amY <= ibl.ym) {
				result = true;
				this.linkTarget = ibl.target;
				break;
			}
		}

		return result;
	}

	private void initFlipperPadding() {
	}

	/**
	 * Fades the controls out or in unless a fade is running. Hiding sets the bars GONE at the end
	 * and also hides the bookmark icon when the screen has no bookmark; the mini progress bar
	 * fades the opposite way.
	 */
	protected void toggleControls() {
		if (!appearanceBarAnimationInProgress) {
			final boolean bookmarksPresent = !getExistingBookmarksForScreen().isEmpty();
			appearanceBarAnimationInProgress = true;
			Animation animation;
			Animation progressBarAnimation;
			if (readerControls.getVisibility() == View.VISIBLE) {
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(CONTROLS_ANIMATION_DURATION);
				animation.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						readerControls.setVisibility(View.GONE);
						appearanceBar.setVisibility(View.GONE);
						topBar.setVisibility(View.GONE);
						navigationBar.setVisibility(View.GONE);
						if (!bookmarksPresent) {
							bookmarkIndicatorImage.setVisibility(View.GONE);
						}
						appearanceBarAnimationInProgress = false;
					}
				});

				setChapterAndPage();

				miniProgressBar.setVisibility(View.VISIBLE);
				progressBarAnimation = new AlphaAnimation(0.0f, 1.0f);
				progressBarAnimation.setDuration(CONTROLS_ANIMATION_DURATION);
			} else {
				readerControls.setVisibility(View.VISIBLE);
				animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(CONTROLS_ANIMATION_DURATION);
				animation.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						appearanceBarAnimationInProgress = false;
					}
				});

				progressBarAnimation = new AlphaAnimation(1.0f, 0.0f);
				progressBarAnimation.setDuration(CONTROLS_ANIMATION_DURATION);
				progressBarAnimation.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						miniProgressBar.setVisibility(View.GONE);
					}
				});
				setChapterAndPage();
			}
			readerControls.startAnimation(animation);
			if (documentId != null) {
				bookmarkIndicatorImage.setVisibility(View.VISIBLE);
			} else {
				bookmarkIndicatorImage.setVisibility(View.INVISIBLE);
			}
			// The top bar is made visible at once in both directions; when hiding, the fade's end
			// listener sets it GONE.
			topBar.setVisibility(View.VISIBLE);
			// For a preview on the last pager slot the checkout button replaces the navigation
			// bar.
			if (m_isPreview && mViewPager.getCurrentItem() == 2) {
				buttonCheckout.setVisibility(View.VISIBLE);
			}
			if (m_isPreview && buttonCheckout.getVisibility() == View.VISIBLE) {
				navigationBar.setVisibility(View.GONE);
			} else {
				navigationBar.setVisibility(View.VISIBLE);
			}
			miniProgressBar.startAnimation(progressBarAnimation);
		}
	}

	/**
	 * Builds the chapter list, applies the current margins, then sets the start position. The
	 * order is the "com.brilatec.renderer.bookmark" extra, then a search result index, then the
	 * "last.position" extra, else page 1.
	 */
	private void initializeTableOfContents() {
		// Both collections are rebuilt from scratch, so calling this again does not duplicate
		// entries; entries with empty names are left out.
		tocEntryList.clear();
		tocEntries.clear();

		List<Renderer.TocEntry> toc = getRenderer().getToc();
		String firstEntryBookmark = null;
		for (Renderer.TocEntry e : toc) {
			if (e.name.length() == 0) {
				continue;
			}
			tocEntryList.add(e.name);
			if (firstEntryBookmark == null) {
				firstEntryBookmark = e.bookmark;
			}
			tocEntries.put(e.name, e);
		}

		Log.d("Return current margin index: " + currentMarginIdx);

		// The stored margin index is applied before the start position is chosen.
		int margin = pageMargins.getDimensionPixelSize(currentMarginIdx, DEFAULT_MARGIN);
		getRenderer().setMargins(margin_top_bottom, margin, margin_top_bottom, margin);

		final String initBookmark = getIntent().getStringExtra("com.brilatec.renderer.bookmark");
		if (initBookmark != null) {
			getRenderer().navigateToBookmark(initBookmark);
		} else {
			int searchResultIndex = getIntent().getIntExtra("searchresult.index", -1);
			if (searchResultIndex >= 0) {
				getRenderer().navigateToSearchResult(searchResultIndex);
			} else {
				/* Use last known position for this document */
				final String initPosition = getIntent().getStringExtra(
						"last.position");
				if (initPosition != null) {
					getRenderer().navigateToBookmark(initPosition);
				} else {
					Log.i(self, "Init position to page 1");
					Log.i(self, "Jump to first page");
					getRenderer().navigateToPageNumber(1);
				}
			}
		}
	}

	/**
	 * Truncated percent of current page over page count, e.g. page 50 of 200 gives 25; a null
	 * renderer gives 0.
	 */
	protected int getProgressForPage(Renderer renderer) {
		if (renderer == null) {
			return 0;
		} else {
			int total = renderer.getPageCount();
			Log.i(this, "NATIVE: getPageCount() " + Thread.currentThread().getId());
			int current = renderer.getCurrentPageNumber();
			double perc = (float) current / total;
			return (int) (100.0 * perc);
		}
	}

	private int getProgressForPage(int currentPageNumber, int noOfPages) {
		double perc = (float) currentPageNumber / noOfPages;
		return (int) (100.0 * perc);
	}

	/**
	 * Walks the entries in contents order: an exact page match is returned, the first entry past
	 * the page returns the one before it, and the last entry is returned when none is past. With
	 * entries at 3, 8 and 15 and page 10 it returns the page-8 entry; page 2 gives null.
	 */
	private Renderer.TocEntry getEntryForPage(List<String> ordered, Map<String, Renderer.TocEntry> toc, int page) {
		Renderer.TocEntry last = null;

		for (String t : ordered) {
			Renderer.TocEntry entry = toc.get(t);
			if (entry.pageNumber > page) {
				if (last != null) {
					Log.i(self, "Return last : " + last.pageNumber + " < " + page + " < "
							+ entry.pageNumber);
				} else {
					Log.i(self, "Return null : 0  < " + page + " < " + entry.pageNumber);
				}
				return last;
			}
			if (entry.pageNumber != page) {
				last = entry;
				continue;
			}
			if (last != null) {
				Log.i(self, "Return entry : " + last.pageNumber + " < " + page + " = "
						+ entry.pageNumber);
			}
			last = entry;
			return last;
		}

		if (last == null) {
			Log.i(self, "Return null ! - toc entry not found");
		} else {
			Log.i(self, "Return last : " + last.pageNumber + " < " + page);
		}
		return last;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (isLoadingDialogShowing() || pageCalculationInProgress) {
            handled = true;
        } else if (!isReady() || getRenderer() == null) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    if (handleBackPressForDialogFragment(getSupportFragmentManager(), "EditNoteDialogFragment")) {
                        handled = true;
                    } else {
                        handled = super.onKeyDown(keyCode, event);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    previousScreen();
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    nextScreen();
                    handled = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    toggleControls();
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onKeyDown(keyCode, event);
                    break;
                }
            }
        }
        return handled;
    }

	/**
	 * Moves back one screen unless a page calculation runs. On success every page is repainted
	 * from the renderer's new cache and the pager is recentred on slot 1; then links, bookmark
	 * icon, progress, saved position, analytics and chapter are refreshed.
	 */
	protected synchronized void previousScreen() {
		if (appearanceBar.getVisibility() == View.VISIBLE) {
			toggleAppearanceBar();
		}
		if (pageCalculationInProgress == false) {
			pageCalculationInProgress = true;
			final Renderer renderer = getRenderer();
			if (renderer != null) {
				// Going back from the end of a preview swaps the checkout button for the
				// navigation bar again.
				if (m_isPreview) {
					buttonCheckout.setVisibility(View.GONE);
					navigationBar.setVisibility(View.VISIBLE);
				}
				Boolean startSuccessful = renderer.moveToPreviousScreen();
				if (startSuccessful) {
					for (int i = 0; i < mScreensNumber; i++) {
						Drawable d = new BitmapDrawable(getResources(), renderer.getCachedScreen(i));
						mPagerAdapter.getPageView(i).setBackgroundDrawable(d);
					}
					mViewPager.setCurrentItem(1, false); // set central view
				}
				// The busy flag is cleared right after the bitmaps are swapped, before the link
				// and progress updates.
				onPageTransitionFinished();

				linkTarget = "";
				renderer.startGrabbingLinksForScreen();
				updateBookmarkIndicatorImage();
				final int currentPageNumber = renderer.getCurrentPageNumber();
				final int pageCount = renderer.getPageCount();
				Log.i(this, "NATIVE: getPageCount() " + Thread.currentThread().getId());
				updateProgress(currentPageNumber - 1, pageCount - 1, title);
				// Reuses the page number and count already read, through the two-argument percent
				// overload.
				setLastReadPageBookmark(renderer.getBookmarkForCurrentScreen(), getProgressForPage(currentPageNumber, pageCount));
				analyticsService.reportReadingEvent("/reader/" + documentId + "/" + currentPageNumber);
				setChapterAndPage();
				correctLinksCoordinates();
			}
		}
	}

	/**
	 * Clears the busy flag, then runs any reload deferred by an orientation change, once.
	 */
	private void onPageTransitionFinished() {
		pageCalculationInProgress = false;
		synchronized (ReaderActivity.this) {
			if (reloadAfterPageTransition) {
				reloadAfterPageTransition = false;
				reload();
			}
		}
	}

	/**
	 * Forward counterpart of previousScreen; it also shows the checkout button once a preview has
	 * no next screen.
	 */
	protected synchronized void nextScreen() {
		if (appearanceBar.getVisibility() == View.VISIBLE) {
			toggleAppearanceBar();
		}
		if (pageCalculationInProgress == false) {
			pageCalculationInProgress = true;
			System.currentTimeMillis();
			final Renderer renderer = getRenderer();
			if (renderer != null) {
				Boolean startSuccessful = renderer.moveToNextScreen();
				if (startSuccessful) {
					for (int i = 0; i < mScreensNumber; i++) {
						Drawable d = new BitmapDrawable(getResources(), renderer.getCachedScreen(i));
						mPagerAdapter.getPageView(i).setBackgroundDrawable(d);
					}
					mViewPager.setCurrentItem(1, false); // set central view
				}
				if (!getRenderer().isNextScreenAvailable() && m_isPreview) {
					buttonCheckout.setVisibility(View.VISIBLE);
					navigationBar.setVisibility(View.GONE);
				}
				onPageTransitionFinished();

				linkTarget = "";
				renderer.startGrabbingLinksForScreen();
				updateBookmarkIndicatorImage();
				final int currentPageNumber = renderer.getCurrentPageNumber();
				final int pageCount = renderer.getPageCount();
				Log.i(this, "NATIVE: getPageCount() " + Thread.currentThread().getId());
				updateProgress(currentPageNumber - 1, pageCount - 1, title);
				setLastReadPageBookmark(renderer.getBookmarkForCurrentScreen(), getProgressForPage(currentPageNumber, pageCount));
				analyticsService.reportReadingEvent("/reader/" + documentId + "/" + currentPageNumber);
				setChapterAndPage();
				correctLinksCoordinates();
			}
		}
	}

	/**
	 * Applies the device quality factor to each link box of the current screen, the same factor
	 * initRenderingDimension divided the render size by.
	 */
	private void correctLinksCoordinates() {
		for (Renderer.InBookLink ibl : getRenderer().getLinksForScreen()) {
			ibl.adjustCoordinates(0, 0, getQualityFactorForDevice());
		}
	}

	/**
	 * Turning on fades the icon out and then scales it in with the filled image; turning off
	 * scales out and fades in with the empty image, ending with the controls' visibility.
	 */
	protected void setBookmarkIndicatorImage(boolean on) {
		if (on) {
			final Animation scaleAnimation = BookmarkAnimations.getBookmarkCreationAnimation();
			final Animation fadeAnimation = BookmarkAnimations.getFadeOutAnimation();
			final Drawable image = FilteringUtils.getExactColoredDrawable(this, R.drawable.android__reading_bookmark_on_white);
			fadeAnimation.setAnimationListener(BookmarkAnimations.getBookmarkAnimationListener(
					bookmarkIndicatorImage, scaleAnimation, image, View.VISIBLE));
			bookmarkIndicatorImage.startAnimation(fadeAnimation);
			bookmarkIndicatorImage.setContentDescription("Bookmark set");
		} else {
			final Animation scaleAnimation = BookmarkAnimations.getBookmarkRemovalAnimation();
			final Animation fadeAnimation = BookmarkAnimations.getFadeInAnimation();
			final Drawable image =
					FilteringUtils.getExactColoredDrawableSecondary(this,
							R.drawable.android__reading_bookmark_empty);
			scaleAnimation.setAnimationListener(BookmarkAnimations.getBookmarkAnimationListener(
					bookmarkIndicatorImage, fadeAnimation, image, readerControls.getVisibility()));
			bookmarkIndicatorImage.startAnimation(scaleAnimation);
			bookmarkIndicatorImage.setContentDescription("Bookmark not set");
		}
	}

	/**
	 * Picks the filled or empty icon by whether the screen has bookmarks; the documentId check at
	 * the end decides the final visibility either way.
	 */
	protected void updateBookmarkIndicatorImage() {
		if (bookmarkIndicatorImage != null) {
			final List<Document.Bookmark> bookmarksForScreen = getExistingBookmarksForScreen();
			if (bookmarksForScreen != null) {
				if (bookmarksForScreen.isEmpty()) {
					final Drawable image =
							FilteringUtils.getExactColoredDrawableSecondary(this,
									R.drawable.android__reading_bookmark_empty);
					bookmarkIndicatorImage.setImageDrawable(image);
					bookmarkIndicatorImage.setVisibility(readerControls.getVisibility());
					bookmarkIndicatorImage.setContentDescription("Bookmark not set");
				} else {
					final Drawable image = FilteringUtils.getExactColoredDrawable(this, R.drawable.android__reading_bookmark_on_white);
					bookmarkIndicatorImage.setImageDrawable(image);
					bookmarkIndicatorImage.setVisibility(View.VISIBLE);
					bookmarkIndicatorImage.setContentDescription("Bookmark set");
				}
				if (documentId != null) {
					bookmarkIndicatorImage.setVisibility(View.VISIBLE);
				} else {
					bookmarkIndicatorImage.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (documentId != null) {
			outState.putString("com.brilatec.renderer.id", documentId);
			outState.putBoolean("com.brilatec.renderer.ispreview", m_isPreview);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		Log.i(self, "onConfiguration Changes");
		TooltipsHelper.handleTooltips(ReaderActivity.this, TooltipsHelper.Tooltip.READER);
		if (getSelectedText() != null) {
			setSelectedText(null);
			updateTextSelectionUI();
			TxtrBaseDialogFragment fragment = (TxtrBaseDialogFragment) getSupportFragmentManager().findFragmentByTag("EditNoteDialogFragment");
			if (fragment != null) {
				fragment.dismiss();
			}
		}
		if (conf.orientation != currentScreenOrientation) {
			initRenderingDimension();

			if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
				landscapeMode = false;
			} else {
				landscapeMode = true;
			}
			currentScreenOrientation = conf.orientation;
		}
		// The locales are compared by reference, so any new Locale instance counts as a change.
		if (conf.locale != currentLocale) {
			// Language has been changed
			currentLocale = conf.locale;
			changeControlsLanguage(currentLocale);
		}
		if (pageCalculationInProgress && !Document.Format.EPUB.equals(getFormat())) {
			reloadAfterPageTransition = true;
		}
	}

	/**
	 * Updates the resources' configuration to the new locale, then re-reads the three appearance
	 * labels so they use it.
	 */
	private void changeControlsLanguage(Locale currentLocale2) {
		Resources res = context.getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = currentLocale2;
		res.updateConfiguration(conf, dm);
		((TextView) findViewById(R.id.reader_fontSize_text)).setText(getString(R.string.ReaderActivity_fontSize));
		((TextView) findViewById(R.id.reader_pdfzoom_text)).setText(getString(R.string.ReaderActivity_pdfZoom));
		((TextView) findViewById(R.id.reader_nightmode_text)).setText(getString(R.string.ReaderActivity_nightMode));
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(self, "onDestroy()");
		super.onDestroy();
		if (mViewPager != null) {
			mViewPager.removeAllViews();
		}

		unbindDrawables(findViewById(R.id.rootView));

		if (refreshAsyncTask != null) {
			refreshAsyncTask.cancel(true);
		}

		pageMargins.recycle();

		System.gc();
	}

	// Releases background drawable callbacks and detaches all child views recursively.
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Returns the bookmarks the renderer places within the current screen, leaving out
	 * "last.position"; without a local document or renderer the list is empty.
	 */
	protected List<Document.Bookmark> getExistingBookmarksForScreen() {
		final List<Document.Bookmark> result = new ArrayList<Document.Bookmark>();
		LocalDocument document = (LocalDocument) localService.getDocumentById(documentId, m_isPreview);
		if (document != null) {
			final List<Document.Bookmark> origbookmarks = document.getOrderedBookmarks();
			final List<Document.Bookmark> bookmarks = new ArrayList<Document.Bookmark>();
			for (Document.Bookmark bookmark : origbookmarks) {
				if (!"last.position".equals(bookmark.name)) {
					bookmarks.add(bookmark);
				}
			}
			final Renderer renderer = getRenderer();
			if (renderer != null) {
				for (final Document.Bookmark b : bookmarks) {
					if (renderer.isBookmarkWithinCurrentScreen(b.entry)) {
						result.add(b);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Copies the local document's highlights not marked deleted; an empty list when there is no
	 * local document.
	 */
	private List<Document.Highlight> getHighlightsForDocument() {
		final List<Document.Highlight> result = new ArrayList<Document.Highlight>();
		LocalDocument document = (LocalDocument) localService.getDocumentById(documentId, m_isPreview);

		if (document != null) {
			final List<Document.Highlight> origHighlights = document.getHighlights();
			for (Document.Highlight bookmark : origHighlights) {
				if (!bookmark.isDeleted()) {
					result.add(bookmark);
				}
			}
		}
		return result;
	}

	/**
	 * Asks for the DRM account password, stores the credentials, then activates the device and
	 * runs initialize in the background. Success continues with continueOnReady; a DRM error
	 * clears the stored credentials, shows the message and finishes, as does Cancel.
	 */
	private void askUserForAdobePasswordAndInit() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.adobePassword));
		alert.setMessage(getString(R.string.messageEnterAdobePassword));

		final LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		getLayoutInflater().inflate(R.layout.adobe_password, layout);

		TextView adobeIdTextView = (EditText) layout.findViewById(R.id.adobeId);
		adobeIdTextView.setText(AdobeDocumentsReader.getAdobeUserName());

		alert.setView(layout);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String password = ((TextView) layout.findViewById(R.id.adobePassword)).getText().toString();
				self.drmService.setAdobeDRMID((AdobeDocumentsReader.getAdobeUserName()));
				self.drmService.setAdobeDRMPassword(password);
				showLoadingDialog();

				new TxtrBaseAsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean performTaskInBackground(Void... params) throws DRMManager.DRMException {
						self.drmService.activateDeviceForUser();
						return initialize();
					}

					@Override
					protected void continueOnPostExecute(Boolean result) {
						if (!result) {
							setResult(3);
							finish();
						} else {
							continueInitialization = true;
							continueOnReady(); // proceed to initialize reader
							dismissLoadingDialog();
						}
					}

					@Override
					protected void onError() {
						Exception error = getError();
						if (error instanceof DRMManager.DRMException) {
							self.drmService.setAdobeDRMID(null);
							self.drmService.setAdobeDRMPassword(null);
							String message = DRMExceptionHelper.getMessage(self, (DRMManager.DRMException) error);
							ToastHelper.showErrorToast(((ReaderActivity) self).context, message);
							setResult(3);
							finish();
						}
					}

				}.execute();

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				setResult(3);
				finish();
			}
		});
		dismissLoadingDialog();
		alert.show();

	}

	/**
	 * The do-nothing click listener makes the bar consume clicks so taps on it do not reach the
	 * views below.
	 */
	protected void toggleAppearanceBar() {
		appearanceBarAnimationInProgress = true;
		appearanceBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Do nothing
			}
		});
		Animation animation;
		if (appearanceBar.getVisibility() == View.VISIBLE) {
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(CONTROLS_ANIMATION_DURATION);
			animation.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					appearanceBar.setVisibility(View.GONE);
					appearanceBarAnimationInProgress = false;
				}
			});
		} else {
			appearanceBar.setVisibility(View.VISIBLE);
			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(CONTROLS_ANIMATION_DURATION);
			animation.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					appearanceBarAnimationInProgress = false;
				}
			});
		}
		appearanceBar.startAnimation(animation);
	}

	/**
	 * Sorts the thresholds by pixel area, largest first, and returns the first one the display
	 * reaches. With thresholds at 480 x 800 and 1080 x 1920, a 720 x 1280 display matches only the
	 * smaller; below every threshold it returns RESOLUTION_FACTOR.
	 */
	protected static float getScaleForResolution(Activity activity,
			Map<Resolution, Float> qualityThresholds) {
		final int currentWidth =
				activity.getWindowManager().getDefaultDisplay().getWidth();
		int currentHeight =
				activity.getWindowManager().getDefaultDisplay().getHeight();
		final Resolution deviceResolution = new Resolution(currentWidth, currentHeight);
		final List<Resolution> qualities = new ArrayList<Resolution>(qualityThresholds.keySet());
		Collections.sort(qualities);
		Collections.reverse(qualities);
		for (final Resolution resolution : qualities) {
			if (deviceResolution.compareTo(resolution) >= 0) {
				return qualityThresholds.get(resolution);
			}
		}
		return RESOLUTION_FACTOR;
	}

	/**
	 * Ordering uses pixel area only, while equality needs identical width and height, so 480 x 800
	 * and 800 x 480 compare as 0 but are not equal.
	 */
	public static class Resolution implements Comparable<Resolution> {

		public final int width;
		public final int height;

		public Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public int compareTo(Resolution another) {
			// A null argument gives -1, so this instance sorts before null.
			return another == null ? -1 : width * height - another.width * another.height;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Resolution) {
				final Resolution other = (Resolution) o;
				return width == other.width && height == other.height;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Combines the two values as (width + 17) * 23 + height, e.g. 480 x 800 gives 12271.
			int result = width + 17;
			result *= 23;
			result += height;
			return result;
		}
	}

	/**
	 * Size and scale passed to the subclass's prepareRenderer.
	 */
	public class RendererQualityParams {

		public final int width;
		public final int height;
		public final float scale;

		public RendererQualityParams(int width, int height, float scale) {
			this.width = width;
			this.height = height;
			this.scale = scale;
		}
	}

	/**
	 * May return null before setup or after returnRenderer, which is why most callers check it.
	 */
	protected abstract Renderer getRenderer();

	protected abstract void returnRenderer();

	/**
	 * Swaps every toolbar icon between its night and day image.
	 */
	private void changeIconStyle(boolean isNightMode) {
		if (isNightMode) {
			imageViewAppearance.setImageResource(R.drawable.android__reading_appearance_night);
			imageViewSearch.setImageResource(R.drawable.android__reading_text_search_night);
			imageViewBack.setImageResource(R.drawable.reader_back_button_icon_nightmode);
			imageViewInfo.setImageResource(R.drawable.android__reading_book_info_night);
			UploadButton.setImageResource(R.drawable.upload_nightmode);
			imageViewBookMarks.setImageResource(R.drawable.android_bm_night);
			imageViewTableOfContents.setImageResource(R.drawable.android_toc_night);
		} else {
			imageViewAppearance.setImageResource(R.drawable.android__reading_appearance);
			imageViewSearch.setImageResource(R.drawable.android__reading_text_search);
			imageViewInfo.setImageResource(R.drawable.android__reading_book_info);
			imageViewBack.setImageResource(R.drawable.reader_back_button_icon);
			UploadButton.setImageResource(R.drawable.upload);
			imageViewBookMarks.setImageResource(R.drawable.android_bm);
			imageViewTableOfContents.setImageResource(R.drawable.android_toc);
		}
	}

	protected abstract void saveReaderState();

	protected abstract void restoreReaderState();

	protected abstract void prepareSearch(Bundle appData);

	protected abstract String getFileExtension();

	protected abstract Document.Format getFormat();

	protected abstract void zoomOut();

	protected abstract void zoomIn();

	public RendererConstants.ColorMode getCurrentColorMode() {
		return currentColorMode;
	}

	protected abstract void prepareRenderer(RendererQualityParams params);

	protected abstract float getQualityFactorForDevice();

	protected abstract Renderer getNewRendererForProtectedDocument(File file, double renderedImageWidth,
			double renderedImageHeight, String activation, String fingerprint, String userId,
			DRMManagerImpl drmManagerImpl);

	/**
	 * Euclidean distance between the first two pointers, or 0 for any other count, which the pinch
	 * check treats as too small.
	 */
	private float getDistanceBetweenTwoPointers(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			float dx = event.getX(0) - event.getX(1);
			float dy = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(dx * dx + dy * dy);
		}
		return 0f;
	}

	private float spacing(MotionEvent event) {
	    float x;
	    float y;
	    if (event.getPointerCount() >= 2) {
	        x = event.getX(0) - event.getX(1);
	        y = event.getY(0) - event.getY(1);
		} else {
	        x = event.getX(0);
	        y = event.getY(0);
	    }
	    return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Presumably for the subclasses after a zoom: inside the bounds both buttons are on, at the
	 * top only decrease works, at the bottom only increase.
	 */
	protected void setStateZoomButtons() {
		if (currentFontSizeIndex > FONT_SIZE_INDEX_MIN && currentFontSizeIndex < FONT_SIZE_INDEX_MAX) {
			buttonIncreaseFontSize.setEnabled(true);
			buttonDecreaseFontSize.setEnabled(true);
		}
		// largest font size reached
		else if (currentFontSizeIndex >= FONT_SIZE_INDEX_MAX) {
			buttonIncreaseFontSize.setEnabled(false);
			buttonDecreaseFontSize.setEnabled(true);
		}
		// smallest font size reached
		else if (currentFontSizeIndex <= FONT_SIZE_INDEX_MIN) {
			buttonIncreaseFontSize.setEnabled(true);
			buttonDecreaseFontSize.setEnabled(false);
		}
	}

	/**
	 * Uploads the path extra or the decoded data string. The format comes from the "format" extra
	 * or from a lower-case .epub, .pdf, .txt or .html ending, and stays null for other endings.
	 */
	private void uploadDocument() {
		final String aformat = getIntent().getStringExtra("format");
		Document.Format format = null;
		final String url = getIntent().getStringExtra("com.brilatec.renderer.path") != null ? getIntent().getStringExtra("com.brilatec.renderer.path") : Uri.decode(getIntent().getDataString()) ;
		if (aformat == null) {
			if (url.endsWith(".epub")) {
				format = Document.Format.EPUB;
			} else if (url.endsWith(".pdf")) {
				format = Document.Format.PDF;
			} else if (url.endsWith(".txt")) {
				format = Document.Format.TEXT;
			} else if (url.endsWith(".html")) {
				format = Document.Format.HTML;
			}
		} else {
			format = Document.Format.valueOf(aformat);
		}
		Log.i(TAG, "Starting upload...");
		serverService.uploadDocument(url, format);
	}

	/**
	 * Dims the system bars and reapplies low-profile mode whenever they become fully visible
	 * again.
	 */
	@TargetApi(11)
	private void hideStatusBar() {
		getApplicationInfo();

		if (Build.VERSION.SDK_INT >= 11) {

			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility == 0) {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
			});

		}
	}

	public String getCurrentlyReadingDocumentId() {
		return documentId;
	}


    /**
     * Cancels only a task in RUNNING state before starting a new one with this bookmark and
     * percent.
     */
    protected void setLastReadPageBookmark(String bookmark, int progress) {
        if (mUpdateLastReadPageBookmarkAsyncTask != null && mUpdateLastReadPageBookmarkAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateLastReadPageBookmarkAsyncTask.cancel(true);
        }
        mUpdateLastReadPageBookmarkAsyncTask = new UpdateLastReadPageBookmarkAsyncTask(bookmark, progress);
        mUpdateLastReadPageBookmarkAsyncTask.execute();
    }

	/**
	 * Checks whether the given activity is on top of the task stack.
	 */
	private boolean isTopActivity(Activity activity) {
		// Compares the class name of the top activity in the first running task with this class.
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo != null && !taskInfo.isEmpty()) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (topActivity != null && topActivity.getClassName().equals(activity.getClass().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Caches the current renderer for the selection code. On the UI thread, once the root view
	 * is laid out, it replaces the overlay view with one sized to the root view.
	 */
	protected void initializeTextSelection() {
		mRenderer  = RendererFactory.getCurrentRenderer();
		rootView.post(new Runnable() {
			@Override
			public void run() {
				// A previous overlay is cleaned up before being replaced, so only one overlay
				// exists at a time.
				if (mTextSelectionView != null) {
					mTextSelectionView.cleanUp();
					mTextSelectionView = null;
				}
				if (getRenderer() != null) {
					mTextSelectionView = new TextSelectionView(context, rootView.getWidth(), rootView.getHeight());
					mTextSelectionView.setTag("AnnotationView");
					mTextSelectionView.init(getRenderer().getNaturalSize());
				}
			}
		});
	}

	public TextRange getSelectedText() {
		return mSelectedText;
	}

	/**
	 * Null clears both the selection and the initial word. Other ranges are accepted only when
	 * they lie entirely within the current screen; otherwise the previous selection stays and a
	 * warning is logged.
	 */
	public void setSelectedText(TextRange text) {
		if (text == null) {
			mSelectedText = null;
			setInitialSelectedText(null);
		}
		else {
			final String screenStartBookmark = mRenderer.getStartOfCurrentScreen();
			final String screenEndBookmark = mRenderer.getEndOfCurrentScreen();
			final String textStartBookmark = text.getStartLocation();
			final String textEndBookmark = text.getEndLocation();

			if (((Location.compareLocations(screenStartBookmark, textStartBookmark)) <= 0) && (Location.compareLocations(textEndBookmark, screenEndBookmark) <= 0)) {
				mSelectedText = text;
			}
			else {
				Log.w(TAG, "Text selection is not on the current screen! -- (" + textStartBookmark + ", " + textEndBookmark + ")");
			}
		}
	}

	public TextRange getInitialSelectedText() {
		return mInitialSelectedText;
	}
	
	/**
	 * Same screen check as setSelectedText; an accepted range also becomes the current selection.
	 */
	public void setInitialSelectedText(TextRange text) {
		if (text == null) {
			mInitialSelectedText = null;
		}
		else {
			final String screenStartBookmark = mRenderer.getStartOfCurrentScreen();
			final String screenEndBookmark = mRenderer.getEndOfCurrentScreen();
			final String textStartBookmark = text.getStartLocation();
			final String textEndBookmark = text.getEndLocation();

			if (( (Location.compareLocations(screenStartBookmark, textStartBookmark)) <= 0)&&
					(Location.compareLocations(textEndBookmark, screenEndBookmark) <= 0)) {
				mInitialSelectedText = text;
				setSelectedText(text);
			}
			else {
				Log.w(TAG, "Text selection is not on the current screen! -- (" + textStartBookmark + ", " + textEndBookmark + ")");
			}
		}
	}

	/**
	 * EPUB only: hit-tests the point, turns the result into a Location, and steps a content
	 * iterator one character forward to build the character's range. Returns null for PDF, an
	 * empty hit or a failed conversion.
	 */
	public TextRange getSingleCharacter(float x, float y) {
		TextRange rslt = null;
		switch (mRenderer.getMimeType()) {
		case PDF: {
			// not supported for PDF
			break;
		}

		case EPUB: {
			final String locationAsString = mRenderer.getStringAtCoordinates(x, y, HitTestFlags.NONE);

			if (!TextUtils.isEmpty(locationAsString)) {
				Location location;
				try {
					location = mRenderer.getLocationFromBookmark(locationAsString);
				}
				catch (final Exception exc) {
					Log.e(TAG, "Exception thrown creating Location!", exc);
					return null;
				}

				final int flags = ContentIteratorFlags.NONE;
				final ContentIterator forwardIterator = mRenderer.getContentIterator(location);

				// Get the location where the character ends
				forwardIterator.next(flags);
				final Location location2 = forwardIterator.getCurrentLocation();

				// Get the bookmark that represents the character
				final String startLocation = location.getBookmark();
				final String endLocation = location2.getBookmark();
				rslt = new TextRange(startLocation, endLocation);
				break;
			}
			else {
				// There is no character at given coordinates
				return null;
			}
		}

		default:
			{
				break;
			}
		}

	return rslt;
}

	/**
	 * EPUB only: from the hit location it walks back while letters or digits continue, then steps
	 * forward once; it walks forward the same way, then steps back once. The result is kept only
	 * when the start lies before the end, and all native locations and iterators are released.
	 */
	public TextRange getSingleWord(float x, float y) {
		TextRange rslt = null;

		switch (mRenderer.getMimeType()) {
		case PDF: {
			// not supported for PDF
			break;
		}

		case EPUB: {
			final String locationAsString = mRenderer.getStringAtCoordinates(x, y, HitTestFlags.NONE);

			if (!TextUtils.isEmpty(locationAsString)) {
				Location location;
				try {
					location = mRenderer.getLocationFromBookmark(locationAsString);
				}
				catch (final Exception exc) {
					Log.e(TAG, "Exception thrown creating Location!", exc);
					return null;
				}

				final int flags = ContentIteratorFlags.NONE;
				final ContentIterator backwardIterator = mRenderer.getContentIterator(location);

				// Get the location where the word begins
				while (true) {
					final String c = backwardIterator.previous(flags);
					// Only the first character of each step is tested, and an empty string ends
					// the walk at the text boundary.
					if (TextUtils.isEmpty(c) || !Character.isLetterOrDigit(c.charAt(0))) {
						break;
					}
				}
				backwardIterator.next(flags);
				final Location location1 = backwardIterator.getCurrentLocation();

				// Get the location where the word ends
				final ContentIterator forwardIterator = mRenderer.getContentIterator(location);
				while (true) {
					final String c = forwardIterator.next(flags);
					if (TextUtils.isEmpty(c) || !Character.isLetterOrDigit(c.charAt(0))) {
						break;
					}
				}
				forwardIterator.previous(flags);
				final Location location2 = forwardIterator.getCurrentLocation();

				// Get the bookmark that represents the word
				if (location1.compareTo(location2) < 0) {
					final String startLocation = location1.getBookmark();
					final String endLocation = location2.getBookmark();
					rslt = new TextRange(startLocation, endLocation);
				}

				// Clean up
				if (location != null) {
					location.release();
				}

				if (location1 != null) {
					location1.release();
				}

				if (location2 != null) {
					location2.release();
				}
				
				if (backwardIterator != null) {
					backwardIterator.release();
				}
				
				if (forwardIterator != null) {
					forwardIterator.release();
				}

				break;
			}
		}
		}

		if (rslt != null) {
			final String textAtLocation = mRenderer.getTextAtLocation(rslt.getStartLocation(), rslt.getEndLocation());
			Log.d(TAG, "Text to highlight: [" + textAtLocation +"]");
		}

		return rslt;
	}

	/**
	 * Requires a selection; opens the context menu at the selection's position and marks it as
	 * shown for the tap toggle.
	 */
	public void completeTextSelection() {
		TextRange text = getSelectedText();
		mContextMenuController.showReaderContextMenuForSelectedText(mViewPager.getChildFromAdapter(mViewPager.getCurrentItem()),
				calculateContextMenuPosition(),
				getRenderer().getTextAtLocation(text.getStartLocation(), text.getEndLocation()),
				false);
		mIsContextMenuShownForTextSelection = true;
	}

	/**
	 * Attaches detached handles to the current page and positions them under the first and last
	 * text boxes. The left handle sits three quarters of its width left of the first box, e.g. box
	 * left 100 and a 40 px drawable give x = 70; the right one sits a quarter width left of the
	 * last box's right edge.
	 */
	private void updateTextSelectionHandlesPosition(ArrayList<RectF> textBoxes) {
		if (textBoxes != null && textBoxes.size() > 0) {
			if (mTextSelectionHandleLeft.getParent() == null) {
				mCurrentPageView.addView(mTextSelectionHandleLeft);
			}
			if (mTextSelectionHandleRight.getParent() == null) {
				mCurrentPageView.addView(mTextSelectionHandleRight);
			}

			ViewHelper.setX(mTextSelectionHandleLeft, (int) textBoxes.get(0).left - mTextSelectionHandleLeft.getDrawable().getMinimumWidth() * 3/4);
			ViewHelper.setY(mTextSelectionHandleLeft, (int) textBoxes.get(0).bottom);
			ViewHelper.setX(mTextSelectionHandleRight, (int) textBoxes.get(textBoxes.size() - 1).right - mTextSelectionHandleRight.getDrawable().getMinimumWidth() * 1/4);
			ViewHelper.setY(mTextSelectionHandleRight, (int) textBoxes.get(textBoxes.size() - 1).bottom);
		}
		else {
			mCurrentPageView.removeView(mTextSelectionHandleLeft);
			mCurrentPageView.removeView(mTextSelectionHandleRight);
		}
	}

	/**
	 * Bounds the selection's boxes. When the selection is taller than half the rendered height it
	 * returns a 1 px strip at its vertical middle; otherwise the box is extended down by the
	 * handle height. Returns null without a selection or boxes.
	 */
	private RectF calculateContextMenuPosition() {
		if (mSelectedText != null) {
			ArrayList<RectF> rects = getRenderer().getTextBoxes(mSelectedText, false);
			if (rects.size() > 0) {
				float top = rects.get(0).top;
				float bottom = rects.get(rects.size() - 1).bottom;
				float selectionHeight = bottom - top;
				float left = renderedImageWidth;
				float right = 0;
				for (RectF rect : rects) {
					if (rect.left < left) {
						left = rect.left;
					}
					if (rect.right > right) {
						right = rect.right;
					}
				}
				return (selectionHeight) > (renderedImageHeight / 2) ?
						new RectF(left,
								top + (bottom - top) / 2,
								right,
								top + (bottom - top) / 2 + 1) :
									new RectF(left, top, right, bottom + mTextSelectionHandleRight.getMeasuredHeight());
			}
		}
		return null;
	}

	/**
	 * Turns the selection into a highlight named like bookmarks. Intersecting highlights widen its
	 * bounds and prepend their notes. If one has the same hash it only takes the note and returns;
	 * otherwise they are removed from the renderer and synced as deleted, and the new highlight is
	 * added, repainted, saved and synced.
	 */
	public void addHighlightToDocument(String note) {
		if (mSelectedText != null) {
			final String startUrl = mSelectedText.getStartLocation();
			final String endUrl = mSelectedText.getEndLocation();
			LocalDocument doc = (LocalDocument) localService.getDocumentById(documentId, m_isPreview);
			//Get progress for page
			int progress = getProgressForPage(getRenderer());
			//Get highlight name (same as bookmarks)
			String name = "Highlight";
			Renderer.TocEntry entry = getEntryForPage(tocEntryList, tocEntries, getRenderer().getCurrentPageNumber());
			if (entry != null) {
				name = entry.name;
			} else {
				// Without a chapter the name counts up from the number of highlights until no
				// bookmark has it, e.g. 2 highlights and a free "Highlight 2" give that name.
				int noOfHighlights = doc != null ? doc.getHighlights().size() : 0;
				String newName;
				do {
					newName = name + " " + noOfHighlights;
					noOfHighlights++;
				} while (doc != null && doc.getBookmark(newName) != null);
				name = newName;
			}
            // Create a new highlight or add selected text to the existing adjacent highlighted text
			Document.Highlight newHighlight = new Document.Highlight(name, BookmarkUtils.getHighlightHash(startUrl, endUrl), startUrl, endUrl, note, getRenderer().getTextAtLocation(startUrl, endUrl), progress);
			// If highlights intersect we should create only one highlight and delete other intersected
            String newNote = "";
			List<Document.Highlight> intersectingHighlights = new ArrayList<Document.Highlight>();
			for (Document.Highlight highlight : mHighlightsList) {
				TextRange textToHighlight = new TextRange(highlight.startUrl, highlight.endUrl);
				if (TextRange.intersects(textToHighlight, mSelectedText)) {
					//Updating startUrl and endUrl for merged highlight
					if (Location.compareLocations(highlight.startUrl, newHighlight.startUrl) < 0) {
						newHighlight.startUrl = highlight.startUrl;
					}
					if (Location.compareLocations(highlight.endUrl, newHighlight.endUrl) > 0) {
						newHighlight.endUrl = highlight.endUrl;
					}
                    // Adding the old note to the new note
					String oldNote = highlight.getNote();
					if (oldNote != null && oldNote.length() > 0) {
						newNote = newNote + oldNote + "\n";
					}
					// A matching hash means this exact range is already highlighted, so only the
					// combined note is stored on it.
					if (newHighlight.entry.equals(highlight.entry)) {
                        newNote += note;
                        highlight.setNote(newNote);
                        if (doc != null) {
                            localService.updateDocument(doc);
                        }
                        syncBookmark(highlight.entry, false);
						return;
					}
					else {
						//we should delete this highlight
						intersectingHighlights.add(highlight);
					}
				}
			}
			// If at least one highlight intersects new highlight we should merge it into one
			if (intersectingHighlights.size() > 0) {
                newNote += note;
                newHighlight.setNote(newNote);
				//Set up new context
				newHighlight.context = getRenderer().getTextAtLocation(newHighlight.startUrl, newHighlight.endUrl);
				for (Document.Highlight intersectingHighlight : intersectingHighlights) {
					// A highlight missing from the index list stays in mHighlightsList and is not
					// synced as deleted.
					int index = findHighlightHashInIndex(intersectingHighlight.entry);
					if (index > -1) {
						mRenderer.removeHighlight(index);
                        mHighlightsList.remove(intersectingHighlight);
                        syncBookmark(intersectingHighlight.entry, true);
						mHighlightIndices.remove(intersectingHighlight.entry);
					}
				}
			}
			mHighlightsList.add(newHighlight);
			// The hash check keeps the renderer from getting the same highlight twice; the
			// renderer's returned index places the hash.
			if (findHighlightHashInIndex(newHighlight.entry) == -1) { //to prevent duplication in renderer
				int indexOfHighlightToBeAdded = getRenderer().addHighlight(newHighlight);
				insertOrAppendHighlightHash(indexOfHighlightToBeAdded, newHighlight.entry);
			}
			updateRenderedHighlights(false);
			if (doc != null) {
				doc.addHighlight(newHighlight);
				localService.updateDocument(doc);
				syncBookmark(newHighlight.entry, false);
			}
		}
	}

	/**
	 * Acts only on highlights tracked in mHighlightIndices. The renderer slot is removed before
	 * the hash, so the index still matches; the highlight is then synced as deleted and the screen
	 * repainted.
	 */
	public void deleteHighlightFromDocument(Document.Highlight highlightToDelete) {
		if (highlightToDelete != null && mHighlightIndices != null) {
            int index = findHighlightHashInIndex(highlightToDelete.entry);
            if (index > -1) {
           		mRenderer.removeHighlight(index);
                mHighlightsList.remove(highlightToDelete);
                syncBookmark(highlightToDelete.entry, true);
                mHighlightIndices.remove(highlightToDelete.entry);
                updateRenderedHighlights(false);
            }
		}
	}

	public void showDeleteHighlightWithNoteDialog() {
		editNoteDialogs.showDeleteHighlightWithNoteDialog();
	}

	/**
	 * With resetAll it reloads highlights, blanks every page and recaches all screens; otherwise
	 * it redraws only the current screen and replaces that pager item's bitmap in the renderer's
	 * cache.
	 */
	private void updateRenderedHighlights(final boolean resetAll) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				if (resetAll) {
					resetHighlightsInRenderer();
					for (int i = 0; i < mScreensNumber; i++) {
						mPagerAdapter.getPageView(i).setBackgroundResource(android.R.color.white);
					}
				}
				showLoadingDialog();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap screen = null;
				if (resetAll) {
					getRenderer().cacheScreens();
				}
				else {
					screen = getRenderer().getCurrentScreen(false);
				}
				return screen;
			}

			@Override
			protected void onPostExecute(Bitmap newCurrentScreen) {
				if (resetAll) {
					mScreensNumber = getRenderer().getScreensNumber();
					for (int i = 0; i < mScreensNumber; i++) {
						Drawable d = new BitmapDrawable(getResources(), getRenderer().getCachedScreen(i));
						mPagerAdapter.getPageView(i).setBackgroundDrawable(d);
					}
				}
				else {
					// Update screen that was updated with highlights
					Drawable d = new BitmapDrawable(getResources(), newCurrentScreen);
					mPagerAdapter.getPageView(mViewPager.getCurrentItem()).setBackgroundDrawable(d);
					// Update cached screen in renderer
					getRenderer().replaceCachedScreen(mViewPager.getCurrentItem(), newCurrentScreen);
				}
				dismissLoadingDialog();
			}
		}.execute();
	}

	/**
	 * Reloads the list from the document, removes the renderer's highlights from the last index
	 * down so lower indices stay valid, e.g. 3 hashes remove slots 2, 1 and 0, then re-adds each
	 * highlight at the index the renderer returns.
	 */
	private void resetHighlightsInRenderer() {
		mHighlightsList = getHighlightsForDocument();
		if (mHighlightIndices != null && mHighlightIndices.size() > 0) { //check if content exists
			for (int i = mHighlightIndices.size() - 1; i >= 0; --i) { //remove from the end
				getRenderer().removeHighlight(i);
			}
			mHighlightIndices.clear();
		}
		for(Document.Highlight highlight : mHighlightsList) {
			if (findHighlightHashInIndex(highlight.entry) == -1) { //to prevent duplication in renderer
				int indexOfHighlightToBeAdded = getRenderer().addHighlight(highlight);
				insertOrAppendHighlightHash(indexOfHighlightToBeAdded, highlight.entry);
			}
		}
	}

	/**
	 * Linear search returning the position of the hash, or -1 when absent.
	 */
	private int findHighlightHashInIndex(String highlightHash) {
		for (int i = 0; i < mHighlightIndices.size(); ++i) {
			if (mHighlightIndices.get(i).equals(highlightHash)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Negative indices are ignored; an index up to the list size inserts there, a larger one
	 * appends, e.g. size 2 and index 5 add at position 2.
	 */
	private void insertOrAppendHighlightHash(int indexOfHighlightToBeAdded, String highlightHash) {
		if (indexOfHighlightToBeAdded >= 0) {
			if (mHighlightIndices.size() >= indexOfHighlightToBeAdded) {
				mHighlightIndices.add(indexOfHighlightToBeAdded, highlightHash);
			}
			else {
				mHighlightIndices.add(highlightHash);
			}
		}
	}

	/**
	 * Without a highlight no extras are set, so the editor starts a note for the current
	 * selection.
	 */
	public void launchEditNoteDialogFragment(Document.Highlight highlight) {
		Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_EDIT_NOTE");
		intent.setPackage(getPackageName());
		if (highlight != null) {
			intent.putExtra("bookmark.name", highlight.name);
			intent.putExtra("bookmark.entry", highlight.entry);
			intent.putExtra("bookmark.note", highlight.getNote());
			intent.putExtra("bookmark.highlight", true);
		}
		startFragmentForResult(intent, REQUEST_EDIT_NOTE);
	}

	/**
	 * Pushes the selection's boxes to the overlay and handles; with no selection it clears both
	 * and invalidates the page.
	 */
	public void updateTextSelectionUI() {
		if (mSelectedText != null) {
			ArrayList<RectF> textBoxes = mRenderer.getTextBoxes(mSelectedText, false);
			if (mTextSelectionView != null) {
				mTextSelectionView.setTextBoxes(textBoxes);
			}
			updateTextSelectionHandlesPosition(textBoxes);
		}
		else {
			if (mTextSelectionView != null) {
				mTextSelectionView.setTextBoxes(null);
			}
			updateTextSelectionHandlesPosition(null);
			mCurrentPageView.invalidate();
		}
	}

	/**
	 * Deletes every bookmark and highlight locally, saves, then syncs on the calling thread; a
	 * sync failure is only logged.
	 */
	public void deleteAllBookmarks() {
		LocalDocument doc = (LocalDocument)localService.getDocumentById(documentId, m_isPreview);
		if (doc != null) {
			List<Document.Bookmark> allBookmarks = doc.getAllBookmarks();
			for (Document.Bookmark bookmark : allBookmarks) {
				if (bookmark instanceof Document.Highlight) {
					doc.deleteHighlight((Document.Highlight) bookmark);
				}
				else {
					doc.deleteBookmark(bookmark.entry);
				}
			}
			localService.updateDocument(doc);
			try {
				bookmarkService.syncBookmarksForDocument(doc);
			} catch (IOException e) {
				Log.e(ReaderActivity.class.getSimpleName(), "Error deleting all bookmarks");
			}
		}
	}

	/**
	 * Migrate old bookmarks with notes to highlighted bookmarks.
	 *
	 * @param doc doc to migrate
	 * @return true if migrated any
	 */
	protected boolean migrateOldBookmarks(LocalDocument doc) {
		Renderer renderer = getRenderer();
		if(renderer == null) {
			return false;
		}
		// Bookmarks with notes become highlights ending just past the word that follows the first
		// 50 characters; the note is then removed from the bookmark. The caller must persist and
		// sync the document.
		boolean hasAnyBeenMigrated = false;
		List<Document.Bookmark> bookmarks = doc.getAllBookmarks();
		for(Document.Bookmark bm : bookmarks) {
			if(!(bm instanceof Document.Highlight) && bm.getNote() != null && bm.getNote().length() > 0) {
				// Highlight with the new mechanism
				try {
					String startUrl = bm.entry;
					Location location = renderer.getLocationFromBookmark(startUrl);
					ContentIterator forwardIterator = renderer.getContentIterator(location);
					// Skip 50 characters, then extend to the end of the current word
					forwardIterator.getNextNCharsAndCollapseWhitespace(50);
					String c;
					// The do-while consumes at least one character and stops after the first
					// non-letter, so the end lies just past that character.
					do {
						c = forwardIterator.next(ContentIteratorFlags.NONE);
					} while(!TextUtils.isEmpty(c) && Character.isLetterOrDigit(c.charAt(0)));
					Location location2 = forwardIterator.getCurrentLocation();
					String endUrl = location2.getBookmark();

					Document.Highlight highlight = new Document.Highlight(bm.name, BookmarkUtils.getHighlightHash(startUrl, endUrl), startUrl, endUrl, bm.getNote(), getRenderer().getTextAtLocation(startUrl, endUrl), bm.progress);
					doc.addHighlight(highlight);
					doc.deleteBookmarkNote(bm.entry);

					// Any failure for one bookmark skips only that bookmark; the others are still
					// migrated.
					hasAnyBeenMigrated=true;
				} catch (Exception e) {
					//Invalid entry.
				}
			}
		}

		return hasAnyBeenMigrated;
	}


	/**
	 * Long-press selection only for renderers in reflow mode: the press picks a word as the
	 * anchor, dragging grows the selection word by word, and releasing opens the context menu.
	 */
	public class TxtrGestureListener extends GestureDetector.SimpleOnGestureListener implements LongTouchDetector.OnLongTouchListener {

		private final String TAG = TxtrGestureListener.class.getSimpleName();

		@Override
		public boolean onLongTouchStarted(MotionEvent e) {
			Log.d(TAG, "onLongTouchStarted");

			boolean result = false;

			// Controls are hidden first so they do not cover the word being selected.
			if (mRenderer!= null && mRenderer.isReflowModeEnabled()) {
				if (readerControls.getVisibility() == View.VISIBLE) {
					toggleControls();
				}
				final TextRange textRange = getSingleWord(e.getX(), e.getY());
				if (textRange != null) {
					result = true;
					setInitialSelectedText(textRange);
					mAnchorStart = textRange.getStartLocation();
					mAnchorEnd = textRange.getEndLocation();

					// Update the text selection UI
					updateTextSelectionUI();

					// Repaint the screen
					mCurrentPageView.postInvalidate();
				}
			}

			return result;
		}

		@Override
		public boolean onLongTouchCompleted(MotionEvent e) {
	        Log.d(TAG, "onLongTouchCompleted");

	        boolean result = false;

	        if (getInitialSelectedText() != null) {
	            // Trigger to show the context menu
	            completeTextSelection();
	            result = true;
	        }

	        return result;
		}

		@Override
		public boolean onLongDragMoved(MotionEvent e) {
			Log.d(TAG, "onLongTouchMoved");

	        boolean result = false;

	        TextRange initWord = getInitialSelectedText();

	        if (initWord != null) {
	            // Signal the event has been consumed
	            result = true;

	            // Get the new selected text
	            TextRange word = getSingleWord(e.getX(), e.getY());

	            if (word != null) {
	                final String initStart = initWord.getStartLocation();
	                final String initEnd = initWord.getEndLocation();

	                final String textStart = word.getStartLocation();
	                final String textEnd = word.getEndLocation();
	                
	                if (textStart.equals(initStart) && textEnd.equals(initEnd)) {
	                    mAnchorEnd = initWord.getEndLocation();
	                    mAnchorStart = initWord.getStartLocation();
	                    
	                    setSelectedText(initWord);
	                }
	                else if ((Location.compareLocations(textStart, initStart)) < 0) {
	                    mAnchorEnd = initWord.getEndLocation();
	                    mAnchorStart = word.getStartLocation();
	                    
	                    setSelectedText(new TextRange(textStart, initEnd));
	                }
	                else {
	                    if ((Location.compareLocations(initEnd, textEnd)) < 0) {
	                        mAnchorStart = initWord.getStartLocation();
	                        mAnchorEnd = word.getEndLocation();
	                        
	                        setSelectedText(new TextRange(initStart, textEnd));
	                    }
	                }
	                
					// Update the selectedtext UI
					updateTextSelectionUI();

					// Repaint the screen
					mTextSelectionView.invalidate();
	            }
	        }

	        // Update the selectedtext UI
			updateTextSelectionUI();

	        return result;
		}

		@Override
		public boolean onLongDragCompleted(MotionEvent e) {
			Log.d(TAG, "onLongDragCompleted");

	        boolean result = false;

	        if (getInitialSelectedText() != null) {
	             completeTextSelection();
	             result = true;
	        }

	        if (mSelectedText != null) {
	            Log.d(TAG, "Selected text: " + mRenderer.getTextAtLocation(mSelectedText.getStartLocation(), mSelectedText.getEndLocation()));
	        }

	        return result;
		}
	}

	/**
	 * Writes the "last.position" bookmark and reading progress, saves and syncs the document, then
	 * migrates old note bookmarks and syncs again if any changed. The result is the first sync's
	 * outcome.
	 */
	private class UpdateLastReadPageBookmarkAsyncTask extends
	TxtrBaseAsyncTask<Void, Void, Boolean> {

		private String mBookmark;

		public UpdateLastReadPageBookmarkAsyncTask(String bookmark, int progress) {
			mBookmark = bookmark;
			mProgress = progress;
		}

		@Override
		protected Boolean performTaskInBackground(Void... params)
				throws Exception {
			Boolean rslt = false;
			if (documentId != null && localService != null) {
				LocalDocument doc = (LocalDocument) localService.getDocumentById(documentId, m_isPreview);
				if (doc != null) {
					doc.addBookmark("last.position", mBookmark,
							mProgress);
					doc.setReadingProgress(mProgress);
					localService.updateDocument(doc);
					rslt = bookmarkService.syncBookmarksForDocument(doc);

                    if(migrateOldBookmarks(doc)) {
                        // Upload the bookmarks again if migration is needed
                        bookmarkService.syncBookmarksForDocument(doc);
                    }
				}
			}

			return rslt;
		}

		@Override
		protected void continueOnPostExecute(Boolean synced) {
			if (!synced) {
				Log.e(this, "UpdateLastReadPageBookmarkAsyncTask(): Not synced!");
			} else {
				Log.d(this, "UpdateLastReadPageBookmarkAsyncTask(): Synced!");
			}
		}

		@Override
		protected void onError() {
			Exception error = getError();
			if (error instanceof AuthenticationInvalidTxtrException) {
				ReaderActivity.this.onError(error);
			} else {
				Log.e(this, "UpdateLastReadPageBookmarkAsyncTask(): "
						+ error.getMessage(), error);
			}
		}

	}

	/**
	 * Deletes the highlight last hit by a tap, if any, when the delete-with-note dialog confirms.
	 */
	private class DeleteHighlightWithNoteDialogActionListener implements EditNoteDialogs.DeleteHighlightWithNoteDialogActionListener {
		@Override
		public void onDelete() {
			if (tappedHighlight != null) {
				deleteHighlightFromDocument(tappedHighlight);
			}
		}
	}

}
