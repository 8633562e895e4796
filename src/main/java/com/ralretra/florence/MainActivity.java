/*
 * Launcher screen that sends its two buttons to the radar and settings screens and starts
 * LocationService on creation and again once the runtime location permission answer arrives. It
 * keeps a static reference to the live instance for getInstance().
 */
package com.ralretra.florence;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.ralretra.florence.activities.SettingActivity;
import com.ralretra.florence.radar.RadarScreen;
import com.ralretra.florence.service.LocationService;

/**
 * The launcher screen: starts the location detection and opens the radar and the settings. The
 * extra OPEN_APP_SETTINGS (sent by the weather news) opens the settings at once.
 */
public class MainActivity extends Activity {

    public static final String OPEN_APP_SETTINGS = "OPEN_APP_SETTINGS";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to that activity, so a
     * newer MainActivity created before an older one is destroyed keeps its reference.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_radar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RadarScreen.class));
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        // Started before the permission request so that below Android M, where no runtime request
        // is made, the service runs without waiting for a callback.
        startLocationService();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // LocationService asks for a fix only with both granted: it is started again on the answer
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }

        // Only the presence of the extra counts; its value is never read.
        if (getIntent() != null && getIntent().hasExtra(OPEN_APP_SETTINGS)) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs for any request code and whether or not anything was granted; the service is simply
        // started again.
        startLocationService();
    }

    private void startLocationService() {
        try {
            // A failure to start the service is only printed, so the screen still opens.
            startService(new Intent(this, LocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
