package com.ralretra.florence.weather.indicator;

/**
 * Lets a page keep the touches it is scrolling from the pager and the views around it.
 */
public interface PageActionListener {

    /**
     * A page calls this when it starts a scroll of its own, so the parents stop taking the
     * gesture.
     */
    void disallowIntercept();
}
