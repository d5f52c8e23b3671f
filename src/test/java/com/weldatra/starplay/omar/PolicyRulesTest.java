/*
 * The NavigationPolicy and StagingGatewayPolicy rules that the jobs rest on, for the branches
 * that the MainActivity tests do not already take.
 */
package com.weldatra.starplay.omar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Calls the two policies directly, with a fixed origin and tenant, so these rules hold whichever
 * BuildConfig is compiled.
 */
public class PolicyRulesTest {
    private static final String ORIGIN = "https://portal.provider.example";
    private final NavigationPolicy policy = new NavigationPolicy(ORIGIN, "sample-club");

    @Test
    public void pagesNeedPlainNormalizedPathsOnTheTenantOrSiteEntries() {
        // An uppercase host with the explicit default port 443 still counts as the origin, and
        // site entries such as logout pass next to club pages.
        for (String allowed : new String[]{ORIGIN + "/logout/", "https://PORTAL.provider.example:443/login/",
                ORIGIN + "/b/sample-club/management/"}) {
            assertTrue(allowed, policy.allowsPage(allowed));
        }
        // Refused are: null, a space in the path, a percent-encoded segment, a dot-dot segment,
        // the club path without its slash, a lookalike club name that only shares the prefix, and
        // a club page without a trailing slash.
        for (String refused : new String[]{null, "https://portal.provider.example/a b",
                ORIGIN + "/b/sample-club/%61pp/", ORIGIN + "/b/sample-club/app/../inventory/",
                ORIGIN + "/b/sample-club", ORIGIN + "/b/sample-club-2/app/", ORIGIN + "/b/sample-club/inventory"}) {
            assertFalse(refused, policy.allowsPage(refused));
        }
    }

    @Test
    public void resourcesAreBlockedOnlyOnThisHost() {
        // Other hosts and null always pass; "/masterclass/" passing shows that "/master" is not
        // matched as a bare prefix.
        for (String passes : new String[]{null, "http://cdn.example/x.js", ORIGIN + "/masterclass/",
                ORIGIN + "/b/sample-club/app.js"}) {
            assertFalse(passes, policy.blocksResource(passes));
        }
        // Encoded or plain dot segments and a refused club path are blocked on this host.
        for (String blocked : new String[]{ORIGIN + "/static/%2e%2e/x.js", ORIGIN + "/static/./x.js",
                ORIGIN + "/b/sample-club/manage"}) {
            assertTrue(blocked, policy.blocksResource(blocked));
        }
    }

    @Test
    public void microphoneNeedsTenantPageFromThisOrigin() {
        assertTrue(policy.allowsMicrophone(ORIGIN, ORIGIN + "/b/sample-club/app/voice/"));
        assertFalse(policy.allowsMicrophone(ORIGIN, ORIGIN + "/login/"));
        assertFalse(policy.allowsMicrophone(ORIGIN, ORIGIN + "/b/sample-club/team/"));
        // The permission origin must match exactly, so an added port is refused even for an
        // allowed club page.
        assertFalse(policy.allowsMicrophone(ORIGIN + ":8443", ORIGIN + "/b/sample-club/app/voice/"));
        assertFalse(policy.allowsMicrophone(ORIGIN, null));
    }

    @Test
    public void gatewayPermitsOnlyTheStagingChallengeWhileBootstrapIsOpen() {
        // Permits only when every input holds: the staging origin, both flags true, an allowed
        // page, a matching host compared without case, and the realm matched with case.
        String origin = StagingGatewayPolicy.ORIGIN;
        NavigationPolicy staging = new NavigationPolicy(origin, "sample-club");
        String page = origin + "/b/sample-club/app/home/";
        String realm = StagingGatewayPolicy.REALM;
        assertTrue(StagingGatewayPolicy.permits(origin, true, true, staging, page, "PREVIEW.provider.example", realm));
        assertFalse(StagingGatewayPolicy.permits(origin, false, true, staging, page, StagingGatewayPolicy.HOST, realm));
        assertFalse(StagingGatewayPolicy.permits(origin, true, false, staging, page, StagingGatewayPolicy.HOST, realm));
        assertFalse(StagingGatewayPolicy.permits(ORIGIN, true, true, policy, ORIGIN + "/b/sample-club/app/home/",
            StagingGatewayPolicy.HOST, realm));
        assertFalse(StagingGatewayPolicy.permits(origin, true, true, staging, origin + "/b/other/",
            StagingGatewayPolicy.HOST, realm));
        assertFalse(StagingGatewayPolicy.permits(origin, true, true, staging, page, StagingGatewayPolicy.HOST,
            realm.toLowerCase()));
    }

    @Test
    public void bootstrapRefusesSubResourcesAndRefusedPages() {
        String page = ORIGIN + "/b/sample-club/app/home/";
        // Blocks only when the first flag is true and either the second is false or the page is
        // refused.
        assertFalse(StagingGatewayPolicy.blocksBootstrapResource(false, false, policy, page));
        assertFalse(StagingGatewayPolicy.blocksBootstrapResource(true, true, policy, page));
        assertTrue(StagingGatewayPolicy.blocksBootstrapResource(true, false, policy, page));
        assertTrue(StagingGatewayPolicy.blocksBootstrapResource(true, true, policy, ORIGIN + "/b/other/"));
    }
}
