/*
 * Decides, by parsing URL strings with java.net.URI, which URLs the WebView may show as pages,
 * which requests to block, and where the microphone may be used. A URL is same-origin only if it
 * is https on the configured host, has no user info, and uses the default port. A page must also
 * have a plain, normalized path that is either a site-wide entry page or sits under the tenant
 * root outside its administration sections. Null or unparseable input fails every check except
 * blocksResource, which lets it through.
 */
package com.weldatra.starplay.omar;

import java.net.URI;

final class NavigationPolicy {
    private final URI origin;
    private final String tenantRoot;

    NavigationPolicy(String origin, String tenantCode) {
        this.origin = URI.create(origin);
        // The trailing slash keeps a prefix check from matching a longer tenant code, such as
        // "/b/sample-club-2/".
        tenantRoot = "/b/" + tenantCode + "/";
    }

    boolean sameOrigin(String value) {
        URI uri = parse(value);
        // A port of -1 means no port is given; an explicit 443 is also accepted, while a URL with
        // port 8443 is rejected. Hosts are compared without regard to case.
        return uri != null && "https".equals(uri.getScheme())
            && origin.getHost().equalsIgnoreCase(uri.getHost())
            && uri.getRawUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    boolean allowsPage(String value) {
        URI uri = parse(value);
        if (uri == null || !sameOrigin(value)) {
            return false;
        }
        // Encoded or non-normalized paths are refused outright.
        String path = uri.getRawPath();
        // For example, "/b/x/%2e%2e/" contains '%' and is refused, and "/b/x/../manage/"
        // normalizes to a different path and is refused.
        if (path == null || path.indexOf('%') >= 0
                || !path.equals(uri.normalize().getRawPath())) {
            return false;
        }
        // These three site-wide paths are allowed without the tenant prefix.
        if ("/".equals(path) || "/login/".equals(path) || "/logout/".equals(path)) {
            return true;
        }
        if (!path.startsWith(tenantRoot)) {
            return false;
        }
        // For example, "/b/sample-club/manage/users" leaves "manage/users", which is refused,
        // while "management/" passes because a prefix must be followed by "/" or end the string.
        return !administration(path.substring(tenantRoot.length()));
    }

    // Tenant sections reserved for administration, never shown in the app.
    private boolean administration(String remainder) {
        for (String prefix : new String[]{"manage", "team", "inventory"}) {
            if (remainder.equals(prefix) || remainder.startsWith(prefix + "/")) {
                return true;
            }
        }
        return false;
    }

    boolean blocksResource(String value) {
        URI uri = parse(value);
        // Requests to other hosts are allowed here; requests to this host with the wrong scheme,
        // port or user info are blocked.
        if (uri == null || !origin.getHost().equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        if (!sameOrigin(value)) {
            return true;
        }
        String path = uri.getRawPath();
        if (path == null || path.indexOf('%') >= 0
                || !path.equals(uri.normalize().getRawPath())) {
            return true;
        }
        // The /master and /owner trees are blocked.
        if ("/master".equals(path) || path.startsWith("/master/")
                || "/owner".equals(path) || path.startsWith("/owner/")) {
            return true;
        }
        // Other tenants' paths and this tenant's administration sections are blocked; all other
        // paths on this host are allowed.
        return path.startsWith("/b/")
            && (!path.startsWith(tenantRoot)
                || administration(path.substring(tenantRoot.length())));
    }

    boolean allowsMicrophone(String requestOrigin, String pageUrl) {
        URI page = parse(pageUrl);
        // Requires a page under the tenant root, so the site-wide /, /login/ and /logout/ pages do
        // not qualify. Because allowsPage runs first and short-circuits, page is non-null when
        // getRawPath is called.
        return sameOrigin(requestOrigin) && allowsPage(pageUrl)
            && page.getRawPath().startsWith(tenantRoot);
    }

    private static URI parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, and that case is
            // turned into null.
            return URI.create(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
