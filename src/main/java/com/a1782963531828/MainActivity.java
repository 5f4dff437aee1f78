/*
 * Hosts a full-screen WebView built in code, with a thin progress bar on top, and wires it to
 * WebViewManager, a floating hover ball, a one-time permission prompt and analytics. onCreate
 * builds the layout, which also creates webViewManager, then configures the WebView and its
 * listener, runs the permission step, loads the home page and schedules the hover ball one second
 * later. Hover ball actions route back into navigation, sharing, shortcut dialogs and clipboard
 * copy. Lifecycle, back-key, permission and activity-result callbacks forward to WebViewManager,
 * PermissionHelper, the hover ball and analytics.
 */
package com.a1782963531828;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.a1782963531828.util.AnalyticsHelper;
import com.a1782963531828.util.Config;
import com.a1782963531828.util.DialogHelper;
import com.a1782963531828.util.PermissionHelper;
import com.a1782963531828.util.StatusBarUtil;
import com.a1782963531828.util.UrlShortcut;
import com.a1782963531828.view.HoverBallManager;
import com.a1782963531828.web.WebViewManager;

import java.util.List;

/**
 * 主Activity
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell the permission prompt
     * apart from the overlay-permission screen.
     */
    private static final int REQUEST_PERMISSIONS = 0x1002;
    private static final int REQUEST_OVERLAY = 0x1003;

    private boolean isExitMode = false;

    private WebView webView;
    private ProgressBar progressBar;
    private WebViewManager webViewManager;
    private HoverBallManager hoverBallManager;
    private PermissionHelper permissionHelper;
    private DialogHelper dialogHelper;
    private UrlShortcut urlShortcut;

    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置沉浸式状态栏
        StatusBarUtil.setImmersive(this);
        StatusBarUtil.setStatusBarColor(this, Config.STATUS_BAR_COLOR);

        // 初始化工具类
        permissionHelper = new PermissionHelper(this);
        // These helpers exist before the layout is built, but webViewManager is only assigned
        // inside createContentView, so setContentView must run before setupWebView and the
        // listener below or those calls throw NullPointerException.
        dialogHelper = new DialogHelper(this);
        urlShortcut = new UrlShortcut(this);

        // 创建主布局
        setContentView(createContentView());

        // 初始化WebView
        webViewManager.setupWebView();

        // 设置页面监听
        webViewManager.setOnPageLoadListener(new WebViewManager.OnPageLoadListener() {
            @Override
            public void onProgressChanged(int progress) {
                progressBar.setProgress(progress);
                // Any value below 100 shows the bar and 100 hides it, e.g. 45 keeps it visible and
                // 100 makes it gone.
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageFinished(String url, String title) {
                // 页面加载完成，记录页面浏览事件
                AnalyticsHelper.trackPageView(url, title);
            }

            @Override
            public void onUrlChanged(String url) {
                // The hover ball manager is created after the first loadUrl.
                if (hoverBallManager != null) {
                    // Each URL change pushes the current URL and back/forward availability to the
                    // hover ball, so its buttons follow the WebView history.
                    hoverBallManager.updateCurrentUrl(url);
                    hoverBallManager.updateNavigationState(
                            webViewManager.canGoBack(), webViewManager.canGoForward());
                }
            }

            @Override
            public void onReceivedTitle(String title) {
            }
        });

        // 申请必要权限
        requestEssentialPermissions();

        // 加载主页
        webViewManager.loadUrl("https://home.example");

        // 初始化悬浮球
        initHoverBall();
    }

    /**
     * 创建内容视图
     */
    private View createContentView() {
        // FrameLayout draws children in the order they are added, so the progress bar added after
        // the WebView sits above it.
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 创建WebView
        webView = new WebView(this);
        webView.setId(View.generateViewId());
        FrameLayout.LayoutParams wvLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(wvLp);
        rootLayout.addView(webView);

        // 初始化WebViewManager
        webViewManager = new WebViewManager(this, webView);

        // 创建进度条（顶部）
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The height of 8 is in raw pixels, because LayoutParams sizes are pixel values.
        FrameLayout.LayoutParams pbLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                8);
        pbLp.gravity = Gravity.TOP;
        progressBar.setLayoutParams(pbLp);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // Starts hidden; onProgressChanged shows it only while progress is below 100.
        progressBar.setVisibility(View.GONE);
        rootLayout.addView(progressBar);

        return rootLayout;
    }

    /**
     * 申请必要权限
     * 进入主界面时统一申请：存储 + READ_PHONE_STATE + 位置
     */
    private void requestEssentialPermissions() {
        // All four permissions are requested together in one prompt.
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        // 只在首次进入（未申请过权限）时统一申请一次
        android.content.SharedPreferences sp = getSharedPreferences("app_permissions", Context.MODE_PRIVATE);
        // Once this flag is true the prompt never appears again, whatever the user answered, and
        // only SDK init runs.
        boolean alreadyRequested = sp.getBoolean("permissions_requested", false);

        if (alreadyRequested) {
            // 权限已请求过，无论是否授予都不再弹出；直接初始化SDK
            initUmeng();
            return;
        }

        // Both outcomes set the flag and call initUmeng, so the SDK is initialised whether or not
        // the user grants anything. The result reaches PermissionHelper through
        // onRequestPermissionsResult.
        permissionHelper.checkAndRequest(permissions, REQUEST_PERMISSIONS, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                // 标记权限已请求过
                sp.edit().putBoolean("permissions_requested", true).apply();
                // 初始化友盟统计
                initUmeng();
            }

            @Override
            public void onDenied(String[] deniedPermissions) {
                // 标记权限已请求过（用户拒绝了也不再弹出）
                sp.edit().putBoolean("permissions_requested", true).apply();
                // 不强制退出，仅提示
                dialogHelper.showInfoDialog("权限提示",
                        "部分功能可能因权限不足而无法正常使用, 您可以稍后在设置中开启权限");
                // 权限被拒绝也初始化友盟
                initUmeng();
            }
        });
    }

    /**
     * 初始化友盟统计
     * 使用反射调用，避免友盟SDK不可用时崩溃
     */
    private void initUmeng() {
        // Reflection means any failure, including a missing class or method, is swallowed silently
        // and the app continues without the SDK.
        try {
            Class<?> umCfg = Class.forName("com.umeng.commonsdk.UMConfigure");
            umCfg.getMethod("init", Context.class, String.class, String.class, int.class, String.class)
                    .invoke(null, App.getContext(), "6100000000000000", "DemoChannel",
                            1, "");
        } catch (Throwable e) {
            // 友盟SDK不可用时忽略
        }
    }

    /**
     * 初始化悬浮球
     */
    private void initHoverBall() {
        // Created after the first loadUrl, which is why onUrlChanged checks hoverBallManager for
        // null.
        hoverBallManager = new HoverBallManager(this);
        hoverBallManager.setStyle(Config.HOVER_BALL_STYLE);
        hoverBallManager.setCallback(new HoverBallManager.HoverBallCallback() {
            @Override
            public void onNavigateHome() {
                webViewManager.loadUrl("https://home.example");
            }

            @Override
            public void onGoBack() {
                // Back and forward are only attempted when the WebView has history in that
                // direction, so pressing them at either end does nothing.
                if (webViewManager.canGoBack()) {
                    webViewManager.goBack();
                }
            }

            @Override
            public void onGoForward() {
                if (webViewManager.canGoForward()) {
                    webViewManager.goForward();
                }
            }

            @Override
            public void onRefresh() {
                webViewManager.reload();
            }

            @Override
            public void onShare(String url) {
                AnalyticsHelper.trackShare(url);
                shareUrl(url);
            }

            @Override
            public void onAddShortcut() {
                AnalyticsHelper.trackBtnClick("add_shortcut");
                showAddShortcutDialog();
            }

            @Override
            public void onShowShortcuts() {
                AnalyticsHelper.trackBtnClick("show_shortcuts");
                showShortcutsDialog();
            }

            @Override
            public void onSavePage(String url) {
                savePageUrl(url);
            }

            // finish closes only this activity; onDestroy then hides the hover ball and releases
            // the WebView.
            @Override
            public void onExit() {
                // 直接退出程序
                finish();
            }
        });

        // After a one-second delay on the main thread the ball is shown if overlay permission is
        // already held; otherwise the permission screen opens and its result returns to
        // onActivityResult with REQUEST_OVERLAY.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (hoverBallManager.hasOverlayPermission()) {
                hoverBallManager.show();
            } else {
                hoverBallManager.requestOverlayPermission(this, REQUEST_OVERLAY);
            }
        }, 1000);
    }

    /**
     * 分享URL
     */
    private void shareUrl(String url) {
        // Sends the URL as plain text with the current page title as subject, through a chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, webViewManager.getTitle());
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    /**
     * 显示添加快捷网址对话框
     */
    private void showAddShortcutDialog() {
        dialogHelper.showTwoInputDialog(
                "添加快捷网址",
                "网站名称(如:百度)",
                "网址(如:https://m.baidu.com)",
                (name, url) -> {
                    if (!name.isEmpty() && !url.isEmpty()) {
                        // 确保URL有协议头
                        if (!url.startsWith("http")) {
                            url = "https://" + url;
                        }
                        urlShortcut.saveShortcut(name, url);
                        // 记录添加快捷网址事件
                        AnalyticsHelper.trackShortcutAdd(name, url);
                        Toast.makeText(MainActivity.this, "已添加: " + name, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "名称和网址不能为空", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 显示快捷网址列表
     */
    private void showShortcutsDialog() {
        // Each entry is a name and URL pair, read below as index 0 and index 1.
        List<String[]> shortcuts = urlShortcut.getShortcuts();
        if (shortcuts.isEmpty()) {
            dialogHelper.showInfoDialog("快捷网址", "暂无快捷网址, 请先添加");
            return;
        }

        String[] items = new String[shortcuts.size()];
        for (int i = 0; i < shortcuts.size(); i++) {
            // Each list row shows the name on the first line and the URL on the second.
            items[i] = shortcuts.get(i)[0] + "\n" + shortcuts.get(i)[1];
        }

        dialogHelper.showListDialog("快捷网址", items, (index, item) -> {
            // The tapped index maps straight back into shortcuts because items was built in the
            // same order.
            String[] shortcut = shortcuts.get(index);
            // 记录快捷网址打开事件
            AnalyticsHelper.trackShortcutOpen(shortcut[0]);
            webViewManager.loadUrl(shortcut[1]);
        });
    }

    /**
     * 复制当前页面网址到剪贴板
     */
    private void savePageUrl(String url) {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // If no clipboard service is returned, nothing is copied, but the toast below still
        // appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(
                    android.content.ClipData.newPlainText("url", url));
        }
        Toast.makeText(this, "网址已复制: " + url, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 记录页面暂停，上报页面停留时间统计
        AnalyticsHelper.onPause();
        // Analytics pause and page end are recorded before the WebView itself is paused.
        AnalyticsHelper.onPageEnd("MainActivity");
        if (webViewManager != null) {
            webViewManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 记录页面恢复，开始页面停留时间统计
        AnalyticsHelper.onResume();
        // Mirrors onPause: analytics resume and page start, then WebView resume; the null check
        // covers any call before the manager exists.
        AnalyticsHelper.onPageStart("MainActivity");
        if (webViewManager != null) {
            webViewManager.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The hover ball is hidden and the WebView released before super.onDestroy runs.
        if (hoverBallManager != null) {
            hoverBallManager.hide();
        }
        if (webViewManager != null) {
            webViewManager.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * 处理返回键 - 优先WebView后退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webViewManager != null && webViewManager.canGoBack()) {
                webViewManager.goBack();
                return true;
            } else {
                // WebView无法继续后退，执行双击退出
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                    return true;
                } else {
                    finish();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionHelper can match REQUEST_PERMISSIONS and call onGranted or
        // onDenied.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Activity结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (webViewManager != null) {
            // Every result goes to WebViewManager first, with its request code, so it can pick out
            // its own file-chooser result.
            webViewManager.handleFileChooserResult(requestCode, resultCode, data);
        }

        // The overlay case rechecks the permission instead of reading resultCode; if it is still
        // missing, the hover ball stays hidden.
        if (requestCode == REQUEST_OVERLAY) {
            if (hoverBallManager != null && hoverBallManager.hasOverlayPermission()) {
                hoverBallManager.show();
            }
        }
    }
}
