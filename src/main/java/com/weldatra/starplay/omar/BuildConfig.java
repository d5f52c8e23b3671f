package com.weldatra.starplay.omar;

final class BuildConfig {
    static final String STARPLAY_ORIGIN = "https://portal.provider.example";
    static final String STARPLAY_TENANT = "sample-club";
    static final boolean STARPLAY_STAGING = false;
}
