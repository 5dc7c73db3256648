package com.brilatec.android;

import com.brilatec.android.analytics.AnalyticsServiceImpl;
import com.brilatec.android.caching.ThumbnailCacheServiceImpl;
import com.brilatec.android.connector.ServerConnector;
import com.brilatec.android.renderer.RendererConstants;
import com.brilatec.android.services.ServerServiceImpl;
import com.brilatec.android.services.StoreServiceImpl;
import com.brilatec.android.user.UserServiceImpl;

/**
 * The application named in the manifest: creates the services that TxtrApplication hands out.
 */
public class TxtrApplicationImpl extends TxtrApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        mServerService = new ServerServiceImpl(getApplicationContext());
        mUserService = new UserServiceImpl(this);
        mDrmService = new DrmServiceImpl(this);
        mStoreService = new StoreServiceImpl(this);
        mBookmarkService = new BookmarkServiceImpl(this);
        mThumbnailCacheService = new ThumbnailCacheServiceImpl(this);
        // after the DRM service: the local service's downloader reads it
        mLocalService = new LocalServiceImpl(this);
        mAnalyticsService = new AnalyticsServiceImpl(getApplicationContext(),
                ServerConnector.getConnector(this).getAnalyticsManager());
    }

    @Override
    public String getPrivateCategory() {
        return RendererConstants.CATEGORY;
    }
}
