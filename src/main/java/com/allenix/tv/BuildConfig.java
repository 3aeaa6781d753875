package com.allenix.tv;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String  BUILD_TYPE           = "debug";
    public static final String  APPLICATION_ID       = "com.allenix.tv";
    public static final String  VERSION_NAME         = "2.0.0";
    public static final int     VERSION_CODE         = 9;
    public static final String  TMDB_API_KEY         = "YOUR_TMDB_API_KEY";
    public static final String  STREAM_URL_TEMPLATE  = "";
    public static final String  TV_STREAM_URL_TEMPLATE = "";
    public static final String  EMBED_SOURCES = "";
}
