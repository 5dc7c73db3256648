/*
 * Shows an account-joining web form in a WebView and reports the outcome through the static
 * JOIN_RESULT, which is set to success or failure before the activity finishes. The WebViewClient
 * checks URLs as they load. A URL with the invalid-session marker means failure. A navigation to
 * JoinAccountsFormSubmit is fetched on a background task and its body is checked for a success
 * element. A resource ending in JoinAccountsFormSubmit counts as success, and pressing back marks
 * failure.
 */
package com.brilatec.android.reader.joining;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;

import de.akquinet.android.androlog.Log;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

public class JoiningActivity extends TxtrActivity {

	public static final int RESULT_INITIAL_VALUE = -1;
	
	public static final int RESULT_FAILURE = 0;
	public static final int RESULT_SUCCESS = 1;
	/**
	 * Static and atomic, so it is shared across instances and threads. Nothing here resets it to
	 * RESULT_INITIAL_VALUE, so an earlier result stays until something else resets it.
	 */
	public static final AtomicInteger JOIN_RESULT = new AtomicInteger(RESULT_INITIAL_VALUE);

	private String m_url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so both come before
		// super.onCreate.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		showLoadingDialog();
		
		// The page to open comes from the launching intent's url extra.
		m_url = getIntent().getStringExtra("url");
		Log.i(this, "Joining Activity Loading " + m_url);
		setContentView(R.layout.joining);

		WebView web = (WebView) findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSavePassword(false);

		web.loadUrl(m_url);


		web.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// The loading dialog closes on the first finished page, whatever its URL.
				dismissLoadingDialog();
				Log.i(JoiningActivity.this, "page finished : "+url);
				
				// A URL carrying the invalid-session marker ends the join as a failure.
				if(url.contains("E_ADEPT_INVALID_SESSIONID")){
					JOIN_RESULT.set(RESULT_FAILURE);
					finish();
				}
				
				super.onPageFinished(view, url);
			}

			@Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 Log.i(JoiningActivity.this, "Loading "+url);
				 if(url.contains("E_ADEPT_INVALID_SESSIONID")){
					 JOIN_RESULT.set(RESULT_FAILURE);
					 finish();
					 return true;
				 } else if(url.contains("JoinAccountsFormSubmit")){
					 // The form result is read on a background thread, as the UI thread may not
					 // use the network.
					 new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							try {
								// The submit URL is fetched directly, outside the WebView, so its
								// response body can be read as text.
								URL formUrl = new URL(url);
								return IOUtils.toString(formUrl.openStream());
							} catch (IOException e) {
								Log.e(JoiningActivity.this, "Can't open form result: "+url, e);
								return null;
							}
						}

						@Override
						protected void onPostExecute(String result) {
							if (result == null) {
								// On a read error the WebView loads the URL itself, and JOIN_RESULT
								// stays unchanged.
								view.loadUrl(url);
								return;
							}
							Log.i(JoiningActivity.this, "Joining Form result : "+result);
							// A body containing "<success" counts as success, and any other body
							// is a failure. The activity closes in both cases.
							if(result.contains("<success")){
								JOIN_RESULT.set(RESULT_SUCCESS);
							} else {
								JOIN_RESULT.set(RESULT_FAILURE);
							}
							finish();
						}
					 }.execute();
					 return true;
				 }
				 
				return false;
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.i(JoiningActivity.this, "Loading resource "+url);
				// Matches only URLs that end exactly in JoinAccountsFormSubmit, unlike the
				// contains check above, and marks success without reading any response.
				if(url.endsWith("JoinAccountsFormSubmit")){
					JOIN_RESULT.set(RESULT_SUCCESS);
					finish();
				} else {
					super.onLoadResource(view, url);
				}
			}
			
			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				Log.i(JoiningActivity.this, "do update visited history "+url);
				
				super.doUpdateVisitedHistory(view, url, isReload);
			}
			
			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				Log.i(JoiningActivity.this, "on form resubmission");
				super.onFormResubmission(view, dontResend, resend);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i(JoiningActivity.this, "page started : "+url);
				
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(JoiningActivity.this, "on received error : "+errorCode+" / "+failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Catch backbutton
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the join as a failure. The base class still handles the key afterwards.
			JOIN_RESULT.set(RESULT_FAILURE);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		m_url = getIntent().getStringExtra("url");
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
}
