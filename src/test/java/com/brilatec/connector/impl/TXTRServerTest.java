package com.brilatec.connector.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brilatec.connector.CommonConnector;
import com.brilatec.connector.DocumentList;
import com.brilatec.connector.UserManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connector's JSON-RPC calls, posted through StreamUtils to a JSON-RPC server on this machine
 * that answers each method with the replies queued for it.
 */
@RunWith(RobolectricTestRunner.class)
public class TXTRServerTest {

    private static final String AUTH = "WSAuth.authenticateAnonymousUser";
    private static final String CATEGORIES = "WSContentCategoryMgmt.getCatalogContentCategoryRootsForUser";
    private static final String FICTION = "{\"result\":[{\"globalID\":\"g1\",\"ID\":\"1\",\"name\":\"Fiction\"}]}";

    private final Map<String, ArrayDeque<String>> replies = new HashMap<>();
    private final List<JSONObject> calls = new ArrayList<>();
    private volatile String slowMethod;
    private HttpServer server;
    private TxtrConnector connector;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONObject call = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
                String method = call.getString("method");
                String reply;
                synchronized (calls) {
                    calls.add(call);
                    reply = replies.get(method).poll();
                }
                if (method.equals(slowMethod)) {
                    Thread.sleep(2000);
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();

        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, Object> configuration = new HashMap<>();
        configuration.put(CommonConnector.COM_TXTR_CONNECTOR_ENDPOINT, endpoint);
        configuration.put(CommonConnector.COM_TXTR_CONNECTOR_ENDPOINT_SECURE, endpoint);
        configuration.put(CommonConnector.COM_TXTR_CONNECTOR_NATURE, "acme.en");
        configuration.put(CommonConnector.COM_TXTR_CONNECTOR_READ_TIMEOUT, 500);
        connector = new TxtrConnector();
        connector.configure(configuration);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void reply(String method, String... answers) {
        replies.put(method, new ArrayDeque<>(Arrays.asList(answers)));
    }

    private static String anonymousToken(String token) {
        return "{\"result\":{\"token\":\"" + token + "\",\"resultCode\":\"SUCCESS\"}}";
    }

    @Test
    public void anErrorBodyIsThrownAsTxtrException() {
        reply(AUTH, anonymousToken("anon-1"));
        reply(CATEGORIES, "{\"error\":{\"code\":500,\"callId\":\"c1\",\"msg\":\"down\",\"reaktorErrorCode\":\"INTERNAL_SERVER_ERROR\"}}");

        TxtrException e = assertThrows(TxtrException.class, () -> connector.getDocumentListManager().getCategories());

        assertEquals(TxtrException.ErrorCode.INTERNAL_SERVER_ERROR, e.getErrorCode());
    }

    @Test
    public void aReadTimeoutIsThrownAsTimeoutTxtrException() {
        reply(AUTH, anonymousToken("anon-1"));
        reply(CATEGORIES, FICTION);
        slowMethod = CATEGORIES;

        assertThrows(TimeoutTxtrException.class, () -> connector.getDocumentListManager().getCategories());
    }

    @Test
    public void aStaleAnonymousTokenIsReplacedAndTheReplayAnswers() throws Exception {
        reply(AUTH, anonymousToken("anon-1"), anonymousToken("anon-2"));
        reply(CATEGORIES, "{\"error\":{\"code\":401,\"msg\":\"expired\",\"reaktorErrorCode\":\"AUTHENTICATION_INVALID\"}}", FICTION);

        List<DocumentList> categories = connector.getDocumentListManager().getCategories();

        assertEquals("Fiction", categories.get(0).getName());
        assertEquals("anon-2", calls.get(3).getJSONArray("params").getString(0));
    }

    @Test
    public void aBasketListsEachPositionsDocumentOnce() throws Exception {
        reply("WSShopMgmt.getBasket", "{\"result\":{\"ID\":\"b1\",\"positions\":["
                + "{\"item\":{\"documentID\":\"d1\"}},{\"item\":{\"documentID\":\"d2\"}}]}}");

        assertEquals(Arrays.asList("d1", "d2"), connector.getStoreManager().getBasket("b1").getDocumentIds());
    }

    @Test
    public void aNewAccountSendsItsAddressUnderTheKeysTheAppReads() throws Exception {
        reply("WSUserMgmt.createUserWithSettings", "{\"result\":{\"name\":\"OK\"}}");

        UserManager.UserCreationResult result = connector.getUserManager()
                .createUserWithSettings("ann", "ann@example.com", "secret", false);

        assertEquals(UserManager.UserCreationResult.OK, result);
        JSONObject settings = calls.get(0).getJSONArray("params").getJSONObject(3);
        assertTrue(settings.has(TxtrUserUtils.ADDRESS_1));
        assertTrue(settings.has(TxtrUserUtils.ADDRESS_2));
        assertFalse(settings.has("com.bookpac.user.settings.shop.address.street"));
    }
}
