package com.brilatec.connector.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilatec.connector.AuthentificationResult;
import com.brilatec.connector.Basket;
import com.brilatec.connector.BeagleManager;
import com.brilatec.connector.Channel;
import com.brilatec.connector.CommonConnector;
import com.brilatec.connector.DocumentList;
import com.brilatec.connector.DocumentListManager;
import com.brilatec.connector.FeedManager;
import com.brilatec.connector.SearchResult;
import com.brilatec.connector.StoreManager;
import com.brilatec.connector.UserManager;
import com.brilatec.connector.util.ConnectorConfiguration;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;
import com.brilatec.entities.UserNature;
import com.brilatec.entities.feed.FeedItem;
import com.brilatec.entities.generic.DefaultLocalDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/**
 * The connector's managers, as the app's services call them, against the backend replacement
 * started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0, new File("stubs/server/backend.json"));
        OnlineDocumentCache.getCache().invalidateAllDocuments();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app's connector configuration, pointed at the server, in the given store. */
    private TxtrConnector connect(String nature) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/connector/connector.json").toPath()),
                StandardCharsets.UTF_8)).put(CommonConnector.COM_TXTR_CONNECTOR_ENDPOINT, server.getEndpoint())
                .put(CommonConnector.COM_TXTR_CONNECTOR_ENDPOINT_SECURE, server.getEndpoint())
                .put(CommonConnector.COM_TXTR_CONNECTOR_NATURE, nature);
        return (TxtrConnector) ConnectorConfiguration.configure(config.toString());
    }

    private TxtrConnector logIn(String user, String password, String nature) throws Exception {
        TxtrConnector connector = connect(nature);
        assertEquals(AuthentificationResult.AuthResultCode.SUCCESS,
                connector.getAuthentificationManager().authenticateUserByName(user, password).getResultCode());
        return connector;
    }

    private static List<String> titles(List<? extends Document> documents) {
        List<String> titles = new ArrayList<>();
        for (Document d : documents) {
            titles.add(d.getTitle());
        }
        return titles;
    }

    @Test
    public void logInChecksTheStoredUserAndPasswordHash() throws Exception {
        TxtrConnector connector = connect("demo.books.uk");
        List<UserNature> natures = connector.getUserManager().getUserNatures();
        assertEquals("demo.books.uk", natures.get(0).getName());
        assertEquals(8, natures.get(0).getPasswordPolicy().getMinimumLength());
        assertEquals(server.getEndpoint() + "/shop/uk", natures.get(0).getShopUrl());

        AuthentificationResult wrong = connector.getAuthentificationManager().authenticateUserByName("anna", "harbour-light8");
        assertEquals(AuthentificationResult.AuthResultCode.FAILURE, wrong.getResultCode());
        assertNull(wrong.getToken());
        assertNull(connector.getCurrentUserToken());

        AuthentificationResult right = connector.getAuthentificationManager().authenticateUserByName("anna@example.org", "harbour-light7");
        assertEquals(AuthentificationResult.AuthResultCode.SUCCESS, right.getResultCode());
        assertEquals("anna", connector.getCurrentUser());
        assertEquals(right.getToken(), connector.getCurrentUserToken());
        assertEquals("true", connector.getUserManager().getUserSettings().get(TxtrUserUtils.VALID_ADDRESS));

        // a user of another store cannot log in here
        assertEquals(AuthentificationResult.AuthResultCode.FAILURE,
                connect("demo.books.uk").getAuthentificationManager().authenticateUserByName("bernd", "Gartenweg-12").getResultCode());
    }

    @Test
    public void createdAccountCanLogInAndItsNameIsTaken() throws Exception {
        UserManager users = connect("demo.books.uk").getUserManager();
        assertEquals(UserManager.UserCreationResult.OK, users.createUserWithSettings("carla", "carla@example.org", "sea-shell-42", false));
        assertEquals(UserManager.UserCreationResult.USERNAME_IN_USE, users.createUserWithSettings("Carla", "c2@example.org", "x-1234567", false));

        TxtrConnector connector = logIn("carla", "sea-shell-42", "demo.books.uk");
        assertEquals("carla@example.org", connector.getUserManager().getUser().getEmail());
    }

    @Test
    public void libraryListsOwnCopiesDownloadsAndTakesUploads() throws Exception {
        TxtrConnector connector = logIn("anna", "harbour-light7", "demo.books.uk");
        DocumentList inbox = connector.getDocumentListManager().getInbox();
        List<OnlineDocument> library = connector.getDocumentManager().getDocumentsInList(inbox.getID());

        assertEquals(List.of("A Year in the Garden", "Tide Tables"), titles(library));
        OnlineDocument garden = library.get(0);
        assertEquals("cat-1002", garden.getCatalogDocumentID());
        assertEquals(Document.Format.EPUB, garden.getFormat());
        try (InputStream in = garden.getDocumentURL().openStream()) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/books/garden.epub").toPath()), in.readAllBytes());
        }

        // another user's token does not fetch the file
        TxtrConnector other = logIn("bernd", "Gartenweg-12", "demo.books.de");
        try {
            new TxtrDocument(other, new JSONObject().put("documentID", garden.getDocumentID()).put("format", "EPUB")
                    .put("versionAccessType", "FREE")).getDocumentURL().openStream();
            fail("another user downloaded the book");
        } catch (IOException expected) {
        }

        File file = tmp.newFile("Harbour notes.pdf");
        Files.copy(new File("stubs/books/tides.pdf").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String id = connector.getDocumentManager().uploadDocument(inbox.getID(), file, Document.Format.PDF);
        library = connector.getDocumentManager().getDocumentsInList(inbox.getID());
        assertEquals(List.of("A Year in the Garden", "Tide Tables", "Harbour notes"), titles(library));
        assertEquals(id, library.get(2).getDocumentID());
    }

    @Test
    public void storeSearchFiltersByWordsCategoryAndSort() throws Exception {
        TxtrConnector connector = connect("demo.books.uk");

        SearchResult harbour = connector.getSearchManager().search("harbour light", "title");
        assertEquals(List.of("The Harbour Light", "The Harbour Light Returns"), titles(harbour.getResults()));
        assertEquals(2, harbour.getTotalNumberOfResults());

        SearchResult nonfiction = connector.getSearchManager().getDocumentsFromCategory("nonfiction");
        assertEquals(List.of("A Year in the Garden", "Tide Tables"), titles(nonfiction.getResults()));

        nonfiction.sort(SearchResult.Criteria.DATE, "nonfiction");
        assertEquals(List.of("Tide Tables", "A Year in the Garden"), titles(nonfiction.getResults()));

        // the garden book is not sold in the German store
        SearchResult german = connect("demo.books.de").getSearchManager().getDocumentsFromCategory("nonfiction");
        assertEquals(List.of("Tide Tables"), titles(german.getResults()));
    }

    @Test
    public void landingPageChannelsCarryTheirBooksAndTeaser() throws Exception {
        DocumentListManager lists = connect("demo.books.uk").getDocumentListManager();
        Channel teaser = lists.getSingleChannel("teaser");
        assertEquals("Coming soon", teaser.getName());
        assertEquals(List.of("The Harbour Light Returns", "The Harbour Light"), titles(teaser.getDocuments()));
        assertNotNull(teaser.getLargeTeaser());

        Channel bestsellers = lists.getSingleChannel("bestsellers");
        assertNull(bestsellers.getLargeBanner());
        assertEquals(List.of("A Year in the Garden", "The Harbour Light", "Tide Tables"),
                titles(bestsellers.getDocumentsFromChannel(0, 15, SearchResult.Criteria.TITLE)));
    }

    @Test
    public void feedPagesBackToOlderEntries() throws Exception {
        FeedManager feed = connect("demo.books.uk").getFeedManager();
        List<FeedItem> newest = feed.getFeed(2);
        assertEquals("feed-3", newest.get(0).getID());
        assertEquals("A Year in the Garden", newest.get(0).getDocument().getTitle());
        assertEquals("feed-2", newest.get(1).getID());
        List<FeedItem> older = feed.getTimelineOlderThan("feed-2", 10);
        assertEquals(1, older.size());
        assertEquals("Looking forward to the sequel!", older.get(0).getComment());
    }

    @Test
    public void devicePairingIsKeptPerUser() throws Exception {
        TxtrConnector connector = logIn("anna", "harbour-light7", "demo.books.uk");
        BeagleManager beagle = connector.getBeagleManager();
        String token = connector.getCurrentUserToken();
        assertEquals(BeagleManager.BeaglePairResult.SUCCESS, beagle.setBeaglePairingData(token, "00:11:22:33:44:55", "pair-7"));
        assertEquals("00:11:22:33:44:55", beagle.getBeaglePairingData(token).getBluetoothId());
        beagle.removeBeaglePairingData(token);
        try {
            beagle.getBeaglePairingData(token);
            fail("an unpaired device was read back");
        } catch (TxtrException e) {
            assertEquals(TxtrException.ErrorCode.UNKNOWN_ENTITY_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void bookmarkSyncsToTheUsersOtherDevice() throws Exception {
        TxtrConnector phone = logIn("anna", "harbour-light7", "demo.books.uk");
        OnlineDocument garden = phone.getDocumentManager()
                .getDocumentsInList(phone.getDocumentListManager().getInbox().getID()).get(0);
        DefaultLocalDocument onPhone = new DefaultLocalDocument(garden);
        onPhone.addBookmark("March", "ch2.xhtml#sowing", "sow the peas", "Sowing starts", 40);
        assertTrue(phone.getDocumentManager().syncBookmarks(onPhone));

        OnlineDocumentCache.getCache().invalidateAllDocuments();
        TxtrConnector tablet = logIn("anna", "harbour-light7", "demo.books.uk");
        DefaultLocalDocument onTablet = new DefaultLocalDocument(garden);
        assertTrue(tablet.getDocumentManager().syncBookmarks(onTablet));

        Document.Bookmark synced = onTablet.getBookmark("ch2.xhtml#sowing");
        assertEquals("March", synced.name);
        assertEquals("sow the peas", synced.getNote());
        assertEquals(40, synced.progress);
    }

    @Test
    public void checkoutFulfilsFreeBasketsAndRefusesUnpaidOnes() throws Exception {
        TxtrConnector connector = logIn("anna", "harbour-light7", "demo.books.uk");
        StoreManager store = connector.getStoreManager();

        Basket free = store.createNewBasket();
        free.addDocumentToBasket("cat-1001");
        StoreManager.CheckoutResult got = free.checkout();
        assertEquals(StoreManager.CheckoutResultCode.SUCCESS, got.resultCode);

        Basket priced = store.createNewBasket();
        priced.addDocumentToBasket("cat-1002");
        assertEquals(StoreManager.CheckoutResultCode.FAILURE_PAYMENT_NOT_POSSIBLE, priced.checkout().resultCode);
        assertTrue(server.markPaymentMade(priced.getBasketId()));
        assertEquals(StoreManager.CheckoutResultCode.SUCCESS, priced.checkout().resultCode);

        List<OnlineDocument> library = connector.getDocumentManager()
                .getDocumentsInList(connector.getDocumentListManager().getInbox().getID());
        assertEquals(List.of("A Year in the Garden", "Tide Tables", "The Harbour Light", "A Year in the Garden"), titles(library));
        assertEquals(got.newDocumentId, library.get(2).getDocumentID());
    }

    @Test
    public void serverErrorsReachTheClientWithTheirCode() throws Exception {
        TxtrConnector connector = logIn("bernd", "Gartenweg-12", "demo.books.de");
        Basket basket = connector.getStoreManager().createNewBasket();
        try {
            basket.addDocumentToBasket("cat-1002");
            fail("a book of another store went into the basket");
        } catch (TxtrException e) {
            assertEquals("ILLEGAL_ARGUMENT_ERROR", e.getReaktorErrorCodeAsString());
        }

        connector.setCurrentUser("bernd", "tok-expired");
        try {
            connector.getDocumentListManager().getInbox();
            fail("a stale token listed the library");
        } catch (AuthenticationInvalidTxtrException e) {
            assertEquals(TxtrException.ErrorCode.AUTHENTICATION_INVALID, e.getErrorCode());
        }
    }
}
