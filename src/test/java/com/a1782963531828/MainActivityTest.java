/*
 * Tests MainActivity across launches in Robolectric: the one-time permission request and the
 * analytics init that waits for its answer, the hover ball's delayed appearance, the
 * overlay-permission fallback and the saved drag position. It also covers the ball menu's entries
 * and actions, shortcuts, the back key's two-press exit, and lifecycle calls reaching analytics
 * and the WebView. Robolectric resets app state such as SharedPreferences between tests, but a
 * second LaunchedApp inside one test sees what the first one stored.
 */
package com.a1782963531828;

import static com.a1782963531828.LaunchedApp.idle;
import static com.a1782963531828.LaunchedApp.logs;
import static com.a1782963531828.LaunchedApp.press;
import static com.a1782963531828.LaunchedApp.touch;
import static com.a1782963531828.LaunchedApp.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.a1782963531828.view.HoverBallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only messages starting with "init " are counted, which leaves out the "preInit" line logged
     * under the same tag.
     */
    private static long umengInits() {
        return logs("UMConfigure").stream().filter(m -> m.startsWith("init ")).count();
    }

    @Test
    public void firstLaunchAsksOnceAndADenialShowsTheInfoDialog() {
        LaunchedApp first = new LaunchedApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(first.activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        // Analytics init has not run yet, because the permission answer is still pending.
        assertEquals(0, umengInits());

        // Each slot is set to denied; the next test relies on a fresh array instead.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        first.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("部分功能可能因权限不足而无法正常使用"));
        // Init runs once the answer arrives, even when every permission was denied.
        assertEquals(1, umengInits());

        LaunchedApp next = new LaunchedApp();
        // The second launch finds the stored flag and asks for nothing, yet it still runs init,
        // which brings the count to 2.
        assertNull(shadowOf(next.activity).getLastRequestedPermission());
        assertEquals(2, umengInits());
    }

    @Test
    public void grantedPermissionsAreKeptWithoutADialog() {
        LaunchedApp app = new LaunchedApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // A new int array is all 0, and 0 equals PERMISSION_GRANTED, so every permission reads as
        // granted.
        int[] granted = new int[asked.requestedPermissions.length];
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, umengInits());
        // This is the preference file and key the activity uses to remember that the request has
        // already been made.
        assertTrue(app.activity.getSharedPreferences("app_permissions", Context.MODE_PRIVATE)
                .getBoolean("permissions_requested", false));
    }

    @Test
    public void hoverBallShowsWithOverlayPermissionAndKeepsWhereItWasDragged() {
        ShadowSettings.setCanDrawOverlays(true);
        LaunchedApp app = new LaunchedApp();
        // Right after launch the ball is not attached yet; it appears only once the main looper
        // has run 1000 ms.
        assertNull(app.ball());
        idle(1000);
        HoverBallView ball = app.ball();
        assertNotNull(ball);

        // The finger moves from (100,100) to (161,181), an offset of 61 and 81; the next launch's
        // ball sits at x 61, y 281, which fits a starting position of 0 and 200 plus that offset.
        touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 160, 180);
        touch(ball, MotionEvent.ACTION_MOVE, 160.5f, 180.5f);
        touch(ball, MotionEvent.ACTION_MOVE, 161, 181);
        touch(ball, MotionEvent.ACTION_UP, 161, 181);
        // No dialog after UP shows the gesture counted as a drag, not as a tap that would open the
        // menu.
        assertNull(ShadowDialog.getLatestDialog());
        // Destroying the first activity detaches its ball, so next.ball() below can only find the
        // new launch's ball.
        app.controller.pause().stop().destroy();

        LaunchedApp next = new LaunchedApp();
        idle(1000);
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) next.ball().getLayoutParams();
        assertEquals(61, position.x);
        assertEquals(281, position.y);
    }

    @Test
    public void withoutOverlayPermissionTheSettingsPageIsAskedAndTheBallShowsOnReturn() {
        LaunchedApp app = new LaunchedApp();
        idle(1000);
        // Without overlay permission, the launch asks for the system settings page with
        // startActivityForResult after the same delay.
        Intent asked = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertNull(app.ball());

        ShadowSettings.setCanDrawOverlays(true);
        // The ball appears even though the result is cancelled, so the activity checks the
        // permission again on return instead of relying on the result code.
        shadowOf(app.activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNotNull(app.ball());
    }

    @Test
    public void menuFollowsThePageAndReachesItsActions() {
        LaunchedApp app = LaunchedApp.withHoverBall();
        app.visit("https://home.example");
        // With nothing to go back to, the second entry is the refresh entry.
        assertEquals(List.of("首页", "刷新", "分享", "添加快捷网址", "快捷网址列表", "保存网页", "退出"), app.openMenu());
        ShadowDialog.getLatestDialog().dismiss();

        app.visit("https://news.example/today");
        app.choose("分享");
        // Sharing goes through a chooser that wraps a send intent whose text is the current URL.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://news.example/today", share.getStringExtra(Intent.EXTRA_TEXT));

        app.choose("保存网页");
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The save-page entry puts the current URL on the clipboard.
        assertEquals("https://news.example/today", clipboard.getPrimaryClip().getItemAt(0).getText());

        // Once there is a page to go back to, the second entry becomes the back entry in place of
        // refresh.
        assertEquals("后退", app.openMenu().get(1));
        ShadowDialog.getLatestDialog().dismiss();
        app.choose("后退");
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());

        app.choose("退出");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void shortcutsAreAddedListedAndOpened() {
        LaunchedApp app = LaunchedApp.withHoverBall();

        app.choose("添加快捷网址");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The form is rejected while both fields are empty, and only a toast appears.
        assertEquals("名称和网址不能为空", ShadowToast.getTextOfLatestToast());

        app.choose("添加快捷网址");
        Dialog form = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(form, EditText.class);
        fields.get(0).setText("Docs");
        fields.get(1).setText("docs.example");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("已添加: Docs", ShadowToast.getTextOfLatestToast());

        app.choose("快捷网址列表");
        Dialog list = ShadowDialog.getLatestDialog();
        List<TextView> rows = views(list, TextView.class);
        // Each row shows the name and URL on two lines; the TextView index is the list position
        // plus one, so the added shortcut at index 3 is position 2, which is the one picked below.
        assertEquals("360搜索\nhttps://m.so.com", rows.get(1).getText().toString());
        assertEquals("Docs\nhttps://docs.example", rows.get(3).getText().toString());
        LaunchedApp.pick(list, 2);
        assertEquals("https://docs.example", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackThenNeedsTwoPressesWithinTwoSecondsToExit() throws InterruptedException {
        LaunchedApp app = new LaunchedApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        app.visit("https://home.example");
        // Two visits leave a history entry to go back to.
        app.visit("https://news.example");

        // The first press goes back in the WebView, consumes the key and shows no toast.
        assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // The second press finds nothing to go back to, so it starts the two-second exit window
        // and shows a toast.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // The window is measured in wall-clock time.
        Thread.sleep(2100);
        // With the window over, this press starts a new window instead of exiting, which is why a
        // second toast appears.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(app.activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // Pressed straight away, inside the new window, the key finishes the activity.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachAnalyticsAndDestroyHidesTheBallAndTheWebView() {
        LaunchedApp app = LaunchedApp.withHoverBall();
        // Clearing the log leaves only the lifecycle calls' analytics lines, which the exact list
        // checks below need.
        ShadowLog.clear();

        app.controller.pause();
        // On pause the session call comes before the page-end call; on resume the session call
        // comes first and the page-start call follows.
        assertEquals(List.of("onPause", "onPageEnd MainActivity"), logs("MobclickAgent"));
        assertTrue(shadowOf(app.webView).wasOnPauseCalled());
        ShadowLog.clear();
        app.controller.resume();
        assertEquals(List.of("onResume", "onPageStart MainActivity"), logs("MobclickAgent"));
        assertTrue(shadowOf(app.webView).wasOnResumeCalled());

        app.controller.pause().stop().destroy();
        // Destroy detaches the ball from the window manager and destroys the WebView.
        assertNull(app.ball());
        assertTrue(shadowOf(app.webView).wasDestroyCalled());
    }
}
