package com.brilatec.connector;

import com.brilatec.entities.feed.FeedItem;

import java.io.IOException;
import java.util.List;

/**
 * Timeline paging is anchored on an event id. The older and newer variants each return up to count
 * events on one side of eid.
 */
public interface FeedManager extends Manager {

	/**
	 * @param exclude
	 * @return The feed
	 * @throws IOException
	 */
	public List<FeedItem> getFeed(int exclude) throws IOException;
    
    /**
     * @param eid
     * @param count
     * @return events that are older than the given event
     * @throws IOException
     */
    public List<FeedItem> getTimelineOlderThan(String eid, int count) throws IOException;

    /**
     * @param eid
     * @param count
     * @return events that are newer than the given event
     * @throws IOException
     */
    public List<FeedItem> getTimelineNewerThan(String eid, int count) throws IOException;
}
