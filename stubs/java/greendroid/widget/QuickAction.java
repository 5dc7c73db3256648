/*
 * Stand-in for greendroid.widget.QuickAction of the GreenDroid library, which no registry serves.
 * Own code, written from the app's callers.
 */
package greendroid.widget;

import android.graphics.drawable.Drawable;

/**
 * One action of a quick action bar: an optional icon and a title.
 */
public class QuickAction {

    final Drawable mDrawable;
    final CharSequence mTitle;

    public QuickAction(Drawable drawable, CharSequence title) {
        mDrawable = drawable;
        mTitle = title;
    }
}
