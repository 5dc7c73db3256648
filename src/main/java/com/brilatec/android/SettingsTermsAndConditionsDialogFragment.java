/*
 * Shows a terms and conditions page in a WebView, either as a dialog or embedded in a screen.
 * onCreateView sets the dialog title when there is a dialog, and onActivityCreated shows a
 * subtitle instead when there is none. continueOnReady picks the URL from the arguments or from a
 * bundled asset, sets up the WebView, and installs a client that swaps between the loading view
 * and the page as loads start, finish or fail. Link taps are filtered so that, in most builds,
 * only the terms and privacy pages open.
 */
package com.brilatec.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brilatec.android.utils.BrandingConstants;

import de.akquinet.android.androlog.Log;

public class SettingsTermsAndConditionsDialogFragment extends TxtrBaseDialogFragment {
	public static final String ARGUMENT_SHOP_URL = "SHOP_URL";
	/**
	 * Argument key read by continueOnReady; a missing bundle or a null or empty value falls back
	 * to the bundled asset page.
	 */
	public static final String ARGUMENT_TERMS_URL = "TERMS_URL";
	private View loadingView;
	private WebView webview;
	TxtrApplication application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().setTitle(getString(R.string.preferenceTermsConditions));
		}
		return inflater.inflate(R.layout.about, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getDialog() == null) {
			TextView subTitleView = (TextView) getView().findViewById(R.id.subtitleView);
			subTitleView.setVisibility(View.VISIBLE);
			subTitleView.setText(getString(R.string.preferenceTermsConditions));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void continueOnReady() {
		super.continueOnReady();
		String termsUrl = "";
		Bundle args = getArguments();
		if (args != null) {
			termsUrl = args.getString(ARGUMENT_TERMS_URL);
		}
		if (termsUrl == null || termsUrl.length() == 0) {
			termsUrl = "file:///android_asset/" + BrandingConstants.getTacUrl(context);
		}
		// Both views are first assigned here, so showLoadingView and dismissLoadingView must not
		// run before this method.
		loadingView = getView().findViewById(R.id.loadingView);
		webview = ((WebView) getView().findViewById(R.id.aboutWebView));
		webview.getSettings().setAllowFileAccess(true);
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(false);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showLoadingView();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissLoadingView();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				dismissLoadingView();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself, and returning true
				// cancels the navigation. If the package lookup fails, packageName stays "" and
				// the branded check below does not match.
				String packageName = "";
				try {
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					packageName = packageInfo.packageName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("Error when trying to get package name: " + e.getMessage());
				}
				// Workaround for this branded build: keep every link inside the WebView
				if (packageName.equals("com.brilatec.android.foyles")) {
					return false;
				}

				String redirect_url_prefix = getString(R.string.terms_conditions_url, "");
				String privacy_policy_url = getString(R.string.privacy_policy_url, "");

				// With a non-empty terms URL resource, only links ending in that URL or in the
				// privacy policy URL load, and every other link is cancelled. With an empty one,
				// every link loads.
				if (redirect_url_prefix != null && redirect_url_prefix.length() != 0) {
					if (url.endsWith(redirect_url_prefix) || url.endsWith(privacy_policy_url)) {
						return false;
					}

					else {
						return true;
					}
				}
				return false;
			}
		});

		// Makes the WebView visible before loading; onPageStarted then swaps in the loading view
		// until the page finishes or fails.
		dismissLoadingView();
		webview.loadUrl(termsUrl);
	}

	private void showLoadingView() {
		webview.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}

	private void dismissLoadingView() {
		webview.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}

}
