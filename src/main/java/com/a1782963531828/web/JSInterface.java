/*
 * Bridges the page's script to native file saving: downloadBlob receives a base64 payload with a
 * file name and MIME type, moves to the UI thread, and either hands image types to ImageSaver or
 * writes the bytes itself into the app-specific Downloads directory. A non-null saved path leads
 * to a download analytics event carrying the WebView's current URL and the MIME type. A failed
 * save shows a toast and records no event.
 */
package com.a1782963531828.web;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.a1782963531828.util.AnalyticsHelper;
import com.a1782963531828.util.ImageSaver;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 页面脚本调用的接口，以 AndroidApp 的名字注册到 WebView
 */
public class JSInterface {

    private final Activity mActivity;
    private final WebView mWebView;

    public JSInterface(Activity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
    }

    /**
     * Called by BLOB_DOWNLOAD_JS on a WebView thread; the work runs on the UI thread. Images go
     * through ImageSaver, any other type is written under its name to the app's Downloads folder.
     */
    @JavascriptInterface
    public void downloadBlob(String base64, String filename, String mime) {
        mActivity.runOnUiThread(() -> {
            // A null mime counts as a non-image, so those bytes go to saveFile.
            String path = mime != null && mime.startsWith("image/")
                    ? ImageSaver.saveBase64Image(mActivity, base64, filename)
                    : saveFile(base64, filename);
            if (path != null) {
                // This runs on the UI thread, which is where WebView.getUrl has to be called.
                AnalyticsHelper.trackDownload(mWebView.getUrl(), mime);
            }
        });
    }

    private String saveFile(String base64, String filename) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // filename is used as a relative path, so a name with separators, such as
            // "no/such/folder.bin", points into subfolders that do not exist; opening the stream
            // then fails and the catch returns null.
            File file = new File(dir, filename);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            Toast.makeText(mActivity, "文件已保存: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Toast.makeText(mActivity, "文件保存失败", Toast.LENGTH_SHORT).show();
            return null;
        }
    }
}
