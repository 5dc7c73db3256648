package com.brilatec.android;

/**
 * Extra-information and custom Intent-actions provided within the app.<br>
 */
public final class IntentAction {

    /**
     * Custom-action Prefix for Intent, created within the app.<p>
     * The action-names without this prefix represent system-wide used actions.
     * Naming-Convention: all intent-actions are uppercase.
     */
    private static final String PREFIX = "com.brilatec.android.intent.action.";

    // ********************************************************************************************************************

    /**
     * For starting up the application and triggering the Initialization Phase.
     */
    public static final String START_INTRO = PREFIX + "START_INTRO";

    /**
     * Used for main action "view book(shelf)".
     */
    public static final String SHOW_LIBRARY_SHELF = PREFIX + "SHOW_LIBRARY_SHELF";

    /**
     * Used for main action "view book(list)".
     */
    public static final String SHOW_LIBRARY_LIST = PREFIX + "SHOW_LIBRARY_LIST";

    /**
     * Used for main action "view table".
     */
    public static final String SHOW_TABLE = PREFIX + "SHOW_TABLE";

    /**
     * Used for main action "show store".
     */
    public static final String SHOW_STORE = PREFIX + "SHOW_STORE";

    /**
     * Used for main action "settings".
     */
    public static final String SHOW_SETTING = PREFIX + "SHOW_SETTING";

    /**
     * Actions are matched by exact string. With PREFIX this value is
     * "com.brilatec.android.intent.action.LAUNCH_FRAGMENT", so changing the prefix or suffix changes
     * which intents match.
     */
    public static final String LAUNCH_FRAGMENT = PREFIX + "LAUNCH_FRAGMENT";
    /**
     * These keys are nested under the LAUNCH_FRAGMENT name and also carry PREFIX, unlike the plain
     * extra keys further down.
     */
    public static final String LAUNCH_FRAGMENT_EXTRA = PREFIX + "LAUNCH_FRAGMENT.EXTRA";
    public static final String LAUNCH_FRAGMENT_EXTRA_VISITED_ROOT = PREFIX + "LAUNCH_FRAGMENT.VISITED_ROOT";
    /**
     * Like every action here, the suffix is uppercase as the PREFIX note requires.
     */
    public static final String RESTART_FIRST_FRAGMENT = PREFIX + "RESTART_FIRST_FRAGMENT";

    /**
     * Used for settings action "login".
     */
    public static final String SHOW_SETTINGS_LOGIN = PREFIX + "SHOW_SETTINGS_LOGIN";

    /**
     * Used for settings action "create account".
     */
    public static final String SHOW_SETTINGS_CREATEACCOUNT = PREFIX + "SHOW_SETTINGS_CREATEACCOUNT";

    /**
     * Used for settings action "change password".
     */
    public static final String SHOW_SETTINGS_CHANGEPASSWORD = PREFIX + "SHOW_SETTINGS_CHANGEPASSWORD";

    /**
     * Used for settings action "change email".
     */
    public static final String SHOW_SETTINGS_CHANGEEMAIL = PREFIX + "SHOW_SETTINGS_CHANGEEMAIL";

    /**
     * The two beagle actions differ only in suffix. EXTRA_BEAGLE_RESET and EXTRA_BEAGLE_INFO below
     * are separate extra keys, not these actions.
     */
    public static final String SHOW_SETTINGS_BEAGLE_RESET = PREFIX + "SHOW_SETTINGS_BEAGLE_RESET";

    public static final String SHOW_SETTINGS_BEAGLE_INFO = PREFIX + "SHOW_SETTINGS_BEAGLE_INFO";

    public static final String SHOW_SETTINGS_PAYMENTMETHOD = PREFIX + "SHOW_SETTINGS_PAYMENTMETHOD";

    public static final String SHOW_SETTINGS_BILLINGADDRESS = PREFIX + "SHOW_SETTINGS_BILLINGADDRESS";

    /**
     * Used for main action "facebook login".
     */
    public static final String SHOW_FACEBOOK_LOGIN = PREFIX + "SHOW_FACEBOOK_LOGIN";

    /**
     * Used for main action "redeem".
     */
    public static final String SHOW_REDEEM_LOGIN = PREFIX + "SHOW_REDEEM_LOGIN";

    /**
     * For editing a note.
     */
    public static final String SHOW_EDIT_NOTE = PREFIX + "SHOW_EDIT_NOTE";

    /**
     * Used for main action "show categories".
     */
    public static final String SHOW_CATEGORIES = PREFIX + "SHOW_CATEGORIES";

    /**
     * The value must stay distinct from every other action, or two screens would answer the same
     * intent.
     */
    public static final String SHOW_SEARCH_REFINEMENTS = PREFIX + "SHOW_SEARCH_REFINEMENTS";

    /**
     * For opening Feed-details-Screen.
     */
    public static final String SHOW_FEED_DETAILS = PREFIX + "SHOW_FEED_DETAILS";

    public static final String START_PREDEF_SEARCH = PREFIX + "START_PREDEF_SEARCH";

    /**
     * For opening reader from within the app.
     */
    public static final String SHOW_READIUM_READER = PREFIX + "SHOW_READIUM_READER";


    /**
     * For starting up the user registration
     */
    public static final String SHOW_FIRST_TIME = PREFIX + "SHOW_FIRST_TIME";

    public static final String SHOW_TERMS_AND_CONDITIONS = PREFIX + "SHOW_TERMS_AND_CONDITIONS";

    public static final String SHOW_HELP_AND_CONTACT = PREFIX + "SHOW_HELP_AND_CONTACT";

    /**
     * For showing the Bookmark-overview.
     */
    public static final String SHOW_BOOKMARK_LIST = PREFIX + "SHOW_BOOKMARK_LIST";

    /**
     * For editing a bookmark.
     */
    public static final String EDIT_BOOKMARK = PREFIX + "EDIT_BOOKMARK";

    /**
     * For showing lower context dialog (copy/paste/etc)
     */
    public static final String SHOW_CONTEXTDIALOG = PREFIX + "SHOW_CONTEXTDIALOG";

    /**
     * For reaching a screen within the settingsmenu for user adobe login.
     */
    public static final String SHOW_SETTING_ADOBELOGIN = PREFIX + "SHOW_SETTING_ADOBELOGIN";

    /**
     * Same PREFIX rule: the full action string is PREFIX followed by the constant's name.
     */
    public static final String SHOW_DELETED_BOOKS = PREFIX + "SHOW_DELETED_BOOKS";

    /**
     * For reaching a screen within the settingsmenu for user adobe login.
     */
    public static final String SHOW_SETTINGS_ADOBELOGIN = PREFIX + "SHOW_SETTINGS_ADOBELOGIN";

    /**
     * SHOW_CHECKOUT and SHOW_PREORDER are separate actions; neither value is a prefix of the other
     * in matching.
     */
    public static final String SHOW_CHECKOUT = PREFIX + "SHOW_CHECKOUT";

    public static final String SHOW_PREORDER = PREFIX + "SHOW_PREORDER";

    public static final String SHOW_SETTINGS_USERPREF = PREFIX + "SHOW_SETTINGS_USERPREF";
    public static final String SHOW_SETTINGS_EBOOKDETAILS = PREFIX + "SHOW_SETTINGS_EBOOKDETAILS";

    public static final String SHOW_BOOKINFO = PREFIX + "SHOW_BOOKINFO";

    public static final String SEARCH_STORE = PREFIX + "SEARCH_STORE";

    public static final String UPLOAD = PREFIX + "UPLOAD";

    // ********************************************************************************************************************

    /**
     * Defines a username (email) for the internal application.
     */
    public static final String EXTRA_USERID = "userid";

    /**
     * Extra keys carry no PREFIX. They are plain Bundle keys read back with the same literal, so
     * renaming one loses the value on the receiving side.
     */
    public static final String EXTRA_EXTERNAL_USERID = "external.userid";
    public static final String EXTRA_EXTERNAL_TOKEN = "external.token";

    /**
     * Add this flag extra to avoid showing the book info before starting the reader.
     */
    public static final String EXTRA_TOPLEVEL = "extra_toplevel";

    /**
     * Defines the id of a document.
     */
    public static final String EXTRA_DOCUMENT_ID = "document.id";

    /**
     * Defines the name of the system-services.<br>
     * Provide the class-name to access/retrieve the service.
     */
    public static final String SERVICE_USER = "UserService";
    /**
     * Each service name must be unique, since the name alone selects the service.
     */
    public static final String SERVICE_SERVER = "ServerService";
    public static final String SERVICE_STORE = "StoreService";
    public static final String SERVICE_LOCAL = "LocalService";
    public static final String SERVICE_FEED = "FeedService";
    public static final String SERVICE_ANALYTICS = "AnalyticsService";
    public static final String SERVICE_THUMBNAIL = "ThumbnailCacheService";
    public static final String SERVICE_BOOKMARK = "BookmarkService";
    public static final String SERVICE_SEARCH = "SearchService";
    public static final String SERVICE_DRM = "DrmService";

    /**
     * For distinguishing between preview and real document.
     */
    public static final String EXTRA_DOCUMENT_ISPREVIEW = "document.preview";

    /**
     * Document like Beagle: Information staying same even while the reader-session.
     */
    public static final String EXTRA_BEAGLE_INFO = "beagle.info.fields";

    /**
     * Document like Beagle: Information to reset the beagle-informations
     */
    public static final String EXTRA_BEAGLE_RESET = "beagle.reset";

    /**
     * Navigation in feed-reader has to be memorized
     */
    public static final String EXTRA_FEED_ITEM_INFO = "feed.info.item";

    /**
     * Bookmark to navigate to.
     */
    public static final String EXTRA_BOOKMARK_ENTRY = "bookmark.entry";

    /**
     * The bookmark keys share the "bookmark." stem, but each one is a separate Bundle entry.
     */
    public static final String EXTRA_BOOKMARKS_TO_SHOW = "bookmarks.to.show";

    public static final String EXTRA_BOOKMARK_NOTE = "bookmark.note";

    public static final String EXTRA_BOOKMARK_NAME = "bookmark.name";

    /**
     * The key ends in "highlight", not "is.highlight". Readers must use this constant rather than
     * the literal.
     */
    public static final String EXTRA_BOOKMARK_IS_HIGHLIGHT = "bookmark.highlight";

    /**
     * Provides information about an empty-library.
     */
    public static final String EXTRA_LIBRARY_IS_EMPTY = "library.empty";

    /**
     * Defines a int-extra for expired-information. Depending on the code-value , decide/provide the text up for future
     * change-dialog or login-screen.
     */
    public static final String EXTRA_PASSWORD_EXPIRED = "password.expired";

    /**
     * EXTRA_ACCOUNT_LOCKED sits beside EXTRA_PASSWORD_EXPIRED, but its value type is not given
     * here.
     */
    public static final String EXTRA_ACCOUNT_LOCKED = "account.locked";

    /**
     * Defines a long-parameter value for the length of period until the email-ownership has to be verified, before the
     * drm-license expires.
     */
    public static final String EXTRA_VERIFIED_EMAIL_EXPIRED = "verified.email.period.expired";

    /**
     * Additional information for getting the current email. The value, that is associated to this key should equal the
     * login-name of the user.
     */
    public static final String EXTRA_CURRENT_EMAIL = "current.email";

}
