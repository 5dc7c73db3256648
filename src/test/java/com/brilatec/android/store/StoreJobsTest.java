package com.brilatec.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilatec.android.AppBackend;
import com.brilatec.android.ChannelListActivity;
import com.brilatec.android.R;
import com.brilatec.android.StartApp;
import com.brilatec.android.StoreBrowsingActivity;
import com.brilatec.android.StoreCategoryBrowsingActivity;
import com.brilatec.android.StoreLandingPageActivity;
import com.brilatec.android.StoreSearchActivity;
import com.brilatec.android.TxtrApplication;
import com.brilatec.android.TxtrListActivity;
import com.brilatec.android.channels.ChannelsView;
import com.brilatec.android.ui.feed.FeedActivity;
import com.brilatec.android.ui.feed.FeedScrollView;
import com.brilatec.entities.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The store jobs, from the screens' own intents against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreJobsTest {

    @Rule
    public AppBackend backend = new AppBackend();

    private final TxtrApplication app = (TxtrApplication) RuntimeEnvironment.getApplication();

    static Intent action(String name) {
        return new Intent("com.brilatec.android.intent.action." + name)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Runs the looper (drawing frames) until the condition holds, at most 20 s. */
    static void waitFor(Activity activity, Callable<Boolean> condition) throws Exception {
        assertTrue("timed out waiting on " + activity.getClass().getSimpleName(), StartApp.until(activity, 20000, condition));
    }

    static void save(Activity activity, String name) throws Exception {
        StartApp.save(activity, new File(StartApp.SCREENS, name + ".png"));
    }

    /** The titles a list screen shows, in order, once it has loaded. */
    static List<String> titles(TxtrListActivity list) throws Exception {
        waitFor(list, () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        ListAdapter adapter = list.getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            titles.add(item instanceof Document ? ((Document) item).getTitle() : String.valueOf(item));
        }
        return titles;
    }

    static void tapRow(TxtrListActivity list, String title) throws Exception {
        List<String> titles = titles(list);
        int row = titles.indexOf(title);
        assertTrue(title + " not in " + titles, row >= 0);
        list.getListView().performItemClick(list.getListView().getChildAt(row), row, row);
    }

    /** A finger drawn up the view at x 100, from one y to another, in one move. */
    static void dragUp(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /** Whether the view tree shows a text view with this text. */
    static boolean shownText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shownText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void landingPageShowsTheTeaserAndTheServersChannels() throws Exception {
        Activity store = StartApp.start(app, action("SHOW_STORE"));
        assertTrue(store instanceof StoreLandingPageActivity);
        ViewGroup channels = (ViewGroup) store.findViewById(R.id.storelandingpageactivity_channelGroup);
        ImageView teaser = (ImageView) store.findViewById(R.id.landingPageTeaserImageView);
        waitFor(store, () -> channels.getChildCount() == 3 && teaser.getDrawable() != null);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < channels.getChildCount(); i++) {
            ChannelsView channel = (ChannelsView) channels.getChildAt(i).findViewById(R.id.landingPageChannelView);
            StringBuilder books = new StringBuilder(((TextView) channel.findViewById(R.id.channel_name)).getText() + ":");
            for (int j = 0; j < channel.getDocumentAdapter().getCount(); j++) {
                books.append(' ').append(((Document) channel.getDocumentAdapter().getItem(j)).getDocumentID());
            }
            shown.add(books.toString());
        }
        assertEquals(List.of("Bestsellers: cat-1002 cat-1001 cat-1003", "New releases: cat-1003 cat-1002",
                "Free books: cat-1001 cat-1003"), shown);
        assertEquals(View.VISIBLE, teaser.getVisibility());
        save(store, "landing");

        // a cover in a channel opens the book's info
        Gallery gallery = (Gallery) channels.getChildAt(1).findViewById(R.id.documents_gallery);
        gallery.performItemClick(gallery.getChildAt(0), 1, 1);
        Intent info = StartApp.nextStarted(store);
        assertEquals("com.brilatec.android.intent.action.SHOW_BOOKINFO", info.getAction());
        assertEquals("cat-1002", info.getStringExtra("document.id"));
    }

    @Test
    public void channelTitleOpensTheWholeChannel() throws Exception {
        Activity store = StartApp.start(app, action("SHOW_STORE"));
        ViewGroup channels = (ViewGroup) store.findViewById(R.id.storelandingpageactivity_channelGroup);
        waitFor(store, () -> channels.getChildCount() == 3);
        channels.getChildAt(0).findViewById(R.id.channel_name_button).performClick();

        TxtrListActivity list = (TxtrListActivity) StartApp.start(app, StartApp.nextStarted(store));
        assertTrue(list instanceof ChannelListActivity);
        assertEquals("Bestsellers", list.getTitle());
        assertEquals(List.of("A Year in the Garden", "The Harbour Light", "Tide Tables"), titles(list));
        save(list, "channel");
    }

    @Test
    public void categoriesLeadThroughSubcategoriesToTheirBooksSortedByTheMenu() throws Exception {
        TxtrListActivity roots = (TxtrListActivity) StartApp.start(app, action("SHOW_CATEGORIES"));
        assertTrue(roots instanceof StoreCategoryBrowsingActivity);
        assertEquals(List.of("Fiction", "Non-fiction"), titles(roots));

        tapRow(roots, "Non-fiction");
        TxtrListActivity sub = (TxtrListActivity) StartApp.start(app, StartApp.nextStarted(roots));
        assertTrue(sub instanceof StoreCategoryBrowsingActivity);
        assertEquals(List.of("Home and garden", "Sea and coast", "All books"), titles(sub));

        tapRow(sub, "Sea and coast");
        TxtrListActivity books = (TxtrListActivity) StartApp.start(app, StartApp.nextStarted(sub));
        assertTrue(books instanceof StoreBrowsingActivity);
        assertEquals(List.of("Tide Tables"), titles(books));
        save(books, "category");

        tapRow(sub, "All books");
        TxtrListActivity all = (TxtrListActivity) StartApp.start(app, StartApp.nextStarted(sub));
        assertEquals(List.of("A Year in the Garden", "Tide Tables"), titles(all));

        // the menu's sort by date puts the newest first
        shadowOf(all).getOptionsMenu().performIdentifierAction(R.id.menuItemSortByDate, 0);
        waitFor(all, () -> "Tide Tables".equals(((Document) all.getListAdapter().getItem(0)).getTitle()));
        assertEquals(List.of("Tide Tables", "A Year in the Garden"), titles(all));
    }

    @Test
    public void searchListsTheServersMatches() throws Exception {
        TxtrListActivity search = (TxtrListActivity) StartApp.start(app,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour").setPackage(app.getPackageName()));
        assertTrue(search instanceof StoreSearchActivity);
        assertEquals(List.of("The Harbour Light", "Tide Tables", "The Harbour Light Returns"), titles(search));
        save(search, "store-search");

        tapRow(search, "Tide Tables");
        Intent info = StartApp.nextStarted(search);
        assertEquals("com.brilatec.android.intent.action.SHOW_BOOKINFO", info.getAction());
        assertEquals("cat-1003", info.getStringExtra("document.id"));
    }

    @Test
    public void searchWithoutMatchesShowsTheEmptyEntry() throws Exception {
        StoreSearchActivity search = (StoreSearchActivity) StartApp.start(app,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra").setPackage(app.getPackageName()));
        String noResults = search.getString(R.string.search_no_results);
        waitFor(search, () -> shownText(search.getWindow().getDecorView(), noResults));
        assertEquals(0, search.getListAdapter().getCount());
        save(search, "noresults");
    }

    @Test
    public void authorAndPublisherLinksOfABookSearchTheStore() throws Exception {
        Activity info = StartApp.start(app, action("SHOW_BOOKINFO").putExtra("document.id", "cat-1001"));
        waitFor(info, () -> info.findViewById(R.id.BookInfo_authorSearch).isShown());

        info.findViewById(R.id.BookInfo_authorSearch).performClick();
        Intent byAuthor = StartApp.nextStarted(info);
        assertEquals("com.brilatec.android.intent.action.START_PREDEF_SEARCH", byAuthor.getAction());
        TxtrListActivity author = (TxtrListActivity) StartApp.start(app, byAuthor);
        assertEquals(List.of("The Harbour Light", "The Harbour Light Returns"), titles(author));

        info.findViewById(R.id.BookInfo_publisherSearch).performClick();
        TxtrListActivity publisher = (TxtrListActivity) StartApp.start(app, StartApp.nextStarted(info));
        assertEquals("Quay Press", publisher.getIntent().getStringExtra("query"));
        assertEquals(List.of("The Harbour Light", "The Harbour Light Returns"), titles(publisher));
        save(publisher, "publisher");
    }

    @Test
    public void feedShowsTheTimelineToItsEndAndAPostsDetails() throws Exception {
        FeedActivity feed = (FeedActivity) StartApp.start(app, new Intent(app, FeedActivity.class));
        ViewGroup posts = (ViewGroup) feed.findViewById(R.id.feedAdapterView);
        waitFor(feed, () -> posts.getChildCount() == 3 && posts.getChildAt(0).getWidth() > 0);
        assertEquals("Started the garden book, the March chapter is lovely.",
                ((TextView) posts.getChildAt(0).findViewById(R.id.textView_postText)).getText().toString());
        assertEquals("Bernd", ((TextView) posts.getChildAt(1).findViewById(R.id.textView_userDisplayName)).getText().toString());
        save(feed, "feed");

        // dragged up to its end, the feed asks the server for older posts: there are none, and its loading row goes
        FeedScrollView scroll = (FeedScrollView) feed.findViewById(R.id.feedScrollView);
        assertEquals(View.VISIBLE, scroll.getLoadingView().getVisibility());
        dragUp(scroll, 400, 200);
        waitFor(feed, () -> scroll.getLoadingView().getVisibility() == View.GONE);
        assertEquals(3, posts.getChildCount());

        posts.getChildAt(1).performClick();
        waitFor(feed, () -> {
            Fragment details = feed.getSupportFragmentManager().findFragmentByTag("FeedDetailsDialogFragment");
            return details != null && details.getView() != null
                    && "The Harbour Light".equals(((TextView) details.getView().findViewById(R.id.textView_bookTitle)).getText().toString());
        });
        DialogFragment details = (DialogFragment) feed.getSupportFragmentManager().findFragmentByTag("FeedDetailsDialogFragment");
        assertEquals("Finished The Harbour Light in one evening.",
                ((TextView) details.getView().findViewById(R.id.textView_postText)).getText().toString());
        // three pages at two minutes each: no whole hour
        assertEquals("Reading time: 0",
                ((TextView) details.getView().findViewById(R.id.textView_readingTime)).getText().toString());
        CheckoutJobsTest.saveDialog(details, "feed-details");
    }
}
