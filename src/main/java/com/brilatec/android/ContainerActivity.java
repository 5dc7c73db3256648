/*
 * Hosts a navigation drawer whose entries are built from the menu_drawer_config XML resource and
 * whose top rows are headers for recently read books. Picking an entry either swaps a fragment
 * into the main container or fires an intent. On each resume, a background task inflates the
 * recent-book headers and adds them to the drawer ListView while it still has no adapter. Then a
 * second background task parses the XML into logged-in and logged-out element arrays and an
 * adapter, or the existing adapter is reused. The callback for the restored, tagged or root
 * position is then run and its row checked, offset by the header count. On pause the receiver,
 * headers and adapter are torn down so the next resume rebuilds them in the same order.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilatec.android.library.LibraryFragment;
import com.brilatec.android.navigation.drawer.NavigationCallbackGenerator;
import com.brilatec.android.navigation.drawer.NavigationElement;
import com.brilatec.android.navigation.drawer.NavigationElementAdapter;
import com.brilatec.android.navigation.drawer.NavigationElementFragmentCallback;
import com.brilatec.android.navigation.drawer.NavigationElementImpl;
import com.brilatec.android.navigation.drawer.RecentBookElement;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.utils.Sort;

import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * This activity contains Fragments.
 * Convenient for Usual pages
 * 
 * Make use of this class for generating a *Panel* that manages its internal
 * fragments
 * 
 * 
 */
@TargetApi(14)
public class ContainerActivity extends TxtrActivity implements LibraryFragment.OnBookActionsListener {

    ///////////////////////////////// <CONSTANTS>

    /* Identifier */
    private static final String TAG = ContainerActivity.class.getSimpleName();

    /* Login handlers */
    private static final int USER_LOGIN_REQUEST = 0x192;
    /**
     * Request codes passed to startActivityForResult by the login, sign-up and Facebook flows
     * below; onActivityResult only forwards to the superclass and does not branch on them.
     */
    private static final int USER_SIGNUP_REQUEST = 0x193;
    private static final int USER_FACEBOOK_LOGIN_REQUEST = 0x194;

    /* Identify items in the Drawer List*/
    private static final int NOT_SET = -1;
    /**
     * The same container id is returned by getContentLayoutId and handed to every fragment builder
     * as the layout to replace, so both must point at the same view.
     */
    private static final int CONTAINER_ID = R.id.mainContainer;
    private static final String LAST_FRAGMENT_SHOWN = "LAST_FRAGMENT_SHOWN";
    private static final String LAST_NUMBER_OF_HEADERS = "LAST_NUMBER_OF_HEADERS";

    
    //////////////////////////////// </CONSTANTS>
    
    /////////////////////////////// <LEYOUT CONTENT>
    
    /* DrawerLayout: main container layout */
    private DrawerLayout mDrawerLayout;
    /**
     * Links the drawer to the action bar home button; it is created in onCreate and must exist
     * before onPostCreate, onConfigurationChanged and onOptionsItemSelected use it.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    
    /* DrawerList: Container Class */
    private ListView mNavigationDrawerMenu;
    
  
    /* DrawerList: Headers */
    private List<AsyncRecentBooksUpdater.ViewData> mHeaders = new ArrayList<AsyncRecentBooksUpdater.ViewData>();
    
    

    /* DrawerList: Data */
    private NavigationElementAdapter mAdapter;
    /**
     * Kept so onPause can cancel the header loader started by the latest resume.
     */
    private AsyncRecentBooksUpdater recentBooksLoaderTask;
    /**
     * Static, so the parsed drawer elements are shared by every instance of this activity and
     * replaced wholesale each time the drawer XML is parsed; the inherited userService decides
     * which array is read.
     */
    private static NavigationElement[] sNavigationLoggedInElements = null;
    private static NavigationElement[] sNavigationLoggedOutElements = null;

    /* DrawerList: Mapping of Activities */
    private static Map<String, Integer> sTaggedFragments = null;
    
    //////////////////////////////// </LAYOUT CONTENT>

   
    
    //////////////////////////////// <DATA>
    
    /* Identifiers and flags*/
    private int lastFragmentShown = NOT_SET;
    /**
     * Absolute position of the root fragment entry in XML order; stays NOT_SET until the drawer
     * loader has parsed the XML at least once.
     */
    private int rootDrawerPosition = NOT_SET;
    /**
     * Tag from the launch intent; the drawer loader resolves it once through sTaggedFragments and
     * then clears it, so it only affects the first drawer build.
     */
    private String startFragmentTag = null;
    /**
     * When false, back press finishes a logged-out user's activity instead of returning to the
     * root fragment; it becomes true after any drawer entry is clicked.
     */
    private boolean backToRoot = true;
    
    
    /* Manager for Fragments */
    private FragmentManager mFragmentManager = null;

    /* Cached documents */
    private List<LocalDocument> mLastReadDocuments;

    
    /* Context */
    private final Activity mActivity = this;
    
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only arrive while the
     * activity is in the foreground.
     */
    private LoginReceiver mLoginReceiver = new LoginReceiver();




    //////////////////////////////// </DATA>

    
    
    
    





    ///////////////////////////////////../////// <LIFECYCLE>

    @Override
    public void onCreate(Bundle savedInstance) {
        /* Require Explicitly Progress bar Feature */
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        /* Enable information dialog retreival functions*/
        enableInformationDialogs(true);
        
        // The window feature is requested before super.onCreate and setContentView, because
        // Android rejects feature requests once content has been added.
        super.onCreate(savedInstance);

        // A saved state takes priority: when restoring, the launch intent's fragment tag is
        // ignored and only the last shown position is reused.
        final Intent intent = getIntent();
        /* Define for which Fragment this activity has been launched 
         * from applicationwide intents*/
        if (savedInstance != null) {
            lastFragmentShown = savedInstance.getInt(LAST_FRAGMENT_SHOWN, NOT_SET);
            startFragmentTag = null;
        } else if (intent != null && TextUtils.equals(intent.getAction(), "com.brilatec.android.intent.action.LAUNCH_FRAGMENT")) {
            startFragmentTag = intent.getStringExtra("com.brilatec.android.intent.action.LAUNCH_FRAGMENT.EXTRA");
            // Launching through this action defaults backToRoot to false unless the sender sets
            // the extra, whereas a plain launch keeps the field's initial true.
            backToRoot = intent.getBooleanExtra("com.brilatec.android.intent.action.LAUNCH_FRAGMENT.VISITED_ROOT", false);
        }

        /* Set Content and main layout*/
        setContentView(R.layout.container_activity);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        /* Set Navigation Drawer*/
        mActionBarDrawerToggle = new NavigationDrawerToggle(this); 
        // The toggle must be the drawer listener so open and close events update the home
        // indicator.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        mNavigationDrawerMenu = (ListView) findViewById(R.id.navigationDrawer);
        
        /* Activate ActionBar back button. */
        setActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState runs after restoration so the home indicator matches whether the drawer came
        // back open or closed.
        super.onPostCreate(savedInstanceState);

        /* Sync Navigation Drawer state */
        mActionBarDrawerToggle.syncState();
    }

    public void onResume() {
        super.onResume();

        /* Loggin trigger */
        IntentFilter filter = new IntentFilter("com.brilatec.android.intent.action.RESTART_FIRST_FRAGMENT");
        // Receiving RESTART_FIRST_FRAGMENT reselects the root entry through
        // setNavigationDrawerData.
        registerReceiver(mLoginReceiver, filter);
        
        /* Last Read Data */
        initNavigationDrawerHeader();
    }

    /* Update Header */
    protected void initNavigationDrawerHeader(){
        // Old header views are removed first so a repeated resume does not stack duplicate headers
        // before the loader adds new ones.
        cleanHeaders();
        recentBooksLoaderTask = new AsyncRecentBooksUpdater();
        recentBooksLoaderTask.start(this);
    }
    
    
    
    /* Adpdater for ListView management */
    private void updateAdapterState(){
        // Does nothing until the drawer loader has produced an adapter; after a failed XML parse
        // mAdapter stays null and no entries are shown.
        if (mAdapter != null && mNavigationDrawerMenu != null) {
            // The element array is picked from the current login state each time, so logging in or
            // out changes the visible entries without reparsing the XML.
            if (userService.isAuthentified()) {
                /* If user is authenticated*/
                mAdapter.swapElements(sNavigationLoggedInElements, userService.isAuthentified());
            } else {
                /* User could not be authenticated*/
                mAdapter.swapElements(sNavigationLoggedOutElements, userService.isAuthentified());
            }

           
            /* Set Adapter */
            mNavigationDrawerMenu.setAdapter(mAdapter);

            /* Set listener */
            mNavigationDrawerMenu.setOnItemClickListener(new NavigationDrawerClickListener());
                
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        /* Unregister the IntentBroadcast receivers */
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged.
            if (mLoginReceiver != null)
                unregisterReceiver(mLoginReceiver);
        } catch (IllegalArgumentException e) {
            /* Do nothing, but log it */
            Log.w(TAG, e.getMessage());
        }
        /* Cancel loading the books */
        if(recentBooksLoaderTask != null){
            // Cancels the header loader; an AsyncTask cancelled before it finishes skips
            // onPostExecute, so it will not add headers to a paused list.
            recentBooksLoaderTask.cancel(true);
        }

        if (mHeaders != null) {
            cleanHeaders();
        }

        // Dropping the adapter is what lets the next resume add header views again, since the
        // header loader only calls addHeaderView while the list has no adapter.
        clearDrawerData();
    }
    
    protected void cleanHeaders(){
        // Removes the views of whatever list mHeaders currently holds; the header loader replaces
        // that list on its background thread.
        for(AsyncRecentBooksUpdater.ViewData element: mHeaders){
            mNavigationDrawerMenu.removeHeaderView(element.headerView);
        }
    }

    @Override
    protected void onDestroy() {
        // Only forwards to the superclass; the receiver and tasks are already released in onPause.
        super.onDestroy();
    }

    private void clearDrawerData() {
        // Clearing the adapter also forces setNavigationDrawerData to reparse the XML on the next
        // header load.
        mNavigationDrawerMenu.setAdapter(null);
        mAdapter = null;
      
    }

    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can reload its drawer indicator for the new configuration.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
        
     
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home button taps to open or close the drawer; other items go to the
        // superclass.
        if (mActionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

 

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the drawer position is saved; headers and adapter are rebuilt on resume.
        outState.putInt(LAST_FRAGMENT_SHOWN, lastFragmentShown);
        super.onSaveInstanceState(outState);
    }

    
    private void setNavigationDrawerData(int pos){
        // With no adapter the XML is parsed in the background, and that task then calls
        // setAdapterData itself; otherwise the selection is applied at once.
        if(mAdapter == null){
            AsyncDrawerLoader drawerLoader = new AsyncDrawerLoader();
            drawerLoader.start(this, pos);
        }else{
            setAdapterData(pos);
        }
    }
    
    
    private boolean isKitKatOrMore(){
        // Returns true on API level 19 and above.
        return Build.VERSION.SDK_INT >= 19;
    }
    
    
    private Runnable getDrawerItemClickCallbackForPosition(int position){
        Runnable clickCallback = null;
        // A negative position, including NOT_SET, yields no callback, so callers fall back to
        // finishing or doing nothing.
        if (position < 0) {
            return null;
        }
        // The index is checked against the array for the current login state; an index past its
        // end returns null rather than throwing.
        if(userService.isAuthentified() && sNavigationLoggedInElements.length > position){
            clickCallback = sNavigationLoggedInElements[position].getOnItemClick(); 
        }else if(!userService.isAuthentified() && sNavigationLoggedOutElements.length > position){
            clickCallback = sNavigationLoggedOutElements[position].getOnItemClick();
        }
        return clickCallback;
    }
    
    

    /** Intent receiver for the restart-first-fragment action
     * 
     * This Intent tells the activity to perform a clean start <br>
     * <ol>
     * <li>Rebuilds the drawer data if needed
     * <li>Starts with the root fragment on the list.
     * 
     *
     */
    private class LoginReceiver extends BroadcastReceiver {
        /**
         * Re-runs the selection at rootDrawerPosition, parsing the drawer XML first if the adapter
         * has been cleared.
         */
        public void onReceive(Context context, Intent intent) {
            setNavigationDrawerData(rootDrawerPosition);
        }
    }
    
 
    
    
    
    @Override
    protected int getContentLayoutId() {
        // Supplies the main container id to the superclass.
        return CONTAINER_ID;
    }

    
    /**
     * Set the action bar enable
     */
    private void setActionBar(){
        // The action bar may be absent for some window themes, so the home-as-up settings are only
        // applied when it exists.
        final ActionBar actionbar = getActionBar();
        
        if(actionbar != null){
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
    }
    
    /**
     * Retrieves the fragment manager
     * @return the fragment manager
     */
    public final FragmentManager getFragmentManagerInstance() {
        // Caches the support fragment manager on first use; every fragment callback built by the
        // drawer loader shares this instance.
        if (mFragmentManager == null)
            mFragmentManager = getSupportFragmentManager();
        return mFragmentManager;
    }

    /**
     * Marks the drawer entry at the given position as checked, if it is a fragment.
     * @param position position of the entry, without headers
     * @param isFragment whether the entry opens a fragment
     */
    private void upgradeDrawableSelection(int position , boolean isFragment) {
        // Only fragment entries move the checked row and lastFragmentShown; entries that fire
        // intents leave the previous fragment marked. List rows include the headers, so with a
        // title and two book headers, position 1 checks row 1 + 3 = 4.
        if (mNavigationDrawerMenu != null && isFragment) {
            lastFragmentShown = position;
            mNavigationDrawerMenu.setItemChecked(lastFragmentShown + mHeaders.size(), true);
        }
    }
    
    @Override
    public void onBackPressed() {

        /* If drawer is open, close it */
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            // An open drawer absorbs the first back press and nothing else happens.
            mDrawerLayout.closeDrawers();
        }
        else if (backToRoot || userService.isAuthentified()){
            // Example: with two header rows and root at 0, a checked row of 2 gives 2 - 2 = 0, so
            // the activity finishes; any other row first navigates back to the root.
            if(mNavigationDrawerMenu.getCheckedItemPosition() - mHeaders.size() == rootDrawerPosition){
                    finish();
            }else{
                /* Go to root */
                Runnable clickEvent = getDrawerItemClickCallbackForPosition(rootDrawerPosition);
                // With no root callback, for example before the XML has loaded, back press
                // finishes instead of navigating.
                if (clickEvent != null) {
                    // The root row is checked before its callback runs, so the list reflects the
                    // target even if the fragment transaction is asynchronous.
                    upgradeDrawableSelection(rootDrawerPosition,  true);
                    clickEvent.run();
                } else {
                    finish();
                }
            } 
        }else{
            // Logged-out users who arrived through a LAUNCH_FRAGMENT intent and have not clicked
            // an entry leave directly instead of being sent to the root fragment.
            finish();
        }
            
    }

       

    /**
     * NOT_SET means nothing was selected yet, for example on a first launch, so the root entry
     * parsed from the XML is shown.
     */
    protected void setAdapterData(int lastSelectedFragment) {
        /* If no fragment is selected */
        if (lastSelectedFragment == NOT_SET) {
           // If the XML defined no root fragment either, rootDrawerPosition is still NOT_SET and
           // no callback will be found.
           setAdapterDataWithOffset(rootDrawerPosition);   
        } else {
          setAdapterDataWithOffset(lastSelectedFragment);
        }
        
    }
    
    /**
     * Takes an entry position without header offset: it installs the adapter for the current login
     * state, checks that row and runs its callback.
     */
    protected void setAdapterDataWithOffset(int offset){
        updateAdapterState();

        final Runnable clickRunnable  = getDrawerItemClickCallbackForPosition(offset); 
        // The row is marked as a fragment even if the entry fires an intent, unlike the click
        // listener, which tests the callback type.
        upgradeDrawableSelection(offset, true);
        // ListView Clicked item value
        if(clickRunnable != null)
          clickRunnable.run();
    }

    /* Overrided callbacks: Manage login */

    private final class NavigationDrawerClickListener implements ListView.OnItemClickListener{
        /**
         * Positions below mHeaders.size() are recent-book header rows; all others are drawer
         * entries shifted by the header count.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View input, int position, long id) {
                
            // Launch the fragment identified by the position
            mDrawerLayout.closeDrawer(mNavigationDrawerMenu);
            // Example: with three headers, a click on list position 5 maps to entry 5 - 3 = 2, and
            // it is ignored when lastFragmentShown is already 2.
            if(position >= mHeaders.size()){
                /* If the selection is the same as the last time
                * Do not reload the fragment */
                if(lastFragmentShown + mHeaders.size() != position){
                    /* When retrieving clicks on items the offset must be adjusted */
                    final Runnable overridedRunnable = getDrawerItemClickCallbackForPosition(position - mHeaders.size());
                    // Entries outside the array for the current login state have no callback and
                    // the click only closes the drawer.
                    if (overridedRunnable != null) {
                         
                        /*  After having clicked on a new fragment, set the fragment root to false if 
                         * It has not been set already so the back press can be done on the normal way
                         * and not going to logo. */
                        if(!backToRoot){
                            // Any navigation through the drawer switches back press to the
                            // root-returning behaviour.
                            backToRoot = true;
                        }
                        
                        // Only fragment callbacks count as a selection, so an entry that starts an
                        // activity does not move the checked row.
                        boolean isFragment = overridedRunnable instanceof NavigationElementFragmentCallback;  
                        
                        upgradeDrawableSelection(position - mHeaders.size(), isFragment);
                        // Runs after the selection update so lastFragmentShown already names the
                        // entry being opened.
                        overridedRunnable.run();
                    } 
                }
            }else{
                //Recently OpenFile
                LocalDocument file = mLastReadDocuments.get(position - 1);
                // Non-preview DRM books on a device that is not activated get the DRM dialog
                // instead of opening the renderer.
                if (file != null && !file.isPreview() && !drmService.isDeviceActivated() && file.isDRM()) {
                    // The dialog receives the activity and the user's vendor-id setting.
                    DialogFactory.createDRMDialog((TxtrActivity) mActivity, userService.isVendorIdEnabled());
                }
                else {
                    try {
                        // Opens the document in the renderer with the application's private
                        // category; a NullPointerException from the launch is logged and the click
                        // is dropped.
                        RendererLaunchUtil.launchRenderer((Activity) mActivity, localService, file, 
                                                            null, null, ((TxtrApplication) mActivity.getApplication()).getPrivateCategory());
                    }
                    catch(NullPointerException ex) {
                        Log.e(TAG,ex.toString());
                    }
                }
            }
        }
    }
    
    
    
    
    
    /**
     * Sets the event for a first time login request
     */
    protected final void firstTimeLoginClickEvent(){
        // Without a network connection an information dialog is shown and no login screen is
        // started.
        if (!ConnectivityHelper.getInstance().isConnected(context)) {
            DialogFactory.createSimpleInfoDialog(context,
                    getString(R.string.formTitleLogin),
                    getString(R.string.messageNeedInternet));
            return;
        }

        // The intent is restricted to this app's package, so only its own component can answer the
        // settings-login action.
        final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_LOGIN");
        intent.setPackage(context.getPackageName());
        // The current action bar title is passed on so the login screen can reuse it.
        intent.putExtra(LoginActivity.ACTIONBAR_TITLE, getActionBar().getTitle());
        startActivityForResult(intent, USER_LOGIN_REQUEST);
    }

    /**
     * Sets the event for a create account request
     */
    protected final void firstTimeCreateAccountEvent(){
        // The action bar home settings are reapplied before the connectivity check.
        setActionBar();
        // Same connectivity guard as login, but with the create-account dialog title.
        if (!ConnectivityHelper.getInstance().isConnected(context)) {
            DialogFactory.createSimpleInfoDialog(context,
                    getString(R.string.formTitleCreateAccount),
                    getString(R.string.messageNeedInternet));
            return;
        }
        
        // Like the login request, this is limited to this app's package and carries the current
        // action bar title.
        final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_CREATEACCOUNT");
        intent.setPackage(context.getPackageName());
        intent.putExtra(LoginActivity.ACTIONBAR_TITLE, getActionBar().getTitle());

        startActivityForResult(intent, USER_SIGNUP_REQUEST);  
    }

    /**
     * Checks connectivity and then delegates to forwardToSelectStoreActivity, which subclasses can
     * override.
     */
    protected final void firstTimeFacebookLogin(){
        if (!ConnectivityHelper.getInstance().isConnected(context)) {
            DialogFactory.createSimpleInfoDialog(context,
                    getString(R.string.formTitleLogin),
                    getString(R.string.messageNeedInternet));
            return;
        }
        forwardToSelectStoreActivity();
    }
     
    protected void forwardToSelectStoreActivity(){
        // This intent names only an action, with no package or extras.
        final Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_FACEBOOK_LOGIN");
        startActivityForResult(intent, USER_FACEBOOK_LOGIN_REQUEST);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results for the three login request codes are not handled here beyond the superclass.
        super.onActivityResult(requestCode, resultCode, data);

    }
    
    
    /* Loader task for the Navigation Drawer */
    private class AsyncDrawerLoader extends AsyncTask<Void, Void, NavigationElementAdapter> {
        
        /**
         * The context, package name and start position are set in start before execute, because
         * doInBackground reads them off the main thread.
         */
        private Context mContext = null;
        private String packageName;
        private int checkedPostion;
        
        /**
         * Stores the position to select once the drawer is built, then runs the parse in the
         * background.
         */
        protected void start(Context context, int lastSelectedFragment){
            mContext = context;
            packageName = mContext.getPackageName();
            checkedPostion = lastSelectedFragment;

            // An AsyncTask instance can only be executed once, which is why
            // setNavigationDrawerData creates a new loader each time.
            execute();
        }
        
        
        @Override
        protected NavigationElementAdapter doInBackground(Void... arg0) {

            // Every element is built once and may land in both lists, so the two arrays share
            // element instances.
            final ArrayList<NavigationElement> loggedInNList = new ArrayList<NavigationElement>();
            final ArrayList<NavigationElement> loggedOutNList = new ArrayList<NavigationElement>();
            // Parses the menu_drawer_config XML resource; only start tags carrying a "label"
            // attribute become drawer elements.
            final XmlResourceParser xmlParser = mContext.getResources().getXml(R.xml.menu_drawer_config);
            int eventValue;
            
            /* Elements position */
            int currentPosition = 0;
            
            /* To which __ActiveFragment__ are you going to launch once the activity is resumed. */
            int firstFragmentToLoad = rootDrawerPosition;
            
            /* Elements added to the drawer  */
            if (sTaggedFragments == null) {
                // The tag map is static and never cleared, so tags from earlier parses stay mapped
                // to the positions they had then.
                sTaggedFragments = new HashMap<String, Integer>();
            }

            // Reads the current event, handles start tags and then advances with next() until
            // END_DOCUMENT.
            try {
                /* Iterate through XML elements */
                while ((eventValue = xmlParser.getEventType()) != XmlResourceParser.END_DOCUMENT) {
                    /* Do something when the Event is found */
                    eventValue = xmlParser.getEventType();

                    // Only start tags are inspected; text, end tags and the document start just
                    // advance the parser.
                    if (eventValue == XmlResourceParser.START_TAG) {
                        // Tags without a label are skipped and do not advance currentPosition.
                        String name = xmlParser.getAttributeValue(null, "label");

                        /* Label not found, continue to the next Tag */
                        if (name != null) {
                            /* If found get the string label */
                            name = getStringResource(name);

                            /* Get all fields */
                            final String icon = xmlParser.getAttributeValue(null, "icon");
                            // getIdentifier returns 0 when the icon attribute is missing or names
                            // no drawable.
                            final int iconId = getId(icon, "drawable");
                            
                            /* Entry could be explicitly disabled in the XML */
                            boolean entry = xmlParser.getAttributeBooleanValue(null, "entry", true);
                            
                            /* Get fragment */
                            String fragment = xmlParser.getAttributeValue(null, "fragment");
                            
                            /* Root tag */
                            boolean root = xmlParser.getAttributeBooleanValue(null, "root", false);
                            
                            /* Tag name */
                            final String tagName = xmlParser.getAttributeValue(null, "tag");
                            
                            /* Hide when user logged in */
                            boolean hideOnUserLoggedIn = xmlParser.getAttributeBooleanValue(null, "hideLoggedIn", false);
                            
                            /* Show only when user logged in */
                            boolean hideOnUserLoggedOut = xmlParser.getAttributeBooleanValue(null, "hideLoggedOut", false);
                            /* If element not valid, move to the next fragment entry*/
                            boolean validFragmentEntry = entry && fragment != null;
                            
                            /* Maybe the first fragment root is already defined in a previous episode */
                            boolean concurToRoot = firstFragmentToLoad == NOT_SET || root;
                            
                            /* Is it  the first active Fragment that must be launched?*/
                            boolean isItTheFirstActiveFragment = false;
                            
                            
                            // The first valid fragment entry becomes root only while no root is
                            // known; any later valid entry with root="true" replaces it. Example:
                            // a label-only intent at 0, a fragment at 1 and a root fragment at 2
                            // give 1 and then 2.
                            if(validFragmentEntry && concurToRoot){
                                isItTheFirstActiveFragment = true;
                                firstFragmentToLoad = currentPosition;
                            }
                            

                            // A label naming no string resource becomes a null name here.
                            NavigationElementImpl newElement = new NavigationElementImpl(iconId, name, entry);
                            
                            
                            // A fragment attribute always wins: such entries get a fragment
                            // callback even when entry="false".
                            if (fragment != null) {
                                /* This navigation drawer element is composed by a fragment*/
                                newElement.setOnItemClick(new NavigationCallbackGenerator
                                                                    .FragmentBuilder(fragment)
                                                                    .setFragmentManager(getFragmentManagerInstance())
                                                                    .setLayoutResourceID(CONTAINER_ID)
                                                                    .setIsItFirstFragment(isItTheFirstActiveFragment)
                                                                    .setActionBar(getActionBar())
                                                                    .setFragmentLabel(name)
                                                                    .build());

                            } else if (entry) {
                                /* Element could be disabled */
                                String intentAction = xmlParser.getAttributeValue(null, "intent");
                                // Intent entries take their action, URI, target class, privacy and
                                // activity flags from the XML; disabled entries without a fragment
                                // get no click callback.
                                String intentUri = xmlParser.getAttributeValue(null, "url");
                                String intentClass = xmlParser.getAttributeValue(null, "class");
                                // Defaults are non-private and isActivity true when the attributes
                                // are absent.
                                final boolean intentPrivate = xmlParser.getAttributeBooleanValue(null, "private", false);
                                final boolean isActivity = xmlParser.getAttributeBooleanValue(null, "isActivity", true);

                                newElement.setOnItemClick(new NavigationCallbackGenerator
                                                                .IntentBuilder(mContext)
                                                                .setAction(intentAction)
                                                                .setUri(intentUri)
                                                                .setClass(intentClass)
                                                                .setPrivacy(intentPrivate)
                                                                .setIsActivity(isActivity)
                                                                .build());
                            }
                            
                            
                            /* If previously intermediate tags have been set
                            * Those might have been forcing whether one or another list to be correctly created */
                            if (!hideOnUserLoggedIn) {
                                // The two hide flags are independent, so an entry with neither
                                // flag appears in both lists and one with both appears in neither.
                                loggedInNList.add(newElement);
                            }

                            if (!hideOnUserLoggedOut) {
                                // currentPosition still counts entries hidden from one list, so
                                // positions stored in sTaggedFragments and rootDrawerPosition
                                // follow XML order.
                                loggedOutNList.add(newElement);
                            }

                            /* Safe states flags before next iteration */
                            if (tagName != null) {
                                // Records the entry position under its tag, which lets a
                                // LAUNCH_FRAGMENT intent name a drawer entry.
                                sTaggedFragments.put(tagName, currentPosition);
                            }
                            
                            // Advances only for labelled tags, so the positions follow the order
                            // of elements in the XML.
                            currentPosition++;
                        }
                    }

                    // Advancing happens after handling, and the loop condition re-reads the event
                    // type for the next pass.
                    xmlParser.next();
                }

                // Closing only happens on a full parse; the error paths return early without it.
                xmlParser.close();

            } catch (final XmlPullParserException e) {
                Log.w(TAG, "Event Type could not be obtained: " + e.getMessage());
                // A null result makes onPostExecute store a null adapter, so updateAdapterState
                // leaves the drawer list empty.
                return null;
            } catch (final IOException e) {
                Log.w(TAG, "A I/O error popped out while parsing XML: " + e.getMessage());
                return null;
            }

            
            // Publishes the parsed lists into the shared static arrays before the adapter is built
            // from them.
            listsToArrays(loggedInNList, loggedOutNList);
            
           
            
            
            NavigationElementAdapter adapter;
            // The initial adapter gets the array for the login state at parse time;
            // updateAdapterState swaps elements later if it changes.
            if(userService.isAuthentified()){
               adapter = new NavigationElementAdapter(mContext, R.layout.navigation_drawer_element_enabled,
                       R.layout.navigation_drawer_element_disabled, sNavigationLoggedInElements, userService.isAuthentified());
            }else{
               adapter = new NavigationElementAdapter(mContext, R.layout.navigation_drawer_element_enabled,
                       R.layout.navigation_drawer_element_disabled, sNavigationLoggedOutElements, userService.isAuthentified());
            }
            // Written on the worker thread just before returning; the main thread reads it in back
            // presses and in onPostExecute.
            rootDrawerPosition = firstFragmentToLoad;

            return adapter;
        }
        
        @Override
        protected void onPostExecute(NavigationElementAdapter result){
            // If the activity's list is gone, the result is discarded and no selection is applied.
            if(mNavigationDrawerMenu != null){
                mAdapter = result;
                // A tag from the launch intent overrides the requested position only when it is
                // known; unknown tags fall back to checkedPostion.
                if(!TextUtils.isEmpty(startFragmentTag)){
                    final Integer taggedPosition = sTaggedFragments.get(startFragmentTag);
                    if (taggedPosition != null) {
                        checkedPostion = taggedPosition;
                    }
                    // Clearing the tag makes later drawer rebuilds in this activity use the saved
                    // or root position instead.
                    startFragmentTag = null;
                }
                // Applies the selection, which installs the adapter and runs the chosen entry's
                // callback.
                setAdapterData(checkedPostion);
            }
        }
        
        
        /* -------- Helpers --------*/
        
        /**
         * Converts a label into an id. 
         * This allow to reference according to their name
         * the Android resources under the format [String][Layout][Id][...]
         * @param label: Name of the label
         * @param idLayout : Type of resources
         * @return the id
         */
        private int getId(final String label, final String idLayout) {
            // Looks up a resource by name and type in this app's package, returning 0 when no such
            // resource exists.
            return mContext.getResources().getIdentifier(label, idLayout, packageName);
        }

        /**
         * Converts a label into a string.
         * @param label: Label name
         * @return the string related to the label
         */
        private String getStringResource(final String label) {
            // A return of 0 means no string resource has that name, and the caller then gets null.
            final int resourceId = getId(label, "string");

            if (resourceId != 0)
                return mContext.getString(resourceId);

            return null;
        }
        
        /**
         * Copies both lists into freshly allocated static arrays, replacing any arrays from an
         * earlier parse.
         */
        private void listsToArrays(List<NavigationElement> inputLoggedInList, List<NavigationElement> inputLoggedOutList){

            /* Elements: List loggedIn */
            final int numberOfElements_LI = inputLoggedInList.size();
            final int numberOfElements_LO = inputLoggedOutList.size();

            sNavigationLoggedInElements = new NavigationElement[numberOfElements_LI];
            sNavigationLoggedOutElements = new NavigationElement[numberOfElements_LO];

            // Fills from the end down to index 0, keeping the same index as the list.
            for (int i = numberOfElements_LI - 1; i >= 0; i--) {
                sNavigationLoggedInElements[i] = inputLoggedInList.get(i);
            }

            for (int i = numberOfElements_LO - 1; i >= 0; i--) {
                sNavigationLoggedOutElements[i] = inputLoggedOutList.get(i);
            }

        }
        
    }
   
    
    
    /** 
     * Action bar interface event handler class
     */
    private final class NavigationDrawerToggle extends ActionBarDrawerToggle {
         
        /**
         * Uses the ic_drawer image for the indicator, with 0 passed for the open and close
         * description string ids.
         */
        public NavigationDrawerToggle(final Activity mActivity) {
            super(mActivity, mDrawerLayout, R.drawable.ic_drawer, 0, 0);
        }

        @Override
        public void onDrawerOpened(final View drawerView) {
            // Only delegates to the base toggle.
            super.onDrawerOpened(drawerView);
        }

        @Override
        public void onDrawerClosed(final View drawerView) {
            super.onDrawerClosed(drawerView);
        }
    }

    /**
     * Builds the recent-book header rows on a worker thread and installs them on the main thread,
     * then starts drawer loading.
     */
    private class AsyncRecentBooksUpdater extends AsyncTask<Void, Void, List<AsyncRecentBooksUpdater.ViewData>>{

        /**
         * Set in start before execute, because doInBackground reads it.
         */
        Context mContext = null;
        
        protected void start(Context context){
            mContext = context;
            execute();
        }

        @Override
        protected List<ViewData> doInBackground(Void... arg0) {

            // A configured maximum of 0 disables the recent-books section: no headers, no promo
            // and mHeaders is left as it was.
            int startElementsToBeShown = getNumberOfRecentBooksToBeShown(mContext);
            if (startElementsToBeShown == 0){
                return Collections.emptyList();
            }
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
            final ViewData title = getHeaderTitle(inflater);
            // mHeaders is replaced here on the worker thread, and later offsets use this list's
            // size.
            mHeaders = getHeaders(title);
            
            /* Add a Non Clickable promo title Header */
            if (mHeaders.size() == 1) {
                // Only the title exists when no book has a read date, so a non-clickable promo row
                // is added instead, giving exactly two headers.
                mHeaders.add(getPromoNonClickableHeader(inflater));
            }
            
            return mHeaders;
        }
        
        
        protected int getNumberOfRecentBooksToBeShown(Context mContext){
            // The maximum comes from an integer resource, so it can differ between resource
            // configurations.
            return mContext.getResources().getInteger(R.integer.maximum_number_of_recent_books_in_navigation_drawer);
        }
        
        
        protected ViewData getHeaderTitle(LayoutInflater inflater ){

            /* Add a header title header */
            ViewData title = new ViewData(false);
            // Reuses the disabled drawer row layout so the title looks like a non-clickable drawer
            // entry.
            title.headerView = inflater.inflate(R.layout.navigation_drawer_element_disabled, null, false);

            final TextView itemLabel = (TextView) title.headerView.findViewById(R.id.itemLabel);
            itemLabel.setText(R.string.itemName_lastRead);
            
            return title;
        }
        
        
        protected List<ViewData> getHeaders(ViewData title ){
            /* Before anything add a title */
            List<ViewData> recentBookSList = new ArrayList<AsyncRecentBooksUpdater.ViewData>();
            // The title is always index 0, which the click listener's position - 1 mapping relies
            // on.
            recentBookSList.add(title);
                
            /* Retrieve Local Files from the Service */
            final List<LocalDocument> lastReadDocuments = new ArrayList<LocalDocument>(localService.getLocalDocuments());
                
            /* Define a new ListArray for caching last Read Documents */
            mLastReadDocuments = new ArrayList<LocalDocument>();
                
                
            /* Sort Documents so the time is shown in the correct order*/
            Collections.sort(lastReadDocuments, Sort.getComparator(Sort.Criteria.READ_DATE));
            // The limit is applied before filtering: with a maximum of 3 and sorted documents
            // [read, unread, read, read], only the first three are examined and two headers are
            // made.
            final int listLimit = Math.min(lastReadDocuments.size(), getNumberOfRecentBooksToBeShown(mContext));
                
            for (int i = 0; i < listLimit; i++) {
                final LocalDocument file = lastReadDocuments.get(i);
                    
                // A read date of -1 marks a document that was never opened; it gets neither a
                // header nor a cache slot.
                if (file.getLastReadDate() != -1) {
                    // Cache and header list grow together, so header n + 1 always matches cached
                    // document n.
                    mLastReadDocuments.add(file);
                    /* Generate one header per item */
                    final RecentBookElement newRecentBookElement = new RecentBookElement(mContext);

                    // Thumbnail, title and reading progress are loaded here on the worker thread
                    // before the row is shown.
                    newRecentBookElement.setBook(extractDataFromLocalDocument(file));

                    // Book rows are clickable and get their view from the RecentBookElement
                    // itself.
                    final ViewData element = new ViewData(newRecentBookElement, true);
                    recentBookSList.add(element);
                }
            }
            return recentBookSList;
        }
        
        protected RecentBookElement.RecentBook extractDataFromLocalDocument(LocalDocument file){
          
            /* Retrieve Thumbnail
            * ToDo: Not the fastest way to do so, maybe there is a possibility
            * Of retrieving more of one element at once*/
            Bitmap thumb = thumbnailCacheService.retrieveThumbnail(mContext, localService, file);

            /* Extract information from file so it can be represented */
            String title = file.getTitle();
            int progress = file.getReadingProgress();

            return new RecentBookElement.RecentBook(thumb, title, progress);
        }
                
        protected  ViewData getPromoNonClickableHeader(LayoutInflater inflater){
            final ViewData promoBannerElement = new ViewData(false);
            // The promo row is inflated without a parent and is never clickable.
            promoBannerElement.headerView = inflater.inflate(R.layout.menudrawer_no_recently_read_books, null, false);
            return promoBannerElement;
        }
        
        @Override
        protected void onPostExecute(List<ViewData> result){
            
            // Index 0 is the title, so index 1 is the first book row and gets its own background;
            // non-clickable rows keep their layout background.
            for(int i = 0; i < result.size(); i++){
                View headerView = result.get(i).headerView;
                if (i == 1 && result.get(i).isClickable) {
                    headerView.setBackgroundResource(R.drawable.navigation_drawer_recent_books_background_first_element);
                } else if (result.get(i).isClickable) {
                    headerView.setBackgroundResource(R.drawable.navigation_drawer_recent_books_background);
                }
                /* This call can't be done when the ListView is already holding record elements */
                if(mNavigationDrawerMenu.getAdapter() == null){
                    // ListView rejects addHeaderView after an adapter is set on older platforms,
                    // so headers are only added while the adapter is cleared, as onPause and
                    // resetHeaderView ensure.
                    mNavigationDrawerMenu.addHeaderView(headerView, null, result.get(i).isClickable);
                }
            }

            // Drawer loading is chained here so entry positions are offset by a header list that
            // is already final.
            setNavigationDrawerData(lastFragmentShown);

        }
        
        protected class ViewData{
            
            /**
             * Filled by the two-argument constructor or assigned right after the one-argument one,
             * before the row is added to the list.
             */
            public View headerView;
            public boolean isClickable;
            
            public ViewData(View headerView, boolean isClickable){
                this.headerView = headerView;
                this.isClickable = isClickable;
            }

            public ViewData(boolean isClickable){
                // Leaves headerView null; the callers inflate and assign it.
                this.isClickable = isClickable;
            }
        }
    }
    
 
    @Override
    public void onBookDeleted() {
        // A deleted book may be one of the headers, so the whole header section and adapter are
        // rebuilt.
        resetHeaderView();
    }

    private void resetHeaderView() {
        cleanHeaders();
        // The adapter must be cleared before initNavigationDrawerHeader so the new headers can be
        // added and the drawer XML is parsed again.
        mNavigationDrawerMenu.setAdapter(null);
        mAdapter = null;
        initNavigationDrawerHeader();

    }

   

}
