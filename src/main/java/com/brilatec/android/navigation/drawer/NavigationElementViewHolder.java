package com.brilatec.android.navigation.drawer;

import android.view.View;
import android.widget.TextView;

/**
 * Collection of nested classes in order to cache the rows of the list.
 */
public class NavigationElementViewHolder {

    /** ViewHolder if the {@link NavigationElement} is not being used as a separator. */
    static class EnabledItem {
        /**
         * Held as the row's view tag.
         */
        NavigationImageView itemIcon;
        TextView itemLabel;
        /**
         * May be null when the layout has no itemLine view.
         */
        View itemSeparator;
    }

    /** ViewHolder if the {@link NavigationElement} is being used as a separator. */
    static class DisabledItem {
        TextView itemLabel;
    }
}
