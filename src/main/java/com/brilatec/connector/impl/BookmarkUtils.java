/*
 * Reconciles one local bookmark or highlight with its server copy and turns local changes into
 * flat JSON key/value edits. compareBookmarks classifies the pair by presence, deletion flag and
 * modification date. syncBookmarks acts on that class: it marks the local entry deleted, copies
 * the server entry into the LocalDocument, or builds edits through createJSONChangesFromBookmark
 * or createJSONChangesFromHighlight. Collected edits go to sendBookmarksToServer, which posts them
 * in one changeDocumentUserProperties call. The toSync flag is cleared once an entry is handled,
 * so it is not sent again.
 */
package com.brilatec.connector.impl;

import com.brilatec.entities.Document;
import com.brilatec.entities.Document.Bookmark;
import com.brilatec.entities.Document.Highlight;
import com.brilatec.entities.LocalDocument;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkUtils {

  /**
   * Static, so one value is shared by every caller in the process; it is written and read only
   * through the setter and getter at the bottom.
   */
  private static Bookmark sLastReadPositionForPositionJump;

  protected enum BookmarkComparison {
    BOTH_NULL,
    LOCAL_NULL,
    SERVER_DELETED,
    CLIENT_ADDED_UPDATED,
    CLIENT_DELETED,
    SERVER_ADDED_UPDATED,
    NO_MATCHING_STATE
  }

  /**
   * Checks run in order and the first match wins. No server copy and nothing pending locally means
   * SERVER_DELETED. No server copy but pending, or local newer and not deleted, means
   * CLIENT_ADDED_UPDATED. Local newer and deleted means CLIENT_DELETED. Server newer with local
   * not deleted means SERVER_ADDED_UPDATED. Example: local modified 200 and deleted, server 100,
   * gives CLIENT_DELETED. Equal dates, or server newer while local is deleted, give
   * NO_MATCHING_STATE.
   */
  protected static BookmarkComparison compareBookmarks(Bookmark lb, Bookmark rb) {
    if (rb == null && lb == null) {
      return BookmarkComparison.BOTH_NULL;
    }
    if (lb == null) {
      return BookmarkComparison.LOCAL_NULL;
    }
    if (rb == null && !lb.toSync()) {
      return BookmarkComparison.SERVER_DELETED;
    }
    if (rb == null || (lb.getModifiedDate() > rb.getModifiedDate() && !lb.isDeleted())) {
      return BookmarkComparison.CLIENT_ADDED_UPDATED;
    }
    if (rb != null && lb.getModifiedDate() > rb.getModifiedDate()) {
      return BookmarkComparison.CLIENT_DELETED;
    }
    if (rb != null && rb.getModifiedDate() > lb.getModifiedDate() && !lb.isDeleted()) {
      return BookmarkComparison.SERVER_ADDED_UPDATED;
    }
    return BookmarkComparison.NO_MATCHING_STATE;
  }

  /**
   * Picks the highlight or bookmark builder and copies each key into a fresh object.
   * setToSync(false) runs only after a change set was built, so a JSONException leaves the entry
   * pending.
   */
  private static JSONObject convertLocalToRemote(Bookmark lb) throws IOException {
    JSONObject changes = new JSONObject();
    try {
      final JSONObject toAdd;
      if (lb instanceof Document.Highlight) {
        toAdd = createJSONChangesFromHighlight((Highlight) lb);
      } else {
        toAdd = createJSONChangesFromBookmark(lb);
      }
      if (toAdd != null) {
        final JSONArray keys = toAdd.names();
        for (int j = 0; j < keys.length(); ++j) {
          String key = (String) keys.get(j);
          changes.put(key, toAdd.get(key));
        }
        lb.setToSync(false);
      }
    } catch (JSONException e) {
      throw new IOException(e.getMessage());
    }
    return changes;
  }

  /**
   * After adding, the entry is looked up again by its entry key and its toSync flag is cleared, so
   * the just-received server copy is not reported back as a local change. A null document or
   * bookmark does nothing.
   */
  public static void addLocalBookmark(LocalDocument localDoc, Bookmark rb) {
    if (rb != null && localDoc != null) {
      if (rb instanceof Highlight) {
        localDoc.addHighlight((Highlight) rb);
      } else {
        localDoc.addBookmark(rb);
      }
      Bookmark temp = localDoc.getBookmark(rb.entry);
      if (temp != null) {
        temp.setToSync(false);
      }
    }
  }

  /**
   * Returns the JSON edits to send, or null when nothing must go to the server. LOCAL_NULL matches
   * no case, so it also returns null and leaves localDoc unchanged.
   */
  public static JSONObject syncBookmarks(LocalDocument localDoc, Bookmark lb, Bookmark rb) throws IOException {
    JSONObject changes = null;
    switch (compareBookmarks(lb, rb)) {
    case SERVER_DELETED:
      // The server no longer has the entry and nothing is pending locally, so the local copy is
      // only marked deleted and not resent.
      lb.markAsDeleted();
      lb.setToSync(false);
      break;
    case CLIENT_ADDED_UPDATED:
      changes = convertLocalToRemote(lb);
      break;
    case CLIENT_DELETED:
      // lb is deleted in this state, so the builders put JSON null under every key of this entry.
      final JSONObject toDel;
      try {
        changes = new JSONObject();
        if (lb instanceof Document.Highlight) {
          toDel = createJSONChangesFromHighlight((Highlight) lb);
        } else {
          toDel = createJSONChangesFromBookmark(lb);
        }
        if (toDel != null) {
          final JSONArray keys = toDel.names();
          for (int j = 0; j < keys.length(); ++j) {
            String key = (String) keys.get(j);
            changes.put(key, toDel.get(key));
          }
          lb.setToSync(false);
        }
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
      break;
    case SERVER_ADDED_UPDATED:
      // The server copy is stored in localDoc, and the old local entry is marked as synced.
      if (rb instanceof Document.Highlight) {
        localDoc.addHighlight((Highlight) rb);
      } else {
        localDoc.addBookmark(rb);
      }
      lb.setToSync(false);
      break;
    case BOTH_NULL:
    case NO_MATCHING_STATE:
      // nothing to do
      break;
    }
    return changes;
  }

  /**
   * Does nothing when toChangeRemotely is null or empty. Otherwise it copies every key into a new
   * object and posts one call with the user token, the document's online id, false and the edits,
   * using the plain server endpoint rather than the secure one. A reply that is not JSON raises
   * IOException; the result is true on every path that returns.
   */
  public static boolean sendBookmarksToServer(TxtrConnector connector, LocalDocument localDoc,
      JSONObject toChangeRemotely) throws IOException {
    if (toChangeRemotely != null && toChangeRemotely.keys().hasNext()) {
      try {
        final JSONObject encoded = new JSONObject();
        for (final Iterator<String> iterator = toChangeRemotely.keys(); iterator.hasNext();) {
          final String k = iterator.next();
          final String orig = k;
          Object value = toChangeRemotely.get(orig);
          if (value instanceof String) {
          }
          encoded.put(k, value);
        }
        JSONObject invocation = new JSONObject();
        invocation.put("method", "WSDocMgmt.changeDocumentUserProperties");
        JSONArray args = new JSONArray();
        args.put(connector.getCurrentUserToken());
        args.put(localDoc.getOnlineDocumentId());
        args.put(false);
        args.put(encoded);
        invocation.put("params", args);
        final String response = TXTRServer.post(connector, connector.getServerEndpoint(), invocation);
        final JSONObject json = new JSONObject(response);
        json.optJSONArray("result");
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }
    return true;
  }

  /**
   * The bookmark named last.position maps to lastPosition_* keys with no entry id, and any other
   * bookmark maps to bookmark_<entry>_* keys. Deleted entries put JSON null under every key. Live
   * ones send progress and timestamp as decimal strings, so progress 42 becomes "42".
   */
  private static JSONObject createJSONChangesFromBookmark(Bookmark bookmark) throws JSONException {
    //create input
    JSONObject remoteChanges = new JSONObject();
    String key;
    //handle last position bookmark
    if (bookmark.name.equals("last.position") && bookmark.isDeleted()) {
      // The keys carry no entry id, so each document has one last-position slot, such as
      // lastPosition_position.
      key = getLastPosBookmarkKey("position");
      remoteChanges.put(key, JSONObject.NULL);
      key = getLastPosBookmarkKey("context");
      remoteChanges.put(key, JSONObject.NULL);
      key = getLastPosBookmarkKey("progress");
      remoteChanges.put(key, JSONObject.NULL);
      key = getLastPosBookmarkKey("timestamp");
      remoteChanges.put(key, JSONObject.NULL);
    } else if (bookmark.name.equals("last.position")) {
      key = getLastPosBookmarkKey("position");
      remoteChanges.put(key, bookmark.entry);
      key = getLastPosBookmarkKey("context");
      remoteChanges.put(key, bookmark.context);
      key = getLastPosBookmarkKey("progress");
      remoteChanges.put(key, Integer.toString(bookmark.progress));
      key = getLastPosBookmarkKey("timestamp");
      remoteChanges.put(key, Long.toString(bookmark.getModifiedDate()));
    } else if (bookmark.isDeleted()) {
      // Deleting sends null for all five fields of this entry rather than omitting them.
      key = getBookmarkKey(bookmark.entry, "name");
      remoteChanges.put(key, JSONObject.NULL);
      key = getBookmarkKey(bookmark.entry, "note");
      remoteChanges.put(key, JSONObject.NULL);
      key = getBookmarkKey(bookmark.entry, "context");
      remoteChanges.put(key, JSONObject.NULL);
      key = getBookmarkKey(bookmark.entry, "progress");
      remoteChanges.put(key, JSONObject.NULL);
      key = getBookmarkKey(bookmark.entry, "timestamp");
      remoteChanges.put(key, JSONObject.NULL);
    } else {
      key = getBookmarkKey(bookmark.entry, "name");
      remoteChanges.put(key, bookmark.name);
      key = getBookmarkKey(bookmark.entry, "note");
      // A missing note is sent as JSON.NULL explicitly, because org.json's put with a plain null
      // removes the key instead of storing it.
      if (bookmark.getNote() == null) {
        remoteChanges.put(key, JSONObject.NULL);
      } else {
        remoteChanges.put(key, bookmark.getNote());
      }
      key = getBookmarkKey(bookmark.entry, "context");
      remoteChanges.put(key, bookmark.context);
      key = getBookmarkKey(bookmark.entry, "progress");
      remoteChanges.put(key, Integer.toString(bookmark.progress));
      key = getBookmarkKey(bookmark.entry, "timestamp");
      remoteChanges.put(key, Long.toString(bookmark.getModifiedDate()));
    }
    return remoteChanges;
  }

  /**
   * Follows the bookmark pattern with two extra fields, startURL and endURL. Every key is
   * highlight_<entry>_<field>, so entry h7 gives highlight_h7_startURL.
   */
  private static JSONObject createJSONChangesFromHighlight(Highlight highlight) throws JSONException {
    //create input
    JSONObject remoteChanges = new JSONObject();
    String key;
    if (highlight.isDeleted()) {
      key = getHighlightKey(highlight.entry, "name");
      remoteChanges.put(key, JSONObject.NULL);
      key = getHighlightKey(highlight.entry, "startURL");
      remoteChanges.put(key, JSONObject.NULL);
      key = getHighlightKey(highlight.entry, "endURL");
      remoteChanges.put(key, JSONObject.NULL);
      key = getHighlightKey(highlight.entry, "note");
      remoteChanges.put(key, JSONObject.NULL);
      key = getHighlightKey(highlight.entry, "context");
      remoteChanges.put(key, JSONObject.NULL);
      key = getHighlightKey(highlight.entry, "progress");
      remoteChanges.put(key, JSONObject.NULL);
      key = getHighlightKey(highlight.entry, "timestamp");
      remoteChanges.put(key, JSONObject.NULL);
    } else {
      key = getHighlightKey(highlight.entry, "name");
      remoteChanges.put(key, highlight.name);
      key = getHighlightKey(highlight.entry, "startURL");
      remoteChanges.put(key, highlight.startUrl);
      key = getHighlightKey(highlight.entry, "endURL");
      remoteChanges.put(key, highlight.endUrl);
      key = getHighlightKey(highlight.entry, "note");
      if (highlight.getNote() == null) {
        remoteChanges.put(key, JSONObject.NULL);
      } else {
        remoteChanges.put(key, highlight.getNote());
      }
      key = getHighlightKey(highlight.entry, "context");
      remoteChanges.put(key, highlight.context);
      key = getHighlightKey(highlight.entry, "progress");
      remoteChanges.put(key, Integer.toString(highlight.progress));
      key = getHighlightKey(highlight.entry, "timestamp");
      remoteChanges.put(key, Long.toString(highlight.getModifiedDate()));
    }
    return remoteChanges;
  }

  /**
   * Entry "e1" and id "note" give "bookmark_e1_note".
   */
  private static String getBookmarkKey(String e, String id) {
    return "bookmark_" + e + "_" + id;
  }

  private static String getHighlightKey(String e, String id) {
    return "highlight_" + e + "_" + id;
  }

  private static String getLastPosBookmarkKey(String id) {
    return "lastPosition_" + id;
  }

  public static void setLastReadPositionForPositionJump(Bookmark lastReadPositionForPositionJump) {
    BookmarkUtils.sLastReadPositionForPositionJump = lastReadPositionForPositionJump;
  }

  public static Bookmark getLastReadPositionForPositionJump() {
    return sLastReadPositionForPositionJump;
  }

  /**
   * Hashes the start URL directly followed by the end URL through Sha1Encryptor, so the same URL
   * pair always yields the same hash.
   */
  public static String getHighlightHash(String startUrl, String endUrl) {
    return new Sha1Encryptor().encrypt(startUrl + endUrl);
  }
}
