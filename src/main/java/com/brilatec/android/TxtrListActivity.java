package com.brilatec.android;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base for the activities that show a list, like ListActivity but over any AbsListView with the id
 * android.R.id.list. The adapter is built by {@link #createListAdapter()} each time the activity
 * is ready (after fetchData), then {@link #updateViews()} runs.
 */
public abstract class TxtrListActivity extends TxtrActivity {

    /** The adapter of the list, as createListAdapter built it. */
    protected ListAdapter mAdapter;

    /** The list, bound when the content view is set. */
    protected AbsListView mList;

    /** The same list as mList. */
    protected AbsListView listView;

    /** A footer the subclass inflates; setFooter adds it to the list. */
    protected View listViewFooter;

    /** The first visible position of the list before its adapter was last replaced. */
    protected int mListItemOffset;

    private boolean mFooterSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
    }

    /**
     * Sets the content view; its layout must hold a list with the id android.R.id.list.
     */
    protected void initContentView() {
        setContentView(R.layout.list);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mList = (AbsListView) findViewById(android.R.id.list);
        listView = mList;
        if (mList != null) {
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(mList, view, position, id);
                }
            });
        }
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();
        mListItemOffset = listView.getFirstVisiblePosition();
        mAdapter = createListAdapter();
        // Footers are added once; the subclasses remove them when there is nothing more to load.
        if (!mFooterSet) {
            setFooter();
            mFooterSet = true;
        }
        listView.setAdapter(mAdapter);
        updateViews();
    }

    /**
     * Builds the adapter for the data fetched in fetchData.
     */
    protected abstract ListAdapter createListAdapter();

    /**
     * Adds listViewFooter, if any, to the list.
     */
    protected void setFooter() {
        if (listViewFooter != null && listView instanceof ListView) {
            ((ListView) listView).addFooterView(listViewFooter);
        }
    }

    /**
     * Called after the adapter has been set.
     */
    protected void updateViews() {
    }

    /**
     * Called when an item of the list is clicked.
     */
    protected void onListItemClick(AbsListView l, View v, int position, long id) {
    }

    public AbsListView getListView() {
        return mList;
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }
}
