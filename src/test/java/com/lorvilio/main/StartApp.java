/*
 * Runs each launcher activity of the app under Robolectric against the local servers and prints
 * what each screen shows. The launcher intent is resolved through the package manager from the
 * manifest, and exactly two activities are expected. Each is built with that intent, and its main
 * looper is pumped for about two seconds so server replies reach the views. Then print walks the
 * view tree. The servers are stopped in finally, even if an activity fails to build.
 */
package com.lorvilio.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;

/**
 * Starts the app as Android's launcher does: the stand-in servers, then each activity that the
 * package manager resolves for the launcher intent from the manifest. Prints the text that each
 * screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer servers = Servers.start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            // Fails when the manifest gains or loses a launcher activity, so the printout covers
            // each one.
            assertEquals(2, found.size());
            for (ResolveInfo info : found) {
                // Copies the launcher intent and names the class, as the launcher does when it
                // starts that entry.
                Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                Activity activity = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                // Replies from the servers arrive on the main looper.
                for (int i = 0; i < 20; i++) {
                    // Twenty rounds of 100 ms, about two seconds in all.
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("== " + info.loadLabel(activity.getPackageManager()) + ": " + info.activityInfo.name);
                print(activity.getWindow().getDecorView());
            }
        } finally {
            servers.stop(0);
        }
    }

    private static void print(View view) {
        // Views that are hidden or gone are skipped, along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Tested first because a CompoundButton is also a TextView; a switch prints as its label
        // followed by [on] or [off].
        if (view instanceof CompoundButton) {
            System.out.println(((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " [on]" : " [off]"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
