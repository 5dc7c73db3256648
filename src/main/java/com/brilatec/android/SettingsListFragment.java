/*
 * Builds the settings menu as a list of MenuEntry values and reports taps to the hosting activity.
 * fetchData reads login and vendor-ID state from userService, and continueOnReady combines it with
 * connectivity, app config flags and the package name to decide which entries are added. Each
 * entry renders its label through a static Context that continueOnReady sets before the list is
 * filled. A tap forwards the entry, an optional web view bundle and a close flag to the
 * SettingsMenuListener; if the activity does not implement it, taps are ignored.
 */
package com.brilatec.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brilatec.android.beagle.settings.SettingsBeagleFragment;
import com.brilatec.android.utils.LayoutUtils;
import com.brilatec.android.utils.WebViewBundleUtil;

import de.sellero.android.util.connectivity.ConnectivityHelper;
import de.sellero.android.util.fragment.WebViewFragment;

/**
 * Gives the user the possibility to set several configuration options.
 */
public class SettingsListFragment extends TxtrBaseDialogFragment {

    /**
     * Set only when the attaching activity implements SettingsMenuListener and stays null
     * otherwise, which the click handler checks before doing anything.
     */
    private SettingsMenuListener listener;

    /** flag for logged in user. checked at {@link #fetchData()} */
    private boolean loggedIn = false;
    /**
     * Both vendor flags start true, so until fetchData runs the Adobe condition (!vendorID ||
     * !vendorAccount) is false.
     */
    private boolean vendorID = true;
    private boolean vendorAccount = true;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SettingsMenuListener) {
            listener = (SettingsMenuListener) activity;
        }
    }

    /**
     * Interface to be implemented by any listener that needs notification about menu selection actions.
     */
    public interface SettingsMenuListener {
        void onEntrySelected(MenuEntry entrySelected, Bundle data, boolean isPrimaryMenuCloseAfterSelection);
        void reloadMenu();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.settingslistfragment, container, false);
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        this.loggedIn = userService.isAuthentified();
        this.vendorID = userService.isVendorIdEnabled();
        this.vendorAccount = userService.isVendorIdAccount();
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void continueOnReady() {
        ListView listView = (ListView) getView().findViewById(R.id.settingsMenuList);
        final ArrayAdapter<MenuEntry> adapter = new ArrayAdapter<MenuEntry>(getActivity(), R.layout.settings_menu_list_item);

        // ArrayAdapter draws each row from MenuEntry.toString, which reads this static context, so
        // it has to be assigned before setAdapter shows the list.
        MenuEntry.context = getActivity().getApplicationContext();

        adapter.add(MenuEntry.USERACCOUNT);
        // The Adobe entry needs a connection, a logged-in user and at least one vendor flag false;
        // e.g. vendorID true and vendorAccount false adds it, while both true hide it.
        if (ConnectivityHelper.getInstance().isConnected(context) && loggedIn
            && (!vendorID || !vendorAccount)) {
        	adapter.add(MenuEntry.PREFERENCEADOBE);
        }

        final TxtrApplication app = (TxtrApplication) getActivity().getApplication();
        if (app.getAppConfig().isBeagleEnabled()) {
        	adapter.add(MenuEntry.BEAGLE);
        }
        if (app.getAppConfig().isTooltipsEnabled()) {
        	adapter.add(MenuEntry.TOOLTIP);
        }

        adapter.add(MenuEntry.INFORMATION);

        // The privacy entry is limited to packages whose names begin with one of these two
        // prefixes.
        if (getActivity().getPackageName().startsWith("com.brilatec.android.weltbild")
                || getActivity().getPackageName().startsWith("de.hugendubel.ebookreader")) {
            adapter.add(MenuEntry.PRIVACY);
        }
        adapter.add(MenuEntry.OSSLICENSE);

        if (app.getAppConfig().isDebugModeEnabled()) {
            adapter.add(MenuEntry.QAENVIRONMENT);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
                if (listener != null) {
                    final MenuEntry selectedItem = adapter.getItem(pos);

                    // Only the privacy, open-source-license and information entries open a
                    // WebViewFragment and get a bundle; every other entry is passed with a null
                    // bundle.
                    Bundle bundle = null;
                    if (selectedItem == MenuEntry.PRIVACY) {
                        bundle = WebViewBundleUtil.createPrivacyBundle(context);
                    } else if (selectedItem == MenuEntry.OSSLICENSE) {
                        bundle = WebViewBundleUtil.createOssBundle(context);
                    } else if (selectedItem == MenuEntry.INFORMATION) {
                        bundle = WebViewBundleUtil.createInformationBundle(context);
                    }
                    // On displays LayoutUtils does not report as large, the listener is asked to
                    // close the primary menu after the selection.
                    final boolean isPrimaryMenuCloseRequired = !LayoutUtils.isLargeDisplay(context);
                    listener.onEntrySelected(selectedItem, bundle, isPrimaryMenuCloseRequired);
                }
            }
        });
    }

    /**
     * Each entry pairs a label string resource with the fragment class that shows it and a
     * loadingDialog flag; the menu lists entries in the order continueOnReady adds them, not in
     * declaration order.
     */
    enum MenuEntry {
        USERACCOUNT(R.string.preferenceUserAccount, SettingsUserAccountFragment.class, true),
        PRIVACY(R.string.preferencePrivacy, WebViewFragment.class, false),
        OSSLICENSE(R.string.preferenceOss, WebViewFragment.class, false),
        PREFERENCEADOBE(R.string.preferenceAdobe, SettingsAdobeLoginFragment.class, true),
        INFORMATION(R.string.preferenceAbout, WebViewFragment.class, false),
        /**
         * Has no label resource (-1) and is not added to this menu, so its toString is not used
         * here.
         */
        CREATEACCOUNT(-1, SettingsCreateAccountDialogFragment.class, false),
        APPEARANCE(R.string.preferenceStandardAppearance, SettingsAppearanceFragment.class, true),
        TOOLTIP(R.string.preferenceToolTip, SettingsToolTipFragment.class, true),
        QAENVIRONMENT(R.string.preferenceQaEnvironment, SettingsQaEnvironment.class, true),
        CHANGEPASSWORD(R.string.change_password_header, SettingsChangePasswordDialogFragment.class, true),
        BEAGLE(R.string.preferencesBeagle, SettingsBeagleFragment.class, true);

        final int resourceId;
        final Class<? extends Fragment> fragmentClass;
        boolean loadingDialog;

        /**
         * Shared by all entries and null until continueOnReady assigns it, so toString called
         * earlier throws a NullPointerException.
         */
        private static Context context;

        MenuEntry(final int viewId,
                  final Class<? extends Fragment> fragmentClass,
                  final boolean loadingDialog) {

            this.resourceId = viewId;
            this.fragmentClass = fragmentClass;
            this.loadingDialog = loadingDialog;
        }

        @Override
        public String toString() {
            return context.getString(resourceId);
        }

        /**
         * Creates a new fragment by reflection, which needs an accessible no-argument constructor;
         * on either reflection failure it logs the class name and returns null, so callers must
         * handle null.
         */
        public Fragment getFragment() {
            try {
                return fragmentClass.newInstance();
            } catch (final java.lang.InstantiationException e) {
                Log.e(SettingsListFragment.class.getSimpleName(), "Cannot create an instance for fragment " + fragmentClass.getSimpleName());
            } catch (final IllegalAccessException e) {
                Log.e(SettingsListFragment.class.getSimpleName(), "Cannot create an instance for fragment " + fragmentClass.getSimpleName());
            }

            return null;
        }
    }
}
