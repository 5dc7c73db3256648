package com.brilatec.android.auth;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;

/**
 * Shows Adobe's account creation page in the language of the "extraLanguage" extra ("en" or
 * "de").
 */
public class AdobeCreateAccountActivity extends TxtrActivity {

	public static final String EXTRA_LANGUAGE = "extraLanguage";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.joining);

		String language = getIntent().getStringExtra(EXTRA_LANGUAGE);
		WebView web = (WebView) findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getString(R.string.AdobeCreateAccountActivity_adobeCreateAccountUrl, language == null ? "en" : language));
	}
}
