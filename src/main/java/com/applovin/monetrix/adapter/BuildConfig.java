package com.applovin.monetrix.adapter;

/**
 * Auto-generated build config for Monetrix AppLovin Adapter.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.applovin.monetrix.adapter";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final int ADAPTER_VERSION_CODE = 1020003;
    public static final String ADAPTER_VERSION_NAME = "1.2.0.3";
}
