/*
 * Tests ImageSaver with both of its inputs: a base64 data URL, and an HTTP URL served by a local
 * JDK HttpServer. Valid PNGs are written and their paths returned. Undecodable data, HTTP errors
 * and non-image bodies return null, each with its own toast. The images are made in the test by
 * compressing a blank bitmap, so no fixture files are needed.
 */
package com.a1782963531828;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.a1782963531828.util.ImageSaver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A 3x3 ARGB bitmap compressed as PNG at quality 100 gives small but decodable image bytes.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void base64ImageIsSavedAndAnUndecodableOneIsRefused() {
        // The full data URL, prefix included, is what gets passed in, and the save is expected to
        // succeed.
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP);
        assertTrue(ImageSaver.saveBase64Image(context, dataUrl, "chart.png").endsWith("/Pictures/chart.png"));
        // A name ending in .webp is expected to come back with ".jpg" appended, not swapped in for
        // the extension.
        assertTrue(ImageSaver.saveBase64Image(context, dataUrl, "chart.webp").endsWith("/chart.webp.jpg"));

        // Flag 0 is Base64.DEFAULT; the bytes decode as base64 but not as an image, and the saver
        // reports this as an empty image.
        assertNull(ImageSaver.saveBase64Image(context, Base64.encodeToString("text".getBytes(), 0), "x.png"));
        assertEquals("图片保存失败: 空图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageFromUrlIsSavedAndHttpErrorsOrOtherBodiesGiveNull() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // base URL; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /logo.png is served a PNG; every other path gets a text body, and /gone also
            // gets status 404.
            byte[] body = exchange.getRequestURI().getPath().equals("/logo.png") ? png() : "not an image".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(ImageSaver.saveImageFromUrl(context, base + "/logo.png", "logo.png").endsWith("/logo.png"));

            assertNull(ImageSaver.saveImageFromUrl(context, base + "/gone", "gone.png"));
            assertEquals("下载失败: HTTP 404", ShadowToast.getTextOfLatestToast());
            // This path returns 200 with a text body, so the failure has to come from decoding,
            // not from the HTTP status.
            assertNull(ImageSaver.saveImageFromUrl(context, base + "/page.html", "page.png"));
            assertEquals("下载失败: 无法解析图片", ShadowToast.getTextOfLatestToast());
        } finally {
            // stop(0) closes the server without waiting for open exchanges, and it sits in finally
            // so a failed assertion still frees the port.
            server.stop(0);
        }
    }
}
