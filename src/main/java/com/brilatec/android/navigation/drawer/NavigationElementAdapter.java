package com.brilatec.android.navigation.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilatec.android.R;

/** Client-side class for abstracting the list population duties of the {@link NavigationDrawer} class. */
public class NavigationElementAdapter extends ArrayAdapter<NavigationElement> {

    /**
     * The two view types returned by getItemViewType: enabled entries and separator titles.
     */
    private static final int VIEW_TYPE_ENTRY = 0;
    private static final int VIEW_TYPE_TITLE = 1;

    private NavigationElement[] mElements;
    private Context mContext;
    private int mDisabledLayoutResource;
    private int mEnabledLayoutResource;
    private boolean mIsUserLoggedIn;

    /**
     * Instantiates a new {@link NavigationElementAdapter}.
     * 
     * @param context
     *            The context for the objects that need it (this includes {@link LayoutInflater}, {@link Resources} and so on).
     * @param objects
     *            The data source for this {@link ArrayAdapter} data set
     * @param isUserLoggedIn
     *            Wether the current user is a registered user who has logged in or not.
     */
    public NavigationElementAdapter(Context context, int textViewLayoutResourceID, int disabledLayoutResourceID,
            NavigationElement[] objects, boolean isUserLoggedIn) {

        super(context, textViewLayoutResourceID, disabledLayoutResourceID, objects);
        mContext = context;
        mEnabledLayoutResource = textViewLayoutResourceID;
        mDisabledLayoutResource = disabledLayoutResourceID;
        mElements = objects;
        mIsUserLoggedIn = isUserLoggedIn;
    }

    /**
     * Checks that a position value is lower than the number of elements.
     * 
     * @param position
     *            What {@link NavigationElement} shall be returned.
     * @return true if it is a valid value, false otherwise.
     */
    private final boolean checkPositionValue(int position) {
        // True when position is below the length of the current elements array.
        return position < mElements.length;
    }

    @Override
    public NavigationElement getItem(int position) {
        return checkPositionValue(position) ? mElements[position] : null;
    }

    @Override
    public int getCount() {
        return mElements.length;
    }

    @Override
    public boolean isEnabled(int position) {
        // An element's status decides both whether the row is clickable and which layout it uses.
        return mElements[position].getStatus();
    }

    @Override
    public int getItemViewType(int position) {
        return isEnabled(position) ? VIEW_TYPE_ENTRY : VIEW_TYPE_TITLE;
    }

    /**
     * Swaps array references only if necessary.
     * <p>
     * It shall be called when a change of state in the user status may imply a change in the visibility status of an entry of the
     * {@link NavigationDrawer} instance.
     * 
     * @param userStatus
     *            whether the user is currently logged in.
     */
    public void swapElements(NavigationElement[] newElements, boolean userStatus) {

        // We invalidate the entire data set only if the user status has changed.
        if (mIsUserLoggedIn != userStatus) {
            // The new array is taken only when the login status flips; a call with an unchanged
            // status discards newElements.
            mIsUserLoggedIn = userStatus;
            mElements = newElements;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;

        // Out-of-range positions return a null view.
        if (checkPositionValue(position)) {
            int type = getItemViewType(position);
            NavigationElementViewHolder.EnabledItem entry;
            NavigationElementViewHolder.DisabledItem divider;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (type == VIEW_TYPE_ENTRY) {
                entry = new NavigationElementViewHolder.EnabledItem();
                // A fresh row is inflated on every call, and the passed convertView is overwritten
                // rather than reused.
                convertView = inflater.inflate(mEnabledLayoutResource, null);

                entry.itemIcon = (NavigationImageView) convertView.findViewById(R.id.itemIcon);
                entry.itemLabel = (TextView) convertView.findViewById(R.id.itemLabel);
                convertView.setTag(entry);

                entry.itemLabel.setText(mElements[position].getLabel());
                entry.itemIcon.setImageResource(mElements[position].getIcon());
                entry.itemSeparator = convertView.findViewById(R.id.itemLine);
                // The row's separator line is made transparent on the last row or before a title;
                // layouts without itemLine are skipped.
                if (shallLineBeHidden(position) && entry.itemSeparator != null)
                    entry.itemSeparator.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));

            } else if (type == VIEW_TYPE_TITLE) {
                divider = new NavigationElementViewHolder.DisabledItem();
                convertView = inflater.inflate(mDisabledLayoutResource, null);
                divider.itemLabel = (TextView) convertView.findViewById(R.id.itemLabel);
                convertView.setTag(divider);
                divider.itemLabel.setText(mElements[position].getLabel());
            }
            v = convertView;
        }

        return v;
    }

    /**
     * Returns the callback associated to an item in {@link NavigationDrawer}'s ListView.
     * 
     * @param position
     *            The position of the item that the user has clicked (position of the element in the {@link ListView}'s list).
     * @return A callback associated to the clicked {@link NavigationElement NavigationElementItem}.
     */
    public Runnable getItemNavigationCallback(int position) {
        // Returns null for out-of-range positions, and also when the element has no callback set.
        return checkPositionValue(position) ? mElements[position].getOnItemClick() : null;
    }

    /** @return <code>true</code> if we need to hide the separator, <code>false</code> otherwise to show it. */
    public boolean shallLineBeHidden(int position) {
        // Short-circuit keeps the last row from looking up position+1. With 5 rows, position 4
        // hides its line, and position 2 hides it when row 3 is a title.
        return (position >= this.getCount() - 1 || getItemViewType(position + 1) == VIEW_TYPE_TITLE);
    }
}
