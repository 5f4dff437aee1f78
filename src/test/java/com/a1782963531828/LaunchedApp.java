package com.a1782963531828;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.a1782963531828.view.HoverBallView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app as a user starts it (App, then MainActivity launched), with what the tests drive and
 * read: the WebView and its clients, the progress bar, the hover ball, dialogs and logged events.
 */
final class LaunchedApp {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final ProgressBar progressBar;

    LaunchedApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) layout.getChildAt(0);
        progressBar = (ProgressBar) layout.getChildAt(1);
        // The launch's own permission request is left out of what later steps start.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    /** Launched with overlay permission held, past the delay after which the hover ball shows. */
    static LaunchedApp withHoverBall() {
        ShadowSettings.setCanDrawOverlays(true);
        LaunchedApp app = new LaunchedApp();
        idle(1000);
        return app;
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    /** What the WebView does when a page becomes its current history entry. */
    void visit(String url) {
        shadowOf(webView).pushEntryToHistory(url);
        client().doUpdateVisitedHistory(webView, url, false);
    }

    /** The hover ball, while it is attached to the window manager. */
    HoverBallView ball() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof HoverBallView) {
                return (HoverBallView) view;
            }
        }
        return null;
    }

    /** Taps the ball and returns the labels of the menu that opens. */
    List<String> openMenu() {
        HoverBallView ball = ball();
        touch(ball, MotionEvent.ACTION_DOWN, 50, 50);
        touch(ball, MotionEvent.ACTION_UP, 50, 50);
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i).toString());
        }
        return labels;
    }

    /** Picks an entry of the hover ball's menu. */
    void choose(String label) {
        int index = openMenu().indexOf(label);
        pick(ShadowDialog.getLatestDialog(), index);
    }

    static void pick(Dialog dialog, int index) {
        ListView list = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, index, 0);
        idle(0);
    }

    /** Presses a dialog button (DialogInterface.BUTTON_*), as a user's tap does. */
    static void press(Dialog dialog, int which) {
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle(0);
    }

    /** The views of one type under a dialog's window, in layout order. */
    static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The messages that the app, or an SDK it calls, logged under a tag. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The analytics event of that id that last reached the SDK, with its map. */
    static String event(String eventId) {
        String found = null;
        for (String message : logs("MobclickAgent")) {
            if (message.startsWith("onEvent " + eventId + " ")) {
                found = message.substring(("onEvent " + eventId + " ").length());
            }
        }
        return found;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
