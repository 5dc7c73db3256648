package de.sellero.android.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 *
 * A simple ToggleButton Implementation that can be
 * clicked and has an optional pressed state.
 *
 */
public class ToggleButton extends Button {
    protected boolean isActive = false;

    public ToggleButton(Context context) {
        super(context);
        // isActive is still false here, so new buttons start with italic text. Bold marks the
        // active state.
        setTypeface(isActive ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.defaultFromStyle(Typeface.ITALIC));
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(isActive ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.defaultFromStyle(Typeface.ITALIC));
    }

    /**
     * Tells if this button is in the pressed state
     * @return {@link boolean} true if the button pressed, false otherwise
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * This button only accepts clicks if it isn't in the pressed state
     *
     * @return {@link boolean} true if the click is consumed, false otherwise
     */
    @Override
    public boolean performClick() {
        // While active, clicks are swallowed and reported as handled without reaching the click
        // listeners. Only toggle() can make the button inactive again.
        boolean handled = true;
        if (!isActive) {
            // Set before the listeners run, so they already see the button as active.
            isActive = true;
            handled = super.performClick();
        }
        return handled;
    }

    /**
     * Change the pressed state of the button from true to false and vice-versa
     */
    public void toggle() {
        isActive = !isActive;
        // The pressed state and the typeface both mirror isActive.
        setPressed(isActive);
        setTypeface(isActive ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.defaultFromStyle(Typeface.ITALIC));
    }


    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;

        // Active buttons get the empty state set. Focused inactive ones get the normal states.
        // Unfocused inactive ones get only the enabled state.
        if (isActive())
            drawableState = Button.EMPTY_STATE_SET;
        else if (super.hasFocus())
            drawableState = super.onCreateDrawableState(extraSpace);
        else
            drawableState = Button.ENABLED_STATE_SET;

        return drawableState;
    }

    @Override
    public boolean onSetAlpha(int alpha) {
        // Alpha goes onto the text, hint and link colours. Returning true tells the view that
        // alpha is handled here.
        setTextColor(getTextColors().withAlpha(alpha));
        setHintTextColor(getHintTextColors().withAlpha(alpha));
        setLinkTextColor(getLinkTextColors().withAlpha(alpha));
        return true;
    }
}
