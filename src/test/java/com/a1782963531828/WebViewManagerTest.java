/*
 * Drives the WebViewClient and WebChromeClient installed on the app's main WebView by calling
 * their callbacks with hand-built requests, errors and results. It then checks the effects through
 * Robolectric shadows: started intents, loaded URLs and HTML, evaluated JavaScript, dialogs and
 * toasts. LaunchedApp supplies the activity, WebView, progress bar and both clients, plus helpers
 * for requests, dialog buttons, views and logged events. Dialog-driven callbacks are answered by
 * pressing buttons on the latest dialog, so each press follows the call that opened it.
 */
package com.a1782963531828;

import static com.a1782963531828.LaunchedApp.event;
import static com.a1782963531828.LaunchedApp.press;
import static com.a1782963531828.LaunchedApp.request;
import static com.a1782963531828.LaunchedApp.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own launched app.
     */
    private final LaunchedApp app = new LaunchedApp();

    /**
     * Takes the next started intent off Robolectric's queue, or null if there is none. Each call
     * consumes one, so a null means nothing was started since the previous call.
     */
    private Intent started() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void progressBelow100ShowsTheBarAnd100HidesIt() {
        // Below 100 the bar shows the value; at 100 it is set to GONE, not INVISIBLE.
        app.chrome().onProgressChanged(app.webView, 40);
        assertEquals(View.VISIBLE, app.progressBar.getVisibility());
        assertEquals(40, app.progressBar.getProgress());

        app.chrome().onProgressChanged(app.webView, 100);
        assertEquals(View.GONE, app.progressBar.getVisibility());
    }

    @Test
    public void finishedPageGetsTheScriptsAndIsTracked() {
        // One finished page both injects JavaScript that refers to AndroidApp.downloadBlob and
        // records a page_view event carrying the URL.
        app.client().onPageFinished(app.webView, "https://home.example/news");

        assertTrue(shadowOf(app.webView).getLastEvaluatedJavascript().contains("AndroidApp.downloadBlob"));
        assertTrue(event("page_view").contains("url=https://home.example/news"));
    }

    @Test
    public void linksAreBlockedHandedToAppsOrKeptInTheWebView() {
        WebViewClient client = app.client();
        WebView webView = app.webView;

        // The casino ads URL is consumed with no intent started. An ordinary page returns false,
        // so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://ads.example/casino/win", true)));
        assertNull(started());
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://news.example/", true)));

        // These calls use the deprecated String overload: tel opens the dialer, mailto gives a
        // send-to intent, and weixin gives a VIEW intent carrying the raw URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:team@example.com"));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/scan"));
        Intent wechat = started();
        assertEquals(Intent.ACTION_VIEW, wechat.getAction());
        assertEquals("weixin://dl/scan", wechat.getDataString());

        IntentFilter demo = new IntentFilter(Intent.ACTION_VIEW);
        demo.addCategory(Intent.CATEGORY_BROWSABLE);
        demo.addCategory(Intent.CATEGORY_DEFAULT);
        demo.addDataScheme("demo");
        ComponentName viewer = new ComponentName("com.example.demo", "com.example.demo.Viewer");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(viewer, demo);
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://open#Intent;scheme=demo;action=android.intent.action.VIEW;end"));
        assertEquals("demo://open", started().getDataString());
        // No activity handles scheme none, so nothing starts and the WebView loads the
        // percent-decoded browser_fallback_url instead.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://open#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
        assertNull(started());
        assertEquals("https://fallback.example/", shadowOf(webView).getLastLoadedUrl());

        // With activity checking on, Robolectric throws ActivityNotFoundException when starting an
        // intent that nothing resolves. The call still returns true and shows the no-handler
        // toast, so that failure is absorbed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp"));
        assertEquals("未找到可处理该链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameErrorShowsTheRetryPageAndAnSslErrorCancels() {
        // A DNS lookup failure, reported first for an image request and then for a page request.
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        app.client().onReceivedError(app.webView, request("https://down.example/img.png", false), offline);
        // The image failure loads no error page. Only the page failure does, with a retry link
        // back to the failed URL.
        assertNull(shadowOf(app.webView).getLastLoadDataWithBaseURL());

        app.client().onReceivedError(app.webView, request("https://down.example/", true), offline);
        String page = shadowOf(app.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<a class='btn' href='https://down.example/'>重试</a>"));

        List<String> answers = new ArrayList<>();
        // Records which handler method is called; the client must cancel exactly once and never
        // proceed, even with a null error.
        app.client().onReceivedSslError(app.webView, new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, null);
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void jsDialogsAnswerThePageAndGeolocationIsGranted() {
        WebChromeClient chrome = app.chrome();
        List<JsResult> answered = new ArrayList<>();

        // Each JsResult reports completion into answered. The positive button confirms the alert,
        // so it is added and its result is true.
        JsResult alert = new JsResult(answered::add);
        assertTrue(chrome.onJsAlert(app.webView, "https://home.example", "Saved", alert));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(alert), answered);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(answered::add);
        chrome.onJsConfirm(app.webView, "https://home.example", "Delete?", confirm);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(answered::add);
        chrome.onJsPrompt(app.webView, "https://home.example", "Name?", "guest", prompt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt's text field starts with the page's default value, and the positive button
        // returns whatever it then holds.
        assertEquals("guest", views(dialog, EditText.class).get(0).getText().toString());
        views(dialog, EditText.class).get(0).setText("Ann");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ann", prompt.getStringResult());
        // The prompt lands at index 1, right after the alert, so the cancelled confirm added no
        // entry.
        assertEquals(prompt, answered.get(1));

        List<Object> geolocation = new ArrayList<>();
        // The callback records origin, allow and retain in order, and nothing is recorded until a
        // button is pressed. The expected list shows retain false for both grant and deny.
        GeolocationPermissions.Callback answer =
                (origin, allow, retain) -> geolocation.addAll(List.of(origin, allow, retain));
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", answer);
        assertTrue(geolocation.isEmpty());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        chrome.onGeolocationPermissionsShowPrompt("https://track.example", answer);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("https://map.example", true, false, "https://track.example", false, false),
                geolocation);
    }

    @Test
    public void fileChooserAnswersWithOneFileSeveralOrNone() {
        List<Uri[]> answers = new ArrayList<>();
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");

        // With null params the chooser still opens, as an ACTION_CHOOSER started for result; a
        // single data URI comes back as a one-element array.
        assertTrue(app.chrome().onShowFileChooser(app.webView, answers::add, null));
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[] {first}, answers.get(0));

        app.chrome().onShowFileChooser(app.webView, answers::add, null);
        Intent several = new Intent();
        // ClipData with two items yields both URIs in clip order.
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        several.setClipData(clip);
        shadowOf(app.activity).receiveResult(
                shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {first, second}, answers.get(1));

        app.chrome().onShowFileChooser(app.webView, answers::add, null);
        // A cancelled result still calls the callback, with null. Each of the three choosers
        // answers once, so the answers index matches the call order.
        shadowOf(app.activity).receiveResult(
                shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void newWindowLoadsInTheMainWebView() {
        WebView.WebViewTransport transport = app.webView.new WebViewTransport();
        // The transport travels in a Message on the main looper, and the popup WebView that
        // onCreateWindow places in it is read back below.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        assertTrue(app.chrome().onCreateWindow(app.webView, false, true, message));
        WebView popup = transport.getWebView();
        // The popup's client loads navigations into the main WebView and returns true. Blocked and
        // tel URLs leave the main WebView's last URL unchanged, though tel still opens the dialer.
        assertTrue(shadowOf(popup).getWebViewClient()
                .shouldOverrideUrlLoading(popup, request("https://popup.example/", true)));
        assertEquals("https://popup.example/", shadowOf(app.webView).getLastLoadedUrl());

        assertTrue(shadowOf(popup).getWebViewClient()
                .shouldOverrideUrlLoading(popup, request("https://ads.example/casino/win", true)));
        assertTrue(shadowOf(popup).getWebViewClient()
                .shouldOverrideUrlLoading(popup, request("tel:10086", true)));
        assertEquals("https://popup.example/", shadowOf(app.webView).getLastLoadedUrl());
        assertEquals(Intent.ACTION_DIAL, started().getAction());
    }
}
