package net.zalranor.mahoor.Utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarApp;

/**
 * The Application: SugarApp sets up the database, onCreate starts Adjust, and the Google
 * Analytics tracker is made once, on first use.
 */
public class AppController extends SugarApp {

    /**
     * Every screen sets itself here in onCreate, so app-wide dialogs have an Activity to show on.
     */
    public static Activity currentActivity;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        Adjust.onCreate(new AdjustConfig(this, Config.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION));
        // Adjust counts sessions from the activities' resume and pause.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { Adjust.onResume(); }
            @Override public void onActivityPaused(Activity activity) { Adjust.onPause(); }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(Config.GOOGLE_ANALYTICS_TRACKING_ID);
        }
        return mTracker;
    }
}
