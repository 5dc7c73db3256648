/*
 * Builds the argument Bundles that set up a web-view screen: the layout and web view to use, a
 * title or subtitle, the page URL and base URL from BrandingConstants, and a PARAMETERS array.
 * Most builders start from createDefaultBundle and add keys for their page, while createHelpBundle
 * builds its own base with the about layout. PARAMETERS holds the app version name, and the three
 * help-style builders add the feedback address from VerificationEmailHelper.
 */
package com.brilatec.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brilatec.android.R;
import com.brilatec.android.services.UserService;

public class WebViewBundleUtil {
	        
	private static Bundle createDefaultBundle(Context context) {
		Bundle bundle = new Bundle();
		bundle.putString("URL_PREFIX", "file:///android_asset/");
		bundle.putString("ICON_ASSET_PATH", "");
		bundle.putBoolean("DISPLAY_TITLE", true);
		bundle.putInt("LAYOUT_RESOURCE_ID", R.layout.webview_util);
		bundle.putInt("WEB_VIEW_ID", R.id.aboutWebView);
 		return bundle;
	}
	
	public static Bundle createOssBundle(Context context) {
		Bundle bundle = createDefaultBundle(context);
		bundle.putInt("SUBTITLE_ID", R.id.subtitleView);
		bundle.putString("SUBTITLE_TEXT", context.getString(R.string.preferenceOss));
		bundle.putString("URL", BrandingConstants.getOssUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getOssBaseUrl(context));
		bundle.putStringArray("PARAMETERS", new String[] {getVersionName(context)});		
		return bundle;
	}
	
	public static Bundle createHelpBundle(Context context, UserService userService) {
		Bundle bundle = new Bundle();
		bundle.putString("URL_PREFIX", "file:///android_asset/");
		bundle.putString("ICON_ASSET_PATH", "");
		bundle.putBoolean("DISPLAY_TITLE", true);
		bundle.putInt("LAYOUT_RESOURCE_ID", R.layout.about);
		bundle.putInt("WEB_VIEW_ID", R.id.aboutWebView);
		bundle.putInt("TITLE_IMAGE_ID", R.id.titleImage);
		bundle.putInt("TITLE_ID", R.string.preferenceHelpContact);
		
		// Because && binds tighter than ||, this reads as (authenticated and not a vendor-id
		// account) or vendor ids disabled. With vendor ids enabled, an authenticated non-vendor
		// account gets the first URL pair, while an unauthenticated user or a vendor-id account
		// gets the getHelpUrl pair.
		if(userService.isAuthentified() && !userService.isVendorIdAccount() ||
				!userService.isVendorIdEnabled()) {
		bundle.putString("URL", BrandingConstants.getHelpAdobeIdUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getHelpAdobeIdBaseUrl(context));
		} else {
		bundle.putString("URL", BrandingConstants.getHelpUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getHelpBaseUrl(context));
		}
		
		bundle.putStringArray("PARAMETERS", new String[] {getVersionName(context), VerificationEmailHelper.getFeedbackEmailAddress(context, userService) });
 		return bundle;
	}
	
	public static Bundle createLostPasswordBundle(Context context, UserService userService) {
		Bundle bundle = createDefaultBundle(context);
		bundle.putInt("TITLE_IMAGE_ID", R.id.titleImage);
		bundle.putInt("TITLE_ID", R.string.preferenceHelpContact);
		
		// Unlike createHelpBundle, only a vendor-id account with vendor ids enabled gets the
		// getHelpUrl pair here. Every other case, including an unauthenticated user, gets the
		// other pair.
		if(userService.isVendorIdAccount() && userService.isVendorIdEnabled()) {
		bundle.putString("URL", BrandingConstants.getHelpUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getHelpBaseUrl(context));
		} else {
		bundle.putString("URL", BrandingConstants.getHelpAdobeIdUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getHelpAdobeIdBaseUrl(context));
		}
		
		bundle.putString("TAG", "#lost_password");
		bundle.putStringArray("PARAMETERS", new String[] {getVersionName(context), VerificationEmailHelper.getFeedbackEmailAddress(context, userService)});		
		return bundle;
	}	
	
	public static Bundle createAdobeIdInfoBundle(Context context, UserService userService) {
		Bundle bundle = createDefaultBundle(context);
		bundle.putInt("TITLE_IMAGE_ID", R.id.titleImage);
		bundle.putInt("TITLE_ID", R.string.preferenceHelpContact);
		
		// Picks the URL pair the same way as the lost-password bundle; only TAG differs.
		if(userService.isVendorIdAccount() && userService.isVendorIdEnabled()) {
		bundle.putString("URL", BrandingConstants.getHelpUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getHelpBaseUrl(context));
		} else {
		bundle.putString("URL", BrandingConstants.getHelpAdobeIdUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getHelpAdobeIdBaseUrl(context));
		}
		
		bundle.putString("TAG", "#adobeIdInfo");
		bundle.putStringArray("PARAMETERS", new String[] {getVersionName(context), VerificationEmailHelper.getFeedbackEmailAddress(context, userService)});
		return bundle;
	}	
	
	public static Bundle createTermsAndCondtionsBundle(Context context, String vendorId) {
		Bundle bundle = createDefaultBundle(context);
		bundle.putInt("SUBTITLE_ID", R.id.subtitleView);
		bundle.putString("SUBTITLE_TEXT", context.getString(R.string.preferenceTermsConditions));
		
		// The terms URL resource is formatted with vendorId. A non-empty result loads the page
		// remotely instead of from assets.
		String vendorUrl = context.getString(R.string.terms_conditions_url,vendorId);
				
		// check if there is something in the VendorUrl
		if (vendorUrl.length() > 0) {
			// Remote mode flags that a connection is needed and replaces the asset URL_PREFIX from
			// the default bundle with an empty one. REDIRECT_URL_PREFIX is the same resource
			// formatted with an empty vendor id.
			bundle.putBoolean("CONNECTION_NEEDED", true);	
			bundle.putString("URL", vendorUrl);
			bundle.putString("URL_PREFIX", "");
			bundle.putString("URL_BASE", "");	
			bundle.putString("REDIRECT_URL_PREFIX", context.getString(R.string.terms_conditions_url,""));	
		} else {
			// then get the default TermsandConditions
		bundle.putString("URL", BrandingConstants.getTacUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getTacBaseUrl(context));
		}
		return bundle;
	}
	
	public static Bundle createInformationBundle(Context context) {
		Bundle bundle = createDefaultBundle(context);
		bundle.putInt("TITLE_ID", R.string.preferenceAbout);
		bundle.putInt("SUBTITLE_ID", R.id.subtitleView);
		bundle.putString("SUBTITLE_TEXT", context.getString(R.string.preferenceAbout));
		bundle.putString("URL", BrandingConstants.getAboutUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getAboutBaseUrl(context));
		bundle.putStringArray("PARAMETERS", new String[] {getVersionName(context)});		
		return bundle;
	}
	
	public static Bundle createPrivacyBundle(Context context) {
		Bundle bundle = createDefaultBundle(context);
		bundle.putInt("TITLE_ID", R.string.preferenceAbout);
		bundle.putInt("SUBTITLE_ID", R.id.subtitleView);
		bundle.putString("SUBTITLE_TEXT", context.getString(R.string.preferencePrivacy));
		bundle.putString("URL", BrandingConstants.getPrivacyUrl(context));
		bundle.putString("URL_BASE", BrandingConstants.getPrivacyBaseUrl(context));
		return bundle;
	}
	
	/**
	 * Reads versionName from this app's own package info, or returns an empty string if the lookup
	 * throws NameNotFoundException.
	 */
	private static String getVersionName(Context context) {
		String versionName = "";
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return versionName;
	}

}
