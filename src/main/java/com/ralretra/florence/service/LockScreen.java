/*
 * Draws a weather lock screen as full-screen system windows over other apps. onCreate stops the
 * service when the lock-screen setting is off or overlay permission is missing, in the latter case
 * first opening the settings screen on M and later. Otherwise it adds a 0x0 touch blocker and the
 * inflated layout through WindowManager, shows the weather cached under
 * "KEY_ADD_DATABASE_WEATHER", then refreshes it for the first saved address. refreshWeather reuses
 * stored weather younger than 15 minutes and otherwise requests fresh data, which onSuccess saves
 * and shows. The pager adapter and swipe layout report clicks and swipes back here, and most of
 * these end with stopSelf plus a direct onDestroy call that removes both windows.
 */
package com.ralretra.florence.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;
import com.ralretra.florence.BaseApplication;
import com.ralretra.florence.MainActivity;
import com.ralretra.florence.R;
import com.ralretra.florence.adapters.WeatherPagerAdapter;
import com.ralretra.florence.network.RequestType;
import com.ralretra.florence.network.ServiceCallback;
import com.ralretra.florence.network.WeatherRequest;
import com.ralretra.florence.utils.AppActions;
import com.ralretra.florence.utils.JsonParser;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.utils.WeatherLoader;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.weather.listeners.LockScreenListener;
import com.ralretra.florence.weather.indicator.CirclePageIndicatorLockScreen;
import com.ralretra.florence.weather.indicator.PageActionListener;
import com.ralretra.florence.weather.kenburnsview.KenBurnsView;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, WeatherPagerAdapter.OnItemClickListener,
        ServiceCallback, LockScreenListener, PageActionListener {

    /**
     * Both overlay views are removed through this manager in onDestroy, including touchBlocker,
     * which was added through a separately fetched manager.
     */
    private WindowManager windowManager;
    private View lockView, touchBlocker;
    private Context context;

    // page view
    private SwipeLayout swipeLayout;
    private CirclePageIndicatorLockScreen pageIndicator;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private KenBurnsView backgroundView;
    private WeatherPagerAdapter pagerAdapter;
    private WeatherLoader weatherLoader;
    /**
     * The weather currently shown. It is replaced in turn by the cached copy, by stored data and
     * by network results.
     */
    private WeatherEntity currentWeather;

    // fetch address and weather before creating lock screen
    private Address address = new Address();

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Returns false only on M and later without overlay permission, after opening the system
     * overlay-permission screen in a new task. When it returns true, the overlay views have
     * already been added, so bindViews works on an attached lockView.
     */
    public boolean requestOverlayPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions
                    .checkOverlayPermission(LockScreen.this)) {
                result = false;
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                addOverlayViews();
            }
        } else {
            addOverlayViews();
        }
        return result;
    }

    public void addOverlayViews() {
        // The permission is checked again here. Without it, nothing is added and no error is
        // reported.
        if (RuntimePermissions
                .checkOverlayPermission(this)) {
            // A 0x0 system overlay that is not focusable; a failure adding it or the lock window
            // is logged and stops the service.
            try {
                // add the touch blocker
                LayoutParams touchParams = new LayoutParams(0, 0,
                        LayoutParams.TYPE_SYSTEM_OVERLAY,
                        LayoutParams.FLAG_NOT_FOCUSABLE
                                | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wManager.addView(touchBlocker, touchParams);

                // define the params for the lock window
                LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.TYPE_SYSTEM_ALERT,
                        LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                // A full-screen TYPE_SYSTEM_ALERT window. FLAG_NOT_TOUCH_MODAL passes touches
                // outside it to the windows behind, and FLAG_WATCH_OUTSIDE_TOUCH still reports
                // them as ACTION_OUTSIDE.
                windowManager.addView(lockView, params);
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        }
    }

    /**
     * called when the service first starts
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // With the setting off, no views are created, so lockView and windowManager stay null and
        // onDestroy skips removal.
        if (!PreferenceHelper.isLockScreenEnable(context))
            stopSelf();
        else {
            weatherLoader = new WeatherLoader(context);
            touchBlocker = new View(this);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because it becomes the root of its own window.
            lockView = mInflater.inflate(R.layout.activity_lock_screen, null);
            boolean isPermissionOK = requestOverlayPermission();
            if (isPermissionOK) {
                bindViews();

                // The cached weather is shown at once, before any network refresh. A null value
                // takes showWeather's empty-adapter branch.
                currentWeather = (WeatherEntity) PreferenceHelper.getObjectSPR(
                        "KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {}.getType(),
                        context);
                showWeather(currentWeather);
                refreshWeather();

                // Hide the system UI if we can (i.e. the API level is high
                // enough)
                int apiLevel = Build.VERSION.SDK_INT;
                // API 11 to 13 use the older STATUS_BAR_HIDDEN flag; later levels get the
                // layout-stable, fullscreen, hide-navigation and sticky immersive flags.
                if (apiLevel >= Build.VERSION_CODES.HONEYCOMB && apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    lockView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
                } else if (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            } else
                this.stopSelf();
        }
    }

    private void bindViews() {
        swipeLayout = (SwipeLayout) lockView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) lockView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) lockView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = (KenBurnsView) lockView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) lockView.findViewById(R.id.indicator_lock);

        // Converts 5 dp to pixels; at density 3.0 the dot radius is 15 px.
        final float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);

        // Pull-to-refresh is disabled, so the listener below runs only if the layout is enabled
        // elsewhere.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });

        // The indicator consumes every touch, so tapping its dots cannot change the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setLeftSwipeMode();
    }

    private void setLeftSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        // Page 0 starts in left-swipe mode, pulling out the img_background view from the left
        // edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void setRightSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Page 0 uses the left edge and page 1 the right edge; any other page keeps whatever mode was
     * set last.
     */
    private void updateSwipeMode() {
        if (viewPager.getCurrentItem() == 0)
            setLeftSwipeMode();
        else if (viewPager.getCurrentItem() == 1)
            setRightSwipeMode();
    }

    private void refreshWeather() {
        // The first saved address wins. With no list, the previous address, initially a new
        // Address, is used again.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty())
            address = addressList.get(0);
        // Without coordinates, nothing is requested and the spinner is left as it was.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            if (UtilsLib.isNetworkConnect(this)) {
                // The stored weather for these exact coordinates is read first, the same key that
                // onSuccess saves under.
                currentWeather = ApplicationModules.getInstants().getWeatherData(this, lat, lng);

                // 900000 ms is 15 minutes. Data updated 10 minutes ago (600000 ms) is shown as is,
                // while data from 20 minutes ago (1200000 ms) triggers a request.
                if (currentWeather != null
                        && (System.currentTimeMillis() - currentWeather.getUpdatedTime()) < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(currentWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    refreshLayout.setRefreshing(false);
                    showWeather(currentWeather);
                } else {
                    // The spinner shows only while the weather is fetched.
                    refreshLayout.setRefreshing(true);
                    WeatherRequest request = new WeatherRequest(RequestType.LOCK_WEATHER, this);
                    // The reply returns to onSuccess or onFailure tagged LOCK_WEATHER.
                    request.requestWeather(lat, lng, 0L);
                }
            } else {
                // Offline, only a toast is shown and the weather already on screen stays.
                Toast.makeText(this, context.getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onItemClick(View view, boolean isLongClick) {
        switch (view.getId()) {
            case R.id.iv_camera_lock:
                // If the app is not running, its launch intent is started. If it is running with
                // no visible activity, MainActivity is finished and restarted with CLEAR_TASK. A
                // visible activity gets no launch. In every case the lock screen then closes.
                if (!WeatherFormatter.isAppRunning(context, "com.ralretra.florence")) {
                    Intent launchIntent = this.getPackageManager()
                            .getLaunchIntentForPackage("com.ralretra.florence");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isActivityVisible()) {
                    MainActivity.getInstance().finish();
                    Intent splashIntent = new Intent(this, MainActivity.class);
                    splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(splashIntent);
                }
                stopSelf();
                // The direct call removes both windows at once. The framework's own onDestroy
                // after stopSelf runs the same removal again, inside the logged try block.
                onDestroy();
                break;

            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;

            case R.id.tvDoneLock:
                // The screen closes and "com.ralretra.florence.unlock" is broadcast only when
                // "KEY_LOCK_SCREEN" is false; when it is true, the tap does nothing.
                boolean isCheckChange = PreferenceHelper
                        .getBooleanSPR("KEY_LOCK_SCREEN", context);
                if (!isCheckChange) {
                    stopSelf();
                    onDestroy();
                    Intent mIntent = new Intent("com.ralretra.florence.unlock");
                    sendBroadcast(mIntent);
                }
                break;

            case R.id.iv_rate_details_lock:
                // The overlay is removed before the rate or share action runs, so it no longer
                // covers what that action opens.
                stopSelf();
                onDestroy();
                AppActions.rateApp(context);
                break;

            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppActions.shareApp(context);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The null check covers a service stopped in onCreate before any view was created.
            if (lockView != null && windowManager != null) {
                windowManager.removeView(lockView);
                windowManager.removeView(touchBlocker);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        try {
            // pagerAdapter is null when the views were never built, and the resulting exception is
            // swallowed.
            pagerAdapter.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String errorMesage) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            // A parse failure gives null, so nothing is saved or shown and only the spinner stops.
            currentWeather = JsonParser.fromJson(response, WeatherEntity.class);
            if (currentWeather != null) {
                // Stamped with local time so that refreshWeather's 15-minute check measures from
                // this fetch.
                currentWeather.setUpdatedTime(System.currentTimeMillis());

                // save weather to DB with updated address
                if (address != null) {
                    currentWeather.setAddressFormatted(address.getFormatted_address());
                    // Saved under the address coordinates that refreshWeather looks up.
                    ApplicationModules.getInstants().saveWeatherData(this, address.getGeometry()
                            .getLocation().getLat(), address.getGeometry().getLocation().getLng(), currentWeather);
                }
                // shown once saved: the pages re-read the saved weather through WeatherLoader
                showWeather(currentWeather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    private void showWeather(WeatherEntity currentWeather) {
        // Taken before the adapter is created, so only the first call adds the swipe listener.
        boolean firstShow = pagerAdapter == null;
        if (currentWeather != null) {
            // The background image is chosen from the icon of the current conditions.
            backgroundView.setImageResource(WeatherFormatter.getBackgroundResource(currentWeather
                    .getCurrently().getIcon()));
            String name = currentWeather.getAddressFormatted();

            // The adapter is built once. Later calls pass it no new weather and rely on
            // updateData.
            if (pagerAdapter == null) {
                pagerAdapter = new WeatherPagerAdapter(this, currentWeather, name, this, this, this,
                        weatherLoader, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new WeatherPagerAdapter(this, null, null, this, this, this,
                        weatherLoader, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        pagerAdapter.updateData();

        // Each call replaces the pager's one page listener; the swipe listener is added on the
        // first call only, so its handlers run once per event.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeMode();
                pageIndicator.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        if (firstShow) swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {

                // A fully opened swipe closes the lock screen.
                close();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity after the fade applied during the drag.
                viewPager.setAlpha(1);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // fade the pager out while it is dragged
                viewPager.setAlpha((float) (300 - Math.abs(leftOffset))
                        / (float) 300);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors only stop the spinner; the weather on screen stays.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onFailure(RequestType requestType, int responseCode, String errorMesage) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onOpenApp() {
        // Same flow as the camera click, except that the restart uses CLEAR_TOP instead of
        // CLEAR_TASK.
        if (!WeatherFormatter.isAppRunning(context, "com.ralretra.florence")) {
            Intent launchIntent = this.getPackageManager()
                    .getLaunchIntentForPackage("com.ralretra.florence");
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
        } else if (!BaseApplication.isActivityVisible()) {
            MainActivity.getInstance().finish();
            Intent splashIntent = new Intent(this, MainActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splashIntent);
        }
        stopSelf();
        onDestroy();
    }

    @Override
    public void disallowIntercept() {
        // Asks the pager's parents, such as the swipe and refresh layouts, not to intercept the
        // current gesture.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void close() {
        // Reached from the swipe listener's onOpen and from callers of LockScreenListener; it
        // closes the screen the same way the click handlers do.
        stopSelf();
        onDestroy();
    }

}
