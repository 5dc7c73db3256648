/*
 * Stand-in for greendroid.widget.QuickActionBar of the GreenDroid library, which no registry
 * serves. Own code, written from the app's callers; its views are built in code.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A horizontal bar of text actions.
 */
public class QuickActionBar extends QuickActionWidget {

    private final LinearLayout mBar;

    public QuickActionBar(Context context) {
        super(context);
        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setBackgroundColor(0xEE333333);
        setContentView(mBar);
    }

    @Override
    protected void populateQuickActions(List<QuickAction> quickActions) {
        Context context = getContext();
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
        mBar.removeAllViews();
        for (int i = 0; i < quickActions.size(); i++) {
            QuickAction action = quickActions.get(i);
            TextView item = new TextView(context);
            item.setText(action.mTitle);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
            final int position = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuickActionClicked(position);
                }
            });
            mBar.addView(item);
        }
    }
}
