package com.ralretra.florence;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue and tracks its activities.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static BaseApplication instance;
    private static int resumedActivities = 0;
    private static int mainActivities = 0;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        resumedActivities = 0;
        mainActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The queue every request goes through; context may be null, then the running application's
     * queue is used.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        BaseApplication app = context != null
                ? (BaseApplication) context.getApplicationContext() : instance;
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app);
        }
        return app.requestQueue;
    }

    /** True while one of the app's activities is in the foreground. */
    public static boolean isActivityVisible() {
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
