package com.briviria.example;

import android.app.Application;

import com.briviria.sdk.android.BriviriaSDK;

/**
 * The host app's part: it starts the SDK from its Application with its SDK key.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BriviriaSDK.start(this, "example-sdk-key");
    }
}
