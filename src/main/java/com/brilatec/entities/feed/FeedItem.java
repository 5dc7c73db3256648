package com.brilatec.entities.feed;

import com.brilatec.entities.OnlineDocument;

import java.net.URL;
import java.util.Date;

/**
 * A feed element. This is an abstraction for any object in feeds
 * 
 */
public interface FeedItem
{
  /**
   * The document this item refers to; FeedItemImpl never reads it from JSON, only through
   * setDocument.
   */
  OnlineDocument getDocument();

  String getID();

  String getComment();

  URL getUserImageUrl();

  String getUserDisplayName();

  Date getTimestamp();

  void setComment(String comment);

  void setID(String id);

  void setTimestamp(Date timestamp);

  void setUserDisplayName(String userDisplayName);

  void setUserImageUrl(URL userImageUrl);
  
  void setDocument(OnlineDocument document);

}
