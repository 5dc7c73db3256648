package com.brilatec.android.navigation.drawer;

/**
 * Represents a generalization of what an entry of the {@link NavigationDrawer} might be.
 * <p/>
 * Users may choose to create their own {@link Runnable} for the objects implementing this interface to return when calling
 * {@link #getOnItemClick()} method.
 */
public interface NavigationElement {

    /** @return the resource reference of the icon representing the current element. */
    int getIcon();

    /** @return the label to be used for the current element. */
    String getLabel();

    /**
     * It indicates whether the current element shall be considered enabled and managed as an icon-text pair, or disabled and
     * treated as a separator.
     * 
     * @return <code>true</code> to make the current entry an "enabled" one or <code>false</code> to treat it as a separator.
     */
    boolean getStatus();

    /** @return the callback to be executed when the entry is clicked. */
    Runnable getOnItemClick();

    /**
     * Sets a callback to be called when the users intends to change the one associated to the current item.
     * 
     * @param callback
     *            the replacing callback.
     */
    void setOnItemClick(Runnable callback);
}
