/*
 * Lists store categories, either the top level or the subcategories of the id given in the intent,
 * and opens the next screen when one is tapped. fetchData loads the categories, drops the one
 * named after the user's nature, sorts them by name, and on a subcategory level appends an
 * all-books entry; createListAdapter then wraps that list. A tap counts the entry's subcategories
 * on a background task and uses that count, the current id and the depth to choose between another
 * category screen and the document list. Both are started with request code 2, and their results
 * either finish or reload this screen.
 */
package com.brilatec.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.android.utils.ActionbarHelper;
import com.brilatec.connector.DocumentList;
import com.brilatec.entities.UserNature;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoreCategoryBrowsingActivity extends TxtrListActivity {

    /**
     * A value of -1 turns off the depth limit, because the check in onListItemClick then accepts
     * any depth.
     */
    public static final int MAXIMUM_CATEGORY_EXPLORING_DEPTH = -1;
    public static final int REQUEST_CODE_SHOW_BOOK_INFO = 2;

    private TxtrApplication application;

    /**
     * Filled by fetchData; it stays null when loading fails, and createListAdapter treats that as
     * an error.
     */
    private List<DocumentList> list;

    private String mSubCategoryId;

    private ActionBar mActionBar;

    @Override
    public void onCreate(final Bundle savedInstance) {
        // A null id means this screen shows the top-level categories.
        this.mSubCategoryId = getIntent().getStringExtra("category.id");
        super.onCreate(savedInstance);
        enableInformationDialogs(true);
        mActionBar = ActionbarHelper.handleActionbar(this,
                R.string.browseCategories);
        final String title = getIntent().getStringExtra("category.title");
        if (title != null) {
            mActionBar.setTitle(title);
        }
        // Only registers this activity with the application as a store activity.
        finishOtherStoreActivities();
    }

    private void finishOtherStoreActivities() {
        TxtrApplication app = (TxtrApplication) getApplication();
        app.addStoreActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 from a child screen closes this one as well; a cancel reloads the
        // categories.
        if (requestCode == 63535 || requestCode == 2) {
            if (resultCode == 2) {
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                reload();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void initContentView() {
        setContentView(R.layout.list);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();

        // Cleared first, so that an exception from the store service leaves it null rather than
        // stale.
        list = null;

        userService.detectAndSetUserNature();

        // Defaults to 0; it becomes the size of the appended all-books entry.
        final int extraCategorySize = getIntent()
                .getIntExtra("category.size", 0);

        if (this.mSubCategoryId != null) {
            list = storeService.getSubCategories(mSubCategoryId);
        } else {
            list = storeService.getCategories();
        }
        DocumentList root = null;
        final UserNature uNature = userService.getUserNature();
        // Keeps the last entry whose name equals the user nature's name; when the nature is null,
        // or nothing matches, root stays null.
        for (DocumentList l : this.list) {
            if (uNature != null) {
                if (uNature.getName().equals(l.getName())) {
                    root = l;
                }
            }
        }

        this.list.remove(root);

        // Sorted by name using DocumentListComparator.
        Collections.sort(this.list, new DocumentListComparator());

        // Added after sorting, so the all-books entry stays last; it reuses the current
        // subcategory id and the size passed in by the caller.
        if (mSubCategoryId != null) {
            this.list.add(new DocumentList(this.mSubCategoryId, null,
                    userService.getUserName(), getString(R.string.allBooks),
                    extraCategorySize));
        }
    }

    @Override
    public void continueOnReady() {
        super.continueOnReady();
        // Subcategory screens report their id; the top level reports a fixed store path.
        if (this.mSubCategoryId != null) {
            analyticsService.reportGeneralEvent("/category/"
                    + mSubCategoryId);
        } else {
            analyticsService.reportGeneralEvent("/store/categoryview");
        }
    }

    @Override
    protected ListAdapter createListAdapter() {
        // Stops the old adapter's thumbnail fetching before it is replaced.
        if (mAdapter != null && mAdapter instanceof CommonAbsAdapter) {
            ((CommonAbsAdapter)mAdapter).stopThumbnailFetchingHandler();
        }
        // A null or empty list shows an error toast and falls back to an empty adapter.
        if (list != null && !list.isEmpty()) {
            mAdapter = new DocumentListAdapter(list);
        } else {
            ToastHelper.showErrorToast(this,
                    getString(R.string.messageUnableToContactServer));
            mAdapter = new DocumentListAdapter(new ArrayList<DocumentList>(0));
        }
        return mAdapter;
    }

    @Override
    protected void onListItemClick(final AbsListView l, final View v,
            final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        final DocumentList cat = (DocumentList) l.getAdapter()
                .getItem(position);
        new TxtrBaseAsyncTask<String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            };

            @Override
            protected Integer performTaskInBackground(
                    final String... params) throws Exception {
                // params[0] is the tapped entry's id; a null id counts as zero subcategories,
                // which leads to the document list.
                return (params[0] != null) ? storeService
                        .getSubCategories(params[0]).size() : 0;
            };

            @Override
            protected void continueOnPostExecute(final Integer result) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                int categoryDepth = 0;
                String categoryID = "";
                // The depth defaults to 0 and the id to an empty string when this screen's intent
                // lacks them.
                if (getIntent().hasExtra("category.depth")) {
                    categoryDepth = getIntent().getExtras().getInt(
                            "category.depth", 0);
                }
                if (getIntent().hasExtra("category.id")) {
                    categoryID = getIntent().getExtras().getString(
                            "category.id");
                }
                Log.i(this, "Selected Category : " + cat.getListName());
                // Opens another category screen only when there are at least two subcategories,
                // the tapped entry's global id differs from this screen's id, and the depth limit
                // allows it; with exactly one subcategory, for example, the document list opens
                // instead.
                if ((result.intValue() > 1)
                        && (!categoryID.equalsIgnoreCase(cat.getGlobalID()))
                        && ((StoreCategoryBrowsingActivity.MAXIMUM_CATEGORY_EXPLORING_DEPTH == -1) || (StoreCategoryBrowsingActivity.MAXIMUM_CATEGORY_EXPLORING_DEPTH > categoryDepth))) {
                    intent.setClass(StoreCategoryBrowsingActivity.this,
                            StoreCategoryBrowsingActivity.class);
                    // The depth grows only when another category screen is opened.
                    categoryDepth += 1;
                } else {
                    intent.setClass(StoreCategoryBrowsingActivity.this,
                            StoreBrowsingActivity.class);
                }
                intent.putExtra("category.id", cat.getGlobalID());
                intent.putExtra("category.size", cat.getSize());

                // The all-books entry takes the current action bar title rather than its own
                // label.
                if (cat.getListName().equals(getString(R.string.allBooks))) {
                    intent.putExtra("category.title", mActionBar.getTitle());
                } else {
                    intent.putExtra("category.title", cat.getListName());
                }
                intent.putExtra("category.depth", categoryDepth);
                // The dialog is closed before the next screen starts.
                dismissLoadingDialog();
                startActivityForResult(intent,
                        StoreCategoryBrowsingActivity.REQUEST_CODE_SHOW_BOOK_INFO);
                overridePendingTransition(0, 0);
            }

            @Override
            protected void onError() {
                dismissLoadingDialog();
                Exception error = getError();
                StoreCategoryBrowsingActivity.this.onError(error);
            }
        }.execute(cat.getID());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_storebrowsingactivity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);
        // Sorting does not apply to categories, so the sort group is hidden.
        menu.setGroupVisible(R.id.menuGroupSortable, false);
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        this.startSearch(null, false, null, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Search and home are consumed here; all other items go to the base class.
        boolean result = true;
        if (menuItem.getItemId() == R.id.titlebar_imagebutton_search) {
            onSearchRequested();
        } else if (menuItem.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    private class DocumentListAdapter extends ArrayAdapter<DocumentList> {

        public DocumentListAdapter(final List<DocumentList> objects) {
            super(StoreCategoryBrowsingActivity.this, 0, 0, objects);
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when there is one and inflates a new row only when there is
            // not.
            if (view == null) {
                view = getLayoutInflater().inflate(
                        R.layout.storecategory_listentry, null);
            }
            ((TextView) view.findViewById(R.id.categoryTitle))
                    .setText(getItem(position).getListName());
            // The size view is hidden, yet its text is still filled in below.
            view.findViewById(R.id.categorySize).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.categorySize))
                    .setText(getItem(position).getSize()
                            + " "
                            + getString(R.string.books));

            return view;
        }
    }

    private class DocumentListComparator implements Comparator<DocumentList> {
        @Override
        public int compare(final DocumentList list1, final DocumentList list2) {
            // Equal names give 0; otherwise the names are compared in their natural string order.
            return list1.getName().equals(list2.getName()) ? 0 : list1.getName()
                    .compareTo(list2.getName());
        }
    }

}
