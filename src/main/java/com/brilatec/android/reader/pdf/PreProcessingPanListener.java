/*
 * Subclass of PanListener that passes touch events, the zoom control and both callback listeners
 * straight to a wrapped PanListener. Only the superclass is constructed with the context. For
 * these four calls it adds no handling of its own.
 */
package com.brilatec.android.reader.pdf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.PanListener;

public class PreProcessingPanListener extends PanListener {

	private final PanListener listener;

	public PreProcessingPanListener(Context context, PanListener listener) {
		super(context);
		this.listener = listener;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The result comes only from the wrapped listener, so the touch handling inherited by this
		// instance never runs here.
		return this.listener.onTouch(v, event);
	}
	
	@Override
	public void setZoomControl(DynamicZoomControl control) {
		this.listener.setZoomControl(control);
	}

	@Override
	public void setOnZoomFinishedListener(OnZoomFinishedListener listener) {
		this.listener.setOnZoomFinishedListener(listener);
	}

	@Override
	public void setOnMovementStartedListener(
			OnMovementStartedListener onMoveStartedListener) {
		this.listener.setOnMovementStartedListener(onMoveStartedListener);
	}
}
