package com.ralretra.florence;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Event;
import com.ralretra.florence.news.WeatherNewsSettings;
import com.ralretra.florence.service.AlarmService;
import com.ralretra.florence.service.LockScreen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Calendar;

/**
 * Holds the app's one Volley request queue and tracks its activities. Registers the screen
 * receivers (weather news on screen-on while it is enabled, the lock screen on screen-off) and
 * schedules the daily weather notification while it is on.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** Daily weather notification setting (boolean, PreferenceHelper). */
    public static final String KEY_DAILY_NOTIFICATION = "KEY_DAILY_NOTIFICATION";
    /** The hour the daily notification is shown at. */
    public static final int DAILY_NOTIFICATION_HOUR = 7;

    /**
     * Set in onCreate; getRequestQueue falls back to it when it is given a null context.
     */
    private static BaseApplication instance;
    /**
     * Fed by the lifecycle callbacks below. This one counts every activity of the app;
     * mainActivities counts only MainActivity instances, and several of those may exist at once.
     */
    private static int resumedActivities = 0;
    private static int mainActivities = 0;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        resumedActivities = 0;
        mainActivities = 0;
        // Registered in Application.onCreate, which runs before any activity is created, so the
        // counters see every activity.
        registerActivityLifecycleCallbacks(this);

        // Subscribes onEvent for the weather news setting; unregistered in onTerminate.
        EventBus.getDefault().register(this);
        if (WeatherNewsSettings.isWeatherNewsEnabled(this)) {
            WeatherNewsSettings.registerScreenStateReceiver(this);
        }
        // ACTION_SCREEN_OFF reaches only receivers registered in code, so this receiver is held
        // for the whole process regardless of any setting.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // Re-armed at every process start. An alarm set with an equal PendingIntent replaces the
        // earlier one rather than adding a second.
        if (PreferenceHelper.getBooleanSPR(KEY_DAILY_NOTIFICATION, this)) {
            scheduleDailyNotification(this);
        }
    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        WeatherNewsSettings.unregisterScreenStateReceiver(this);
        unregisterReceiver(screenOffReceiver);
        super.onTerminate();
    }

    /** The weather news setting changed: listen to screen-on only while it is enabled. */
    @Subscribe
    public void onEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            // registering replaces the kept receiver, so the old one is unregistered first
            WeatherNewsSettings.unregisterScreenStateReceiver(this);
            if (WeatherNewsSettings.isWeatherNewsEnabled(this)) {
                WeatherNewsSettings.registerScreenStateReceiver(this);
            }
        }
    }

    /** Screen off: the lock screen, which stops at once when its setting is off. */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // startService can throw when the app may not start services from the background; the
            // error is only logged.
            try {
                context.startService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Repeats every day from the next 07:00; AlarmService shows the notification. */
    public static void scheduleDailyNotification(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, DAILY_NOTIFICATION_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // At 06:30 the first alarm is today at 07:00. At 07:00 or later it is tomorrow at 07:00,
        // so a time already past never fires at once.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, dailyNotificationIntent(context));
    }

    public static void cancelDailyNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(dailyNotificationIntent(context));
    }

    private static PendingIntent dailyNotificationIntent(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", DAILY_NOTIFICATION_HOUR);
        // Schedule and cancel build equal intents (same component, request code 0), and extras
        // take no part in that equality, so cancel finds the scheduled alarm. FLAG_UPDATE_CURRENT
        // refreshes the extra.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The queue every request goes through; context may be null, then the running application's
     * queue is used.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // Always the application object's queue, whatever context is passed. Being synchronized,
        // two threads never create two queues.
        BaseApplication app = context != null
                ? (BaseApplication) context.getApplicationContext() : instance;
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app);
        }
        return app.requestQueue;
    }

    /** True while one of the app's activities is in the foreground. */
    public static boolean isActivityVisible() {
        // Resumes minus pauses across all activities. When one activity opens another, the old one
        // pauses before the new one resumes, so this briefly reads false.
        return resumedActivities > 0;
    }

    /** True from MainActivity's creation until its destruction. */
    public static boolean isMainActivityRunning() {
        return mainActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity) {
            mainActivities++;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof MainActivity) {
            mainActivities--;
        }
    }
}
