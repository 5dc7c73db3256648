/*
 * Shows one "did you know" tip from a string array, starting at the position stored in Settings.
 * The next button steps through the tips, wrapping to the first, and saves each new position. The
 * dialog appears only while the daily-tip setting is on, and checking the box turns that setting
 * off for later shows.
 */
package com.brilatec.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brilatec.android.settings.Settings;

// This class is not a fragment-based dialog.
public class DailyTipsDialog extends Dialog {

    public DailyTipsDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.daily_tooltips);
        final String[] textArray =
                getContext().getResources().getStringArray(R.array.enumDidYouKnow);
        final TextView tooltip = (TextView) findViewById(R.id.tiparray);
        // A stored position past the end of the array falls back to the first tip.
        int i = Settings.getInstance(getContext()).getToolTipPosition();
        if (i >= textArray.length) {
            i = 0;
        }
        tooltip.setText(textArray[i]);
        CheckBox dontShow = (CheckBox) findViewById(R.id.showAgain);
        dontShow.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the box does not turn the setting back on.
                if (isChecked) {
                    Settings.getInstance(getContext()).setShowDailyToolTip(false);
                }

            }
        });
        Button close = (Button) findViewById(R.id.close);
        close.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        final Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new Button.OnClickListener() {
            // This reads the stored position without the bounds check above; an out-of-range value
            // wraps to 0 on the first tap. For example, with 3 tips and index 2, next gives 3,
            // which wraps to 0 and is saved.
            int index =
                    Settings.getInstance(getContext()).getToolTipPosition();

            public void onClick(View v) {
                index++;
                if (index < textArray.length) {
                    tooltip.setText(textArray[index]);
                } else {
                    index = 0;
                    tooltip.setText(textArray[index]);
                }
                Settings.getInstance(getContext()).setToolTipPosition(index);
            }
        });

        // The layout and listeners are set up on every call, but the dialog is displayed only
        // while the setting is enabled.
        if (Settings.getInstance(getContext()).getShowDailyToolTip()) {
            super.show();
        }
    }

}
