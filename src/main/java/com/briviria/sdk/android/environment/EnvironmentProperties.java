package com.briviria.sdk.android.environment;

/**
 * Keys of the property map. Each constant's name() is the stored key, so renaming a constant
 * changes what is saved to the diff file and what is reported.
 */
public enum EnvironmentProperties {

    briviria_sdk_version,

    // Identifiers
    google_advertising_id,
    google_play_service_type,
    android_device_id,
    device_serial,
    device_fingerprint,

    // Device/OS Info
    device_model,
    device_brand,
    device_manufacturer,
    android_sdk,
    android_release,

    // App Basic Info
    package_name,
    version_code,
    version_name,
    package_first_install_time,
    package_last_update_time,
    package_install_source,

    // Physical device properties
    display_orientation,
    display_density,
    display_width,
    display_height,

    // Localization
    country_app,
    country_system,
    timezone,
    language_app,
    language_system,
    http_agent,

    // Network
    active_network_types,
    location_gsm,
    location_network,
    location_cdma,

    // Other Info
    missing_permissions,
    process_info,

}
