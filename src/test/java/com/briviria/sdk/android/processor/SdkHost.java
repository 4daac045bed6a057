package com.briviria.sdk.android.processor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.briviria.sdk.android.BriviriaSDK;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as a host app does and reaches its worker, for the tests.
 */
final class SdkHost {

    static WorkerThread start(String sdkKey) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // the advertising id service answers at once, so a ping doesn't wait for the main looper
        shadowOf(application).setBindServiceCallsOnServiceConnectedDirectly(true);
        BriviriaSDK.start(application, sdkKey);
        Field workManager = BriviriaSDK.class.getDeclaredField("workManager");
        workManager.setAccessible(true);
        Field workerThread = WorkManager.class.getDeclaredField("workerThread");
        workerThread.setAccessible(true);
        return (WorkerThread) workerThread.get(workManager.get(null));
    }

    /** Runs what is due on the worker's looper and waits until it is done. */
    static void idle(WorkerThread worker) {
        shadowOf(worker.handler.getLooper()).idle();
    }
}
