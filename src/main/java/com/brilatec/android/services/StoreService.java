/*
 * Store operations: browsing categories and channels, fetching documents and preorders, and
 * creating, changing and checking out baskets, each backed by the server connector.
 */
package com.brilatec.android.services;

import com.brilatec.connector.Basket;
import com.brilatec.connector.BasketModificationResult;
import com.brilatec.connector.Channel;
import com.brilatec.connector.Connector;
import com.brilatec.connector.DocumentList;
import com.brilatec.connector.SearchResult;
import com.brilatec.connector.StoreManager;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.util.List;

public interface StoreService {
    /**
     * Replaces the connector, though most methods in StoreServiceImpl fetch a fresh one from
     * ServerConnector on each call.
     */
    void setConnector(Connector conn);
    
    List<DocumentList> getCategories() throws IOException;

    List<DocumentList> getSubCategories(String id) throws IOException;

    SearchResult getDocumentsFromCategory(String categoryId) throws IOException;

    List<Document> getPreorderedDocumentsForUser() throws IOException;

    StoreManager.CheckoutResult checkoutBasketWithVoucher(Basket basket) throws IOException;

    void invalidateChannelCache();

    List<Channel> getChannels() throws IOException;

    Channel getChannel(String id) throws IOException;

    /**
     * In StoreServiceImpl i is passed on as the offset and nbDownloads as the count, e.g. i = 20
     * and nbDownloads = 10 ask for ten documents starting at offset 20.
     */
    List<OnlineDocument> getDocumentsFromChannel(String channelId, int i, int nbDownloads,
            SearchResult.Criteria criteria) throws IOException;
    
    List<OnlineDocument> getFullDocumentsFromChannel(Channel channel,
            int i, int nbDownloads) throws IOException;

    Basket getNewBasket() throws IOException;

    BasketModificationResult addVoucherToBasket(String voucherCode, Basket basket)
            throws IOException;

    BasketModificationResult removeVoucherFromBasket(String voucherCode, Basket basket)
            throws IOException;

    Basket getBasket(String basketUuid) throws IOException;


}
