/*
 * Zooms by changing both the screen size given to the PDFRenderer and its scaling, so pages reflow
 * at a new size. Zooming in divides width and height by 1.2 and multiplies scale by 1.2, and
 * zooming out does the reverse. init or restoreReaderState pushes the current values into the
 * renderer, and every later change sends size and scale together. Size and scale can be saved in
 * the document's additional data through the local service and read back later, with width and
 * height swapped to match the current orientation.
 */
package com.brilatec.android.reader.pdf;

import android.app.Activity;

import com.brilatec.android.reader.ReaderActivity;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.ui.TxtrViewPager;
import com.brilatec.entities.LocalDocument;

import renderer.service.PDFRenderer;

public class ReflowingRenderingStrategy implements PdfRenderingStrategy{

	/** Scale factor for zoom operation */
	private static final float SCALE_INCREASE_FACTOR = 1.2f;
	/** Max scale for zoom operation */
	private static final float SCALE_MAX = 5.1f;
	/** Min scale for zoom operation */
	private static final float SCALE_MIN = 1.7f;
	
	/**
	 * Keys in the document's additional data map: saveReaderState writes all three, and
	 * restoreReaderState uses them only when all three hold numbers.
	 */
	private static final String DOC_ADDITIONAL_RENDERING_WIDTH = "lastRenderingWidth";
	private static final String DOC_ADDITIONAL_RENDERING_HEIGHT = "lastRenderingHeight";
	private static final String DOC_ADDITIONAL_RENDERING_SCALE = "lastRenderingScale";
	
	private final LocalService localService;
	/** Real renderer */
	private final PDFRenderer renderer;
	/** Document whose rendering state is stored */
	private final LocalDocument document;
	/** The orientation currently set to the device */
	private Orientation currentOrientation;
	
	/** Current scale of view */
	private float currentScale = 1.0f;
	
	/**
	 * Size sent to renderer.setScreenSize after rounding up, kept as a double so repeated steps of
	 * dividing or multiplying by 1.2 are not truncated each time.
	 */
	private double currentRenderedImageWidth;
	private double currentRenderedImageHeight;
	private final double initialArea;
	
	public ReflowingRenderingStrategy(Activity activity, PDFRenderer renderer, LocalDocument document, LocalService localService, ReaderActivity.RendererQualityParams initialQualityParams, Orientation initialOrientation) {
		this.renderer = renderer;
		this.document = document;
		this.localService = localService;
		this.currentOrientation = initialOrientation;
		this.currentScale = initialQualityParams.scale;
		
		this.currentRenderedImageWidth = initialQualityParams.width;
		this.currentRenderedImageHeight = initialQualityParams.height;
		
		this.initialArea = currentRenderedImageWidth * currentRenderedImageHeight;

	}
	
	@Override
	public void init() {
		renderer.setScreenSize((int)currentRenderedImageWidth, (int)currentRenderedImageHeight);
		renderer.setScaling(currentScale);
	}
	
	@Override
	public void clearReaderState() {
		// remove the stored rendering state from the document
		if (document != null ) {
			document.getAdditionalData().remove(DOC_ADDITIONAL_RENDERING_WIDTH);
			document.getAdditionalData().remove(DOC_ADDITIONAL_RENDERING_HEIGHT);
			document.getAdditionalData().remove(DOC_ADDITIONAL_RENDERING_SCALE);
			// Passes the changed document to the local service, as saveReaderState does after
			// storing.
			localService.updateDocument(document);
		}
	}

	@Override
	public void restoreReaderState() {
		if (document != null) {
			Object widthObj = document.getAdditionalData().get(DOC_ADDITIONAL_RENDERING_WIDTH);
			Object heightObj = document.getAdditionalData().get(DOC_ADDITIONAL_RENDERING_HEIGHT);
			Object scaleObj = document.getAdditionalData().get(DOC_ADDITIONAL_RENDERING_SCALE);
			
			// Any key that is missing or not a Number clears all three keys. Width and height come
			// back truncated by intValue, and scale as a float.
			if (widthObj instanceof Number && heightObj instanceof Number && scaleObj instanceof Number) {
				this.currentRenderedImageWidth = ((Number)widthObj).intValue();
				this.currentRenderedImageHeight = ((Number)heightObj).intValue();
				this.currentScale = ((Number)scaleObj).floatValue();

				// Stored sizes may come from the other orientation: in landscape the width must be
				// the longer side, otherwise the height. For example, 800x1200 restored in
				// landscape becomes 1200x800, and equal sides stay as they are.
				if (this.currentOrientation == Orientation.LANDSCAPE) {
					if(this.currentRenderedImageHeight > this.currentRenderedImageWidth) {
						swapWidthAndHeight();
					}
				}
				else if (this.currentRenderedImageWidth > this.currentRenderedImageHeight) {
					swapWidthAndHeight();
				}
				renderer.setScreenSize((int)Math.ceil(this.currentRenderedImageWidth), (int)Math.ceil(this.currentRenderedImageHeight));
				renderer.setScaling(this.currentScale);

			}
			else { // invalid data so clear it
				clearReaderState();
			}
			
		}
	}

	@Override
	public void saveReaderState(TxtrViewPager viewPager) {
		// save rendering size and scale to local service, so that they remain the same if the pdf is loaded again
		if (document != null) {
			// Width and height are boxed as Double and scale as Float, which matches the Number
			// check in restoreReaderState.
			document.getAdditionalData().put(DOC_ADDITIONAL_RENDERING_WIDTH, this.currentRenderedImageWidth);
			document.getAdditionalData().put(DOC_ADDITIONAL_RENDERING_HEIGHT, this.currentRenderedImageHeight);
			document.getAdditionalData().put(DOC_ADDITIONAL_RENDERING_SCALE, this.currentScale);
			
			localService.updateDocument(document);
		}
		
	}

	@Override
	public void switchOrientation(TxtrViewPager viewPager, Orientation newOrientation) {
		// Does nothing if the orientation is unchanged or there is no renderer. Rotating only
		// swaps the sides, and the scale is kept.
		if (this.currentOrientation != newOrientation && renderer != null) {
			this.currentOrientation = newOrientation;

			swapWidthAndHeight();
			renderer.setScreenSize((int)Math.ceil(this.currentRenderedImageWidth), (int)Math.ceil(this.currentRenderedImageHeight));
			renderer.setScaling(this.currentScale);
		}
	}

	@Override
	public boolean zoomIn(TxtrViewPager viewPager) {
		// Size and scale move inversely, so their product stays fixed. For example, 1000x1500 at
		// scale 2.0 becomes about 833.3x1250 at 2.4, which is sent as 834x1250. The limit is
		// checked before the step, and false means no change.
		if (this.currentScale >= SCALE_MAX) {
			return false;
		}
		else {
			this.currentRenderedImageWidth = currentRenderedImageWidth * 1 / SCALE_INCREASE_FACTOR;
			this.currentRenderedImageHeight = this.currentRenderedImageHeight * 1 / SCALE_INCREASE_FACTOR;
			this.currentScale *= SCALE_INCREASE_FACTOR;
			renderer.setScreenSize((int)Math.ceil(this.currentRenderedImageWidth), (int)Math.ceil(this.currentRenderedImageHeight));
			renderer.setScaling(this.currentScale);
		}
		return true;
	}

	@Override
	public boolean zoomOut(TxtrViewPager viewPager) {
		// Mirror of zoomIn: 834x1250 at 2.4 goes back to about 1000x1500 at 2.0. False is returned
		// once the scale is at or below 1.7.
		if (this.currentScale <= SCALE_MIN) {
			return false;
		}
		else {
			this.currentRenderedImageWidth = this.currentRenderedImageWidth * SCALE_INCREASE_FACTOR;
			this.currentRenderedImageHeight = this.currentRenderedImageHeight * SCALE_INCREASE_FACTOR;
			this.currentScale /= SCALE_INCREASE_FACTOR;
			renderer.setScreenSize((int)Math.ceil(this.currentRenderedImageWidth), (int)Math.ceil(this.currentRenderedImageHeight));
			renderer.setScaling(this.currentScale);
		}
		return true;
	}

	@Override
	public boolean shallReloadAfterZoom() {
		// Always true, because each zoom step changes the renderer's size and scale, so pages
		// rendered earlier no longer match.
		return true;
	}
	
	private void swapWidthAndHeight() {
		double tmp = this.currentRenderedImageHeight;
		this.currentRenderedImageHeight = this.currentRenderedImageWidth;
		this.currentRenderedImageWidth = tmp;
	}

	@Override
	public boolean setZoom(TxtrViewPager viewPager, int level) {
		// The level counts steps from PdfReaderActivity.originalZoom and is applied on top of the
		// current state. For example, with an originalZoom of 0, level 3 calls zoomIn three times.
		// True is returned even if every step stopped at a limit.
		if (level == PdfReaderActivity.originalZoom){
			// no changes necessary
			return false;
		}
		
		if (level > PdfReaderActivity.originalZoom){
			// Zoom in
			for (int i = PdfReaderActivity.originalZoom; i < level; i++) {
				zoomIn(viewPager);
			}
		} else {
			// Zoom out
			for (int i = PdfReaderActivity.originalZoom; i > level; i--) {
				zoomOut(viewPager);
			}
		}
		
		return true;
	}
}
