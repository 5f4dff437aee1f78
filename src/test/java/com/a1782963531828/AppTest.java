/*
 * Robolectric tests of the app-wide setup done at launch: the crash handler is installed,
 * analytics is pre-initialised with its key and channel, the home page loads full height with
 * mixed content refused, and the status bar is coloured. They also check that crashes are recorded
 * and passed on, that analytics events reach the SDK log, and that the device identifier is
 * fetched at launch. Results are read through LaunchedApp's helpers, which search the captured log
 * by tag.
 */
package com.a1782963531828;

import static com.a1782963531828.LaunchedApp.event;
import static com.a1782963531828.LaunchedApp.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.a1782963531828.handler.CrashHandler;
import com.a1782963531828.util.AnalyticsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchShowsTheHomePageFullScreenBelowAColouredStatusBar() {
        LaunchedApp app = new LaunchedApp();

        // Building LaunchedApp runs App before MainActivity, so by this point the default handler
        // is already a CrashHandler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(logs("UMConfigure").contains("preInit appKey=6100000000000000 channel=DemoChannel"));
        assertEquals("https://home.example", shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, app.webView.getLayoutParams().height);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, app.webView.getSettings().getMixedContentMode());
        assertEquals(View.GONE, app.progressBar.getVisibility());
        Window window = app.activity.getWindow();
        assertEquals(Color.parseColor("#1a1a2e"), window.getStatusBarColor());
        // Checks both halves of StatusBarUtil.setImmersive: the draw-backgrounds bit is set, and
        // the translucent-status bit masks to 0.
        int flags = window.getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Test
    public void crashIsRecordedAndHandedToTheEarlierHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording lambda is made the current default, so install captures it as the handler to
        // pass on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            CrashHandler.install(RuntimeEnvironment.getApplication());
            IllegalStateException crash = new IllegalStateException("boom");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            // The throw happens on a new thread so the JVM routes it to the default handler; join
            // waits until that handler has written the log and passed the throwable on.
            thread.start();
            thread.join();

            // Exactly one throwable, the same instance, must have been passed on.
            assertEquals(List.of(crash), handedOn);
            File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: boom"));
        } finally {
            // Restores the earlier default so later tests in the same JVM keep the handler they
            // expect.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void trackCallReachesTheAnalyticsSdkWithItsIdAndMap() {
        AnalyticsHelper.trackShortcutAdd("Docs", "https://docs.example");

        String map = event("shortcut_add");
        // The map is also passed as the assertion message, so a failure shows what was actually
        // logged.
        assertTrue(map, map.contains("name=Docs") && map.contains("url=https://docs.example"));
    }

    @Test
    public void oaidComesFromTheMsaSdkAtLaunch() {
        assertFalse(App.getOaid().isEmpty());
        // Exactly one message is expected under that tag, and it is the success line carrying the
        // same value that getOaid returns.
        assertEquals(List.of("OAID获取成功: " + App.getOaid()), logs("OaidHelper"));
    }
}
