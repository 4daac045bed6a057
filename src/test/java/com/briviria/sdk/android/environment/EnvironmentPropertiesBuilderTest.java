package com.briviria.sdk.android.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.briviria.stubs.AdvertisingIdService;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentPropertiesBuilderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the task on another thread, as the SDK's worker does, idling the main looper meanwhile
     * so that the advertising id service's onServiceConnected can arrive.
     */
    static void offMainThread(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
    }

    static Map build(final Context context) throws InterruptedException {
        final Map[] properties = new Map[1];
        offMainThread(() -> properties[0] = new EnvironmentPropertiesBuilder(context).getProperties());
        return properties[0];
    }

    static void setLocation(Application app, String provider, double latitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setTime(0);
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, location);
    }

    @Test
    public void collectsTheEnvironmentWithPermissionsGranted() throws Exception {
        shadowOf(app).grantPermissions(EnvironmentPropertiesBuilder.requiredPermissions);
        setLocation(app, LocationManager.GPS_PROVIDER, 52.5);

        Map properties = build(app);

        assertEquals(Build.MODEL, properties.get("device_model"));
        assertEquals(Build.VERSION.SDK_INT, properties.get("android_sdk"));
        assertEquals(app.getPackageName(), properties.get("package_name"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, properties.get("display_width"));
        assertEquals("USA", properties.get("country_system"));
        assertEquals("eng", properties.get("language_app"));
        assertNotNull(properties.get("timezone"));
        assertNotNull(properties.get("active_network_types"));
        Map gps = (Map) properties.get("location_gsm");
        assertEquals("52.5", gps.get("latitude"));
        assertEquals("1970-01-01 00:00:00.000 UTC", gps.get("date"));
        assertTrue(((java.util.List) properties.get("missing_permissions")).isEmpty());
        assertNotNull(((Map) properties.get("process_info")).get("process_name"));
    }

    @Test
    public void listsMissingPermissionsInRequiredOrderAndReadsNoLocation() throws Exception {
        setLocation(app, LocationManager.GPS_PROVIDER, 52.5);

        Map properties = build(app);

        assertEquals(Arrays.asList(EnvironmentPropertiesBuilder.requiredPermissions),
                properties.get("missing_permissions"));
        assertFalse(properties.containsKey("location_gsm"));
        assertTrue(((java.util.List) properties.get("active_network_types")).isEmpty());
    }

    @Test
    public void advertisingIdComesFromTheServiceWhenTheLibraryGivesNone() throws Exception {
        AdvertisingIdService service = AdvertisingIdService.register(app);

        Map properties = build(app);

        assertEquals("Service", properties.get("google_play_service_type"));
        assertEquals(service.id, properties.get("google_advertising_id"));
        assertFalse(properties.containsKey("android_device_id"));
        assertFalse(properties.containsKey("device_fingerprint"));
    }

    @Test
    public void withoutAnAdvertisingIdHardwareIdsAreCollected() throws Exception {
        Map properties = build(app);

        assertTrue(properties.containsKey("google_play_service_type"));
        assertNull(properties.get("google_play_service_type"));
        assertFalse(properties.containsKey("google_advertising_id"));
        assertTrue(((Map) properties.get("android_device_id")).containsKey("secure_android_id"));
        assertEquals(Build.FINGERPRINT, properties.get("device_fingerprint"));
    }
}
