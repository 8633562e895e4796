/*
 * Keeps a center-cropped picture zooming from its normal size to 1.2 times that and back, over and
 * over, for as long as the view is attached to a window.
 */
package com.ralretra.florence.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * A background picture that fills the view and slowly zooms in and out while it is shown.
 */
public class KenBurnsView extends ImageView {

    /**
     * One zoom leg lasts 10 s; with REVERSE repeat a full in-and-out cycle takes 20 s.
     */
    private static final long ZOOM_DURATION = 10000L;
    private static final float ZOOM_SCALE = 1.2f;

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Center crop fills the view without distortion, so the enlarged edges stay out of sight.
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both pivots are half of the view's own size, so the picture grows and shrinks about its
        // centre.
        ScaleAnimation zoom = new ScaleAnimation(1f, ZOOM_SCALE, 1f, ZOOM_SCALE,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoom.setDuration(ZOOM_DURATION);
        zoom.setRepeatCount(Animation.INFINITE);
        zoom.setRepeatMode(Animation.REVERSE);
        startAnimation(zoom);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animation before detaching; the next attach starts a fresh one.
        clearAnimation();
        super.onDetachedFromWindow();
    }
}
