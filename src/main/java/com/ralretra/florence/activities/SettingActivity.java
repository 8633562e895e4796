package com.ralretra.florence.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The settings screen.
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
