/*
 * Serves as the process-wide hub that screens reach through the Application object. It hands out
 * service references, which subclasses must assign, along with a lazily built AppConfig and plain
 * flags and last search results that screens share. Open activities are grouped by screen type in
 * sets: each add method registers one, and each finish method closes the whole group and empties
 * its set. A synchronized counter tracks running inbox downloads, and a set holds documents marked
 * for return, looked up by document ID. onCreate must run before getExecutorService and
 * getLastAppStartDate return non-null values.
 */
package com.brilatec.android;

import android.app.Activity;
import android.app.Application;
import android.os.StrictMode;

import com.brilatec.android.base.AppConfig;
import com.brilatec.android.services.AnalyticsService;
import com.brilatec.android.services.BookmarkService;
import com.brilatec.android.services.DrmService;
import com.brilatec.android.services.LocalService;
import com.brilatec.android.services.ServerService;
import com.brilatec.android.services.StoreService;
import com.brilatec.android.services.ThumbnailCacheService;
import com.brilatec.android.services.UserService;
import com.brilatec.connector.SearchResult;
import com.brilatec.entities.Document;

import de.akquinet.android.androlog.Log;
import de.sellero.android.util.WeakHashSet;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main Application class, provides access to our main services and some user
 * interface references.
 */
public abstract class TxtrApplication extends Application {

    public static final String           AFTER_LOGIN_ACTIVITY         = "AFTER_LOGIN_ACTIVITY";

    public static final String           AFTER_LOGOUT_ACTIVITY        = "AFTER_LOGOUT_ACTIVITY";

    public static final String           LOGIN_ACTIVITY               = "LOGIN_ACTIVITY";

    public static final String           INTRO_ACTIVITY               = "INTRO_ACTIVITY";

    /** SharedPreferences storage areas */
    public static String                 DEFAULT_PREFERENCES          = null;
    public static String                 ADOBE_PREFERENCES            = "adobe";

    public static String                 LIBRARY_PREFERENCES          = "library";
    public static String                 PREFERENCES_FILE_NAME_DELETED_DOCUMENTS = "PreferenceFileDeletedDocuments";

    public static String                 AUTHENTICATION_PREFERENCES   = "authentification";
    public static String                 BILLING_PREFERENCES          = "billing";
    /** configuration values */
    private AppConfig                    appConfig;

    /**
     * This class never assigns these service fields, so each getter returns whatever a subclass
     * stored here, or null if it stored nothing.
     */
    protected DrmService                 mDrmService;
    protected StoreService               mStoreService;
    protected UserService                mUserService;
    protected ServerService              mServerService;
    protected BookmarkService            mBookmarkService;
    protected LocalService               mLocalService;
    protected ThumbnailCacheService      mThumbnailCacheService;
    protected AnalyticsService           mAnalyticsService;

    /** Cache for library entries */
    private List<? extends Document>     cachedLibraryDocuments;

    /**
     * Set by onCreate and overwritten by updateLastAppStartDate; null before onCreate has run.
     */
    private Date                         lastAppStart;

    private ExecutorService              executorService;

    /**
     * Each set is filled by its matching add method and emptied by its finish method. onCreate
     * clears only the search, reader, book info and store sets.
     */
    private Set<Activity>                tabActivities                = new WeakHashSet<Activity>();
    private Set<Activity>                searchActivities             = new WeakHashSet<Activity>();
    private Set<Activity>                readerActivities             = new WeakHashSet<Activity>();
    private Set<Activity>                bookInfoActivities           = new WeakHashSet<Activity>();
    private Set<Activity>                storeActivities              = new WeakHashSet<Activity>();
    private Set<Activity>                bookmarkListActivities       = new WeakHashSet<Activity>();
    private Set<Activity>                tocActivities                = new WeakHashSet<Activity>();
    private Set<Activity>                queueListActivities          = new WeakHashSet<Activity>();
    private Set<Activity>                libraryActivities            = new WeakHashSet<Activity>();
    /**
     * Membership is queried by document ID in isDocumentToReturn and removeDocumentToReturn, but
     * addDocumentToReturn avoids duplicates by object containment.
     */
    private Set<Document>                documentsToReturn            = new WeakHashSet<Document>();

    /**
     * Read and written only inside synchronized methods. No lower bound is enforced, and
     * isInboxDownloadOnGoing treats zero or below as no download running.
     */
    private int                          nrOfInboxDownloadsOnGoing;
    /**
     * Plain unsynchronized flags, read and written through the simple accessors further down.
     */
    private boolean                      reloadStore                  = false;
    private boolean                      reloadList                   = false;
    private boolean                      deletedBooksPresent          = false;
    private SearchResult                 lastDigitalSearchResult;
    private SearchResult                 lastPhysicalSearchResult;
    private SearchResult                 lastSearchResult;
    /**
     * Holds a direct reference to the activity passed to setContext until another one replaces it.
     */
    private Activity                     context;

    private String                       deactivatedAdobeID = "";
    private boolean                      wasVendorID = false;

    private boolean                      hasReadDrmProtectedBookFailed = false;


    public boolean hasReadDrmProtectedBookFailed() {
        return this.hasReadDrmProtectedBookFailed;
    }

    public void setReadDrmProtectedBookFailed(boolean failed) {
        this.hasReadDrmProtectedBookFailed = failed;
    }

    public String getDeactivatedAdobeID() {
        return this.deactivatedAdobeID;
    }

    public boolean wasDeactivatedAdobeIDVendorID() {
        return this.wasVendorID;
    }

    /**
     * Both values are stored together so that wasDeactivatedAdobeIDVendorID always describes the
     * ID that was stored with it.
     */
    public void setDeactivatedAdobeID(String adobeID, boolean wasVendorID) {
        this.deactivatedAdobeID = adobeID;
        this.wasVendorID = wasVendorID;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* Allow all operations on the main thread */
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // A permitAll policy turns off StrictMode checks for the calling thread, which is the main
        // thread during onCreate, so disk and network calls there are not flagged.
        StrictMode.setThreadPolicy(policy);

        Log.e("Disabled StrictMode");

        lastAppStart = new Date();

        // Only these four sets are emptied; the other activity sets and documentsToReturn keep
        // their entries.
        searchActivities.clear();
        readerActivities.clear();
        bookInfoActivities.clear();
        storeActivities.clear();
        // A cached pool starts threads on demand and reuses idle ones, with no fixed upper bound
        // on thread count.
        executorService = Executors.newCachedThreadPool();
    }

    public UserService getUserService() {
        return mUserService;
    }

    public DrmService getDrmService() {
        return mDrmService;
    }

    public StoreService getStoreService() {
        return mStoreService;
    }

    public ServerService getServerService() {
        return mServerService;
    }

    public BookmarkService getBookmarkService() {
        return mBookmarkService;
    }

    public AnalyticsService getAnalyticsService() {
        return mAnalyticsService;
    }

    public LocalService getLocalService() {
        return mLocalService;
    }

    public ThumbnailCacheService getThumbnailCacheService() {
        return mThumbnailCacheService;
    }

    public Date getLastAppStartDate() {
        return lastAppStart;
    }

    public void updateLastAppStartDate() {
        lastAppStart = new Date();
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show up in
     * getCachedLibraryDocuments.
     */
    public void setCachedLibraryDocuments(List<? extends Document> documents) {
        this.cachedLibraryDocuments = documents;
    }

    public List<? extends Document> getCachedLibraryDocuments() {
        return cachedLibraryDocuments;
    }

    /**
     * @return The identification string for the Private category.
     */
    public abstract String getPrivateCategory();


    /**
     * @return whether the given document is a provisioned one. This is
     *         the case if the document has an id being one of the doc list ids
     *         below, or an ID starting with 'preinstallbook'.
     */
    public boolean isProvisionedDocument(String documentId) {
        // documentId must not be null: the two equals calls tolerate null, but startsWith would
        // throw. For example, "preinstallbook7" returns true through the prefix test.
        return "ap8dz9".equals(documentId) || "at6d89".equals(documentId) || documentId.startsWith("preinstallbook");
    }

    public void addTabActivity(Activity activity) {
        tabActivities.add(activity);
    }

    public void finishTabActivities() {
        finishActivities(tabActivities);
    }

    public void addBookInfoActivity(Activity activity) {
        bookInfoActivities.add(activity);
    }

    public void finishBookInfoActivities() {
        finishActivities(bookInfoActivities);
    }

    public void addSearchActivity(Activity activity) {
        searchActivities.add(activity);
    }

    public void finishSearchActivities() {
        finishActivities(searchActivities);
    }

    public void addReaderActivity(Activity activity) {
        readerActivities.add(activity);
    }

    public void finishReaderActivities() {
        finishActivities(readerActivities);
    }

    public void addQueueListActivity(Activity activity) {
        queueListActivities.add(activity);
    }

    public void finishQueueListActivities() {
        finishActivities(queueListActivities);
    }

    public void addStoreActivity(Activity activity) {
        storeActivities.add(activity);
    }

    public void finishStoreActivities() {
        finishActivities(storeActivities);
    }

    public void addLibraryActivity(Activity activity) {
        libraryActivities.add(activity);
    }

    public void finishLibraryActivities() {
        finishActivities(libraryActivities);
    }


    /**
     * Collects the store activities that are TxtrListActivity instances into a separate set and
     * finishes only those; all other store activities stay open.
     */
    public void finishAllStoreActivitiesButLandingPage() {
        Set<Activity> storeActivitiesHelp = new WeakHashSet<Activity>();

        Iterator<Activity> iter = storeActivities.iterator();
        Activity act = null;

        while (iter.hasNext()) {
            act = iter.next();
            // Only instances of TxtrListActivity or its subclasses are copied into the helper set.
            if (act instanceof TxtrListActivity) {
                storeActivitiesHelp.add(act);
            }
        }

        // Only the helper set is cleared, so the finished activities stay in storeActivities. A
        // later finishStoreActivities passes over them because they report isFinishing.
        finishActivities(storeActivitiesHelp);
    }

    public void addBookmarkListActivity(Activity activity) {
        bookmarkListActivities.add(activity);
    }

    public void finishBookmarkListActivities() {
        finishActivities(bookmarkListActivities);
    }

    public void addTocActivity(Activity activity) {
        tocActivities.add(activity);
    }

    public void finishTocActivities() {
        finishActivities(tocActivities);
    }

    /**
     * Finishes every live activity in the collection, then empties the collection so that a
     * repeated call does nothing until new activities are added.
     */
    protected void finishActivities(Collection<? extends Activity> activities) {
        Iterator<? extends Activity> iter = activities.iterator();
        while (iter.hasNext()) {
            Activity activity = (Activity) iter.next();
            // Null entries and activities that are already finishing are skipped so that finish is
            // not called on them a second time.
            if (activity != null && !activity.isFinishing()) {
                try {
                    // Any exception from finish is swallowed so that one failing activity does not
                    // stop the remaining ones from closing.
                    activity.finish();
                } catch (Exception e) {
                }
            }
        }

        // Clearing happens after the loop, so the iterator is never used on a set that is changing
        // under it.
        activities.clear();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Synchronized so that downloads starting and ending on different threads do not lose updates
     * to the shared counter.
     */
    public synchronized void incrementNrOfInboxDownloadsOnGoing() {
        nrOfInboxDownloadsOnGoing++;
    }

    public synchronized void decrementNrOfInboxDownloadsOnGoing(int nr) {
        // Subtracts a batch at once. For example, after three increments,
        // decrementNrOfInboxDownloadsOnGoing(2) leaves 1, and isInboxDownloadOnGoing stays true.
        nrOfInboxDownloadsOnGoing -= nr;
    }

    public synchronized void resetInboxDownloadsOnGoing() {
        nrOfInboxDownloadsOnGoing = 0;
    }

    public synchronized int getNrOfInboxDownloadsOnGoing() {
        return nrOfInboxDownloadsOnGoing;
    }

    public synchronized boolean isInboxDownloadOnGoing() {
        return (nrOfInboxDownloadsOnGoing > 0);
    }

    public boolean isReloadList() {
        return this.reloadList;
    }

    public void setReloadList(boolean reloadList) {
        this.reloadList = reloadList;
    }

    public void setDeletedBooksPresent(boolean booksPresent) {
        this.deletedBooksPresent = booksPresent;
    }

    public boolean isDeletedBooksPresent() {
        return deletedBooksPresent;
    }

    public void setLastDigitalSearchResult(SearchResult result) {
        this.lastDigitalSearchResult = result;
    }

    public SearchResult getLastDigitalSearchResult() {
        return this.lastDigitalSearchResult;
    }

    public void setLastPhysicalSearchResult(SearchResult result) {
        this.lastPhysicalSearchResult = result;
    }

    public SearchResult getLastPhysicalSearchResult() {
        return this.lastPhysicalSearchResult;
    }

    public void addDocumentToReturn(Document docToReturn) {
        // The contains check keeps a document that is already present from being added a second
        // time.
        if (documentsToReturn != null && !documentsToReturn.contains(docToReturn)) {
            documentsToReturn.add(docToReturn);
        }
    }

    public boolean isDocumentToReturnExisting() {
        // True only when at least one document is currently marked for return.
        return (documentsToReturn != null && !documentsToReturn.isEmpty() && (documentsToReturn.size() > 0));
    }

    public boolean isDocumentToReturn(String docToCheckID) {
        boolean isDocToReturn = false;
        Document doc;

        // A null or empty ID, or an empty set, returns false without scanning.
        if (documentsToReturn != null && !documentsToReturn.isEmpty() && docToCheckID != null && docToCheckID.length() != 0) {

            Iterator<Document> iterator = documentsToReturn.iterator();

            while (iterator.hasNext()) {
                doc = iterator.next();

                // Linear scan by ID; the first document with a matching ID ends the search.
                if (doc.getDocumentID().equals(docToCheckID)) {
                    isDocToReturn = true;
                    break;
                }
            }
        }

        return isDocToReturn;
    }

    public boolean removeDocumentToReturn(String documentToReturnID) {
        boolean docRemoved = false;
        Document doc;
        if (documentsToReturn != null && !documentsToReturn.isEmpty() && documentToReturnID != null && documentToReturnID.length() != 0) {

            Iterator<Document> iterator = documentsToReturn.iterator();

            while (iterator.hasNext()) {
                doc = iterator.next();

                if (doc.getDocumentID().equals(documentToReturnID)) {
                    // Removes the first document with that ID and stops at once, so the iterator
                    // is never advanced after the set has changed. Any other entries with the same
                    // ID stay in the set.
                    docRemoved = documentsToReturn.remove(doc);
                    break;
                }
            }
        }
        return docRemoved;
    }

    public void setLastSearchResult(SearchResult result) {
        this.lastSearchResult = result;
    }

    public SearchResult getLastSearchResult() {

        return this.lastSearchResult;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public Activity getContext() {
        return context;
    }

    public void setReloadStore(boolean reloadStore) {
        this.reloadStore = reloadStore;
    }

    public boolean isReloadStore() {
        return this.reloadStore;
    }

    public void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    public AppConfig getAppConfig() {
        if (appConfig == null) {
            // Built and initialized on the first call only when setAppConfig has not supplied a
            // config; a supplied config is returned as is, without initialize being called.
            appConfig = new AppConfig(getApplicationContext());
            appConfig.initialize();
        }
        return appConfig;
    }
}
