/*
 * The start: resolves the manifest's launcher intent through the PackageManager, as a device's
 * home screen does, and starts that activity under Robolectric, which stands in for the device.
 * Prints what came up. Run with mvn -q test -Dtest=StarplayLauncher (add -Pstaging for staging).
 */
package com.weldatra.starplay.omar;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StarplayLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        intent.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
            Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent)
            .setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("started " + launcher.activityInfo.name);
        System.out.println("loads   " + shadowOf((WebView) content.getChildAt(1)).getLastLoadedUrl());
        System.out.println("button  " + ((Button) content.getChildAt(0)).getText());
        System.out.println("dialog  " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
    }
}
