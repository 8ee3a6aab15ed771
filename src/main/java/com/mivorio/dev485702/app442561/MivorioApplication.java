/*
 * Application subclass that keeps the app's resources and context in static fields and installs
 * MultiDex before onCreate. It counts started activities to tell when the app enters or leaves the
 * foreground. The first start reports true and the last stop reports false, each through the
 * static foregroundListener when one is set. The static onForegroundChanged forwards such changes
 * to FeedCursorProvider. onCreate registers the callbacks, stores the statics, then runs the
 * startup and ad initializers.
 */
package com.mivorio.dev485702.app442561;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class MivorioApplication extends AirBopApplication {
    /**
     * These stay null until onCreate has run.
     */
    private static Resources appResources;
    private static Context appContext;

    public static Resources getAppResources() {
        return appResources;
    }

    public interface ForegroundListener {
        public void onForegroundChanged(boolean inForeground);
    }

    /**
     * Counts started activities minus stopped ones. Only its changes between 0 and 1 are reported.
     */
    public int activityCount = 0;
    public static ForegroundListener foregroundListener;

    static void onForegroundChanged(boolean inForeground) {
        if (inForeground) {
            FeedCursorProvider.onAppForeground();
        } else {
            FeedCursorProvider.onAppBackground(appContext);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, in attachBaseContext, before onCreate runs code that
        // may sit in a secondary dex file.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // A count that reaches 1 means no activity was visible before this one started.
                activityCount++;
                if (activityCount == 1) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(true);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A count that falls to 0 means the last visible activity has stopped.
                activityCount--;
                if (activityCount == 0) {
                    if (foregroundListener != null) {
                        foregroundListener.onForegroundChanged(false);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }
        });
        // These are stored before the two initializers run, so the static getters return values
        // during that setup.
        appResources = getResources();
        appContext = getApplicationContext();
        StartupInitializer.init();
        AdManager.init();
    }
}
