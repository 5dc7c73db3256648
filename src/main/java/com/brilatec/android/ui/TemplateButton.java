/*
 * Makes a Button that passes itself to TemplateHelper.replaceTextInView at the end of every
 * constructor, after the superclass has already applied any XML attributes such as the button
 * text.
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.brilatec.android.util.ui.TemplateHelper;

public class TemplateButton extends Button {

    public TemplateButton(Context context) {
        super(context);

        TemplateHelper.replaceTextInView(this);
    }

    public TemplateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TemplateHelper.replaceTextInView(this);
    }

    public TemplateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TemplateHelper.replaceTextInView(this);
    }
}
