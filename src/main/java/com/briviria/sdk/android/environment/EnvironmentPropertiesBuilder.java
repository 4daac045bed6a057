package com.briviria.sdk.android.environment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.cdma.CdmaCellLocation;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.briviria.sdk.android.logger.Logger;
import com.briviria.sdk.android.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Collects device, app, locale, network, location and process properties into a map keyed by
 * EnvironmentProperties names. An exception not handled by an inner catch ends collection early,
 * and the map keeps only what was gathered before it.
 */
public class EnvironmentPropertiesBuilder {

    private Map properties = new HashMap();

    /**
     * Checked by findMissingPermissions; any that are not granted are reported under
     * missing_permissions.
     */
    final static String [] requiredPermissions = new String [] {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    public EnvironmentPropertiesBuilder(Context context) {

        try {

            // Identifiers

            String googleAdvertisingId = getAdvertisingId(context);
            // The library lookup is tried first, then AdvertisingIdViaService.
            // google_play_service_type records which source produced the id.
            if (googleAdvertisingId != null) {
                this.properties.put(
                        EnvironmentProperties.google_play_service_type.name(), "Library");
                this.properties.put(
                        EnvironmentProperties.google_advertising_id.name(), googleAdvertisingId);
            } else {
                googleAdvertisingId = AdvertisingIdViaService.getAdvertisingId(context);
                if (googleAdvertisingId != null) {
                    this.properties.put(
                            EnvironmentProperties.google_play_service_type.name(), "Service");
                    this.properties.put(
                            EnvironmentProperties.google_advertising_id.name(), googleAdvertisingId);
                }
                else {
                    // Hardware identifiers are collected only when neither source yields an
                    // advertising id. In that case the service type is null.
                    this.properties.put(
                            EnvironmentProperties.google_play_service_type.name(), null);
                    this.properties.put(
                            EnvironmentProperties.android_device_id.name(), collectDeviceIds(context));
                    // Build.SERIAL is read only from GINGERBREAD on. The literal "unknown" is
                    // stored as null.
                    this.properties.put(EnvironmentProperties.device_serial.name(),
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                                    && !Build.SERIAL.equalsIgnoreCase("unknown") ?
                                Build.SERIAL : null));
                    this.properties.put(
                            EnvironmentProperties.device_fingerprint.name(), Build.FINGERPRINT);
                }
            }

            // Device/OS Info

            this.properties.put(EnvironmentProperties.briviria_sdk_version.name(),
                    "BriviriaSDK android 1.0.1");

            this.properties.put(EnvironmentProperties.device_model.name(), Build.MODEL);
            // A brand of "generic" is stored as null.
            this.properties.put(EnvironmentProperties.device_brand.name(),
                    Build.BRAND.equalsIgnoreCase("generic") ? null : Build.BRAND);
            this.properties.put(EnvironmentProperties.device_manufacturer.name(), Build.MANUFACTURER);
            this.properties.put(EnvironmentProperties.android_sdk.name(), Build.VERSION.SDK_INT);
            this.properties.put(EnvironmentProperties.android_release.name(), Build.VERSION.RELEASE);

            // App Basic Info

            this.properties.put(EnvironmentProperties.package_name.name(), context.getPackageName());

            PackageManager pm = null;

            // NameNotFoundException skips only the package fields; collection carries on
            // afterwards.
            try {

                pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

                this.properties.put(EnvironmentProperties.version_code.name(), packageInfo.versionCode);
                this.properties.put(EnvironmentProperties.version_name.name(), packageInfo.versionName);
                // firstInstallTime and lastUpdateTime are available only from API 9, so older
                // devices get null here.
                this.properties.put(EnvironmentProperties.package_first_install_time.name(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
                                Utils.formatTimestamp(packageInfo.firstInstallTime) : null);
                this.properties.put(EnvironmentProperties.package_last_update_time.name(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
                                Utils.formatTimestamp(packageInfo.lastUpdateTime) : null);
                this.properties.put(
                        EnvironmentProperties.package_install_source.name(),
                        pm.getInstallerPackageName(context.getPackageName()));

            } catch (NameNotFoundException e) {
                Logger.logException(e);
            }

            // Physical device properties

            this.properties.put(EnvironmentProperties.display_orientation.name(),
                    context.getResources().getConfiguration().orientation);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            this.properties.put(EnvironmentProperties.display_density.name(), displayMetrics.densityDpi);
            this.properties.put(EnvironmentProperties.display_width.name(), displayMetrics.widthPixels);
            this.properties.put(EnvironmentProperties.display_height.name(), displayMetrics.heightPixels);

            // Country

            Locale locale = context.getResources().getConfiguration().locale;
            // country_app comes from the app resources' locale and country_system from the default
            // locale. getISO3Country throws MissingResourceException when no three-letter code
            // exists, and the outer catch then ends collection.
            this.properties.put(EnvironmentProperties.country_app.name(),
                    locale != null ? locale.getISO3Country() : null);
            locale = Locale.getDefault();
            this.properties.put(EnvironmentProperties.country_system.name(),
                    locale != null ? locale.getISO3Country() : null);

            // Timezone

            this.properties.put(EnvironmentProperties.timezone.name(),
                    TimeZone.getDefault().getDisplayName(false, 0, Locale.ENGLISH));

            // Language

            locale = Locale.getDefault();
            this.properties.put(EnvironmentProperties.language_system.name(),
                    locale != null ? locale.getISO3Language() : null);
            locale = context.getResources().getConfiguration().locale;
            this.properties.put(EnvironmentProperties.language_app.name(),
                    locale != null ? locale.getISO3Language() : null);

            // HTTP Agent

            this.properties.put(EnvironmentProperties.http_agent.name(),
                    System.getProperty("http.agent", null));

            // Active Network Types

            this.properties.put(EnvironmentProperties.active_network_types.name(),
                    NetworkInfo.getActiveNetworkTypes(context));

            // Coordinates

            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(
                        Context.LOCATION_SERVICE);
                if (locationManager != null) {

                    // Each row holds the provider, the property key and the permission required
                    // before that provider is queried.
                    String [][] locations = new String [][] {

                        {
                            LocationManager.GPS_PROVIDER,
                            EnvironmentProperties.location_gsm.name(),
                            Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        {
                            LocationManager.NETWORK_PROVIDER,
                            EnvironmentProperties.location_network.name(),
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        }
                    };


                    // A provider is read only if its permission is granted and it is enabled. A
                    // null last-known location leaves the key unset. All coordinate values are
                    // stored as strings.
                    for (int i = 0; i < locations.length; i++) {
                        if (Utils.hasPermission(context, locations[i][2]) &&
                                locationManager.isProviderEnabled(locations[i][0])) {
                            Location location =
                                    locationManager.getLastKnownLocation(locations[i][0]);
                            if (location != null) {
                                Map coordinates = new HashMap();
                                coordinates.put("latitude", Double.toString(location.getLatitude()));
                                coordinates.put("longitude", Double.toString(location.getLongitude()));
                                coordinates.put("altitude", Double.toString(location.getAltitude()));
                                coordinates.put("accuracy", Float.toString(location.getAccuracy()));
                                coordinates.put("date", Utils.formatTimestamp(location.getTime()));
                                this.properties.put(locations[i][1], coordinates);
                            }
                        }
                    }
                }

            } catch (Exception e){
                // Location failures are logged and do not stop the remaining properties.
                Logger.logException(e);
            }

            // CDMA Location

            CdmaCellLocation cdmaCellLocation = TelephonyInfo.getCdmaCellLocation(context);

            // CDMA base station latitude and longitude are integers as reported by the platform,
            // stored here as strings.
            if (cdmaCellLocation != null) {

                Map coordinates = new HashMap();
                coordinates.put("latitude", Integer.toString(cdmaCellLocation.getBaseStationLatitude()));
                coordinates.put("longitude", Integer.toString(cdmaCellLocation.getBaseStationLongitude()));

                this.properties.put(EnvironmentProperties.location_cdma.name(), coordinates);

            }

            // Search for missing required permission

            this.properties.put(
                    EnvironmentProperties.missing_permissions.name(),
                    findMissingPermissions(context));

            // Process Info

            ProcessInfo processInfo = new ProcessInfo (context);

            this.properties.put(EnvironmentProperties.process_info.name(), processInfo.getInfo());

        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    /**
     * Always contains secure_android_id. It adds hidded_api_device_id only when the
     * SystemProperties lookup returns non-blank text.
     */
    private static Map collectDeviceIds(Context context) {

        Map deviceIds = new HashMap();

        deviceIds.put("secure_android_id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        // Serial number read through the hidden SystemProperties API.
        try {

            // SystemProperties is not part of the public SDK, so it is reached by reflection. Any
            // failure just leaves the key out.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String deviceId = (String) (get.invoke(c, "ro.serialno"));

            if (deviceId != null && deviceId.trim().length() > 0) {
                deviceIds.put("hidded_api_device_id", deviceId);
            }

        } catch (Exception ignored){
        }

        return deviceIds;
    }

    /**
     * Lists each ungranted permission in requiredPermissions order. The list is empty when all are
     * granted.
     */
    private static List findMissingPermissions(Context context) {

        List missing = new ArrayList();

        for (String requiredPermission : requiredPermissions) {
            if (!Utils.hasPermission(context, requiredPermission))
                missing.add(requiredPermission);
        }

        return missing;

    }


    /**
     * Returns null if the Play services class is absent, the call fails, or it returns no info.
     * Exceptions thrown inside getAdvertisingIdInfo arrive wrapped in InvocationTargetException
     * and are dropped without logging.
     */
    private static String getAdvertisingId(Context context) {

        /* Returns the google advertising id from com.google.android.gms library if included */

        try {

            Class<?> adInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (adInfoClass != null) {

                Method getAdvertisingIdInfo = adInfoClass.getMethod("getAdvertisingIdInfo",
                        Context.class);

                if (getAdvertisingIdInfo != null) {
                    AdvertisingIdClient.Info adInfo = (AdvertisingIdClient.Info)
                            getAdvertisingIdInfo.invoke(null, context);
                    if (adInfo != null) {
                        return adInfo.getId();
                    }
                }
            }

        } catch (IllegalStateException ignored) {}
        catch (ClassNotFoundException ignored) {}
        catch (InvocationTargetException ignored) {}
        catch (Exception e) {
            Logger.logException(e);
        }

        return null;

    }


    /**
     * Returns the live map, not a copy. EnvironmentChangeBuilder keeps this same instance as its
     * saved properties.
     */
    public final Map getProperties() {

        return this.properties;

    }
}
