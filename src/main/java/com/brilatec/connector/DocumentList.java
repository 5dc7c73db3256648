package com.brilatec.connector;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstraction corresponds to a remote server-bound user list of documents , and is a privately
 * owned notebook corresponding to inbox or sent box, or a user personal box. In final version of
 * connector, this class should represent a user notebook.
 * 
 * 
 */
public class DocumentList {

    /**
     * Returns parents Ids
     * 
     * @return
     */
    public List<String> getParentIds() {
        // Null when built through the four- or five-argument constructors, because only the
        // constructors taking parents and children set it.
        return m_parents;
    }

    /**
     * @return children Ids
     */
    public List<String> getChildrenIds() {
        return m_children;
    }

    /**
     * Filled only through addSubCategory. No constructor populates it, and the returned list is
     * the live one.
     */
    private List<DocumentList> m_subCategories = new ArrayList<DocumentList>();

    /**
     * List identifier. Can be shared among users.
     */
    private final String m_id;

    /**
     * List owner. May match the user self.
     */
    private final String m_owner;

    /**
     * list title as seen by the user.
     */
    private final String m_name;

    /**
     * Document number in this list.
     */
    private final int m_size;

	private final String m_globalID;

	private List<String> m_parents;

	private List<String> m_children;

    public DocumentList(String id, String owner, String name, int size) {
        // Lists built without a global id report null from getGlobalID().
        this.m_globalID = null;
        m_id = id;
        m_owner = owner;
        // The name is decoded once here, so getName() returns plain text. A null name stays null,
        // but getListName() and toString() then throw NullPointerException.
        m_name = unescapeHTMLEntities(name);
        m_size = size;
    }

    public DocumentList(String globalID, String id, String owner, String name, int size) {
        m_globalID = globalID;
        m_id = id;
        m_owner = owner;
        m_name = unescapeHTMLEntities(name);
        m_size = size;
    }
    
    public DocumentList(String globalID, String id, String owner, String name, int size, List<String> parents, List<String> children) {
    	this(globalID, id, owner, name, size);
    	m_parents = parents;
    	m_children = children;
    }

    public DocumentList(String id, String owner, String name, int size, List<String> parents, List<String> children) {
    	this(id, owner, name, size);
    	m_parents = parents;
    	m_children = children;
    }

    /**
     * @return (user locale) displayed name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return list's immediate document number.
     */
    public int getSize() {
        return m_size;
    }

    /**
     * @return List global identifier (same Id across users), or null if not set
     */
    public String getGlobalID() {
        return m_globalID;
    }

    /**
     * @return list identifier. May be null.
     */
    public String getID() {
        return m_id;
    }
    
    /**
     * @return List owner. May be null.
     */
    public String getOwner() {
    	return m_owner;
    }

    /**
     * Retrieves localized display name of list, or computed from m_name field
     * 
     * @return name of list usually known to end user
     */
    public String getListName() {
        // Case-sensitive prefix match: "INBOX_2" shows as "Inbox" and "TRASH" as "Recycle Bin".
        // Any other name is shown unchanged.
        return getName().startsWith("INBOX") ? "Inbox" : getName().startsWith("TRASH") ? "Recycle Bin" : getName();
    }

    /**
     * Adds a sub category for current one
     * 
     * @param list
     */
    public void addSubCategory(DocumentList list) {
        m_subCategories.add(list);
    }

    /**
     * @return List of direct subcategories
     */
    public List<DocumentList> getSubCategories() {
        return m_subCategories;
    }

    /**
     * enforces a toString method in case this list is to be displayed
     */
    @Override
    public String toString() {
        return getListName();
    }

    /**
     * Decode parts of XML and HTML with escape entities.
     *
     * @param txt -
     *            the text to unescape.
     * @return the textual content with escaped entities changed back to their natural character.
     */
    public static String unescapeHTMLEntities(String txt) {
        // "&amp;" is replaced last so nothing is decoded twice: "&amp;lt;" becomes "&lt;", not
        // "<". Only these five named entities are handled. Numeric ones stay as they are.
        return txt == null ? null : 
            txt.replace("&apos;", "'")
	           .replace("&quot;", "\"")
	           .replace("&lt;", "<")
	           .replace("&gt;", ">")
	           .replace("&amp;", "&");
    }

}
