package com.ralretra.florence.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The large temperature text of the weather news card.
 */
public class TextViewIos extends TextView {

    /**
     * The only constructor, taking the two arguments that layout inflation passes, so this view is
     * built from a layout rather than from code.
     */
    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
