package com.briviria.sdk.android;

public final class BuildConfig {
}
