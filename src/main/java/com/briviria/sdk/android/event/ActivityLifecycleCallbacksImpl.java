/*
 * Tells the worker when to send pings and when to stop, based on which activities are currently
 * started or resumed. Started and resumed callbacks add the activity to a list through Utils and
 * send START_SENDING_PINGS. Paused and stopped callbacks remove it and send STOP_SENDING_PINGS
 * only once the list is empty.
 */
package com.briviria.sdk.android.event;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.briviria.sdk.android.processor.WorkManager;
import com.briviria.sdk.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleCallbacksImpl implements Application.ActivityLifecycleCallbacks {

    private WorkManager workManager;
    /**
     * Raw list changed only through the Utils helpers; its size alone decides when
     * STOP_SENDING_PINGS goes out.
     */
    private List activities;

    public ActivityLifecycleCallbacksImpl(WorkManager workManager) {
        this.workManager = workManager;
        this.activities = new ArrayList();
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityStarted(Activity activity) {
        Utils.addWeakReference(activities, activity);
        // START_SENDING_PINGS is sent on every start and resume. The worker schedules a new ping
        // only when none is queued, so repeated messages do not stack ping chains.
        workManager.sendMessage(MessageType.START_SENDING_PINGS);
    }
    public void onActivityResumed(Activity activity) {
        Utils.addWeakReference(activities, activity);
        workManager.sendMessage(MessageType.START_SENDING_PINGS);
    }
    public void onActivityPaused(Activity activity) {
        Utils.removeWeakReference(activities, activity);
        // Stopping is decided after the removal, so pings stop only when the last tracked activity
        // has gone.
        if (activities.size() == 0) {
            workManager.sendMessage(MessageType.STOP_SENDING_PINGS);
        }
    }
    public void onActivityStopped(Activity activity) {
        Utils.removeWeakReference(activities, activity);
        if (activities.size() == 0) {
            workManager.sendMessage(MessageType.STOP_SENDING_PINGS);
        }
    }
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    public void onActivityDestroyed(Activity activity) {}
}
