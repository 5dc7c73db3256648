/*
 * Builds a vertical compound view with a password EditText above a centred TextView label, and
 * restyles both as the user types. Every edit runs a TextWatcher. The watcher asks the
 * PasswordPolicy for a strength only when a policy is set and the text is non-empty.
 * setPasswordStrength then picks the field background, label colour and label string for that
 * strength. Backgrounds, strings, colours, hint and label size start from app resources and may be
 * replaced by XML attributes, which are read once in init; the public accessors forward to the
 * inner EditText.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.entities.PasswordPolicy;

public class PasswordEditView extends LinearLayout {

    private EditText mPassword;
    private TextView mPasswordStrength;
    private PasswordPolicy mPasswordPolicy;
    /**
     * Drawable and string resource ids for each strength level; init replaces any of them with a
     * non-zero id given in XML attributes.
     */
    private int mBackgroundIdStrong = R.drawable.passwordfield_strong;
    private int mTextIdStrong = R.string.password_strength_strong;
    private int mBackgroundIdMedium = R.drawable.passwordfield_medium;
    private int mTextIdMedium = R.string.password_strength_medium;
    private int mBackgroundIdWeak = R.drawable.passwordfield_weak;
    private int mTextIdWeak = R.string.password_strength_weak;
    private int mBackgroundIdDefault = R.drawable.edittext_background;
    /**
     * These hold resolved colour values, not resource ids; init fills them from resources before
     * attributes can override them.
     */
    private int mColorStrong;
    private int mColorMedium;
    private int mColorWeak;
    /**
     * 0 as an ARGB colour is fully transparent, so the label text is invisible in the default
     * state.
     */
    private int mColorDefault = 0;
    private int mHintId;

    public PasswordEditView(Context context) {
        super(context);
        // Programmatic construction passes no attributes, so init keeps every resource default.
        init(null, 0);
    }

    public PasswordEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PasswordEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);

    }

    /**
     * Every constructor calls this; it creates and adds both children, so the EditText is child 0
     * and the label child 1.
     */
    private void init(AttributeSet attrs, int defStyle) {


        setOrientation(VERTICAL);

        mPassword = new EditText(getContext());
        mPassword.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The password variation only takes effect combined with the text class flag.
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Starting at NONE means a missing policy or empty text falls to the default
                // branch of setPasswordStrength and resets the visuals. The policy is only
                // consulted here, so setting it later does not re-rate existing text until the
                // text changes again.
                int strength = PasswordPolicy.PASSWORD_STRENGTH_NONE;
                if(mPasswordPolicy != null) {
                    if(s != null) {
                        if(s.length() > 0) {
                            strength = mPasswordPolicy.calculatePasswordStrength(s.toString());
                        }
                    }
                }
                setPasswordStrength(strength);
            }
        });
        addView(mPassword);

        mPasswordStrength = new TextView(getContext());
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mPasswordStrength.setLayoutParams(layoutParams);
        mPasswordStrength.setGravity(Gravity.CENTER);
        mPasswordStrength.setText("");
        addView(mPasswordStrength);
        // Colours are read before the attribute block so that XML colour attributes can replace
        // them.
        mColorStrong = getResources().getColor(R.color.password_strength_color_strong);
        mColorMedium = getResources().getColor(R.color.password_strength_color_medium);
        mColorWeak = getResources().getColor(R.color.password_strength_color_weak);

        if (attrs != null) {
            // Values are read by index into the PasswordEditView styleable, so the indices below
            // depend on that array's order: 0–3 backgrounds, 4–6 label strings, 7–9 colours, 10
            // hint, 11 label text size.
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    com.brilatec.android.base.R.styleable.PasswordEditView, defStyle, 0);

            int resId;

            // Background.
            resId = a.getResourceId(0, 0);
            // getResourceId returns the passed default 0 when an attribute is absent, so each
            // check keeps the field's default unless a real id is given.
            if(resId > 0) {
                mBackgroundIdStrong = resId;
            }
            resId = a.getResourceId(1, 0);
            if(resId > 0) {
                mBackgroundIdMedium = resId;
            }
            resId = a.getResourceId(2, 0);
            if(resId > 0) {
                mBackgroundIdWeak = resId;
            }
            resId = a.getResourceId(3, 0);
            if(resId > 0) {
                mBackgroundIdDefault = resId;
            }

            // Color.
            resId = a.getResourceId(7, 0);
            if(resId > 0) {
                // Colour attributes are taken as resource references and resolved here; a literal
                // colour in XML has no resource id, yields 0 and is ignored.
                mColorStrong = getResources().getColor(resId);
            }
            resId = a.getResourceId(8, 0);
            if(resId > 0) {
                mColorMedium = getResources().getColor(resId);
            }
            resId = a.getResourceId(9, 0);
            if(resId > 0) {
                mColorWeak = getResources().getColor(resId);
            }

            // Text.
            resId = a.getResourceId(4, 0);
            if(resId > 0) {
                mTextIdStrong = resId;
            }
            resId = a.getResourceId(5, 0);
            if(resId > 0) {
                mTextIdMedium = resId;
            }
            resId = a.getResourceId(6, 0);
            if(resId > 0) {
                mTextIdWeak = resId;
            }

            // Hint/Password text.
            resId = a.getResourceId(10, 0);
            if(resId > 0) {
                // The hint is applied directly to the EditText rather than stored.
                mPassword.setHint(resId);
            }

            // getDimensionPixelSize converts to whole pixels, for example 14sp at a font scale of
            // 2.0 gives 28. COMPLEX_UNIT_PX keeps it from being scaled again.
            int pixels = a.getDimensionPixelSize(11, 0);
            if(pixels > 0) {
                mPasswordStrength.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
            }

        }
        // Runs after the attribute block so an XML default background takes effect; the label
        // starts empty and transparent.
        mPassword.setBackgroundResource(mBackgroundIdDefault); //Temporary until PasswordPolicy is set and Password is input.
        mPasswordStrength.setTextColor(mColorDefault);
    }

    /**
     * Maps a PasswordPolicy strength constant to a background, label colour and label string. Any
     * other value, including NONE, clears the label and restores the default background.
     */
    private void setPasswordStrength(int passwordStrength) {
        switch(passwordStrength) {
            case PasswordPolicy.PASSWORD_STRENGTH_WEAK:
                mPassword.setBackgroundResource(mBackgroundIdWeak);
                mPasswordStrength.setTextColor(mColorWeak);
                mPasswordStrength.setText(mTextIdWeak);
                break;
            case PasswordPolicy.PASSWORD_STRENGTH_MEDIUM:
                mPassword.setBackgroundResource(mBackgroundIdMedium);
                mPasswordStrength.setTextColor(mColorMedium);
                mPasswordStrength.setText(mTextIdMedium);
                break;
            case PasswordPolicy.PASSWORD_STRENGTH_STRONG:
                mPassword.setBackgroundResource(mBackgroundIdStrong);
                mPasswordStrength.setTextColor(mColorStrong);
                mPasswordStrength.setText(mTextIdStrong);
                break;
            default:
                mPassword.setBackgroundResource(mBackgroundIdDefault);
                mPasswordStrength.setText("");
                mPasswordStrength.setTextColor(mColorDefault);
        }
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        // Only stored; nothing is recalculated until the next text change.
        mPasswordPolicy = passwordPolicy;
    }

    public Editable getPassword() {
        // Returns the EditText's live Editable, so later typing changes what the caller holds.
        return mPassword.getText();
    }

    public CharSequence getError() {
        return mPassword.getError();
    }

    public void setPassword(CharSequence password) {
        mPassword.setText(password);
    }

    public void setError(CharSequence error) {
        // Forwarded so the error shows on the input field itself.
        mPassword.setError(error);
    }

    /**
     * Attached to the inner EditText, so the listener sees that field's focus changes, not this
     * layout's.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        mPassword.setOnFocusChangeListener(l);
    }
}
