/*
 * Wraps a FeedManager taken from the ServerConnector for the application context. Each list call
 * is forwarded to it, and the returned items are recorded in a map keyed by ID. getFeedElement
 * answers only from that map, so an item can be found only after one of the three list calls has
 * returned it. Entries are added or overwritten but never removed.
 */
package com.brilatec.android.services.feed;

import android.app.Application;

import com.brilatec.android.connector.ServerConnector;
import com.brilatec.connector.FeedManager;
import com.brilatec.entities.feed.FeedItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedServiceImpl implements FeedService{
	/**
	 * Holds the list from the most recent list call; each call replaces it.
	 */
	private List<FeedItem> feedItems;
	private Map<String,FeedItem> m_feedItemsHashMap = new HashMap<String, FeedItem>();
	
	private FeedManager feedManager;
	public FeedServiceImpl(Application application) {
		feedManager = ServerConnector.getConnector(application.getApplicationContext()).getFeedManager();
	}
	
	@Override
	public List<FeedItem> getFeed(int size) throws IOException{
			feedItems = feedManager.getFeed(size);
			updateCache(feedItems, size);
			return feedItems;
	}
	
	@Override
    public List<FeedItem> getTimelineNewerThan(final String timelineEntryID, final int size) throws IOException {
        feedItems = feedManager.getTimelineNewerThan(timelineEntryID, size);
        updateCache(feedItems, size);
        return feedItems;
    }

	@Override
    public List<FeedItem> getTimelineOlderThan(final String timelineEntryID, final int size) throws IOException {
        feedItems = feedManager.getTimelineOlderThan(timelineEntryID, size);
        updateCache(feedItems, size);
        return feedItems;
    }
	
    @Override
	public FeedItem getFeedElement(String id) throws IOException {
		// Returns null for any ID not yet seen in a list result; no server request is made.
		return m_feedItemsHashMap.get(id);
	}
    
    /**
     * Caches at most _size items. The index guard skips positions past the end of the list, and
     * items beyond _size are left out: with _size 20 and 25 returned items, only the first 20 are
     * cached. A later item with the same ID replaces the earlier entry.
     */
    protected void updateCache(final List<FeedItem> _feedItems, final int _size) {

        for (int i = 0; i < _size ; i++) {

            if(i < _feedItems.size()) {
                m_feedItemsHashMap.put(_feedItems.get(i).getID(), _feedItems.get(i));
            }
        }
    }
}
