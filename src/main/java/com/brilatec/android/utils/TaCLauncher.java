package com.brilatec.android.utils;

import android.content.Context;
import android.content.Intent;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrBaseFragment;
import com.brilatec.android.services.UserService;
import com.brilatec.entities.UserNature;

/**
 * The {@link TaCLauncher} is used to display the terms and conditions and the privacy policy.
 */
public class TaCLauncher {

    /** Calls the termsandConditionsFragment with the correct url for the privacy policy
     */
    public static void displayPrivacyPolicy(TxtrActivity activity, UserNature userNature, UserService userService) {
        Intent intent = createPrivacyPolicyIntent(activity.getApplicationContext(), userNature,
                userService);
        activity.startFragment(intent);
    }

    /** Calls the termsandConditionsFragment with the correct url for the privacy policy
     */
    public static void displayPrivacyPolicy(TxtrBaseFragment fragment, UserNature userNature, UserService userService) {
        Intent intent = createPrivacyPolicyIntent(fragment.getActivity().getApplicationContext(),
                userNature, userService);
        fragment.startFragment(intent);
    }

    /** Prepares the Intent used to load the privacy policy website.
     */
    private static Intent createPrivacyPolicyIntent(Context context, UserNature userNature,
                                                    UserService userService) {
        // The URL is the shop base URL followed by the relative privacy policy path from
        // resources. If the given user nature has no shop URL, the one from the user service is
        // used instead.
        String shopUrl;
        if (userNature.getShopUrl() != null && userNature.getShopUrl().length() > 0) {
            shopUrl = userNature.getShopUrl()
                    + context.getString(R.string.privacy_policy_url);
        } else {
            shopUrl = userService.getUserNature().getShopUrl()
                    + context.getString(R.string.privacy_policy_url);
        }
        // This is the same action and extra as the terms and conditions intent. Only the URL
        // differs.
        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_TERMS_AND_CONDITIONS");
        intent.putExtra("TERMS_URL", shopUrl);
        return intent;
    }

    /** Calls the termsandConditionsFragment with the correct url for the terms&conditions
     */
    public static void displayTac(TxtrActivity activity, UserNature userNature, UserService userService) {
        Intent intent = createTacIntent(activity.getApplicationContext(), userNature,
                userService);
        activity.startFragment(intent);
    }

    /**
     * Needs the fragment to be attached, because getActivity() supplies the context.
     */
    public static void displayTac(TxtrBaseFragment fragment, UserNature userNature, UserService userService) {
        Intent intent = createTacIntent(fragment.getActivity().getApplicationContext(), userNature,
                userService);
        fragment.startFragment(intent);
    }

    /** Prepares the Intent used to load the terms and conditions website.
     */
    private static Intent createTacIntent(Context context, UserNature userNature, UserService userService) {
        String shopUrl;
        // Same fallback as for the privacy policy: the shop URL of the given nature, else the user
        // service's, followed by the terms path.
        if (userNature.getShopUrl() != null && userNature.getShopUrl().length() > 0) {
            shopUrl = userNature.getShopUrl()
                    + context.getString(R.string.terms_conditions_url);
        } else {
            shopUrl = userService.getUserNature().getShopUrl()
                    + context.getString(R.string.terms_conditions_url);
        }
        Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_TERMS_AND_CONDITIONS");
        intent.putExtra("TERMS_URL", shopUrl);
        return intent;
    }
}
