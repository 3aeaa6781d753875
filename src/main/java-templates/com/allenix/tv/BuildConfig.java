package com.allenix.tv;

// Filled by the Maven build (templating-maven-plugin) from the properties of pom.xml.
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String  BUILD_TYPE           = "debug";
    public static final String  APPLICATION_ID       = "com.allenix.tv";
    public static final String  VERSION_NAME         = "2.0.0";
    public static final int     VERSION_CODE         = 9;
    public static final String  TMDB_API_KEY         = "${tmdbApiKey}";
    public static final String  TMDB_API_BASE        = "${tmdbApiBase}";
    public static final String  TMDB_IMAGE_BASE      = "${tmdbImageBase}";
    public static final String  STREAM_URL_TEMPLATE  = "${streamUrlTemplate}";
    public static final String  TV_STREAM_URL_TEMPLATE = "${tvStreamUrlTemplate}";
    public static final String  EMBED_SOURCES = "${embedSources}";
}
