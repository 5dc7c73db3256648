package com.brilatec.android.navigation.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The icon of an entry of the navigation drawer.
 */
public class NavigationImageView extends ImageView {

    public NavigationImageView(Context context) {
        super(context);
    }

    public NavigationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
