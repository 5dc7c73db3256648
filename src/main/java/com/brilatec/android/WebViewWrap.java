package com.brilatec.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose scroll-change callback its users in this package can call, e.g. to make the view
 * redraw after a touch.
 */
public class WebViewWrap extends WebView {

    public WebViewWrap(Context context) {
        super(context);
    }

    public WebViewWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
