/*
 * Sets up one WebView as an app shell: it turns on scripting and storage, exposes a JSInterface
 * bridge, and installs clients that show page alerts, prompts and geolocation requests as native
 * dialogs and send navigations through handleUrl. handleUrl blocks URLs that contain a listed
 * keyword. It hands tel, mailto, intent, configured custom schemes and a set of app schemes to
 * other activities, and leaves http, https and unknown schemes to the WebView. After each page
 * finishes, two scripts are injected: one filters redirects, popups and added nodes by the same
 * keywords, and the other forwards blob downloads to the bridge. Pending file-upload callbacks
 * live in fields until the host activity passes its result to handleFileChooserResult, or until
 * the chooser fails to open. setupWebView must run before pages load for any of this to apply, and
 * onDestroy ends the WebView's use.
 */
package com.a1782963531828.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.a1782963531828.util.Config;

/**
 * Every public method checks the WebView for null and does nothing, or returns false or an empty
 * string, when it is absent; the activity is used unchecked for dialogs, toasts and intents.
 */
public class WebViewManager {

    private static final String TAG = "WebViewManager";
    /**
     * Code passed with the chooser intent; handleFileChooserResult ignores any other code, so the
     * activity can forward all of its results there.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 0x1001;

    private final Activity mActivity;
    private final WebView mWebView;
    /**
     * Pending callback from the single-Uri openFileChooser overloads, set to null once it has been
     * answered so it never gets two values.
     */
    private ValueCallback<Uri> mFileUploadCallback;
    /**
     * Pending callback from onShowFileChooser, answered with an array of Uris or null; null when
     * no request is waiting.
     */
    private ValueCallback<Uri[]> mFileUploadCallbackNew;
    /**
     * Read when each event fires rather than captured in the clients, so the listener can be set
     * before or after setupWebView; while it is null, events are dropped.
     */
    private OnPageLoadListener mPageLoadListener;

    /**
     * Receives events relayed from the two clients: load progress (0 to 100) and title from the
     * chrome client, then the finished URL with the page title and every history update from the
     * view client.
     */
    public interface OnPageLoadListener {
        void onProgressChanged(int progress);
        void onReceivedTitle(String title);
        void onPageFinished(String url, String title);
        void onUrlChanged(String url);
    }

    /**
     * Stores the references only; no settings or clients are applied until setupWebView runs.
     */
    public WebViewManager(Activity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setupWebView() {
        // With no WebView the method returns before any client, bridge or setting is installed.
        if (mWebView == null) {
            return;
        }

        WebSettings settings = mWebView.getSettings();

        // JavaScript must be on for the bridge and for the scripts injected through
        // evaluateJavascript in onPageFinished.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // Pinch zoom works without on-screen buttons; the wide viewport plus overview mode fit
        // pages laid out for a desktop width to the screen.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // HTTP subresources are refused on HTTPS pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // A fixed mobile user agent with an app token appended replaces the WebView default, so
        // servers see the same string on every device.
        String mobileUa = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
        String customUa = mobileUa + " ExampleApp/1.0";
        settings.setUserAgentString(customUa);

        // Pages see the bridge as window.AndroidApp. The blob script wraps URL.createObjectURL to
        // remember each non-empty blob until it is revoked. When an a[download] with a blob: href
        // is clicked (the listener runs in the capture phase), it reads the blob as a data URL. It
        // passes the part after the comma (AAAA from data:text/plain;base64,AAAA) with the
        // filename and MIME type to AndroidApp.downloadBlob. Blobs it did not record are first
        // fetched by XHR. A window flag keeps the script from wrapping twice when pages finish
        // repeatedly.
        JSInterface jsInterface = new JSInterface(mActivity, mWebView);
        mWebView.addJavascriptInterface(jsInterface, "AndroidApp");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mPageLoadListener != null) {
                    mPageLoadListener.onProgressChanged(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mPageLoadListener != null) {
                    mPageLoadListener.onReceivedTitle(title);
                }
            }

            // Returning true tells the WebView the dialog is handled here, so the result must be
            // settled; the cancel listener settles it when the dialog is dismissed by back or an
            // outside tap.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(mActivity)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            // Both the negative button and dismissal cancel, so the page's confirm() returns false
            // unless the positive button is pressed.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(mActivity)
                        .setTitle("确认")
                        .setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> result.confirm())
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                    String defaultValue, JsPromptResult result) {
                // The field starts with the page's default value, and the positive button returns
                // whatever text it then holds to prompt().
                EditText input = new EditText(mActivity);
                input.setText(defaultValue);
                new AlertDialog.Builder(mActivity)
                        .setTitle(message)
                        .setView(input)
                        .setPositiveButton("确定", (dialog, which) ->
                                result.confirm(input.getText().toString()))
                        .setNegativeButton("取消", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // The third argument false means the choice is not remembered, so the same origin
                // is asked again on its next request; dismissing counts as a denial.
                new AlertDialog.Builder(mActivity)
                        .setTitle("位置权限")
                        .setMessage(origin + " 请求获取您的位置")
                        .setPositiveButton("允许", (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton("拒绝", (dialog, which) -> callback.invoke(origin, false, false))
                        .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                        .show();
            }

            // No @Override: WebChromeClient has no such methods to inherit, so these overloads are
            // reached only by name. Each stores the single-Uri callback and opens the shared
            // chooser.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mFileUploadCallback = uploadMsg;
                openFileChooseIntent();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mFileUploadCallback = uploadMsg;
                openFileChooseIntent();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mFileUploadCallback = uploadMsg;
                openFileChooseIntent();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A request that is still waiting is answered with null before its callback is
                // overwritten, so that page is not left waiting forever.
                if (mFileUploadCallbackNew != null) {
                    mFileUploadCallbackNew.onReceiveValue(null);
                }
                mFileUploadCallbackNew = filePathCallback;
                openFileChooseIntent();
                return true;
            }

            // Reached because setupWebView enables multiple windows and script-opened windows. The
            // new WebView is not added to any layout here; it exists only to catch the first
            // navigation. URLs that handleUrl does not take are loaded in the main WebView, so
            // popups open in place.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                    boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(mActivity);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (!handleUrl(url)) {
                            mWebView.loadUrl(url);
                        }
                        return true;
                    }
                });
                // resultMsg carries a WebViewTransport; setting the new WebView and sending the
                // message completes the window creation.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the load instead of proceeding.
                handler.cancel();
            }

            // This overload sends every error to the error page, using the text description.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showErrorPage(view, failingUrl, description);
            }

            // Only main-frame failures replace the page, so a failing image or script leaves it
            // intact; the message shown is just the numeric error code.
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (request.isForMainFrame()) {
                        showErrorPage(view, request.getUrl().toString(), String.valueOf(error.getErrorCode()));
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // The anti-hijack script is injected first. It wraps location.assign,
            // location.replace, the href setter and window.open so that a URL matching its keyword
            // regex is ignored, and a MutationObserver removes added scripts (by src, or inline
            // text when there is no src), meta refresh tags and iframes whose URL matches. Each
            // part runs in its own try, so a failure in one does not stop the others. The blob
            // script follows, and the listener is told last.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 注入反劫持脚本到每个页面
                evaluateJavascript(ANTI_HIJACK_JS, null);
                // 注入 Blob 下载拦截脚本
                evaluateJavascript(BLOB_DOWNLOAD_JS, null);
                if (mPageLoadListener != null) {
                    mPageLoadListener.onPageFinished(url, view.getTitle());
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Reports every history update, reloads included, since isReload is not checked.
                super.doUpdateVisitedHistory(view, url, isReload);
                if (mPageLoadListener != null) {
                    mPageLoadListener.onUrlChanged(url);
                }
            }
        });

        // Lets scripts open windows without a user gesture; those requests reach onCreateWindow
        // above.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private boolean isMaliciousUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lowerUrl = url.toLowerCase();
        // The list matches the regex inside ANTI_HIJACK_JS; the native and page-side filters agree
        // only while both are edited together.
        for (String bad : BAD_DOMAINS) {
            if (lowerUrl.contains(bad)) {
                return true;
            }
        }
        return false;
    }

    // 恶意跳转关键词（小写匹配）
    private static final String[] BAD_DOMAINS = {
            "huangse360",
            "njpireq",
            "bl3.",
            "aaaage",
            "se.js",
            "cbd/",
            "caipiao",
            "adult",
            "porn",
            "huangse",
            "gamble",
            "casino",
            "bl3"
    };

    /**
     * 反劫持 JS：拦截 location.assign/replace/href 与 window.open 的恶意跳转，并移除动态注入的可疑 script/meta/iframe
     */
    private static final String ANTI_HIJACK_JS =
            "(function(){" +
            "  var BAD = /huangse360|njpireq|bl3\\.|aaaage|se\\.js|cbd\\/|caipiao|adult|porn|huangse|gamble|casino|bl3/i;" +
            "  function isBad(u){" +
            "    if(typeof u!=='string') return false;" +
            "    return BAD.test(u);" +
            "  }" +
            "  try {" +
            "    var _a = window.location.assign ? window.location.assign.bind(window.location) : null;" +
            "    var _r = window.location.replace ? window.location.replace.bind(window.location) : null;" +
            "    Object.defineProperty(window.location, 'assign', {" +
            "      value: function(u){" +
            "        if(isBad(u)){ return; }" +
            "        return _a ? _a(u) : (window.location.href = u);" +
            "      }," +
            "      writable:false, configurable:false" +
            "    });" +
            "    Object.defineProperty(window.location, 'replace', {" +
            "      value: function(u){" +
            "        if(isBad(u)){ return; }" +
            "        return _r ? _r(u) : (window.location.href = u);" +
            "      }," +
            "      writable:false, configurable:false" +
            "    });" +
            "    // Block direct location.href assignment\n" +
            "    Object.defineProperty(window.location, 'href', {" +
            "      set: function(u){" +
            "        if(isBad(u)){ return; }" +
            "        Object.defineProperty(window.location, 'href', {value: u, writable:true, configurable:true});" +
            "      }," +
            "      get: function(){ return document.URL; }," +
            "      configurable:false" +
            "    });" +
            "  } catch(e) {}" +
            "  try {" +
            "    // Block window.open to bad domains\n" +
            "    var _open = window.open;" +
            "    window.open = function(u,t,w,f){" +
            "      if(isBad(u)){ return null; }" +
            "      return _open ? _open.call(window,u,t,w,f) : null;" +
            "    };" +
            "  } catch(e) {}" +
            "  // Remove dynamically injected bad script/meta/iframe tags\n" +
            "  try {" +
            "    function cleanNode(n){" +
            "      if(!n || !n.tagName) return;" +
            "      if(n.tagName==='SCRIPT'){" +
            "        var s=(n.src||'').toLowerCase();" +
            "        if(s && BAD.test(s)){ n.remove(); return; }" +
            "        // Also check inline script content\n" +
            "        if(!n.src && n.textContent && BAD.test(n.textContent.toLowerCase())){ n.remove(); return; }" +
            "      }" +
            "      if(n.tagName==='META' && n.httpEquiv && n.httpEquiv.toLowerCase()==='refresh'){" +
            "        var c=(n.content||'').toLowerCase();" +
            "        if(BAD.test(c)){ n.remove(); return; }" +
            "      }" +
            "      if(n.tagName==='IFRAME'){" +
            "        var isrc=(n.src||'').toLowerCase();" +
            "        if(isrc && BAD.test(isrc)){ n.remove(); return; }" +
            "      }" +
            "    }" +
            "    var obs=new MutationObserver(function(m){" +
            "      for(var i=0;i<m.length;i++){" +
            "        var a=m[i].addedNodes;" +
            "        for(var j=0;j<a.length;j++){" +
            "          cleanNode(a[j]);" +
            "          if(a[j].querySelectorAll){" +
            "            var k=a[j].querySelectorAll('script,meta,iframe');" +
            "            for(var x=0;x<k.length;x++) cleanNode(k[x]);" +
            "          }" +
            "        }" +
            "      }" +
            "    });" +
            "    obs.observe(document.documentElement,{childList:true,subtree:true});" +
            "  } catch(e) {}" +
            "})();";

    /**
     * Returns true when the URL is consumed here (blocked or handed to another app) and false to
     * let the WebView load it. The keyword block comes before any scheme check, so a matching tel:
     * or intent: URL is dropped too.
     */
    private boolean handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // 【反劫持】优先拦截已知恶意跳转 URL（无条件拦截）
        if (isMaliciousUrl(url)) {
            Log.d(TAG, "Blocked malicious URL: " + url);
            return true;
        }

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // Relative or scheme-less strings are left to the WebView.
            if (scheme == null) {
                return false;
            }

            String customSchemesStr = Config.SCHEME_URL;
            boolean isCustomScheme = false;

            if (!TextUtils.isEmpty(customSchemesStr)) {
                String[] customSchemes = customSchemesStr.split(",");
                for (String customScheme : customSchemes) {
                    customScheme = customScheme.trim().toLowerCase();
                    if (customScheme.endsWith("://")) {
                        customScheme = customScheme.substring(0, customScheme.length() - 3);
                    }
                    if (scheme.equalsIgnoreCase(customScheme)) {
                        isCustomScheme = true;
                        break;
                    }
                }
            }

            // Configured schemes are checked before the switch, so an entry there takes precedence
            // over any built-in case.
            if (isCustomScheme) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }

            switch (scheme) {
                case "tel":
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivitySafely(dialIntent);
                    return true;

                case "mailto":
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivitySafely(mailIntent);
                    return true;

                case "intent":
                    try {
                        // Component and selector are cleared and BROWSABLE is added, so only
                        // activities matching the intent's action, data and categories can receive
                        // it. If none resolves, the browser_fallback_url extra is loaded in the
                        // WebView. Otherwise, and also when parsing throws, the URL is still
                        // consumed and never loaded as a page.
                        Intent intentBrowser = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intentBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                        intentBrowser.setComponent(null);
                        intentBrowser.setSelector(null);
                        if (intentBrowser.resolveActivity(mActivity.getPackageManager()) != null) {
                            startActivitySafely(intentBrowser);
                            return true;
                        }
                        String fallbackUrl = intentBrowser.getStringExtra("browser_fallback_url");
                        if (!TextUtils.isEmpty(fallbackUrl)) {
                            mWebView.loadUrl(fallbackUrl);
                            return true;
                        }
                    } catch (Exception e) {
                        // 解析失败时仍保持拦截
                    }
                    return true;

                case "weixin":
                case "wechat":
                    Intent wechatIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(wechatIntent);
                    return true;

                case "alipays":
                case "alipay":
                    Intent alipayIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(alipayIntent);
                    return true;

                case "mqqapi":
                case "mqq":
                    Intent qqIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(qqIntent);
                    return true;

                case "baidu":
                    Intent baiduIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(baiduIntent);
                    return true;

                // Web schemes fall through to the WebView, the same as unknown schemes.
                case "http":
                case "https":
                    return false;

                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A failure to start, such as no matching activity, becomes a toast instead of a crash, while
     * handleUrl still reports the URL as consumed.
     */
    private void startActivitySafely(Intent intent) {
        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mActivity, "未找到可处理该链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a standalone page holding the description (or a default message when it is null) and
     * a retry link to the failing URL, or to Config.HOME_URL when that URL is null.
     */
    private void showErrorPage(WebView view, String failingUrl, String description) {
        String errorHtml = "<html><head><meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1'>" +
                "<style>body{text-align:center;padding:40px;font-family:sans-serif;color:#666;}" +
                ".title{font-size:20px;margin-bottom:16px;color:#333;}" +
                ".desc{font-size:14px;margin-bottom:24px;color:#999;}" +
                ".btn{display:inline-block;padding:10px 30px;background:#2196F3;color:#fff;" +
                "border-radius:4px;text-decoration:none;font-size:16px;}</style></head><body>" +
                "<div class='title'>页面加载失败</div>" +
                "<div class='desc'>" + (description != null ? description : "网络异常，请稍后重试") + "</div>" +
                "<a class='btn' href='" + (failingUrl != null ? failingUrl : Config.HOME_URL) + "'>重试</a>" +
                "</body></html>";

        // With a null base URL the page loads as about:blank, and tapping retry is a normal
        // navigation that passes through shouldOverrideUrlLoading.
        view.loadDataWithBaseURL(null, errorHtml, "text/html", "utf-8", null);
    }

    /**
     * Asks for any openable content type through a system chooser; the result returns to the
     * activity under FILE_CHOOSER_REQUEST_CODE. If the chooser cannot start, every pending
     * callback gets null at once.
     */
    private void openFileChooseIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        try {
            mActivity.startActivityForResult(
                    Intent.createChooser(intent, "选择文件"), FILE_CHOOSER_REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(mActivity, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
            notifyFileChooseCanceled();
        }
    }

    /**
     * A null value tells the page that no file was chosen. Clearing each field leaves the manager
     * ready for the next request.
     */
    private void notifyFileChooseCanceled() {
        if (mFileUploadCallback != null) {
            mFileUploadCallback.onReceiveValue(null);
            mFileUploadCallback = null;
        }
        if (mFileUploadCallbackNew != null) {
            mFileUploadCallbackNew.onReceiveValue(null);
            mFileUploadCallbackNew = null;
        }
    }

    /**
     * 处理文件选择结果
     */
    public void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Must be fed from the host activity's onActivityResult; results with other codes are left
        // alone.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return;
        }

        // A canceled result or missing data goes to the else branch and clears both callbacks with
        // null.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri result = data.getData();

            if (mFileUploadCallback != null) {
                mFileUploadCallback.onReceiveValue(result);
                mFileUploadCallback = null;
            }

            if (mFileUploadCallbackNew != null) {
                Uri[] results = null;
                if (result != null) {
                    results = new Uri[]{result};
                }
                // When ClipData is present it replaces the single-Uri array entirely: two clip
                // items give a length-2 array, even if getData also returned a Uri.
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
                mFileUploadCallbackNew.onReceiveValue(results);
                mFileUploadCallbackNew = null;
            }
        } else {
            notifyFileChooseCanceled();
        }
    }

    public void loadUrl(String url) {
        if (mWebView != null && !TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    public void goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    public void goForward() {
        if (mWebView != null && mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    public void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView != null && mWebView.canGoForward();
    }

    /**
     * Returns an empty string when there is no WebView; getUrl itself may still return null before
     * the first load.
     */
    public String getCurrentUrl() {
        return mWebView != null ? mWebView.getUrl() : "";
    }

    public String getTitle() {
        return mWebView != null ? mWebView.getTitle() : "";
    }

    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * The bridge is removed by the same name it was added under before destroy, so a script still
     * running can no longer reach it.
     */
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.removeJavascriptInterface("AndroidApp");
            mWebView.destroyDrawingCache();
            mWebView.destroy();
        }
    }

    /**
     * The callback, when given, receives the script's result as a JSON string; onPageFinished
     * passes null for both injected scripts.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (mWebView != null) {
            mWebView.evaluateJavascript(script, callback);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops all events.
     */
    public void setOnPageLoadListener(OnPageLoadListener listener) {
        this.mPageLoadListener = listener;
    }
    /**
     * 记下 createObjectURL 生成的 Blob，在 a[download] 点击时连同其他 Blob 下载转交 AndroidApp.downloadBlob
     */
    private static final String BLOB_DOWNLOAD_JS =
            "(function(){" +
            "  if(window.__blobDownloadIntercepted) return;" +
            "  window.__blobDownloadIntercepted = true;" +
            "  var origCreateObjectURL = URL.createObjectURL;" +
            "  var origRevokeObjectURL = URL.revokeObjectURL;" +
            "  var pending = {};" +
            "  URL.createObjectURL = function(blob){" +
            "    var url = origCreateObjectURL.call(URL, blob);" +
            "    if(blob && blob.size > 0){" +
            "      pending[url] = function(name){" +
            "      try{" +
            "        var reader = new FileReader();" +
            "        reader.onloadend = function(){" +
            "          if(reader.result){" +
            "            var base64 = reader.result.split(',')[1];" +
            "            var filename = name || blob.name || ('download_' + Date.now());" +
            "            var mime = blob.type || 'application/octet-stream';" +
            "            if(window.AndroidApp && window.AndroidApp.downloadBlob){" +
            "              window.AndroidApp.downloadBlob(base64, filename, mime);" +
            "            }" +
            "          }" +
            "        };" +
            "        reader.readAsDataURL(blob);" +
            "      } catch(e) {}" +
            "      };" +
            "    }" +
            "    return url;" +
            "  };" +
            "  URL.revokeObjectURL = function(url){" +
            "    delete pending[url];" +
            "    return origRevokeObjectURL.call(URL, url);" +
            "  };" +
            "  // 拦截 a[download] 点击\n" +
            "  document.addEventListener('click', function(e){" +
            "    var a = e.target;" +
            "    while(a && a.tagName !== 'A') { a = a.parentNode; }" +
            "    if(a && a.download){" +
            "      var href = a.href;" +
            "      if(href && href.indexOf('blob:') === 0){" +
            "        if(pending[href]){ pending[href](a.download); e.preventDefault(); return; }" +
            "        var xhr = new XMLHttpRequest();" +
            "        xhr.open('GET', href, true);" +
            "        xhr.responseType = 'blob';" +
            "        xhr.onload = function(){" +
            "          if(xhr.response){" +
            "            var reader = new FileReader();" +
            "            reader.onloadend = function(){" +
            "              if(reader.result){" +
            "                var base64 = reader.result.split(',')[1];" +
            "                var filename = a.download || ('download_' + Date.now());" +
            "                var mime = xhr.response.type || 'application/octet-stream';" +
            "                if(window.AndroidApp && window.AndroidApp.downloadBlob){" +
            "                  window.AndroidApp.downloadBlob(base64, filename, mime);" +
            "                }" +
            "              }" +
            "            };" +
            "            reader.readAsDataURL(xhr.response);" +
            "          }" +
            "        };" +
            "        xhr.send();" +
            "        e.preventDefault();" +
            "      }" +
            "    }" +
            "  }, true);" +
            "})();";
}
