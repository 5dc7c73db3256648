/*
 * Opens an EPUB 3 book with the Readium SDK and displays it in a WebView that loads a bundled
 * reader page, then drives that page with JavaScript and receives its callbacks through an object
 * registered as "LauncherUI". onCreate reads the intent extras, opens the container and its
 * default package, builds an open-page request for the first spine item, starts an EpubServer on a
 * background thread and loads the skeleton page. When the skeleton finishes loading,
 * EpubWebViewClient calls openBook, and later resource requests with the file scheme are answered
 * from the package through cleanResourceUrl. Pagination callbacks update the page label on the UI
 * thread. The rest of the class manages the overlay controls, their fade animations, night-mode
 * colours and a rotation lock stored in Settings.
 */
package com.brilatec.android.readium.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.entities.LocalDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.SpineItem;

/**
 * Implements OnTouchListener so that a finger-down on the view with id webview toggles the reader
 * controls. setViewListeners also installs an anonymous listener on the WebView that does the same
 * thing.
 */
public class ReadiumReaderActivity extends TxtrActivity implements OnTouchListener {

	private static final String TAG = "ReadiumReaderActivity";

	/**
	 * Built in onCreate with a loader that passes each generated script string to
	 * mWebview.loadUrl, so every command reaches the reader page as a URL load on the WebView.
	 */
	private com.brilatec.android.readium.reader.ReadiumJSApi mReadiumJSApi;
	/**
	 * Created and started inside an AsyncTask, so it stays null until that task runs. onDestroy
	 * checks for null before stopping it.
	 */
	private EpubServer mServer;
	/**
	 * Set in onCreate from EPub3.openBook. A null result shows the error dialog and stops the rest
	 * of the setup.
	 */
	private Container mContainer;
	/**
	 * Default package of the container. The WebView client and both JavaScript interfaces read it
	 * for content, manifest and spine lookups.
	 */
	private org.readium.sdk.android.Package mPackage;
	private WebView mWebview;
	/**
	 * Points at the first spine item and is handed to openBook once, when the skeleton page has
	 * finished loading.
	 */
	private OpenPageRequest mOpenPageRequestData;
	/**
	 * Created in onCreate with fixed constructor values. updateSettings replaces it and also
	 * pushes the new settings to the reader page.
	 */
	private ViewerSettings mViewerSettings;
	/**
	 * Written from the JavaScript bridge. It is true only when the page reports exactly the string
	 * "true".
	 */
	private boolean mIsMoAvailable;
	/**
	 * Updated only from status messages that mention isPlaying, so other status messages leave the
	 * previous value in place.
	 */
	private boolean mIsMoPlaying;
	/**
	 * Removed from resource URLs by cleanResourceUrl before they are looked up in the package.
	 */
	private static final String ASSET_PREFIX = "file:///android_asset/readium/";
	/**
	 * onPageFinished compares this URL by exact string equality to detect the moment when openBook
	 * can be called.
	 */
	private final static String READER_SKELETON = ASSET_PREFIX + "reader.html";
	
	
	/**
	 * Request code used when the checkout screen is started with startActivityForResult.
	 */
	private static final int REQUEST_CODE_CHECKOUT_FROM_PREVIEW = 19917;
	/**
	 * Request code used when the book info screen is started with startActivityForResult.
	 */
	private static final int REQUEST_CODE_SHOW_BOOK_INFO = 19918;

	/**
	 * Read from the "com.brilatec.renderer.ispreview" extra. It is passed to the document lookup
	 * in fetchData, and toggleControls uses it to hide the navigation bar while the checkout
	 * button is visible.
	 */
	protected boolean m_isPreview;

	protected String docTitle;
	protected String documentId;
	protected String documentUrl;
	private SeekBar brightnessSlider;
	private Button buttonCheckout;

	public View buttonBack;
	public View buttonSearch;
	public View buttonInfo;
	public View buttonAppearance;
	public View buttonIncreaseFontSize;
	public View buttonDecreaseFontSize;
	public View buttonIncreaseMargin;
	public View buttonDecreaseMargin;
	public View buttonEnableRotationLock;
	public View buttonDisableRotationLock;

	private CheckBox buttonNightMode;
	private CheckBox buttonRotationLock;

	private ProgressBar miniProgressBar;

	private View topBar;
	private View chapterBar;
	private View navigationBar;
	private View navigationButtons;
	private ImageView imageViewAppearance;
	private ImageView imageViewSearch;
	private ImageView imageViewInfo;
	private ImageView imageViewBack;
	private ImageView UploadButton;
	private ImageView readerAppIcon;

	private SeekBar slider;
	protected boolean externalDocument;
	
	private TextView mPageInfo;
	protected TextView chapterText;
	protected LinearLayout readingPosition;
	protected FrameLayout alpha;
	protected TextView title;
	private static final int CONTROLS_ANIMATION_DURATION = 250;
	/**
	 * Shared guard between toggleAppearanceBar and toggleControls. toggleControls ignores taps
	 * while it is true, and the animation end listeners clear it.
	 */
	private boolean appearanceBarAnimationInProgress = false;
	protected ImageView bookmarkIndicatorImage;
	protected TextView percentage;
	protected ViewGroup rootView;
	protected View readerControls;
	protected View appearanceBar;
	/**
	 * Volatile so the margin button handlers see the latest value. A margin click only re-enables
	 * the opposite button while it is false.
	 */
	protected volatile boolean pageCalculationInProgress = false;
	protected boolean landscapeMode = false;
	/**
	 * Set by restoreSettings. initReaderControls reads it to choose the icon set and the state of
	 * the night-mode checkbox.
	 */
	protected RendererConstants.ColorMode currentColorMode;
	
	/**
	 * Orientation held by the rotation lock. SCREEN_ORIENTATION_UNSPECIFIED means the rotation is
	 * not locked.
	 */
	private int currentScreenOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout has to be set before initWebView and initReaderControls call findViewById.
		// Without it those lookups return null.
		setReaderActivityContentView();
		initWebView();

		hideStatusBar();
		Intent intent = getIntent();
		m_isPreview = intent.getBooleanExtra("com.brilatec.renderer.ispreview", false);
		docTitle = intent.getStringExtra("com.brilatec.renderer.title");
		documentId = intent.getStringExtra("com.brilatec.renderer.id");
		documentUrl = intent.getStringExtra("com.brilatec.renderer.path");
		documentUrl = documentUrl.replace("file://", "");

		// A null container or package shows a dialog that cannot be cancelled and finishes the
		// activity. The early return skips the server, the page load and the control setup.
		mContainer = EPub3.openBook(documentUrl);
		if (mContainer == null) {
			showErrorDialogAndFinish();
			return;
		}
		mPackage = mContainer.getDefaultPackage();

		if (mPackage == null) {
			showErrorDialogAndFinish();
			return;
		}
		// get(0) throws when the spine is empty. That case, and any other failure while building
		// the request, goes to the same error dialog.
		try {
			mOpenPageRequestData = OpenPageRequest.fromIdref(mPackage.getSpineItems().get(0).getIdRef());
		} catch (Exception e) {
			showErrorDialogAndFinish();
			return;
		}

		// The server is constructed and started off the main thread, with host "localhost" and
		// port 8080. The skeleton page is loaded right away without waiting for the server to
		// start.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				mServer = new EpubServer("localhost", 8080, mPackage, false);
				mServer.startServer();
				return null;
			}
		}.execute();

		// WebView delivers onPageFinished on the main thread after onCreate returns. By then
		// mViewerSettings and mReadiumJSApi, which are assigned below, are already set for
		// openBook.
		mWebview.loadUrl(READER_SKELETON);

		mViewerSettings = new ViewerSettings(false, 100, 20);

		// Every script the API produces is run by loading it into the WebView.
		mReadiumJSApi = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {
			@Override
			public void loadJS(String js) {
				mWebview.loadUrl(js);
			}
		});

		// initReaderControls has to run before setViewListeners, because the listeners are
		// attached to the views it looks up. In the other order those fields would still be null.
		initReaderControls();
		setViewListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The server may still be null if the background task never ran.
		if (mServer != null) {
			mServer.stop();
		}
		// Loads the blank skeleton page and detaches the WebView from its parent before destroy.
		// WebView expects to be out of the view hierarchy when destroy is called.
		if (mWebview != null) {
			mWebview.loadUrl(READER_SKELETON);
			ViewGroup parent = (ViewGroup) mWebview.getParent();
			parent.removeView(mWebview);
			mWebview.removeAllViews();
			mWebview.clearCache(true);
			mWebview.clearHistory();
			mWebview.destroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebview != null) {
			// Forwards the pause so the WebView suspends its own processing while the activity is
			// in the background.
			mWebview.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebview != null) {
			// Resumes the WebView processing that was paused in onPause.
			mWebview.onResume();
		}
	}

	@SuppressWarnings("unused")
	public final class EpubWebViewClient extends WebViewClient {

		private final static String UTF_8 = "utf-8";
		private final static String HTTP = "java/http";
		/**
		 * Makes openBook run only once. When onDestroy reloads the skeleton page, the flag is
		 * already true, so the book is not opened again.
		 */
		private boolean skeletonPageLoaded = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished: " + url);
			if (!skeletonPageLoaded && url.equals(READER_SKELETON)) {
				skeletonPageLoaded = true;
				Log.d(TAG, "openPageRequestData: " + mOpenPageRequestData);
				mReadiumJSApi.openBook(mPackage, mViewerSettings, mOpenPageRequestData);
			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d(TAG, "onLoadResource: " + url);
			String urlCleaned = cleanResourceUrl(url);
			byte[] contents = mPackage.getContent(urlCleaned);
			if (contents != null && contents.length > 0) {
				ManifestItem mi = mPackage.getManifestItem(urlCleaned);
				String mediaType = null;
				if (mi != null) {
					mediaType = mi.getMediaType();
				}

				// Decodes the bytes with the platform default charset before handing the text to
				// loadData.
				String data = new String(contents);
				mWebview.loadData(data, mediaType, UTF_8);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading: " + url);
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse webResourceResponse;

			Log.d(TAG, "shouldInterceptRequest: " + url);

			Uri uri = Uri.parse(url);
			if (uri.getScheme().equals("file")) {
				String urlCleaned = cleanResourceUrl(url);
				Log.d(TAG, url + " => " + urlCleaned);
				InputStream data = mPackage.getInputStream(urlCleaned);

				ManifestItem manifestItem = mPackage.getManifestItem(urlCleaned);
				// Only manifest items marked as HTML are rewritten. Other resources are streamed
				// straight from the package.
				if (manifestItem != null && manifestItem.isHtml()) {
					try {
						// Reads the stream into a buffer sized by available() and closes it. The
						// response then uses a new stream over the rewritten HTML instead of the
						// original one.
						byte[] buffer = new byte[data.available()];
						data.read(buffer);
						data.close();

						// HTMLUtil rewrites media URLs in the markup, using the cleaned item path
						// and the fixed string "PackageUUID".
						String htmlWithFixedURLs = buffer != null ? HTMLUtil.htmlByReplacingMediaURLsInHTML(new String(buffer), urlCleaned, "PackageUUID") : null;

						data = new ByteArrayInputStream(htmlWithFixedURLs.getBytes());
					} catch (IOException e) {
						Log.e(TAG, "" + e.getMessage(), e);
					}
				}
				// The media type stays null when the item is not in the manifest, and the WebView
				// then infers the type itself.
				String mediaType = null;
				if (manifestItem != null) {
					mediaType = manifestItem.getMediaType();
				}
				
				webResourceResponse = new WebResourceResponse(mediaType, UTF_8, data);
				
			} else if (uri.getScheme().equals(HTTP))
			{
				// The default WebViewClient implementation returns null, which makes the WebView
				// load the URL normally.
				webResourceResponse = super.shouldInterceptRequest(view, url);
			} else {
				try {

					URL url2 = new URL(url);
					URLConnection urlConnection = url2.openConnection();
					// The content type is left null and the stream comes directly from the
					// connection.
					return new WebResourceResponse(null, UTF_8, urlConnection.getInputStream());

				} catch (MalformedURLException e) {
					Log.e(TAG, "" + e.getMessage(), e);
				} catch (IOException e) {
					Log.e(TAG, "" + e.getMessage(), e);
				}
				// Reached only when the URL is malformed or the connection fails. An empty body is
				// returned in place of the WebView's own network load.
				webResourceResponse = new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
			}

			return webResourceResponse;
			
			
		}

	}

	/**
	 * When the WebView asks to show a full-screen custom view, it starts playback of a focused
	 * VideoView and attaches itself as the completion and error listener. Both of those callbacks
	 * only log.
	 */
	public class EpubWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Log.d(TAG, "here in on ShowCustomView: " + view);
			// Calls the default implementation before inspecting the view.
			super.onShowCustomView(view, callback);
			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				Log.d(TAG, "frame.getFocusedChild(): " + frame.getFocusedChild());
				// Acts only when the custom view is a FrameLayout whose focused child is a
				// VideoView. Any other view is left alone.
				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();
					video.setOnCompletionListener(this);
					video.setOnErrorListener(this);
					video.start();
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "Video completed");
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "MediaPlayer onError: " + what + ", " + extra);
			// Returning false means MediaPlayer then calls onCompletion, as its contract
			// specifies.
			return false;
		}
		
	}

	public class EpubInterface {
		@SuppressWarnings("unused")
		public void onPaginationChanged(String currentPagesInfo) {
			Log.d(TAG, "onPaginationChanged: " + currentPagesInfo);

			try {
				 final PaginationInfo paginationInfo = PaginationInfo.fromJson(currentPagesInfo);
				 
				 List<Page> openPages = paginationInfo.getOpenPages();

				 // An empty page list leaves the label and the zoom settings unchanged.
				 if (!openPages.isEmpty()) {
					 final Page page = openPages.get(0);
					 
					 runOnUiThread(new Runnable() {
						 @Override
						 public void run() {
						 	
							 // The page index from the page is zero-based. For example, index 0 of
							 // 12 passes the values 1 and 12 to the page_x_of_y format.
							 mPageInfo.setText(getString(R.string.page_x_of_y, page.getSpineItemPageIndex() + 1, page.getSpineItemPageCount()));
							
							 // Built-in zoom is turned on only for fixed-layout spine items. The
							 // on-screen zoom buttons are hidden in every case.
							 SpineItem spineItem = mPackage.getSpineItem(page.getIdref());
							 if (spineItem != null) {
								 boolean fxl = spineItem.isFixedLayout();
								 if (mWebview != null && mWebview.getSettings() != null) {
									 mWebview.getSettings().setBuiltInZoomControls(fxl);
								 }
							 }
							 
							 if (mWebview != null && mWebview.getSettings() != null) {
								 mWebview.getSettings().setDisplayZoomControls(false);
							 }
						 }
					 });
				 }
			} catch (JSONException e) {
				Log.e(TAG, "" + e.getMessage(), e);
			}
			
		}
		
		public void onSettingsApplied() {
			Log.d(TAG, "onSettingsApplied");
		}

		public void onReaderInitialized() {
			Log.d(TAG, "onReaderInitialized");
		}

		public void onContentLoaded() {
			Log.d(TAG, "onContentLoaded");
		}

		public void onPageLoaded() {
			Log.d(TAG, "onPageLoaded");
		}

		public void onIsMediaOverlayAvailable(String available) {
			Log.d(TAG, "onIsMediaOverlayAvailable:" + available);
			// Compares the whole string. Any other value, such as "false" or "TRUE", gives false.
			mIsMoAvailable = available.equals("true");
		}

		public void onMediaOverlayStatusChanged(String status) {
			Log.d(TAG, "onMediaOverlayStatusChanged:" + status);
			// Checks substrings instead of parsing JSON. The flag becomes true only if the exact
			// text "isPlaying":true (no space after the colon) is present.
			if (status.indexOf("isPlaying") > -1) {
				mIsMoPlaying = status.indexOf("\"isPlaying\":true") > -1;
			}
		}
		
		public void getBookmarkData(String bookmarkData) {
			// Shows a dialog with an edit field titled by R.string.title, plus OK and Cancel
			// buttons, on the UI thread.
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(ReadiumReaderActivity.this)
			.setTitle("ADD A BOOKMARK");
	  final EditText editText = new EditText(ReadiumReaderActivity.this);
	  editText.setId(android.R.id.edit);
	  editText.setHint(R.string.title);
	  builder.setView(editText);
	  builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	      if(which == DialogInterface.BUTTON_POSITIVE)
	      {
	      	editText.getText().toString();
	      }
	    }
	  });
	  builder.setNegativeButton(android.R.string.cancel, null);
	  builder.show();
			}
			});
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	private void initWebView() {
		mWebview = (WebView) findViewById(R.id.webview);
		mWebview.getSettings().setJavaScriptEnabled(true);

		// setAllowUniversalAccessFromFileURLs exists only from API 16, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 16) {
			mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true); // makes cross domain urls ajax request work
		}

		mWebview.setWebViewClient(new EpubWebViewClient());
		mWebview.setWebChromeClient(new EpubWebChromeClient());
		// The bridge is registered under the name "LauncherUI". The annotated class is needed from
		// API 17 so that its methods stay callable from JavaScript.
		if (Build.VERSION.SDK_INT >= 17) {
			mWebview.addJavascriptInterface(new EpubInterfaceAnnotations(), "LauncherUI");
		} else {
			mWebview.addJavascriptInterface(new EpubInterface(), "LauncherUI");
		}
		mWebview.requestFocus();
		mWebview.setFocusableInTouchMode(true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.webview && event.getAction() == MotionEvent.ACTION_DOWN) {
			toggleControls();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("JavascriptInterface")
	public class EpubInterfaceAnnotations {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void onPaginationChanged(String currentPagesInfo) {
			Log.d(TAG, "onPaginationChanged: " + currentPagesInfo);

			try {
			 final PaginationInfo paginationInfo = PaginationInfo.fromJson(currentPagesInfo);
			 
			 List<Page> openPages = paginationInfo.getOpenPages();

			 if (!openPages.isEmpty()) {
				 final Page page = openPages.get(0);
				 
				 runOnUiThread(new Runnable() {
					 @Override
					 public void run() {
					 	
						 mPageInfo.setText(getString(R.string.page_x_of_y, page.getSpineItemPageIndex() + 1, page.getSpineItemPageCount()));
						
						 SpineItem spineItem = mPackage.getSpineItem(page.getIdref());
						 if (spineItem != null) {
							 boolean fxl = spineItem.isFixedLayout();
							 mWebview.getSettings().setBuiltInZoomControls(fxl);
						 }
						 mWebview.getSettings().setDisplayZoomControls(false);
					 }
				 });
			 }
		 } catch (JSONException e) {
			 Log.e(TAG, "" + e.getMessage(), e);
		 }
			
		}
		
		@JavascriptInterface
		public void onSettingsApplied() {
			Log.d(TAG, "onSettingsApplied");
		}

		@JavascriptInterface
		public void onReaderInitialized() {
			Log.d(TAG, "onReaderInitialized");
		}

		@JavascriptInterface
		public void onContentLoaded() {
			Log.d(TAG, "onContentLoaded");
		}

		@JavascriptInterface
		public void onPageLoaded() {
			Log.d(TAG, "onPageLoaded");
		}

		@JavascriptInterface
		public void onIsMediaOverlayAvailable(String available) {
			Log.d(TAG, "onIsMediaOverlayAvailable:" + available);
			// Exact comparison with "true". Any other string gives false.
			mIsMoAvailable = available.equals("true");
		}

		@JavascriptInterface
		public void onMediaOverlayStatusChanged(String status) {
			Log.d(TAG, "onMediaOverlayStatusChanged:" + status);
			// Sets the playing flag only when the status mentions isPlaying. It is true only when
			// the exact substring "isPlaying":true is present.
			if (status.indexOf("isPlaying") > -1) {
				mIsMoPlaying = status.indexOf("\"isPlaying\":true") > -1;
			}
		}
		
		@JavascriptInterface
		public void getBookmarkData(String bookmarkData) {
			// Builds the same add-bookmark dialog as EpubInterface on the UI thread.
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(ReadiumReaderActivity.this)
			.setTitle("ADD A BOOKMARK");
	  	final EditText editText = new EditText(ReadiumReaderActivity.this);
	  	editText.setId(android.R.id.edit);
	  	editText.setHint(R.string.title);
	  	builder.setView(editText);
	  	builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	      	if(which == DialogInterface.BUTTON_POSITIVE)
	      	{
	      		editText.getText().toString();
	      	}
	    	}
	  	});
	  	builder.setNegativeButton(android.R.string.cancel, null);
	  	builder.show();
			}
			});
		}
	}
	
	/**
	 * Protected so that a subclass can supply another layout. That layout must still contain every
	 * view id used by initWebView and initReaderControls.
	 */
	protected void setReaderActivityContentView() {
		setContentView(R.layout.readium_reader_activity);
	}
	
	@Override
	public void fetchData() {
		final LocalDocument document = (LocalDocument) localService.getDocumentById(documentId,
				m_isPreview);
		externalDocument = (document == null);

		if (document != null) {
			// Setup Info button
			buttonInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					// The intent is restricted to this app's package, so only this app can handle
					// the book info action.
					Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
					intent.setPackage(getPackageName());
					intent.putExtra("document.id", document.getDocumentID());
					intent.putExtra("document.title", document.getTitle());
					intent.putExtra("document.preview", document.isPreview());
					intent.putExtra("from.renderer", true);
					startActivityForResult(intent, REQUEST_CODE_SHOW_BOOK_INFO);
				}
			});

			
			
		}
		// A document without an id hides the info button. The upload button appears only when the
		// app config allows uploads and the user is authenticated. A document with an id always
		// hides the upload button.
		if (documentId == null) {
			buttonInfo.setVisibility(View.INVISIBLE);
			TxtrApplication application = (TxtrApplication)  context.getApplication();
			if (application.getAppConfig().isUploadEnabled()
					&& userService.isAuthentified()) {
				UploadButton.setVisibility(Button.VISIBLE);
			} else {
				UploadButton.setVisibility(Button.GONE);
			}
		} else {
			buttonInfo.setVisibility(View.VISIBLE);
			UploadButton.setVisibility(Button.GONE);
		}
		
	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();
		restoreSettings();
		setResult(RESULT_FINISHED);
	}

	/**
	 * Binds the overlay views, sets their initial state from currentColorMode and
	 * currentScreenOrientation, and wires the navigation slider and the checkout button. Some view
	 * ids are bound to both an ImageView field and a plain View field.
	 */
	protected void initReaderControls() {
		mPageInfo = (TextView) findViewById(R.id.page_info);
		rootView = (ViewGroup) findViewById(R.id.rootView);
		readerControls = findViewById(R.id.readerControls);
		appearanceBar = findViewById(R.id.appearanceBar);
		slider = (SeekBar) findViewById(R.id.navigationSlider);
		topBar = findViewById(R.id.topBar);
		chapterBar = findViewById(R.id.chapterBar);
		navigationBar = findViewById(R.id.navigationBar);
		readingPosition = (LinearLayout) findViewById(R.id.renderer_epub_readingPosition);
		title = (TextView) findViewById(R.id.navigationTocEntry);
		chapterText = (TextView) findViewById(R.id.chapterText);
		percentage = (TextView) findViewById(R.id.navigationTocEntry2);
		miniProgressBar = (ProgressBar) findViewById(R.id.miniProgressBar);
		navigationButtons = findViewById(R.id.navigationButtons);
		imageViewAppearance = (ImageView) findViewById(R.id.appearanceImage);
		imageViewSearch = (ImageView) findViewById(R.id.searchImage);
		imageViewInfo = (ImageView) findViewById(R.id.infoImage);
		imageViewBack = (ImageView) findViewById(R.id.buttonBack);
		brightnessSlider = (SeekBar) findViewById(R.id.brightnessSlider);
		buttonBack = findViewById(R.id.buttonBack);
		buttonInfo = findViewById(R.id.infoImage);
		buttonSearch = findViewById(R.id.searchImage);
		buttonAppearance = findViewById(R.id.appearanceImage);
		bookmarkIndicatorImage = (ImageView) findViewById(R.id.bookmarkIndicatorImage);
		buttonIncreaseFontSize = findViewById(R.id.buttonIncreaseFontSize);
		buttonDecreaseFontSize = findViewById(R.id.buttonDecreaseFontSize);
		buttonIncreaseMargin = findViewById(R.id.buttonIncreaseMargin);
		buttonDecreaseMargin = findViewById(R.id.buttonDecreaseMargin);
		buttonEnableRotationLock = findViewById(R.id.buttonRotationLockEnable);
		buttonDisableRotationLock = findViewById(R.id.buttonRotationLockDisable);
		buttonNightMode = (CheckBox) findViewById(R.id.buttonNightMode);
		buttonRotationLock = (CheckBox) findViewById(R.id.buttonRotationLock);
		alpha = (FrameLayout) findViewById(R.id.alpha);
		UploadButton = (ImageView) findViewById(R.id.reader_upload_button);
		readerAppIcon = (ImageView) findViewById(R.id.reader_app_logo);

		title.setText(docTitle);

		// Night mode picks the night icon set and checks the checkbox. Any other mode, including
		// an unset one, uses the normal icons.
		if (currentColorMode == RendererConstants.ColorMode.NIGHT_MODE) {
			changeIconStyle(true);
			buttonNightMode.setChecked(true);
		} else {
			changeIconStyle(false);
			buttonNightMode.setChecked(false);
		}

		// The checkbox shows locked for any stored orientation other than
		// SCREEN_ORIENTATION_UNSPECIFIED.
		if (currentScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			buttonRotationLock.setChecked(true);
		} else {
			buttonRotationLock.setChecked(false);
		}

		miniProgressBar.setVisibility(View.VISIBLE);

		slider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			private int currentPos = 0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (appearanceBar.getVisibility() == View.VISIBLE) {
					toggleAppearanceBar();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				currentPos = position;
			}
		});

		navigationBar = findViewById(R.id.navigationBar);
		buttonCheckout = (Button) findViewById(R.id.buttonCheckout);
		buttonCheckout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_CHECKOUT");
				// Reads the "document.preview" extra. This is a different key from the extra that
				// set m_isPreview in onCreate.
				boolean isPreview = getIntent().getBooleanExtra("document.preview", false);
				// a preview carries its own id, the checkout needs the original one
				if (isPreview) {
					intent.putExtra("document.id", BasicUtils.getOriginalID(documentId));
				} else {
					intent.putExtra("document.id", documentId);
				}
				intent.putExtra("document.preview", isPreview);
				intent.setPackage(getPackageName());
				startActivityForResult(intent, REQUEST_CODE_CHECKOUT_FROM_PREVIEW);
			}
		});

		// The font, margin, night-mode and rotation-lock controls all start disabled.
		buttonIncreaseFontSize.setEnabled(false);
		buttonDecreaseFontSize.setEnabled(false);
		buttonIncreaseMargin.setEnabled(false);
		buttonDecreaseMargin.setEnabled(false);
		buttonNightMode.setEnabled(false);
		buttonRotationLock.setEnabled(false);
	}

	/**
	 * Applies the night-mode colours to the bars and the chapter text, then reapplies any stored
	 * rotation lock. When no lock is stored, landscapeMode keeps its previous value.
	 */
	private void restoreSettings() {
		if (Settings.getInstance(this).isNightMode()) {
			currentColorMode = RendererConstants.ColorMode.NIGHT_MODE;
			topBar.setBackgroundColor(Color.BLACK);
			chapterBar.setBackgroundColor(Color.BLACK);
			navigationBar.setBackgroundColor(Color.BLACK);
			chapterText.setTextColor(Color.WHITE);
		} else {
			currentColorMode = RendererConstants.ColorMode.NORMAL;
			topBar.setBackgroundColor(Color.WHITE);
			chapterBar.setBackgroundColor(Color.WHITE);
			navigationBar.setBackgroundColor(Color.WHITE);
			chapterText.setTextColor(Color.BLACK);
		}

		currentScreenOrientation = Settings.getInstance(this).getRotationLockOrientationValue();
		if (currentScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			this.setRequestedOrientation(currentScreenOrientation);
			// Determine if we're in portrait or landscape orientation
			boolean isFromGingerBread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
			if (currentScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| (isFromGingerBread && currentScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
				landscapeMode = true;
			} else {
				landscapeMode = false;
			}
		}
	}

	/**
	 * Locks the activity to its current physical orientation and stores that choice in Settings.
	 * The configuration gives portrait or landscape, and the display rotation picks the normal or
	 * reverse variant.
	 */
	private void setRotationLockOn() {
		int rotation;
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		boolean isBeforeFroyo = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
		boolean isFromGingerBread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

		// Get Screen rotation
		if (isBeforeFroyo) {
			rotation = getWindowManager().getDefaultDisplay().getOrientation();
		} else {
			rotation = getWindowManager().getDefaultDisplay().getRotation();
		}

		// Determine if we're in portrait or landscape orientation
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (!isFromGingerBread) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setRequestedOrientation(orientation);
			} else {
				// For example, a portrait configuration with ROTATION_180 or ROTATION_90 locks to
				// reverse portrait, while ROTATION_0 locks to normal portrait.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					setRequestedOrientation(orientation);
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					setRequestedOrientation(orientation);
				}
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (!isFromGingerBread) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				setRequestedOrientation(orientation);
			} else {
				// For example, a landscape configuration with ROTATION_270 or ROTATION_180 locks
				// to reverse landscape, while ROTATION_90 locks to normal landscape.
				if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_180) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					setRequestedOrientation(orientation);
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					setRequestedOrientation(orientation);
				}
			}
			break;
		}

		// When the configuration is neither portrait nor landscape, the stored value stays
		// UNSPECIFIED, which has the same effect as unlocking.
		Settings.getInstance(this).setRotationLockOrientationValue(orientation);
	}

	/**
	 * Releases the orientation lock and stores UNSPECIFIED, which both restoreSettings and
	 * initReaderControls treat as unlocked.
	 */
	private void setRotationLockOff() {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		setRequestedOrientation(orientation);
		Settings.getInstance(this).setRotationLockOrientationValue(orientation);
	}

	private void hideStatusBar() {
		getApplicationInfo();
		// System UI flags exist only from Honeycomb (API 11). LOW_PROFILE dims the system bars
		// rather than removing them.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// SYSTEM_UI_FLAG_VISIBLE is 0, so low profile is reapplied whenever
							// the system clears every flag, for example after the user touches the
							// bars.
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
								getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
						}
					});
		}
	}

	/**
	 * Attaches the click, touch and seek listeners to the views looked up in initReaderControls.
	 * It must therefore run after that method.
	 */
	private void setViewListeners() {

		buttonSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onSearchRequested();
			}
		});

		buttonAppearance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAppearanceBar();
			}
		});

		buttonIncreaseFontSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});

		buttonDecreaseFontSize.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});

		buttonBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseButtonClick();
			}
		});

		// Toggles the controls on each finger-down. Returning false still lets the WebView scroll
		// and follow links.
		mWebview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toggleControls();
				}
				return false;
			}
		});
		
		UploadButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			
		  	// The confirmation dialog cannot be cancelled with the back key. Confirming dismisses
		  	// it and shows a transferring toast.
		  	final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(getString(R.string.pageTitleUpload));
				alertDialogBuilder.setMessage(getString(R.string.messageAboutToUploadInfo)).setCancelable(false)
						.setPositiveButton(getString(R.string.buttonLabelUpload), 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								ToastHelper.showToast(context, getString(R.string.messageTransferring));
							}
						})
						.setNegativeButton(getString(R.string.buttonLabelCancel), 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		
		brightnessSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
				// The overlay alpha is 200 - 2 * progress. Progress 0 gives 200 (darkest), 50
				// gives 100, and 100 gives 0 (fully transparent). The overlay becomes visible on
				// the first change.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
						alpha.setVisibility(View.VISIBLE);
						alpha.getBackground().setAlpha(200 - progress * 2);
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{}

				public void onStopTrackingTouch(SeekBar seekBar)
				{}
		});
		
		buttonBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				onCloseButtonClick();
			}
		});
		
		buttonSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View view)
			{
				onSearchRequested();
			}
		});
		
		buttonAppearance.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleAppearanceBar();
			}
		});
		
		buttonIncreaseMargin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Increasing the margin re-enables the decrease button, but only while no page
				// calculation is running.
				if (!pageCalculationInProgress)
						buttonDecreaseMargin.setEnabled(true);
			}
		});

		buttonDecreaseMargin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Decreasing the margin re-enables the increase button, under the same
				// page-calculation condition.
				if (!pageCalculationInProgress)
						buttonIncreaseMargin.setEnabled(true);
			}
		});
		
		buttonNightMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((CheckBox) view).isChecked()) {
				}
			}
		});

		buttonRotationLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checkbox state after the click decides whether the current orientation is
				// locked or the lock is released.
				if (((CheckBox) view).isChecked()) {
					setRotationLockOn();
				} else {
					setRotationLockOff();
				}
			}
		});

		buttonEnableRotationLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRotationLockOn();
			}
		});

		buttonDisableRotationLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRotationLockOff();
			}
		});
	}

	/**
	 * Protected hook for the back button. By default it returns to the library and finishes.
	 */
	protected void onCloseButtonClick() {
		gotoLibraryAndFinish();
	}

	/**
	 * Closes the bookmark, TOC, book info and search screens that the application tracks. If the
	 * config enables it, it brings the library shelf to the front, then finishes the reader.
	 */
	protected void gotoLibraryAndFinish() {
		final TxtrApplication application = (TxtrApplication) getApplication();
		application.finishBookmarkListActivities();
		application.finishTocActivities();
		application.finishBookInfoActivities();
		application.finishSearchActivities();

		AppConfig appConfig = application.getAppConfig();
		if (appConfig.isInReaderGo2LibraryEnabled()) {
			Intent i = new Intent("com.brilatec.android.intent.action.SHOW_LIBRARY_SHELF");
			i.setPackage(getPackageName());
			// REORDER_TO_FRONT reuses a library activity already in the task instead of stacking a
			// new one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
		finish();
	}

	private void zoomIn() {
		
	}

	private void zoomOut() {
		
	}
	
	/**
	 * The dialog cannot be cancelled, so the only way out is its action, which finishes the
	 * activity.
	 */
	private void showErrorDialogAndFinish() {
		Dialog dialog = DialogFactory.createSimpleInfoDialogWithListener(this, 
				getResources().getString(R.string.ReaderActivity_reader),
				getResources().getString(R.string.ReaderActivity_Epub3BookError), 
				new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Fades the appearance bar in or out over CONTROLS_ANIMATION_DURATION ms. The busy flag stays
	 * set until the animation ends, so toggleControls waits.
	 */
	protected void toggleAppearanceBar() {
		Animation animation;

		appearanceBarAnimationInProgress = true;
		if (appearanceBar.getVisibility() == View.VISIBLE) {
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(CONTROLS_ANIMATION_DURATION);
			animation.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Visibility changes to GONE only when the fade ends. Changing it earlier
					// would hide the bar before the fade could be seen.
					appearanceBar.setVisibility(View.GONE);
					appearanceBarAnimationInProgress = false;
				}
			});
		} else {
			// The bar is made visible before the fade-in starts, so the animation has something to
			// draw.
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
	 * Swaps between the full overlay and the compact mini progress bar with navigation buttons.
	 * While any control animation is running, calls are ignored.
	 */
	protected void toggleControls() {
		if (!appearanceBarAnimationInProgress) {
			Animation animation;
			appearanceBarAnimationInProgress = true;
			
			Animation miniProgressBarAnimation = null;
			if (readerControls.getVisibility() == View.VISIBLE) {
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(CONTROLS_ANIMATION_DURATION);
				animation.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// At the end of the fade-out, the controls, appearance bar, top bar and
						// navigation bar are all hidden together.
						readerControls.setVisibility(View.GONE);
						appearanceBar.setVisibility(View.GONE);
						topBar.setVisibility(View.GONE);
						navigationBar.setVisibility(View.GONE);
						appearanceBarAnimationInProgress = false;
					}
				});
				// The mini progress bar and navigation buttons become visible right away and fade
				// in while the controls fade out.
				miniProgressBar.setVisibility(View.VISIBLE);
				navigationButtons.setVisibility(View.VISIBLE);

				miniProgressBarAnimation = new AlphaAnimation(0.0f, 1.0f);
				miniProgressBarAnimation.setDuration(CONTROLS_ANIMATION_DURATION);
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

				// The mini progress bar fades out while the controls fade in, and its end listener
				// removes it together with the navigation buttons.
				miniProgressBarAnimation = new AlphaAnimation(1.0f, 0.0f);
				miniProgressBarAnimation.setDuration(CONTROLS_ANIMATION_DURATION);
				miniProgressBarAnimation.setAnimationListener(new AnimationAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						miniProgressBar.setVisibility(View.GONE);
						navigationButtons.setVisibility(View.GONE);
					}
				});
			}
			readerControls.startAnimation(animation);
			
				// Runs in both branches. When the controls are being hidden, the fade-out end
				// listener hides the top bar and navigation bar again.
				bookmarkIndicatorImage.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
				// A preview that shows the checkout button keeps the navigation bar hidden.
				if (m_isPreview && buttonCheckout.getVisibility() == View.VISIBLE) {
					navigationBar.setVisibility(View.GONE);
				} else {
					navigationBar.setVisibility(View.VISIBLE);
				}
			
			miniProgressBar.startAnimation(miniProgressBarAnimation);
		}
	}

	/**
	 * Switches the top bar icons and the upload icon between the night and normal drawable sets.
	 */
	private void changeIconStyle(boolean isOn) {
		if (isOn) {
			imageViewAppearance.setImageResource(R.drawable.android__reading_appearance_night);
			imageViewSearch.setImageResource(R.drawable.android__reading_text_search_night);
			imageViewBack.setImageResource(R.drawable.reader_back_button_icon_nightmode);
			imageViewInfo.setImageResource(R.drawable.android__reading_book_info_night);
			UploadButton.setImageResource(R.drawable.upload_nightmode);
		} else {
			imageViewAppearance.setImageResource(R.drawable.android__reading_appearance);
			imageViewSearch.setImageResource(R.drawable.android__reading_text_search);
			imageViewInfo.setImageResource(R.drawable.android__reading_book_info);
			imageViewBack.setImageResource(R.drawable.reader_back_button_icon);
			UploadButton.setImageResource(R.drawable.upload);
		}
	}
	
	/**
	 * Turns a page through the JavaScript API for views with the ids left and right. Any other
	 * view is ignored.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.left) {
			mReadiumJSApi.openPageLeft();
		}
		else if (view.getId() == R.id.right) {
			mReadiumJSApi.openPageRight();
		}
	}

	@SuppressWarnings("unused")
	private void updateSettings(ViewerSettings viewerSettings) {
		this.mViewerSettings = viewerSettings;
		mReadiumJSApi.updateSettings(viewerSettings);
	}


	private String cleanResourceUrl(String url) {
		String urlCleaned = url.replace(ASSET_PREFIX, "");
		if (urlCleaned.startsWith(mPackage.getBasePath())) {
			// replaceFirst treats the base path as a regular expression, so characters such as "."
			// in it act as pattern characters.
			urlCleaned = urlCleaned.replaceFirst(mPackage.getBasePath(), "");
		}
		// The fragment is cut off because package lookups work on file paths, which do not include
		// anchors.
		int anchorIndex = urlCleaned.indexOf('#');
		if (anchorIndex >= 0) {
			urlCleaned = urlCleaned.substring(0, anchorIndex);
		}
		return urlCleaned;
	}
}
