package com.brilatec.android.store;

import static com.brilatec.android.store.StoreJobsTest.dragUp;
import static com.brilatec.android.store.StoreJobsTest.titles;
import static com.brilatec.android.store.StoreJobsTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;

import com.brilatec.android.AppBackend;
import com.brilatec.android.StartApp;
import com.brilatec.android.TxtrListActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A search with more matches than a page of 15 loads the rest when the user scrolls. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchPagingTest {

    private static final int BOOKS = 20;

    @Rule
    public AppBackend backend = new AppBackend(catalogue());

    /** The backend's stores with a catalogue of BOOKS tales and nothing else. */
    private static File catalogue() {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/backend.json").toPath()),
                    StandardCharsets.UTF_8));
            JSONArray books = new JSONArray();
            for (int i = 1; i <= BOOKS; i++) {
                books.put(new JSONObject().put("id", "tale-" + i).put("format", "EPUB").put("attributes",
                        new JSONObject().put("title", String.format("Lantern tale %02d", i)).put("author", "Clara Penn")
                                .put("price", 0).put("currency", "EUR").put("publication_date", "20200101")));
            }
            data.put("books", books).put("categories", new JSONArray()).put("channels", new JSONArray())
                    .put("users", new JSONArray()).put("feed", new JSONArray());
            File file = File.createTempFile("backend-paging", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void scrollingLoadsTheNextPageOfResults() throws Exception {
        TxtrListActivity search = (TxtrListActivity) StartApp.start(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lantern")
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertEquals(15, titles(search).size());

        // the user drags the list up
        dragUp(search.getListView(), 300, 150);
        waitFor(search, () -> search.getListAdapter().getCount() == BOOKS);

        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= BOOKS; i++) {
            expected.add(String.format("Lantern tale %02d", i));
        }
        assertEquals(expected, titles(search));
    }
}
