// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe), under the mangled names its
// callers use: a FrameLayout whose top child (the surface) follows a horizontal drag toward the
// enabled edge, pulling that edge's drag view out beside it; released past half the drag view's
// width it opens, else it goes back to 0. The offsets and every step go to the swipe listeners.
// Only the horizontal edges and the pull-out mode exist here.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /** ShowMode */
    public enum e {
        PullOut
    }

    /** DragEdge */
    public enum b_2 {
        Left, Right
    }

    /** SwipeListener */
    public interface i {

        /** onStartOpen */
        void a(SwipeLayout layout);

        /** onOpen */
        void b(SwipeLayout layout);

        /** onStartClose */
        void c(SwipeLayout layout);

        /** onClose */
        void d(SwipeLayout layout);

        /** onUpdate, with the surface's offset from its place */
        void a(SwipeLayout layout, int leftOffset, int topOffset);

        /** onHandRelease */
        void a(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<b_2, View> dragViews = new EnumMap<>(b_2.class);
    private final List<i> listeners = new ArrayList<>();
    private final int touchSlop;
    private e showMode = e.PullOut;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private boolean topSwipeEnabled = true;
    private boolean bottomSwipeEnabled = true;

    private b_2 edge;
    private int offset;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private int startOffset;
    private long lastMoveTime;
    private float lastMoveX;
    private float xvel;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(e showMode) {
        this.showMode = showMode;
    }

    /** addDrag: the view shown from that edge. */
    public void a(b_2 dragEdge, View child) {
        dragViews.put(dragEdge, child);
        place();
    }

    /** addSwipeListener */
    public void a(i listener) {
        listeners.add(listener);
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public void setTopSwipeEnabled(boolean enabled) {
        topSwipeEnabled = enabled;
    }

    public void setBottomSwipeEnabled(boolean enabled) {
        bottomSwipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down(event);
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            dragging = startsDrag(event);
            if (dragging && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = startsDrag(event);
                }
                if (dragging) {
                    drag(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void down(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        lastMoveX = downX;
        lastMoveTime = event.getEventTime();
        xvel = 0;
        startOffset = offset;
        dragging = false;
    }

    /** A mainly horizontal move past the touch slop, toward an enabled edge that has a drag view. */
    private boolean startsDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (open) {
            return true;
        }
        // a drag to the right shows the left edge's view, to the left the right edge's
        b_2 towards = dx > 0 ? b_2.Left : b_2.Right;
        boolean enabled = towards == b_2.Left ? leftSwipeEnabled : rightSwipeEnabled;
        if (!enabled || dragViews.get(towards) == null) {
            return false;
        }
        edge = towards;
        return true;
    }

    private void drag(MotionEvent event) {
        long dt = event.getEventTime() - lastMoveTime;
        if (dt > 0) {
            xvel = (event.getX() - lastMoveX) * 1000f / dt;
        }
        lastMoveX = event.getX();
        lastMoveTime = event.getEventTime();

        int target = startOffset + Math.round(event.getX() - downX);
        target = edge == b_2.Left ? Math.max(0, Math.min(openDistance(), target))
                : Math.max(-openDistance(), Math.min(0, target));
        moveTo(target);
    }

    private void release() {
        for (i listener : new ArrayList<>(listeners)) {
            listener.a(this, xvel, 0f);
        }
        int distance = openDistance();
        moveTo(Math.abs(offset) > distance / 2 ? (edge == b_2.Left ? distance : -distance) : 0);
    }

    private void moveTo(int target) {
        if (target == offset) {
            return;
        }
        boolean wasClosed = offset == 0;
        boolean wasOpen = open;
        offset = target;
        open = target != 0 && Math.abs(target) == openDistance();
        place();
        List<i> copy = new ArrayList<>(listeners);
        for (i listener : copy) {
            if (wasClosed) {
                listener.a(this);
            } else if (wasOpen) {
                listener.c(this);
            }
        }
        for (i listener : copy) {
            listener.a(this, offset, 0);
        }
        for (i listener : copy) {
            if (open) {
                listener.b(this);
            } else if (offset == 0) {
                listener.d(this);
            }
        }
        if (offset == 0) {
            edge = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    /**
     * Moves the surface by the offset; the drag view of the edge being dragged comes in from its
     * edge beside it, the other drag views wait outside.
     */
    private void place() {
        View surface = getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
        for (Map.Entry<b_2, View> entry : dragViews.entrySet()) {
            if (entry.getKey() != edge) {
                pullOut(entry.getKey(), entry.getValue(), surface, 0);
            }
        }
        if (edge != null) {
            pullOut(edge, dragViews.get(edge), surface, offset);
        }
        if (surface != null) {
            surface.setTranslationX(offset);
        }
    }

    private void pullOut(b_2 side, View view, View surface, int by) {
        if (view != surface && view.getParent() == this) {
            int outside = side == b_2.Left ? -view.getWidth() : getWidth();
            view.setTranslationX(outside + by - view.getLeft());
        }
    }

    /** How far the surface goes to open: the width of the edge's drag view. */
    private int openDistance() {
        return dragViews.get(edge).getWidth();
    }
}
