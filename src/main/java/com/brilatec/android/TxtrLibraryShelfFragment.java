/*
 * Shows the user's local documents as a shelf with sorting, search, a deleted-books entry and
 * tooltips, and sends books to a Beagle device through a bound IBeagleService. A Beagle request
 * starts in ContextMenuBeagleActionListener, which stores the action, the document and its hex id
 * in fields. DRM documents then go through checkActivationID before connectAndDoAction binds,
 * connects or asks the device for its info. The service listener callbacks fill
 * mBeagleCurrentBooksNo and mBeagleBooksList and call doAction, which dispatches on CHOSEN_ACTION.
 * The service is bound in onResume and unbound in onPause, and a Timer drops the device link a
 * minute after it is armed.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.Toast;

import com.brilatec.android.base.FingerPrintUtil;
import com.brilatec.android.beagle.BeagleUtils;
import com.brilatec.android.beagle.service.BeagleDefaultServiceListener;
import com.brilatec.android.beagle.service.IBeagleService;
import com.brilatec.android.beagle.settings.BeagleSettings;
import com.brilatec.android.beagle.settings.ui.CommonBeagleDialogs;
import com.brilatec.android.library.LibraryFragment;
import com.brilatec.android.ui.TxtrDocumentShelfAdapter;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.TooltipsHelper;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.utils.Sort;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import renderer.impl.DRMManagerImpl;
import renderer.impl.RendererFactory;

/**
 * Only one Beagle request is tracked at a time: each context-menu choice overwrites
 * selectedDocument, selectedDocumentIDToHex and CHOSEN_ACTION. Any later callback that reaches
 * doAction acts on whatever was selected last.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TxtrLibraryShelfFragment extends LibraryFragment {

    //Beagle stuff
    private static final int MENU_SEND_BEAGLE = 0;
    /**
     * These values go into CHOSEN_ACTION. connectAndDoAction treats 0 to 2 as transfers that need
     * fresh device info, and 3 and 4 as actions that run at once.
     */
    private static final int MENU_RESEND_BEAGLE = 1;
    private static final int MENU_CONTINUE_SEND_BEAGLE = 2;
    private static final int MENU_STOP_SEND_BEAGLE = 3;
    private static final int MENU_DELETE_BOOK_BEAGLE = 4;

    /**
     * Holds the menu item id of the last sort choice so onCreateOptionsMenu can tick it again
     * after the menu is rebuilt. At -1, findItem returns null and nothing is ticked.
     */
    private int selectedSortCriteria = -1;

    private SearchView mSearchView;
    /**
     * Read from the app config in init. When false, onResume never binds the service and
     * unbindBeagleService does nothing.
     */
    private boolean mBeagleIsEnabled = false;
    /**
     * Becomes true only in onServiceConnected, so unbindService is called only once a connection
     * has actually arrived.
     */
    private boolean mBeagleIsBound = false;
    /**
     * Recreated in every onResume because unbindBeagleService sets it to null.
     */
    private ServiceConnection mBeagleServiceConnection;
    /**
     * Null until onServiceConnected and again after unbinding. Some callers test it for null,
     * while the transfer methods expect it to be set.
     */
    private IBeagleService mIBeagleService;
    /**
     * Created in onServiceConnected and passed to every service call, so the results come back to
     * its callbacks.
     */
    private LibraryShelfBeagleServiceListener mBeagleServiceListener;
    private int CHOSEN_ACTION = 0;
    /**
     * The document the pending Beagle action applies to. doAction and the dialogs read it long
     * after the menu handler set it.
     */
    private Document selectedDocument;
    private String message;
    private AlertDialog alertDialog;
    /**
     * At most one pending disconnect timer. cancelDisconnectTask sets this back to null, so a
     * later schedule starts a new Timer.
     */
    private Timer mDisconnectTimer;
    /**
     * Each entry is a Map with "BOOK_ID", "BOOK_TITLE" and "BOOK_AUTHOR" keys. It stays null until
     * onInfoRetrievedUI or onBeagleConnectedUI has run.
     */
    private List<?> mBeagleBooksList;
    /**
     * Number of books on the device, parsed from the "BOOKS_USE" memory entry. sendToBeagle
     * compares it with mBeagleMaxBooksNo.
     */
    private int mBeagleCurrentBooksNo = 0;
    private int mBeagleMaxBooksNo;
    /**
     * Beagle book id of selectedDocument, from BeagleUtils.convertReaktorDocIdToBeagleBookId. It
     * is compared with the "BOOK_ID" values in mBeagleBooksList.
     */
    private String selectedDocumentIDToHex;
    private String selectedCatalogDocumentIDToHex;
    private String bookPath;
    private String coverPath;
    private Context appContext;
    /**
     * Non-cancelable progress dialog shown while connecting. The listener callbacks and error
     * paths dismiss it.
     */
    private ProgressDialog mConnectingDialog;
    /**
     * Kept so updateDeleteBooksMenuItemVisibility can toggle it after the menu has been inflated.
     */
    private MenuItem deletedBooksButton;
    /**
     * Set only from a non-empty intent extra. onResume scrolls the shelf to this book.
     */
    private String mPurchasedBookId;
    private final BeagleDialogActionListener mDialogActionListener = new BeagleDialogActionListener();
    private CommonBeagleDialogs mCommonDialogs;
    private MenuItem mSearchViewItem;
    /**
     * Kept current by mFocusListener, so onStop leaves the search view open while the user is
     * typing in it.
     */
    private boolean mIsSearchViewFocused;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // Device capacity in books, read from a resource. sendToBeagle and the delete chooser
        // compare it with the current count.
        mBeagleMaxBooksNo = getResources().getInteger(R.integer.beagle_max_books);

        // showing daily tip
        if (getActivity().getIntent().getBooleanExtra("show_daily_tip", false) && application.getAppConfig().isDailytipsEnabled()) {
            DailyTipsDialog dailytip = new DailyTipsDialog(getActivity());
            dailytip.show();
        }

        // remember the purchased document ID passed by the caller
        final String purchasedDocumentIdExtraData = getActivity().getIntent().getStringExtra("PURCHASED_DOCUMENT_ID");
        // An empty extra is ignored, so mPurchasedBookId stays null and no scroll happens.
        if (purchasedDocumentIdExtraData != null && purchasedDocumentIdExtraData.length() > 0) {
            mPurchasedBookId = purchasedDocumentIdExtraData;
        }

        // Start service
        Intent i = new Intent("com.brilatec.android.beagle.service.action.BEAGLE_SERVICE");
        // Setting the package confines the action intent to this app. The same intent is used to
        // bind in bindBeagleService.
        i.setPackage(getActivity().getPackageName());
        // Starting the service as well as binding it keeps it running when the fragment unbinds in
        // onPause, so a running transfer can go on.
        getActivity().startService(i);

        getActivity().getActionBar().setTitle(com.brilatec.android.R.string.LibraryActivity_title);

        // Must run before onResume, which reads mBeagleIsEnabled to decide whether to bind.
        init();
    }

    /**
     * Caches the application, its context and the Beagle flag. onDetach clears the first two, so
     * they are only valid while the fragment is attached.
     */
    void init() {
        application = (TxtrApplication) getActivity().getApplication();
        appContext = application.getApplicationContext();
        mBeagleIsEnabled = application.getAppConfig().isBeagleEnabled();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh dialog helper is made on each start and recycled in onStop. Its button presses
        // are routed to BeagleDialogActionListener.
        mCommonDialogs = new CommonBeagleDialogs(getActivity());
        mCommonDialogs.setDialogActionListener(mDialogActionListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener. The rethrow names the missing
            // interface instead of surfacing a bare cast failure.
            mBookActionsListener = (LibraryFragment.OnBookActionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + LibraryFragment.OnBookActionsListener.class.getSimpleName() + " interface!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the references tied to the activity so nothing touches them after detach.
        mBookActionsListener = null;
        application = null;
        appContext = null;
        mShelfAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Clears the search text on each resume. The empty catch covers mSearchView still
            // being null before the options menu has been created.
            mSearchView.setQuery("", true);
        } catch (Exception e) {
        }

        // A new connection object is needed because onPause unbinding set the old one to null.
        mBeagleServiceConnection = new BeagleServiceConnection();

        // bind the Beagle service if needed
        if (mBeagleIsEnabled && mIBeagleService == null) {
            Log.d(this, "beagle onResume: trying to bindBeagle ");
            bindBeagleService();
        } else if (mIBeagleService != null) {
            checkUnpairedBeagle();
        }

        // scroll to the purchased book
        if (mPurchasedBookId != null) {
            // Sorts by read date before looking up the position, so the scroll target matches the
            // order the shelf now shows.
            for (Document doc : documents) {
                if (doc.getDocumentID().equals(mPurchasedBookId)) {
                    sortListBySortId(Sort.Criteria.READ_DATE);
                    mBookShelfView.smoothScrollToPosition(mShelfAdapter.getPosition(doc));
                }
            }
        }

        showToolTip();

        continueOnReady();
    }

    /**
     * Delegates to the host activity, which must be a TxtrActivity or the cast fails.
     */
    public void fetchData() throws Exception {
        ((TxtrActivity) getActivity()).fetchData();
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();
    }

    /**
     * From API 14 it asks ViewConfiguration.hasPermanentMenuKey by reflection, and any reflection
     * failure leaves the result false. Below 11 it is always true. On 11 to 13 neither branch
     * runs, so for example SDK 12 returns false.
     */
    boolean isMenuKeyPresented(Context ctx) {
        boolean hasMenuKey = false;
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                Class<?> clazz = ViewConfiguration.get(ctx).getClass();
                Method hasPermanentMenuKeyMethod = clazz.getMethod("hasPermanentMenuKey");
                Object result = hasPermanentMenuKeyMethod.invoke(ViewConfiguration.get(ctx));
                hasMenuKey = ((Boolean) result).booleanValue();
            } catch (NullPointerException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            }
        } else if (Build.VERSION.SDK_INT < 11) {
            // Before 3.0 there was always a menu button
            hasMenuKey = true;
        }

        return hasMenuKey;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog helper is released here and rebuilt in onStart. The search view collapses
        // only if it does not have focus.
        mCommonDialogs.recycle();
        closeSearchViewIfNotFocused();
    }

    private void closeSearchViewIfNotFocused() {
        if (mSearchViewItem != null && !mIsSearchViewFocused) {
            mSearchViewItem.collapseActionView();
        }
    }

    @Override
    public void onPause() {
        Log.d(this, "beagle onDestroy");
        // Unbinding here pairs with the binding in onResume, so the service connection is not held
        // while the fragment is paused.
        unbindBeagleService();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The tooltip choice depends on the screen, so it is made again after a configuration
        // change.
        showToolTip();
    }

    /**
     * Picks one of four tooltips from two flags: whether the user is logged in and whether a
     * hardware menu key exists. If userService is null, nothing is shown.
     */
    void showToolTip(){
        if (userService != null) {
            if (userService.isAuthentified()) {// display tooltip based on login and menu button
                if (isMenuKeyPresented(getActivity())){
                    TooltipsHelper.handleTooltips(getActivity(), TooltipsHelper.Tooltip.LIBRARY_LOGGED_IN);
                }
                else {
                    TooltipsHelper.handleTooltips(getActivity(), TooltipsHelper.Tooltip.LIBRARY_LOGGED_IN_WO_MENU_BUTTON);
                }
            } else {
                if (isMenuKeyPresented(getActivity())){
                    TooltipsHelper.handleTooltips(getActivity(), TooltipsHelper.Tooltip.LIBRARY_NOT_LOGGED_IN);
                }
                else{
                    TooltipsHelper.handleTooltips(getActivity(), TooltipsHelper.Tooltip.LIBRARY_NOT_LOGGED_IN_WO_MENU_BUTTON);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Refresh returns before selectedSortCriteria is touched. Every other item, even one
        // passed to the superclass, is recorded as the sort choice.
        if (item.getItemId() == R.id.menuItemRefresh) {
            forceReload();
        } else {
            selectedSortCriteria = item.getItemId();
            if (item.getItemId() == R.id.menuItemSortByTitle) {
                item.setChecked(true);
                sortListBySortId(Sort.Criteria.TITLE);
            } else if (item.getItemId() == R.id.menuItemSortByAuthor) {
                item.setChecked(true);
                sortListBySortId(Sort.Criteria.AUTHOR);
            } else if (item.getItemId() == R.id.menuItemSortByLatestRead) {
                item.setChecked(true);
                sortListBySortId(Sort.Criteria.READ_DATE);
            } else if (item.getItemId() == R.id.menuDeletedBooks) {
                // The deleted-books screen opens only when a connection is present. Otherwise a
                // toast asks for internet access.
                if (ConnectivityHelper.getInstance().isConnected(getActivity())) {
                    Intent deletedBooksIntent = new Intent("com.brilatec.android.intent.action.SHOW_DELETED_BOOKS");
                    deletedBooksIntent.setPackage(getActivity().getPackageName());
                    startActivityForResult(deletedBooksIntent, 61465);
                } else {
                    ToastHelper.showToast(getActivity(), getString(R.string.messageNeedInternet));
                }
            } else {
                // Items not handled here go to the superclass, and its answer becomes the return
                // value. Every item handled above returns true.
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu drops any items the superclass added, so only this fragment's menu
        // resource is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_libraryactivity, menu);

        // Restores the tick on the sort entry chosen before the menu was rebuilt.
        MenuItem currentItem = menu.findItem(selectedSortCriteria);
        if (currentItem != null) {
            currentItem.setChecked(true);
        }

        mSearchViewItem = menu.findItem(R.id.titlebar_imagebutton_search);
        mSearchView = (SearchView) mSearchViewItem.getActionView();
        mSearchView.setOnQueryTextListener(mQueryListener);
        mSearchView.setOnQueryTextFocusChangeListener(mFocusListener);
        // No extract UI keeps the keyboard from taking the full screen in landscape, and the
        // action key is shown as search.
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        deletedBooksButton = menu.findItem(R.id.menuDeletedBooks);
        // Must come after deletedBooksButton is assigned, because the update dereferences it.
        updateDeleteBooksMenuItemVisibility();
    }

    /**
     * The item is shown only when the local service reports at least one deleted document id and a
     * user is logged in. A null localService or userService hides it.
     */
    public void updateDeleteBooksMenuItemVisibility() {
        boolean areDeletedBooksPresent = false;

        if (localService != null) {
            if (!localService.getIdsOfDeletedDocuments().isEmpty()) {
                areDeletedBooksPresent = true;
            } else {
                areDeletedBooksPresent = false;
            }
        }

        if (areDeletedBooksPresent && userService != null && userService.isAuthentified()) {
            deletedBooksButton.setVisible(true);
        } else {
            deletedBooksButton.setVisible(false);
        }
    }

    /**
     * Builds a new adapter over the documents list and attaches it to the shelf view. Beagle
     * context options are enabled only when Beagle is enabled, a device is partnered and the
     * service interface is bound. onBeagleConnectedUI calls this again so the options can follow
     * the connected state.
     */
    @Override
    protected void createShelfAdapter() {
        mShelfAdapter = new TxtrDocumentShelfAdapter(getActivity(), documents, null);
        mShelfAdapter.setContextMenuActionListener(new ContextMenuActionListener());
        mShelfAdapter.setFooterButtonActionListener(new FooterButtonActionListener());
        mShelfAdapter.setUserLoginStatus(userService.isAuthentified());
        mBookShelfView.setAdapter(mShelfAdapter);

        ((TxtrDocumentShelfAdapter) mShelfAdapter).setContextMenuBeagleOptionsEnabled(mBeagleIsEnabled
                && BeagleSettings.getInstance(appContext).isBeaglePartnered()
                && mIBeagleService != null);
        ((TxtrDocumentShelfAdapter) mShelfAdapter).setContextMenuBeagleActionListener(new ContextMenuBeagleActionListener());
    }

    /**
     * Sets DRM user, activation xml and device key to beagle.
     * Also sets fonts path to beagle.
     */
    void initBeagleWithDrmAndFonts() {
        // Called before each transfer so the service has the current DRM credentials and font
        // directory. A RemoteException triggers a rebind instead of a transfer failure.
        Log.d(this, "beagle initBeagleWithDrmAndFonts");
        try {
            String deviceId = FingerPrintUtil.getFingerPrint(getActivity(), TxtrApplication.ADOBE_PREFERENCES, "drm_device_id");
            String userKey = drmService.getCurrentUserKey();
            String activation = drmService.getCurrentActivationData();
            mIBeagleService.setDRM("", "", deviceId, userKey, activation, "");

            File fonts = DrmServiceImpl.getResourceDir(getActivity(), "-beagle");
            // The directory path is passed with a trailing slash.
            String fontsPath = fonts.getAbsolutePath() + "/";
            mIBeagleService.setFontsPath(fontsPath);
        } catch (RemoteException e) {
            bindBeagleService();
            Log.e(this, "can't init beagle with drm and fonts", e);
        }
    }

    /**
     * If the device already holds a book with the selected id, that book is replaced and the
     * method returns. Otherwise a new transfer starts while there is room, or the capacity dialog
     * opens. For example, with a capacity of 5 and 5 books in use, the dialog is shown.
     * mBeagleBooksList must already be filled by a service callback.
     */
    void sendToBeagle(Document document) {
        Log.d(this, "beagle sendToBeagle");

        initBeagleWithDrmAndFonts();

        // Cancelling the timer keeps the idle disconnect from cutting the link during the
        // transfer. onBookTransferFinishedUI arms it again.
        cancelDisconnectTask();

        int fontSize = BeagleSettings.getInstance(getActivity()).getBeagleEPUBFontSize();
        // EPUB font size is the default and PDF documents use their own setting. The same choice
        // appears in every transfer path.
        if (document.getFormat() == Document.Format.PDF) {
            fontSize = BeagleSettings.getInstance(getActivity()).getBeaglePDFFontSize();
        }

        for (Object bookEntry : mBeagleBooksList) {
            @SuppressWarnings("unchecked")
            Map<String, Object> book = (Map<String, Object>) bookEntry;
            // If the replacement call throws, the loop goes on and the method falls through to the
            // capacity check below.
            if (book.get("BOOK_ID").toString().equals(selectedDocumentIDToHex) ||
                    book.get("BOOK_ID").toString().equals(selectedCatalogDocumentIDToHex)) {
                String[] booksArrayToDelete = new String[]{book.get("BOOK_ID").toString()};
                try {
                    mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener,
                            booksArrayToDelete, selectedDocumentIDToHex, document.getTitle(),
                            document.getAuthor(), coverPath, bookPath,
                            BeagleSettings.getInstance(getActivity()).getBeagleCSSMediaType(), fontSize);
                    ((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(getActivity())
                            .getBeaggleFontPreference());
                    // Storing the font preference lets isSameFontSize tell later whether a partial
                    // transfer can be resumed.
                    localService.updateDocument((LocalDocument) document);
                    return;
                } catch (RemoteException e) {
                    Log.e(this, "can't replace book", e);
                }
            }
        }

        if (mBeagleCurrentBooksNo < mBeagleMaxBooksNo) {
            try {
                mIBeagleService.startBookTransfer(mBeagleServiceListener, selectedDocumentIDToHex,
                        document.getTitle(), document.getAuthor(), coverPath, bookPath,
                        BeagleSettings.getInstance(getActivity()).getBeagleCSSMediaType(), fontSize);
                ((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(getActivity()).getBeaggleFontPreference());
                localService.updateDocument((LocalDocument) document);
            } catch (RemoteException e) {
                bindBeagleService();
                Log.e(this, "can't start book transfer", e);
            }
        } else {
            showBeagleCapacityFullInfoDialog();
        }
    }

    /**
     * Replaces the device copy when the selected id is in the device list. Otherwise it hands off
     * to sendToBeagle, which also applies the capacity limit.
     */
    void reSendToBeagle(Document document) {
        Log.d(this, "beagle reSendToBeagle");

        boolean bookExists = false;


        for (Object bookEntry : mBeagleBooksList) {
            String id = ((Map<String, Object>) bookEntry).get("BOOK_ID").toString();

            if (selectedDocumentIDToHex.equals(id)) {
                bookExists = true;
                break;
            }
        }

        if (bookExists) {

            String[] booksArrayToDelete = {selectedDocumentIDToHex};

            initBeagleWithDrmAndFonts();

            cancelDisconnectTask();
            try {
                int fontSize = BeagleSettings.getInstance(getActivity()).getBeagleEPUBFontSize();
                if (document.getFormat() == Document.Format.PDF) {
                    fontSize = BeagleSettings.getInstance(getActivity()).getBeaglePDFFontSize();
                }

                mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener,
                        booksArrayToDelete, selectedDocumentIDToHex, document.getTitle(),
                        document.getAuthor(), coverPath, bookPath, BeagleSettings.getInstance(getActivity()).getBeagleCSSMediaType(),
                        fontSize);

                ((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(getActivity())
                        .getBeaggleFontPreference());
                localService.updateDocument((LocalDocument) document);
            } catch (RemoteException e) {
                Log.e(this, "can't replace book", e);
            }
        } else {
            sendToBeagle(document);
        }

    }

    /**
     * A partial transfer is resumed only if the font preference still matches the one stored at
     * send time. Otherwise the book is sent again as a replacement and the new preference is
     * stored.
     */
    void continueSendToBeagle(Document document) {
        Log.d(this, "beagle continueSendToBeagle");

        initBeagleWithDrmAndFonts();

        cancelDisconnectTask();

        if (isSameFontSize(document)) {
            try {
                int fontSize = BeagleSettings.getInstance(getActivity()).getBeagleEPUBFontSize();
                if (document.getFormat() == Document.Format.PDF) {
                    fontSize = BeagleSettings.getInstance(getActivity()).getBeaglePDFFontSize();
                }
                mIBeagleService.resumeBookTransfer(mBeagleServiceListener, selectedDocumentIDToHex,
                        document.getTitle(), document.getAuthor(), coverPath, bookPath,
                        BeagleSettings.getInstance(getActivity()).getBeagleCSSMediaType(), fontSize);

            } catch (RemoteException e) {
                Log.e(this, "can't resume book transfer", e);
            }
        } else {
            try {
                String[] booksArrayToDelete = {selectedDocumentIDToHex};
                int fontSize = BeagleSettings.getInstance(getActivity()).getBeagleEPUBFontSize();
                if (document.getFormat() == Document.Format.PDF) {
                    fontSize = BeagleSettings.getInstance(getActivity()).getBeaglePDFFontSize();
                }
                mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener,
                        booksArrayToDelete, selectedDocumentIDToHex, document.getTitle(),
                        document.getAuthor(), coverPath, bookPath, BeagleSettings.getInstance(getActivity()).getBeagleCSSMediaType(),
                        fontSize);
                ((LocalDocument) document).setBeagleFontPreference(BeagleSettings.getInstance(getActivity())
                        .getBeaggleFontPreference());
                localService.updateDocument((LocalDocument) document);
            } catch (RemoteException e) {
                Log.e(this, "can't replace book", e);
            }
        }
    }

    void deleteBookOnBeagle(Document document) {
        Log.d(this, "beagle deleteBookOnBeagle");

        try {
            // The result comes back through onBookDeletedUI on the listener.
            mIBeagleService.deleteBook(mBeagleServiceListener, selectedDocumentIDToHex, document.getTitle());
        } catch (RemoteException e) {
            bindBeagleService();
            Log.e(this, "can't delete book", e);
        }
    }

    /**
     * Compares the preference saved on the document by the last transfer with the current Beagle
     * setting.
     */
    public boolean isSameFontSize(Document document) {
        return ((LocalDocument) document).getBeagleFontPreference() == BeagleSettings.getInstance(getActivity())
                .getBeaggleFontPreference();
    }

    /**
     * Reports false when the service is unbound or the remote call fails.
     */
    public boolean isBeagleServiceTransferOngoing() {
        boolean transferring = false;
        try {
            if (mIBeagleService != null && mIBeagleService.isTransferring()) transferring = true;
        } catch (RemoteException e) {
            Log.e(this, "isBeagleServiceTransferOngoing() failed", e);
        }

        return transferring;
    }

    /**
     * Runs after the device connection or info retrieval has finished, from the listener
     * callbacks. The stop-send action also calls it directly. An unmatched CHOSEN_ACTION does
     * nothing.
     */
    private void doAction() {
        Log.d(this, "beagle doAction");
        // CHOSEN_ACTION holds one of the MENU_* values, which the listener methods assign.
        switch (CHOSEN_ACTION) {
            case MENU_SEND_BEAGLE: {
                Log.d(this, "beagle doAction send");
                sendToBeagle(selectedDocument);
                break;
            }
            case MENU_RESEND_BEAGLE: {
                Log.d(this, "beagle doAction resend");
                reSendToBeagle(selectedDocument);
                break;
            }
            case MENU_CONTINUE_SEND_BEAGLE: {
                Log.d(this, "beagle doAction contsend");
                continueSendToBeagle(selectedDocument);
                break;
            }
            case MENU_STOP_SEND_BEAGLE: {
                Log.d(this, "beagle doAction stopsend");
                stopSendToBeagle();
                break;
            }
            case MENU_DELETE_BOOK_BEAGLE: {
                Log.d(this, "beagle doAction deleteBook");
                deleteBookOnBeagle(selectedDocument);
                break;
            }
        }
        // Runs after every action. The timer is armed again only when a transfer finishes.
        cancelDisconnectTask();
    }

    void stopSendToBeagle() {
        Log.d(this, "beagle stop transfer");
        try {
            // onBookTransferFinishedUI reads this flag to show the cancelled message instead of
            // the partial one, then resets it.
            mStopTransferRequested = true;
            mIBeagleService.stopBookTransfer();
        } catch (RemoteException e) {
            bindBeagleService();
            Log.e(this, "can't stop book transfer", e);
        }
    }

    /**
     * Get cover png/jpg & or book path
     *
     * @return false if the book file is not cached
     */
    private boolean setBookAndCoverPath() {

        Log.d(this, "beagle setBookAndCoverPath");

        // Returns false when the document has no cached file, and connectAndDoAction then shows an
        // error toast.
        File bookFile = localService.getCachedFileForDocument((LocalDocument) selectedDocument);

        if (bookFile == null) {
            return false;
        }

        bookPath = bookFile.getAbsolutePath();

        // Assumes a five-character extension unless the path ends with ".pdf". For example,
        // "/d/book.epub" gives the base "/d/book" and "/d/book.pdf" gives "/d/book".
        int fileextensionLen = 5;
        if (bookPath.endsWith(".pdf")) {
            fileextensionLen = 4;
        }

        // Candidates are tried in order: -original-cover.jpg, -cover.jpg, -normal-cover.jpg,
        // -cover.png. Once one exists, the later checks test that same file and keep it. If none
        // exist, -normal-cover.png is used without checking that it exists.
        coverPath = bookPath.substring(0, bookPath.length() - fileextensionLen) + "-original-cover.jpg";

        File originalCoverFile = new File(coverPath);
        if (!originalCoverFile.exists()) {
            coverPath = bookPath.substring(0, bookPath.length() - fileextensionLen) + "-cover.jpg";
        }
        File coverJpgFile = new File(coverPath);
        if (!coverJpgFile.exists()) {
            coverPath = bookPath.substring(0, bookPath.length() - fileextensionLen) + "-normal-cover.jpg";
        }
        File normalCoverJpgFile = new File(coverPath);
        if (!normalCoverJpgFile.exists()) {
            coverPath = bookPath.substring(0, bookPath.length() - fileextensionLen) + "-cover.png";
        }
        File coverPngFile = new File(coverPath);
        if (!coverPngFile.exists()) {
            coverPath = bookPath.substring(0, bookPath.length() - fileextensionLen) + "-normal-cover.png";
        }

        // The prefix is added only after the cover search, which needs plain file paths.
        bookPath = "file://" + bookPath;
        Log.d(this, "beagle setBookAndCoverPath:" + bookPath + ":" + coverPath);
        return true;
    }

    private void showBeagleCapacityFullInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.beagleCapacityFullInfoDialogTitle));
        builder.setMessage(getString(R.string.beagleCapacityFullInfoDialogText));
        // Canceling also closes the connecting dialog, which connectAndDoAction left open, and
        // tells the user the send was cancelled.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConnectingDialog.dismiss();
                message = String.format(getResources().getString(R.string.beagle_service_sending_cancel),
                        selectedDocument.getTitle());
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setPositiveButton(R.string.beagleCapacityFullInfoDialogButtonChooseBook, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                alertDialog.dismiss();
                showBeagleChooseBooksToDeleteDialog(selectedDocument);
            }
        });
        builder.setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calling cancel triggers the cancel listener above, so this button also shows the
                // cancelled toast.
                alertDialog.cancel();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showBeagleConfirmDeleteBookDialog() {

        String message = String.format(
                getResources().getString(R.string.beagleDeleteBookDialog), selectedDocument.getTitle());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.beagleDeleteBookDialogTitle));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.beagleDeleteBookDialogButtonRemove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // CHOSEN_ACTION is already the delete action, so once the device is connected
                // connectAndDoAction calls doAction without retrieving device info.
                connectAndDoAction();
            }
        });
        builder.setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.cancel();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showBeagleChooseBooksToDeleteDialog(final Document document) {

        Log.d(this, "beagle showBeagleChooseBooksToDeleteDialog");

        // Number of books the user must free, plus one for the incoming book. For example, a
        // capacity of 10 with 10 in use gives 1, and with 11 in use gives 2.
        final int numberOfBooksToDelete = Math.abs(mBeagleMaxBooksNo - mBeagleCurrentBooksNo) + 1;

        final ArrayList<String> list = new ArrayList<String>(mBeagleBooksList.size());
        for (Object bookEntry : mBeagleBooksList) {
            // Entries without a title get this label. An author, when present, is appended after "
            // - ".
            String item = "Preinstalled book"; // Default for preinstalled books
            @SuppressWarnings("unchecked")
            Map<String, Object> book = (Map<String, Object>) bookEntry;
            if (book.get("BOOK_TITLE") != null) {
                item = book.get("BOOK_TITLE").toString();
            }
            if (book.get("BOOK_AUTHOR") != null) {
                item += " - " + book.get("BOOK_AUTHOR");
            }
            list.add(item);
        }
        final CharSequence[] items = list.toArray(new CharSequence[mBeagleBooksList.size()]);
        final boolean[] stateSelectedItems = new boolean[mBeagleBooksList.size()];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.beagleDeleteBookDialogTitle));
        builder.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mConnectingDialog.dismiss();
                message = String.format(getResources().getString(R.string.beagle_service_sending_cancel),
                        document.getTitle());
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        }).setMultiChoiceItems(items, stateSelectedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The count is redone over all items on each toggle. Unchecking below the needed
                // number disables the remove button again.
                stateSelectedItems[which] = isChecked;

                boolean neededNumberOfBooksChecked = false;

                int count = 0;
                for (boolean stateSelectedItem : stateSelectedItems) {
                    if (stateSelectedItem) {
                        count++;
                    }
                    if (count >= numberOfBooksToDelete) {
                        neededNumberOfBooksChecked = true;
                    }
                }

                if (!neededNumberOfBooksChecked) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        }).setPositiveButton(R.string.beagleDeleteBookDialogButtonRemove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Indices of the checked items map onto mBeagleBooksList, so the ids sent follow
                // the device list order.
                ArrayList<String> booksArrayToDelete = new ArrayList<String>();
                for (int i = 0; i < stateSelectedItems.length; i++) {
                    if (stateSelectedItems[i]) {
                        booksArrayToDelete.add(((Map<String, Object>) mBeagleBooksList.get(i)).get("BOOK_ID").toString());
                    }
                }
                String[] stockArr = new String[booksArrayToDelete.size()];
                String[] booksArray = booksArrayToDelete.toArray(stockArr);
                if (booksArray.length > 0) {
                    try {
                        initBeagleWithDrmAndFonts();
                        int fontSize = BeagleSettings.getInstance(getActivity())
                                .getBeagleEPUBFontSize();
                        if (document.getFormat() == Document.Format.PDF) {
                            fontSize = BeagleSettings.getInstance(getActivity())
                                    .getBeaglePDFFontSize();
                        }
                        mIBeagleService.startBookReplacementTransfer(mBeagleServiceListener,
                                booksArray, selectedDocumentIDToHex, document.getTitle(),
                                document.getAuthor(), coverPath, bookPath,
                                BeagleSettings.getInstance(getActivity()).getBeagleCSSMediaType(),
                                fontSize);
                    } catch (RemoteException e) {
                        Log.e(this, "can't replace book", e);
                    }
                }
            }
        }).setNegativeButton(R.string.buttonLabelCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });

        alertDialog = builder.create();
        if (!alertDialog.isShowing()) {
            alertDialog.show();
            // Dialog buttons exist only after show, so the remove button is disabled here until
            // enough books are checked.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Removes the listener, and disconnects the device only when it is connected and not
     * transferring, so a running transfer is left to the started service. Then it unbinds if a
     * connection was ever established. The catch covers unbindService failing when the service is
     * already gone. The connection object is always set to null, so onResume must create a new
     * one.
     */
    void unbindBeagleService() {
        Log.d(this, "beagle unbindBeagleService");
        if (mBeagleIsEnabled) {
            try {
                if (mIBeagleService != null) {
                    mIBeagleService.removeListener();
                    if (!mIBeagleService.isTransferring() && mIBeagleService.isConnected()) {
                        mIBeagleService.disconnect(mBeagleServiceListener);
                    }
                    mIBeagleService = null;
                }
            } catch (RemoteException e) {
                Log.e(this, "beagle Remote expception on isConnected/disconnect", e);
            }
            if (mBeagleIsBound) {
                try {
                    getActivity().unbindService(mBeagleServiceConnection);
                    Log.d(this, "Beagle service unbound!");
                } catch (Exception e) {
                    Log.w("Beagle service could not be unbound, it was already dead");
                }
            }
            mBeagleServiceConnection = null;
            mBeagleIsBound = false;
        }
    }

    void bindBeagleService() {
        Log.d(this, "beagle bindBeagleService");
        Intent intent = new Intent("com.brilatec.android.beagle.service.action.BEAGLE_SERVICE");
        intent.setPackage(getActivity().getPackageName());
        // Binding is asynchronous, and mIBeagleService is set later in onServiceConnected.
        getActivity().bindService(intent, mBeagleServiceConnection, Context.BIND_AUTO_CREATE);
        // This arms the timer only if the interface is already set and connected. On a first bind
        // it is still null, so no timer starts.
        scheduleDisconnectTask();
        Log.d(this, "Beagle remote service bound!");
    }

    /**
     * Shows the missing-pairing dialog once while a partnered device is unpaired. The flag is
     * cleared whenever the device is paired or not partnered, so a later loss of pairing shows the
     * dialog again. The caller must have set mIBeagleService.
     */
    private void checkUnpairedBeagle() {
        try {
            BeagleSettings settings = BeagleSettings.getInstance(appContext);
            if (settings.isBeaglePartnered() && !mIBeagleService.isBeaglePaired()) {
                if (!settings.hasBeagleWasUnpairedDialogBeenShown()) {
                    settings.setBeagleWasUnpairedDialogAsShown(true);
                    mCommonDialogs.showMissingPairedBeagleDialog();
                }
            } else {
                settings.setBeagleWasUnpairedDialogAsShown(false);
            }
        } catch (RemoteException e) {
            Log.e(this, "method isBeaglePaired failed", e);
        }
    }

    private void scheduleDisconnectTask() {
        // Cancelling first means at most one disconnect timer exists.
        cancelDisconnectTask();

        try {
            if (mIBeagleService == null) return;
            // If the connection check throws, the method still goes on and schedules the task.
            if (!mIBeagleService.isConnected()) return;
        } catch (RemoteException e) {
            Log.e(this, "BeagleService isConnected method failed", e);
        }

        mDisconnectTimer = new Timer();

        Date now = new Date();
        long millis = now.getTime();
        // The disconnect fires 60 * 1000 = 60000 ms after scheduling.
        Date when = new Date(millis + 60 * 1000);

        DisconnectTask disconnectTask = new DisconnectTask();

        try {
            mDisconnectTimer.schedule(disconnectTask, when);

            Log.d(this, "beagle scheduleDisconnectTask");
        } catch (Exception e) {
            Log.e(this, "beagle can not schedule disconnect task", e);
        }
        Log.d(this, "beagle scheduleDisconnectTask done!");
    }

    private void cancelDisconnectTask() {
        Log.d(this, "beagle cancelDisconnectTask");

        // A cancelled Timer accepts no new tasks, so the reference is dropped and
        // scheduleDisconnectTask makes a new one.
        if (mDisconnectTimer != null) {
            mDisconnectTimer.cancel();
            mDisconnectTimer.purge();
            mDisconnectTimer = null;
        }
    }

    void createConnectingBeagleDialog() {

        mConnectingDialog = new ProgressDialog(getActivity());
        mConnectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mConnectingDialog.setMessage(getResources().getString(R.string.connectingDialogText));
        // Not cancelable, so it closes only through the callbacks and error paths that dismiss it.
        mConnectingDialog.setCancelable(false);
        mConnectingDialog.show();
    }

    /**
     * Bind to Beagle and do the operations requested (Add/Delete/Resume/Continue
     * book transfers)
     **/
    void connectAndDoAction() {

        // The steps are: show the connecting dialog, then refuse if a transfer is running, then
        // resolve the book and cover paths. Next it binds if unbound, or connects if disconnected,
        // and onBeagleConnectedUI then calls doAction. If already connected, transfers first
        // request info, and onInfoRetrievedUI calls doAction. Stop and delete run doAction at
        // once. Delete also needs a cached file because the path step comes first.
        final Runnable initializeBeagleAction = new Runnable() {
            @Override
            public void run() {
                createConnectingBeagleDialog();
                try {
                    if (mIBeagleService != null && mIBeagleService.isTransferring()) {
                        mConnectingDialog.cancel();
                        mCommonDialogs.showTransmissionInProgressDialog();
                    } else if (!setBookAndCoverPath()) {
                        if (mConnectingDialog != null) {
                            mConnectingDialog.dismiss();
                        }
                        ToastHelper.showErrorToast(getActivity(), getString(R.string.messageCannotReadDocument));
                    } else {
                        if (mIBeagleService == null) {
                            mConnectingDialog.dismiss();
                            // After a bind the action does not continue by itself. The user
                            // retries through the retry action stored below.
                            bindBeagleService();
                        } else if (!mIBeagleService.isConnected()) {
                            mIBeagleService.connect(mBeagleServiceListener);
                        } else if (CHOSEN_ACTION == MENU_SEND_BEAGLE || CHOSEN_ACTION == MENU_RESEND_BEAGLE ||
                                CHOSEN_ACTION == MENU_CONTINUE_SEND_BEAGLE) {
                            mIBeagleService.retrieveInfo(mBeagleServiceListener);
                        } else {
                            doAction();
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(this, "can't initialize beagle", e);
                }
            }
        };

        // lets the user retry the connection
        mBeagleServiceListener.setTryAgainAction(initializeBeagleAction);

        initializeBeagleAction.run();
    }

    /**
     * Before a DRM document is sent, it is opened in the background with the current device
     * fingerprint and DRM credentials. An IllegalArgumentException from the renderer counts as an
     * activation mismatch and shows an error. On success connectAndDoAction runs. The host's
     * loading dialog covers the check.
     */
    private void checkActivationID() {
        new TxtrBaseAsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((TxtrActivity)getActivity()).showLoadingDialog();
            }

            @Override
            protected Boolean performTaskInBackground(Void... arg0) throws IOException {

                boolean isSameActivationID = true;
                File file = localService.getCachedFileForDocument((LocalDocument) selectedDocument);

                DRMManagerImpl m_drmManagerImpl = new DRMManagerImpl(getActivity());
                String fingerprint = FingerPrintUtil.getFingerPrint(getActivity(), TxtrApplication.ADOBE_PREFERENCES, "drm_device_id");
                String userId = drmService.getCurrentUserKey();
                String activation = drmService.getCurrentActivationData();
				
				try {
				   // EPUB documents go to the EPUB renderer and every other format to the PDF
				   // renderer.
				   if (selectedDocument.getFormat().equals(Document.Format.EPUB)) {
        		      RendererFactory.init(new File(getActivity().getCacheDir(), file.getName()), DrmServiceImpl.getResourceDir(getActivity()));
        		      RendererFactory.getNewEPUBRendererForProtectedDocument(file, 100d, 100d, activation, fingerprint, userId, m_drmManagerImpl);
        		   }
        		   else {
        		      RendererFactory.init(new File(getActivity().getCacheDir(), file.getName()), DrmServiceImpl.getResourceDir(getActivity()));
        		      RendererFactory.getNewPDFRendererForProtectedDocument(file, 100d, 100d, activation, fingerprint, userId, m_drmManagerImpl);
        		   }
				}
				catch (IllegalArgumentException e) {
					Log.e(this, "", e);
					isSameActivationID = false;
				}
                return isSameActivationID;
            }

            @Override
            protected void continueOnPostExecute(Boolean isSameActivationID) {
                ((TxtrActivity)getActivity()).dismissLoadingDialog();
                if (isSameActivationID){
                    connectAndDoAction();
                } else {
					ToastHelper.showErrorToast(getActivity(), getString(R.string.messageOtherDRMID));
				}
            }
        }.execute();
    }

    /**
     * Runs on the Timer's background thread and drops the device link only if it is still
     * connected.
     */
    private class DisconnectTask extends TimerTask {

        @Override
        public void run() {
            Log.d(this, "DisconnectTask: Beagle disconnecting...");
            try {

                if (mIBeagleService != null && mIBeagleService.isConnected()) {
                    mIBeagleService.disconnect(mBeagleServiceListener);
                } else {
                    Log.d(this, "DisconnectTask: Beagle was not connected.");
                }
            } catch (RemoteException e) {
                Log.e(this, "DisconnectTask: Can't disconnect from Beagle.", e);
            }

        }
    }

    /**
     * Each handler stores the action, document and hex id before doing anything else, because
     * every later step reads these fields. Send, resend and continue are validated, and DRM
     * documents go through checkActivationID. Stop runs doAction at once, and delete asks for
     * confirmation first.
     */
    private class ContextMenuBeagleActionListener implements TxtrDocumentShelfAdapter.OnContextMenuBeagleActionListener {

        @Override
        public void onSendToBeagle(LocalDocument localDocument) {
            CHOSEN_ACTION = MENU_SEND_BEAGLE;
            selectedDocument = localDocument;
            selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(
                    selectedDocument.getDocumentID());
            if (validateDocumentBeforeSendingToBeagle(localDocument)) {
                if (localDocument.isDRM()) {
                    checkActivationID();
                } else {
                    connectAndDoAction();
                }
            }
        }

        @Override
        public void onResendToBeagle(LocalDocument localDocument) {
            CHOSEN_ACTION = MENU_RESEND_BEAGLE;
            selectedDocument = localDocument;
            selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(
                    selectedDocument.getDocumentID());
            if (validateDocumentBeforeSendingToBeagle(localDocument)) {
                if (localDocument.isDRM()) {
                    checkActivationID();
                } else {
                    connectAndDoAction();
                }
            }
        }

        @Override
        public void onContinueSendToBeagle(LocalDocument localDocument) {
            CHOSEN_ACTION = MENU_CONTINUE_SEND_BEAGLE;
            selectedDocument = localDocument;
            selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(
                    selectedDocument.getDocumentID());
            if (validateDocumentBeforeSendingToBeagle(localDocument)) {
                if (localDocument.isDRM()) {
                    checkActivationID();
                } else {
                    connectAndDoAction();
                }
            }
        }

        @Override
        public void onStopSendToBeagle(LocalDocument localDocument) {
            selectedDocument = localDocument;
            selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(
                    selectedDocument.getDocumentID());
            CHOSEN_ACTION = MENU_STOP_SEND_BEAGLE;
            // Stop does not go through connectAndDoAction, so it needs a bound service interface.
            doAction();
        }

        @Override
        public void onDeleteBookFromBeagle(LocalDocument localDocument) {
            selectedDocument = localDocument;
            selectedDocumentIDToHex = BeagleUtils.convertReaktorDocIdToBeagleBookId(
                    selectedDocument.getDocumentID());
            CHOSEN_ACTION = MENU_DELETE_BOOK_BEAGLE;
            showBeagleConfirmDeleteBookDialog();
        }

        /*
         * Shows an error if the document has no ID or is DRM protected on a non-activated
         * device; returns whether the document may be sent.
         */
        private boolean validateDocumentBeforeSendingToBeagle(LocalDocument localDocument) {
            if (localDocument.getDocumentID() == null) {
                ToastHelper.showErrorToast(
                        getActivity(),
                        "Cannot see information about a document loaded from Adobe Digital Editions.");
                return false;
            } else if (!drmService.isDeviceActivated() && localDocument.isDRM()) {
                DialogFactory.createDRMDialog(
                        (TxtrActivity) getActivity(), userService.isVendorIdEnabled());
                return false;
            }
            return true;
        }
    }

    /**
     * Receives the service results and turns them into UI updates, dialogs and the next step of
     * the pending action. It reads and writes the fragment's shared Beagle fields.
     */
    public class LibraryShelfBeagleServiceListener extends BeagleDefaultServiceListener {

        public LibraryShelfBeagleServiceListener(TxtrActivity activity, IBeagleService service) {
            super(activity, service);
            Log.d(this, "beagle LibraryShelfBeagleServiceListener ctor");
        }

        @Override
        public void onBeagleFound(String bdaddr, String pid) throws RemoteException {

            Log.d(this, "beagle onBeagleFound");
            // Stores the found device's address, id and pairing time. onBeagleDisconnectedUI and
            // onServiceConnected pass the address and id back to the service.
            BeagleSettings.getInstance(
                    TxtrLibraryShelfFragment.this.getActivity().getApplicationContext()).setBeaggleAddress(
                    bdaddr);
            BeagleSettings.getInstance(
                    TxtrLibraryShelfFragment.this.getActivity().getApplicationContext()).setBeaggleId(pid);
            BeagleSettings.getInstance(getActivity().getApplicationContext()).setBeagglePairingTime(
                    System.currentTimeMillis());
        }

        @Override
        public void onInfoRetrievedUI(Map info, Map memory, List books) {

            Log.d(this, "beagle onInfoRetrievedUI");
            // Throws NumberFormatException if "BOOKS_USE" is not numeric. The count and list must
            // be set before doAction, since sendToBeagle depends on both.
            mBeagleCurrentBooksNo = Integer.parseInt(memory.get("BOOKS_USE").toString());
            mBeagleBooksList = books;
            doAction();
        }

        @Override
        public void onBeagleConnectedUI(Map info, Map memory, List books) {

            Log.d(this, "beagle onBeagleConnectedUI");
            mBeagleCurrentBooksNo = Integer.parseInt(memory.get("BOOKS_USE").toString());
            mBeagleBooksList = books;

            // The Handler is tied to the calling thread's looper. The runnable polls isBusy every
            // 100 ms and runs doAction only once the service is idle.
            final Handler handler = new Handler();
            final Runnable dismissRetryDialogRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        if (mIBeagleService.isBusy()) {
                            handler.postDelayed(this, 100);
                            Log.d(this, "onBeagleConnectedUI(): service busy - postDelayed dismissRetryDialogRunnable");
                        } else {
                            mBeagleServiceListener.dismissRetryDialog();
                            doAction();
                        }
                    } catch (RemoteException e) {
                        mBeagleServiceListener.dismissRetryDialog();
                        Log.e(this, "onBeagleConnectedUI(): service busy check failed", e);
                    }
                }
            };
            dismissRetryDialogRunnable.run();
            // Runs right after the first poll, not after doAction. It rebuilds the adapter so the
            // Beagle menu options see the bound service.
            createShelfAdapter();
        }

        @Override
        public void onBookTransferStartedUI(String id, String title, String author) {
            mConnectingDialog.dismiss();
            Log.d(this, "beagle onBookTransferStartedUI");

            // The toast uses the selected document's title, not the title passed to the callback.
            message = String.format(
                    getResources().getString(R.string.beagleTransferOnGoingMessage),
                    selectedDocument.getTitle());
            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBookTransferFinishedUI(boolean completed, String id, String title, String author) {
            Log.d(this, "beagle onBookTransferFinishedUI");
            if (completed) {
                message = String.format(
                        getResources().getString(R.string.beagleSuccesfullySentMessage), title);
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                int msgId = R.string.beaglePartiallySentMessage;
                // The flag set by stopSendToBeagle tells a user stop from an interrupted transfer.
                // It is reset only in this branch.
                if (mStopTransferRequested) {
                    msgId = R.string.beagle_service_sending_cancelled;
                }
                message = String.format(getResources().getString(msgId), title);
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                mStopTransferRequested = false;
            }

            // Once the transfer ends, the link is dropped after a minute unless another action
            // cancels the timer.
            scheduleDisconnectTask();
        }

        @Override
        public void onBookDeletedUI(boolean successful, String id, String title) {
            Log.d(this, "beagle onBookDeletedUI");
            mConnectingDialog.dismiss();
            if (successful) {
                message = String.format(getResources().getString(R.string.beagleDeleteBookCompleted),
                        title);
            } else {
                message = getResources().getString(R.string.beagleDeleteBookError);
            }
            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBeagleDissociated() throws RemoteException {
            Log.d(this, "beagle onBeagleDissociated");
            super.onBeagleDissociated();
            // Once the device is dissociated, the fragment also releases the service.
            unbindBeagleService();
        }

        @Override
        public void onBeagleConnectionRetryUI() {
            mConnectingDialog.dismiss();
            super.onBeagleConnectionRetryUI();
        }

        @Override
        public void onErrorUI(String msg) {
            Log.d(this, "beagle onErrorUI");

            if (mConnectingDialog != null) {
                mConnectingDialog.dismiss();
            }

            // A null message or the literal text "null" skips the superclass error display.
            if (msg != null && !msg.equalsIgnoreCase("null")) {
                super.onErrorUI(msg);
            }

            // On a read error the whole binding is rebuilt. A new connection object is needed
            // because unbindBeagleService set the old one to null.
            if (msg != null && msg.equalsIgnoreCase("Read error")) {
                unbindBeagleService();
                mBeagleServiceConnection = new BeagleServiceConnection();
                bindBeagleService();
            }
        }

        @Override
        public void onBeagleDisconnectedUI() {
            super.onBeagleDisconnectedUI();
            Log.d(this, "beagle onBeagleDisconnectedUI");

            BeagleSettings bs;
            bs = BeagleSettings.getInstance(getActivity());
            // Passes the stored address and id to the service again so the next connect targets
            // the partnered device.
            if (bs.isBeaglePartnered() && mIBeagleService != null) {
                Log.d(this, "beagle Set Beagle address and id: addr=" + bs.getBeaggleAddress() +
                        " id=" + bs.getBeaggleId());
                try {
                    mIBeagleService.setBeagle(bs.getBeaggleAddress(), bs.getBeaggleId());
                } catch (RemoteException e) {
                    Log.e(this, "Error: Could not set Beagle address and id!", e);
                }
            }
        }

        @Override
        public void onBookTransferProgressShowFontSizeDialogUI() {
            // The tip is shown while Beagle is enabled and until it is confirmed. Only the OK
            // button marks it shown, so closing it another way lets it appear again.
            if (mBeagleIsEnabled && !BeagleSettings.getInstance(appContext)
                    .hasChangeFontPreferenceTipBeenShown()) {
                Log.d(this, "Beagle onBookTransferProgressShowFontSizeDialogUI");

                String title = getResources().getString(
                        R.string.LibraryActivity_SendToBeagleFontSizeDialogTitle);
                message = getResources().getString(R.string.LibraryActivity_SendToBeagleFontSizeDialogText);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.buttonLabelOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BeagleSettings.getInstance(appContext).setChangeFontPreferenceTipAsShown(
                                true);
                        alertDialog.cancel();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    private final SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener() {

        // Returning true marks the submit as handled by this listener.
        @Override
        public boolean onQueryTextSubmit(String s){

            searchTerm = s;
            loadDocuments(false);

            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {

            // An empty query clears the search term so the reload is not filtered.
            if(s.length() == 0 || s.equals(""))
                searchTerm = null;
            else
                searchTerm = s;

            loadDocuments(false);

            // Returning false leaves the SearchView's default handling, such as suggestions, in
            // place.
            return false;
        }

    };

    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            mIsSearchViewFocused = hasFocus;
        }
    };

    private class BeagleDialogActionListener implements CommonBeagleDialogs.DialogActionListener {

        @Override
        public void onGotoBluetoothSettings() {
            try {
                // The service opens the system Bluetooth pairing settings.
                mIBeagleService.showPairingBluetoothSettings();
            } catch (RemoteException e) {
                Log.e(this, "can't show system bluetooth settings", e);
            }
        }

        @Override
        public void onGotoResetBeagle() {
            Intent intent = new Intent();
            intent.setAction("com.brilatec.android.intent.action.SHOW_SETTINGS_BEAGLE_RESET");
            intent.setPackage(getActivity().getPackageName());
            // The extra asks the Beagle settings screen to open in reset mode. The host activity
            // starts it as a fragment.
            intent.putExtra("beagle.reset", true);
            ((TxtrActivity) getActivity()).startFragment(intent);
        }

    }

    private class BeagleServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the client-side interface of the
            // service from the raw IBinder object.
            mIBeagleService = IBeagleService.Stub.asInterface(service);
            // The bound flag is set only here, so an unbind before this point skips unbindService.
            mBeagleIsBound = true;
            Log.d(this, "Beagle remote service connected!");

            BeagleSettings bs;
            bs = BeagleSettings.getInstance(getActivity());
            try {
                // The pairing information is not changed while a transfer with the Beagle
                // is running; otherwise the stored Beagle address and id are set again.
                if (bs.isBeaglePartnered() && !mIBeagleService.isTransferring()) {
                    Log.d(this, "Set Beagle address and id: addr=" + bs.getBeaggleAddress() +
                            " id=" + bs.getBeaggleId());
                    mIBeagleService.setBeagle(bs.getBeaggleAddress(), bs.getBeaggleId());
                }
            } catch (RemoteException e) {
                Log.e(this, "Error: Could not set Beagle address and id!", e);
            }
            // The shelf may have been built before the service was bound.
            if (mShelfAdapter != null) {
                ((TxtrDocumentShelfAdapter) mShelfAdapter).setContextMenuBeagleOptionsEnabled(mBeagleIsEnabled
                        && bs.isBeaglePartnered());
            }

            // A new listener is made on each connection and registered with the service. The retry
            // action from connectAndDoAction is set on this object, so a listener from an earlier
            // connection does not carry it.
            mBeagleServiceListener = new LibraryShelfBeagleServiceListener((TxtrActivity) getActivity(), mIBeagleService);
            try {
                mIBeagleService.setListener(mBeagleServiceListener);
            } catch (RemoteException e) {
                Log.e(this, "onServiceConnected(): Failed setting the listener on the Beagle service", e);
            }

            // Needs mCommonDialogs, which onStart creates.
            checkUnpairedBeagle();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // If a remote call inside unbindBeagleService fails, it skips that method's own null
            // assignment, so the interface is cleared again below.
            unbindBeagleService();
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mIBeagleService = null;
            Log.d(this, "Beagle service was disconnected!");
        }
    }

}
