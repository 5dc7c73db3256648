/*
 * Declares the feed operations: the latest items up to a limit, timeline pages newer or older than
 * an entry ID, and lookup of one item by ID.
 */
package com.brilatec.android.services.feed;

import com.brilatec.entities.feed.FeedItem;

import java.io.IOException;
import java.util.List;

public interface FeedService {
	public List<FeedItem> getFeed(int limit) throws IOException ;
	public List<FeedItem> getTimelineNewerThan(final String timelineEntryID, final int size) throws IOException;
	public List<FeedItem> getTimelineOlderThan(final String timelineEntryID, final int size) throws IOException;
	public FeedItem getFeedElement(String id) throws IOException;
}
