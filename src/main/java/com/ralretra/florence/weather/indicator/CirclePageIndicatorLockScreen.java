package com.ralretra.florence.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a pager, centred in the view, the current page's dot filled. It reads the
 * pager's current page each time it draws; the owner of the pager's page listener invalidates it
 * when the page changes.
 */
public class CirclePageIndicatorLockScreen extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private float radius;

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The 2 dp outline gives empty dots the same look at every screen density.
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is 0 until this is called, and spacing is derived from it.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is set, because the dot count comes from
        // the adapter.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Centres sit three radii apart, which leaves one radius of gap between neighbouring dots.
        float spacing = radius * 3;
        // Centres the row. With width 200, radius 4 and three pages, spacing is 12 and the first
        // centre is at 100 - 12 = 88, giving dots at 88, 100 and 112.
        float x = getWidth() / 2f - spacing * (count - 1) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * spacing, y, radius,
                    i == viewPager.getCurrentItem() ? fillPaint : strokePaint);
        }
    }
}
