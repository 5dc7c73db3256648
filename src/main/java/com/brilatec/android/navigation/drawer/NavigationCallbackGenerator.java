package com.brilatec.android.navigation.drawer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import de.akquinet.android.androlog.Log;

/**
 * Builders that turn navigation-drawer entry settings into Runnable callbacks.
 */
@TargetApi(14)
public final class NavigationCallbackGenerator {

    public static class FragmentBuilder {

        private FragmentManager mFragmentManager = null;
        private Fragment mFragment = null;
        private int mLayoutResourceId = 0;
        private boolean mIsItFirst = false;
        private ActionBar mActionBar = null;
        private String mFragmentLabel = "";

        /**
         * Instantiates a new {@link FragmentBuilder}.
         * 
         * @param fragmentClassName
         *            The fully qualified name of {@link Fragment}'s subclass.
         */
        public FragmentBuilder(String fragmentClassName) {
            // A null or empty class name leaves the fragment null, and the built callback then
            // does nothing when run.
            if (fragmentClassName != null && fragmentClassName.length() > 0) {
                @SuppressWarnings("rawtypes")
                Class tmpCls = null;

                try {
                    tmpCls = Class.forName(fragmentClassName);
                    // Reflection needs a public no-argument constructor; any failure, including a
                    // class that is not a Fragment, is logged and leaves the fragment null.
                    mFragment = (Fragment) tmpCls.newInstance();
                } catch (Exception e) {
                    Log.e(e.getMessage());
                }
            }
        }

        /**
         * Sets the fragment manager.
         * 
         * @param fragmentManager
         *            the new fragment manager
         * @return the reference to {@link FragmentBuilder}'s instance
         */
        public FragmentBuilder setFragmentManager(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            return this;
        }

        /**
         * Sets the layout resource id.
         * 
         * @param layoutResourceID
         *            the new layout resource id
         * @return the reference to {@link FragmentBuilder}'s instance
         */
        public FragmentBuilder setLayoutResourceID(int layoutResourceID) {
            mLayoutResourceId = layoutResourceID;
            return this;
        }

        /**
         * Sets the checks if is it first fragment.
         * 
         * @param isItFirstFragment
         *            the new checks if is it first fragment
         * @return the reference to {@link FragmentBuilder}'s instance
         */
        public FragmentBuilder setIsItFirstFragment(boolean isItFirstFragment) {
            mIsItFirst = isItFirstFragment;
            return this;
        }

        /**
         * Sets the action bar.
         * 
         * @param actionBar
         *            the new action bar
         * @return the reference to {@link FragmentBuilder}'s instance
         */
        public FragmentBuilder setActionBar(ActionBar actionBar) {
            mActionBar = actionBar;
            return this;
        }

        /**
         * Sets the label to be set by the action bar while that fragment is active.
         * 
         * @param fragmentLabel
         *            the new fragment label
         * @return the reference to {@link FragmentBuilder}'s instance
         */
        public FragmentBuilder setFragmentLabel(String fragmentLabel) {
            mFragmentLabel = fragmentLabel;
            return this;
        }

        /**
         * Generates a {@link NavigationElementFragmentCallback} from the parameters provided to the {@link FragmentBuilder}.
         * 
         * @return the {@link NavigationElementFragmentCallback}'s instance.
         */
        public NavigationElementFragmentCallback build() {
            return new NavigationElementFragmentCallback(
                    mFragmentManager, mFragment, mLayoutResourceId, mIsItFirst, mActionBar, mFragmentLabel);
        }
    }

    /** Builder for generating a {@link NavigationElementIntentCallback}. */
    public static class IntentBuilder {

        /**
         * Each parameter owns one bit, so hash is a bitmask of the fields set: action=1, uri=2,
         * class=4, intent=8. The constructor values are the masks that have a matching Intent
         * constructor, e.g. action+uri+class = 1+2+4 = 7.
         */
        private static final class Weights {
            public static final int PARAMETER_ACTION_STRING = 1;
            public static final int PARAMETER_URI = 1 << 1;
            public static final int PARAMETER_CLASS = 1 << 2;
            public static final int PARAMETER_INTENT = 1 << 3;
            public static final int CONSTRUCTOR_ACTION_ONLY = 1;
            public static final int CONSTRUCTOR_ACTION_AND_URI = CONSTRUCTOR_ACTION_ONLY + PARAMETER_URI;
            public static final int CONSTRUCTOR_CONTEXT_AND_CLASS = PARAMETER_CLASS;
            public static final int CONSTRUCTOR_INTENT_ONLY = PARAMETER_INTENT;
            public static final int CONSTRUCTOR_CONTEXT_ACTION_URI_AND_CLASS = CONSTRUCTOR_ACTION_AND_URI + PARAMETER_CLASS;
            public static final int CONSTRUCTOR_EMPTY = 0;
        }

        private Context mContext = null;
        private String mAction = null;
        private Uri mUri = null;
        private Class<?> mClass = null;
        private Intent mIntent = null;
        private boolean mPrivate = false;
        private boolean mIsActivity = true;

        /**
         * Starts at 0, meaning no parameters. The context is not counted because the constructor
         * always supplies it.
         */
        private int hash = Weights.CONSTRUCTOR_EMPTY;

        /**
         * Instantiates a new {@link IntentBuilder}.
         * 
         * @param context
         *            A reference to a {@link Context} that will be set directly as an {@link Intent}'s context or used to set the
         *            {@link Intent}'s package.
         */
        public IntentBuilder(Context context) {
            mContext = context;
        }

        /**
         * Sets the action string
         * 
         * @param action
         *            the {@link String} describing the {@link Intent}'s action field.
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setAction(String action) {
            if (action != null && action.length() > 0) {
                // The bit is added only on the first non-null value, so calling a setter twice
                // keeps the mask unchanged; null or empty input never clears a field.
                if (mAction == null) {
                    hash += Weights.PARAMETER_ACTION_STRING;
                }
                mAction = action;
            }
            return this;
        }

        /**
         * Sets the uri string to be parsed, calling this method is the same as calling {@link #setUri(Uri)} excepting we have a
         * {@link String} to be parsed into a valid {@link Uri} that will be used to set an {@link Intent}'s URI field.
         * 
         * @param uri
         *            the {@link String} describing an {@link Intent}'s URI field.
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setUri(String uri) {
            IntentBuilder me = this;
            if (uri != null && uri.length() > 0) {
                // An empty string is ignored rather than parsed, so it never sets the uri bit.
                me = setUri(Uri.parse(uri));
            }

            return me;
        }

        /**
         * Sets the URI.
         * 
         * @param uri
         *            the new URI
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setUri(Uri uri) {
            if (uri != null) {
                if (mUri == null) {
                    hash += Weights.PARAMETER_URI;
                }
                mUri = uri;
            }
            return this;
        }

        /**
         * Sets the class, this method must be called if we want the entry associated with a {@link NavigationElementIntentCallback}
         * to set an explicit {@link Intent} making it impossible for other applications to resolve an {@link Intent} to the one
         * being constructed in the entry specified by the XML file.
         * <p>
         * Calling this method is the same as calling {@link #setClass(Class)} excepting this we have a {@link String}, not a
         * {@link Class}.
         * 
         * @param className
         *            the {@link String} describing the {@link Class}, a {@link String} describing it's class name will be generated
         *            and used to generate the {@link Class} and the {@link Intent} field.
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setClass(String className) {
            if (className != null && className.length() > 0) {
                try {
                    // If the class cannot be loaded, the error is logged and the class bit stays
                    // unset.
                    Class<?> classType = Class.forName(className);
                    setClass(classType);
                } catch (Exception e) {
                    Log.e(e.getMessage());
                }
            }
            return this;
        }

        /**
         * Sets the class, this method must be called if we want the entry associated with a {@link NavigationElementIntentCallback}
         * to set an explicit {@link Intent} making it impossible for other applications to resolve an {@link Intent} to the one
         * being constructed in the entry specified by the XML file.
         * <p/>
         * The received {@link Class} will be set as an {@link Intent}'s class name, this is the equivalent of applying
         * {@link Intent#setClass(Context, Class)} or using {@link Intent#Intent(Context, Class)}.
         * 
         * @param classType
         *            the configuring class to set for the {@link Intent} objects generated from this entry specified in the XML
         *            file.
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setClass(Class<?> classType) {
            try {
                if (classType != null) {
                    if (mClass == null) {
                        hash += Weights.PARAMETER_CLASS;
                    }
                    mClass = classType;
                }
            } catch (Exception e) {
                Log.e(e.getMessage());
            }

            return this;
        }

        /**
         * Sets the intent.
         * 
         * @param intent
         *            the new intent
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setIntent(Intent intent) {
            if (intent != null) {
                if (mIntent == null) {
                    hash += Weights.PARAMETER_INTENT;
                }
                mIntent = intent;
            }
            return this;
        }

        /**
         * Sets the privacy, setting this value to <code>true</code> will signal that we want to set a package to the
         * {@link Intent}objects generated by the {@link NavigationElementIntentCallback}.
         * <p/>
         * The package name that will be used is the package name provided by the {@link Context} object received in the
         * constructor, the {@link Intent#setPackage(String)} method will be used.
         * 
         * @param privacy
         *            the {@link Intent}'s privacy
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setPrivacy(boolean privacy) {
            // When true, build() restricts the intent to the package of the constructor's context.
            mPrivate = privacy;
            return this;
        }

        /**
         * Sets whether the {@link Intent} will be used to start or activity (if the value is <code>true</code>) or a broadcast (if
         * the value is <code>false</code>)
         * 
         * @param isActivity
         *            the is activity
         * @return the {@link IntentBuilder}'s instance reference.
         */
        public IntentBuilder setIsActivity(boolean isActivity) {
            mIsActivity = isActivity;
            return this;
        }

        /**
         * Generates a {@link NavigationElementIntentCallback} from the parameters provided to the {@link IntentBuilder}.
         * 
         * @return the {@link NavigationElementIntentCallback}'s instance.
         */
        public NavigationElementIntentCallback build() {
            // Pick the Intent constructor matching the combination of parameters that were set
            Intent intent;
            // Any mask not listed, e.g. uri only (2) or action+class (5), falls to default and
            // yields a null intent.
            switch (hash) {
            case Weights.CONSTRUCTOR_CONTEXT_ACTION_URI_AND_CLASS:
                intent = new Intent(mAction, mUri, mContext, mClass);
                break;

            case Weights.CONSTRUCTOR_ACTION_ONLY:
                intent = new Intent(mAction);
                break;

            case Weights.CONSTRUCTOR_ACTION_AND_URI:
                intent = new Intent(mAction, mUri);
                break;

            case Weights.CONSTRUCTOR_CONTEXT_AND_CLASS:
                intent = new Intent(mContext, mClass);
                break;

            case Weights.CONSTRUCTOR_INTENT_ONLY:
                // Copies the supplied intent, so later changes to the caller's instance do not
                // affect the callback.
                intent = new Intent(mIntent);
                break;

            case Weights.CONSTRUCTOR_EMPTY:
                intent = new Intent();
                break;

            default:
                // Unsupported combination of parameters.
                intent = null;
            }

            // Privacy is skipped when no intent was built; otherwise it needs a non-null context.
            if (intent != null && mPrivate) {
                intent.setPackage(mContext.getPackageName());
            }

            // A callback holding a null intent does nothing when run.
            return new NavigationElementIntentCallback(mContext, intent, mIsActivity);
        }
    }

    /** Not instantiable. */
    private NavigationCallbackGenerator() {
        // Do nothing.
    }
}
