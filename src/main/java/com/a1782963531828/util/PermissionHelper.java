/*
 * Checks and requests runtime permissions for one AppCompatActivity and reports the result to a
 * callback; the activity must forward its onRequestPermissionsResult here. Only one request is
 * tracked at a time. requestPermissions stores the callback and request code, and the matching
 * result calls onGranted or onDenied once, then clears the callback.
 */
package com.a1782963531828.util;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private final AppCompatActivity activity;
    private PermissionCallback currentCallback;
    private int currentRequestCode;

    public PermissionHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array counts as all granted.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) return false;
        }
        return true;
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback) {
        this.currentCallback = callback;
        this.currentRequestCode = requestCode;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * If everything is already granted, onGranted runs immediately; no system request is made and
     * no callback is stored.
     */
    public void checkAndRequest(String[] permissions, int requestCode, PermissionCallback callback) {
        if (hasPermissions(permissions)) {
            if (callback != null) callback.onGranted();
        } else {
            requestPermissions(permissions, requestCode, callback);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for a different request code, or any result after the callback was cleared, are
        // ignored. A newer request replaces a pending callback.
        if (currentCallback == null || requestCode != currentRequestCode) return;

        List<String> denied = new ArrayList<>();
        // grantResults and permissions are parallel arrays; for example, results [GRANTED, DENIED]
        // for [CAMERA, STORAGE] report only STORAGE as denied.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }

        if (denied.isEmpty()) {
            currentCallback.onGranted();
        } else {
            currentCallback.onDenied(denied.toArray(new String[0]));
        }
        currentCallback = null;
    }

    public interface PermissionCallback {
        void onGranted();
        void onDenied(String[] permissions);
    }
}
