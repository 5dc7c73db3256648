/*
 * Sets the renderer size and scale in init, then zooms the displayed page image instead of
 * re-rendering it. Each pager page is a FrameLayout whose first child is an ImageZoomView that
 * carries its DynamicZoomControl as its tag. Zoom steps and rotation change only the current
 * page's control. The fit methods write the shared lastZoomState and copy it into the controls of
 * the pages. Nothing is persisted, and shallReloadAfterZoom reports false.
 */
package com.brilatec.android.reader.pdf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.ZoomState;
import com.brilatec.android.R;
import com.brilatec.android.reader.ReaderActivity;
import com.brilatec.android.ui.TxtrViewPager;

import renderer.service.PDFRenderer;

public class ZoomingRenderingStrategy implements PdfRenderingStrategy {

	private final Activity activity;
	
	/** Real renderer */
	private PDFRenderer renderer;
	
	/** Current orientation */
	private Orientation currentOrientation;
	/** Current scale of view */
	private double currentScale;
	
	/** LastZoomModeState */
	private ZoomState lastZoomState;
	
	private int renderingWidth;
	private int renderingHeight;
	
	public ZoomingRenderingStrategy(Activity activity, PDFRenderer renderer, ReaderActivity.RendererQualityParams initialQualityParams, Orientation initialOrientation, ZoomState lastZoomState) {
		this.activity = activity;
		this.renderer = renderer;
		this.lastZoomState = lastZoomState;
		this.renderingWidth = initialQualityParams.width;
		this.renderingHeight = initialQualityParams.height;
		this.currentOrientation = initialOrientation;
		this.currentScale = initialQualityParams.scale;
	}
	
	@Override
	public void init() {
		renderer.setScreenSize(renderingWidth, renderingHeight);
		renderer.setScaling(currentScale);
	}
	
	/**
	 * This strategy keeps no stored reader state, so clear, restore and save are empty.
	 */
	@Override
	public void clearReaderState() {
		
	}

	@Override
	public void restoreReaderState() {

	}

	@Override
	public void saveReaderState(TxtrViewPager viewPager) {
		
	}

	@Override
	public void switchOrientation(TxtrViewPager viewPager, Orientation newOrientation) {
		if (newOrientation != currentOrientation) {
			currentOrientation = newOrientation;
			View rootView = activity.findViewById(R.id.rootView);
			// The factor is the square of height over width of the root view at call time. For
			// example, height 800 and width 1280 give 0.625 squared, which is about 0.39, so a
			// zoom of 1.0 becomes about 0.39.
			float zoomFactor = (float)Math.pow((float) rootView.getHeight() / rootView.getWidth(), 2);
			ImageZoomView imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(viewPager.getCurrentItem())).getChildAt(0);
			DynamicZoomControl zoomControl = (DynamicZoomControl) imgZoomView.getTag();
			
			// Pages without a control tag are skipped. The local lastZoomState is the control's
			// own state and not the field, so the zoom is multiplied in place, the vertical pan is
			// recentred, and observers are notified to redraw.
			if(zoomControl != null) {
				ZoomState lastZoomState = zoomControl.getZoomState();
				zoomControl.getZoomState().setZoom(lastZoomState.getZoom() * zoomFactor);
				zoomControl.getZoomState().setPanY(0.5f);
				zoomControl.getZoomState().notifyObservers();
			}
		}
	}

	public void fitToWidth(TxtrViewPager viewPager){
		ImageZoomView imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(viewPager.getCurrentItem())).getChildAt(0);
		// Zoom is the inverse of the current page's aspect quotient, so a quotient of 2 gives 0.5.
		// The same ZoomState then goes to the control at every adapter position.
		float zoomFactor = 1.0f / imgZoomView.getAspectQuotient().get();
		
		lastZoomState.setZoom(zoomFactor);
		lastZoomState.setPanX(0.5f);
		lastZoomState.setPanY(0.5f);
		
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(i)).getChildAt(0);
			DynamicZoomControl zoomControl = (DynamicZoomControl) imgZoomView.getTag();
			zoomControl.updateZoomState(lastZoomState);
			zoomControl.getZoomState().notifyObservers();
		}
	}

	public void fitToHeight(TxtrViewPager viewPager){
		ImageZoomView imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(viewPager.getCurrentItem())).getChildAt(0);
		
		lastZoomState.setPanX(0.5f);
		lastZoomState.setPanY(0.5f);
		lastZoomState.setZoom(imgZoomView.getAspectQuotient().get());
		
		// Unlike the other fit methods, this loop visits only the pager's attached child views,
		// not every adapter position.
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildAt(i)).getChildAt(0);
			DynamicZoomControl zoomControl = (DynamicZoomControl) imgZoomView.getTag();
			zoomControl.updateZoomState(lastZoomState);
			zoomControl.getZoomState().notifyObservers();
		}
	}
	
	public void fitBothWidthHeight(TxtrViewPager viewPager){
		ImageZoomView imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(viewPager.getCurrentItem())).getChildAt(0);
		
		lastZoomState.setPanX(0.5f);
		lastZoomState.setPanY(0.5f);
		// The zoom is the same as in fitToHeight, taken from the aspect quotient itself; the only
		// difference is that every adapter position gets it.
		lastZoomState.setZoom(imgZoomView.getAspectQuotient().get());
		
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(i)).getChildAt(0);
			DynamicZoomControl zoomControl = (DynamicZoomControl) imgZoomView.getTag();
			zoomControl.updateZoomState(lastZoomState);
			zoomControl.getZoomState().notifyObservers();
		}
	}
	
	@Override
	public boolean zoomIn(TxtrViewPager viewPager){
		ImageZoomView imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(viewPager.getCurrentItem())).getChildAt(0);
		
		DynamicZoomControl zoomControl = (DynamicZoomControl) imgZoomView.getTag();
		// Zooms by 1.1 about the centre, with no bounds here. Because zoomOut uses 0.9, one step
		// in and one out leaves 0.99 of the zoom.
		zoomControl.zoom(1.1f, 0.5f, 0.5f);
		viewPager.invalidate();
		return true;
	}

	@Override
	public boolean zoomOut(TxtrViewPager viewPager){
		ImageZoomView imgZoomView = (ImageZoomView) ((FrameLayout)viewPager.getChildFromAdapter(viewPager.getCurrentItem())).getChildAt(0);
		
		DynamicZoomControl zoomControl = (DynamicZoomControl) imgZoomView.getTag();
		zoomControl.zoom(0.9f, 0.5f, 0.5f);
		viewPager.invalidate();
		return true;
	}
	
	@Override
	public boolean shallReloadAfterZoom() {
		return false;
	}

	@Override
	public boolean setZoom(TxtrViewPager viewPager, int level) {
		// Level-based zoom is not supported here, so nothing changes and false reports that.
		return false;
	}

	/**
	 * Set the scale of the renderer
	 */
	public void setScale(float newScale) {
		// Only the renderer's scaling changes; the rendering size stays as init set it.
		this.currentScale = newScale;
		renderer.setScaling(currentScale);
	}
}
