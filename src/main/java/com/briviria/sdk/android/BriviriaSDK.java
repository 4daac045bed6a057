package com.briviria.sdk.android;

import android.app.Application;

import com.briviria.sdk.android.event.ActivityLifecycleCallbacksImpl;
import com.briviria.sdk.android.processor.WorkManager;

public class BriviriaSDK {

    private static String sdkKey;
    private static WorkManager workManager;

    /**
     * Called by the host app from Application.onCreate. Starts the worker thread and follows the
     * app's activities, which turn pings on and off.
     */
    public static void start(Application application, String sdkKey) {
        BriviriaSDK.sdkKey = sdkKey;
        workManager = new WorkManager(application.getApplicationContext());
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksImpl(workManager));
    }

    /**
     * Ends the worker thread; no ping is sent after it.
     */
    public static void stop() {
        workManager.stop();
    }


    /**
     * Returns null until sdkKey has been assigned.
     */
    public static String getSdkKey() {
        return sdkKey;
    }

}
