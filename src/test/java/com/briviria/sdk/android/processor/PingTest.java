package com.briviria.sdk.android.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.briviria.sdk.android.BriviriaSDK;
import com.briviria.sdk.android.logger.Logger;
import com.briviria.sdk.android.util.Utils;
import com.briviria.stubs.PingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK started as a host app starts it, pinging the ping server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PingServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static JSONObject event(JSONObject pack) throws Exception {
        JSONArray events = pack.getJSONArray("events");
        return events.getJSONObject(events.length() - 1);
    }

    private static void stop(WorkerThread worker) throws Exception {
        Thread thread = worker.handler.getLooper().getThread();
        BriviriaSDK.stop();
        thread.join(5000);
    }

    @Test
    public void firstRunHandshakesAndTheNextStartPingsWithTheInstanceUuid() throws Exception {
        server = new PingServer(60);
        WorkerThread worker = SdkHost.start("key-1");
        SdkHost.advance(worker, 5);

        JSONObject handshake = server.packages.get(0);
        assertEquals("key-1", handshake.getString("api_key"));
        assertEquals("HANDSHAKE", event(handshake).getString("event_type"));
        assertTrue(event(handshake).has("environment"));
        String instanceUuid = Utils.getStringPref(app, "instanceUuid");
        assertNotNull(instanceUuid);
        stop(worker);

        worker = SdkHost.start("key-1");
        SdkHost.advance(worker, 5);

        JSONObject first = server.packages.get(1);
        assertEquals(instanceUuid, first.getString("instance_uuid"));
        assertFalse(first.has("api_key"));
        assertEquals("PING_FIRST_MANDATORY", event(first).getString("event_type"));
        // the environment saved after the handshake is read at this start: nothing changed
        assertFalse(event(first).has("environment"));
        assertTrue(worker.lastPingSucceeded);
        stop(worker);
    }

    @Test
    public void pingsFollowTheServersIntervalAndResendFailedRecords() throws Exception {
        server = new PingServer(30);
        WorkerThread worker = SdkHost.start("key-1");
        Robolectric.buildActivity(Activity.class).setup();
        SdkHost.advance(worker, 5);
        assertEquals(30, Utils.getIntPref(app, "timeIntervalSeconds_Ping"));

        SdkHost.advance(worker, 29);
        assertEquals(1, server.packages.size());
        SdkHost.advance(worker, 1);
        assertEquals(2, server.packages.size());
        assertEquals("PING", event(server.packages.get(1)).getString("event_type"));

        server.stop();
        SdkHost.advance(worker, 30);
        server = new PingServer(-1);
        SdkHost.advance(worker, 30);

        // the records of the last success and of the failed ping go out before this ping's event
        JSONArray events = server.packages.get(0).getJSONArray("events");
        assertEquals(3, events.length());
        assertTrue(events.getJSONObject(1).has("ping_duration"));
        assertEquals(4, event(server.packages.get(0)).getLong("event_client_num"));
        assertEquals(-1, Utils.getIntPref(app, "timeIntervalSeconds_Ping"));

        SdkHost.advance(worker, 120);
        assertEquals(1, server.packages.size());
        stop(worker);
    }

    @Test
    public void loggedExceptionsGoOutOnceWithTheNextPing() throws Exception {
        server = new PingServer(30);
        Logger.logException(new IllegalStateException("logged before the ping"));
        // a frame without a file name, as in stripped builds and native code
        Exception stripped = new IllegalStateException("no file name");
        stripped.setStackTrace(new StackTraceElement[] {new StackTraceElement("Native", "call", null, -2)});
        Logger.logException(stripped);
        WorkerThread worker = SdkHost.start("key-1");
        Robolectric.buildActivity(Activity.class).setup();
        SdkHost.advance(worker, 5);
        SdkHost.advance(worker, 30);

        assertTrue(server.packages.get(0).getJSONArray("exceptions").toString().contains("logged before the ping"));
        assertTrue(server.packages.get(0).getJSONArray("exceptions").toString().contains("no file name"));
        assertFalse(server.packages.get(1).toString().contains("logged before the ping"));
        stop(worker);
    }
}
