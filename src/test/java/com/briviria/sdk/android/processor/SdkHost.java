package com.briviria.sdk.android.processor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.briviria.sdk.android.BriviriaSDK;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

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
        WorkerThread worker = (WorkerThread) workerThread.get(workManager.get(null));
        // the worker posts its first ping after releasing the semaphore: let it reach its loop
        idle(worker);
        return worker;
    }

    /** Moves the clock, as time passing, and lets the worker handle what fell due. */
    static void advance(WorkerThread worker, int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        idle(worker);
    }

    /** Runs what is due on the worker's looper and waits until it is done. */
    static void idle(WorkerThread worker) {
        shadowOf(worker.handler.getLooper()).idle();
    }
}
