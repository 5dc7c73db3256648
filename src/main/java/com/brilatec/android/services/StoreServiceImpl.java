/*
 * Implements the store operations by delegating to managers obtained from the server connector.
 * Most methods first reload m_connector from ServerConnector for the application context, so a
 * connector given to setConnector is used only by the voucher and basket-lookup methods until the
 * next reload. Slow calls run inside OperationWithTimeout, after which a runtime failure is
 * rethrown and an IOException cause is unwrapped and rethrown, so callers see IOException as the
 * checked error. Category browsing checks connectivity first and fails fast with
 * ConnectivityException. The documentListManager and searchManager fields are shared and
 * overwritten by several methods.
 */
package com.brilatec.android.services;

import android.app.Application;
import android.content.Context;

import com.brilatec.android.connector.ServerConnector;
import com.brilatec.connector.Basket;
import com.brilatec.connector.BasketModificationResult;
import com.brilatec.connector.Channel;
import com.brilatec.connector.Connector;
import com.brilatec.connector.DocumentList;
import com.brilatec.connector.DocumentListManager;
import com.brilatec.connector.SearchManager;
import com.brilatec.connector.SearchResult;
import com.brilatec.connector.StoreManager;
import com.brilatec.connector.impl.TxtrConnector;
import com.brilatec.entities.Document;
import com.brilatec.entities.OnlineDocument;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.concurrency.IoOperationWithTimeout;
import de.sellero.android.util.concurrency.OperationWithTimeout;
import de.sellero.android.util.connectivity.ConnectivityHelper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

public class StoreServiceImpl implements StoreService {

    /**
     * Logging utility
     */
    private static final String TAG = StoreServiceImpl.class.getSimpleName();
    
    /**
     * Limit in milliseconds for channel lookups; checkout gets 60000 ms because it waits on the
     * whole basket checkout.
     */
    private static final int SERVER_TIMEOUT = 30000;

    private static final int CHECKOUT_PROCESS_TIMEOUT = 60000;
    
    private final Application mApplication;

    private final Context mApplicationContext;

    /**
     * Refreshed from the current connector by the category and channel methods; the
     * getSubCategories callable reads this field when it runs, not when it is created.
     */
    private DocumentListManager documentListManager;

    private SearchManager searchManager;

    /**
     * Replaced by setConnector and by most methods below.
     */
    private Connector m_connector;

    public StoreServiceImpl(Application application) {
        mApplication = application;
        mApplicationContext = mApplication.getApplicationContext();

        // initialize connector
        m_connector = ServerConnector
                .getConnector(mApplicationContext);
    }

    /**
     * Logs a failed anonymous login under TAG and rethrows the same IOException, so the caller
     * still has to handle it.
     */
    private String authenticateAnonymous() throws IOException {
        try {
            return m_connector.getAuthentificationManager().authenticateAnonymous();
        } catch (IOException e) {
            Log.e(TAG, "Authentification failed", e);
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#setConnector(com.brilatec.connector.Connector)
     */
    @Override
    public void setConnector(Connector conn) {
        // Lasts only until the next method that reloads from ServerConnector; addVoucherToBasket,
        // removeVoucherFromBasket and getBasket use it as set.
        m_connector = conn;
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getCategories()
     */
    @Override
    public List<DocumentList> getCategories() throws IOException {

        // Checked before any connector work, so an offline device gets ConnectivityException
        // rather than a network failure.
        if (!ConnectivityHelper.getInstance().isConnected(mApplicationContext)) {
            throw new ConnectivityException();
        }
        m_connector = ServerConnector
                .getConnector(mApplicationContext);
        // Refreshes both shared manager fields from the reloaded connector, although this method
        // itself only reads categories.
        documentListManager = m_connector.getDocumentListManager();
        searchManager = m_connector.getSearchManager();

        List<DocumentList> list = documentListManager.getCategories();
        Log.i(TAG, "Has retrieved " + list.size() + " categories");
        return list;

    }
    
    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getSubCategories(java.lang.String)
     */
    @Override
    public List<DocumentList> getSubCategories(final String categoryId) throws IOException {

        if (!ConnectivityHelper.getInstance().isConnected(mApplicationContext)) {
            throw new ConnectivityException();
        }
        m_connector = ServerConnector
                .getConnector(mApplicationContext);
        documentListManager = m_connector.getDocumentListManager();
        searchManager = m_connector.getSearchManager();

        // Only the lookup runs inside IoOperationWithTimeout, and no limit is passed here, unlike
        // the other wrapped calls.
        return new IoOperationWithTimeout<List<DocumentList>>(new Callable<List<DocumentList>>() {
            @Override
            public List<DocumentList> call() throws Exception {
                return documentListManager.getSubCategories(categoryId);
            }
        }).withName("getDocumentsFromCategory").perform();

    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getDocumentsFromCategory(java.lang.String)
     */
    @Override
    public SearchResult getDocumentsFromCategory(String id) throws IOException {
        // initialize connector
        m_connector = ServerConnector
                .getConnector(mApplicationContext);
        documentListManager = m_connector.getDocumentListManager();
        searchManager = m_connector.getSearchManager();

        // Runs on the calling thread with no connectivity check and no timeout wrapper.
        return searchManager.getDocumentsFromCategory(id);

    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getPreorderedDocumentsForUser()
     */
    @Override
    public List<Document> getPreorderedDocumentsForUser() throws IOException {
        m_connector = ServerConnector
                .getConnector(mApplicationContext);

        List<Document> list = m_connector.getStoreManager().getPreorderedDocumentsForUser();
        // A null list is passed back unchanged; the check only guards the log line.
        if (list != null) {
            Log.i(TAG, "Has retrieved " + list.size() + " preordered documents");
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#checkoutBasketWithVoucher(com.brilatec.connector.
     * Basket)
     */
    @Override
    public StoreManager.CheckoutResult checkoutBasketWithVoucher(final Basket basket) throws IOException {

        m_connector = ServerConnector
                .getConnector(mApplicationContext);
        OperationWithTimeout<StoreManager.CheckoutResult> checkoutProcess = new OperationWithTimeout<StoreManager.CheckoutResult>(
                new Callable<StoreManager.CheckoutResult>() {
                    @Override
                    public StoreManager.CheckoutResult call() throws Exception {
                        //set affiliate Id if available
                        TxtrConnector connector = (TxtrConnector) StoreServiceImpl.this.m_connector;
                        // The cast requires the connector to be a TxtrConnector; the affiliate ID
                        // is read from its configuration map under "affiliate.id".
                        String affiliateId = (String) connector.getConfiguration().get("affiliate.id");
                        // Blank values are skipped: "  " trims to "" and setAffiliateId is not
                        // called, while "abc" is set on the basket.
                        if(affiliateId != null && !"".equals(affiliateId.trim())) {
                            basket.setAffiliateId(affiliateId);
                        }
                        
                        Log.i(this, "++++checkoutBasketWithVoucher++++");
                        // The checkout itself runs inside the 60000 ms operation, after the
                        // affiliate ID is applied.
                        return basket.checkout();
                    }
                }, CHECKOUT_PROCESS_TIMEOUT);

        StoreManager.CheckoutResult checkoutResult = checkoutProcess.perform();
        // Runtime failures from the callable are rethrown first; then an IOException cause is
        // unwrapped and rethrown as a checked IOException, and any other failure falls through to
        // return the value from perform.
        checkoutProcess.throwExceptionIfRuntime();
        Throwable checkoutException = checkoutProcess.getException();
        if (checkoutException != null && checkoutException.getCause() instanceof IOException) {
            throw (IOException) checkoutException.getCause();
        }

        return checkoutResult;

    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#invalidateChannelCache()
     */
    @Override
    public void invalidateChannelCache() {
        m_connector = ServerConnector
                .getConnector(mApplicationContext);
        // Invalidation happens in the document list manager of the freshly loaded connector.
        m_connector.getDocumentListManager().invalidateChannelCache();
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getChannels()
     */
    @Override
    public List<Channel> getChannels() throws IOException {
        m_connector = ServerConnector
                .getConnector(mApplicationContext);

        OperationWithTimeout<List<Channel>> ioOperation = new OperationWithTimeout<List<Channel>>(
                new Callable<List<Channel>>() {
                    @Override
                    public List<Channel> call() throws Exception {
                        // Reads m_connector when the callable runs, which is the instance loaded
                        // above unless another call has replaced it in the meantime.
                        return m_connector.getDocumentListManager().getChannels();
                    }
                }, SERVER_TIMEOUT);
        List<Channel> channel = ioOperation.perform();

        // Same unwrapping as checkout: runtime errors are rethrown, IOException causes are
        // rethrown, and other failures return the result of perform.
        ioOperation.throwExceptionIfRuntime();
        Throwable ex = ioOperation.getException();
        if (ex != null && ex.getCause() instanceof IOException) {
            throw (IOException) ex.getCause();
        }
        return channel;
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getChannel(java.lang.String)
     */
    @Override
    public Channel getChannel(final String id) throws IOException {
        m_connector = ServerConnector
                .getConnector(mApplicationContext);

        OperationWithTimeout<Channel> ioOperation = new OperationWithTimeout<Channel>(
                new Callable<Channel>() {
                    @Override
                    public Channel call() throws Exception {
                        // getSingleChannel is used here, while getDocumentsFromChannel resolves
                        // its channel through getChannel.
                        return m_connector.getDocumentListManager().getSingleChannel(id);
                    }
                }, SERVER_TIMEOUT);

        Channel channel = ioOperation.perform();

        // Errors are unwrapped exactly as in getChannels.
        ioOperation.throwExceptionIfRuntime();
        Throwable ex = ioOperation.getException();
        if (ex != null && ex.getCause() instanceof IOException) {
            throw (IOException) ex.getCause();
        }
        return channel;
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getDocumentsFromChannel(java.lang.String, int,
     * int, com.brilatec.connector.SearchResult.Criteria)
     */
    @Override
    public List<OnlineDocument> getDocumentsFromChannel(final String channelID, final int offset,
            final int count, final SearchResult.Criteria criteria) throws IOException {
        m_connector = ServerConnector
                .getConnector(mApplicationContext);

        documentListManager = m_connector.getDocumentListManager();
        // Resolves the channel and fetches its documents on the calling thread without a timeout;
        // offset, count and criteria pass straight to the channel.
        Channel channel = documentListManager.getChannel(channelID);
        return channel.getDocumentsFromChannel(offset, count, criteria);
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getNewBasket()
     */
    @Override
    public Basket getNewBasket() throws IOException {
        m_connector = ServerConnector
                .getConnector(mApplicationContext);

        StoreManager storeManager = m_connector.getStoreManager();
        // Each call asks the store manager for a new basket; nothing is cached here.
        return storeManager.createNewBasket();
    }
    
    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getFullDocumentsFromChannel(com.brilatec.connector.
     * Channel, int, int)
     */
    @Override
    public List<OnlineDocument> getFullDocumentsFromChannel(final Channel channel,
            final int offset, final int count) throws IOException {
        // Works on the Channel the caller already holds, so no connector is reloaded; only the
        // document fetch is time-limited.
        OperationWithTimeout<List<OnlineDocument>> ioOperation = new OperationWithTimeout<List<OnlineDocument>>(
                new Callable<List<OnlineDocument>>() {
                    @Override
                    public List<OnlineDocument> call() throws Exception {
                        return channel.getDocuments(offset, count);
                    }
                }, SERVER_TIMEOUT);
        List<OnlineDocument> docs = ioOperation.perform();

        // Errors are unwrapped as in getChannels.
        ioOperation.throwExceptionIfRuntime();
        Throwable ex = ioOperation.getException();
        if (ex != null && ex.getCause() instanceof IOException) {
            throw (IOException) ex.getCause();
        }
        return docs;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.brilatec.android.services.StoreService#addVoucherToBasket(java.lang.String,
     * com.brilatec.connector.Basket)
     */
    @Override
    public BasketModificationResult addVoucherToBasket(String voucherCode, Basket basket)
            throws IOException {
        // Uses m_connector as left by the last reload or setConnector, with no timeout wrapper.
        return m_connector.getStoreManager().addVoucherToBasket(voucherCode, basket);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.brilatec.android.services.StoreService#removeVoucherFromBasket(java.lang.String,
     * com.brilatec.connector.Basket)
     */
    @Override
    public BasketModificationResult removeVoucherFromBasket(String voucherCode, Basket basket)
            throws IOException {
        // Same connector rule as addVoucherToBasket.
        return m_connector.getStoreManager().removeVoucherFromBasket(voucherCode, basket);
    }

    /*
     * (non-Javadoc)
     * @see com.brilatec.android.services.StoreService#getBasket(java.lang.String)
     */
    @Override
    public Basket getBasket(String basketUuid) throws IOException {
        // Same connector rule as addVoucherToBasket, with no timeout wrapper.
        return m_connector.getStoreManager().getBasket(basketUuid);
    }

}
