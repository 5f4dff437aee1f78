/*
 * Exercises the page-to-native download bridge through the object registered on the launched
 * WebView under "AndroidApp", with a CSV, a PNG and a write that fails. For each one it checks the
 * saved bytes or the toast's path, and the download analytics event read back from the log, which
 * must carry the MIME type and the home page URL.
 */
package com.a1782963531828;

import static com.a1782963531828.LaunchedApp.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.a1782963531828.web.JSInterface;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JSInterfaceTest {

    @Test
    public void blobDownloadSavesImagesAsPicturesAndOtherFilesToDownloads() throws Exception {
        LaunchedApp app = new LaunchedApp();
        // Fetching the registered object, instead of constructing one, also checks that
        // MainActivity added it under that name.
        JSInterface page = (JSInterface) shadowOf(app.webView).getJavascriptInterface("AndroidApp");

        // The call comes from the main thread here, and runOnUiThread runs the work at once on
        // that thread, so the file already exists on the next line.
        page.downloadBlob(Base64.encodeToString("a,b\n1,2".getBytes(), Base64.NO_WRAP), "table.csv", "text/csv");
        File saved = new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "table.csv");
        assertEquals("a,b\n1,2", new String(Files.readAllBytes(saved.toPath())));
        assertEquals("文件已保存: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The URL in the event is the page the WebView loaded at launch.
        assertEquals("{type=text/csv, url=https://home.example}", event("download"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        page.downloadBlob(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "photo.png", "image/png");
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().matches("图片已保存: .*/Pictures/photo.png"));
        assertEquals("{type=image/png, url=https://home.example}", event("download"));

        // Without clearing, event would still return the PNG's entry; after clearing, a null below
        // shows that the failed write recorded nothing.
        ShadowLog.clear();
        // "AAAA" is valid base64, so decoding succeeds; the failure comes from the separators in
        // the name pointing into folders that do not exist.
        page.downloadBlob("AAAA", "no/such/folder.bin", "application/octet-stream");
        assertEquals("文件保存失败", ShadowToast.getTextOfLatestToast());
        assertNull(event("download"));
    }
}
