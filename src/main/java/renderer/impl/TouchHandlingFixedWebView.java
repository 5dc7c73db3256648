package renderer.impl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class TouchHandlingFixedWebView extends WebView {

	private final View.OnTouchListener onTouchListener;

	public TouchHandlingFixedWebView(Context context, View.OnTouchListener onTouchListener) {
		super(context);
		this.onTouchListener = onTouchListener;
	}

	/**
	 * The WebView handles the event first, then the listener sees it too, even when the view is
	 * not clickable. The listener's return value is ignored and the WebView's result is returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// We externalize this because we want to use this to handle our links even when the WebView is non touchable (non clickable)
		// A WebView with a "setClickable(false)" will not handle touch event, but we really want it.
		// That's why we also need OnTouchListener.onTouch(View, MotionEvent) to be called explicitly if we are already assigned
		final boolean web = super.onTouchEvent(event);
		if (onTouchListener != null) {
			onTouchListener.onTouch(this, event);
		}

		return web;
	}

}
