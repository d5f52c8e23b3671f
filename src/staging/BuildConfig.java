/*
 * The staging build's BuildConfig, compiled by the staging profile in place of the main one
 * (src/main/java/com/weldatra/starplay/omar/BuildConfig.java): the portal behind the staging
 * gateway, with the gateway login turned on.
 */
package com.weldatra.starplay.omar;

final class BuildConfig {
    static final String STARPLAY_ORIGIN = "https://preview.provider.example";
    static final String STARPLAY_TENANT = "sample-club";
    static final boolean STARPLAY_STAGING = true;
}
