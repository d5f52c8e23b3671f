/*
 * One test per job of the app, run through MainActivity as Robolectric launches it. The WebView
 * callbacks are driven through the clients that MainActivity installed, with made-up URLs.
 */
package com.weldatra.starplay.omar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every test reads views by position: the content root's first child is a container whose child 0
 * is the language Button and child 1 is the WebView, so the helpers below break if that order
 * changes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The values come from whichever BuildConfig the build profile compiles, so these tests check
     * the main or the staging values without edits.
     */
    static final String ORIGIN = BuildConfig.STARPLAY_ORIGIN;
    static final String TENANT = ORIGIN + "/b/" + BuildConfig.STARPLAY_TENANT;
    /**
     * The start page, expected after launch, after rewrites of the site root, after a retry and
     * after a restart.
     */
    static final String HOME = TENANT + "/app/home/";

    /**
     * Unwraps android.R.id.content to the activity's single root container; the cast fails if that
     * root is not a ViewGroup.
     */
    static ViewGroup content(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Always re-read after a recreate, retry or restart, because the activity then holds a new
     * WebView and an older reference no longer shows its state.
     */
    static WebView web(MainActivity activity) {
        return (WebView) content(activity).getChildAt(1);
    }

    /**
     * The shadow hands back the client the activity installed, so tests call its callbacks
     * directly instead of waiting for a real page load.
     */
    static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Only the two flags routing depends on vary; every fake request is a GET, never a redirect,
     * and carries no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A web page's permission request that records how it was answered. */
    static final class Permission extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Starts as "none" so a request that was never answered can be told apart from one granted
         * or denied; the last grant or deny call wins.
         */
        String answer = "none";

        Permission(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Records only that grant was called, not which resources were passed.
         */
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void launchLoadsClubHomeUnderLanguageButton() {
        // setupActivity runs create, start and resume, so the first load has already been issued.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(HOME, shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals("Language", ((Button) content(activity).getChildAt(0)).getText().toString());
    }

    @Test
    public void languageDialogSavesChoiceAndRecreatesOnlyOnChange() {
        // The controller is kept because a recreate swaps the instance that controller.get()
        // returns, which is how the test sees whether one happened.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity english = controller.get();
        content(english).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose language", shadowOf(dialog).getTitle().toString());
        assertEquals("English", shadowOf(dialog).getItems()[0].toString());
        // Cancelling the dialog must write nothing, so the "language" key stays absent from the
        // "starplay_ui" preferences.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(english.getSharedPreferences("starplay_ui", 0).contains("language"));

        content(english).getChildAt(0).performClick();
        // Item 0 is English, already the current language, so choosing it must neither recreate
        // the activity nor destroy the WebView.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Idling the main looper runs anything the click posted, so a queued recreate would show
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(english, controller.get());
        assertFalse(shadowOf(web(english)).wasDestroyCalled());

        content(english).getChildAt(0).performClick();
        // Item 1 saves "ar" and, being a change, recreates the activity; the new instance's button
        // shows the label in that language.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ar", english.getSharedPreferences("starplay_ui", 0).getString("language", ""));
        assertNotSame(english, controller.get());
        assertEquals("اللغة", ((Button) content(controller.get()).getChildAt(0)).getText().toString());
    }

    @Test
    public void pageRoutingRewritesAllowsRefusesAndOpensForeignLinks() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = web(activity);
        WebViewClient client = client(web);
        // The site's own login page is rewritten: the call returns true and the WebView loads the
        // club's sign-in page instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/login/", true, true)));
        assertEquals(TENANT + "/app/sign-in/", shadowOf(web).getLastLoadedUrl());
        // The bare site root is rewritten the same way, to the club home.
        assertTrue(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/", true, true)));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // An allowed club page returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(TENANT + "/app/news/", true, true)));
        // A refused club page is also consumed with true; this test checks nothing else about it.
        assertTrue(client.shouldOverrideUrlLoading(web, request(TENANT + "/manage/", true, true)));

        // A foreign link without a user gesture is swallowed: true is returned and no browser is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/a", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The same link with a gesture goes out as an ACTION_VIEW intent carrying the exact URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/a", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/a", browser.getDataString());

        web.loadUrl(TENANT + "/app/news/");
        // Covers navigation that reaches onPageStarted directly: starting on the site root still
        // ends in a load of the club home.
        client.onPageStarted(web, ORIGIN + "/", null);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void requestFilterAnswersRefusedRequestsWith403() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = web(activity);
        // A null answer lets the WebView fetch the request itself; the club home page and
        // same-origin static files pass.
        assertNull(client(web).shouldInterceptRequest(web, request(HOME, true, false)));
        assertNull(client(web).shouldInterceptRequest(web, request(ORIGIN + "/static/app.js", false, false)));
        // The host is reused to build URLs that differ from the origin only by port, scheme or
        // user info, and each of these is refused.
        String host = Uri.parse(ORIGIN).getHost();
        for (String refused : new String[]{ORIGIN + "/b/other-club/app.js", TENANT + "/team/list",
                ORIGIN + "/master", ORIGIN + "/owner/x", "https://" + host + ":8443/static/app.js",
                "http://" + host + "/static/app.js", "https://user@" + host + "/static/app.js"}) {
            WebResourceResponse response = client(web).shouldInterceptRequest(web, request(refused, false, false));
            // Each refused URL is answered with status 403; the URL is the assert message, so a
            // failure names the request.
            assertEquals(refused, 403, response.getStatusCode());
        }
    }

    @Test
    public void failedLoadsOfferOneRetryDialog() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = web(activity);
        // Errors on sub-resources show nothing; only a main-frame failure raises the connection
        // dialog.
        client(web).onReceivedError(web, request(HOME, false, false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client(web).onReceivedError(web, request(HOME, true, false), null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_release), shadowOf(first).getMessage().toString());
        // A further failure while the dialog is up must not stack a second one; the same dialog
        // stays the latest.
        client(web).onReceivedHttpError(web, request(HOME, true, false), response(401));
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // Retry closes the dialog and builds a new WebView, which loads the club home.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        WebView retried = web(activity);
        assertNotSame(web, retried);
        assertEquals(HOME, shadowOf(retried).getLastLoadedUrl());
        // After a retry, each main-frame HTTP error such as 401 or 503 raises the dialog again; it
        // is dismissed and the looper idled so every round starts with none showing.
        for (int status : new int[]{401, 503}) {
            client(retried).onReceivedHttpError(retried, request(HOME, true, false), response(status));
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A one-slot array lets the anonymous handler record the call, since captured locals must
        // be effectively final.
        boolean[] cancelled = {false};
        // On an SSL error the handler is cancelled rather than proceeded, and a dialog shows whose
        // negative button finishes the activity.
        client(retried).onReceivedSslError(retried, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), HOME));
        assertTrue(cancelled[0]);
        AlertDialog ssl = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ssl.isShowing());
        ssl.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * The body stream is null because only the status code is read by the error callback.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Failed", Collections.emptyMap(), null);
    }

    @Test
    public void signInClearsHistoryAndBackSkipsRefusedAndSameEntries() {
        // Both the site login and the club sign-in URL count as sign-in pages.
        for (String signIn : new String[]{ORIGIN + "/login/", TENANT + "/app/sign-in/"}) {
            WebView web = web(Robolectric.setupActivity(MainActivity.class));
            // Finishing an ordinary page must leave history alone.
            client(web).onPageFinished(web, HOME);
            assertFalse(shadowOf(web).wasClearHistoryCalled());
            web.loadUrl(signIn);
            client(web).onPageFinished(web, signIn);
            // Finishing a sign-in page clears the history; the URL is the assert message.
            assertTrue(signIn, shadowOf(web).wasClearHistoryCalled());
        }

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = web(activity);
        // History, oldest first, is news, another club's page, then home twice, with the second
        // home as the current entry.
        for (String url : new String[]{TENANT + "/app/news/", ORIGIN + "/b/other-club/app/", HOME, HOME}) {
            shadowOf(web).pushEntryToHistory(url);
        }
        // Back skips the duplicate home and the other club's refused page and lands on news.
        activity.onBackPressed();
        assertEquals(TENANT + "/app/news/", web.getUrl());
        assertFalse(activity.isFinishing());
        // News is the oldest entry, so back from it finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphoneIsGrantedOnlyForTenantAudioWithRuntimePermission() {
        // With RECORD_AUDIO already held, requests are answered at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebChromeClient chrome = shadowOf(web(Robolectric.setupActivity(MainActivity.class))).getWebChromeClient();
        Permission audio = new Permission(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Permission video = new Permission(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Permission foreign = new Permission("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        for (Permission request : new Permission[]{audio, video, foreign}) {
            chrome.onPermissionRequest(request);
        }
        // Only an audio-only request from the origin is granted; adding video or coming from a
        // foreign origin is denied.
        assertEquals("granted denied denied", audio.answer + " " + video.answer + " " + foreign.answer);

        // With the runtime permission denied, a page request makes the activity ask the system for
        // RECORD_AUDIO first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        chrome = shadowOf(web(controller.get())).getWebChromeClient();
        Permission cancelled = new Permission(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(cancelled);
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // A request the page cancels before the system answers must stay unanswered, even when the
        // grant arrives later.
        chrome.onPermissionRequestCanceled(cancelled);
        answerRecordAudio(controller.get());
        assertEquals("none", cancelled.answer);

        Permission parked = new Permission(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Permission second = new Permission(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(parked);
        chrome.onPermissionRequest(second);
        // While one request waits for the system, a second is denied at once; the parked one is
        // granted when the result comes.
        assertEquals("none denied", parked.answer + " " + second.answer);
        answerRecordAudio(controller.get());
        assertEquals("granted", parked.answer);

        Permission resumed = new Permission(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(resumed);
        controller.pause();
        // A result that arrives while paused is held back and applied on resume.
        answerRecordAudio(controller.get());
        assertEquals("none", resumed.answer);
        controller.resume();
        assertEquals("granted", resumed.answer);
    }

    /** Answers the pending RECORD_AUDIO request with a grant, as the system's dialog does. */
    private static void answerRecordAudio(MainActivity activity) {
        // Takes the intent Robolectric recorded for the permission request and feeds back the
        // names and results extras that the system's permission screen would return.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                new String[]{Manifest.permission.RECORD_AUDIO})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void stopTearsDownWebViewAndStartReloadsHome() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        // Pausing then stopping sends a script containing "starplay:background", destroys the
        // WebView and detaches it from the layout.
        controller.pause().stop();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("starplay:background"));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
        // Starting again builds a fresh WebView in the same slot, which loads the club home.
        controller.start();
        WebView rebuilt = web(controller.get());
        assertNotNull(rebuilt);
        assertNotSame(web, rebuilt);
        assertEquals(HOME, shadowOf(rebuilt).getLastLoadedUrl());
    }
}
