package com.ralretra.florence;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The launcher screen.
 */
public class MainActivity extends Activity {

    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
