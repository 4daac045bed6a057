package com.briviria.sdk.android.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.briviria.sdk.android.BriviriaSDK;
import com.briviria.sdk.android.event.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorkerLifecycleTest {

    @Test
    public void startKeepsTheKeyRunsTheWorkerAndFollowsActivities() throws Exception {
        WorkerThread worker = SdkHost.start("key-1");

        assertEquals("key-1", BriviriaSDK.getSdkKey());
        assertTrue(worker.handler.getLooper().getThread().isAlive());
        assertFalse(worker.sendingPings);

        Robolectric.buildActivity(Activity.class).create().start();
        SdkHost.idle(worker);
        assertTrue(worker.sendingPings);
        BriviriaSDK.stop();
    }

    @Test
    public void activitiesKeepOnePingChainAndStopWhenTheLastOneGoes() throws Exception {
        WorkerThread worker = SdkHost.start("key-1");
        ActivityController first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController second = Robolectric.buildActivity(Activity.class).setup();
        SdkHost.idle(worker);

        // the first run's handshake is the chain; START adds no ping beside it
        assertTrue(worker.handler.hasMessages(MessageType.HANDSHAKE.code));
        assertFalse(worker.handler.hasMessages(MessageType.PING.code));

        first.pause().stop();
        SdkHost.idle(worker);
        assertTrue(worker.sendingPings);
        second.pause();
        SdkHost.idle(worker);
        assertFalse(worker.sendingPings);
        BriviriaSDK.stop();
    }

    @Test
    public void stopQuitsTheWorkersLooper() throws Exception {
        WorkerThread worker = SdkHost.start("key-1");
        Thread thread = worker.handler.getLooper().getThread();

        BriviriaSDK.stop();
        thread.join(5000);

        assertFalse(thread.isAlive());
        assertNull(worker.handler);
    }
}
