/*
 * Contract for how a PDF view handles zoom and rotation: init sets up the renderer, reader state
 * can be cleared, restored or saved, and zoom changes by step or by level, each returning a flag.
 */
package com.brilatec.android.reader.pdf;

import com.brilatec.android.ui.TxtrViewPager;

public interface PdfRenderingStrategy {

	public enum Orientation{
		PORTRAIT,
		LANDSCAPE,
	}
	
	public void init();
	public void clearReaderState();
	public void restoreReaderState();
	public void saveReaderState(TxtrViewPager viewPager);
	public void switchOrientation(TxtrViewPager viewPager, Orientation newOrientation);
	public boolean zoomIn(TxtrViewPager viewPager);
	public boolean zoomOut(TxtrViewPager viewPager);
	public boolean shallReloadAfterZoom();
	public boolean setZoom(TxtrViewPager viewPager, int level);
}
