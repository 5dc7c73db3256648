/*
 * Shows the user's deleted books in a list screen. fetchData builds the list on the first load
 * only, through retrieveDocuments, which also records whether the device was offline;
 * createListAdapter then hands both fields to DeletedBooksListAdapter. When online, deleted books
 * come from the server inbox, kept only if localService lists their ID as deleted. When offline,
 * they come from localService's deleted local documents. Deleted preinstalled documents are
 * appended in both cases.
 */
package com.brilatec.android.library;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilatec.android.CommonAbsAdapter;
import com.brilatec.android.R;
import com.brilatec.android.TxtrListActivity;
import com.brilatec.android.documents.DeletedBooksListAdapter;
import com.brilatec.android.marker.Sortable;
import com.brilatec.connector.impl.AuthenticationInvalidTxtrException;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DeletedBooksActivity extends TxtrListActivity implements Sortable {

    private static final String TAG = DeletedBooksActivity.class.getSimpleName();

    /**
     * Filled by fetchData through retrieveDocuments and read when the adapter is built.
     */
    protected List<Document> documents;

    /**
     * Set from connectivity at fetch time, so the adapter sees the state of the last fetch rather
     * than the current one.
     */
    private boolean offline;

    @Override
    protected void initContentView() {
        setContentView(R.layout.deletedbooks_list);
        final ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setBackgroundColor(getResources().getColor(android.R.color.white));
        lv.setCacheColorHint(getResources().getColor(android.R.color.black));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to OK up front, so leaving by any path reports RESULT_OK to the
        // caller.
        setResult(RESULT_OK);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        /* The library note is hidden in Weltbild builds */
        if (getPackageName().contains("weltbild")) {
            findViewById(R.id.deletedbooks_note).setVisibility(View.GONE);
        }
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();
        // On resume the earlier list is kept instead of being fetched again.
        if (!isResuming()) {
            documents = retrieveDocuments();
        }
    }

    @Override
    protected ListAdapter createListAdapter() {
        final CommonAbsAdapter adapter = new DeletedBooksListAdapter(
                this, offline, documents, localService, thumbnailCacheService, CommonAbsAdapter.StatusContent.PROGRESS);
        return adapter;
    }

    protected List<Document> retrieveDocuments() throws IOException {
        List<Document> docs = new ArrayList<Document>();
        // Connectivity is checked once here and decides the source of deleted books for this whole
        // fetch.
        offline = !ConnectivityHelper.getInstance().isConnected(this);
        if (!offline) {
            final HashMap<String, Document> deletedDocumentMap = getDeletedBooksFromVaultAsMap();
            docs.addAll(deletedDocumentMap.values());
        } else {
            docs.addAll(localService.getDeletedLocalDocuments());
        }

        // Preinstalled documents are added in either mode without de-duplication against the first
        // set.
        docs.addAll(localService.getDeletedPreinstalledDocuments());

        return docs;
    }

    protected List<Document> getDocumentsFromInbox() throws IOException {
        List<Document> inboxDocuments = new ArrayList<Document>();
        // When offline, the server is not called and an empty list is returned.
        if (ConnectivityHelper.getInstance().isConnected(this)) {
            try {
                inboxDocuments = serverService.getDocumentsFromInbox();
            } catch (AuthenticationInvalidTxtrException e) {
                Log.e(this, "getDocumentsFromInbox() failed", e);
                throw e;
            } catch (IOException e) {
                Log.e(this, "getDocumentsFromInbox() failed", e);
            }
        }
        return inboxDocuments;
    }

    protected HashMap<String, Document> getDeletedBooksFromVaultAsMap() throws IOException {
        final HashMap<String, Document> deletedDocumentMap = new HashMap<String, Document>();
        final List<Document> documentsFromInbox = getDocumentsFromInbox();
        final Set<String> deletedDocumentsId = localService.getIdsOfDeletedDocuments();
        // Keeps inbox documents whose ID is in the deleted set. For example, inbox A, B, C with
        // deleted IDs {B, X} gives {B}, and X is dropped because the inbox lacks it. Keying by ID
        // means a repeated inbox entry keeps the last one.
        for (Document document : documentsFromInbox) {
            if (deletedDocumentsId.contains(document.getDocumentID())) {
                deletedDocumentMap.put(document.getDocumentID(), document);
            }
        }
        return deletedDocumentMap;
    }

}
