/*
 * Hosts the club's web portal in one WebView, built in onStart and torn down in onStop, with a
 * language button above it. NavigationPolicy decides which main-frame pages may load, which
 * requests get an empty 403 answer, and which pages may use the microphone. User-tapped https
 * links to other sites go to an external browser. A microphone grant needs three things at once:
 * the page's PermissionRequest, the runtime RECORD_AUDIO grant and the activity being in the
 * foreground; pending and nativePermissionGranted hold the partial state until all three hold. The
 * auth prompt and the retry dialog are kept in fields so page changes and lifecycle steps can
 * cancel them.
 */
package com.weldatra.starplay.omar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Built from the BuildConfig constants and shared by every WebView callback below, so all
     * checks use the same origin and tenant.
     */
    private final NavigationPolicy policy =
        new NavigationPolicy(BuildConfig.STARPLAY_ORIGIN, BuildConfig.STARPLAY_TENANT);
    private static final String UI_PREFS = "starplay_ui";
    private static final String LANGUAGE = "language";
    private static final int MIC_REQUEST = 12;
    private WebView web;
    /**
     * Set in onResume and cleared in onPause; it gates microphone grants, auth prompts and the
     * retry dialog.
     */
    private boolean foreground;
    /**
     * True only between a granted RECORD_AUDIO result and the moment grantPendingIfReady uses it;
     * it is reset whenever pending is cleared.
     */
    private boolean nativePermissionGranted;
    /**
     * At most one web permission request waits for the runtime permission; a second request that
     * arrives while this is set is denied.
     */
    private PermissionRequest pending;
    /**
     * Handler of the auth prompt now on screen; while it is non-null, further auth challenges are
     * cancelled.
     */
    private HttpAuthHandler authRequest;
    private AlertDialog gatewayDialog;
    private AlertDialog connectionDialog;
    /**
     * URL of the latest main-frame load as seen in onPageStarted; SSL errors are matched against
     * it, and the gateway policy checks it.
     */
    private String mainRequest;
    /**
     * Set on a failed main load so that onPageFinished skips its work for that page; it is cleared
     * on each page start.
     */
    private boolean mainLoadFailed;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread while
     * UI-thread callbacks write it.
     */
    private volatile boolean bootstrapOpen;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before the activity's resources exist, so the saved choice is read from the base
        // context. Only "en" or "ar" override the locale; the empty default or any other value
        // keeps the system locale.
        String language = base.getSharedPreferences(UI_PREFS, MODE_PRIVATE).getString(LANGUAGE, "");
        if ("en".equals(language) || "ar".equals(language)) {
            Locale locale = Locale.forLanguageTag(language);
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(locale);
            // Every later getString in this activity resolves against the wrapped context, so
            // dialogs and the button follow the chosen language.
            super.attachBaseContext(base.createConfigurationContext(config));
        } else {
            super.attachBaseContext(base);
        }
    }

    private void chooseLanguage() {
        // The first configured locale picks the preselected item: index 1 for Arabic, otherwise 0
        // for English.
        String current = getResources().getConfiguration().getLocales().get(0).getLanguage();
        new AlertDialog.Builder(this)
            .setTitle(R.string.language_title)
            .setSingleChoiceItems(new String[]{
                getString(R.string.language_english), getString(R.string.language_arabic)},
                "ar".equals(current) ? 1 : 0, (dialog, which) -> {
                    // The index-to-code mapping must match the item order in the array above.
                    String language = which == 1 ? "ar" : "en";
                    // apply updates the in-memory preferences at once, so the attachBaseContext
                    // that recreate triggers already sees the new value.
                    getSharedPreferences(UI_PREFS, MODE_PRIVATE).edit()
                        .putString(LANGUAGE, language).apply();
                    dialog.dismiss();
                    // Picking the language already in use skips recreate, which would otherwise
                    // run onStop and destroy and reload the WebView.
                    if (!language.equals(current)) {
                        recreate();
                    }
                })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * The club home path lies under the tenant root, so allowsPage accepts it.
     */
    private String clubUrl() {
        return BuildConfig.STARPLAY_ORIGIN + "/b/" + BuildConfig.STARPLAY_TENANT + "/app/home/";
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    private void createWebView() {
        // Resets per-WebView state so that a retry starts the same way as the first launch.
        bootstrapOpen = BuildConfig.STARPLAY_STAGING;
        mainRequest = clubUrl();
        mainLoadFailed = false;
        web = new WebView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Applies the system window insets as padding so the button and the page do not sit under
        // the status or navigation bars.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        Button language = new Button(this, null, android.R.attr.borderlessButtonStyle);
        language.setText(R.string.language_button);
        language.setOnClickListener(view -> chooseLanguage());
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.gravity = Gravity.END;
        content.addView(language, buttonLayout);
        // A height of 0 with weight 1 makes the WebView fill all the height left below the button.
        content.addView(web, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        WebSettings settings = web.getSettings();
        // JavaScript stays off while bootstrap is open; onPageFinished turns it on when it ends.
        settings.setJavaScriptEnabled(!bootstrapOpen);
        settings.setDomStorageEnabled(true);
        // With file and content access off, mixed content refused and third-party cookies off, the
        // page loads only network content that the request hooks below let through.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        // This is a static, process-wide switch, so it applies to every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sub-frame navigations go ahead unless bootstrap is open, in which case all of
                // them are cancelled.
                if (!request.isForMainFrame()) {
                    return bootstrapOpen;
                }
                if (bootstrapOpen
                        && !policy.allowsPage(request.getUrl().toString())) {
                    return true;
                }
                Uri url = request.getUrl();
                // Same-origin links are routed here: the bare /login/ path is rewritten to the
                // tenant's sign-in page, the root is rewritten to club home, and any other page
                // loads only if allowsPage accepts it.
                if (policy.sameOrigin(url.toString())) {
                    if ("/login/".equals(url.getEncodedPath())) {
                        view.loadUrl(BuildConfig.STARPLAY_ORIGIN
                            + "/b/" + BuildConfig.STARPLAY_TENANT + "/app/sign-in/");
                        return true;
                    }
                    if ("/".equals(url.getEncodedPath())) {
                        view.loadUrl(clubUrl());
                        return true;
                    }
                    return !policy.allowsPage(url.toString());
                }
                // Foreign https links opened by the user go to an external browser.
                if ("https".equals(url.getScheme()) && request.hasGesture()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url)
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {}
                }
                // Any other foreign URL, such as a non-https scheme or a link with no user
                // gesture, is swallowed; returning true stops the WebView from loading it.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The bootstrap check comes first: while bootstrap is open, every sub-resource and
                // every disallowed main frame is refused.
                if (StagingGatewayPolicy.blocksBootstrapResource(bootstrapOpen,
                        request.isForMainFrame(), policy, request.getUrl().toString())) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                // Returning null lets the default network load go ahead. For example, a same-host
                // script under another tenant's /b/ path makes blocksResource return true and gets
                // the 403 answer below.
                if (request.isForMainFrame()
                        ? policy.allowsPage(request.getUrl().toString())
                        : !policy.blocksResource(request.getUrl().toString())) {
                    return null;
                }
                // Disallowed requests get an empty 403 answer instead of reaching the network.
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Callbacks from a WebView that a retry has already replaced are ignored.
                if (view != web) {
                    return;
                }
                // A new main load ends any auth prompt or parked microphone request, because both
                // belong to the previous page.
                cancelGatewayPrompt();
                cancelPending();
                mainLoadFailed = false;
                mainRequest = url;
                // Checks again here because programmatic loadUrl calls skip
                // shouldOverrideUrlLoading; the root path is sent on to club home.
                if (!policy.allowsPage(url)) {
                    view.stopLoading();
                } else if ("/".equals(Uri.parse(url).getEncodedPath())) {
                    view.stopLoading();
                    view.loadUrl(clubUrl());
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                    String host, String realm) {
                // Prompts only for the live WebView, in the foreground, with no prompt already
                // open, and only when the gateway policy permits it; otherwise the handler is
                // cancelled so the load does not hang waiting for credentials.
                if (view == web && foreground && authRequest == null
                        && StagingGatewayPolicy.permits(BuildConfig.STARPLAY_ORIGIN,
                            BuildConfig.STARPLAY_STAGING, bootstrapOpen, policy,
                            mainRequest, host, realm)) {
                    promptForGateway(view, handler, host, realm);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only network errors on allowed main-frame pages offer a retry; errors on refused
                // pages stay silent.
                if (view == web && request.isForMainFrame()
                        && policy.allowsPage(request.getUrl().toString())) {
                    mainLoadFailed = true;
                    showConnectionRetry();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                // A 401 or any 5xx on the main frame counts as a failed load; other codes such as
                // 403 or 404 leave the page shown as it is.
                int status = response.getStatusCode();
                if (view == web && request.isForMainFrame()
                        && (status == 401 || status >= 500)) {
                    mainLoadFailed = true;
                    showConnectionRetry();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The URL check skips finish callbacks for pages that the WebView has already
                // moved past.
                if (view == web && !mainLoadFailed
                        && policy.allowsPage(url) && url.equals(view.getUrl())) {
                    // Ending bootstrap turns JavaScript back on and reloads the same URL under the
                    // normal rules.
                    if (bootstrapOpen) {
                        bootstrapOpen = false;
                        view.getSettings().setJavaScriptEnabled(true);
                        view.loadUrl(url);
                    }
                    // Sign-in pages start a fresh history so back cannot return to a signed-in page.
                    if ("/login/".equals(Uri.parse(url).getEncodedPath())
                            || Uri.parse(url).getEncodedPath().endsWith("/app/sign-in/")) {
                        view.clearHistory();
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL errors are always cancelled, never proceeded. The retry dialog appears only
                // when the failing URL is the current main request, so certificate errors on
                // sub-resources stay silent.
                handler.cancel();
                if (view == web && error.getUrl().equals(mainRequest)) {
                    mainLoadFailed = true;
                    cancelGatewayPrompt();
                    showConnectionRetry();
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Denies unless the activity is in the foreground, a WebView exists, the policy
                // allows the microphone for this origin and page, nothing is parked, and the
                // request asks for audio capture alone. A request for audio plus video does not
                // match the single-element list and is denied.
                if (!foreground || web == null
                        || !policy.allowsMicrophone(request.getOrigin().toString(), web.getUrl())
                        || pending != null
                        || !Arrays.asList(request.getResources()).equals(
                            Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE))) {
                    request.deny();
                } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    // Otherwise the request is parked and the system is asked; the answer arrives
                    // in onRequestPermissionsResult.
                    pending = request;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // The identity check clears state only when the cancelled request is the one
                // parked here.
                if (pending == request) {
                    pending = null;
                    nativePermissionGranted = false;
                }
            }
        });
        // Initial load of the club home page.
        web.loadUrl(clubUrl());
    }

    private void promptForGateway(WebView view, HttpAuthHandler handler, String host,
            String realm) {
        // The handler is recorded so that a page start, onPause or destroyWebView can cancel it
        // through cancelGatewayPrompt.
        authRequest = handler;
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels for the side padding.
        int side = (int) (24 * getResources().getDisplayMetrics().density);
        container.setPadding(side, 0, side, 0);
        // Keeps the credential fields out of autofill.
        container.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        EditText user = new EditText(this);
        user.setSingleLine(true);
        user.setHint(R.string.staging_username);
        // The visible-password variation shows the username in clear text while turning off
        // suggestions for it.
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setHint(R.string.staging_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        for (EditText field : new EditText[]{user, password}) {
            // Field contents are left out of saved instance state.
            field.setSaveEnabled(false);
            container.addView(field);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.staging_title)
            .setMessage(getString(R.string.staging_message, StagingGatewayPolicy.HOST))
            .setView(container)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.continue_action, null)
            .create();
        gatewayDialog = dialog;
        // Clears both fields on every dismissal. If this dialog is still the tracked one, a
        // dismissal by Cancel or back also cancels the handler.
        dialog.setOnDismissListener(ignored -> {
            user.getText().clear();
            password.getText().clear();
            if (gatewayDialog == dialog) {
                cancelGatewayPrompt();
            }
        });
        // FLAG_SECURE keeps the dialog out of screenshots and the recent-apps preview.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
        // Set after show() because getButton returns null before that. A listener set here also
        // replaces the builder's automatic dismissal, so the empty-field error keeps the dialog
        // open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            if (user.length() == 0 || password.length() == 0) {
                password.setError(getString(R.string.staging_required));
                return;
            }
            // The prompt may have gone stale while it was open; only answer a still-valid request.
            boolean current = authRequest == handler && web == view && foreground
                && StagingGatewayPolicy.permits(BuildConfig.STARPLAY_ORIGIN,
                    BuildConfig.STARPLAY_STAGING, bootstrapOpen, policy, mainRequest, host, realm);
            if (!current) {
                cancelGatewayPrompt();
                return;
            }
            // The fields are cleared before proceed and dismiss so that the dismiss listener no
            // longer sees this dialog as tracked and does not cancel the handler that was just
            // answered.
            authRequest = null;
            gatewayDialog = null;
            handler.proceed(user.getText().toString(), password.getText().toString());
            dialog.dismiss();
        });
    }

    private void cancelGatewayPrompt() {
        // Both fields are copied and nulled before cancel and dismiss. The dismiss listener's
        // tracking check then fails, so cancelling does not run twice.
        HttpAuthHandler handler = authRequest;
        AlertDialog dialog = gatewayDialog;
        authRequest = null;
        gatewayDialog = null;
        if (handler != null) {
            handler.cancel();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showConnectionRetry() {
        // Shows at most one retry dialog, and only in the foreground.
        if (!foreground || connectionDialog != null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.connection_title)
            .setMessage(getString(BuildConfig.STARPLAY_STAGING
                ? R.string.connection_staging : R.string.connection_release))
            .setNegativeButton(R.string.close, (ignored, which) -> finish())
            .setPositiveButton(R.string.retry, (ignored, which) -> {
                // Retry rebuilds the WebView from scratch: destroyWebView dismisses this dialog,
                // and createWebView reloads club home.
                destroyWebView();
                createWebView();
            })
            .create();
        connectionDialog = dialog;
        // The field is cleared only if it still points to this dialog.
        dialog.setOnDismissListener(ignored -> {
            if (connectionDialog == dialog) {
                connectionDialog = null;
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Walks back through history to the nearest entry that is allowed and differs from the
        // current URL. For example, with the current index 3, entry 2 the same URL and entry 1
        // allowed, it calls goBackOrForward(1 - 3), which is -2. If no entry qualifies, the
        // default back behaviour runs.
        if (web != null) {
            WebBackForwardList history = web.copyBackForwardList();
            int current = history.getCurrentIndex();
            for (int i = current - 1; i >= 0; i--) {
                String url = history.getItemAtIndex(i).getUrl();
                if (policy.allowsPage(url) && !url.equals(web.getUrl())) {
                    web.goBackOrForward(i - current);
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Ignores other request codes and results that arrive after the parked request was
        // cleared, for example by a page change or onStop.
        if (code != MIC_REQUEST || pending == null) {
            return;
        }
        // An empty result array, from an interrupted request, counts as a denial.
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            cancelPending();
            return;
        }
        // Results usually arrive before onResume, so foreground may still be false here; onResume
        // then completes the grant.
        nativePermissionGranted = true;
        grantPendingIfReady();
    }

    private void grantPendingIfReady() {
        if (foreground && web != null && nativePermissionGranted && pending != null) {
            PermissionRequest request = pending;
            pending = null;
            nativePermissionGranted = false;
            // The policy is checked again against the current page, since the page may have
            // changed while the system dialog was open.
            if (policy.allowsMicrophone(request.getOrigin().toString(), web.getUrl())) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                request.deny();
            }
        }
    }

    private void cancelPending() {
        PermissionRequest request = pending;
        pending = null;
        nativePermissionGranted = false;
        if (request != null) {
            request.deny();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        grantPendingIfReady();
    }

    @Override
    protected void onPause() {
        // Cleared before the prompt is cancelled, so no new prompt or grant can start during the
        // pause.
        foreground = false;
        cancelGatewayPrompt();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stopping denies any parked request and destroys the WebView; onStart builds a new one,
        // so returning to the app reloads club home.
        cancelPending();
        destroyWebView();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (web == null) {
            createWebView();
        }
    }

    private void destroyWebView() {
        cancelGatewayPrompt();
        // Dismissing the dialog lets its listener clear connectionDialog.
        if (connectionDialog != null) {
            connectionDialog.dismiss();
        }
        if (web == null) {
            return;
        }
        // Sends the page a "starplay:background" event before teardown; no result callback is
        // used.
        web.evaluateJavascript("window.dispatchEvent(new Event('starplay:background'))", null);
        web.stopLoading();
        // The WebView is detached from its parent before destroy.
        if (web.getParent() instanceof ViewGroup) {
            ((ViewGroup) web.getParent()).removeView(web);
        }
        web.destroy();
        web = null;
    }

    @Override
    protected void onDestroy() {
        cancelPending();
        destroyWebView();
        super.onDestroy();
    }
}
