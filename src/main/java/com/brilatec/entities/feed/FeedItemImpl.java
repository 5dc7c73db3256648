/*
 * Builds a feed entry from a JSON object. The constructor reads the identifier, comment, display
 * name and image URL as strings and the timestamp from a nested object, and stores each through
 * the public setters, whose values the plain getters return. The linked document is not read from
 * JSON and stays null until setDocument is called.
 */
package com.brilatec.entities.feed;

import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItemImpl implements FeedItem
{
  public static final String ID = "ID";
  public static final String COMMENT = "comment";
  public static final String USER_IMAGE_URL = "userImageUrl";
  public static final String USER_DISPLAY_NAME = "userDisplayName";
  public static final String TIME = "timestamp";

  private String m_id;
  private String m_comment;
  private URL m_userImageUrl;
  private String m_userDisplayName;
  private Date m_timestamp;
  private OnlineDocument document;

  /**
   * Missing keys come back from optString as empty strings, so id, comment and display name are
   * never null after construction. An empty or malformed image URL makes the URL constructor throw
   * MalformedURLException, which passes out as the declared IOException.
   */
  public FeedItemImpl(JSONObject json) throws IOException
  {
    String id = json.optString(ID);
    setID(id);

    String comment = json.optString(COMMENT);
    setComment(comment);

    String userDisplayName = json.optString(USER_DISPLAY_NAME);
    setUserDisplayName(userDisplayName);

    String url = json.optString(USER_IMAGE_URL);
    URL userImageUrl = new URL(url);
    setUserImageUrl(userImageUrl);

    // timestamp
    try
    {
      // The timestamp must be a nested object; a missing or non-object value raises JSONException,
      // which is rethrown as IOException. Inside it, a missing "time" gives 0, and the value is
      // taken as milliseconds since the epoch, so 1000 becomes one second past it.
      JSONObject o = json.getJSONObject(TIME);
      long unixtime = o.optLong("time");
      Date d = new Date(unixtime);
      setTimestamp(d);
    }
    catch (JSONException e)
    {
      throw new IOException("Cannot parse date: " + e.getMessage());
    }
  }

  public String getComment()
  {
    return m_comment;
  }

  public String getID()
  {
    return m_id;
  }

  public Date getTimestamp()
  {
    return m_timestamp;
  }

  public String getUserDisplayName()
  {
    return m_userDisplayName;
  }

  public URL getUserImageUrl()
  {
    return m_userImageUrl;
  }
  
  public OnlineDocument getDocument()
  {
    return document;
  }

  public void setComment(String comment)
  {
    m_comment = comment;
  }

  public void setID(String id)
  {
    m_id = id;
  }

  public void setTimestamp(Date timestamp)
  {
    m_timestamp = timestamp;
  }

  public void setUserDisplayName(String userDisplayName)
  {
    m_userDisplayName = userDisplayName;
  }

  public void setUserImageUrl(URL userImageUrl)
  {
    m_userImageUrl = userImageUrl;
  }
  
  public void setDocument(OnlineDocument document)
  {
    this.document = document;
  }
}
