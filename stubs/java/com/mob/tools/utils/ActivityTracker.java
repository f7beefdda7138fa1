// Stand-in for com.mob.tools.utils.ActivityTracker (not served by any registry): only the Tracker callback type.
package com.mob.tools.utils;

import android.app.Activity;
import android.os.Bundle;

public class ActivityTracker {

    public interface Tracker {
        void onCreated(Activity activity, Bundle savedInstanceState);

        void onStarted(Activity activity);

        void onResumed(Activity activity);

        void onPaused(Activity activity);

        void onStopped(Activity activity);

        void onSaveInstanceState(Activity activity, Bundle outState);

        void onDestroyed(Activity activity);
    }
}
