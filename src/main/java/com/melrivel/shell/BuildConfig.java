package com.melrivel.shell;

public final class BuildConfig {
    public static final String APPLICATION_ID = "easyms.zgc.bm";
    public static final String VERSION_NAME = "1.4.8";
    public static final int VERSION_CODE = 27;

    /** The URL every launch is routed to. */
    public static final String START_URL = "https://portal.example/app/";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
