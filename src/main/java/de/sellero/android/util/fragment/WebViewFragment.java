package de.sellero.android.util.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrBaseFragment;
import com.brilatec.android.util.ui.ToastHelper;

import de.sellero.android.util.AssetUtils;
import de.sellero.android.util.connectivity.ConnectivityHelper;

/**
 * Shows a web page configured entirely through the arguments bundle. LAYOUT_RESOURCE_ID,
 * WEB_VIEW_ID, ICON_ASSET_PATH and URL are required, and a missing one throws
 * IllegalStateException.
 */
public class WebViewFragment extends TxtrBaseFragment {

	public final static String DISPLAY_TITLE = "DISPLAY_TITLE";

	public final static String LAYOUT_RESOURCE_ID = "LAYOUT_RESOURCE_ID";

	/**
	 * parameter name for the UI <code>TextView</code> that displays the String
	 * given as parameter SUBTITLE_TEXT. If no <code>TextView</code> given no
	 * subtitle is shown.
	 */
	public final static String SUBTITLE_ID = "SUBTITLE_ID";

	/**
	 * parameter name for the flag telling whether an internet connection is
	 * needed to show the page.
	 */
	public final static String CONNECTION_NEEDED = "CONNECTION_NEEDED";

	/**
	 * parameter name for the String to be displayed as subtitle with TextId
	 * SUBTITLE_ID. If no Text given no subtitle TextView is shown.
	 */
	public final static String SUBTITLE_TEXT = "SUBTITLE_TEXT";

	/** parameter name for the path in assets where to find image */
	public final static String ICON_ASSET_PATH = "ICON_ASSET_PATH";

	/** parameter name for ImageView to put the image found at ICON_ASSET_PATH */
	public final static String TITLE_IMAGE_ID = "TITLE_IMAGE_ID";

	/** parameter name for the WebViewId used to show the webpage */
	public final static String WEB_VIEW_ID = "WEB_VIEW_ID";

	/**
	 * parameter name for the webpages URL. IntentParameter must not be null
	 * otherwise an exception is thrown.
	 */
	public final static String URL = "URL";

	/**
	 * parameter name for the URLs prefix in front of the URL found with the URL
	 * parameter.
	 */
	public final static String URL_PREFIX = "URL_PREFIX";

	/**
	 * parameter name for the base URL used when loading the page data built
	 * from the assets.
	 */
	public final static String URL_BASE = "URL_BASE";

	public final static String REDIRECT_URL_PREFIX = "REDIRECT_URL_PREFIX";

	public final static String TITLE_ID = "TITLE_ID";

	/**
	 * parameter name for the String that is appended to the base URL when
	 * loading the page data. IntentParameter can be null then the page is
	 * loaded immediately with the base URL.
	 */
	public final static String TAG = "TAG";

	/**
	 * parameter name for the strings that is inputed into the HtmlView after
	 * replacing the tags {0} - {x} in html. IntentParameter can be null then
	 * nothing will be inserted.
	 */
	public final static String PARAMETERS = "PARAMETERS";

	private boolean scrollPositionRestored = false;

	private int scrollPosition = 0;

	/** used for webView Orientation change */
	private WebView webView;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved offset is read back in onActivityCreated and applied when the first picture is
		// drawn.
		outState.putInt("scrollPosition", webView.getScrollY());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() == null) {
			throw new IllegalStateException("No arguments provided for this web view fragment.");
		}
		// Bundle.getInt returns 0 for a missing key, so 0 means the argument was not supplied. The
		// same applies to the other view ids.
		int resource = getArguments().getInt(WebViewFragment.LAYOUT_RESOURCE_ID);
		if (resource == 0) {
			throw new IllegalStateException("Parameter LAYOUT_RESOURCE_ID must be supplied as an argument.");
		}
		return inflater.inflate(resource, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle parameters = getArguments();

		// hide the title bar if requested
		if (!parameters.getBoolean(DISPLAY_TITLE, true)) {
			getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Defaults to false, so the connectivity check runs only when the argument is explicitly
		// true.
		boolean connectionNeeded = parameters.getBoolean(CONNECTION_NEEDED);
		if (connectionNeeded == true && !ConnectivityHelper.getInstance().isConnected(getActivity())) {
			ToastHelper.showErrorToast(getActivity(), getString(R.string.messageNeedInternet));
			finish();
		} else {
			int webviewId = parameters.getInt(WebViewFragment.WEB_VIEW_ID);

			if (webviewId == 0) {
				throw new IllegalStateException("Parameter WEB_VIEW_ID must be supplied in intent.");
			}
			// show webpage
			loadPage(getActivity().getApplicationContext(), getView(), parameters);

			if (savedInstanceState != null) {
				scrollPosition = savedInstanceState.getInt("scrollPosition", 0);
			}

			// webView is assigned inside loadPage, so this listener must be attached after that
			// call.
			webView.setPictureListener(new WebView.PictureListener() {

				@Override
				public void onNewPicture(WebView view, Picture picture) {
					// Scrolling waits for the first drawn picture so the page has content to
					// scroll. The flag keeps later redraws from resetting the user's position.
					if (!scrollPositionRestored) {
						scrollPositionRestored = true;
						view.scrollTo(0, scrollPosition);
					}
				}
			});
		}
	}

	/**
	 * @param context
	 *          application context
	 * @param mainView
	 *          View to look for the elements to display in
	 * @param parameters
	 *          Parameter to show webpage with.
	 */
	void loadPage(Context context, View mainView, Bundle parameters) {
		int imageView = parameters.getInt(TITLE_IMAGE_ID);

		String assetDir = parameters.getString(ICON_ASSET_PATH);
		if (assetDir == null) {
			throw new IllegalStateException("Parameter ICON_ASSET_PATH must be supplied in intent.");
		}

		final String url = parameters.getString(URL);
		if (url == null) {
			throw new IllegalStateException("Parameter URL must be supplied in intent.");
		}

		String urlPrefix = parameters.getString(URL_PREFIX, "");

		String urlBase = parameters.getString(URL_BASE);

		final String[] params = parameters.getStringArray(PARAMETERS);

		// The bitmap is read from assets even when no TITLE_IMAGE_ID is given.
		Bitmap bitmap = AssetUtils.readBitmapAsset(context, assetDir);

		if (imageView != 0) {
			ImageView view = (ImageView) mainView.findViewById(imageView);
			view.setVisibility(View.VISIBLE);
			view.setImageBitmap(bitmap);
		}

		int subTitle = parameters.getInt(WebViewFragment.SUBTITLE_ID);

		if (subTitle != 0) {
			String title = parameters.getString(WebViewFragment.SUBTITLE_TEXT);
			// The subtitle is shown only when both SUBTITLE_ID and a non-empty SUBTITLE_TEXT are
			// supplied.
			if (title != null && title.length() > 0) {
				TextView text = (TextView) mainView.findViewById(subTitle);
				text.setVisibility(View.VISIBLE);
				text.setText(title);
			}
		}

		final int webViewId = parameters.getInt(WebViewFragment.WEB_VIEW_ID);

		webView = (WebView) mainView.findViewById(webViewId);

		// TODO maybe set attributes in the corresponding view
		webView.getSettings().setAllowFileAccess(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// block loading of urls that do not end with the redirect url prefix
		String redirect_url_prefix = parameters.getString(WebViewFragment.REDIRECT_URL_PREFIX);

		// Returning true from shouldOverrideUrlLoading cancels navigation. Only URLs ending with
		// this value load in the WebView. Without the argument, the default client behaviour
		// applies.
		if (redirect_url_prefix != null && redirect_url_prefix.length() > 0) {
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					return !url.endsWith(parameters.getString(REDIRECT_URL_PREFIX));
				}
			});
		}

		// make html page out of parameter
		if (params != null) {
			// When PARAMETERS is present, URL is treated as an asset path and used as a template.
			String page = AssetUtils.getAsset(context, url);
			if (page == null) {
				// well if the data can't be loaded from assets load data from
				// server
				webView.loadUrl(urlPrefix + url);
			} else {
				// Placeholders are filled by index. For example, with params {"A","B"}, every
				// "{0}" becomes A and every "{1}" becomes B. Placeholders with no matching index
				// stay as they are. Elements must be non-null, because String.replace throws on
				// null.
				for (int i = 0; i < params.length; i++) {
					page = page.replace("{" + i + "}", params[i]);
				}

				// With TAG set, loading is delayed 400 ms on the UI thread, which the WebView needs, and
				// the base URL becomes urlBase + TAG. Without TAG, the page loads immediately with
				// urlBase.
				if (parameters.getString(TAG) != null) {
					final String pageData = page;
					webView.postDelayed(new Runnable() {

						@Override
						public void run() {
							webView.loadDataWithBaseURL(urlBase + parameters.getString(TAG), pageData, "text/html", "UTF-8", null);
						}
					}, 400);
				} else {
					webView.loadDataWithBaseURL(urlBase, page, "text/html", "UTF-8", null);
				}
			}
		} else {
			// Without PARAMETERS, the page is always fetched from urlPrefix + url.
			webView.loadUrl(urlPrefix + url);
		}
	}
}
