/*
 * Shows the user's library as a grid of document tiles, built from locally stored documents merged
 * with the server inbox, with optional search filtering and actions to read, download, delete,
 * share or inspect a book. `fetchData` fills `documents`, either from the application-wide cached
 * list or by loading local documents, fetching the inbox with a timeout, dropping locally deleted
 * IDs and merging the rest by title. `continueOnReady` then builds the `DocumentShelfAdapter` over
 * that list and `updateViews` sorts it, starts any download requested by the intent and finds the
 * last-read book. The adapter, `documents`, `remoteDocuments`, `searchTerm` and the application's
 * cached document list are shared state that the inner listener classes and the delete task change
 * directly, so the cache, the list and the adapter have to be updated together.
 */
package com.brilatec.android.library;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.documents.DocumentShelfAdapter;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.settings.Settings;
import com.brilatec.android.util.ui.DialogFactory;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.RendererLaunchUtil;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.Document;
import com.brilatec.entities.LocalDocument;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.generic.DefaultDocument;
import com.brilatec.entities.generic.DefaultLocalDocument;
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
import java.util.concurrent.TimeoutException;

import renderer.impl.RendererFactory;

/**
 * Abstract base class; its inner listener classes and the background delete task reach back into
 * its fields and services rather than holding state of their own.
 */
public abstract class LibraryActivity extends TxtrActivity
{

    protected static final String TAG = LibraryActivity.class.getSimpleName();

    /**
     * Request codes passed to `startActivityForResult`; `onActivityResult` treats book-info,
     * renderer and download results alike, and only deleted-books results differently.
     */
    public static final int REQUEST_CODE_BOOK_INFO = 60659;
    protected static final int REQUEST_CODE_DOWNLOAD_BOOK = 52354;
    protected static final int REQUEST_CODE_DELETED_BOOKS = 61465;
    protected static final int REQUEST_CODE_LAUNCH_RENDERER = 61789;

    /**
     * Intent extras read by `updateViews`: when the flag is true and an ID is present, a download
     * for that document starts once the shelf is shown.
     */
    protected final static String EXTRA_COMMENCE_DOWNLOAD = "commenceDownload";
    protected final static String EXTRA_COMMENCE_DOWNLOAD_DOCUMENT_ID = "commenceDownloadDocumentId";

    /**
     * The list the shelf adapter is built on; `fetchData` replaces it and `onDeleteBook` removes
     * entries from it directly.
     */
    protected List<Document> documents;

    /** Documents from the inbox, kept when locally deleted documents exist */
    protected List<Document> remoteDocuments = new ArrayList<Document>();
    /**
     * Null means no filter; set from a search intent after trimming, and reset to null when the
     * search UI is cancelled or dismissed.
     */
    protected String searchTerm;

    protected GridView mBookShelfView;
    protected DocumentShelfAdapter mShelfAdapter;
    /**
     * Adapter index read in `onActivityResult` to find the document that the returned activity
     * acted on.
     */
    protected int currentPosition;

    protected TxtrApplication application;

    // filled by updateLastReadBookmark()
    public String lastReadDocId = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before `findViewById` below can find the grid.
        setContentViewWithMenuDrawer(R.layout.library_activity);

        // Only creates an empty list when none exists, so the adapter is never built over null.
        if (documents == null)
        {
            documents = new ArrayList<Document>();
        }
        application = (TxtrApplication) getApplication();
        // Closing reader screens and handing back the current renderer happens on every create and
        // again on every resume, so no reader state outlives a return to the library.
        application.finishReaderActivities();
        RendererFactory.returnCurrentRenderer();

        // Listeners are registered before the launching intent is handled, because `handleIntent`
        // may start a reload for a search.
        setSearchManagerListeners();
        handleIntent(getIntent());
        enableInformationDialogs(true);

        mBookShelfView = (GridView) findViewById(R.id.library_grid);
        
        // Registers this activity with the application object, which also holds the cached library
        // list and the inbox-download flag used here.
        application.addLibraryActivity(this);
    }

    @Override
    public void onResume()
    {
    	// The loading dialog appears only when no cached library exists, since the cached path
    	// needs no network; `continueOnReady` dismisses it.
    	if (((TxtrApplication)getApplication()).getCachedLibraryDocuments() == null){
    		showLoadingDialog();
    	}
        super.onResume();
        application.finishReaderActivities();
        RendererFactory.returnCurrentRenderer();
    }
    
    @Override
    public synchronized void onDestroy() {
    	// Synchronized with the interrupting cancel so a running inbox check is stopped and
    	// dropped before the activity goes away.
    	if (inboxDownloadCheck != null){
    		inboxDownloadCheck.cancel(true);
    		inboxDownloadCheck = null;
    	}
    	
    	application.resetInboxDownloadsOnGoing();
    	
    	// Cleared so the background delete task, which checks for null, does not touch an adapter
    	// from a destroyed activity.
    	mShelfAdapter = null;
    	
    	super.onDestroy();
    }

    /**
     * Pending inbox-download check; cancelled with interruption in `onDestroy`.
     */
    protected Future<?> inboxDownloadCheck;
    
    protected boolean mStopTransferRequested = false;

    @Override
    public void fetchData() throws Exception
    {
    	// Skip reloading the documents when resuming
    	if (!isResuming()){
    		// `deletedBooksExist` may make a blocking inbox request and rethrows authentication
    		// failures, which then leave `fetchData`.
    		documents = retrieveDocuments();
    		((TxtrApplication)getApplication()).setDeletedBooksPresent(deletedBooksExist());
    	}
    }

    @Override
    public void continueOnReady()
    {
    	analyticsService.reportGeneralEvent("/library/shelfview");

        // The DRM failure flag is consumed once: it is cleared before the dialog is shown, so the
        // dialog appears a single time.
        if (application.hasReadDrmProtectedBookFailed())
        {
            application.setReadDrmProtectedBookFailed(false);
            DialogFactory.createDRMDialog(R.string.messageOtherDRMID, this, userService.isVendorIdEnabled());
        }

        // A new adapter is built only on a fresh load; on resume the existing adapter is kept and
        // only told the current login state.
        if (!isResuming()){
            createShelfAdapter();
        } else if (mShelfAdapter != null) {
            mShelfAdapter.setUserLoginStatus(userService.isAuthentified());
        }
        updateViews();
        dismissLoadingDialog();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Setting the adapter again makes the grid rebuild its cells for the new configuration.
    	if (mShelfAdapter != null) {
    		mBookShelfView.setAdapter(mShelfAdapter);
    		mShelfAdapter.notifyDataSetChanged();
    	}
    }

    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case REQUEST_CODE_BOOK_INFO:
            case REQUEST_CODE_LAUNCH_RENDERER:
            case REQUEST_CODE_DOWNLOAD_BOOK:
            // Both the local renderer request code and the one in `RendererConstants` are handled,
            // so results from either launch path arrive here.
            case RendererConstants.REQUEST_CODE_LAUNCH_RENDERER:
            	if (resultCode == RendererConstants.RESULT_DOCUMENT_DELETED) {
            		if (localService != null) {
            			// Looks up the affected document by `currentPosition` in the adapter.
            			Document item = mShelfAdapter.getItem(currentPosition);
            			
                		if (item != null) {
                            // replace the item with its inbox counterpart, if there is one
                            for (Document doc2 : this.remoteDocuments) {
                                if (doc2.getDocumentID().equals(item.getDocumentID())) {
                                    // Inserting before removing keeps the slot: with the deleted
                                    // book at index 3, its inbox copy is inserted at 3, which
                                    // pushes the book to 4, and `remove(item)` then drops it,
                                    // leaving the inbox copy at 3.
                                    mShelfAdapter.insert(doc2, currentPosition);
                                    break;
                                }
                            }
                            mShelfAdapter.remove(item);

                            // The cached list is edited as well, so a later load from the cache
                            // does not bring the deleted book back.
                            List<? extends Document> cachedDocuments = ((TxtrApplication)getApplication()).getCachedLibraryDocuments();
                            if (cachedDocuments != null)
                                cachedDocuments.remove(item);
                        }
            		}
            	} else if (resultCode == Activity.RESULT_FIRST_USER + 1) {
                    finish();
                }
                break;
            case REQUEST_CODE_DELETED_BOOKS:
            	// Only a successful return from the deleted-books screen clears the resumed flag;
            	// other result codes leave it unchanged.
            	if (resultCode == Activity.RESULT_OK) {
                    setResumed(false);
                }
                break;
        }
    }

    /** Overridden method to catch new incoming intents so we can take proper action */
    @Override
    protected void onNewIntent(Intent sentIntent)
    {
        // The new intent is stored first because `handleIntent` reads the query through
        // `getIntent()`.
        setIntent(sentIntent);
        handleIntent(sentIntent);
    }

    /**
     * Method that handles intents in this Activity
     * If we receive a search intent, the trimmed query is stored and the library is reloaded.
     *
     * @param intent the intent we're handling here
     */
    private void handleIntent(Intent intent)
    {
        // catch phrase from search intent for later use and start reload
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action))
        {
            // Reads the query from `getIntent()`, not from the parameter; this works for new
            // intents only because `onNewIntent` stores them first.
            searchTerm = getIntent().getStringExtra(SearchManager.QUERY);
            if (searchTerm != null)
            {
                // trim the string of leading and trailing whitespace
                searchTerm = searchTerm.trim();
                // A whitespace-only query leaves `searchTerm` as an empty string and starts no
                // reload; the filter then keeps every document, since every title contains the
                // empty string.
                if (searchTerm.length() > 0)
                {
                    this.reload();
                    Log.i(this, "Searching for: " + searchTerm);
                }
            }
        }
    }

    @Override
    public void reload()
    {
        Log.d(this, "reload()");
        showLoadingDialog();
        // The loading dialog is shown before the superclass reload begins.
        super.reload();
    }

    @Override
    public boolean onSearchRequested()
    {
        boolean retValue = true;

        if (searchTerm != null && searchTerm.length() > 0)
        {
            // Reopens the search box prefilled with the active term, with the text selected, no
            // app data and no global search.
            startSearch(searchTerm, true, null, false);
        }
        else
        {
            retValue = super.onSearchRequested();
        }
        return retValue;
    }

    /**
     * Set listeners for intent's to the search manager so we can hook into the search's on dismiss or
     * on cancel methods. When those are called, we clean the search term so we get all the documents.
     */
    private void setSearchManagerListeners()
    {
        // `context` comes from the superclass; the listeners below are set on the system search
        // manager.
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener()
        {
            @Override
            public void onCancel()
            {
                // Reloads only when a search was active; if cancel and dismiss both fire, the
                // second sees null and starts no second reload.
                if (searchTerm != null)
                {
                    searchTerm = null;
                    reload();
                }
            }
        });

        searchManager.setOnDismissListener(new SearchManager.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Same rule as for cancel: the search term is cleared and the library reloaded
                // only when a search was active.
                if (searchTerm != null)
                {
                    searchTerm = null;
                    reload();
                }
            }
        });
    }

    @Override
	protected String mapExceptionToUserMessage(final Exception exception) {
		// A timeout, which may come from the bounded inbox request, gets a server-unreachable
		// message; every other exception uses the superclass mapping.
		if (exception instanceof TimeoutException)
		{
			return getString(R.string.messageUnableToContactServer);
		}
		else
		{
			return super.mapExceptionToUserMessage(exception);
		}
	}

	/**
	 * Always returns a new list, so callers can append to it without changing the input. Matching
	 * is a case-insensitive substring test on title or author: the term "tol" keeps a book whose
	 * author is "Tolstoy".
	 */
	protected List<Document> filterDocsBySearchTerm(final List<? extends Document> documentList) {
		List<Document> resultSet = new ArrayList<Document>();
		for (Document doc : documentList) {
            if (searchTerm != null)
            {
                if (doc.getTitle().toLowerCase().contains(searchTerm.toLowerCase()) || doc.getAuthor().toLowerCase().contains(searchTerm.toLowerCase()))
                {
                    resultSet.add(doc);
                }
            }
            else
            {
                resultSet.add(doc);
            }
		}
		return resultSet;
	}

    /**
     * Communication with the server to get new documents from the inbox
     * @return The new documents
     * @throws IOException
     */
    protected List<Document> getDocumentsFromInbox() throws IOException
    {
        List<Document> result = null;
        // When offline, returns an empty list instead of null and makes no request.
        boolean online = ConnectivityHelper.getInstance().isConnected(this);
        if (online)
        {
            // The inbox request is bounded to 45000 ms.
            OperationWithTimeout<List<Document>> operation = new OperationWithTimeout<List<Document>>(
                new Callable<List<Document>>()
                {
					public List<Document> call() throws Exception
					{
						return serverService.getDocumentsFromInbox();
					}
                }, 45000);
            result = operation.perform();

            // Only a captured failure whose cause is an `IOException` is rethrown. Any other
            // captured failure is not thrown here, and the caller gets whatever `perform()`
            // returned.
            Throwable ex = operation.getException();
            if (ex != null && ex.getCause() instanceof IOException)
            {
                throw ((IOException) ex.getCause());
            }
        }
        else
        {
        	result = new ArrayList<Document>();
        }
        return result;
    }

    /**
     * Starts the download activity for a document. No check is done if the user
     * already owns this document.
     *
     * @param doc
     *            Document to be downloaded.
     */
    public void launchDownload(final OnlineDocument doc) {
    	// If inbox download is on-going, do not allow that download is started
    	if (!application.isInboxDownloadOnGoing()) {
	        // Shows an error toast instead of starting the download when there is no connection.
	        if (!ConnectivityHelper.getInstance().isConnected(this))
	        {
	            ToastHelper.showErrorToast(this, getString(R.string.messageNeedInternet));
	        } else {
	        	Intent intent = IntentHelper.newIntentForClassName(this, DownloadActivity.class.getName());
	            intent.putExtra("document.id", doc.getDocumentID());
	            if (doc instanceof LocalDocument)
	            {
	                // Tells the download screen whether a preview is wanted, but only when the
	                // document is also a local one.
	                intent.putExtra("document.preview", ((LocalDocument) doc).isPreview());
	            }
	            // The result returns to `onActivityResult` under the download request code.
	            startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_BOOK);
	        }
    	}
    }

    /**
     * Returns true only when the inbox can be read, is non-empty and still holds a document with
     * the same ID. When the inbox is non-empty but lacks the document, its deleted-document
     * preference entry is removed and false is returned. A null or empty inbox gives false and
     * leaves preferences untouched. Makes a network call, so it must not run on the UI thread.
     */
    public boolean isAboutToDeleteDocumentFromDocumentVault(final Document element) throws IOException {
        boolean result = false;
        List<Document> documentsFromInbox = getDocumentsFromInbox();
        boolean found = false;
        if (documentsFromInbox != null && !documentsFromInbox.isEmpty()) {
            for (Document document : documentsFromInbox){
                if (element.getDocumentID().equals(document.getDocumentID()))
                {
                    found = true;
                    break;
                }
            }
            if (!found) {
                SharedPreferences preferences = getSharedPreferences(TxtrApplication.PREFERENCES_FILE_NAME_DELETED_DOCUMENTS, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // The preference key is this prefix followed by the document ID.
                editor.remove("PREFERENCES_KEY_DELETED_DOCUMENTS." + element.getDocumentID());
                editor.commit();
            } else {
                result =  true;
            }
        }
        return result;
    }

    /**
     * Overriding standard onKeyDown allows us to hook into the hardware search key search here
     *
     * @param keyCode key that was pressed (if available on device)
     * @param event event that happened when key was pressed
     * @return true if we processed this else the result of the default handling
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key is always consumed and opens search. Back reopens search while a term is
        // active, so the first press does not leave the library. Otherwise it goes to the
        // superclass, whose result is ignored and true is returned.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH:
                onSearchRequested();
                break;
            case KeyEvent.KEYCODE_BACK:
                // reopen the search while a search is active
                if (searchTerm != null && searchTerm.length() > 0)
                {
                    onSearchRequested();
                    break;
                }
                super.onKeyDown(keyCode, event);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Loads from the application cache when one exists; otherwise rebuilds from local storage and
     * the inbox and refills the cache.
     */
    protected List<Document> retrieveDocuments() throws IOException {
        List<Document> result = null;
    	@SuppressWarnings("unchecked")
	    List<Document> cachedDocs = (List<Document>) ((TxtrApplication)getApplication()).getCachedLibraryDocuments();

        if (cachedDocs != null) {
        	// Filtering returns a copy, so adding the buy-a-book tile below does not change the
        	// cached list.
        	cachedDocs = filterDocsBySearchTerm(cachedDocs);
			if (getResources().getBoolean(R.bool.enable_buyabook_document))
			{
			    cachedDocs.add(new BuyABookDocument());
			}
			result = cachedDocs;
        } else {
        	// Copied into a mutable list so that deleted documents can be removed below.
        	List<LocalDocument> localDocuments = new ArrayList<LocalDocument>();
        	for (LocalDocument document : localService.getLocalDocuments()) {
        		Log.i(context, "cache analyzis : " + document.getDocumentID());
        		localDocuments.add(document);
        	}

	        List<Document> documentsFromInbox = null;
	
	        if (ConnectivityHelper.getInstance().isConnected(this))
	        {
	            documentsFromInbox = getDocumentsFromInbox();
	            // Cleared on every online load and refilled only when deleted IDs exist, so it
	            // holds the inbox copies that can replace locally deleted books.
	            remoteDocuments.clear();
	            if (documentsFromInbox != null)
	            {
	                Set<String> ids = localService.getIdsOfDeletedDocuments();
	                // With deleted IDs {a}, inbox [a, b] and local [a, c], both lists lose a,
	                // giving inbox [b], local [c] and `remoteDocuments` [b].
	                if (!ids.isEmpty()) {
	                	// drop deleted documents from both lists
	                	((TxtrApplication)getApplication()).setDeletedBooksPresent(true);
	                	Iterator<Document> iter = documentsFromInbox.iterator();
	                	while (iter.hasNext()){
	                		Document doc = iter.next();
	                		if (ids.contains(doc.getDocumentID())){
	                			iter.remove();
	                		}
	                	}
	                	
	                	Iterator<LocalDocument> iter2 = localDocuments.iterator();
	                	while (iter2.hasNext()){
	                		LocalDocument doc = iter2.next();
	                		String docID = doc.getDocumentID();
	                		if (ids.contains(docID)){
	                			iter2.remove();
	                		}
	                	}
	                	
	                	remoteDocuments.addAll(documentsFromInbox);
	                }
	                
	            }
	            else if (userService.isAuthentified())
	            {
	                ToastHelper.showErrorToast(context, getString(R.string.messageUnableToContactServer));
	            }
	        }
	        else if (userService.isAuthentified())
	        {
	            ToastHelper.showToast(context, getString(R.string.messageNeedInternet));
	        }
	        else
	        {
	            ToastHelper.showToast(context, getString(R.string.LibraryActivity_showingOnlyLocalBooks));
	        }
	        
	        // Merges and deduplicates local and inbox documents sorted by title; a missing inbox
	        // is replaced by an empty list so the merge never gets null.
	        List<? extends Document> retrieveDocs = Merge.mergeAndRemoveDuplicates(
	        												Sort.Criteria.TITLE, 
															localDocuments, 
															null == documentsFromInbox ? new LinkedList<OnlineDocument>()
																					   : documentsFromInbox);
	
	        // The unknown-DRM flag is cleared only when the inbox returned at least one document,
	        // since that is when the DRM state is taken as known.
	        if (documentsFromInbox != null && documentsFromInbox.size()>0){
        		for (Document document : retrieveDocs) {
        			if (document instanceof LocalDocument) {
        				LocalDocument doc = (LocalDocument) document;
        				
        				// `Boolean.TRUE.equals` treats a missing or non-Boolean value as false.
        				if (Boolean.TRUE.equals(document.getAdditionalData().get("drm_state_unknown"))){
        					// clear the unknown DRM state flag and save the document
        					document.getAdditionalData().remove("drm_state_unknown");
        					// Saves the document so the cleared flag persists beyond this load.
        					localService.updateDocument(doc);
        				}
        			}
        		}
            }

            ((TxtrApplication)getApplication()).setCachedLibraryDocuments(retrieveDocs);
            // The unfiltered merge was just cached, so later searches can filter from the cache;
            // the filtered copy is what the shelf shows.
            result = filterDocsBySearchTerm(retrieveDocs);
            if (getResources().getBoolean(R.bool.enable_buyabook_document))
            {
                result.add(new BuyABookDocument());
            }
        }
        return result;
    }

    protected void createShelfAdapter()
    {
        // The adapter wraps `documents`, so this must run after `fetchData` has filled that list.
        mShelfAdapter = new DocumentShelfAdapter(this, documents);
        mShelfAdapter.setUserLoginStatus(userService.isAuthentified());

        // These listeners carry the footer-button and context-menu actions back to this activity.
        mShelfAdapter.setFooterButtonActionListener(new FooterButtonActionListener());
        mShelfAdapter.setContextMenuActionListener(new ContextMenuActionListener());

        mBookShelfView.setAdapter(mShelfAdapter);
    }

    protected void updateViews()
    {
        // Applies the saved sort order each time the views refresh, before the adapter is told to
        // redraw.
        sortListBySortId(Settings.getInstance(this).getLastSortedBy());

        Intent intent = getIntent();
        boolean downloadDocument = intent.getBooleanExtra(EXTRA_COMMENCE_DOWNLOAD, false);
        // A download request in the intent is acted on at every refresh while the flag stays in
        // the intent.
        if (downloadDocument)
        {
            String documentId = intent.getStringExtra(EXTRA_COMMENCE_DOWNLOAD_DOCUMENT_ID);
            boolean preview = intent.getBooleanExtra("document.preview", false);
            if (documentId != null)
            {
                // Only a document that the local service returns as an `OnlineDocument` can be
                // downloaded; any other result is ignored.
                Document doc = localService.getDocumentById(documentId, preview);
                if (doc instanceof OnlineDocument)
                {
                    launchDownload((OnlineDocument) doc);
                }
            }
        }

        warnIfNoSdCard();
        
        // Runs after sorting, so the bookmark is taken from the adapter's current items.
        updateLastReadBookmark();
        
        if (mShelfAdapter != null) {
        	mShelfAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Goes through the local documents and finds the most recent one (if any)
     * Returned value is placed in the lastReadDocId variable
     */
    protected void updateLastReadBookmark()
    {
        // Starting at -1 lets any document with a read date of 0 or more win; on equal dates the
        // first one in adapter order is kept.
        long lastTime = -1L;

        // The feature is on only when this string resource is exactly "true"; with no adapter
        // nothing is scanned.
        if (getString(R.string.bookmarkicon_for_lastread).equals("true") && mShelfAdapter != null) {
        
        	int lCount = mShelfAdapter.getCount();
            for (int i=0; i<lCount; ++i) {
        		if (mShelfAdapter.getItem(i) instanceof LocalDocument) {
	                LocalDocument d = (LocalDocument) mShelfAdapter.getItem(i);
	                String id = d.getDocumentID();
	                if (!isRealDocumentWithID(id))
	                {
	                    // This is an action doc, so skip it
	                    continue;
	                }
	
	                if (d.getLastReadDate() > lastTime)
	                {
	                    // This document is the most recent read so far; note its time and remember it
	                    lastTime = d.getLastReadDate();
	                    lastReadDocId = id;
	                }
        		}
            }
        }
    }

    /**
     * Returns true if the given document ID is for an actual document, not a special action document
     * @param docId the document ID to test
     * @return true if this is a real document
     */
    private boolean isRealDocumentWithID(String docId)
    {
        // Rejects null, empty and the IDs "-1", "-2" and "-3"; the buy-a-book tile uses "-1", so
        // it is never chosen as last read.
        return docId != null && docId.length() > 0 &&
                !docId.equals("-1") &&
                !docId.equals("-2") &&
                !docId.equals("-3");
    }

    /**
     * Placeholder local document whose only content is the "no documents" title.
     */
    protected class DummyDocument extends DefaultLocalDocument
    {
        protected DummyDocument()
        {
            setTitle(getString(R.string.messageNoDocuments));
        }
    }

    /**
     * Shelf tile with ID "-1", appended after filtering whenever the `enable_buyabook_document`
     * flag is set.
     */
    public class BuyABookDocument extends DefaultDocument
    {
        public BuyABookDocument()
        {
            setDocumentId("-1");
        }
    }

    /**
     * Sorting goes through the adapter, so it has no effect until `createShelfAdapter` has run.
     */
    protected void sortListBySortId(Sort.Criteria sortId)
    {
        if (mShelfAdapter != null)
        {
            Comparator<Document> comparator = Sort.getComparator(sortId);
            mShelfAdapter.sort(comparator);
        }
    }

    public class FooterButtonActionListener implements DocumentShelfAdapter.OnClickFooterButtonActionListener
    {
        //checkout is always done with the local Document
        //so we ensure this interface is always given a LocalDocument
        @Override
        public void onCheckoutBook(LocalDocument localDocument)
        {
            // The package is set so that only this app handles the checkout action.
            Intent intent = new Intent("com.brilatec.android.intent.action.SHOW_CHECKOUT");
            intent.setPackage(context.getPackageName());
            intent.putExtra("document.id", localDocument.getDocumentID());
            if (localDocument instanceof LocalDocument)
            {
                intent.putExtra("document.preview", localDocument.isPreview());
            }
            startActivity(intent);
        }

        //downloads can only be done for an OnlineDocument so we make sure this interface is always given
        //an OnlineDocument (which incidentally enforces the presence of an ID)
        @Override
        public void onDownloadBook(OnlineDocument onlineDocument)
        {
            // A DRM book on a device that is not activated gets the dialog-and-fragment flow for
            // non-vendor accounts and a plain DRM dialog for vendor accounts. Otherwise the
            // download starts unless an inbox download is running. Every branch that acts clears
            // the cached library, so the next load rebuilds it.
            if (onlineDocument.isDRM() && !userService.isVendorIdAccount() && !drmService.isDeviceActivated())
            {
                application.setCachedLibraryDocuments(null);
                DialogFactory.createDRMDialogAndFragment(LibraryActivity.this);
            } else if (!drmService.isDeviceActivated() && onlineDocument.isDRM()) {
            	application.setCachedLibraryDocuments(null);
            	DialogFactory.createDRMDialog(LibraryActivity.this, userService.isVendorIdEnabled());
            } else if (!application.isInboxDownloadOnGoing())
            {
                application.setCachedLibraryDocuments(null);
                launchDownload(onlineDocument);
            }
        }
    }

    public class ContextMenuActionListener implements DocumentShelfAdapter.OnContextMenuActionListener
    {
        public void onReadBook(LocalDocument document)
        {
            // Reading goes ahead for previews, on an activated device or for non-DRM books;
            // otherwise a DRM dialog is shown.
            if (document.isPreview() || drmService.isDeviceActivated() || !document.isDRM()){
           	    // Sets a `useCachedDocs` extra on this activity's intent just before the renderer
           	    // is launched.
           	    getIntent().putExtra("useCachedDocs", true);
                RendererLaunchUtil.launchRenderer(LibraryActivity.this, localService, document, null, null, application.getPrivateCategory());
	        }
	        else
	        {
	            DialogFactory.createDRMDialog(LibraryActivity.this, userService.isVendorIdEnabled());
	        }
        }

        public void onBookInfo(LocalDocument document) {
			Intent showInfoIntent = new Intent("com.brilatec.android.intent.action.SHOW_BOOKINFO");
			showInfoIntent.setPackage(getPackageName());
			showInfoIntent.putExtra("document.id",document.getDocumentID());
			showInfoIntent.putExtra("document.title",document.getTitle());
            showInfoIntent.putExtra("document.preview", document.isPreview());
			// The result is handled in `onActivityResult`, where a deleted-document result updates
			// the shelf.
			startActivityForResult(showInfoIntent, REQUEST_CODE_BOOK_INFO);
        }

        /** Deletes the document, then marks deleted books as present if the document was provisioned
         * or is still in the inbox
         * @param document the document to delete
         */
        public void onDeleteBook(LocalDocument document)
        {
        	// The shelf, the list and the cache are updated at once on the UI thread, and the
        	// network-dependent check follows in the background.
        	localService.deleteDocument(document, true);

	        documents.remove(document);
	        List<? extends Document> cachedDocuments = ((TxtrApplication)getApplication()).getCachedLibraryDocuments();
	        if (cachedDocuments != null)
	            cachedDocuments.remove(document);
	        mShelfAdapter.notifyDataSetChanged();


            // The task returns its exception instead of throwing, so `onPostExecute` can handle it
            // on the UI thread.
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    try {
                        // The vault check makes a network call, so it runs on this background
                        // thread. An authentication failure goes to onError; an IOException is only
                        // logged and leaves the deleted-books flag unchanged.
                        if (application.isProvisionedDocument(document.getDocumentID()) || isAboutToDeleteDocumentFromDocumentVault(document)){
                            ((TxtrApplication)getApplication()).setDeletedBooksPresent(true);
                        }
                    } catch (AuthenticationInvalidTxtrException e) {
                        return e;
                    } catch (IOException e) {
                        return e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception e) {
                    // Authentication failures go to `onError`; any other returned exception is
                    // only logged.
                    if (e instanceof AuthenticationInvalidTxtrException) {
                        Log.e(TAG, "Error while deleting book ", e);
                        onError((AuthenticationInvalidTxtrException) e);
                    } else if (e != null) {
                        Log.e(TAG, "", e);
                    }

                    // The adapter may already be null if the activity was destroyed while the task
                    // was running.
                    if (mShelfAdapter != null)
                    {
                        mShelfAdapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        }

        public void onShareBook(LocalDocument localDocument)
        {
            // Wraps the share intent in a chooser titled with the library chooser string.
            Intent shareIntent = IntentHelper.Share.newIntentForOwnedBook(LibraryActivity.this, localDocument);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.library_createChooserTitle)));
        }
    }

    /**
     * Logged-out users never have deleted books. Deleted preinstalled documents count at once;
     * otherwise it returns true as soon as an inbox document's ID is among the locally deleted
     * IDs. The inbox request has no timeout here; an I/O failure is logged and gives false, and an
     * authentication failure is rethrown.
     */
    protected boolean deletedBooksExist() throws AuthenticationInvalidTxtrException {
    	if (!userService.isAuthentified()) {
    		return false;
    	}

    	if (!localService.getDeletedPreinstalledDocuments().isEmpty()){
    		return true;
    	}

    	// check whether any inbox document has been deleted locally
    	try {
			List<Document> remoteDocs = serverService.getDocumentsFromInbox();
			Iterator<Document> iterator = remoteDocs.iterator();
			while (iterator.hasNext()) {
				String documentID = iterator.next().getDocumentID();
				// The deleted IDs are fetched again for each inbox document and compared one by
				// one.
				Set<String> idsOfDeletedDocs = localService.getIdsOfDeletedDocuments();
				for (String deletedDocId : idsOfDeletedDocs) {
					if (deletedDocId.equals(documentID)) {
						return true;
					}
				}
			}
		} catch (AuthenticationInvalidTxtrException e1) {
			Log.e(TAG, "deletedBooksExist(): ", e1);
			throw e1;
		} catch (IOException e1) {
			Log.e(TAG, "cannot get books from inbox", e1);
		}

    	return false;
    }

    /**
     * Warns the user if the SDcard is absent or mounted read only
     */
	protected void warnIfNoSdCard()
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Any state other than mounted, including read-only, shows the warning.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            ToastHelper.showToast(this, getString(R.string.messageNoSdCard));
        }
    }
}
