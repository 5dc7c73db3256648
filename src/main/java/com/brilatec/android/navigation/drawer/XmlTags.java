package com.brilatec.android.navigation.drawer;

/**
 * 
 * This class is a list of tags we used in the xml.
 */
public class XmlTags {

    /**
     * Holds only constants.
     */
    public XmlTags() {
        // Nothing to do.
    }

    /** Tag holding the entry's icon. */
    public static final String ICON_TAG = "icon";

    /** Tag holding the entry's label. */
    public static final String LABEL_TAG = "label";

    /** Tag telling whether the entry is enabled. */
    public static final String ENABLED_TAG = "entry";

    /**
     * Entries are enabled unless the XML says otherwise.
     */
    public static final boolean ENABLED_DEFAULT_VALUE = true;

    public static final String CLASS_TAG = "class";

    public static final String URL_TAG = "url";

    public static final String FRAGMENT_TAG = "fragment";

    public static final String NAME_TAG = "tag";

    public static final String ROOT_TAG = "root";

    /**
     * By default an entry is not marked as root.
     */
    public static final boolean ROOT_DEFAULT_VALUE = false;

    public static final String INTENT_TAG = "intent";

    public static final String PRIVATE_TAG = "private";

    public static final String IS_ACTIVITY_TAG = "isActivity";

    public static final String HIDE_LOGGED_IN = "hideLoggedIn";

    public static final boolean HIDE_LOGGED_IN_DEFAULT_VALUE = false;

    public static final String HIDE_LOGGED_OUT = "hideLoggedOut";

    public static final boolean HIDE_LOGGED_OUT_DEFAULT_VALUE = false;

    /**
     * Same default as IntentBuilder, which leaves intents unrestricted.
     */
    public static final boolean PRIVATE_DEFAULT_VALUE = false;

    /**
     * Same default as IntentBuilder, which starts an activity rather than sending a broadcast.
     */
    public static final boolean IS_ACTIVITY_DEFAULT_VALUE = true;
}
