/*
 * The staging build's gateway login, run through MainActivity. Runs only under -Pstaging, where
 * BuildConfig is the staging one.
 */
package com.weldatra.starplay.omar;

import static com.weldatra.starplay.omar.MainActivityTest.HOME;
import static com.weldatra.starplay.omar.MainActivityTest.client;
import static com.weldatra.starplay.omar.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * HOME and the gateway constants only match the activity's setup when the staging BuildConfig is
 * compiled.
 */
@RunWith(RobolectricTestRunner.class)
public class StagingGatewayTest {
    /** A gateway's auth challenge that records how it was answered. */
    static final class Challenge extends HttpAuthHandler {
        /**
         * Stays "none" until proceed records "user:password" or cancel records "cancelled".
         */
        String answer = "none";

        @Override public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override public void cancel() { answer = "cancelled"; }
    }

    @Test
    public void gatewayPromptAnswersChallengeThenPageFinishEndsBootstrap() {
        WebView web = web(Robolectric.setupActivity(MainActivity.class));
        // JavaScript is off until the first page finishes after the gateway login.
        assertFalse(web.getSettings().getJavaScriptEnabled());
        // A challenge with the wrong realm or the wrong host is cancelled straight away, and no
        // prompt is shown.
        for (String[] wrong : new String[][]{{StagingGatewayPolicy.HOST, "Other"},
                {"elsewhere.example", StagingGatewayPolicy.REALM}}) {
            Challenge refused = new Challenge();
            client(web).onReceivedHttpAuthRequest(web, refused, wrong[0], wrong[1]);
            assertEquals("cancelled", refused.answer);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }

        Challenge challenge = new Challenge();
        client(web).onReceivedHttpAuthRequest(web, challenge, StagingGatewayPolicy.HOST,
            StagingGatewayPolicy.REALM);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The prompt's window carries FLAG_SECURE, which keeps the credentials out of screenshots.
        assertTrue((prompt.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The prompt's view holds the username field at child 0 and the password field at child 1.
        ViewGroup fields = (ViewGroup) shadowOf(prompt).getView();
        EditText user = (EditText) fields.getChildAt(0);
        EditText password = (EditText) fields.getChildAt(1);
        user.setText("tester");
        // With a field empty, the positive button sets an error on the password field and keeps
        // the prompt open, leaving the challenge unanswered.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter both username and password.", password.getError().toString());
        assertEquals("none", challenge.answer);
        assertTrue(prompt.isShowing());
        password.setText("secret");
        // With both fields filled, the challenge proceeds with them and the prompt closes once the
        // looper idles.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tester:secret", challenge.answer);
        assertFalse(prompt.isShowing());

        // The page is shown from history, so the reload shows in the last loaded URL.
        web.loadUrl("about:blank");
        shadowOf(web).pushEntryToHistory(HOME);
        // Finishing the club home turns JavaScript on and reloads that page.
        client(web).onPageFinished(web, HOME);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }
}
