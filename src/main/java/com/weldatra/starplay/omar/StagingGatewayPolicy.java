/*
 * Rules for a password-protected staging gateway, applied only while bootstrap is open. permits
 * lets the app answer an HTTP auth challenge only in a staging build whose main origin is the
 * gateway origin, for the exact gateway host (any case) and realm, and only while the current main
 * request is an allowed page. blocksBootstrapResource refuses every sub-resource and every
 * disallowed main-frame request during that phase.
 */
package com.weldatra.starplay.omar;

final class StagingGatewayPolicy {
    static final String HOST = "preview.provider.example";
    static final String ORIGIN = "https://" + HOST;
    static final String VOICE =
        "wss://audio.provider.example";
    static final String REALM = "STARPLAY Restricted Staging";

    private StagingGatewayPolicy() {}

    static boolean permits(String mainOrigin, boolean staging, boolean bootstrapOpen,
            NavigationPolicy policy, String mainRequest, String host, String realm) {
        return staging && bootstrapOpen && ORIGIN.equals(mainOrigin) && HOST.equalsIgnoreCase(host)
            && REALM.equals(realm) && policy.allowsPage(mainRequest);
    }

    static boolean blocksBootstrapResource(boolean bootstrapOpen, boolean mainFrame,
            NavigationPolicy policy, String request) {
        return bootstrapOpen && (!mainFrame || !policy.allowsPage(request));
    }
}
