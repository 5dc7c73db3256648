package com.brilatec.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner calls onItemSelected at once on every setSelection, even for the
 * selected entry; Android tells the listener on the next layout, and only of a change. The shelf's
 * book menu sets its selection back to the empty entry from inside onItemSelected, which loops
 * forever under Robolectric's way. Tests that pick from that menu use this one.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAbsSpinner {

    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
