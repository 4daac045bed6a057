package com.briviria.sdk.android;

public class BriviriaSDK {

    private static String sdkKey;


    /**
     * Returns null until sdkKey has been assigned.
     */
    public static String getSdkKey() {
        return sdkKey;
    }

}
