/*
 * Specializes the generic reader for EPUB documents, whose text is reflowed by an EPUB renderer,
 * so font size and margin controls are offered instead of zoom and adjust. Reading size is an
 * index into the fontSizeArray resource. The index is stored on the document record, turned into a
 * pixel size and pushed to the renderer when the zoom keys are pressed, a screen turns or state is
 * restored. The margin index is stored and read back the same way. Renderers come from
 * RendererFactory and are handed back to it, and the renderer is given the screen size again when
 * the orientation flips.
 */
package com.brilatec.android.reader.epub;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilatec.android.R;
import com.brilatec.android.controller.ReaderContextMenuController;
import com.brilatec.android.reader.ReaderActivity;
import com.brilatec.android.ui.ReaderContextMenuUI;
import com.brilatec.android.utils.LayoutUtils;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererFactory;
import renderer.service.EPUBRenderer;
import renderer.service.Renderer;

public class EpubReaderActivity extends ReaderActivity {

	/**
	 * Fallback pixel size given to getDimensionPixelSize when fontSizeArray has no dimension at
	 * the chosen index.
	 */
	private static final int DEFAULT_EPUB_FONT_SIZE = 23;
	/**
	 * Set in onCreate so the log call in setCurrentFontSize can name this activity.
	 */
	private EpubReaderActivity self;

	@Override
	protected Document.Format getFormat() {
		return Document.Format.EPUB;
	}

	@SuppressWarnings("serial")
	private static final Map<Resolution, Float> qualityThresholds = new HashMap<Resolution, Float>() {
		{
			put(new Resolution(0, 0), 0.65f);
			put(new Resolution(320, 480), 0.75f);
			put(new Resolution(480, 800), 0.75f);
			put(new Resolution(600, 1024), 1f);
		}
	};

	@Override
	protected float getQualityFactorForDevice() {
		float quality;
		// Froyo and newer always render at full quality 1.0, and only older platforms use the
		// resolution table.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			quality = 1f;
		} else {
			quality = getScaleForResolution(this,qualityThresholds);
		}
		return quality;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		// On large displays the top and bottom shadow views are hidden.
		if (LayoutUtils.isLargeDisplay(context)) {
			findViewById(R.id.top_shadow).setVisibility(View.GONE);
			findViewById(R.id.bottom_shadow).setVisibility(View.GONE);
		}

		// Text reflows in EPUB, so the font size and margin controls are shown and the base
		// reader's zoom and adjust controls are hidden.
		findViewById(R.id.reader_layout_fontsize).setVisibility(View.VISIBLE);
		findViewById(R.id.reader_layout_margin).setVisibility(View.VISIBLE);
		findViewById(R.id.reader_layout_zoom).setVisibility(View.GONE);
		findViewById(R.id.reader_layout_adjust).setVisibility(View.GONE);
		
		// The selection handles are built here as wrap-content image views, before fetchData calls
		// initializeTextSelection.
		mTextSelectionHandleLeft = new ImageView(context);
		mTextSelectionHandleRight = new ImageView(context);

		mTextSelectionHandleLeft.setImageDrawable(getResources().getDrawable(R.drawable.text_select_handle_left));
	    mTextSelectionHandleRight.setImageDrawable(getResources().getDrawable(R.drawable.text_select_handle_right));

	    mTextSelectionHandleLeft.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	    mTextSelectionHandleRight.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		mContextMenuController = new ReaderContextMenuController(this, new ReaderContextMenuUI(this.context));
	}

	@Override
	public void fetchData() throws Exception {
		super.fetchData();
		// Text selection is set up only after the base class has fetched the document data.
		initializeTextSelection();
	}
	
	@Override
	public void onDestroy() {

		// Page views are removed and the selection view is cleaned up and dropped before the base
		// class tears down the rest.
		if (mCurrentPageView != null) {
			mCurrentPageView.removeAllViews();
		}
		if (mTextSelectionView != null) {
			mTextSelectionView.cleanUp();
			mTextSelectionView = null;
		}
		super.onDestroy();
	}

	// Can be 0-6!
	@Override
	protected void zoomIn() {
		// Font changes are ignored while pages are still being calculated, since each change ends
		// in reloadScreen.
		if (!pageCalculationInProgress) {
			// Acts only below FONT_SIZE_INDEX_MAX: setCurrentFontSize updates the renderer and the
			// stored record, then the buttons are refreshed and the screen is reloaded.
			if (currentFontSizeIndex < FONT_SIZE_INDEX_MAX) {
				if (currentFontSizeIndex++ > FONT_SIZE_INDEX_MAX) {
					setCurrentFontSize(FONT_SIZE_INDEX_MAX);
				} else {
					setCurrentFontSize(currentFontSizeIndex++);
				}
				Log.i(this, "ZoomIn " + currentFontSizeIndex);
				setStateZoomButtons();
				reloadScreen();
			}
		}
	}

	@Override
	protected void zoomOut() {
		if (!pageCalculationInProgress) {
			// Acts only above FONT_SIZE_INDEX_MIN, then follows the same steps as zoomIn.
			if (currentFontSizeIndex > FONT_SIZE_INDEX_MIN) {
				if (currentFontSizeIndex-- < FONT_SIZE_INDEX_MIN) {
					setCurrentFontSize(FONT_SIZE_INDEX_MIN);
				} else {

					setCurrentFontSize(currentFontSizeIndex--);
				}
				Log.i(this, "ZoomOut " + currentFontSizeIndex);
				setStateZoomButtons();
				reloadScreen();
			}
		}
	}

	@Override
	protected Renderer getRenderer() {
		// Returns whatever EPUB renderer RendererFactory currently holds, not a field of this
		// activity.
		return RendererFactory.getCurrentEPUBRenderer();
	}

	@Override
	protected void prepareRenderer(RendererQualityParams rendererQualityParams) {
		Renderer renderer = getRenderer();
		// Only an EPUBRenderer is given a screen size, and any other renderer is left unchanged.
		if (renderer instanceof EPUBRenderer) {
			((EPUBRenderer) getRenderer()).setScreenSize(rendererQualityParams.width, rendererQualityParams.height);
		}
	}		
		
	/**
	 * Reads the stored index from the document record. A value within FONT_SIZE_INDEX_MIN to
	 * FONT_SIZE_INDEX_MAX is kept, and any other value resets to index 2. Either way
	 * setCurrentFontSize runs, so the renderer and the record are updated as a side effect.
	 * Returns 0 and changes nothing when the service, the id or the document is missing.
	 */
	protected int getCurrentFontSize() {
		if (localService != null && documentId != null) {
			LocalDocument doc = (LocalDocument) localService.getDocumentById(documentId, m_isPreview);

			if (doc != null) {
				if (doc.getFontSize() >= FONT_SIZE_INDEX_MIN && doc.getFontSize() <= FONT_SIZE_INDEX_MAX) {
					Log.i(this, "Initial Font size index " + doc.getFontSize());
					currentFontSizeIndex = doc.getFontSize();
					setCurrentFontSize(currentFontSizeIndex);
					return currentFontSizeIndex;
				} else {
					currentFontSizeIndex = 2;
					setCurrentFontSize(currentFontSizeIndex);
					return currentFontSizeIndex;
				}
			}
		}

		return 0;
	}

	/**
	 * Makes an index take effect. It is turned into pixels through fontSizeArray, given to an EPUB
	 * renderer, written to the document record and kept in currentFontSizeIndex.
	 */
	private void setCurrentFontSize(int fs) {
		Renderer renderer = this.getRenderer();
		if (renderer instanceof EPUBRenderer) {
			int fontSize = fontSizeArray.getDimensionPixelSize(fs, DEFAULT_EPUB_FONT_SIZE);
			((EPUBRenderer) renderer).setFontSize(fontSize);
		}
		if (localService != null && documentId != null) {
			LocalDocument doc = (LocalDocument) localService.getDocumentById(documentId, m_isPreview);

			if (doc != null) {
				doc.setFontSize(fs);
				localService.updateDocument(doc);
				Log.i(self, "Font Size INDEX saved for " + doc.getTitle() + fs);
			}
		}

		currentFontSizeIndex = fs;
	}

	@Override
	synchronized protected void nextScreen() {
		// Reapplies the current index before paging, so the next screen is laid out at that size
		// and the record is written again.
		setCurrentFontSize(this.currentFontSizeIndex);
		super.nextScreen();
	}

	@Override
	synchronized protected void previousScreen() {
		setCurrentFontSize(this.currentFontSizeIndex);
		super.previousScreen();
	}

	@Override
	protected Renderer getNewRendererForProtectedDocument(File file, double width, double height, String activation, String deviceid, String userkey, DRMManagerImpl drmManagerImpl) {
		// Opens a DRM-protected EPUB through RendererFactory with this activity's rendered image
		// size and DRM manager.
		return RendererFactory.getNewEPUBRendererForProtectedDocument(file, renderedImageWidth, renderedImageHeight, activation, deviceid, userkey, m_drmManagerImpl);
	}

	@Override
	protected String getFileExtension() {
		return ".epub";
	}

	@Override
	protected void saveReaderState() {
		// Stores the font size index and the margin index on the document record, and only does so
		// when the record is a LocalDocument.
		Document doc = localService.getDocumentById(documentId, m_isPreview);
		if (doc instanceof LocalDocument) {
			LocalDocument localDoc = (LocalDocument) doc;
			// getCurrentFontSize has already normalised and stored the index, so the value set
			// here is 2 if the stored one was out of range.
			localDoc.setFontSize(getCurrentFontSize());

			if (currentMarginIdx < 0 || currentMarginIdx > pageMargins.length()) {
				currentMarginIdx = 0;
			}
			((DefaultLocalDocument) localDoc).setMarginIndex(currentMarginIdx);
			localService.updateDocument(localDoc);
		}		
	}

	@Override
	protected void restoreReaderState() {
		// apply the stored font size to the renderer
		Renderer renderer = this.getRenderer();
		if (renderer instanceof EPUBRenderer) {
			// The index comes from getCurrentFontSize. An out-of-range stored value gives the size
			// for index 2, and a missing document gives index 0.
			int fontSize = fontSizeArray.getDimensionPixelSize(getCurrentFontSize(), DEFAULT_EPUB_FONT_SIZE);
			((EPUBRenderer) renderer).setFontSize(fontSize);
		}

		Document doc = localService.getDocumentById(documentId, m_isPreview);
		if (doc instanceof LocalDocument) {
			// The margin index is read back from the record and bounded the same way
			// saveReaderState bounds it.
			currentMarginIdx = ((DefaultLocalDocument) doc).getMarginIndex();
			if (currentMarginIdx < 0 || currentMarginIdx > pageMargins.length()) {
				currentMarginIdx = 0;
			}
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		// The base handler updates landscapeMode, so it is sampled before and after to detect a
		// real orientation flip. Other configuration changes do nothing here.
		boolean old = landscapeMode;
		
		super.onConfigurationChanged(config);
		
		boolean current = landscapeMode;
		
		if(old != current){
			isOrientationChanging = true;

			// EPUB renderer needs the current dimensions
			Renderer renderer = this.getRenderer();
			if (renderer instanceof EPUBRenderer) {
				// The renderer is resized to renderedImageWidth and renderedImageHeight as they
				// stand after the base handler, and the screen is reloaded.
				renderer.setScreenSize(renderedImageWidth, renderedImageHeight);
				reloadScreen(true);	
			}
		}
	}
	
	@Override
	protected void prepareSearch(Bundle bundle) {
		// Search receives the font size index, not a pixel size, stored as a float under
		// document.fontsize.
		bundle.putFloat("document.fontsize", getCurrentFontSize());
	}
	
	@Override
	protected void returnRenderer() {
		Log.d(this, "Returning renderer");
		final Renderer renderer = getRenderer();
		if (renderer != null) {
			// Hands the renderer back to RendererFactory, and a null renderer is skipped.
			RendererFactory.returnEPUBRenderer(renderer);
		}
	}
	
}
