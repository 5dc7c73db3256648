/*
 * Builds the bookmark icon animations: a vertical grow-in, a vertical shrink-out, fades in and
 * out, and a listener that chains them. Each factory call returns a new instance. The listener
 * swaps the drawable and visibility when one animation ends and then starts the next one on the
 * same view, so a removal can flow into a fade-in of a new icon.
 */
package com.brilatec.android.ui.animations;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BookmarkAnimations {
    
    /**
     * Creates the bookmark creation animation (grows vertically with an overshoot; pivot point being the top of the bookmark drawables)
     * @return the animation to trigger when bookmark is created
     */
    public static final Animation getBookmarkCreationAnimation() {
        // Tension 2.0 makes the height overshoot past full size before it settles, over 1500 ms.
        Interpolator interpolator = new OvershootInterpolator(2.0f);
        // X stays at scale 1, so only the Y pivot matters; Y scales from 0 to 1 around pixel 0,
        // the top edge.
        Animation bounceAnimation = new ScaleAnimation(1.f, 1.f, 0.0f, 1.f, 0.50f, 0.f);
        bounceAnimation.setInterpolator(interpolator);
        bounceAnimation.setDuration(1500);
        return bounceAnimation;
    }
    
    /**
     * Creates the bookmark removal animation (shrinks vertically; pivot point being the top of the bookmark drawables)
     * @return the animation to trigger when bookmark is removed
     */
    public static final Animation getBookmarkRemovalAnimation() {
        // The shrink starts slowly and speeds up, running 1000 ms from full height to zero around
        // the top edge.
        Interpolator interpolator = new AccelerateInterpolator();
        Animation animation = new ScaleAnimation(1.0f, 1.0f, 1.f, 0.f, 0.50f, 0.f);
        animation.setInterpolator(interpolator);
        animation.setDuration(1000);
        return animation;
    }
    
    /**
     * Both fades take 500 ms with acceleration; fade-out goes from alpha 1 to 0 and fade-in from 0
     * to 1.
     */
    public static final Animation getFadeOutAnimation() {
        Interpolator interpolator = new AccelerateInterpolator();
        Animation animation = new AlphaAnimation(1.f, 0.f);
        animation.setDuration(500);
        animation.setInterpolator(interpolator);
        return animation;
    }
    
    public static final Animation getFadeInAnimation() {
        Interpolator interpolator = new AccelerateInterpolator();
        Animation animation = new AlphaAnimation(0.f, 1.f);
        animation.setDuration(500);
        animation.setInterpolator(interpolator);
        return animation;
    }
    
    /**
     * For example, with the removal animation, a fade-in and a new drawable, the icon shrinks
     * away, switches image and visibility, then fades back in.
     */
    public static final AnimationListener getBookmarkAnimationListener(final ImageView targetView, 
        final Animation followingAnimation, final Drawable newDrawable,
        final int targetViewVisibility) {
        final AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                targetView.setImageDrawable(newDrawable);
                targetView.setVisibility(targetViewVisibility);
                targetView.startAnimation(followingAnimation);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        };
        return listener;
    }
    
}
