/*
 * Shows the user's book library as a grid that merges documents stored on the device with the
 * documents in the server inbox, and handles the read, info, delete, share, checkout and download
 * actions offered on each book. Loading starts in onStart or from a swipe refresh and runs through
 * AsyncDocumentLoader: doInBackground calls retrieveDocuments and deletedBooksExist, and
 * onPostExecute builds a new DocumentShelfAdapter, sorts it and attaches it to the grid. The
 * application object holds the state shared between screens: the cached library list, the
 * inbox-download flag and the deleted-books flag. Service fields come from the hosting
 * TxtrActivity and must be initialised before any loading runs.
 */
package com.brilatec.android.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrLibraryShelfFragment;
import com.brilatec.android.documents.DocumentShelfAdapter;
import com.brilatec.android.services.AnalyticsService;
import com.brilatec.android.services.DrmService;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ServerService;
import com.brilatec.android.services.UserService;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.generic.DefaultDocument;
import com.brilatec.entities.utils.Merge;
import com.brilatec.entities.utils.Sort;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.IntentHelper;
import de.sellero.android.util.concurrency.OperationWithTimeout;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import renderer.impl.RendererFactory;

/**
 * Fragment behind the library shelf grid; it registers itself as the swipe layout's refresh
 * listener, so a pull gesture runs forceReload.
 */
@TargetApi(14)
public class LibraryFragment extends Fragment  implements SwipeRefreshLayout.OnRefreshListener
{

    /**
     * Read together with EXTRA_COMMENCE_DOWNLOAD by updateViews from the activity's intent, so a
     * download can start as soon as the shelf is ready.
     */
    protected static final String EXTRA_COMMENCE_DOWNLOAD_DOCUMENT_ID = "commenceDownloadDocumentId";
    protected static final String EXTRA_COMMENCE_DOWNLOAD = "commenceDownload";

    /**
     * Log lines from this fragment are tagged with the simple name of LibraryActivity, not of this
     * class.
     */
    protected static final String TAG = LibraryActivity.class.getSimpleName();

    /**
     * Request code that onBookInfo passes to startActivityForResult for the book-info screen.
     */
    public static final int REQUEST_CODE_BOOK_INFO = 60659;
    /**
     * Request code that launchDownload passes to startActivityForResult for DownloadActivity.
     */
    protected static final int REQUEST_CODE_DOWNLOAD_BOOK = 52354;
    protected static final int REQUEST_CODE_LAUNCH_RENDERER = 61789;
    protected static final int REQUEST_CODE_DELETED_BOOKS = 61465;

    /**
     * Reassigned on the background thread by each loader run, then handed to the new adapter in
     * createShelfAdapter; onDeleteBook also removes entries from it.
     */
    protected List<Document> documents;
    /**
     * When this is null, filterDocsBySearchTerm keeps every document.
     */
    protected String searchTerm; // may be null if not set

    protected ServerService serverService;
    protected UserService userService;
    protected LocalService localService;
    protected AnalyticsService analyticsService;
    protected DrmService drmService;

    protected DocumentShelfAdapter mShelfAdapter;

    protected OnBookActionsListener mBookActionsListener;
    protected boolean mStopTransferRequested = false;

    /**
     * Lets the inner listener classes check whether this fragment is a TxtrLibraryShelfFragment.
     */
    protected final Fragment thisFragment = this;

    /**
     * Cleared and refilled with the inbox documents that were not deleted, on every uncached load
     * while connected, even if the inbox fetch failed.
     */
    protected List<Document> remoteDocuments = new ArrayList<Document>();

    protected TxtrApplication application;
    protected GridView mBookShelfView;
    /**
     * Set by updateLastReadBookmark and never cleared, so it keeps the last match when a later
     * scan finds nothing.
     */
    public String lastReadDocId = null;


    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * onPause cancels this with interruption and drops the reference.
     */
    protected Future<?> inboxDownloadCheck;


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs once the activity is attached; initServices needs the host to be a TxtrActivity,
        // and the cast fails otherwise.
        initServices();
    }

    /**
     * Copies the service references from the hosting activity. It is run again after configuration
     * changes and whenever continueOnReady or deletedBooksExist finds a service field still null.
     */
    public void initServices() {
        analyticsService = ((TxtrActivity) getActivity()).getAnalyticsService();
        userService = ((TxtrActivity) getActivity()).getUserService();
        serverService = ((TxtrActivity) getActivity()).getServerService();
        localService = ((TxtrActivity) getActivity()).getLocalService();
        drmService = ((TxtrActivity) getActivity()).getDrmService();
        application = (TxtrApplication) getActivity().getApplication();
    }

    /**
     * Clears the server cache and then the application's library cache, so retrieveDocuments takes
     * the full local-plus-inbox path, and then reloads with the refresh spinner shown.
     */
    protected void forceReload()
    {
        if (serverService != null)
            serverService.invalidateCache(false);
        application.setCachedLibraryDocuments(null);
        loadDocuments(true);
    }

    /**
     * Each call starts a fresh loader and overwrites the field, so onStop cancels only the most
     * recently started task.
     */
    protected void loadDocuments(boolean animate) {
        docLoaderTask = new AsyncDocumentLoader(animate);
        docLoaderTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View parentView = inflater.inflate(R.layout.library_activity, container, false);
        mBookShelfView = (GridView) parentView.findViewById(R.id.library_grid);
        mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeRefreshBookList);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.swiperefreshlayout_color_00, R.color.swiperefreshlayout_color_01, R.color.swiperefreshlayout_color_02, R.color.swiperefreshlayout_color_03);
        // Registers the host activity with the application each time the view is created.
        application.addLibraryActivity(getActivity());
        return parentView;
    }

    @Override
    public void onResume()
    {
    	// The loading dialog is shown only when there is no cached library list, since only then
    	// does the load touch disk and network; continueOnReady dismisses it.
    	if (application.getCachedLibraryDocuments() == null) {
    		((TxtrActivity) this.getActivity()).showLoadingDialog();
    	}
        super.onResume();
        application.finishReaderActivities();
        RendererFactory.returnCurrentRenderer();
        if (mShelfAdapter != null) {
        	mShelfAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads without animation, so the swipe spinner does not appear each time the shelf comes
        // back into view.
        loadDocuments(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
        // onPostExecute, so the grid is not updated after the fragment stops.
        if (docLoaderTask != null) {
            docLoaderTask.cancel(true);
        }
    }

    @Override
    public void onPause()
    {
        if (inboxDownloadCheck != null) { //if we have a running checkInbox, we have to terminate it
            inboxDownloadCheck.cancel(true);
            inboxDownloadCheck = null;
        }
        // Clears the application-wide flag that launchDownload and onDownloadBook check, so
        // downloads are not blocked after the user leaves this screen.
        application.resetInboxDownloadsOnGoing();
        // The adapter is dropped here and rebuilt by the next loader's onPostExecute; until then,
        // onResume, sortListBySortId and updateLastReadBookmark skip their work through their null
        // checks.
        mShelfAdapter = null;

        super.onPause();
    }

    public void continueOnReady()
    {
    	// Services may still be unset if this runs before initServices, so they are fetched on
    	// demand.
    	if (analyticsService == null) {
        	initServices();
        }
        analyticsService.reportGeneralEvent("/library/shelfview");

        // check, if reading of this drm protected book failed
        // to show dialog with DRM ID
        if (application.hasReadDrmProtectedBookFailed()) {
            // The flag is reset before the dialog is created so the DRM ID dialog appears only
            // once per failed read.
            application.setReadDrmProtectedBookFailed(false);
            DialogFactory.createDRMDialog(R.string.messageOtherDRMID, (TxtrActivity) getActivity(),userService.isVendorIdEnabled());
        }

        // The loading dialog shown in onResume or reload is dismissed only after updateViews has
        // handled any pending download and warnings.
        updateViews();
        ((TxtrActivity) getActivity()).dismissLoadingDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	initServices();
    	if (mShelfAdapter != null) {
        	// Re-attaching the existing adapter makes the grid redraw its cells under the new
        	// configuration.
        	mBookShelfView.setAdapter(mShelfAdapter);
        	mShelfAdapter.notifyDataSetChanged();
    	}
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Removes the fragment from the refresh layout so a destroyed view cannot call onRefresh.
    	mSwipeRefreshLayout.setOnRefreshListener(null);
    }

	@Override
	public void onRefresh() {
		forceReload();
	}

    public void reload()
    {
        // Delegates the reload to the activity after showing its loading dialog.
        Log.d(this, "reload()");
        ((TxtrActivity) getActivity()).showLoadingDialog();
        ((TxtrActivity) getActivity()).reload();
    }

    /**
     * Case-insensitive substring match on title or author; for example, the term "TOL" keeps a
     * book whose author is "Tolstoy". When a term is set, each document must have a non-null title
     * and author. The result is always a new list, so callers can append to it without changing
     * the input.
     */
    protected List<Document> filterDocsBySearchTerm(List<? extends Document> documents)
    {
        List<Document> filteredDocuments = new ArrayList<Document>();
        Iterator<? extends Document> docIt = documents.iterator();

        while (docIt.hasNext())
        {
            Document doc = docIt.next();
            if (searchTerm != null)
            {
                if (doc.getTitle().toLowerCase().contains(searchTerm.toLowerCase()) ||
                        doc.getAuthor().toLowerCase().contains(searchTerm.toLowerCase()))
                    filteredDocuments.add(doc);
            }
            else
                filteredDocuments.add(doc);
        }

        return filteredDocuments;
    }

    /**
     * Returns an empty list when offline; otherwise runs the server's inbox call through
     * OperationWithTimeout with a 45000 ms limit.
     */
    protected List<Document> getDocumentsFromInbox() throws IOException {
        List<Document> documents = new ArrayList<Document>();
        if (ConnectivityHelper.getInstance().isConnected(getActivity())) {
            OperationWithTimeout<List<Document>> inboxLoader = new OperationWithTimeout<List<Document>>(new Callable<List<Document>>() {

                            @Override
                            public List<Document> call() throws Exception {
                                return serverService.getDocumentsFromInbox();

                            }
                        }, 45000);
            documents = inboxLoader.perform();
            Throwable ex = inboxLoader.getException();
            // Only failures whose cause is an IOException are rethrown; other failures are
            // dropped, and whatever perform returned is passed on, which retrieveDocuments checks
            // for null.
            if (ex != null && ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
        }
        return documents;
    }

    /**
     * Does nothing while an inbox download is running; when offline it shows an error toast;
     * otherwise it opens DownloadActivity with the document ID and, for local documents only, the
     * preview flag.
     */
    public void launchDownload(final OnlineDocument document)
    {
        if (application.isInboxDownloadOnGoing()) {
            return;
        }
        if (!ConnectivityHelper.getInstance().isConnected(getActivity())) {
			ToastHelper.showErrorToast((TxtrActivity) getActivity(),
					getString(R.string.messageNeedInternet));
		} else {
			Intent downloadIntent = IntentHelper.newIntentForClassName(
					(TxtrActivity) getActivity(),
					DownloadActivity.class.getName());
			downloadIntent.putExtra(
					"document.id", document.getDocumentID());
			if (document instanceof LocalDocument) {
				downloadIntent.putExtra(
						"document.preview", ((LocalDocument) document).isPreview());
			}
			startActivityForResult(downloadIntent, REQUEST_CODE_DOWNLOAD_BOOK);
		}
    }

    /**
     * Returns true only when the inbox is non-empty and contains the element's ID. If the inbox
     * has entries but not this ID, the element's deleted-document preference entry is removed. For
     * example, with inbox IDs A and B and element C, the key for C is removed and false is
     * returned. An empty or null inbox returns false and leaves preferences untouched.
     */
    public boolean isAboutToDeleteDocumentFromDocumentVault(Document element) throws IOException {
    	List<Document> documentsFromInbox = getDocumentsFromInbox();

		if (documentsFromInbox != null && !documentsFromInbox.isEmpty()) {
			boolean documentFound = false;
			for (Document document : documentsFromInbox) {
			    if (element.getDocumentID().equals(document.getDocumentID())) {
			        documentFound = true;
			        break;
			    }
			}

			if (!documentFound) {
				SharedPreferences deletedDocumentRepo = getActivity().getSharedPreferences(TxtrApplication.PREFERENCES_FILE_NAME_DELETED_DOCUMENTS, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = deletedDocumentRepo.edit();
			    editor.remove("PREFERENCES_KEY_DELETED_DOCUMENTS." + element.getDocumentID());
			    editor.commit();
			    return false;
			} else {
				return true;
			}
		}
		return false;
    }

    protected List<Document> retrieveDocuments() throws IOException {
        List<Document> documentsResult;
        // A non-null cache is used as is, skipping disk and network; forceReload and
        // onDownloadBook null it to force a rebuild.
        List<Document> cachedLibraryDocuments = (List<Document>) application.getCachedLibraryDocuments();
        if (cachedLibraryDocuments != null) {
            documentsResult = filterDocsBySearchTerm(cachedLibraryDocuments);
            // The buy-a-book tile is appended after filtering, so a search never hides it and it
            // is never stored in the cache.
            if (getResources().getBoolean(R.bool.enable_buyabook_document)) {
                documentsResult.add(new BuyABookDocument());
            }
        } else {
            List<LocalDocument> localDocuments = new ArrayList<LocalDocument>();
            for (Object localDocumentFromCache : localService.getLocalDocuments()) {
                // Every entry from the local service must be a LocalDocument, or this cast throws.
                LocalDocument doc = (LocalDocument) localDocumentFromCache;
                Log.i(getActivity(),
                        "cache analyzis : " + doc.getDocumentID());
                localDocuments.add(doc);
            }

            List<Document> documentsFromInbox = null;
            if (ConnectivityHelper.getInstance().isConnected(getActivity())) {
                try {
                    // On an IOException, documentsFromInbox stays null, so the merge below uses
                    // local books only and an error toast follows.
                    documentsFromInbox = getDocumentsFromInbox();
                } catch (IOException ioe) {
                    Log.e(TAG, "cannot get books from inbox", ioe);
                }
                remoteDocuments.clear();
                if (documentsFromInbox != null) {
                    // Inbox books the user deleted are removed before they reach remoteDocuments
                    // or the merge.
                    documentsFromInbox = filterDeletedDocumentsFromLibrary(documentsFromInbox);
                    remoteDocuments.addAll(documentsFromInbox);
                } else if (userService.isAuthentified()) {
                    ToastHelper.showErrorToast(getActivity(),
                            getString(R.string.messageUnableToContactServer));
                }
            } else if (userService.isAuthentified()) {
                ToastHelper.showToast(getActivity(), getString(R.string.messageNeedInternet));
            } else {
                ToastHelper.showToast(getActivity(),
                        getString(R.string.LibraryActivity_showingOnlyLocalBooks));
            }

            // Merges local and inbox books by title and removes duplicates; a null inbox is
            // replaced by an empty list so local books still appear.
            List<? extends Document> mergedDocuments = Merge.mergeAndRemoveDuplicates(Sort.Criteria.TITLE,
                    localDocuments, documentsFromInbox == null ? new LinkedList<Document>()
                            : documentsFromInbox);

            // The drm_state_unknown marker is cleared and saved only after a successful, non-empty
            // inbox fetch.
            if (documentsFromInbox != null && documentsFromInbox.size() > 0) {
                for (Document doc : mergedDocuments) {
                    if (doc instanceof LocalDocument) {
                        LocalDocument localDoc = (LocalDocument) doc;
                        if (Boolean.TRUE.equals(doc.getAdditionalData().get("drm_state_unknown"))) {
                            doc.getAdditionalData().remove("drm_state_unknown");
                            localService.updateDocument(localDoc);
                        }
                    }
                }
            }

            // The cache holds the unfiltered merge, so a later load can apply a different search
            // term without refetching.
            application.setCachedLibraryDocuments(mergedDocuments);
            documentsResult = filterDocsBySearchTerm(mergedDocuments);
            if (getResources().getBoolean(R.bool.enable_buyabook_document)) {
                documentsResult.add(new BuyABookDocument());
            }
        }
        return documentsResult;
    }

	/**
	 * Drops inbox documents whose IDs are in the stored deleted set; for example, with inbox IDs
	 * A, B and C and deleted IDs {B}, the result keeps A and C in their original order.
	 */
	protected List<Document> filterDeletedDocumentsFromLibrary(
			List<Document> documentsFromInbox) {
		Set<String> idsOfDeletedDocuments = localService.getIdsOfDeletedDocuments();
		List<Document> documentToShow = new ArrayList<Document>();
		for (Document documentToCheck : documentsFromInbox) {
			if (!idsOfDeletedDocuments.contains(documentToCheck.getDocumentID())) {
				documentToShow.add(documentToCheck);
			}
		}
		return documentToShow;
	}

    protected void updateViews()
    {
        Intent intent = getActivity().getIntent();
        // A download requested through the intent starts only when an ID is given and the local
        // service returns an OnlineDocument for it.
        if (intent.getBooleanExtra(EXTRA_COMMENCE_DOWNLOAD, false))
        {
            String documentID = intent.getStringExtra(EXTRA_COMMENCE_DOWNLOAD_DOCUMENT_ID);
            boolean isPreview = intent.getBooleanExtra("document.preview", false);
            if (documentID != null)
            {
                Document doc = localService.getDocumentById(documentID, isPreview);
                if (doc instanceof OnlineDocument) {
                    launchDownload((OnlineDocument) doc);
                }
            }
        }

        // The storage check and the bookmark update run on every call, whether or not a download
        // was requested.
        warnIfNoSdCard();
        updateLastReadBookmark();

    }

    protected void updateLastReadBookmark()
    {
        // Enabled by a string resource equal to "true". The scan picks the local document with the
        // latest last-read date; the strict comparison keeps the earlier item on ties, and the
        // start value of -1 lets a date of 0 still win.
        if (getString(R.string.bookmarkicon_for_lastread).equals("true") && mShelfAdapter != null)
        {
            long tmpLastTimeDocREad = -1;
            int count = mShelfAdapter.getCount();
            for (int i = 0; i < count; i++)
            {
                if (mShelfAdapter.getItem(i) instanceof LocalDocument)
                {
                    LocalDocument doc = (LocalDocument) mShelfAdapter.getItem(i);
                    String docID = doc.getDocumentID();
                    if (isRealDocumentWithID(docID) && doc.getLastReadDate() > tmpLastTimeDocREad)
                    {
                        lastReadDocId = docID;
                        tmpLastTimeDocREad = doc.getLastReadDate();
                    }
                }
            }
        }
    }

    private boolean isRealDocumentWithID(String docID) {
        // Rejects null, empty and the sentinel IDs "-1", "-2" and "-3"; "-1" is the ID given to
        // BuyABookDocument.
        return docID != null && docID.length() > 0 && !docID.equals("-1") && !docID.equals("-2") && !docID.equals("-3");
    }

    /**
     * Sorts and saves the criterion only when an adapter exists; the next loader's onPostExecute
     * reads the saved criterion back.
     */
    protected void sortListBySortId(final Sort.Criteria currentSortId) {
        if (mShelfAdapter != null) {
            final Comparator<Document> sortType = Sort.getComparator(currentSortId);
            mShelfAdapter.sort(sortType);
            Settings.getInstance(getActivity()).setLastSortedBy(currentSortId);
        }
    }

    /**
     * True only for an authenticated user who either has deleted preinstalled documents or has an
     * inbox book whose ID is among the stored deleted IDs. Authentication errors are logged and
     * rethrown, while an IOException is logged and yields false.
     */
    protected boolean deletedBooksExist() throws AuthenticationInvalidTxtrException
    {
        String logTag = "deletedBooksExist(): ";
        boolean booksExists = false;
        // If initServices still leaves userService null, the guard below makes the method return
        // false.
        if (userService == null || localService == null || serverService == null)
        {
            initServices();
        }

        if (userService != null && userService.isAuthentified())
        {
            if (!localService.getDeletedPreinstalledDocuments().isEmpty())
                booksExists = true;
            else
            {
                try
                {
                    // Called directly on the server service, without the connectivity check or
                    // timeout used by getDocumentsFromInbox.
                    List<Document> documentsFromInbox = serverService.getDocumentsFromInbox();

                    for (Document documentToCheck : documentsFromInbox)
                    {
                        String documentId = documentToCheck.getDocumentID();
                        // The deleted IDs are fetched again for each inbox document.
                        for (String storedDeletedDocumentID : localService.getIdsOfDeletedDocuments())
                        {
                            if (storedDeletedDocumentID.equals(documentId))
                            {
                                return true;
                            }
                        }
                    }

                } catch (AuthenticationInvalidTxtrException aite) {
                    Log.e(TAG, logTag, aite);
                    throw aite;
                } catch (IOException ioe) {
                    Log.e(TAG, "cannot get books from inbox", ioe);
                }
            }
        }
        return booksExists;
    }

    protected void warnIfNoSdCard()
    {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            // Shows a toast whenever external storage is in any state other than mounted,
            // including read-only.
            ToastHelper.showToast(getActivity(), getString(R.string.messageNoSdCard));
        }
    }

    public boolean isResuming()
    {
        return ((TxtrActivity) getActivity()).isResuming();
    }


    /**
     * onDeleteBook calls this on mBookActionsListener without a null check, so a listener must be
     * assigned before any delete.
     */
    public interface OnBookActionsListener {
        public void onBookDeleted();
    }

    /**
     * Loads the shelf off the UI thread and installs a new adapter when it finishes; the
     * constructor flag decides whether the refresh spinner is shown.
     */
    protected class AsyncDocumentLoader extends AsyncTask<Void, Void, List<Document>>
    {
    	private boolean mAnimate = true;

    	public AsyncDocumentLoader(boolean animate) {
    		mAnimate = animate;
    	}

        @Override
        protected void onPreExecute() {
        	if (mSwipeRefreshLayout != null && mAnimate) {
        		mSwipeRefreshLayout.setRefreshing(true);
        	}
        }

        @Override
        protected void onPostExecute(List<Document> newDocuments) {

        	// The spinner is stopped whether this run started it or a swipe gesture did.
        	if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
        		mSwipeRefreshLayout.setRefreshing(false);
        	}

        	// A new adapter is built from the documents field and then given the returned list,
        	// which is the same list object; sorting happens before the grid is given the adapter.
        	createShelfAdapter();
            mShelfAdapter.swapItems(newDocuments);
            mBookShelfView.invalidateViews();
            sortListBySortId(Settings.getInstance(getActivity()).getLastSortedBy());
            mBookShelfView.setAdapter(mShelfAdapter);
        }

        @Override
        protected List<Document> doInBackground(Void... params)
        {
            try
            {
            	// Resetting to an empty list first means that if retrieveDocuments throws, the
            	// shelf shows empty rather than stale books. If only deletedBooksExist throws, the
            	// retrieved list is kept and the deleted-books flag is left unchanged.
            	documents = new ArrayList<Document>();
                documents = retrieveDocuments();
                application.setDeletedBooksPresent(deletedBooksExist());
            } catch (Exception ex) {
                // Every failure is only logged; the list is still returned and shown.
                Log.e(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
            return documents;
        }
    }



    private AsyncDocumentLoader docLoaderTask;

	/**
	 * Handles the per-book context menu actions raised by the shelf adapter.
	 */
	public class ContextMenuActionListener implements DocumentShelfAdapter.OnContextMenuActionListener {

		@Override
		public void onReadBook(LocalDocument document) {
			// Reading proceeds for previews, for books without DRM, or on an activated device;
			// otherwise the DRM dialog is shown instead.
			if (document.isPreview() || drmService.isDeviceActivated() || !document.isDRM()) {
                //preview books can always be read
                getActivity().getIntent().putExtra("useCachedDocs", true); // tell bookshelf to use cached docs if possible
                RendererLaunchUtil.launchRenderer(getActivity(), localService, document, null, null, application.getPrivateCategory());
            } else {
                DialogFactory.createDRMDialog((TxtrActivity) getActivity(), userService.isVendorIdEnabled());
            }
		}

		@Override
		public void onBookInfo(LocalDocument document) {
			// setPackage keeps the book-info intent inside this app.
			Intent bookInfoIntent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
            bookInfoIntent.setPackage(getActivity().getPackageName());
            bookInfoIntent.putExtra("document.id", document.getDocumentID());
            bookInfoIntent.putExtra("document.title", document.getTitle());
            bookInfoIntent.putExtra("document.preview", document.isPreview());
            startActivityForResult(bookInfoIntent, REQUEST_CODE_BOOK_INFO);
		}

		@Override
		public void onDeleteBook(final LocalDocument document) {
			// Deletes the local copy and drops the book from the loaded list and from the cached
			// library, so a cached reload does not bring it back.
			localService.deleteDocument(document, true);
            documents.remove(document);
            List<Document> cachedDocuments = (List<Document>) application.getCachedLibraryDocuments();
            if (cachedDocuments != null && cachedDocuments.contains(document))
                cachedDocuments.remove(document);

            // Listeners and menus are updated at once; whether the book is restorable is worked
            // out in the background task below.
            mBookActionsListener.onBookDeleted();
            if (mShelfAdapter != null) {
	        	mShelfAdapter.notifyDataSetChanged();
            }

            if (thisFragment instanceof TxtrLibraryShelfFragment)
            {
                ((TxtrLibraryShelfFragment) thisFragment).updateDeleteBooksMenuItemVisibility();
            }
            // Exceptions are returned rather than thrown, so onPostExecute can handle them on the
            // UI thread.
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    try
                    {

                        // Marks deleted books as present when the document was provisioned or is
                        // still in the inbox, so it can be restored. getDocumentsFromInbox runs
                        // on this background thread with up to a 45 second timeout.
                        if (application.isProvisionedDocument(document.getDocumentID())
                                || isAboutToDeleteDocumentFromDocumentVault(document))
                            application.setDeletedBooksPresent(true);

                    } catch (AuthenticationInvalidTxtrException aite) {
                        return aite;
                    } catch (IOException ioe) {
                        return ioe;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception ex) {
                    // Authentication failures go to the activity's error handling only while the
                    // fragment is still attached; other failures are only logged.
                    if (ex instanceof AuthenticationInvalidTxtrException) {
                        Log.e(TAG, "Error while deleting book ", ex);
                        if (getActivity() != null) {
                            ((TxtrActivity) getActivity()).onError((AuthenticationInvalidTxtrException) ex);
                        }
                    } else if (ex != null) {
                        Log.e(TAG, "", ex);
                    }

                    // The adapter is refreshed even after an error, so the shelf reflects the
                    // local deletion.
                    if (mShelfAdapter != null) {
                        mShelfAdapter.notifyDataSetChanged();
                    }
                }
            }.execute();
		}

		@Override
		public void onShareBook(LocalDocument localDocument) {
			// Opens the system chooser with a share intent for the owned book.
			Intent shareIntent = IntentHelper.Share.newIntentForOwnedBook(getActivity(), localDocument);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.library_createChooserTitle)));
		}
	}

	/**
	 * Handles the footer buttons on shelf items: checkout and download.
	 */
	public class FooterButtonActionListener implements DocumentShelfAdapter.OnClickFooterButtonActionListener {

		@Override
		public void onCheckoutBook(LocalDocument localDocument) {
			Intent checkOutIntent = new Intent("com.brilatec.android.intent.action.SHOW_CHECKOUT");
            // setPackage keeps the checkout intent inside this app.
            checkOutIntent.setPackage(getActivity().getPackageName());
            checkOutIntent.putExtra("document.id", localDocument.getDocumentID());
            if (localDocument instanceof LocalDocument) {
                checkOutIntent.putExtra("document.preview", ((LocalDocument) localDocument).isPreview());
            }
            startActivity(checkOutIntent);
		}

		@Override
		public void onDownloadBook(OnlineDocument onlineDocument) {
            // A DRM book on an unactivated device shows the DRM dialog with its fragment for
            // non-vendor-ID accounts and the plain DRM dialog otherwise. A download starts only
            // when no inbox download is running. Each branch clears the library cache so the next
            // load rebuilds it; if a download is already running, nothing happens and the cache is
            // kept.
            if (onlineDocument.isDRM() && !userService.isVendorIdAccount() && !drmService.isDeviceActivated() )  {
                application.setCachedLibraryDocuments(null);
                DialogFactory.createDRMDialogAndFragment( (TxtrActivity)getActivity() );
            } else if ( !drmService.isDeviceActivated() && onlineDocument.isDRM() ) {
                application.setCachedLibraryDocuments(null);
                DialogFactory.createDRMDialog( (TxtrActivity)getActivity(), userService.isVendorIdEnabled());
            } else  if (!application.isInboxDownloadOnGoing()) {
                application.setCachedLibraryDocuments(null);
                launchDownload(onlineDocument);
            }
		}

	}

    /**
     * Needs userService to be set, since the adapter is told the login status; new listener
     * instances are attached for each adapter.
     */
    protected void createShelfAdapter() {

        mShelfAdapter = new DocumentShelfAdapter(getActivity(), documents);
        mShelfAdapter.setUserLoginStatus(userService.isAuthentified());
        mShelfAdapter.setFooterButtonActionListener(new FooterButtonActionListener());
        mShelfAdapter.setContextMenuActionListener(new ContextMenuActionListener());

    }

    /**
     * Placeholder shelf entry that retrieveDocuments appends when the buy-a-book resource flag is
     * on; its ID "-1" keeps it out of the last-read scan.
     */
    public class BuyABookDocument extends DefaultDocument {

        public BuyABookDocument() {
            super();
            setDocumentId("-1");
        }

    }
	
}
