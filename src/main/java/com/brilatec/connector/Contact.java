package com.brilatec.connector;

/**
 * Immutable holder of a single user name, stored as given, including null.
 */
public class Contact {
    /**
     * the name of current connector user
     */
    private final String m_user;

    /**
     * Public constructor
     * 
     * @param name
     */
    public Contact(String name) {
        m_user = name;
    }

    /**
     * @return User name of contact entry
     */
    public String getUser() {
        return m_user;
    }

}
