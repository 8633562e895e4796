package com.ralretra.florence.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A dropdown menu view: subclasses add their content and set it up in initViews().
 */
public abstract class BaseDropdownView extends FrameLayout {

    public BaseDropdownView(Context context) {
        super(context);
    }

    /**
     * This class never calls it, so each subclass must call it itself.
     */
    protected abstract void initViews();
}
