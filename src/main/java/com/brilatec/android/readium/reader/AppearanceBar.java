/*
 * A horizontal layout that takes its background from a drawable resource and, on each draw, paints
 * a small filled triangle over it. The triangle's apex sits on the top edge of the background
 * bounds at three fifths of its width. Its base is 30 pixels wide and lies 20 pixels below the
 * apex, so the shape points upward out of the bar.
 */
package com.brilatec.android.readium.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brilatec.android.R;

public class AppearanceBar extends LinearLayout {

    public AppearanceBar(Context context) {
        super(context);

        init();
    }

    public AppearanceBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected void init() {
        setBackgroundResource(R.drawable.reader_appearance_bg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int wid = 15;
        int ht = 20;

        Rect r = getBackground().getBounds();
        int innerW = r.width();

        // Integer math truncates, so a background 500 pixels wide puts the apex at x = 300, and
        // 499 pixels gives 299.
        int centerX = innerW * 3 / 5;
        int centerY = r.top;

        // triangle pointing up from the top edge of the background
        Path path = new Path();
        path.moveTo(centerX, centerY);
        path.lineTo(centerX - wid, centerY + ht);
        path.lineTo(centerX + wid, centerY + ht);
        path.lineTo(centerX, centerY);

        canvas.drawPath(path, createPaint());
    }

    protected Paint createPaint() {
        Paint paint = new Paint();
        paint.setColor(0xF0E8E8E8);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }
}
