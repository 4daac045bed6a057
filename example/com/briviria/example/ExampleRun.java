package com.briviria.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.briviria.sdk.android.BriviriaSDK;
import com.briviria.sdk.android.util.Utils;
import com.briviria.stubs.AdvertisingIdService;
import com.briviria.stubs.PingServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs ExampleApplication under Robolectric, the Android host here, against the ping server
 * stand-in: one activity is shown while the handshake and a few pings go out, then it stops.
 * Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    private static final int PING_INTERVAL_SECONDS = 30;

    /** Moves the clock, as time passing, and lets every looper handle what fell due. */
    private static void passTime(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        AdvertisingIdService.register(app);
        PingServer server = new PingServer(PING_INTERVAL_SECONDS);
        passTime(0);

        ActivityController activity = Robolectric.buildActivity(Activity.class).setup();
        passTime(5);
        for (int i = 0; i < 3; i++) {
            passTime(PING_INTERVAL_SECONDS);
        }
        activity.pause().stop();
        passTime(PING_INTERVAL_SECONDS);

        System.out.println("instanceUuid = " + Utils.getStringPref(app, "instanceUuid"));
        System.out.println("timeIntervalSeconds_Ping = " + Utils.getIntPref(app, "timeIntervalSeconds_Ping"));
        BriviriaSDK.stop();
        server.stop();
    }
}
