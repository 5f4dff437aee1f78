/*
 * Saves images to the shared Pictures folder from a Bitmap, a Base64 string (with or without a
 * data-URL prefix) or an HTTP URL. The Base64 and URL paths decode to a Bitmap and hand it to
 * saveBitmap. saveBitmap fixes the extension and picks JPEG or PNG. It then writes through
 * MediaStore on Android 10 and later, or to a plain file before that. Each public method shows a
 * Toast and returns the saved path or null. saveImageFromUrl does its network I/O on the calling
 * thread.
 */
package com.a1782963531828.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageSaver {

    public static String saveBitmap(Context context, Bitmap bitmap, String filename) {
        if (bitmap == null) {
            Toast.makeText(context, "图片保存失败: 空图片", Toast.LENGTH_SHORT).show();
            return null;
        }

        // filename must be non-null, and the check ignores case. A name without .jpg or .png gets
        // .jpg appended: "photo" becomes "photo.jpg" as JPEG, "a.PNG" is kept and saved as PNG,
        // and "x.webp" becomes "x.webp.jpg".
        if (!filename.toLowerCase().endsWith(".jpg") && !filename.toLowerCase().endsWith(".png")) {
            filename = filename + ".jpg";
        }
        String mimeType = filename.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        Bitmap.CompressFormat format = filename.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

        try {
            String path;
            // Q is API 29; from that level on, the shared collection is written through MediaStore
            // instead of a direct file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = saveViaMediaStore(context, bitmap, filename, mimeType, format);
            } else {
                path = saveViaFile(context, bitmap, filename, format);
            }
            if (path != null) {
                Toast.makeText(context, "图片已保存: " + path, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            }
            return path;
        } catch (Exception e) {
            Toast.makeText(context, "图片保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public static String saveBase64Image(Context context, String base64Data, String filename) {
        try {
            // Keeps only the text after the first comma, so "data:image/png;base64,AAAA" becomes
            // "AAAA"; text without a comma is decoded whole.
            String pureBase64 = base64Data.contains(",")
                    ? base64Data.substring(base64Data.indexOf(",") + 1) : base64Data;
            byte[] decodedBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a decodable image, and
            // saveBitmap then reports the empty-image failure. Malformed Base64 throws and is
            // caught below.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            return saveBitmap(context, bitmap, filename);
        } catch (Exception e) {
            Toast.makeText(context, "Base64图片解析失败", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    public static String saveImageFromUrl(Context context, String imageUrl, String filename) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 15 seconds. Only a 200 response counts as
            // success; any other code aborts with a Toast showing it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Toast.makeText(context, "下载失败: HTTP " + responseCode, Toast.LENGTH_SHORT).show();
                return null;
            }

            inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            if (bitmap == null) {
                Toast.makeText(context, "下载失败: 无法解析图片", Toast.LENGTH_SHORT).show();
                return null;
            }

            return saveBitmap(context, bitmap, filename);
        } catch (Exception e) {
            Toast.makeText(context, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String saveViaMediaStore(Context context, Bitmap bitmap, String filename,
                                           String mimeType, Bitmap.CompressFormat format) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // IS_PENDING = 1 keeps the entry hidden from other apps until it is cleared after the
        // write.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return null;

        // An entry whose bytes were not all written is deleted, not left pending.
        boolean written = false;
        // A return inside this block still runs the finally, which deletes the half-created entry.
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            if (os == null) return null;

            // Quality 90 affects JPEG output; PNG ignores the quality value.
            bitmap.compress(format, 90, os);
            os.flush();
            written = true;
        } finally {
            if (!written) context.getContentResolver().delete(uri, null, null);
        }

        // Clearing first means the update touches only IS_PENDING, which publishes the image.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);

        // The path shown to the user is built from the public Pictures directory and the requested
        // name.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + filename;
    }

    private static String saveViaFile(Context context, Bitmap bitmap, String filename,
                                     Bitmap.CompressFormat format) throws IOException {
        File imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is not checked; a missing directory surfaces when the output stream
        // is opened, as an IOException caught in saveBitmap.
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }

        // An existing file with the same name is overwritten.
        File imageFile = new File(imagesDir, filename);
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            bitmap.compress(format, 90, fos);
            fos.flush();
        }

        // Asks the media scanner to index the new file so gallery apps can list it; no completion
        // callback is used.
        MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()}, null, null);

        return imageFile.getAbsolutePath();
    }
}
