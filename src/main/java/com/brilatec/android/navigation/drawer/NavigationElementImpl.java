package com.brilatec.android.navigation.drawer;

/**
 * This class represents how a {@link NavigationElement} of the {@link NavigationDrawer}'s list behaves.
 * <p/>
 * Note that the callback might be changed for the one we need for other purposes.
 */
public class NavigationElementImpl implements NavigationElement {

    /**
     * Default: enabled with no icon, no label and no callback.
     */
    private int mIcon = 0;
    private String mLabel = null;
    private boolean mStatus = true;
    /**
     * Stays null until setOnItemClick is called, and the adapter hands back null for such entries.
     */
    private Runnable mOnItemClickCallback = null;

    /**
     * Instantiates a new {@link NavigationElement} object.
     * 
     * @param icon
     *            the icon associated to the entry.
     * @param label
     *            the label associated to this entry.
     * @param status
     *            <code>true</code> for an enabled entry, <code>false</code> for a separator.
     */
    public NavigationElementImpl(int icon, String label, boolean status) {

        mIcon = icon;
        mLabel = label;
        // true shows an icon-text entry; false shows a non-clickable separator title.
        mStatus = status;
    }

    @Override
    public int getIcon() {
        return mIcon;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean getStatus() {
        return mStatus;
    }

    @Override
    public Runnable getOnItemClick() {
        return mOnItemClickCallback;
    }

    @Override
    public void setOnItemClick(Runnable newCallback) {
        mOnItemClickCallback = newCallback;
    }
}
