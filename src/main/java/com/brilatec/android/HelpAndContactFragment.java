/*
 * Fragment version of the help screen: it shows the help page with the version and feedback e-mail
 * filled in, plus a button to mail that address. onCreate takes userService from the static getter
 * and stores the hosting activity as the context. loadWebPage needs both of these and runs
 * directly from onCreateView, with no ready callback. The WebView scroll offset is saved in
 * onSaveInstanceState and reapplied after loading.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.brilatec.android.services.UserService;
import com.brilatec.android.utils.BrandingConstants;
import com.brilatec.android.utils.VerificationEmailHelper;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.AssetUtils;

/**
 * Fragment for the menu item "help and contact".
 * Shows the help page and a button to contact support by e-mail.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HelpAndContactFragment extends Fragment
{
    protected WebView mWebView;

    /**
     * The hosting activity, set in onCreate and used for package info, assets and branding URLs.
     */
    protected Context mContext;

    protected Button contactButton;

    private static final String KEY_SCROLL_POSITION = "scrollPosition";

    private int mLastScrollPosition = 0;
    private UserService userService;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        userService = TxtrActivity.getUserServiceStatic();
        setHasOptionsMenu(false);
        mContext = getActivity();

        // Sets the hosting activity's action bar title, which requires that activity to have an
        // action bar.
        getActivity().getActionBar().setTitle(R.string.preferenceHelpContact);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.helpandcontact_activity, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(false);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        contactButton = (Button) rootView.findViewById(R.id.contactButton);
        if (savedInstanceState != null)
        {
            // Read before loadWebPage so that the restored offset is applied in the same call.
            mLastScrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION);
        }
        loadWebPage();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        final int mWebScollPosition = mWebView.getScrollY();
        outState.putInt(KEY_SCROLL_POSITION, mWebScollPosition);
    }

    protected void loadWebPage()
    {
        String version = "";
        try
        {
            // If the lookup fails, version stays empty and {0} is replaced by an empty string.
            version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            Log.e(this, "version cannot be detected", e);
        }
        final String email = VerificationEmailHelper.getFeedbackEmailAddress(mContext, userService);

        String htmlPage;
        String baseURL;

        // && binds tighter than ||, so with vendor IDs disabled the first page is always chosen.
        // With vendor IDs enabled, only an authenticated user with a non-vendor-ID account gets
        // it.
        if(userService.isAuthentified() && !userService.isVendorIdAccount() || !userService.isVendorIdEnabled())
        {
            htmlPage = BrandingConstants.getHelpAdobeIdUrl(mContext);
            baseURL = BrandingConstants.getHelpAdobeIdBaseUrl(mContext);
        }else
        {
            htmlPage = BrandingConstants.getHelpUrl(mContext);
            baseURL = BrandingConstants.getHelpBaseUrl(mContext);
        }

        // Values for the {0}, {1} placeholders in the help page
        final String[] placeHolders = { version, email };
        if (placeHolders != null)
        {
            String page = AssetUtils.getAsset(mContext, htmlPage);

            // If the asset cannot be read, the page loads directly from the assets folder with its
            // placeholders unreplaced.
            if(page == null)
            {
                mWebView.loadUrl("file:///android_asset/" + htmlPage);

            }else {


                // {0} becomes the version and {1} the e-mail, and every occurrence of each is
                // replaced.
                for (int i = 0; i < placeHolders.length; i++)
                {
                    page = page.replace("{" + i + "}", placeHolders[i]);
                }
                mWebView.loadDataWithBaseURL(baseURL, page, "text/html", "UTF-8", null);
            }
        }
        setupContactButton(email);

        // A zero offset means nothing was saved, so no scroll is done.
        if (mLastScrollPosition != 0)
        {
            mWebView.scrollTo(0, mLastScrollPosition);
        }
    }

    /**
     * Shows the button; a click opens a mail composer through ACTION_SENDTO with a mailto URI for
     * the given address.
     */
    protected void setupContactButton(final String email)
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
