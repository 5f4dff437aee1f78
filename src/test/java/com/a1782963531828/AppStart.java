package com.a1782963531828;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: launches the app in Robolectric as Android would (App, then
 * MainActivity), runs the main looper past the hover ball's delay and prints what the app shows.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        LaunchedApp app = new LaunchedApp();
        LaunchedApp.idle(1500);

        Intent asked = shadowOf(app.activity).getNextStartedActivity();
        System.out.println("Loaded URL: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("Progress bar: "
                + (app.progressBar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Hover ball: " + (app.ball() != null ? "shown"
                : asked != null ? "not shown, asked for " + asked.getAction() : "not shown"));
        System.out.println("Log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("  " + item.tag + ": " + item.msg);
        }
    }
}
