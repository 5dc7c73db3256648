/*
 * Shows a help page in a WebView with the app version and feedback e-mail filled in, plus a button
 * to mail that address. onCreate builds the views and recovers the saved scroll offset. Loading
 * waits for continueOnReady, because both the page choice and the e-mail depend on userService.
 * onSaveInstanceState stores the current offset so that loadWebPage can restore it after the
 * activity is recreated.
 */
package com.brilatec.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.brilatec.android.utils.ActionbarHelper;
import com.brilatec.android.utils.BrandingConstants;
import com.brilatec.android.utils.VerificationEmailHelper;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.AssetUtils;

public class HelpAndContactActivity extends TxtrActivity
{
    private WebView mWebView;

    private Button contactButton;

    private static final String KEY_SCROLL_POSITION = "scrollPosition";

    private int mLastScrollPosition = 0;

    private boolean mTopLevel = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        if (i != null)
        {
            // Defaults to true when the extra is absent; the flag is passed to
            // enableInformationDialogs.
            mTopLevel = i.getBooleanExtra("extra_toplevel", true);
        }
        enableInformationDialogs(mTopLevel);

        ActionbarHelper.handleActionbar(this, R.string.preferenceHelpContact);

        setContentViewWithMenuDrawer(R.layout.helpandcontact_activity);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(false);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        contactButton = (Button) findViewById(R.id.contactButton);
        if (savedInstanceState != null)
        {
            // Only read here; loadWebPage applies it after starting the page load.
            mLastScrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION);
        }
    }

    @Override
    public void fetchData() throws Exception
    {
        super.fetchData();
    }

    @Override
    public void continueOnReady()
    {
        super.continueOnReady();

        loadWebPage();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        final int mWebScollPosition = mWebView.getScrollY();
        outState.putInt(KEY_SCROLL_POSITION, mWebScollPosition);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen when the activity started under request code 63535 reports
        // RESULT_FINISHED.
        if (requestCode == 63535 && resultCode == RESULT_FINISHED)
        {
            finish();
        }
    }

    void loadWebPage()
    {
        // Stays empty if the package info lookup fails, in which case {0} is replaced by an empty
        // string.
        String version = "";
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            Log.e(this, "version cannot be detected", e);
        }
        final String email = VerificationEmailHelper.getFeedbackEmailAddress(context, userService);

        String htmlPage;
        String baseURL;

        // && binds tighter than ||, so the first page is used when vendor IDs are disabled, or
        // when an authenticated user has a non-vendor-ID account. For example, a logged-out user
        // with vendor IDs enabled gets the second page.
        if(userService.isAuthentified() && !userService.isVendorIdAccount() || !userService.isVendorIdEnabled())
        {
            htmlPage = BrandingConstants.getHelpAdobeIdUrl(context);
            baseURL = BrandingConstants.getHelpAdobeIdBaseUrl(context);
        }else
        {
            htmlPage = BrandingConstants.getHelpUrl(context);
            baseURL = BrandingConstants.getHelpBaseUrl(context);
        }

        // Values for the {0}, {1} placeholders in the help page
        final String[] placeHolders = { version, email };
        if (placeHolders != null)
        {
            String page = AssetUtils.getAsset(context, htmlPage);

            // If the asset cannot be read as text, the page loads directly from the assets folder
            // and its placeholders stay as they are.
            if(page == null)
            {
                mWebView.loadUrl("file:///android_asset/" + htmlPage);

            }else {


                // Replaces every {i} with placeHolders[i], so {0} becomes the version and {1}
                // becomes the e-mail.
                for (int i = 0; i < placeHolders.length; i++)
                {
                    page = page.replace("{" + i + "}", placeHolders[i]);
                }
                mWebView.loadDataWithBaseURL(baseURL, page, "text/html", "UTF-8", null);
            }
        }
        setupContactButton(email);

        // Zero means no offset was saved, so no scroll is done.
        if (mLastScrollPosition != 0)
        {
            mWebView.scrollTo(0, mLastScrollPosition);
        }
    }

    /**
     * Makes the button visible; a click opens a mail composer through ACTION_SENDTO with a mailto
     * URI for the given address.
     */
    private void setupContactButton(final String email)
    {
        contactButton.setVisibility(View.VISIBLE);
        contactButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                final Intent mailintent = new Intent(Intent.ACTION_SENDTO);
                mailintent.setData(Uri.parse("mailto:" + email));
                startActivity(mailintent);
            }
        });
    }
}
