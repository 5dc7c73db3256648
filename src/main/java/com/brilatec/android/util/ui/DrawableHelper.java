/*
 * Renders a title as wrapped bold text onto a bitmap, optionally over a background drawable, and
 * returns it as a drawable. The newDrawble overloads fill in default size, padding, text size,
 * color or image and funnel into the full-argument overload. That overload allocates an ARGB
 * bitmap only if a memory check passes, draws the image stretched to the bitmap, then shifts the
 * canvas by the left and top padding. It then draws the layout from getLayout, which wraps the
 * text to the padded width and drops words from the end until it fits the padded height.
 */
package com.brilatec.android.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.brilatec.android.utils.BitmapUtil;

public class DrawableHelper {
    /**
     * Default paddings in pixels, used when the size comes from a background drawable's intrinsic
     * size.
     */
    public static final int PADDING_LEFT = 14;
    public static final int PADDING_TOP = 30;
    public static final int PADDING_RIGHT = 12;
    public static final int PADDING_BOTTOM = 20;

    /**
     * Text size in pixels, as taken by TextPaint.setTextSize.
     */
    public static final int TEXT_SIZE = 16;
    /**
     * ARGB value for opaque black.
     */
    public static final int TEXT_COLOR = 0xFF000000;
    /**
     * Passed to StaticLayout as spacingAdd with a multiplier of 0, so each line is about 18 pixels
     * tall whatever the text size.
     */
    public static final float TEXT_SPACING = 18;
    public static final Layout.Alignment TEXT_ALIGNMENT = Layout.Alignment.ALIGN_NORMAL;
    public static final Typeface TEXT_STYLE = Typeface.DEFAULT_BOLD;

    /**
     * Used on all four sides by the size-only overloads.
     */
    public static final int PADDING = 10;

    public static Drawable newDrawble(final String title) {
        // Defaults to an 80 by 120 bitmap with 10-pixel padding on every side, so the text area is
        // 60 pixels wide.
        return newDrawble(title, 80, 120);
    }

    public static Drawable newDrawble(final String title, final Context context, final int resource) {
        return newDrawble(title, context.getResources().getDrawable(resource));
    }

    public static Drawable newDrawble(final String title, final Drawable img) {
        // Drawables without an intrinsic size report -1, so the size checks below reject them.
        int width = img.getIntrinsicWidth();
        int height = img.getIntrinsicHeight();
        if (width <= 0) {
            throw new IllegalArgumentException("You must supply a drawable which has width > 0.");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("You must supply a drawable which has height > 0.");
        }
        return newDrawble(title, width, height,
                PADDING_LEFT,
                PADDING_TOP,
                PADDING_RIGHT,
                PADDING_BOTTOM,
                TEXT_SIZE,
                TEXT_COLOR,
                img);
    }

    /**
     * Each overload in this chain fills one more default and passes the call on, ending at the
     * Drawable overload.
     */
    public static Drawable newDrawble(final String title, final int width, final int height) {
        return newDrawble(title, width, height, PADDING);
    }

    public static Drawable newDrawble(final String title, final int width, final int height, final int padding) {
        return newDrawble(title, width, height, padding, padding, padding, padding);
    }

    public static Drawable newDrawble(final String title, final int width, final int height,
                                      final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom) {
        return newDrawble(title, width, height, paddingLeft, paddingTop, paddingRight, paddingBottom, TEXT_SIZE);
    }

    public static Drawable newDrawble(final String title, final int width, final int height,
                                      final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom,
                                      final int textSize) {
        return newDrawble(title, width, height, paddingLeft, paddingTop, paddingRight, paddingBottom, textSize, TEXT_COLOR);
    }

    public static Drawable newDrawble(final String title, final int width, final int height,
                                      final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom,
                                      final int textSize, final int textColor) {
        // A null image leaves the background fully transparent.
        return newDrawble(title, width, height, paddingLeft, paddingTop, paddingRight, paddingBottom, textSize, textColor, null);
    }

    public static Drawable newDrawble(final String title, final int width, final int height,
                                      final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom,
                                      final int textSize, final int textColor,
                                      final Context context, final int resource) {
        return newDrawble(title, width, height,
                paddingLeft, paddingTop, paddingRight, paddingBottom,
                textSize, textColor,
                context.getResources().getDrawable(resource));
    }

    public static Drawable newDrawble(final String title, final int width, final int height,
                                      final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom,
                                      final int textSize, final int textColor,
                                      final Drawable img) {

        /* create a canvas where we can draw on*/
        Drawable coverDrawable = null;
        // If the memory check fails, no bitmap is created and null is returned, so callers must
        // handle a null drawable.
        if (BitmapUtil.checkBitmapFitsInMemory(width, height, 2)) {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Clears every pixel to transparent, so areas the image does not cover stay
            // see-through.
            bitmap.eraseColor(0);

            // lets draw on our bitmap
            final Canvas canvas = new Canvas(bitmap);

            // draw the source image onto the canvas if not null
            if (img != null) {
                // The image is stretched to the full bitmap, whatever its intrinsic size.
                img.setBounds(0, 0, width, height);
                img.draw(canvas);
            }

            // move the canvas to the position where we want to have the text
            canvas.translate(paddingLeft, paddingTop);

            // lets layout the text
            final Layout layout = getLayout(title, width, height,
                    paddingLeft,
                    paddingTop,
                    paddingRight,
                    paddingBottom,
                    textSize, textColor);

            // draw the text on canvas
            layout.draw(canvas);

            // return a drawable
            coverDrawable = new BitmapDrawable(bitmap);
        }

        // Null when the memory check failed.
        return coverDrawable;
    }

    /**
     * Builds a bold, anti-aliased layout for the title and trims it from the end until the text
     * plus top and bottom padding fits in height. Only the returned layout holds the shortened
     * title; the caller's string is unchanged.
     */
    public static Layout getLayout(String title, final int width, final int height,
                                   final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom,
                                   final int textSize, final int textColor) {
        // create a new text paint object for styling the text
        final TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTypeface(TEXT_STYLE);

        // create a layout to define the text layout
        final int maxTextWidth = width - paddingLeft - paddingRight;
        // The wrap width is the bitmap width minus left and right padding; for the default 80 wide
        // with 10 each side, that is 60 pixels.
        Layout layout = new StaticLayout(title, paint, maxTextWidth, TEXT_ALIGNMENT, 0, TEXT_SPACING, false);

        // and make sure the last text line fits on image
        int textHeight = layout.getHeight();
        // For example, with height 120 and padding 10 top and bottom, the text may be at most 100
        // pixels tall, about five 18-pixel lines. A longer title keeps losing its last word until
        // five lines remain.
        while ((textHeight + paddingTop + paddingBottom) > height) {
            // Cutting at the last space drops the final word and the space before it. A title with
            // no space loses only its last character per pass.
            int lastSpaceIndex = title.lastIndexOf(' ');
            if (lastSpaceIndex == -1) {
                lastSpaceIndex = title.length() - 1;
            }
            // reduce text length and create layout again
            title = title.substring(0, lastSpaceIndex);
            // ALIGN_NORMAL matches TEXT_ALIGNMENT, so the trimmed layout looks the same as the
            // first.
            layout = new StaticLayout(title, paint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 0, TEXT_SPACING, false);
            textHeight = layout.getHeight();
        }
        return layout;
    }
}
