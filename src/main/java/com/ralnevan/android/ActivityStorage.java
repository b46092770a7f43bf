package com.ralnevan.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ralnevan.android.utils.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the game's resumed activity and tells its listeners when the front activity changes.
 */
public class ActivityStorage implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStorage instance = new ActivityStorage();

    private final CopyOnWriteArrayList<FrontActivityListener> listeners = new CopyOnWriteArrayList<FrontActivityListener>();
    private volatile Activity currentActivity;
    private Application application;

    /**
     * Told of each change of the front activity.
     */
    public static class FrontActivityListener {
        public void onFrontActivityChanged(Activity activity) {
            Logger.debug("ActivityStorage", "front activity: " + activity);
        }
    }

    private ActivityStorage() {}

    public static ActivityStorage getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * @return the front activity when there is one, else the game's application; null before
     *         initialize
     */
    public Context getContext() {
        Activity activity = currentActivity;
        return activity != null ? activity : application;
    }

    /**
     * Starts following the activities of the given activity's application, from that activity on.
     */
    void start(Activity activity) {
        Application app = activity.getApplication();
        if (app != application) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
            }
            application = app;
            app.registerActivityLifecycleCallbacks(this);
        }
        setFrontActivity(activity);
    }

    /**
     * Adds a listener and tells it the current front activity at once.
     */
    public void addFrontActivityListener(FrontActivityListener listener) {
        listeners.addIfAbsent(listener);
        Activity activity = currentActivity;
        if (activity != null) {
            listener.onFrontActivityChanged(activity);
        }
    }

    private void setFrontActivity(Activity activity) {
        if (activity == currentActivity) {
            return;
        }
        currentActivity = activity;
        for (FrontActivityListener listener : listeners) {
            listener.onFrontActivityChanged(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setFrontActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
