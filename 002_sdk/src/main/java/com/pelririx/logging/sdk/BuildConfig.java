package com.pelririx.logging.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pelririx.logging.sdk";
    public static final String BUILD_TYPE = "release";

    public static final String SDK_VERSION = "0.2";
    public static final String GIT_COMMIT_HASH = "b244b86";
    public static final long BUILD_TIMESTAMP = 1765553872360L;
}
