package com.briviria.sdk.android.environment;

import static com.briviria.sdk.android.environment.EnvironmentPropertiesBuilderTest.offMainThread;
import static com.briviria.sdk.android.environment.EnvironmentPropertiesBuilderTest.setLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentChangeBuilderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** One run of the SDK: read the last run's file, diff, and save as after a successful ping. */
    private Map run() throws InterruptedException {
        final EnvironmentChangeBuilder builder = new EnvironmentChangeBuilder(app);
        offMainThread(() -> builder.computeChanges(app));
        builder.saveProperties(app);
        return builder.getChangedProperties();
    }

    @Test
    public void reportsOnlyWhatChangedSinceTheLastRun() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation(app, LocationManager.GPS_PROVIDER, 52.5);
        Map first = run();
        assertTrue(first.containsKey("device_model"));
        assertTrue(first.containsKey("location_gsm"));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(app, LocationManager.NETWORK_PROVIDER, 48.1);
        Map second = run();

        // removed key null, added key new, changed key its new value, unchanged keys left out
        assertTrue(second.containsKey("location_gsm"));
        assertNull(second.get("location_gsm"));
        assertEquals("48.1", ((Map) second.get("location_network")).get("latitude"));
        assertTrue(second.containsKey("missing_permissions"));
        assertFalse(second.containsKey("device_model"));
        assertEquals(3, second.size());

        assertTrue(run().isEmpty());
    }
}
