/*
 * A text view that starts invisible, uses a layered background, and draws a downward-pointing
 * triangle centred beneath the layer with id reader_navigation_shape. The triangle's height is the
 * gap between that layer's bottom edge and the view's height, and its width is twice that height,
 * so the notch fills exactly the space the shape leaves free.
 */
package com.brilatec.android.readium.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brilatec.android.R;

public class ProgressTextView extends TextView {

    public ProgressTextView(Context context) {
        super(context);

        init();
    }

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.reader_navigation_bg);
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background's current drawable must be a LayerDrawable holding the
        // reader_navigation_shape layer, or the cast or the bounds lookup fails.
        final LayerDrawable layerDrawable = (LayerDrawable) getBackground().getCurrent();
        Drawable shape = layerDrawable.findDrawableByLayerId(R.id.reader_navigation_shape);

        // A view 60 pixels high whose shape ends at 50 gives a notch 10 high and 20 wide.
        int notchHeight = getHeight() - shape.getBounds().bottom;
        int notchWidth = 2 * notchHeight;

        Rect r = getBackground().getBounds();
        int innerW = r.width();
        int innerH = r.height();
        // innerH is now the shape's bottom edge, where the notch base starts.
        innerH -= notchHeight;

        // triangle pointing down below the background shape
        Path path = new Path();
        path.moveTo(innerW / 2.0F - notchWidth / 2.0F, innerH);
        path.lineTo(innerW / 2.0F, innerH + notchHeight);
        path.lineTo(innerW / 2.0F + notchWidth / 2.0F, innerH);
        path.lineTo(innerW / 2.0F - notchWidth / 2.0F, innerH);

        Paint paint = new Paint();
        paint.setColor(0x95000000);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawPath(path, paint);

    }

}
