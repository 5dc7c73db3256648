/*
 * Displays PDF documents in one of two rendering strategies: a zooming one, which is the default,
 * and a reflowing one, switched by the page mode checkbox. In zoom mode the activity runs paging
 * itself. reloadScreen has the renderer cache screens on a background task and builds one
 * ImageZoomView per cached screen inside a ViewPager. An idle swipe to an outer slot then calls
 * previousScreen or nextScreen, which move the renderer, re-bind the cached bitmaps and recenter
 * the pager on slot 1. In reflow mode these paths defer to ReaderActivity. The shared
 * pageCalculationInProgress flag keeps screen moves, reloads and orientation handling from
 * overlapping, and the zoom level is stored as the document's font-size index.
 */
package com.brilatec.android.reader.pdf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.PanListener;
import com.sonyericsson.zoom.ZoomState;
import com.brilatec.android.R;
import com.brilatec.android.reader.ReaderActivity;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.ui.TxtrPagerAdapter;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RMSDKLoader;
import renderer.impl.RendererFactory;
import renderer.service.PDFRenderer;
import renderer.service.Renderer;

public class PdfReaderActivity extends ReaderActivity {
    /**
     * The zoom value at which the image currently on screen shall be rescaled to full resolution.
     */
    private static final float ZOOM_VALUE_IMAGE_RESCALE_TRIGGER = 1.5f;

    /**
     * Both strategies are built once in prepareRenderer; renderingStrategy points at one of them,
     * and instanceof checks on it select the behaviour of paging, reloading, zooming and teardown
     * throughout the class.
     */
    private ReflowingRenderingStrategy reflowStrategy;
    private ZoomingRenderingStrategy zoomStrategy;
    private PdfRenderingStrategy renderingStrategy;

    /**
     * Clicking this checkbox switches strategies through togglePageMode.
     */
    private CheckBox togglePagemode;

    /**
     * Non-null while a zoom-mode reload is running; a further reloadScreen call then only sets
     * restartReloadScreen, and onPostExecute runs the reload again.
     */
    private AsyncTask<Void, Void, Void> refreshAsyncTask;
    /**
     * Background fetch of the current screen at full resolution; it is cancelled and cleared
     * before every screen move or reload, so that its result is not placed on a page that has
     * changed.
     */
    private AsyncTask<Void, Void, Bitmap> rescaleScreenAsyncTask;

    private ImageButton buttonZoomInPDF;
    private ImageButton buttonZoomOutPDF;

    /**
     * The disabled button of this pair marks the active fit mode, and reloadScreen reads isEnabled
     * to pick each page's starting zoom.
     */
    private ImageButton fitHightWidth, fitWidth;

    /**
     * Static, so it is shared by all instances; it is passed to the zoom strategy, reset on every
     * reload and pushed into a page's zoom control before a page turn.
     */
    private static ZoomState lastZoomState;
    /**
     * Holds currentFontSizeIndex as it stood at the end of onCreate.
     */
    public static int originalZoom;

    @Override
    protected Document.Format getFormat() {
        return Document.Format.PDF;
    }

    /**
     * Reflow mode renders at 2.5 times quality; zoom mode, and any time before a strategy is set,
     * uses 1.
     */
    @Override
    protected float getQualityFactorForDevice() {
        return renderingStrategy instanceof ReflowingRenderingStrategy ? 2.5f : 1f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preventPageFlipIfSameBookmark = false;
        findViewById(R.id.togglePDFPageMode).setVisibility(View.VISIBLE);

        // Zoom-mode pages get their own touch listeners on each ImageZoomView, so the pager's
        // listener is removed here; togglePageMode puts it back for reflow mode.
        mViewPager.setOnTouchListener(null);
        mViewPager.setOnSingleTapAction(mOnSingleTapAction);
        // Each creation replaces the shared static zoom state with a fresh one before
        // prepareRenderer hands it to the zoom strategy.
        lastZoomState= new ZoomState();
        originalZoom = currentFontSizeIndex;        
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();

        if (continueInitialization && isResuming()) {
        }
    }

    @Override
    protected String getFileExtension() {
        return ".pdf";
    }

    @Override
    protected Renderer getRenderer() {
        // The renderer is fetched from the factory on every call; the methods here call
        // getRenderer again each time rather than keeping a reference.
        return RendererFactory.getCurrentPDFRenderer();
    }

    @Override
    protected boolean migrateOldBookmarks(LocalDocument doc) {
        return false;
    }

    @Override
    protected Renderer getNewRendererForProtectedDocument(File docFile, double clientWidth, double clientHeight, String lcString, String deviceId,
                    String userId, DRMManagerImpl drmManager) {
        return RendererFactory.getNewPDFRendererForProtectedDocument(docFile, renderedImageWidth, renderedImageHeight, lcString, deviceId, userId,
                        m_drmManagerImpl);
    }

    @Override
    protected synchronized void previousScreen() {
        // In reflow mode paging is left to ReaderActivity. Without direct rendering support, a
        // request that arrives while a move or reload is running is dropped.
        if (renderingStrategy instanceof ReflowingRenderingStrategy) {
            super.previousScreen();
            return;
        } else if (!RMSDKLoader.hasLoadedWithDirectRenderingSupport() && pageCalculationInProgress) {
            return;
        }

        if (rescaleScreenAsyncTask != null) {
            rescaleScreenAsyncTask.cancel(true);
            rescaleScreenAsyncTask = null;
        }
        // An open appearance bar is closed before the page changes.
        if (appearanceBar.getVisibility() == View.VISIBLE) {
            toggleAppearanceBar();
        }
        // The flag marks the renderer as busy for the whole move, and it is cleared both when no
        // previous screen exists and after a move.
        if (!pageCalculationInProgress) {
            pageCalculationInProgress = true;
            if (getRenderer().isPreviousScreenAvailable()) {
                Boolean success = getRenderer().moveToPreviousScreen();
                if (success) {
                    // After a successful move, each pager slot is re-bound to the renderer's
                    // cached screen with the same index. The pager then jumps back to slot 1, the
                    // middle one, without animation, so the user can swipe again in either
                    // direction.
                    for (int i = 0; i < mScreensNumber; i++) {
                        ImageZoomView tepm1 = (ImageZoomView) (((FrameLayout) mPagerAdapter.getPageView(i))).getChildAt(0);
                        tepm1.setImage(getRenderer().getCachedScreen(i));
                    }
                    mViewPager.setCurrentItem(1, false);
                }
            } else {
                pageCalculationInProgress = false;
                return;
            }
            pageCalculationInProgress = false;
            updateBookmarkIndicatorImage();
            // Progress is zero-based: page 5 of 20 gives updateProgress(4, 19, title).
            updateProgress(getRenderer().getCurrentPageNumber() - 1, getRenderer().getPageCount() - 1, title);
            setLastReadPageBookmark(getRenderer().getBookmarkForCurrentScreen(), getProgressForPage(getRenderer()));
            // The reported path takes the form /reader/<documentId>/<page>, with the page number
            // one-based.
            analyticsService.reportReadingEvent("/reader/" + documentId + "/" + getRenderer().getCurrentPageNumber());
            setChapterAndPage();
        }
    }

    @Override
    protected synchronized void nextScreen() {
        // Mirrors previousScreen in the forward direction. Here the bookmark indicator is
        // refreshed after the last-read bookmark is stored rather than before.
        if (renderingStrategy instanceof ReflowingRenderingStrategy) {
            super.nextScreen();
            return;
        } else if (!RMSDKLoader.hasLoadedWithDirectRenderingSupport() && pageCalculationInProgress) {
            return;
        }

        if (rescaleScreenAsyncTask != null) {
            rescaleScreenAsyncTask.cancel(true);
            rescaleScreenAsyncTask = null;
        }
        if (appearanceBar.getVisibility() == View.VISIBLE) {
            toggleAppearanceBar();
        }
        if (!pageCalculationInProgress) {
            pageCalculationInProgress = true;
            if (getRenderer().isNextScreenAvailable()) {
                // On success the slots are re-bound and the pager is recentered on slot 1 exactly
                // as in previousScreen.
                Boolean success = getRenderer().moveToNextScreen();
                if (success) {
                    for (int i = 0; i < mScreensNumber; i++) {
                        ImageZoomView tepm2 = (ImageZoomView) (((FrameLayout) mPagerAdapter.getPageView(i))).getChildAt(0);
                        tepm2.setImage(getRenderer().getCachedScreen(i));
                    }
                    mViewPager.setCurrentItem(1, false);
                }
            } else {
                pageCalculationInProgress = false;
                return;
            }
            pageCalculationInProgress = false;
            updateProgress(getRenderer().getCurrentPageNumber() - 1, getRenderer().getPageCount() - 1, title);
            setLastReadPageBookmark(getRenderer().getBookmarkForCurrentScreen(), getProgressForPage(getRenderer()));
            updateBookmarkIndicatorImage();
            analyticsService.reportReadingEvent("/reader/" + documentId + "/" + getRenderer().getCurrentPageNumber());
            setChapterAndPage();
        }
    }

    @Override
    protected void prepareRenderer(RendererQualityParams rendererQualityParams) {
        // The renderer starts outside reflow mode, to match the zoom strategy chosen as default
        // below.
        getRenderer().disableReflowMode();

        // Both strategies get a copy of the quality params with factor 1, plus an orientation
        // taken from the rendered image size. For example, 1280x800 gives LANDSCAPE, while
        // 800x1280 or a square image gives PORTRAIT.
        reflowStrategy = new ReflowingRenderingStrategy(this, (PDFRenderer) getRenderer(),
                (LocalDocument) localService.getDocumentById(documentId, m_isPreview), localService, new RendererQualityParams(rendererQualityParams.width,
                        rendererQualityParams.height, 1f), renderedImageWidth > renderedImageHeight ? PdfRenderingStrategy.Orientation.LANDSCAPE : PdfRenderingStrategy.Orientation.PORTRAIT);
        zoomStrategy = new ZoomingRenderingStrategy(this, (PDFRenderer) getRenderer(), new RendererQualityParams(rendererQualityParams.width,
                        rendererQualityParams.height, 1f), renderedImageWidth > renderedImageHeight ? PdfRenderingStrategy.Orientation.LANDSCAPE : PdfRenderingStrategy.Orientation.PORTRAIT, lastZoomState);
        // Only the active strategy is initialised here; togglePageMode calls init again on every
        // switch.
        renderingStrategy = zoomStrategy;
        renderingStrategy.init();
    }

    @Override
    protected void prepareSearch(Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    protected void saveReaderState() {
        // Nothing is saved until prepareRenderer has set a strategy.
        if (renderingStrategy != null) {
            // The zoom or font index and the margin index are written into the stored document
            // before the active strategy saves its own state from the pager.
            Document doc = localService.getDocumentById(documentId, m_isPreview);
            if (doc instanceof LocalDocument) {
                ((LocalDocument) doc).setFontSize(currentFontSizeIndex);
                // A margin index below 0 or above pageMargins.length() is reset to 0 before it is
                // stored.
                if (currentMarginIdx < 0 || currentMarginIdx > pageMargins.length()) {
                    currentMarginIdx = 0;
                }
                ((DefaultLocalDocument) doc).setMarginIndex(currentMarginIdx);
                localService.updateDocument((LocalDocument) doc);
            }
            renderingStrategy.saveReaderState(mViewPager);
        }
    }

    @Override
    public void fetchData() throws Exception {
    	// getZoom runs before super.fetchData, so currentFontSizeIndex already holds the stored
    	// index when the superclass fetch starts.
    	getZoom();
    	super.fetchData();
    }
    
    @Override
    protected void restoreReaderState() {
        if (renderingStrategy != null) {
            renderingStrategy.restoreReaderState();
        }
        // The margin index is read back from the stored document and reset to 0 under the same
        // range check used when saving.
        Document doc = localService.getDocumentById(documentId, m_isPreview);
        if (doc instanceof LocalDocument) {
            currentMarginIdx = ((DefaultLocalDocument) doc).getMarginIndex();
            if (currentMarginIdx < 0 || currentMarginIdx > pageMargins.length()) {
                currentMarginIdx = 0;
            }
        }
    }

    /**
     * Returns the stored font-size index when a document loads and its index lies between
     * FONT_SIZE_INDEX_MIN and FONT_SIZE_INDEX_MAX. That index is adopted through setzoom, which
     * writes it back. Without a service, an id, a document or a value in range, it returns
     * currentFontSizeIndex unchanged, widened to float.
     */
    protected float getZoom(){
    	if(localService != null && documentId != null ){
    		LocalDocument doc = (LocalDocument) localService.getDocumentById(documentId, m_isPreview);
    		if (doc != null && doc.getFontSize() >= FONT_SIZE_INDEX_MIN && doc.getFontSize() <= FONT_SIZE_INDEX_MAX) {
            	Log.i(context,"Initial Zoom font "+doc.getFontSize());
                currentFontSizeIndex = doc.getFontSize();
                setzoom(currentFontSizeIndex);
            	return currentFontSizeIndex;
            }                       
    	}
    	
    	return currentFontSizeIndex;
    }
    
    /**
     * Persists fs into the stored document when one can be loaded. currentFontSizeIndex is set at
     * the end in every case, so the in-memory index changes even when nothing is stored.
     */
    private void setzoom(int fs) {
        if(localService != null && documentId != null ){
        	LocalDocument doc = (LocalDocument)localService.getDocumentById(documentId, m_isPreview);
    		if (doc != null) {
            	doc.setFontSize(fs);
            	localService.updateDocument(doc);
            	Log.i(context,"Font Size saved for "+doc.getTitle());
    		}               
        }
        currentFontSizeIndex = fs;
    }
    
    @Override
    protected void returnRenderer() {
        Log.d(this, "Returning PDF renderer...");
        Renderer renderer = getRenderer();
        // The renderer goes back to the factory only when one is present.
        if(renderer != null) {
            RendererFactory.returnPDFRenderer(renderer);
        }
    }

    @Override
    protected void zoomIn() {
        // The strategy decides whether zooming in is possible, and its answer enables or disables
        // the font-size increase button.
        boolean zoomAvailable = renderingStrategy.zoomIn(mViewPager);
        buttonIncreaseFontSize.setEnabled(zoomAvailable);

        if (zoomAvailable) {
            enableAdjustButtons();
        }

        // Only when the strategy asks for a reload after zooming, and the index is below the
        // maximum, does the index step up by one and get stored before the screen reloads. Index 3
        // becomes 4 when FONT_SIZE_INDEX_MAX is above 3.
        if (zoomAvailable && renderingStrategy.shallReloadAfterZoom() && currentFontSizeIndex < FONT_SIZE_INDEX_MAX) {
        	setzoom(currentFontSizeIndex + 1);
            Log.i(context,"ZoomIn INDEX "+currentFontSizeIndex);
        	setStateZoomButtons();
            reloadScreen();
        }
    }

    @Override
    protected void zoomOut() {
        // Mirror of zoomIn: the strategy's answer drives the decrease button, and the index steps
        // down by one only above FONT_SIZE_INDEX_MIN and when a reload is requested.
        boolean zoomAvailable = renderingStrategy.zoomOut(mViewPager);
        buttonDecreaseFontSize.setEnabled(zoomAvailable);
        if (zoomAvailable) {
            enableAdjustButtons();
        }
        if (zoomAvailable && renderingStrategy.shallReloadAfterZoom() && currentFontSizeIndex > FONT_SIZE_INDEX_MIN) {
        	setzoom(currentFontSizeIndex - 1);
            Log.i(context,"ZoomOut INDEX "+currentFontSizeIndex);
        	setStateZoomButtons();
            reloadScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // landscapeMode is read before and after the superclass call to detect a real orientation
        // flip.
        boolean oldLandscapeMode = landscapeMode;
        super.onConfigurationChanged(newConfig);
        boolean newLandscapeMode = landscapeMode;

        // Nothing changes while a move or reload is running. In zoom mode the idle reflow strategy
        // is also told the new orientation, so it is up to date when togglePageMode switches to
        // it.
        if (!pageCalculationInProgress && renderingStrategy != null) {
            if (renderingStrategy instanceof ZoomingRenderingStrategy) {
                reflowStrategy.switchOrientation(mViewPager, landscapeMode ? PdfRenderingStrategy.Orientation.LANDSCAPE : PdfRenderingStrategy.Orientation.PORTRAIT);
            }
            renderingStrategy.switchOrientation(mViewPager, landscapeMode ? PdfRenderingStrategy.Orientation.LANDSCAPE : PdfRenderingStrategy.Orientation.PORTRAIT);

            // Only an actual flip between portrait and landscape rebuilds the pages.
            if (newLandscapeMode != oldLandscapeMode) {
                // Reload the screen, skipping the link reload
                reloadScreen(true);
            }
        }
    }

    /**
     * Switches strategy in one step. The renderer's reflow mode, the pager's touch listener and
     * the visible control groups change together: font size and margin for reflow, zoom and fit
     * for zooming. Each branch ends in reloadScreen so the pages are rebuilt for the new mode.
     */
    private void togglePageMode() {
        if (renderingStrategy instanceof ReflowingRenderingStrategy) {
            getRenderer().disableReflowMode();
            enableAdjustButtons();

            renderingStrategy = zoomStrategy;
            renderingStrategy.init();
            // The pager listener is removed because zoom-mode pages install their own touch
            // handling.
            mViewPager.setOnTouchListener(null);

            findViewById(R.id.reader_layout_fontsize).setVisibility(View.GONE);
            findViewById(R.id.reader_layout_margin).setVisibility(View.GONE);

            findViewById(R.id.reader_layout_zoom).setVisibility(View.VISIBLE);
            findViewById(R.id.reader_layout_adjust).setVisibility(View.VISIBLE);

            reloadScreen();
        } else if (renderingStrategy instanceof ZoomingRenderingStrategy) {
            getRenderer().enableReflowMode();

            renderingStrategy = reflowStrategy;
            renderingStrategy.init();
            mViewPager.setOnTouchListener(mViewPagerOnTouchListener);
            
        	// The reflow strategy receives the current font-size index as its zoom, so reflowed
        	// text follows the last zoom level.
        	reflowStrategy.setZoom(mViewPager, currentFontSizeIndex);
            findViewById(R.id.reader_layout_fontsize).setVisibility(View.VISIBLE);
            findViewById(R.id.reader_layout_margin).setVisibility(View.VISIBLE);

            findViewById(R.id.reader_layout_zoom).setVisibility(View.GONE);
            findViewById(R.id.reader_layout_adjust).setVisibility(View.GONE);

            reloadScreen();
        }
    }

    @Override
    protected void initReaderControls() {
        super.initReaderControls();
        // Margin buttons start disabled because the zoom strategy is active at first.
        buttonDecreaseMargin.setEnabled(false);
        buttonIncreaseMargin.setEnabled(false);

        togglePagemode = (CheckBox) findViewById(R.id.togglePageMode);
        togglePagemode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePageMode();
            }
        });

        // The two fit buttons act as a pair: the pressed one is disabled and the other is enabled.
        // That state is also what reloadScreen reads to choose the starting zoom.
        fitHightWidth = (ImageButton) findViewById(R.id.buttonHightWidthPDF);
        fitHightWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fitHightWidth.setEnabled(false);
                fitWidth.setEnabled(true);
                // Fitting applies only in zoom mode, and it can push the zoom above the rescale
                // trigger, so the current screen is checked afterwards.
                if (renderingStrategy instanceof ZoomingRenderingStrategy) {
                    ((ZoomingRenderingStrategy) renderingStrategy).fitBothWidthHeight(mViewPager);
                    checkAndRescaleCurrentScreen();
                }
            }
        });

        fitWidth = (ImageButton) findViewById(R.id.buttonWidthPDF);
        fitWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fitHightWidth.setEnabled(true);
                fitWidth.setEnabled(false);
                if (renderingStrategy instanceof ZoomingRenderingStrategy) {
                    ((ZoomingRenderingStrategy) renderingStrategy).fitToWidth(mViewPager);
                    checkAndRescaleCurrentScreen();
                }
            }
        });

        buttonZoomInPDF = (ImageButton) findViewById(R.id.buttonZoomInPDF);
        buttonZoomOutPDF = (ImageButton) findViewById(R.id.buttonZoomOutPDF);

        buttonZoomInPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
                // Zooming in can cross the 1.5 threshold, so a full-resolution rescale may start
                // here.
                checkAndRescaleCurrentScreen();
            }
        });

        buttonZoomOutPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });

    }

    @Override
    protected void reloadScreen(final boolean skipLinkReload) {
        // Reflow mode uses the inherited reload. Zoom mode rebuilds all pages from freshly cached
        // screens on a background task.
        if (renderingStrategy instanceof ReflowingRenderingStrategy) {
            super.reloadScreen(skipLinkReload);
        } else {
            if (rescaleScreenAsyncTask != null) {
                rescaleScreenAsyncTask.cancel(true);
                rescaleScreenAsyncTask = null;
            }

            // The root background is black in night mode and white in all other colour modes,
            // matching the rendered pages.
            if (currentColorMode != RendererConstants.ColorMode.NIGHT_MODE) {
                rootView.setBackgroundColor(0xFFFFFFFF);
            }
            else {
                rootView.setBackgroundColor(0xFF000000);
            }

            // A reload already in flight absorbs this request by setting the restart flag.
            if (refreshAsyncTask != null) {
                restartReloadScreen = true;
            } else {
                restartReloadScreen = false;
                refreshAsyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread. It marks the renderer busy so paging and
                        // orientation handling hold off, shows the loading dialog, and detaches
                        // every page view so old bitmaps do not stay on screen during caching.
                        pageCalculationInProgress = true;
                        showLoadingDialog();
                        if (mViewPager != null && mViewPager.getChildCount() > 0) {
                            for (int i = 0; i < mViewPager.getChildCount(); i++) {
                                FrameLayout fl = (FrameLayout) mViewPager.getChildAt(i);
                                fl.removeAllViews();
                            }
                            mViewPager.removeAllViews();
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Night mode is set before cacheScreens, so the cached bitmaps use the
                        // current colour mode.
                        getRenderer().setNightMode(currentColorMode == RendererConstants.ColorMode.NIGHT_MODE);
                        getRenderer().cacheScreens();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The task reference is cleared before the restart check, so a repeated
                        // reloadScreen starts a new task instead of only setting the flag again.
                        refreshAsyncTask = null;
                        if (restartReloadScreen) {
                            reloadScreen(skipLinkReload);
                        } else if(getRenderer() != null){
                            // One page is built for each screen the renderer cached, and each page
                            // gets its own zoom control.
                            mScreensNumber = getRenderer().getScreensNumber();
                            mPagerAdapter = new TxtrPagerAdapter(context, mScreensNumber, true);
                            for (int i = 0; i < mScreensNumber; i++) {
                                final ImageZoomView imageZoomView = new ImageZoomView(context);
                                imageZoomView.setImage(getRenderer().getCachedScreen(i));

                                final DynamicZoomControl zoomControl = new DynamicZoomControl();
                                imageZoomView.setZoomState(zoomControl.getZoomState());

                                // Set up a pan and zoom listener for the page
                                final PanListener preProcessingPanListener =
                                        new PreProcessingPanListener(context, new PanListener(PdfReaderActivity.this));
                                // The pre-processing listener wraps a PanListener and drives this
                                // page's zoom control from touch input.
                                preProcessingPanListener.setZoomControl(zoomControl);

                                imageZoomView.setOnTouchListener(preProcessingPanListener);
                                zoomControl.setAspectQuotient(imageZoomView.getAspectQuotient());
                                preProcessingPanListener.setOnZoomFinishedListener(new PanListener.OnZoomFinishedListener() {
                                    @Override
                                    public void onZoomFinished(float zoom) {
                                        // A pinch that ends above 1.5 starts a full-resolution
                                        // rescale of the current screen.
                                        if (zoom > ZOOM_VALUE_IMAGE_RESCALE_TRIGGER) {
                                            startRescalingCurrentScreen();
                                        }
                                    }
                                });
                                preProcessingPanListener.setOnMovementStartedListener(new PanListener.OnMovementStartedListener() {
                                    @Override
                                    public void onMovementStarted() {
                                        // Any pan or zoom gesture hides the reader controls if
                                        // they are showing.
                                        if (readerControls.getVisibility() == View.VISIBLE) {
                                            toggleControls();
                                        }
                                    }
                                });
                                
                                // Every page starts from the shared state reset to centre pan
                                // (0.5, 0.5) and zoom 1. The aspect quotient is then computed from
                                // the pager size and the bitmap size. With fit-width active the
                                // zoom becomes 1/quotient, so a quotient of 0.8 gives 1.25; with
                                // fit-both active it is the quotient itself. With both buttons
                                // enabled it stays 1.
                                lastZoomState.setPanX(0.5f);
                                lastZoomState.setPanY(0.5f);
                                lastZoomState.setZoom(1f);
                                // Ensure that the full screen is visible
                                imageZoomView.getAspectQuotient().updateAspectQuotient(mViewPager.getWidth(), mViewPager.getHeight(), imageZoomView.mBitmap.getWidth(), imageZoomView.mBitmap.getHeight());
                                if (!fitWidth.isEnabled()) {
                                    lastZoomState.setZoom(1f / imageZoomView.getAspectQuotient().get());
                                } else if (!fitHightWidth.isEnabled()) {
                                    lastZoomState.setZoom(imageZoomView.getAspectQuotient().get());
                                }
                                // Keeps the zoom buttons in step with this page: both are enabled
                                // first, then the one at its limit is disabled.
                                zoomControl.getZoomState().addObserver(
                                        new Observer() {
                                        @Override
                                    public void update(Observable observable, Object data) {
                                            if (!buttonZoomInPDF.isEnabled()) buttonZoomInPDF.setEnabled(true);
                                    		if (!buttonZoomOutPDF.isEnabled()) buttonZoomOutPDF.setEnabled(true);
                                    		if (zoomControl.isZoomedOut()) buttonZoomOutPDF.setEnabled(false);
                                            else if (zoomControl.isZoomedIn()) buttonZoomInPDF.setEnabled(false);
                                        }
                                        });

                                // The notify right after applying the state runs the observer
                                // once, so the buttons match the starting zoom at once.
                                zoomControl.updateZoomState(lastZoomState);
                                zoomControl.getZoomState().notifyObservers();
                                // The zoom control is kept as the view's tag; the page-change
                                // listener and checkAndRescaleCurrentScreen read it back from
                                // there.
                                imageZoomView.setTag(zoomControl);

                                ((FrameLayout) mPagerAdapter.getPageView(i)).addView(imageZoomView);
                            }
                            mViewPager.setAdapter(mPagerAdapter);
                            mViewPager.setCurrentItem(1, false);
                            mViewPager.setOnPageChangeListener(
                                new ViewPager.OnPageChangeListener() {
                                    // Tracks the current and the previous selected slot; both
                                    // start at the middle slot 1.
                                    private int mSelectedPageIndex = 1;
                                    private int mPreviouslySelectedPageIndex = 1;

                                    @Override
                                    public void onPageSelected(int pageIndex) {
                                        mPreviouslySelectedPageIndex = mSelectedPageIndex;
                                        mSelectedPageIndex = pageIndex;
                                    }

                                    @Override
                                    public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
                                        // Do nothing
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int state) {
                                        // When a swipe settles, the renderer may return a
                                        // scaled-down copy of the large bitmap in the slot just
                                        // left. If so, that copy replaces both the view's image
                                        // and the cached screen.
                                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                                            Bitmap replacementBitmap = getRenderer().checkAndScaleDownLargeCachedScreen(mPreviouslySelectedPageIndex);
                                            if (replacementBitmap != null) {
                                                FrameLayout pageView = (FrameLayout) mPagerAdapter.getPageView(mPreviouslySelectedPageIndex);
                                                ImageZoomView imageZoomView = (ImageZoomView) pageView.getChildAt(0);
                                                imageZoomView.setImage(replacementBitmap);
                                                getRenderer().replaceCachedScreen(mPreviouslySelectedPageIndex, replacementBitmap);
                                            }

                                            // Slot 0, or landing on slot 1 from slot 2 when no
                                            // next screen exists, counts as going back. The slot
                                            // left behind (2 in that case, otherwise 1) is reset
                                            // to the shared zoom state before previousScreen
                                            // re-binds the images and recenters the pager.
                                            if (mSelectedPageIndex == 0 || (mSelectedPageIndex == 1 && mPreviouslySelectedPageIndex == 2 && !getRenderer().isNextScreenAvailable())) {
                                                if (mPreviouslySelectedPageIndex == 2) {
                                                    FrameLayout pageView = (FrameLayout) mPagerAdapter.getPageView(2);
                                                    DynamicZoomControl zoomControl = (DynamicZoomControl) pageView.getChildAt(0).getTag();
                                                    zoomControl.updateZoomState(lastZoomState);
                                                    zoomControl.getZoomState().notifyObservers();
                                                } else {
                                                    FrameLayout pageView = (FrameLayout) mPagerAdapter.getPageView(1);
                                                    DynamicZoomControl zoomControl = (DynamicZoomControl) pageView.getChildAt(0).getTag();
                                                    zoomControl.updateZoomState(lastZoomState);
                                                    zoomControl.getZoomState().notifyObservers();
                                                }
                                                previousScreen();
                                            } else if (mSelectedPageIndex == 2 || (mSelectedPageIndex == 1 && mPreviouslySelectedPageIndex == 0 && !getRenderer().isPreviousScreenAvailable())) {
                                                if (mPreviouslySelectedPageIndex == 0) {
                                                    FrameLayout pageView = (FrameLayout) mPagerAdapter.getPageView(0);
                                                    DynamicZoomControl zoomControl = (DynamicZoomControl) pageView.getChildAt(0).getTag();
                                                    zoomControl.updateZoomState(lastZoomState);
                                                    zoomControl.getZoomState().notifyObservers();
                                                } else {
                                                    FrameLayout pageView = (FrameLayout) mPagerAdapter.getPageView(1);
                                                    DynamicZoomControl zoomControl = (DynamicZoomControl) pageView.getChildAt(0).getTag();
                                                    zoomControl.updateZoomState(lastZoomState);
                                                    zoomControl.getZoomState().notifyObservers();
                                                }
                                                nextScreen();
                                            }

                                            // The slot now shown may still be zoomed past the
                                            // trigger, so a rescale is checked on every settle.
                                            checkAndRescaleCurrentScreen();
                                        }
                                    }
                                }
                            );
                            // The starting slot depends on the cached count and the renderer's
                            // neighbours. One screen gives slot 0. Two screens give slot 1 when a
                            // previous screen exists, otherwise 0. Three or more give slot 1 with
                            // both neighbours, 0 at the start and 2 at the end.
                            if (mScreensNumber == 1) {
                                mViewPager.setCurrentItem(0, false);
                            } else if (mScreensNumber == 2) {
                                if (getRenderer().isPreviousScreenAvailable()) {
                                    mViewPager.setCurrentItem(1, false);
                                } else {
                                    mViewPager.setCurrentItem(0, false);
                                }
                            } else if (mScreensNumber >= 3) {
                                if (getRenderer().isPreviousScreenAvailable() && getRenderer().isNextScreenAvailable()) {
                                    mViewPager.setCurrentItem(1, false);
                                } else if (!getRenderer().isPreviousScreenAvailable()) {
                                    mViewPager.setCurrentItem(0, false);
                                } else if (!getRenderer().isNextScreenAvailable()) {
                                    mViewPager.setCurrentItem(2, false);
                                }
                            }
                            updateBookmarkIndicatorImage();
                            updateProgress(getRenderer().getCurrentPageNumber() - 1, getRenderer().getPageCount() - 1, title);
                            setChapterAndPage();
                            setLastReadPageBookmark(getRenderer().getBookmarkForCurrentScreen(), getProgressForPage(getRenderer()));
                            // The busy flag is cleared only after progress and bookmark are
                            // updated, just before the dialog closes.
                            pageCalculationInProgress = false;

                            dismissLoadingDialog();

                        }
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        // In zoom mode each page's ImageZoomView is detached and its bitmap recycled before the
        // superclass teardown, which frees the bitmap pixel memory.
        if (renderingStrategy instanceof ZoomingRenderingStrategy) {
            if (mViewPager != null) {
                for (int i = 0; i < mViewPager.getChildCount(); ++i) {
                    FrameLayout fl = (FrameLayout) mViewPager.getChildAt(i);
                    ImageZoomView imageView = (ImageZoomView) fl.getChildAt(0);
                    fl.removeView((View) imageView);
                    if (imageView != null)
                        imageView.mBitmap.recycle();
                }
            }
        }

        super.onDestroy();
    }

    /**
     * With both fit buttons enabled, neither fit mode counts as active, so the next reload starts
     * pages at zoom 1.
     */
    protected void enableAdjustButtons() {
        fitHightWidth.setEnabled(true);
        fitWidth.setEnabled(true);
    }

    /**
     * Starts rescaling the current screen to full resolution if it is zoomed in beyond
     * {@link #ZOOM_VALUE_IMAGE_RESCALE_TRIGGER}.
     * @postcondition If the current screen is zoomed in far enough, rescaling is attempted.
     *                Otherwise nothing happens.
     */
    private void checkAndRescaleCurrentScreen() {
        // The page is found through the pager's current item, and its zoom control comes from the
        // tag set in reloadScreen. For example, a zoom of 2.0 starts a rescale, while exactly 1.5
        // does not.
        ImageZoomView imageZoomView = (ImageZoomView) ((FrameLayout) mViewPager.getChildFromAdapter(mViewPager.getCurrentItem())).getChildAt(0);

        DynamicZoomControl zoomControl = (DynamicZoomControl) imageZoomView.getTag();
        float zoom = zoomControl.getZoomState().getZoom();
        if (zoom > ZOOM_VALUE_IMAGE_RESCALE_TRIGGER) {
            startRescalingCurrentScreen();
        }
    }

    private void startRescalingCurrentScreen() {
        // Acts only when the renderer reports that the current slot's cached screen was scaled
        // down, and starts no new task while one is RUNNING.
        if (getRenderer().wasScreenScaledDown(mViewPager.getCurrentItem())) {
            if (rescaleScreenAsyncTask == null || rescaleScreenAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                rescaleScreenAsyncTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... unused) {
                        // Asks the renderer for the current screen at full resolution, off the UI
                        // thread.
                        return getRenderer().getCurrentScreen(true);
                    }
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // The result goes to whichever slot is current when the task finishes. It
                        // replaces both the view's image and the cached screen, and the task
                        // reference is then cleared so a later rescale can start.
                        FrameLayout pageView = (FrameLayout) mPagerAdapter.getPageView(mViewPager.getCurrentItem());
                        ImageZoomView imageZoomView = (ImageZoomView) pageView.getChildAt(0);
                        imageZoomView.setImage(result);
                        getRenderer().replaceCachedScreen(mViewPager.getCurrentItem(), result);
                        rescaleScreenAsyncTask = null;
                    }
                };
                rescaleScreenAsyncTask.execute();
            }
        }
    }
}
