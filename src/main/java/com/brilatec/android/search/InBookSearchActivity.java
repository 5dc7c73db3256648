/*
 * Searches the open book for the user's keywords and lists the hits in two groups,
 * table-of-contents matches and full-text matches. fetchData reads the search app data from the
 * launch intent, picks a PDF or EPUB renderer from RendererFactory, and calls launchSearch.
 * launchSearch runs both searches on a background thread and builds the result rows on the UI
 * thread. Tapping a row interrupts any running search and restarts the renderer with the original
 * launch intent plus either a bookmark or a search result index. The volatile searching and
 * interrupted flags are shared by the UI thread, the background task and the lifecycle callbacks.
 */
package com.brilatec.android.search;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.util.ui.ToastHelper;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import renderer.impl.RendererFactory;
import renderer.service.EPUBRenderer;
import renderer.service.Renderer;

/**
 * This activity uses the renderers #searchForToc and #searchFor
 * 
 */
public class InBookSearchActivity extends TxtrActivity {

    private String documentId;
    private String documentUrl;
    private boolean m_isPreview;
    /**
     * The intent that launched the renderer, carried through the search app data. Result rows
     * reuse it to reopen the renderer at a hit.
     */
    private Intent rendererLaunchIntent;
    private Renderer renderer;
    /**
     * The renderer font size to restore after the full-text search, which runs at a fixed size of
     * 10 for EPUB.
     */
    private float currentFontSize;
    private String searchKeywords;
    /**
     * Both result lists are written in doInBackground on the background thread and read in
     * onProgressUpdate after publishProgress.
     */
    private List<Renderer.SearchResult> tocSearchResults;
    private List<Renderer.SearchResult> fullSearchResults;
    private Document document;
    private int pageCount;
    /**
     * Volatile because the background task, the lifecycle callbacks and the click handlers read
     * and write these from different threads. interrupted is reset at the start of each search and
     * checked only before the full-text pass.
     */
    private volatile boolean interrupted = false;
    /**
     * True from launchSearch until both result lists are built. While it is true,
     * onSearchRequested refuses a new query and the back key interrupts first.
     */
    private volatile boolean searching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.pageTitleSearch);
        // Runs before setContentView: the application finishes its registered search activities,
        // then registers this one.
        finishOtherSearches();
        setContentView(R.layout.inbook_search_results);

        // Shows a spinner in both result lists until onProgressUpdate replaces them.
        showLoadingAnimations();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        showLoadingAnimations();
        // A new query from the search dialog arrives here; the search runs only if fetchData set a
        // renderer.
        parseIntent(intent);
        if (renderer != null) {
            launchSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Interrupts on the UI thread, unlike interruptCurrentSearchThenDo. Setting interrupted
        // makes a search still in its TOC pass skip the full-text pass.
        if (renderer != null) {
            renderer.interruptCurrentSearch();
            interrupted = true;
        }
    }

    /**
     * Interrupts current search in threaded background and then does the given postProcess in UI-thread again
     */
    @TargetApi(3)
    private void interruptCurrentSearchThenDo(final Runnable postProcess) {
        // The toast appears only while a search runs, but the interrupt is sent whenever a
        // renderer exists.
        if (searching) {
            ToastHelper.showToast(this, "Interrupting search...");
        }
        // With no renderer nothing runs, so postProcess is skipped as well.
        if (renderer != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    renderer.interruptCurrentSearch();
                    interrupted = true;
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the UI thread after the interrupt call returns, so
                    // postProcess can start activities or finish this one.
                    if (postProcess != null) {
                        postProcess.run();
                    }
                };

            }.execute();
        }
    }

    @Override
    public void fetchData() throws Exception {
        super.fetchData();

        // Skipped when isResuming returns true, so a resumed activity keeps its earlier renderer
        // and results.
        if (!isResuming()) {

            parseIntent(getIntent());
            document = localService.getDocumentById(documentId, m_isPreview);
            // A known document picks the renderer by its format. An unknown one falls back to the
            // EPUB renderer, then to the PDF renderer.
            if (document != null) {
                if (document.getFormat() == Document.Format.PDF) {
                    renderer = RendererFactory.getCurrentPDFRenderer();
                } else {
                    renderer = RendererFactory.getCurrentEPUBRenderer();
                }
            } else {
                renderer = RendererFactory.getCurrentEPUBRenderer();
                if (renderer == null) {
                    renderer = RendererFactory.getCurrentPDFRenderer();
                }
            }

            // If neither factory call gives a renderer, no search starts and the loading spinners
            // stay.
            if (renderer != null) {
                pageCount = renderer.getPageCount();
                launchSearch();
            }
        }
    }

    private void parseIntent(Intent intent) {
        // The intent must carry the SearchManager app data bundle with the keys onSearchRequested
        // writes, including a non-null original.intent; if either is missing, this throws.
        Bundle bundle = intent.getBundleExtra(SearchManager.APP_DATA);
        documentId = bundle.getString(RendererConstants.DOC_ID);
        m_isPreview = bundle.getBoolean(RendererConstants.DOC_ISPREVIEW);
        documentUrl = bundle.getString("document.url");
        currentFontSize = bundle.getFloat("document.fontsize");
        rendererLaunchIntent = bundle.getParcelable("original.intent");
        // Every relaunch of the renderer from a result row carries searching set to true.
        rendererLaunchIntent.putExtra("searching", true);

        final String intentAction = intent.getAction();
        // Only ACTION_SEARCH updates the keywords, trimmed of surrounding whitespace. Other
        // actions keep the previous query.
        if (Intent.ACTION_SEARCH.equals(intentAction)) {
            searchKeywords = intent.getStringExtra(SearchManager.QUERY);
            if (searchKeywords != null) {
                searchKeywords = searchKeywords.trim();
            }
            Log.i(this, "Searching for: " + searchKeywords);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean result = false;
        // While a search runs, the request is refused and false is returned.
        if (!searching) {
            // Packs the same keys parseIntent reads, so the query intent delivered to onNewIntent
            // can rebuild the document state.
            Bundle bundle = new Bundle();

            bundle.putString("document.url", documentUrl);
            bundle.putString(RendererConstants.DOC_ID, documentId);
            bundle.putBoolean(RendererConstants.DOC_ISPREVIEW, m_isPreview);
            bundle.putFloat("document.fontsize", currentFontSize);
            bundle.putParcelable("original.intent", rendererLaunchIntent);

            startSearch(null, false, bundle, false);
            result = true;
        }
        return result;
    }

    /**
     * Kicks off the search to run in background thread
     */
    @TargetApi(3)
    private void launchSearch() {
        // Set on the UI thread before the task starts, and cleared at the end of onProgressUpdate.
        searching = true;

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Cleared here rather than at interrupt time, so an interrupt from an earlier
                // search does not skip this one. An interrupt that arrives after this line but
                // before the check below does skip the full-text pass.
                interrupted = false;

                Log.i(this, "Performing TOC search...");
                long tstart = System.currentTimeMillis();
                // The TOC search always runs; only the full-text pass below honours the
                // interrupted flag.
                tocSearchResults = renderer.searchForToc(searchKeywords);
                Log.i(this, "TOC search performed, took " + (System.currentTimeMillis() - tstart) + " ms.");
                Log.i(this, "Number of results: " + tocSearchResults.size());

                Log.i(this, "Clearing last full text search...");
                renderer.clearSearch();

                Log.i(this, "Performing text search...");
                tstart = System.currentTimeMillis();
                // EPUB renders at font size 10 during the full-text search, and the saved
                // currentFontSize is set back after it.
                if (renderer instanceof EPUBRenderer) {
                    ((EPUBRenderer) renderer).setFontSize(10);
                }

                // An interrupt during the TOC pass yields an empty full-text list, which the UI
                // then shows as no results.
                if (interrupted) {
                    fullSearchResults = new ArrayList<Renderer.SearchResult>();
                } else {
                    // The listener ignores each hit; results are collected afterwards from
                    // getSearchResults.
                    renderer.searchFor(searchKeywords, new Renderer.SearchResultListener() {
                        @Override
                        public void onSearchResult(Renderer.SearchResult result) {
                        }
                    });

                    Log.i(this, "Full text search performed, took " + (System.currentTimeMillis() - tstart) + " ms.");
                    if (renderer instanceof EPUBRenderer) {
                        ((EPUBRenderer) renderer).setFontSize(currentFontSize);
                    }

                    fullSearchResults = renderer.getSearchResults();
                    Log.i(this, "Number of results: " + fullSearchResults.size());
                }

                // Results reach the UI through a single progress update rather than onPostExecute;
                // the value 1 is never read.
                publishProgress(new Integer[] { 1 });
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // keywords are matched literally inside the highlight pattern
                String keywordPattern = Pattern.quote(String.valueOf(searchKeywords));

                // Clears the loading view, then adds one row and one separator for each TOC hit.
                ViewGroup resultList = (ViewGroup) findViewById(R.id.searchResultListToc);
                resultList.removeAllViews();

                for (final Renderer.SearchResult sr : tocSearchResults) {
                    // The section label is the TOC entry name followed by a comma. It is empty
                    // when the hit has no TOC entry or the name is blank.
                    String sectionString = "";
                    if (sr.getToc() != null) {
                        sectionString = "";
                        if (!"".equals(sr.getToc().name.trim())) {
                            sectionString = sr.getToc().name + ", ";
                        }
                    }

                    getLayoutInflater().inflate(R.layout.inbook_search_result, resultList);
                    // The row just inflated is the last child of resultList. The label shows the
                    // percentage through the book, e.g. page 30 of 120 shows 25%.
                    ViewGroup resultRow = (ViewGroup) resultList.getChildAt(resultList.getChildCount() - 1);

                    ((TextView) resultRow.getChildAt(0)).setText(sectionString + getApplication().getString(R.string.page) + " "
                            + sr.page + "/" + pageCount + " " + Math.round(((double) sr.page / (double) pageCount) * 100d) + "%");
                    // A blank context sentence gives an empty second line. Otherwise hits are
                    // wrapped in bold italic and shown between ellipses as HTML. The regex takes
                    // whole words that contain the keyword, ignoring case: for the keyword read,
                    // both Readers and read in "Readers read" are wrapped.
                    if ("".equals(sr.contextSentence.trim())) {
                        ((TextView) resultRow.getChildAt(1)).setText("");
                    } else {
                        ((TextView) resultRow.getChildAt(1)).setText(Html.fromHtml("..."
                                + sr.contextSentence.replace("*", "\\*").replaceAll(
                                        "(?i)\\b\\p{Alpha}*" + keywordPattern + "\\p{Alpha}*\\b", "<b><i>$0</i></b>") + "..."));
                    }

                    resultList.addView(getSeperatorView());

                    // A TOC row reopens the renderer at the TOC entry's location and leaves this
                    // activity open.
                    resultRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            interruptCurrentSearchThenDo(new Runnable() {

                                @Override
                                public void run() {
                                    // The index extra is removed so the renderer receives only a
                                    // bookmark.
                                    rendererLaunchIntent.removeExtra(RendererConstants.SEARCH_RESULT_INDEX);
                                    String bookmark = "";
                                    // PDF documents, or an unknown document read by a non-EPUB
                                    // renderer, jump by page number; all others use the TOC
                                    // bookmark string.
                                    if (document != null ? document.getFormat() == Document.Format.PDF
                                            : !(renderer instanceof EPUBRenderer)) {
                                        bookmark = sr.getToc().pageNumber + "";
                                    } else {
                                        bookmark = sr.getToc().bookmark;
                                    }
                                    rendererLaunchIntent.putExtra(RendererConstants.DOC_BOOKMARK, bookmark);
                                    startActivity(rendererLaunchIntent);
                                }
                            });
                        }
                    });
                }
                // With no hits, a single no-results entry fills the list.
                if (tocSearchResults.isEmpty()) {
                    getLayoutInflater().inflate(R.layout.noresults_entry, resultList);
                }

                // The full-text list is built the same way, except that a space comes before its
                // percent sign.
                resultList = (ViewGroup) findViewById(R.id.searchResultListFull);
                resultList.removeAllViews();

                for (final Renderer.SearchResult sr : fullSearchResults) {
                    String sectionString = "";
                    if (sr.getToc() != null) {
                        sectionString = "";
                        if (!"".equals(sr.getToc().name.trim())) {
                            sectionString = sr.getToc().name + ", ";
                        }
                    }

                    getLayoutInflater().inflate(R.layout.inbook_search_result, resultList);
                    ViewGroup resultRow = (ViewGroup) resultList.getChildAt(resultList.getChildCount() - 1);

                    ((TextView) resultRow.getChildAt(0)).setText(sectionString + getApplication().getString(R.string.page) + " "
                            + sr.page + "/" + pageCount + " " + Math.round(((double) sr.page / (double) pageCount) * 100d)
                            + " %");
                    if ("".equals(sr.contextSentence.trim())) {
                        ((TextView) resultRow.getChildAt(1)).setText("");
                    } else {
                        ((TextView) resultRow.getChildAt(1)).setText(Html.fromHtml("..."
                                + sr.contextSentence.replace("*", "\\*").replaceAll(
                                        "(?i)\\b\\p{Alpha}*" + keywordPattern + "\\p{Alpha}*\\b", "<b><i>$0</i></b>") + "..."));
                    }

                    resultList.addView(getSeperatorView());

                    // A full-text row swaps the bookmark for the hit's search result index,
                    // relaunches the renderer and then finishes this activity.
                    resultRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            interruptCurrentSearchThenDo(new Runnable() {

                                @Override
                                public void run() {
                                    rendererLaunchIntent.removeExtra(RendererConstants.DOC_BOOKMARK);
                                    rendererLaunchIntent.putExtra(RendererConstants.SEARCH_RESULT_INDEX, sr.index);
                                    startActivity(rendererLaunchIntent);
                                    InBookSearchActivity.this.finish();
                                }
                            });
                        }
                    });
                }
                if (fullSearchResults.isEmpty()) {
                    getLayoutInflater().inflate(R.layout.noresults_entry, resultList);
                }

                // Reset only after both lists are drawn, so the back key and new queries wait
                // until then.
                searching = false;
            }
        }.execute();
    }

    /**
     * A full-width divider made from a platform drawable and stretched horizontally by FIT_XY.
     */
    private View getSeperatorView() {
        ImageView seperator = new ImageView(InBookSearchActivity.this);
        seperator.setImageDrawable(getResources().getDrawable(android.R.drawable.divider_horizontal_textfield));
        seperator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        seperator.setScaleType(ImageView.ScaleType.FIT_XY);
        return seperator;
    }

    private void finishOtherSearches() {
        TxtrApplication txtrApp = (TxtrApplication) getApplication();
        txtrApp.finishSearchActivities();

        txtrApp.addSearchActivity(this);
    }

    /**
     * Replaces the contents of both result lists with a visible progress bar; used at creation and
     * before each new query.
     */
    private void showLoadingAnimations() {
        ViewGroup resultList = (ViewGroup) findViewById(R.id.searchResultListToc);
        resultList.removeAllViews();
        // Inflating with a root returns the root, so the lookup searches resultList.
        View loadingView = getLayoutInflater().inflate(R.layout.loadingview, resultList);
        loadingView.findViewById(R.id.loadingprogressbar).setVisibility(View.VISIBLE);

        resultList = (ViewGroup) findViewById(R.id.searchResultListFull);
        resultList.removeAllViews();
        loadingView = getLayoutInflater().inflate(R.layout.loadingview, resultList);
        loadingView.findViewById(R.id.loadingprogressbar).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResult = super.onPrepareOptionsMenu(menu);
        // Clearing after the superclass call leaves this activity with no options menu items while
        // keeping the superclass's return value.
        menu.clear();
        return superResult;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key interrupts a running search before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // With a search running, finish waits until the interrupt has been sent; otherwise the
            // activity finishes at once.
            if (searching && renderer != null) {
                interruptCurrentSearchThenDo(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                finish();
            }
            // The first back press is always consumed, whichever path ran; repeated presses reach
            // the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
