/*
 * Shows the details of one book and works out which single action (checkout, download, read,
 * recover or pre-order) it offers. onResume reads the document id and preview flag from the
 * launching intent. fetchData loads the document, compares it against the user's inbox, library
 * and deleted ids, and records the result in mActionButtonState and the pre-order flag.
 * continueOnReady then fills the views, loads the cover in the background and labels the action
 * button. Taps arrive through BookInfoUIActionListener and lead to checkout, free checkout,
 * download or the reader; those screens and login screens report back through onActivityResult and
 * onFragmentResult, which retry or close.
 */
package com.brilatec.android.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrAlertDialogFragment;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrBaseAsyncTask;
import com.brilatec.android.base.AppConfig;
import com.brilatec.android.base.BasicUtils;
import com.brilatec.android.library.ui.BookInfoUI;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.services.ConnectivityException;
import com.brilatec.android.settings.AppRatingSettings;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ClickableTextHelper;
import com.brilatec.android.utils.DocumentUtils;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.connector.Basket;
import com.brilatec.connector.StoreManager;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.connector.impl.TxtrException;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.IntentHelper;
import de.sellero.android.util.concurrency.OperationWithTimeout;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Activity for showing a single {@link Document} detail. Personalized for showing either {@link OnlineDocument} or
 * {@link LocalDocument} instances.
 */
@TargetApi(14)
public class BookInfoActivity extends TxtrActivity {
    /**
     * Catalog state compared with getCatalogDocumentState(). It selects the pre-order button in
     * fetchData, the pre-order check, and the availability line with the publication date in
     * continueOnReady.
     */
    private final static String PRE_RELEASE = "PRE_RELEASE";

    private static final String STORE_ACTIVITY_NAME = "StoreLandingPageActivity";

    /** Used for identifying this Activity in the logs. */
    private final static String TAG = BookInfoActivity.class.getSimpleName();
    /**
     * Request code for a full download started by launchDownload(false). On return, a document.id
     * in the result data replaces document with the local copy.
     */
    private static final int DOWNLOAD_DOCUMENT = 1;
    /**
     * Request code for a preview download started by launchDownload(true). On return, the local
     * service is reloaded and the reader is opened on the preview.
     */
    private static final int DOWNLOAD_PREVIEW = 2;

    /** Extra holding the document id when started from an external app. */
    public static final String EXTRA_EXTERNAL_APP_DOCUMENT_ID = "com.brilatec.android.intent.extra.DOCUMENTID";

    /** Extra holding the user nature when started from an external app. */
    public static final String EXTRA_EXTERNAL_APP_USER_NATURE = "com.brilatec.android.intent.extra.USERNATURE";

    /** Used for formatting prices to two decimal places. */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.00");

    /** No action available. */
    public static final int BUTTON_STATE_NONE = -1;

    /** Button label "Checkout". */
    public static final int BUTTON_STATE_CHECKOUT = 0;

    /** Button label "Recover Book". */
    public static final int BUTTON_STATE_RECOVER = 1;

    /** Button label "Download". */
    public static final int BUTTON_STATE_DOWNLOAD = 2;

    /** Button label "Read". */
    public static final int BUTTON_STATE_READ = 3;

    /** Button label "Pre-Order". */
    public static final int BUTTON_STATE_PREORDER = 4;

    /**
     * Request codes for screens started here. Values 3 to 7 differ from DOWNLOAD_DOCUMENT and
     * DOWNLOAD_PREVIEW (1 and 2), so the switch in onActivityResult can tell every result apart.
     */
    private static final int REQUEST_CODE_SHOW_CHECKOUT = 3;
    /**
     * Result code 2 from the table of contents closes this screen as well.
     */
    private static final int REQUEST_CODE_SHOW_TABLE_OF_CONTENTS = 4;
    /**
     * The bookmark list can report RESULT_HIGHLIGHT_DELETED, which is passed on as this activity's
     * result.
     */
    private static final int REQUEST_CODE_SHOW_BOOKMARKS = 5;
    /**
     * Used by showLoginChooserDialog when the button is not in download state, so a finished login
     * retries onActionCheckout.
     */
    private static final int REQUEST_CODE_PROCEED_CHECKOUT = 6;

    /**
     * Used by showLoginChooserDialog when the button shows download, so a finished login refreshes
     * loggedIn and retries the download.
     */
    private static final int REQUEST_CODE_DOWNLOAD = 7;

    /**
     * The internal state of the button.
     */
    private int mActionButtonState;
    /**
     * Button handling download, read and checkout commands.
     */
    private Button mActionButton;
    /**
     * Button for loading preview.
     */
    private Button mLoadPreviewButton;
    /**
     * Row that opens the table of contents. continueOnReady only shows it for LocalDocument
     * instances, which its click handler relies on when it casts document.
     */
    private View mTableOfContentsView;
    /**
     * Row that opens the bookmark list. It is hidden for online documents and shown when
     * DocumentUtils allows bookmarking or the document is local.
     */
    private View mBookmarksView;

    /**
     * Shows the price as FORMAT plus currency, for local previews and for online documents with a
     * price of 0 or more.
     */
    private TextView mBookPriceView;
    /**
     * The application object, stored in onCreate. It is used to clear the cached library list and
     * to check for a running inbox download.
     */
    protected TxtrApplication application;
    /**
     * Pre-order banner, made visible only for PRE_RELEASE documents.
     */
    private LinearLayout preorderBookLayout;
    /**
     * Block that links to the shop settings. It is shown only when the book is already
     * pre-ordered, and the action buttons are then hidden.
     */
    private LinearLayout checkPreorderBookLayout;
    private TextView preorderBook;
    private TextView viewPreorder;
    private Button button_viewPreorder;

    /**
     * The referred document.
     */
    protected Document document;

    /**
     * Id taken from the launching intent in onResume. It is used for loading, analytics, the
     * basket and the pre-order check; document.getDocumentID() can differ after fetchData swaps in
     * an inbox or library copy.
     */
    protected String documentId;

    /**
     * Whether the shown document is a preview.
     */
    private boolean isPreview;

    /**
     * User nature passed in when started from an external app.
     */
    private String userNature;

    /**
     * One listener instance. initUI hands it to BookInfoUI, and createBasketAndCheckDocument uses
     * it to show the store-changed dialog.
     */
    final private BookInfoUIActionListener mBookInfoUIListener = new BookInfoUIActionListener();

    /**
     * Flag to identify if our document is in the inbox yet but not downloaded. This means we can enable or not the download button.
     */

    private boolean mDocumentIsInInbox = false;
    /**
     * Flag to track user authentication state.
     */
    private boolean loggedIn;
    /**
     * True only when the document is PRE_RELEASE and its id is in the user's pre-ordered list, as
     * computed in fetchData.
     */
    private boolean mDocumentPreordered;
    /**
     * Set by createBasketAndCheckDocument and kept afterwards. Once it is non-null, the
     * free-download path no longer starts downloadFreeBook.
     */
    private Basket basket;

    /**
     * This activity, stored so that anonymous listeners and tasks can use it as a Context.
     */
    private Activity context;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // Must be set first, because later callbacks and logging use context.
        context = this;
        application = (TxtrApplication) getApplication();
        // First reading of the preview flag. onResume reads it again from the current intent each
        // time.
        isPreview = getIntent().getBooleanExtra("document.preview", false);
        final TxtrApplication app = (TxtrApplication) getApplication();

        // Earlier instances that the application tracks are finished before this one registers, so
        // one book detail screen stays open at a time.
        app.finishBookInfoActivities(); // Prevent multiple instances of this Activity
        app.addBookInfoActivity(this);
        // Default result for the caller. Later paths overwrite it with 2, RESULT_CANCELED or the
        // highlight-deleted code.
        setResult(Activity.RESULT_OK);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.bookinfoactivity);

        mActionButton = (Button) findViewById(R.id.button_Action);
        mLoadPreviewButton = (Button) findViewById(R.id.BookInfoActivity_buttonLoadPreview);
        mTableOfContentsView = findViewById(R.id.tableOfContents);
        mBookPriceView = (TextView) findViewById(R.id.bookPrice);
        mBookmarksView = findViewById(R.id.bookmarks);
        mTableOfContentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pV) {
                // A DRM book on a device that is not activated opens the table of contents only as
                // a preview; a full copy gets an error toast and nothing is started.
                if (document.isDRM() && !drmService.isDeviceActivated()) {
                    if (!isPreview) {
                        ToastHelper.showErrorToast(BookInfoActivity.this, getString(R.string.messageDeviceNotActivated));
                        return;
                    }
                }
                Intent tableOfContentsIntent = new Intent("com.brilatec.android.intent.action.SHOW_TABLE");
                // An ACTIVITY_BUNDLE the activity was started with is passed on unchanged.
                Bundle bundle = getIntent().getBundleExtra("ACTIVITY_BUNDLE");
                if (bundle != null) {
                    tableOfContentsIntent.putExtra("ACTIVITY_BUNDLE", bundle);
                }
                tableOfContentsIntent.putExtra("drm", document.isDRM());
                // The file URI comes from the local cache, so this needs document to be a
                // LocalDocument.
                Uri uri = Uri.fromFile(localService.getCachedFileForDocument((LocalDocument) document));
                tableOfContentsIntent.setData(uri);
                tableOfContentsIntent.putExtra("document.id", document.getDocumentID());
                tableOfContentsIntent.putExtra("document.preview", isPreview);
                // Restricting the implicit action to this package makes it resolve to this app's
                // own screen.
                tableOfContentsIntent.setPackage(getPackageName());
                startActivityForResult(tableOfContentsIntent, REQUEST_CODE_SHOW_TABLE_OF_CONTENTS);
            }
        });
        mBookmarksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pV) {
                Intent bookmarksIntent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKMARK_LIST");
                // The drm extra is only added when true; for other books the receiver sees no drm
                // extra.
                if (document.isDRM()) {
                    bookmarksIntent.putExtra("drm", true);
                }
                bookmarksIntent.putExtra("document.id", document.getDocumentID());
                bookmarksIntent.putExtra("document.preview", isPreview);
                bookmarksIntent.setPackage(getPackageName());
                startActivityForResult(bookmarksIntent, REQUEST_CODE_SHOW_BOOKMARKS);
            }
        });
        AppConfig config = ((TxtrApplication) getApplication()).getAppConfig();
        // With an external store enabled, the similar-books group is removed from the layout.
        if (config.isExternalStoreEnabled()) {
            findViewById(R.id.bookInfoSimilarGroup).setVisibility(View.GONE);
        }
        preorderBookLayout = (LinearLayout) findViewById(R.id.preorderBook);
        preorderBook = (TextView) findViewById(R.id.textView_preorderBook);
        checkPreorderBookLayout = (LinearLayout) findViewById(R.id.layout_checkPreorderBook);
        viewPreorder = (TextView) findViewById(R.id.textView_viewPreorderBook);
        button_viewPreorder = (Button) findViewById(R.id.button_viewPreorder);

        // Hook for subclasses, run after all views here have been looked up.
        initiateSearchClickEventListeners();

        // Content stays hidden until the document data has been shown
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // The content frame may be missing. If it is found, it stays invisible until
        // continueOnReady shows it again once a document is present.
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the BookInfoUI action area if the layout contains it. The widget then asks the
     * listener for mActionButtonState and sends taps back through it.
     */
    private void initUI() {
        final BookInfoUI bookinfo = ((BookInfoUI) findViewById(R.id.actionButtons));
        if (bookinfo != null) {
            bookinfo.init();
            bookinfo.setListener(mBookInfoUIListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home closes the screen. The call still passes to super so the base class sees the
        // item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hook that subclasses can override to attach search-related click listeners.
     */
    protected void initiateSearchClickEventListeners() {
    }
    
    @Override
    public void onResume() {
        Log.i(context, "onResume() ...");
        Intent bookInfoIntent = getIntent();
        if (bookInfoIntent != null) {
            // Any action other than SHOW_BOOKINFO counts as a launch from an external app, with id
            // and user nature taken from the EXTRA_EXTERNAL_APP_* extras. A null action falls to
            // the else branch and reads document.id.
            if (bookInfoIntent.getAction() != null && !bookInfoIntent.getAction().equals("com.brilatec.android.intent.action.SHOW_BOOKINFO")) {
                documentId = bookInfoIntent.getStringExtra(EXTRA_EXTERNAL_APP_DOCUMENT_ID);
                userNature = bookInfoIntent.getStringExtra(EXTRA_EXTERNAL_APP_USER_NATURE);
                Log.i(context, "Show book details was triggered from external app");
                Log.i(context, "documentId: " + documentId);
                Log.i(context, "userNature: " + userNature);
            } else {
                documentId = bookInfoIntent.getStringExtra("document.id");
                Log.i(context, "documentId: " + documentId);
            }
            // Refreshed on every resume from the current intent, not only in onCreate.
            isPreview = bookInfoIntent.getBooleanExtra("document.preview", false);
        }
        super.onResume();
        // The loading dialog only appears before the first document has been loaded.
        // continueOnReady dismisses it on that first pass.
        if (document == null) {
            showLoadingDialog();
        }
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);

        switch (pRequestCode) {
        case DOWNLOAD_DOCUMENT:
            // Result code 2 is passed up to the caller and this screen closes. Otherwise a
            // returned document.id, if present, replaces document with the local non-preview copy.
            if (pResultCode == 2) {
                setResult(2);
                finish();
            } else if (pData != null) {
                String docId = pData.getStringExtra("document.id");
                if (docId != null) {
                    document = localService.getDocumentById(docId, false);
                }
            }
            break;

        case DOWNLOAD_PREVIEW:
            // The local service is reloaded before the lookup so the preview just downloaded can
            // be found.
            localService.reload();
            if (pData != null) {
                // The returned id goes through getOriginalID and is then looked up with the
                // preview flag set.
                String docId = BasicUtils.getOriginalID(pData.getStringExtra("document.id"));
                if (docId != null) {
                    document = localService.getDocumentById(docId, true);

                    // Only a local result can be opened in the reader; a failed lookup leaves the
                    // screen as it is.
                    if (document instanceof LocalDocument) {
                        // If is a local document, I can launch the renderer
                        RendererLaunchUtil.launchRenderer(this, localService, (LocalDocument) document, null, null, ((TxtrApplication) getApplication())
                                .getPrivateCategory());
                    }
                }
            }
            break;

        case REQUEST_CODE_SHOW_CHECKOUT:
            // Result code 2 closes this screen with the same code; any other checkout outcome
            // calls reload().
            if (pResultCode == 2) {
                setResult(2);
                finish();
            } else {
                reload();
            }
            break;
        case REQUEST_CODE_SHOW_TABLE_OF_CONTENTS:
            if (pResultCode == 2) {
                setResult(2);
                finish();
            }
            break;
        case REQUEST_CODE_SHOW_BOOKMARKS:
            // Only the highlight-deleted code is passed on; other bookmark results leave the
            // activity result unchanged.
            if (pResultCode == RendererConstants.RESULT_HIGHLIGHT_DELETED) {
                setResult(RendererConstants.RESULT_HIGHLIGHT_DELETED);
            }
            break;
        
        case REQUEST_CODE_DOWNLOAD:
            // loggedIn is refreshed because downloadFreeBook checks this field, not the user
            // service. If the user still is not authenticated, onActionDownload opens the login
            // chooser again.
            loggedIn = userService.isAuthentified();
            onActionDownload();
            break;
        
        case REQUEST_CODE_PROCEED_CHECKOUT:
            // Retried after login. onActionCheckout checks authentication again and shows the
            // chooser if login did not happen.
            onActionCheckout();
            break;

        default:
            break;
        }
    }
    
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // Handles the same login retries for results delivered through a fragment rather than an
        // activity result. Other request codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_PROCEED_CHECKOUT:
                onActionCheckout();
                break;

            case REQUEST_CODE_DOWNLOAD:
                loggedIn = userService.isAuthentified();
                onActionDownload();
                break;
        }
    }


    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        // Skipped while resuming, so the document and button state from the first load are kept.
        if(!isResuming()){
            document = localService.getDocumentById(documentId, isPreview);
        // With no document the button state stays unchanged. The dialog dismissal and error toast
        // are posted through runOnUiThread.
        if (document == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastHelper.showErrorToast(BookInfoActivity.this, getString(R.string.messageUnableToContactServer));
                }
            });
        } else {
            // Stored for later use by downloadFreeBook.
            loggedIn = userService.isAuthentified();
            // Catalog id of the document as first loaded. Inbox and library items are matched on
            // their catalog id, even after document is replaced.
            String originalID = document.getDocumentID();
            // Empty when offline, so an offline user falls through to the price-based states
            // below.
            List<Document> docsFromInbox = getDocumentsFromInbox();
            Set<String> docsDeletedIdsLib = localService.getIdsOfDeletedDocuments();
            // Reset before each decision. NONE at the end means neither branch matched and the
            // button keeps its layout text.
            mActionButtonState = BUTTON_STATE_NONE;
            if (document instanceof OnlineDocument) {
                if (loggedIn) {
                    // Is downloadable?
                    boolean foundInInbox = false;
                    // An inbox match sets DOWNLOAD and replaces document with the inbox copy,
                    // whose own id is used by later checks.
                    for (Document docInbox : docsFromInbox) {
                        if (originalID.equals(docInbox.getCatalogDocumentID())) {
                            // ON INBOX: status = DOWNLOAD
                            mActionButtonState = BUTTON_STATE_DOWNLOAD;
                            document = docInbox;
                            foundInInbox = true;
                            break;
                        }
                    }

                    if (foundInInbox) {
                        // Is in library?
                        for (LocalDocument libDocument : this.documents) {
                            if (!originalID.equals(libDocument.getCatalogDocumentID())) {
                                continue;
                            }
                            // ON LIBRARY: status = READ
                            document = libDocument;
                            if (libDocument.isPreview()) {
                                mActionButtonState = BUTTON_STATE_CHECKOUT;
                            } else {
                                mActionButtonState = BUTTON_STATE_READ;
                            }
                            break;
                        }

                        // Is on library deleted?
                        for (String id : docsDeletedIdsLib) {
                            if (document.getDocumentID().equals(id)) {
                                mActionButtonState = BUTTON_STATE_RECOVER;
                                break;
                            }
                        }

                        // Set only on the inbox path. It sends onActionDownload to launchDownload
                        // instead of the free checkout.
                        mDocumentIsInInbox = true;
                    }
                }

                // Document isn't in the inbox
                if (mActionButtonState == BUTTON_STATE_NONE) {
                    if (PRE_RELEASE.equals(document.getCatalogDocumentState())) {
                        mActionButtonState = BUTTON_STATE_PREORDER;
                    } else if (document.getPrice() == 0) {
                        mActionButtonState = BUTTON_STATE_DOWNLOAD;
                    } else {
                        mActionButtonState = BUTTON_STATE_CHECKOUT;
                    }
                }
            } else if (document instanceof LocalDocument) {
                // Only for local-db documents
                if (((LocalDocument) document).isPreview()) {
                    mActionButtonState = BUTTON_STATE_CHECKOUT;
                } else {
                    mActionButtonState = BUTTON_STATE_READ;
                }
            }

            // Because && short-circuits, the network request in isDocumentPreordered only runs for
            // PRE_RELEASE documents.
            mDocumentPreordered = PRE_RELEASE.equals(document.getCatalogDocumentState()) && isDocumentPreordered();
            Log.d(context, "Document retrieved: " + document.getTitle());
        }
        }
    }
    
    @Override
    public void continueOnReady() {
        super.continueOnReady();
        // Binds the action widget on every pass, including resumes, so it reads the current button
        // state.
        initUI();
        // The analytics path uses documentId from the intent, not the id of a swapped-in copy.
        analyticsService.reportGeneralEvent("/document/" + documentId);
        if (isResuming()) {
            // The failure flag is cleared before the dialog is shown, so the DRM dialog appears
            // once per recorded failure. Views are not refilled on resume.
            if (((TxtrApplication) getApplication()).hasReadDrmProtectedBookFailed()) {
                ((TxtrApplication) getApplication()).setReadDrmProtectedBookFailed(false);
                DialogFactory.createDRMDialog(R.string.messageOtherDRMID, this, userService.isVendorIdEnabled());
            }
        } else {
            mActionButton.setEnabled(true);
            // document can be null because of unknown id for searched for document
            dismissLoadingDialog();
            // A null document still dismisses the loading dialog; it then shows only the error
            // toast, and the content stays invisible.
            if (document == null) {
                ToastHelper.showErrorToast(this, getString(R.string.messageUnableToContactServer));
            } else {

                // Marks the cover as a preview.
                if (isPreview) {
                    findViewById(R.id.bookinfoactivity_imageview_preview).setVisibility(View.VISIBLE);
                }

                // The placeholder is set on the UI thread first and the thumbnail is fetched in
                // the background. A null thumbnail leaves the placeholder in place.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected void onPreExecute() {
                        final Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.document_placeholder_plain);
                        ImageView bookImageView = (ImageView) findViewById(R.id.bookImage);
                        bookImageView.setImageBitmap(placeholderBitmap);
                    }

                    @Override
                    protected Bitmap doInBackground(final Void... args) {
                        final Bitmap thumb = thumbnailCacheService.retrieveThumbnail(context, localService, document, AppConfig.getCoverSize(context));
                        return thumb;
                    }

                    @Override
                    protected void onPostExecute(Bitmap thumb) {
                        if (thumb != null) {
                            ImageView bookImageView = (ImageView) findViewById(R.id.bookImage);
                            bookImageView.setImageBitmap(thumb);
                        }
                    }
                }.execute();

                TextView bookTitle = (TextView) findViewById(R.id.bookTitle);
                bookTitle.setText(document.getTitle());

                TextView bookAuthor = (TextView) findViewById(R.id.bookAuthor);
                bookAuthor.setText(document.getAuthor());

                ProgressBar miniProgressBar = (ProgressBar) findViewById(R.id.miniProgressBarLibrary);
                // Hides the bar for online books, previews and unread copies, as worked out in
                // computeProgressBar.
                computeProgressBar(miniProgressBar, document);

                String docDescr = document.getDescription();

                // A null or empty description leaves the about view with its layout visibility.
                // Otherwise the HTML is turned into text first.
                if (docDescr != null && docDescr.length() > 0) {
                    docDescr = BasicUtils.createTextFromHtml(docDescr);
                    TextView aboutTextView = (TextView) findViewById(R.id.about);
                    aboutTextView.setVisibility(View.VISIBLE);
                    aboutTextView.setText(docDescr);
                }

                // Hook for subclasses to fill extra metadata views, called after title, author and
                // description are set.
                updateBookMetaDataViews();
                // Bookmarks can be shown for bookmarkable online documents as well; the online
                // branch below hides the row again.
                if (DocumentUtils.supportsBookmarking(document)) {
                    mBookmarksView.setVisibility(View.VISIBLE);
                }

                // Only enabled if document has PreOrder status
                if (document.getCatalogDocumentState() != null && document.getCatalogDocumentState().equals(PRE_RELEASE)) {
                    // The publication date uses the default locale's formatting with the
                    // dd/MM/yyyy pattern.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    String firstPublication = formatter.format(document.getPublicationDate());

                    // Bold pre-order label, followed by the availability text and the date in
                    // italics.
                    preorderBook.setText(Html.fromHtml("<b>" + context.getString(R.string.preorder) + "</b> <i>" + context.getString(R.string.bookAvailable)
                            + " " + firstPublication + "</i>"));

                    preorderBookLayout.setVisibility(View.VISIBLE);
                    
                    if (mDocumentPreordered) {
                        // The link opens the user settings page under the user nature's shop URL
                        // with ACTION_VIEW.
                        Runnable viewPreorderAction = new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = Uri.parse(userService.getUserNature().getShopUrl() + "/user/settings");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        };
                        
                        // Only the howToViewPreorder text becomes clickable. LinkMovementMethod is
                        // needed so that taps reach the span.
                        SpannableString tac = ClickableTextHelper.createClickableText(context.getString(R.string.howToViewPreorder),
                                viewPreorder.getCurrentTextColor(), viewPreorderAction);
                        viewPreorder.setText(tac);
                        viewPreorder.setMovementMethod(LinkMovementMethod.getInstance());

                        checkPreorderBookLayout.setVisibility(View.VISIBLE);
                        // For a book that is already pre-ordered, the whole action button area is
                        // hidden, so no second pre-order starts from here.
                        findViewById(R.id.actionButtonsLayout).setVisibility(View.GONE);
                    }
                }
                
                // NONE has no case, so the button keeps the text from the layout.
                switch (mActionButtonState) {
                case BUTTON_STATE_CHECKOUT:
                    mActionButton.setText(R.string.buttonLabelCheckout);
                    break;

                case BUTTON_STATE_DOWNLOAD:
                    mActionButton.setText(R.string.buttonLabelDownload);
                    break;

                case BUTTON_STATE_READ:
                    // fetchData sets READ only for LocalDocument instances, which makes this cast
                    // valid. A last-read date above 0 switches the label to continue reading.
                    if (((LocalDocument) document).getLastReadDate() > 0) {
                        mActionButton.setText(R.string.buttonLabelContinueReading);
                    } else {
                        mActionButton.setText(R.string.buttonLabelStartReading);
                    }
                    break;

                case BUTTON_STATE_RECOVER:
                    mActionButton.setText(R.string.DeletedBooksActivity_recoverBook);
                    break;

                case BUTTON_STATE_PREORDER:
                    mActionButton.setText(R.string.buttonLabelPreOrder);
                    break;
                }

                if (document instanceof LocalDocument) {
                    mTableOfContentsView.setVisibility(View.VISIBLE);
                    mBookmarksView.setVisibility(View.VISIBLE);
                    
                    // Setting bookmark icon at bookinfoactivity
                    if (getString(R.string.bookmarkicon_for_lastread).equals("false")) {
                        LocalDocument localDoc = (LocalDocument) document;

                        if (localDoc.hasUserBookmark()) {
                            findViewById(R.id.bookinfoactivity_imageview_bookmark).setVisibility(View.VISIBLE);
                        }
                    }                    

                    if (document instanceof LocalDocument) {

                        // A local preview shows its price and a continue-reading preview button;
                        // through onLoadPreview that button calls onActionRead.
                        if (((LocalDocument) document).isPreview()) {
                            mBookPriceView.setVisibility(View.VISIBLE);
                            // FORMAT pads to two decimals, so a price of 4.5 with currency EUR
                            // reads 4.50 EUR.
                            String price = FORMAT.format(document.getPrice()) + " " + document.getCurrency();

                            mBookPriceView.setText(price);

                            // Preview
                            mLoadPreviewButton.setVisibility(View.VISIBLE);
                            mLoadPreviewButton.setText(R.string.buttonLabelContinueReading);

                            Log.d(this, "Rating of this preview is         : " + document.getRating());
                            Log.d(this, "Number of ratings of this preview : " + document.getNumberOfRatings());
                        }
                    }
                } else if (document instanceof OnlineDocument) {
                    // Online documents have no cached file for the table of contents, so both rows
                    // are hidden.
                    mTableOfContentsView.setVisibility(View.GONE);
                    mBookmarksView.setVisibility(View.GONE);
                    // The preview button only appears for books that have a preview and cost more
                    // than 0.
                    if (((OnlineDocument) document).hasPreview()) {
                        if (document.getPrice() > 0) {
                            mLoadPreviewButton.setVisibility(View.VISIBLE);
                            mLoadPreviewButton.setText(R.string.BookInfoActivity_loadPreviewButtonText);
                        }
                    }

                    // A price of 0 is still shown, as 0.00; only a negative price keeps the view
                    // hidden.
                    if (document.getPrice() >= 0) {

                        String price = FORMAT.format(document.getPrice()) + " " + document.getCurrency();
                        mBookPriceView.setText(price);

                        Log.d(this, "Rating of this online document is: " + document.getRating());
                        Log.d(this, "Number of ratings of this online document is: " + document.getNumberOfRatings());
                        mBookPriceView.setVisibility(View.VISIBLE);
                    }
                }

                // Show the content now that the document data is in place
                final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                // Makes visible the content that onCreate hid, now that a document is present.
                if (rootView != null) {
                    rootView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Offers three login routes. Each screen is started with REQUEST_CODE_DOWNLOAD when the button
     * is in download state and REQUEST_CODE_PROCEED_CHECKOUT otherwise, so the result handlers
     * retry the matching action.
     */
    public void showLoginChooserDialog(Context ctx) {
        final CharSequence[] items = { getString(R.string.FirstTimeUseActivity_buttonFacebookLogIn),
                getString(R.string.FirstTimeUseActivity_buttonCreateAccount), getString(R.string.FirstTimeUseActivity_buttonLogIn) };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.messagePleaseLoginTitle).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface pDialog, final int pItem) {
                Intent intent;
                // Worked out when an item is tapped, so it uses the button state at that moment.
                int requestCode = mActionButtonState == BUTTON_STATE_DOWNLOAD ? REQUEST_CODE_DOWNLOAD : REQUEST_CODE_PROCEED_CHECKOUT;
                
                // Item indexes follow the order of items: 0 is Facebook login, 1 is create
                // account, 2 is login.
                switch (pItem) {
                case 0:
                    intent = new Intent("com.brilatec.android.intent.action.SHOW_FACEBOOK_LOGIN");
                    startActivityForResult(intent, requestCode);
                    break;
                case 1:
                    intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_CREATEACCOUNT");
                    intent.setPackage(context.getPackageName());
                    startActivityForResult(intent, requestCode);
                    break;
                case 2:
                    intent = new Intent("com.brilatec.android.intent.action.SHOW_SETTINGS_LOGIN");
                    intent.setPackage(context.getPackageName());
                    startActivityForResult(intent, requestCode);
                    break;
                default:
                    Log.e(TAG, "Error in LoginChooserDialog: default case reached");
                    break;
                }
            }
        });
        builder.show();
    }

    protected void updateBookMetaDataViews() {
        // Override if necessary.
    }

    /**
     * Reads a local copy, or downloads the full book when the document is not local.
     */
    private void onActionRead() {
        if (document instanceof LocalDocument) {
            // Check from where came this call in order to decide whether to restart the renderer or not
            if (getIntent().getBooleanExtra("from.renderer", false)) {
                finish();
            } else {
                // Only full DRM copies need an activated device; previews and non-DRM books open
                // directly.
                if (!((LocalDocument) document).isPreview() && !drmService.isDeviceActivated() && document.isDRM()) {
                    DialogFactory.createDRMDialog(this, userService.isVendorIdEnabled());
                } else {
                    RendererLaunchUtil.launchRenderer(this, localService, (LocalDocument) document, null, null, ((TxtrApplication) getApplication()).getPrivateCategory());
                }
            }
        } else {
            launchDownload(false);
        }
    }

    private void onActionCheckout() {
        // An external-app launch by a logged-in user whose user nature name differs from the
        // passed userNature shows an info dialog. The code below still runs.
        if (getIntent() != null && getIntent().getAction() != null) {
            if (!getIntent().getAction().equals("com.brilatec.android.intent.action.SHOW_BOOKINFO") && userService.isAuthentified()) {
                // if user nature on this shop is not same like user nature on the other store -> can't checkout
                if (!userService.getUserNature().getName().equals(userNature)) {
                    DialogFactory
                            .createSimpleInfoDialog(
                                    context,
                                    getString(R.string.BookInfoActivity_errorDialogTitleCheckout),
                                    getString(R.string.BookInfoActivity_errorDialogTextCheckoutUserLoggedInOnAnotherStore));

                }
            }

        }
        
        // Logged-out users get the login chooser; its result brings them back here through
        // REQUEST_CODE_PROCEED_CHECKOUT.
        if (!userService.isAuthentified()) {
            showLoginChooserDialog(context);
            return;
        }
        
        // createBasketAndCheckDocument shows its own error, so a false result just stops here.
        if (createBasketAndCheckDocument()) {
            Intent checkoutIntent = new Intent("com.brilatec.android.intent.action.SHOW_CHECKOUT");
            // For a preview, documentId goes through getOriginalID before it is sent to checkout.
            if (isPreview) {
                checkoutIntent.putExtra("document.id", BasicUtils.getOriginalID(documentId));
            } else {
                checkoutIntent.putExtra("document.id", documentId);
            }
            checkoutIntent.putExtra("document.preview", isPreview);
            checkoutIntent.setPackage(context.getPackageName());
            startActivityForResult(checkoutIntent, REQUEST_CODE_SHOW_CHECKOUT);
        }
    }

    /**
     * Free books not yet in the inbox go through the free checkout. Books already in the inbox, or
     * with a price, go to DownloadActivity.
     */
    private void onActionDownload() {
        if (!userService.isAuthentified()) {
            showLoginChooserDialog(context);
            return;
        }
        
        if (!mDocumentIsInInbox && document.getPrice() == 0) {
            // A DRM book on a device that is not activated clears the cached library list and
            // shows the activation dialog instead of downloading.
            if (!drmService.isDeviceActivated() && document.isDRM()) {
                application.setCachedLibraryDocuments(null);
                DialogFactory.createDRMDialog(this, userService.isVendorIdEnabled());
                return;
            }
            // Skip if an inbox download is already running
            if (!application.isInboxDownloadOnGoing()) {
                application.setCachedLibraryDocuments(null);
                // Only start the free checkout if no basket was created yet
                if (basket == null) {
                    downloadFreeBook();
                }
            }
        } else {
            launchDownload(false);
        }
    }

    /**
     * Uses the stored loggedIn flag; when it is false the method does nothing. On success it opens
     * DownloadActivity for the new document and finishes this screen.
     */
    private void downloadFreeBook() {
        if (loggedIn) {
            if (createBasketAndCheckDocument()) {
                new TxtrBaseAsyncTask<Void, Void, StoreManager.CheckoutResult>() {
                    @Override
                    protected void onPreExecute() {
                        showLoadingDialog();
                    }

                    @Override
                    protected StoreManager.CheckoutResult performTaskInBackground(Void... params) throws IOException {
                        // Offline, the task throws before contacting the store, and onError shows
                        // the need-internet toast.
                        if (!ConnectivityHelper.getInstance().isConnected(context)) {
                            throw new ConnectivityException();
                        }
                        // The checkout runs on the basket built just before by
                        // createBasketAndCheckDocument.
                        StoreManager.CheckoutResult result = storeService.checkoutBasketWithVoucher(basket);
                        // The server cache is invalidated and refilled before returning, so later
                        // inbox reads include the new purchase.
                        serverService.invalidateCache(false);
                        serverService.fillCache();
                        return result;
                    }

                    @Override
                    protected void continueOnPostExecute(StoreManager.CheckoutResult result) {
                        dismissLoadingDialog();
                        // A null result or a code other than SUCCESS closes the screen. Only
                        // success counts a bought book and opens the download.
                        if (result == null) {
                            finish();
                        } else if (result.resultCode != StoreManager.CheckoutResultCode.SUCCESS) {
                            ToastHelper.showErrorToast(context, "ERROR");
                            finish();
                        } else {
                            AppRatingSettings appRatingSettings = AppRatingSettings.getInstance(getApplicationContext());
        
                            // The bought-books counter only grows while the rating dialog is still
                            // due.
                            if (appRatingSettings.shouldAppRatingDialogBeShown()) { 
                                appRatingSettings.increaseNumberOfBoughtBooks();
                            }
                            application.setCachedLibraryDocuments(null);
                            Intent newIntent = new Intent(BookInfoActivity.this, DownloadActivity.class);
                            // DownloadActivity gets the id from the checkout result, not
                            // documentId.
                            newIntent.putExtra("document.id", result.newDocumentId);
                            newIntent.putExtra("document.preview", false);
                            startActivity(newIntent);
                            finish();
                        }
                    }

                    @Override
                    protected void onError() {
                        dismissLoadingDialog();
                        Exception exception = getError();
                        if (exception instanceof ConnectivityException) {
                            ToastHelper.showErrorToast(context, getString(R.string.messageNeedInternet));
                        } else if (exception instanceof IOException) {
                            ToastHelper.showErrorToast(context, getString(R.string.messageActionFailed));
                        }
                        finish();
                    }
                }.execute();
            }
        }
    }

    /**
     * Offline, only a toast is shown. Otherwise DownloadActivity gets the current document's id,
     * possibly that of a swapped-in copy; full downloads return under DOWNLOAD_DOCUMENT.
     */
    private void launchDownload(boolean pIsPreview) {
        if (!ConnectivityHelper.getInstance().isConnected(this)) {
            ToastHelper.showErrorToast(this, getString(R.string.messageNeedInternet));
        } else {
            Intent downloadActivity = IntentHelper.newIntentForClassName(this, DownloadActivity.class.getName());
            downloadActivity.putExtra("document.id", document.getDocumentID());
            downloadActivity.putExtra("document.preview", pIsPreview);
            if (!pIsPreview) {
                startActivityForResult(downloadActivity, DOWNLOAD_DOCUMENT);
            } else {
                // Preview downloads clear the cached library list and return under
                // DOWNLOAD_PREVIEW.
                application.setCachedLibraryDocuments(null);
                startActivityForResult(downloadActivity, DOWNLOAD_PREVIEW);
            }
        }
    }

    /**
     * Maps a two-letter code to its localized name from string resources. The map is rebuilt on
     * each call, and an unlisted code or null gives null; for example, de gives the
     * language_code_de string.
     */
    public String languageCodeToNameMapping(String enteredValue) {
        Map<String, String> languageMap = new HashMap<String, String>();

        languageMap.put("it", getString(R.string.language_code_it));
        languageMap.put("ja", getString(R.string.language_code_ja));
        languageMap.put("ru", getString(R.string.language_code_ru));
        languageMap.put("pl", getString(R.string.language_code_pl));
        languageMap.put("pt", getString(R.string.language_code_pt));
        languageMap.put("no", getString(R.string.language_code_no));
        languageMap.put("ro", getString(R.string.language_code_ro));
        languageMap.put("sk", getString(R.string.language_code_sk));
        languageMap.put("ba", getString(R.string.language_code_ba));
        languageMap.put("eu", getString(R.string.language_code_eu));
        languageMap.put("be", getString(R.string.language_code_be));
        languageMap.put("bs", getString(R.string.language_code_bs));
        languageMap.put("bg", getString(R.string.language_code_bg));
        languageMap.put("ca", getString(R.string.language_code_ca));
        languageMap.put("ce", getString(R.string.language_code_ce));
        languageMap.put("zh", getString(R.string.language_code_zh));
        languageMap.put("cv", getString(R.string.language_code_cv));
        languageMap.put("hr", getString(R.string.language_code_hr));
        languageMap.put("cs", getString(R.string.language_code_cs));
        languageMap.put("da", getString(R.string.language_code_da));
        languageMap.put("nl", getString(R.string.language_code_nl));
        languageMap.put("dz", getString(R.string.language_code_dz));
        languageMap.put("en", getString(R.string.language_code_en));
        languageMap.put("eo", getString(R.string.language_code_eo));
        languageMap.put("et", getString(R.string.language_code_et));
        languageMap.put("fo", getString(R.string.language_code_fo));
        languageMap.put("fi", getString(R.string.language_code_fi));
        languageMap.put("fr", getString(R.string.language_code_fr));
        languageMap.put("de", getString(R.string.language_code_de));
        languageMap.put("es", getString(R.string.language_code_es));

        // now take out the value for the key
        String value = languageMap.get(enteredValue);
        return value;
    }

    /**
     * Helper class for performing actions/using action buttons from within this Activity.
     */
    private class BookInfoUIActionListener implements BookInfoUI.UIActionListener {

        @Override
        public void onBuyBookDiferentStore() {
            // Reached from createBasketAndCheckDocument when the store rejects the document with
            // an ILLEGAL_ARGUMENT error code.
            showDiferentStoreDialog();
        }

        @Override
        public int onRetrieveActionButtonState() {
            // Lets the BookInfoUI widget read the state worked out in fetchData or changed by a
            // recover.
            return mActionButtonState;
        }

        @Override
        public void onActionCheckout() {
            if (getIntent() != null && getIntent().getAction() != null) {
                if (!getIntent().getAction().equals("com.brilatec.android.intent.action.SHOW_BOOKINFO") && userService.isAuthentified()) {
                    // if user nature on this shop is not same like user nature on the other store -> can't checkout
                    if (!userService.getUserNature().getName().equals(userNature)) {
                        DialogFactory.createSimpleInfoDialog(
                                        context,
                                        getString(R.string.BookInfoActivity_errorDialogTitleCheckout),
                                        getString(R.string.BookInfoActivity_errorDialogTextCheckoutUserLoggedInOnAnotherStore));

                    }
                }
            }
            if (!userService.isAuthentified()) {
                BookInfoActivity.this.showLoginChooserDialog(context);
                return;
            }

            if (createBasketAndCheckDocument()) {
                Intent checkoutIntent = new Intent("com.brilatec.android.intent.action.SHOW_CHECKOUT");
                if(isPreview){
                    checkoutIntent.putExtra("document.id", BasicUtils.getOriginalID(documentId));
                } else {
                    checkoutIntent.putExtra("document.id", documentId);
                }
                checkoutIntent.putExtra("document.preview", isPreview);
                checkoutIntent.setPackage(context.getPackageName());
                startActivityForResult(checkoutIntent, REQUEST_CODE_SHOW_CHECKOUT);
            }
        }

        @Override
        public void onRecoverBook() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    showLoadingDialog();
                }

                @Override
                protected Void doInBackground(final Void... pArgs) {
                    localService.undeleteDocument(document);
                    return null;
                }

                @Override
                protected void onPostExecute(final Void pArg) {
                    dismissLoadingDialog();
                    TxtrApplication app = (TxtrApplication) getApplication();
                    app.setDeletedBooksPresent(false);
                    app.setCachedLibraryDocuments(null);
                    mActionButtonState = BUTTON_STATE_DOWNLOAD;
                    mActionButton.setText(R.string.buttonLabelDownload);
                }
            }.execute();
        }

        @Override
        public void onActionDownload() {
            if (!userService.isAuthentified()) {
                BookInfoActivity.this.showLoginChooserDialog(context);
                return;
            }
            
            if (!mDocumentIsInInbox && document.getPrice() == 0) {
                if (!drmService.isDeviceActivated() && document.isDRM()) {
                    application.setCachedLibraryDocuments(null);
                    DialogFactory.createDRMDialog(BookInfoActivity.this, userService.isVendorIdEnabled());
                    return;
                }
                // Skip if an inbox download is already running
                if (!application.isInboxDownloadOnGoing()) {
                    application.setCachedLibraryDocuments(null);
                    // Only start the free checkout if no basket was created yet
                    if (basket == null) {
                        downloadFreeBook();
                    }
                }
            } else {
                if (!drmService.isDeviceActivated() && document.isDRM()) {
                    application.setCachedLibraryDocuments(null);
                    DialogFactory.createDRMDialog(BookInfoActivity.this, userService.isVendorIdEnabled());
                    return;
                }
                launchDownload(false);
            }
        }

        @Override
        public void onActionRead() {
            if (document instanceof LocalDocument) {
                // Check from where came this call in order to decide whether to restart the renderer or not
                if (getIntent().getBooleanExtra("from.renderer", false)) {
                    finish();
                } else {
                    if (!((LocalDocument) document).isPreview() && !drmService.isDeviceActivated() && document.isDRM()) {
                        DialogFactory.createDRMDialog(BookInfoActivity.this, userService.isVendorIdEnabled());
                    } else {
                        RendererLaunchUtil.launchRenderer(BookInfoActivity.this, localService, (LocalDocument) document, null, null, ((TxtrApplication) getApplication())
                                .getPrivateCategory());
                    }
                }
            } else {
                launchDownload(false);
            }
        }

        @Override
        public void onActionPreOrder() {
            onActionCheckout();
        }

        @Override
        public void onLoadPreview() {
            if (document instanceof LocalDocument) {
                onActionRead();
            } else {
                launchDownload(true);
            }
        }

    }

    /**
     * Only full local copies report progress; previews and online documents count as 0. A progress
     * of 0 hides the bar, and any other value, such as 37, is set and shown.
     */
    private void computeProgressBar(ProgressBar pProgressBar, Document pDocument) {
        int progress = 0;

        if (pDocument instanceof LocalDocument && !((LocalDocument) pDocument).isPreview()) {
            progress = ((LocalDocument) pDocument).getReadingProgress();
        }

        // Hide Progress-Bar for 0%
        if (progress == 0) {
            pProgressBar.setVisibility(View.GONE);
            return;
        }

        pProgressBar.setProgress(progress);
        pProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageView bookImageView = (ImageView) findViewById(R.id.bookImage);
        if (bookImageView != null) {
            // Release the memory for loaded images.
            Drawable drawable = bookImageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                bookImageView.setImageDrawable(null);
                if (bitmap != null) bitmap.recycle();
            }
        }
    }

    /**
     * Offline, returns an empty list without a server call. Otherwise the inbox fetch runs through
     * OperationWithTimeout with a limit of 45000; an IOException cause of the recorded exception
     * is rethrown, and any other failure returns what perform() gave.
     */
    protected List<Document> getDocumentsFromInbox() throws IOException {
        if (!ConnectivityHelper.getInstance().isConnected(this)) {
            return new ArrayList<Document>();
        } else {
            OperationWithTimeout<List<Document>> operation = new OperationWithTimeout<List<Document>>(new Callable<List<Document>>() {
                @Override
                public List<Document> call() throws Exception {
                    return serverService.getDocumentsFromInbox();
                }
            }, 45000);
            List<Document> docs = operation.perform();
            Throwable th = operation.getException();
            if (th != null && th.getCause() instanceof IOException) {
                throw (IOException) th.getCause();
            }
            return docs;
        }
    }

    /**
     * Undeletes the given document in the background, then resets the deleted-books flag, clears
     * the cached library list and sets the button to DOWNLOAD.
     */
    private void recoverBook(final Document doc) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected Void doInBackground(final Void... pArgs) {
                localService.undeleteDocument(doc);
                return null;
            }

            @Override
            protected void onPostExecute(final Void pArg) {
                dismissLoadingDialog();
                TxtrApplication app = (TxtrApplication) getApplication();
                app.setDeletedBooksPresent(false);
                app.setCachedLibraryDocuments(null);
                mActionButtonState = BUTTON_STATE_DOWNLOAD;
                mActionButton.setText(R.string.buttonLabelDownload);
            }
        }.execute();
    }

    /**
     * Builds a new basket holding documentId as a non-recurring purchase and returns true only if
     * all three steps succeed. basket is assigned before the add, so a failed add still leaves it
     * non-null.
     */
    private boolean createBasketAndCheckDocument() {
        boolean success = false;
        try {
            basket = storeService.getNewBasket();
            basket.addDocumentToBasket(documentId);
            basket.setIsPaymentRecurring(false);
            success = true;
        } catch (AuthenticationInvalidTxtrException e) {
            // Invalid authentication goes to the base activity's onError.
            onError(e);
        } catch (TxtrException e) {
            // Error codes are compared as strings. ILLEGAL_ARGUMENT opens the store-changed
            // dialog, and any other store error shows the fulfilment failure toast.
            if (e.getReaktorErrorCodeAsString().equals(TxtrException.ErrorCode.ILLEGAL_ARGUMENT_ERROR.toString())) {
                if (mBookInfoUIListener != null) {
                    mBookInfoUIListener.onBuyBookDiferentStore();
                }
            } else {
                ToastHelper.showErrorToast(context, getString(R.string.messageCheckout_FAILURE_FULFILLMENT_INDIVIDUAL_POSITION));
            }
        } catch (IOException e) {
            // I/O failures are logged and reported as the server being unreachable.
            Log.e(this, e.getMessage(), e);
            ToastHelper.showErrorToast(context, getString(R.string.messageUnableToContactServer));
        }
        return success;

    }

    /**
     * OK sets RESULT_CANCELED and closes the screen. The dialog is cancelable, so dismissing it
     * keeps the screen open.
     */
    private void showDiferentStoreDialog() {
        final TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(this);
        dialog.setTitle(getString(R.string.BookInfoActivity_EbookStoreChanged));
        dialog.setMessage(getString(R.string.BookInfoActivity_EbookStoreChanged_message));

        final DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface pDialog, int pWhich) {
                BookInfoActivity.this.setResult(Activity.RESULT_CANCELED);
                BookInfoActivity.this.finish();
            }
        };

        dialog.setPositiveButton(R.string.buttonLabelOk, okClick);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "DifferentStoreDialog");
    }

    /**
     * Called from fetchData for PRE_RELEASE documents. Each pre-ordered document's id is compared
     * with documentId; a null or empty list gives false, and an I/O error is logged and counts as
     * not pre-ordered.
     */
    private boolean isDocumentPreordered() {
        boolean preordered = false;
        try {
            List<Document> preorderedDocuments = storeService.getPreorderedDocumentsForUser();

            if (preorderedDocuments != null && preorderedDocuments.size() > 0) {
                for (int i = 0; i < preorderedDocuments.size(); i++) {
                    if (preorderedDocuments.get(i).getDocumentID().equals(documentId)) {
                        // Document is preordered
                        preordered = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            Log.d(context, "Error when fetching pre-ordered documents");
        }
        return preordered;
    }
    

}
